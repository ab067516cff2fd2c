package LorvaNia;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Helpers of the operation info: text, attribute names, request options, and the values that an
 * OData path or posted entry carries.
 */
public class OptionUtils {

	private static final Pattern ATTRIBUTE_NAME = Pattern.compile("[\\p{L}\\p{N}_\\-.:@*$]+");

	public static boolean isEmpty(String s) {
		return StringUtils.isEmpty(s);
	}

	public static boolean isNullOrEmpty(String s) {
		return StringUtils.isEmpty(s);
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return StringUtils.equalsIgnoreCase(a, b);
	}

	/** The parts between the separators, untrimmed and with the empty ones; "" has none. */
	public static Vector splitToVector(String s, String separator) {
		Vector v = new Vector();
		if (isEmpty(s)) return v;
		for (String part : StringUtils.split(s, false, separator)) {
			v.add(part);
		}
		return v;
	}

	/** Escapes the five XML special characters; null gives "". */
	public static String escapeXml(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/** The driver serves no pages of its own, so its links are relative to the page that shows them. */
	public static String getBaseUrl() {
		return "";
	}

	/** The current time in UTC, as 2016-05-31T14:02:00Z. */
	public static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	/**
	 * Reads an attribute name (see AttributeDef); null when it is empty or holds a character other
	 * than a letter, a digit or one of _ - . : @ * $.
	 */
	public static AttributeDef parseAttributeName(String s) {
		if (s == null) return null;
		AttributeDef f = new AttributeDef();
		if (s.endsWith("#")) {
			f.multiValued = true;
			s = s.substring(0, s.length() - 1);
		}
		if (!ATTRIBUTE_NAME.matcher(s).matches()) return null;
		f.wildcard = s.indexOf('*') >= 0;
		f.fullName = s;
		f.name = s.substring(s.indexOf(':') + 1);
		return f;
	}

	public static boolean hasOption(String name, RequestContext.Request request) {
		for (int i = 0; i < request.options.size(); i++) {
			if (((String) request.options.elementAt(i)).equalsIgnoreCase(name)) return true;
		}
		return false;
	}

	public static void setOption(String name, RequestContext.Request request) {
		if (!hasOption(name, request)) request.options.add(name);
	}

	/**
	 * Whether the name matches the filter, where '*' stands for any text and '?' for one
	 * character, without regard to case.
	 */
	public static boolean matchesFilter(String name, String filter) {
		return matches(name, filter, true);
	}

	static boolean matches(String name, String pattern, boolean ignoreCase) {
		return ignoreCase ? WildcardMatcher.matches(name.toLowerCase(), pattern.toLowerCase()) : WildcardMatcher.matches(name, pattern);
	}

	/**
	 * Reads the key of an OData path such as "Files('12')" or "Files(Id='12',Name='a')" into
	 * pathInfo, a value without a name under "_defaultVALUE". Returns whether the path has a key,
	 * that is, names one entry.
	 */
	public static boolean parseODataPath(String path, DataItem pathInfo) {
		if (isEmpty(path)) return false;
		int open = path.lastIndexOf('(');
		int close = path.lastIndexOf(')');
		if (open < 0 || close < open) return false;
		for (String part : StringUtils.split(path.substring(open + 1, close), true, ",")) {
			part = part.trim();
			int eq = part.startsWith("'") ? -1 : part.indexOf('=');
			String value = part.substring(eq + 1).trim();
			if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
				value = value.substring(1, value.length() - 1).replace("''", "'");
			}
			pathInfo.set(eq < 0 ? "_defaultVALUE" : part.substring(0, eq).trim(), value);
		}
		return true;
	}

	/**
	 * Adds the values of a posted entry to item: the members of a JSON object (an array gives one
	 * value each, a nested object is skipped), or the properties of an Atom entry (m:null="true"
	 * gives null).
	 */
	public static void parsePostData(RequestContext ctx, DataItem item, String postData, boolean isJson) throws ApiException {
		try {
			if (isJson) {
				parseJsonObject(postData, item);
				return;
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			NodeList properties = factory.newDocumentBuilder().parse(new InputSource(new StringReader(postData))).getElementsByTagNameNS("*", "properties");
			for (int i = 0; i < properties.getLength(); i++) {
				for (Node n = properties.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element) {
						boolean isNull = "true".equals(((Element) n).getAttributeNS("http://schemas.microsoft.com/ado/2007/08/dataservices/metadata", "null"));
						item.add(n.getLocalName(), isNull ? null : n.getTextContent());
					}
				}
			}
		}
		catch (ApiException e) {
			throw e;
		}
		catch (Exception e) {
			throw new ApiException("rsb:info_check", "The posted data could not be read: " + ErrorFormatter.describe(e));
		}
	}

	/** Drops the OData annotations ("odata.type", "@odata.etag", "Name@odata.type"...) from posted values. */
	public static void normalizePostData(DataItem item) {
		item.remove("odata.*");
		item.remove("*@odata.*");
	}

	/** Lower-cased, with '<' in its escaped forms decoded and whitespace removed. */
	public static String canonicalize(String s) {
		String t = s.toLowerCase().replace("&lt;", "<").replace("&#60;", "<").replace("%3c", "<");
		return t.replaceAll("\\s+", "");
	}

	private static void parseJsonObject(String s, DataItem item) throws ApiException {
		Object json = null;
		try {
			json = BoxPager.parseJson(s);
		}
		catch (ApiException e) {
		}
		if (!(json instanceof Map)) {
			throw new ApiException("rsb:info_check", "The posted data is not a JSON object.");
		}
		for (Map.Entry<?, ?> member : ((Map<?, ?>) json).entrySet()) {
			if (member.getValue() instanceof List) {
				for (Object value : (List<?>) member.getValue()) {
					item.add((String) member.getKey(), value == null ? null : value.toString());
				}
			}
			else if (!(member.getValue() instanceof Map)) {
				item.add((String) member.getKey(), member.getValue() == null ? null : member.getValue().toString());
			}
		}
	}
}
