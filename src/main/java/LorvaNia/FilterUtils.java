package LorvaNia;

import java.util.Hashtable;

public class FilterUtils {

    /**
     * Reads "Name=Value;Name2='Value; with semicolon';..." into a table. A value may be quoted
     * with ' or " (a doubled quote stands for one); names keep their case; empty parts are
     * skipped.
     */
    public static Hashtable<String, String> parseConnectionString(String text) throws ApiException {
        Hashtable<String, String> result = new Hashtable<String, String>();
        int i = 0;
        int n = text.length();
        while (i < n) {
            int eq = text.indexOf('=', i);
            int semi = text.indexOf(';', i);
            if (semi == i || text.substring(i, semi < 0 ? n : semi).trim().length() == 0) {
                i = semi < 0 ? n : semi + 1;
                continue;
            }
            if (eq < 0 || (semi >= 0 && semi < eq)) {
                throw new ApiException("ConnectionException", "Invalid connection string: '{0}' has no value.", text.substring(i, semi < 0 ? n : semi).trim());
            }
            String name = text.substring(i, eq).trim();
            i = eq + 1;
            while (i < n && text.charAt(i) == ' ') {
                i++;
            }
            StringBuilder value = new StringBuilder();
            if (i < n && (text.charAt(i) == '\'' || text.charAt(i) == '"')) {
                char quote = text.charAt(i++);
                while (true) {
                    if (i >= n) {
                        throw new ApiException("ConnectionException", "Invalid connection string: the value of '{0}' has no closing quote.", name);
                    }
                    char c = text.charAt(i++);
                    if (c == quote) {
                        if (i < n && text.charAt(i) == quote) {
                            i++;
                        } else {
                            break;
                        }
                    }
                    value.append(c);
                }
                semi = text.indexOf(';', i);
                i = semi < 0 ? n : semi + 1;
            } else {
                int end = semi < 0 ? n : semi;
                value.append(text, i, end);
                i = end + 1;
            }
            result.put(name, value.toString());
        }
        return result;
    }
}
