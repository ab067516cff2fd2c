package LorvaNia;

/**
 * Receives the events of an InfoParser: the document, its elements, their attributes and
 * text. A handler finds the element being read, with its attributes, in the parser's
 * currentNode.
 */
public interface ParseHandler {

	/** prolog is the XML declaration, or "" when the text has none. */
	public void onDocumentStart(String prolog);

	/** dom is the whole text that was parsed. */
	public void onDocumentEnd(String dom);

	/** path is the qualified names from the root down to this element, joined by '/'. */
	public void onElementStart(String path, String name, String elementUri, boolean isEmpty);

	public void onElementEnd(String path, String name, String elementUri, boolean isEmpty);

	public void onText(String s);

	/** Not sent for XML text, which carries no typed numbers. */
	public void onNumber(int type, String n);

	/** Not sent for XML text, which carries no arrays. */
	public void onArray(String name, String[] a);

	public void onComment(String s);

	public void onCData(String s);

	public void onProcessingInstruction(String s);

	/** Sent for each attribute of an element, after its onElementStart. */
	public void onAttribute(String name, String value);

	/** Not sent for XML text, where an attribute ends with its value. */
	public void onAttributeEnd(String name, String value);
}
