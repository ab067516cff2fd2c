package LorvaNia;

/**
 * An attribute name as OptionUtils.parseAttributeName reads it. fullName keeps the prefix
 * ("rss:title"), name is the part after it ("title"). A name ending in '#' is multi-valued
 * ("tag#"); one holding '*' is a wildcard ("other:*").
 */
public class AttributeDef {
	public String fullName;
	public String name;
	public boolean multiValued = false;
	public boolean wildcard = false;
}
