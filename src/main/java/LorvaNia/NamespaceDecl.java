package LorvaNia;

import java.util.Hashtable;

/**
 * The namespace prefixes declared on one element. A prefix is looked up here first and then in
 * the enclosing element's declarations.
 */
public class NamespaceDecl {
	public String prefix = null;
	public String uri = null;
	NamespaceDecl parent = null;
	private Hashtable<String, String> uris = new Hashtable<String, String>();

	/** "" is the default namespace. A null prefix or uri declares nothing. */
	public void define(String prefix, String uri) {
		if (prefix != null && uri != null) {
			uris.put(prefix, uri);
		}
	}

	/** The URI of the prefix, or null when no element in scope declares it. */
	String lookup(String prefix) {
		String uri = uris.get(prefix);
		if (uri == null && parent != null) {
			return parent.lookup(prefix);
		}
		return uri;
	}
}
