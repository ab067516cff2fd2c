package LorvaNia;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Parses XML text with the JDK's parser; root is the document element. A lenient document
 * matches element names without their namespace prefix.
 */
class XmlDocument
{
	XmlElement root = null;
	private boolean lenient = false;

	/** owner and syncLock are not used by parsing. */
	XmlDocument(Object owner, Object syncLock)
	{
	}

	void setLenient(boolean lenient)
	{
		this.lenient = lenient;
	}

	void parse(String text)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			this.root = new XmlElement(factory.newDocumentBuilder().parse(new InputSource(new StringReader(text))).getDocumentElement(), this.lenient);
		}
		catch (Exception e)
		{
			throw new MimeException(e, 271, "Cannot open certificate store: invalid XML: " + MimeException.describe(e));
		}
	}
}
