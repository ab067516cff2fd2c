package LorvaNia;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * String helpers; every one takes null for an empty string.
 */
public class StringUtils {

    public static final String NEW_LINE = "\r\n";

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    public static String defaultIfEmpty(String s, String defaultValue) {
        return isEmpty(s) ? defaultValue : s;
    }

    /** The value, or defaultValue when it is null. */
    public static String valueOrDefault(String s, String defaultValue) {
        return s == null ? defaultValue : s;
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static String toLowerCase(String s) {
        return s == null ? "" : s.toLowerCase();
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    /** true for "true", "yes", "on" and "1" in any case; defaultValue when empty. */
    public static boolean toBoolean(String s, boolean defaultValue) {
        if (isEmpty(s)) {
            return defaultValue;
        }
        s = s.trim();
        return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on") || s.equals("1");
    }

    public static int toInt(String s, int defaultValue) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static double toDouble(String s, double defaultValue) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** Replaces every occurrence of the literal text find. */
    public static String replace(String s, String find, String replacement) {
        return s == null ? null : s.replace(find, replacement);
    }

    public static String replaceAll(String s, String find, String replacement) {
        return replace(s, find, replacement);
    }

    /**
     * Fills {0}, {1}... with the arguments; other braces are left as they are. Example:
     * format("When specifying the {0} ...", "Scope") gives "When specifying the Scope ...".
     */
    public static String format(String format, Object... args) {
        if (format == null || args == null) {
            return format;
        }
        for (int i = 0; i < args.length; i++) {
            format = format.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return format;
    }

    public static String[] split(String s, char separator) {
        return split(s, false, String.valueOf(separator));
    }

    /** Splits at each separator; with removeEmpty the empty parts are left out. */
    public static String[] split(String s, boolean removeEmpty, String separator) {
        ArrayList<String> parts = new ArrayList<String>();
        if (s != null) {
            int start = 0;
            while (true) {
                int i = s.indexOf(separator, start);
                String part = i < 0 ? s.substring(start) : s.substring(start, i);
                if (!removeEmpty || part.length() > 0) {
                    parts.add(part);
                }
                if (i < 0) {
                    break;
                }
                start = i + separator.length();
            }
        }
        return parts.toArray(new String[parts.size()]);
    }

    /** The non-empty, trimmed parts between the separators. */
    public static String[] tokenize(String s, String separator) {
        Vector<String> tokens = new Vector<String>();
        for (String part : split(s, true, separator)) {
            if (part.trim().length() > 0) {
                tokens.add(part.trim());
            }
        }
        return tokens.toArray(new String[tokens.size()]);
    }

    public static String join(String separator, String[] parts) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    /** UTF-8 URL encoding, a space as %20. */
    public static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String toBase64(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * An identifier without its quoting ([name], "name" or `name`), lower-cased when toLower is
     * set.
     */
    public static String normalizeIdentifier(String name, boolean toLower) {
        if (name == null) {
            return null;
        }
        name = name.trim();
        if (name.length() >= 2) {
            char first = name.charAt(0);
            char last = name.charAt(name.length() - 1);
            if ((first == '[' && last == ']') || (first == '"' && last == '"') || (first == '`' && last == '`')) {
                name = name.substring(1, name.length() - 1);
            }
        }
        return toLower ? name.toLowerCase() : name;
    }

    /** The keys of the map, copied, so the map may be changed while they are read. */
    public static Enumeration<String> keys(Map<String, ?> map) {
        return new Vector<String>(map.keySet()).elements();
    }

    /** The entries whose key matches the pattern, where * stands for any text ("param:*"). */
    public static Hashtable<String, Object> filterByPattern(Map<String, ?> values, String pattern) {
        Pattern regex = Pattern.compile("\\Q" + pattern.replace("*", "\\E.*\\Q") + "\\E", Pattern.CASE_INSENSITIVE);
        Hashtable<String, Object> result = new Hashtable<String, Object>();
        for (Map.Entry<String, ?> e : values.entrySet()) {
            if (regex.matcher(e.getKey()).matches() && e.getValue() != null) {
                result.put(e.getKey(), e.getValue());
            }
        }
        return result;
    }

    /** Sets the name on obj to value, unless value is null (so a later value for the name wins only when given). */
    public static void putValue(JsonObject obj, String name, String value) {
        if (value != null) {
            obj.setString(name, value);
        }
    }

    public static Date now() {
        return new Date();
    }

    public static Date addInterval(Date date, int seconds) {
        return new Date(date.getTime() + seconds * 1000L);
    }

    /** 1 when a is later than b, -1 when earlier, else 0. */
    public static int compareDates(Date a, Date b) {
        return Integer.signum(a.compareTo(b));
    }
}
