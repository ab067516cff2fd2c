package LorvaNia;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An element of an XmlDocument with its child elements.
 */
class XmlElement
{
	private final Element element;
	private final boolean lenient;
	private final Vector children = new Vector();

	XmlElement(Element element, boolean lenient)
	{
		this.element = element;
		this.lenient = lenient;
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element)
				this.children.add(new XmlElement((Element)node, lenient));
	}

	boolean hasName(String name)
	{
		String own = this.element.getTagName();
		if (this.lenient)
			own = own.substring(own.indexOf(':') + 1);
		return own.equals(name);
	}

	XmlElement findChild(String name)
	{
		for (int i = 0; i < getChildCount(); i++)
			if (getChild(i).hasName(name))
				return getChild(i);
		return null;
	}

	String getText()
	{
		return this.element.getTextContent().trim();
	}

	int getChildCount()
	{
		return this.children.size();
	}

	XmlElement getChild(int index)
	{
		return (XmlElement)this.children.get(index);
	}
}
