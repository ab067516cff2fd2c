package LorvaNia;

import java.util.ArrayList;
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

    /**
     * Reads a comparison of a column with a value (a literal or a bound ?), column on the left, for
     * sending in a URL: col gets the column's nameProperty, or its name when it has none, and val
     * the value as text. False, leaving both unset, for any other comparison, a column not in
     * columns, NULL, or != (a URL can only ask for equal or range values).
     *
     * @param context the row the value is read against; a literal or ? reads none
     */
    public static boolean resolveComparison(ComparisonExpression exp, ValueHolder col, ValueHolder val, ColumnCatalog columns, RowContext context, String nameProperty) {
        if (!(exp.getLeft() instanceof ColumnReference) || !(exp.getRight() instanceof ValueExpression) || "!=".equals(exp.getOperator())) {
            return false;
        }
        Column column = findColumn(((ColumnReference) exp.getLeft()).getName(), columns);
        SqlValue value = ((ValueExpression) exp.getRight()).getValue();
        if (column == null || value == null || value.getData() == null) {
            return false;
        }
        String name = column.getProperty(nameProperty);
        col.setValue(StringUtils.isEmpty(name) ? column.getName() : name);
        val.setValue(value.asString(null));
        return true;
    }

    /** The column with the name or the label, without regard to case (quoting removed); null when none. */
    public static Column findColumn(String name, ColumnCatalog columns) {
        String n = StringUtils.normalizeIdentifier(name, false);
        for (Column c : columns.getColumns()) {
            if (n.equalsIgnoreCase(c.getName()) || n.equalsIgnoreCase(c.getLabel())) {
                return c;
            }
        }
        return null;
    }

    /**
     * The path template that the conditions fill best: of those whose every {key} placeholder has an
     * = condition with that key (without regard to case), the one with the most placeholders, the
     * first on a tie; when none can be filled, the first template. The placeholders are left for
     * the caller to fill (fill is false there, the one use). "" when there are no templates.
     */
    public static String buildPath(ArrayList<QueryCondition> conditions, String[] templates, boolean fill) {
        String best = null;
        int bestCount = -1;
        for (String template : templates) {
            int count = 0;
            boolean filled = true;
            for (int s = template.indexOf('{'); s >= 0 && filled; s = template.indexOf('{', s + 1)) {
                filled = find(conditions, template.substring(s + 1, template.indexOf('}', s))) != null;
                count++;
            }
            if (filled && count > bestCount) {
                best = template;
                bestCount = count;
            }
        }
        if (best == null) {
            best = templates.length == 0 ? "" : templates[0];
        }
        return best;
    }

    private static QueryCondition find(ArrayList<QueryCondition> conditions, String key) {
        for (QueryCondition c : conditions) {
            if (c.key.equalsIgnoreCase(key) && "=".equals(c.operator)) {
                return c;
            }
        }
        return null;
    }
}
