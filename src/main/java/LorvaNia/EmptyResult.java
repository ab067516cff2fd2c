package LorvaNia;

/**
 * A count with no result set behind it: Statement.execute answers false for it.
 */
public class EmptyResult extends RowCountResult {

    public EmptyResult(int count) {
        super(count);
    }
}
