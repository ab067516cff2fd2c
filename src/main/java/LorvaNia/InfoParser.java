/*
 * Turns XML text into ParseHandler events by running the JDK SAX parser with an inner handler that
 * keeps a stack of namespace scopes and element names. parse records where each line begins, so
 * startElement can turn the SAX locator's line and column into a character offset; each element
 * gets an ExpressionNode spanning its start tag, which getText reads back from the stored text.
 * Element text is buffered and flushed as one onText call before the next structural event. An
 * ApiException raised inside a callback travels wrapped in a SAXException and parse unwraps it.
 */
package LorvaNia;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Reads XML text and sends its events to a ParseHandler. Comments, CDATA sections and processing
 * instructions go to the lexical handler. While a handler runs, currentNode is the element being
 * read.
 * <p>
 * A strict parser refuses a prefix that no element in scope declares. A lenient one takes such a
 * prefix as written and gives its elements the namespace URI "".
 * </p>
 */
public class InfoParser {
	/**
	 * Set just before onElementStart and not reset by endElement, so after an end tag it still
	 * holds the element started last.
	 */
	public ExpressionNode currentNode = null;

	private ParseHandler handler;
	private ParseHandler lexicalHandler;
	private boolean lenient = false;
	private String text = "";
	private Vector lineStarts = new Vector();

	public InfoParser(ParseHandler handler, ParseHandler lexicalHandler) {
		this.handler = handler;
		this.lexicalHandler = lexicalHandler;
	}

	public void setLenient(boolean lenient) {
		this.lenient = lenient;
	}

	/** The parsed text from start up to end. */
	public String getText(int start, int end) {
		// Offsets count into the text last given to parse, so after parseFile drops a byte order
		// mark they start after it.
		return text.substring(start, end);
	}

