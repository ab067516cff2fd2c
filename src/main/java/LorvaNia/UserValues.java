package LorvaNia;

import java.util.Hashtable;

/**
 * The values kept for one user, such as the defaults of the inputs whose source names them. They
 * live as long as the program.
 */
public class UserValues {
	private static Hashtable<String, Hashtable<String, String>> users = new Hashtable<String, Hashtable<String, String>>();
	private Hashtable<String, String> values;

	public UserValues(String userName) {
		synchronized (users) {
			values = users.get(userName);
			if (values == null) {
				values = new Hashtable<String, String>();
				users.put(userName, values);
			}
		}
	}

	/** The value kept under the name, or null. */
	public String get(String name) {
		return values.get(name);
	}
}
