package LorvaNia;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns a JSON reply into rows. Each element at the repeat-element path (e.g. /json/entries, where
 * /json is the reply and an array is stepped through) becomes a JsonObject holding its values
 * with nested names joined by "_", the mapped fields of the reply, and the aggregates as JSON
 * text. Each row is then the ResponseContext's body while the handler's handleResponse runs; with
 * no handler it goes to the results as it is.
 */
public class BoxPager {

    private static final String NEXT_MARKER_KEY = "rows@next";

    /** When set, a rows@next marker that the handler puts on a row becomes the next page. */
    public boolean paginated = false;
    private final ResponseContext response;
    private RequestListener handler;
    private Hashtable<String, String> aggregates = new Hashtable<String, String>();
    private ArrayList<JsonObject> items = new ArrayList<JsonObject>();

    public BoxPager(ResponseContext response) {
        this.response = response;
    }

    /**
     * Reads every page of the request the response describes, each with a new BoxRequestHandler:
     * the next page is read at the url of the last page's rows@next marker ("url|rows so far")
     * with resultsSoFar set to the rows so far.
     */
    public static void readAll(ResponseContext response) throws ApiException {
        do {
            String next = response.getNextPage();
            if (next != null) {
                int bar = next.lastIndexOf('|');
                response.setParameter("url", next.substring(0, bar));
                response.setParameter("resultsSoFar", next.substring(bar + 1));
                response.setNextPage(null);
            }
            new BoxRequestHandler().handleRequest(response);
        } while (response.getNextPage() != null);
    }

    /** A handler that is also a ResultListener is told of the rows too. */
    public void setHandler(RequestListener handler) {
        this.handler = handler;
    }

    /** Not used: the repeat element is looked for at its path only. */
    public void setRecursive(boolean recursive) {
    }

    /** Not used: the reply is read as JSON. */
    public void setFormat(String format) {
    }

    /** A path within the row (e.g. path_collection/entries) to the name its JSON text is kept under. */
    public void setAggregates(Hashtable<String, String> aggregates) {
        this.aggregates = aggregates;
    }

    /** The rows of the last reply read. */
    public ArrayList<JsonObject> getItems() {
        return items;
    }

    /**
     * Reads the reply; an empty one gives no rows, one that is not JSON throws with its text.
     *
     * @param mappings   the path of a value in the reply (e.g. /json/total_count) to the name it
     *                   is copied in under
     * @param eachRow    whether the mapped values go into each row or into the first only
     */
    public void start(String data, Hashtable<String, String> mappings, String repeatElementXpath, boolean eachRow) throws ApiException {
        items = new ArrayList<JsonObject>();
        if (StringUtils.isEmpty(data) || data.trim().isEmpty()) {
            return;
        }
        Object reply = new Parser(data).parse();

        for (Object node : select(reply, repeatElementXpath)) {
            JsonObject row = new JsonObject();
            flatten(row, "", node);
            for (Map.Entry<String, String> mapping : mappings.entrySet()) {
                List<Object> found = select(reply, mapping.getKey());
                if ((eachRow || items.isEmpty()) && !found.isEmpty() && found.get(0) != null && !(found.get(0) instanceof Map)) {
                    row.setString(mapping.getValue(), found.get(0).toString());
                }
            }
            for (Map.Entry<String, String> aggregate : aggregates.entrySet()) {
                List<Object> found = select(node, aggregate.getKey());
                if (!found.isEmpty()) {
                    row.setString(aggregate.getValue(), toJson(found.size() == 1 ? found.get(0) : found));
                }
            }
            items.add(row);
        }

        if (handler instanceof ResultListener) {
            ((ResultListener) handler).onItems(items);
        }
        for (JsonObject row : items) {
            response.setBody(row);
            if (handler == null) {
                response.complete();
                continue;
            }
            if (handler instanceof ResultListener) {
                ((ResultListener) handler).onItem(row);
            }
            handler.handleResponse(response);
            if (paginated && row.get(NEXT_MARKER_KEY) != null) {
                response.setNextPage(row.get(NEXT_MARKER_KEY));
            }
        }
    }

