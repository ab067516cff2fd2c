package LorvaNia;

/**
 * Makes the rows the in-memory tables hold.
 */
public class RowFactory {

	/** An empty row. */
	public static JsonObject createRow() {
		return new JsonObject();
	}
}
