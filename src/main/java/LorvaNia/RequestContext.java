package LorvaNia;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * One request to an operation: the request, the items it reads and fills by name, the rows it
 * writes and the stream a response may be written to. Items: "_input" holds the request's
 * values, "_info" what is told about the response (its title, link...), "_out" the row being
 * written and "_httpheaders" the response headers.
 */
public class RequestContext {

	public static class Request {
		/** The info format asked for ("infoxml", "wsdl"...), null for the plain rows. */
		public String format = null;
		/** The response a writer made, when it gives one in a single piece. */
		public InputStream content = null;
		public String userName = null;
		/** The options set by OptionUtils.setOption. */
		Vector options = new Vector();
	}

	public static class State {
		/** The frames of the operations being run (ContextFrame), the innermost on top. */
		public Stack frames = new Stack();
		/** The known operations (OperationInfo) by name. */
		public Hashtable operations = new Hashtable();
	}

	public Request request = new Request();
	public State state = new State();
	public Hashtable<String, DataItem> items = new Hashtable<String, DataItem>();
	/** The rows written by writeItem, copies of the items given, in order. */
	public Vector<DataItem> rows = new Vector<DataItem>();
	public OutputStream responseStream = null;

	public RequestContext() {
		items.put("_httpheaders", new DataItem("_httpheaders"));
	}

	/** The item of that name, made empty when there is none yet. */
	public DataItem getItem(String name) {
		DataItem item = items.get(name);
		if (item == null) {
			item = new DataItem(name);
			items.put(name, item);
		}
		return item;
	}

	/** The item of that name, or null when there is none. */
	public DataItem lookup(String name) {
		return items.get(name);
	}

	public DataItem getItem() {
		return getInfoItem();
	}

	public DataItem getInfoItem() {
		return getItem("_info");
	}

	public DataItem getInput() {
		return getRequestItem();
	}

	public DataItem getRequestItem() {
		return getItem("_input");
	}

	public DataItem getOutputItem() {
		return getItem("_out");
	}

	/** Writes a row: a copy of the item is added to rows. */
	public void writeItem(DataItem item) {
		rows.add(new DataItem(item));
	}
}