    /**
     * The nodes at the path. A path starting with "/" starts at the reply, whose name is its first
     * step; any other starts at the given node. Arrays are stepped through.
     */
    private static List<Object> select(Object start, String path) {
        List<Object> nodes = expand(start);
        String[] steps = path.split("/");
        for (int i = path.startsWith("/") ? 2 : 0; i < steps.length; i++) {
            List<Object> found = new ArrayList<Object>();
            for (Object node : nodes) {
                collect(node, steps[i], found);
            }
            nodes = found;
        }
        return nodes;
    }

    @SuppressWarnings("unchecked")
    private static void collect(Object node, String step, List<Object> found) {
        if (!(node instanceof Map)) {
            return;
        }
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) node).entrySet()) {
            if (entry.getKey().equals(step)) {
                found.addAll(expand(entry.getValue()));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Object> expand(Object node) {
        if (node instanceof List) {
            return (List<Object>) node;
        }
        return node == null ? Collections.emptyList() : Collections.singletonList(node);
    }

    @SuppressWarnings("unchecked")
    private static void flatten(JsonObject row, String name, Object node) {
        if (node instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) node).entrySet()) {
                flatten(row, name.isEmpty() ? entry.getKey() : name + "_" + entry.getKey(), entry.getValue());
            }
        } else if (node instanceof List) {
            for (Object element : (List<Object>) node) {
                flatten(row, name, element);
            }
        } else if (node != null) {
            row.addString(name, node.toString());
        }
    }

    static String toJson(Object node) {
        StringBuilder sb = new StringBuilder();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                sb.append(sb.length() == 0 ? "{" : ",").append(quote((String) entry.getKey())).append(':').append(toJson(entry.getValue()));
            }
            return sb.length() == 0 ? "{}" : sb.append('}').toString();
        }
        if (node instanceof List) {
            for (Object element : (List<?>) node) {
                sb.append(sb.length() == 0 ? "[" : ",").append(toJson(element));
            }
            return sb.length() == 0 ? "[]" : sb.append(']').toString();
        }
        return node instanceof String ? quote((String) node) : String.valueOf(node);
    }

    static String quote(String text) {
        return "\"" + JsonEscaper.escape(text) + "\"";
    }

    /** JSON text to maps, lists, strings, BigDecimal numbers, Booleans and nulls. */
    static Object parseJson(String text) throws ApiException {
        return new Parser(text).parse();
    }

    private static class Parser {
        private final String text;
        private int pos = 0;

        Parser(String text) {
            this.text = text;
        }

        Object parse() throws ApiException {
            Object value = value();
            skipSpace();
            if (pos < text.length()) {
                throw notJson();
            }
            return value;
        }

        private Object value() throws ApiException {
            if (next('{')) {
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                if (next('}')) {
                    return map;
                }
                do {
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (next(','));
                expect('}');
                return map;
            }
            if (next('[')) {
                List<Object> list = new ArrayList<Object>();
                if (next(']')) {
                    return list;
                }
                do {
                    list.add(value());
                } while (next(','));
                expect(']');
                return list;
            }
            if (pos < text.length() && text.charAt(pos) == '"') {
                return string();
            }
            int start = pos;
            while (pos < text.length() && "{}[],:\" \t\r\n".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            String word = text.substring(start, pos);
            if (word.equals("true") || word.equals("false")) {
                return Boolean.valueOf(word);
            }
            if (word.equals("null")) {
                return null;
            }
            try {
                return new BigDecimal(word);
            } catch (NumberFormatException e) {
                throw notJson();
            }
        }

        private String string() throws ApiException {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c == '\\' && pos < text.length()) {
                    c = text.charAt(pos++);
                    if (c == 'u' && pos + 4 <= text.length()) {
                        c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
                        pos += 4;
                    } else {
                        int i = "bfnrt".indexOf(c);
                        c = i < 0 ? c : "\b\f\n\r\t".charAt(i);
                    }
                }
                sb.append(c);
            }
            throw notJson();
        }

        /** Skips white space, then takes c when it comes next. */
        private boolean next(char c) {
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) throws ApiException {
            if (!next(c)) {
                throw notJson();
            }
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        /** A reply that is not JSON is reported with its own text. */
        private ApiException notJson() {
            return new ApiException("", text.trim());
        }
    }
}