	public void parseFile(String fileName) throws ApiException {
		String content;
		try {
			content = new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8);
		}
		catch (Exception e) {
			throw new ApiException("parse_error", "Unable to read the file " + fileName + ": " + ErrorFormatter.describe(e));
		}
		// a byte order mark is not part of the XML text
		parse(content.startsWith("\uFEFF") ? content.substring(1) : content);
	}

	public void parse(String text) throws ApiException {
		this.text = text;
		lineStarts.clear();
		lineStarts.add(0);
		for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
			lineStarts.add(i + 1);
		}
		try {
			SaxEvents events = new SaxEvents();
			org.xml.sax.XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			reader.setContentHandler(events);
			reader.setErrorHandler(events);
			// DefaultHandler2 is also a LexicalHandler, so this routes comments and CDATA
			// boundaries to the same SaxEvents.
			reader.setProperty("http://xml.org/sax/properties/lexical-handler", events);
			reader.parse(new InputSource(new StringReader(text)));
		}
		catch (Exception e) {
			// Rethrowing the wrapped ApiException keeps its own message, such as an undeclared
			// prefix, instead of the general parse_error text.
			if (e instanceof SAXException && ((SAXException) e).getException() instanceof ApiException) {
				throw (ApiException) ((SAXException) e).getException();
			}
			throw new ApiException("parse_error", "The text could not be parsed: " + ErrorFormatter.describe(e));
		}
	}

	// SAX events, turned into ParseHandler events.
	private class SaxEvents extends DefaultHandler2 {
		private Locator locator;
		private NamespaceDecl scope = new NamespaceDecl();
		private Vector path = new Vector();
		private Vector emptyFlags = new Vector();
		private StringBuilder chars = new StringBuilder();
		private boolean inCData = false;

		{
			// The root scope binds the xml prefix, so xml: names resolve without a declaration.
			scope.define("xml", "http://www.w3.org/XML/1998/namespace");
		}

		public void setDocumentLocator(Locator locator) {
			this.locator = locator;
		}

		public void startDocument() {
			// The prolog runs up to and including the first "?>" when the text begins with
			// "<?xml"; otherwise it is "".
			String prolog = text.startsWith("<?xml") ? text.substring(0, text.indexOf("?>") + 2) : "";
			handler.onDocumentStart(prolog);
		}

		public void endDocument() {
			flushText();
			handler.onDocumentEnd(text);
		}

		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			flushText();
			// The locator stands just after the start tag, so the tag begins at the last '<'
			// before it.
			int line = locator.getLineNumber();
			int end = ((Integer) lineStarts.elementAt(line - 1)).intValue() + locator.getColumnNumber() - 1;
			ExpressionNode node = new ExpressionNode(InfoParser.this, text.lastIndexOf('<', end - 1), end);

			// Each element opens a scope chained to the enclosing one; xmlns attributes define
			// prefixes there and are not passed on as attributes.
			NamespaceDecl decl = new NamespaceDecl();
			decl.parent = scope;
			for (int i = 0; i < atts.getLength(); i++) {
				String name = atts.getQName(i);
				if (name.equals("xmlns")) decl.define("", atts.getValue(i));
				else if (name.startsWith("xmlns:")) decl.define(name.substring(6), atts.getValue(i));
				else node.attributes.add(new ParsedAttribute(name, atts.getValue(i)));
			}
			scope = decl;

			String prefix = qName.indexOf(':') > 0 ? qName.substring(0, qName.indexOf(':')) : "";
			String elementUri = resolve(prefix, qName);
			for (int i = 0; i < node.attributes.size(); i++) {
				String p = ((ParsedAttribute) node.attributes.elementAt(i)).getPrefix();
				// Attribute prefixes are resolved only so a strict parser rejects undeclared ones;
				// the URI is discarded.
				if (p.length() > 0) resolve(p, qName);
			}

			path.add(qName);
			currentNode = node;
			// A start tag ending in "/>" is self-closing; the emptyFlags stack keeps the flag so
			// endElement reports the same value.
			boolean isEmpty = text.startsWith("/>", end - 2);
			emptyFlags.add(isEmpty);
			handler.onElementStart(currentPath(), qName.substring(prefix.length() > 0 ? prefix.length() + 1 : 0), elementUri, isEmpty);
			for (int i = 0; i < node.attributes.size(); i++) {
				ParsedAttribute a = (ParsedAttribute) node.attributes.elementAt(i);
				handler.onAttribute(a.getPrefix().length() > 0 ? a.getPrefix() + ":" + a.getLocalName() : a.getLocalName(), a.getValue());
			}
		}

		public void endElement(String uri, String localName, String qName) {
			flushText();
			String prefix = qName.indexOf(':') > 0 ? qName.substring(0, qName.indexOf(':')) : "";
			// The lookup runs before the scope is popped, so declarations on this element still
			// apply.
			String elementUri = scope.lookup(prefix);
			String p = currentPath();
			scope = scope.parent;
			path.remove(path.size() - 1);
			boolean isEmpty = (Boolean) emptyFlags.remove(emptyFlags.size() - 1);
			handler.onElementEnd(p, qName.substring(prefix.length() > 0 ? prefix.length() + 1 : 0), elementUri == null ? "" : elementUri, isEmpty);
		}

		public void characters(char[] ch, int start, int length) {
			// SAX may split one text run over several calls, so pieces are joined here until
			// flushed.
			chars.append(ch, start, length);
		}

		public void startCDATA() {
			// Flushing first keeps text before the section from merging with the CDATA content.
			flushText();
			inCData = true;
		}

		public void endCDATA() {
			inCData = false;
			// flushText does nothing while inCData, so the buffer holds only the section's content
			// here.
			lexicalHandler.onCData(chars.toString());
			chars.setLength(0);
		}

		public void comment(char[] ch, int start, int length) {
			flushText();
			lexicalHandler.onComment(new String(ch, start, length));
		}

		public void processingInstruction(String target, String data) {
			flushText();
			lexicalHandler.onProcessingInstruction(target + " " + data);
		}

		public void fatalError(org.xml.sax.SAXParseException e) throws SAXException {
			// Rethrowing stops the parse at the first fatal error, which parse reports as
			// parse_error.
			throw e;
		}

		// The URI of a prefix; "" for an undeclared one, which only a lenient parser accepts.
		private String resolve(String prefix, String qName) throws SAXException {
			String uri = scope.lookup(prefix);
			// Only a non-empty prefix can fail; an undeclared default namespace gives "" in both
			// modes.
			if (uri == null && prefix.length() > 0 && !lenient) {
				throw new SAXException(new ApiException("parse_error", "The prefix " + prefix + " used in the element " + qName + " is not declared."));
			}
			return uri == null ? "" : uri;
		}

		private String currentPath() {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < path.size(); i++) {
				// Elements b inside a give "/a/b", using the qualified names with their prefixes.
				sb.append('/').append(path.elementAt(i));
			}
			return sb.toString();
		}

		private void flushText() {
			if (chars.length() > 0 && !inCData) {
				handler.onText(chars.toString());
				chars.setLength(0);
			}
		}
	}
}
