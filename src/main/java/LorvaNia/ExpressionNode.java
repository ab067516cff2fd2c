package LorvaNia;

import java.util.Vector;

/**
 * An element read by an InfoParser: its attributes (ParsedAttribute) and where its start tag
 * lies in the parser's text, from start up to end.
 */
public class ExpressionNode {
	public InfoParser source;
	public int start;
	public int end;
	public Vector attributes = new Vector();

	public ExpressionNode(InfoParser source, int start, int end) {
		this.source = source;
		this.start = start;
		this.end = end;
	}
}
