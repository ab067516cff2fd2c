/*
 * Implements a FORMAT function that formats its first argument with the pattern in its second. It
 * tries the value as a date first, then as a number, and returns the value unchanged when neither
 * works.
 */
package LorvaNia;

import java.sql.Types;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class FormatFunction extends BuiltinFunction {

	public FormatFunction() {
		super("FORMAT", Types.VARCHAR, 2, 2);
	}

	@Override
	public Object evaluate(Object[] args) throws Exception {
		checkArguments(args);
		Object value = args[0];
		if (value == null) {
			return null;
		}
		String pattern = ValueConverter.asString(args[1], null);
		if (value instanceof String) {
			try {
				return DateValue.parse((String) value).format(pattern);
			} catch (Exception ignored) {
			}
		} else if (value instanceof DateValue) {
			return ((DateValue) value).format(pattern);
		}
		String str = value.toString();
		try {
			// NumberFormat.parse reads only the leading number in the default locale; in an
			// English locale 1234.5 with pattern "#,##0.00" gives "1,234.50".
			Number number = NumberFormat.getNumberInstance().parse(str);
			return new DecimalFormat(pattern).format(number);
		} catch (Exception ignored) {
		}
		return value;
	}
}
