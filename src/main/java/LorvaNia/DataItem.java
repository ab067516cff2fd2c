package LorvaNia;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A named list of name/value pairs in the order they were added. A name may hold several values
 * and a value may be null. Names such as "info:input@name" are plain names here. Where a method
 * takes ignoreCase, names are compared with or without regard to case; elsewhere without.
 */
public class DataItem {
	public String name;
	/** Prefix to namespace URI, for the writers of this item. */
	public Hashtable namespaces = new Hashtable();
	public String defaultPrefix = "";
	boolean mutable = true;
	private Vector names = new Vector();
	private Vector values = new Vector();

	public DataItem(String name) {
		this.name = name;
	}

	/** A copy of the item, its pairs and namespaces. */
	DataItem(DataItem item) {
		this.name = item.name;
		this.namespaces = new Hashtable(item.namespaces);
		this.defaultPrefix = item.defaultPrefix;
		this.names = new Vector(item.names);
		this.values = new Vector(item.values);
	}

	public void setMutable(boolean mutable) {
		this.mutable = mutable;
	}

	public void add(String name, String value) {
		names.add(name);
		values.add(value);
	}

	/** Adds each value under the name; a null list adds nothing. */
	public void addAll(String name, Vector values) {
		if (values == null) return;
		for (int i = 0; i < values.size(); i++) {
			add(name, (String) values.elementAt(i));
		}
	}

	/** Replaces every value of the name by this one. */
	public void set(String name, String value) {
		removeName(name);
		add(name, value);
	}

	public void setValue(String name, String value) {
		set(name, value);
	}

	/** Removes every pair whose name matches the pattern ('*' any text, '?' one character). */
	public void remove(String pattern) {
		for (int i = names.size() - 1; i >= 0; i--) {
			if (OptionUtils.matches((String) names.elementAt(i), pattern, true)) {
				names.removeElementAt(i);
				values.removeElementAt(i);
			}
		}
	}

	/** The first value of the name, or null. */
	public String get(String name) {
		return getValue(name, true);
	}

	public String getAttribute(String name) {
		return get(name);
	}

	public String lookupAttribute(String name, boolean ignoreCase) {
		return getValue(name, ignoreCase);
	}

	public String getValue(String name, boolean ignoreCase) {
		Vector v = getValues(name, ignoreCase);
		return v.size() == 0 ? null : (String) v.elementAt(0);
	}

	/** Every value of the name, in order; an empty list when there is none. */
	public Vector getValues(String name, boolean ignoreCase) {
		Vector result = new Vector();
		for (int i = 0; i < names.size(); i++) {
			if (sameName((String) names.elementAt(i), name, ignoreCase)) {
				result.add(values.elementAt(i));
			}
		}
		return result;
	}

	public int countValues(String name, boolean ignoreCase) {
		return getValues(name, ignoreCase).size();
	}

	public int count(String name) {
		return countValues(name, true);
	}

	/** The distinct names that match the pattern ('*' any text, '?' one character). */
	public Vector getNames(String pattern) {
		return findNames(pattern, true);
	}

	public Vector findNames(String pattern, boolean ignoreCase) {
		Vector result = new Vector();
		for (int i = 0; i < names.size(); i++) {
			String n = (String) names.elementAt(i);
			if (OptionUtils.matches(n, pattern, ignoreCase) && !result.contains(n)) {
				result.add(n);
			}
		}
		return result;
	}

	public void addNamespace(String prefix, String uri) {
		if (prefix != null && uri != null) {
			namespaces.put(prefix, uri);
		}
	}

	public void setDefaultPrefix(String prefix) {
		this.defaultPrefix = prefix;
	}

	private void removeName(String name) {
		for (int i = names.size() - 1; i >= 0; i--) {
			if (sameName((String) names.elementAt(i), name, true)) {
				names.removeElementAt(i);
				values.removeElementAt(i);
			}
		}
	}

	private static boolean sameName(String a, String b, boolean ignoreCase) {
		return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
	}
}
