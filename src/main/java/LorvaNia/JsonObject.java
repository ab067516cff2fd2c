package LorvaNia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A row of named text values, as BoxPager makes it from a JSON reply: nested names are joined
 * with "_" (created_by/id gives created_by_id) and an array gives several values under one name,
 * read with getStringAt. Names match without regard to case and keep the order they came in.
 */
public class JsonObject {

    /** The lower-cased name to the name as first given. */
    private final LinkedHashMap<String, String> names = new LinkedHashMap<String, String>();
    private final HashMap<String, ArrayList<String>> values = new HashMap<String, ArrayList<String>>();

    /** The first value of the name, or null when it has none. */
    public String getString(String name) throws ApiException {
        return getStringAt(name, 0);
    }

    public String get(String name) {
        return getStringAt(name, 0);
    }

    public String getValue(String name) {
        return getStringAt(name, 0);
    }

    /** The value at index (from 0) of the name, or null past its last value. */
    public String getStringAt(String name, int index) {
        ArrayList<String> list = values.get(name.toLowerCase());
        return list == null || index >= list.size() ? null : list.get(index);
    }

    public int getCount(String name) {
        ArrayList<String> list = values.get(name.toLowerCase());
        return list == null ? 0 : list.size();
    }

    /** Replaces every value of the name with this one. */
    public void setString(String name, String value) {
        ArrayList<String> list = values.get(name.toLowerCase());
        if (list != null) {
            list.clear();
        }
        addString(name, value);
    }

    /** Adds a value after those the name already has. */
    public void addString(String name, String value) {
        String key = name.toLowerCase();
        if (!names.containsKey(key)) {
            names.put(key, name);
            values.put(key, new ArrayList<String>());
        }
        values.get(key).add(value);
    }

    public List<String> getKeys() {
        return new ArrayList<String>(names.values());
    }

    /** The names matching the pattern, where * stands for any text and ? for one character. */
    public List<String> findKeys(String pattern) {
        List<String> found = new ArrayList<String>();
        for (String name : names.values()) {
            if (WildcardMatcher.matches(name.toLowerCase(), pattern.toLowerCase())) {
                found.add(name);
            }
        }
        return found;
    }
}
