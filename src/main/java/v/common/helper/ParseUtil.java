/*
 * Converts a string to a boxed primitive, String, Character, Class or BigDecimal instance selected
 * by the requested class, returning the caller's default instead of throwing when the input is
 * null, empty, malformed or of a type it does not handle.
 */
package v.common.helper;

import java.math.BigDecimal;

public final class ParseUtil {

	/**
	 * Matches "true"/"false" in any letter case and exactly "1"/"0"; anything else, such as "yes"
	 * or " 1", yields defVal.
	 */
	private final static Boolean parseBoolean(String str, Boolean defVal) {
		if (str == null)
			return defVal;
		if (str.equalsIgnoreCase("true"))
			return Boolean.TRUE;
		if (str.equalsIgnoreCase("false"))
			return Boolean.FALSE;

		if (str.equals("1"))
			return Boolean.TRUE;
		if (str.equals("0"))
			return Boolean.FALSE;

		return defVal;
	}
	public final static <T> T parse(String str, Class<T> clazz) {
		return parse(str, clazz, null);
	}

	@SuppressWarnings("unchecked")
	public final static <T> T parse(String str, Class<T> clazz, T defVal) {
		// String is checked before the empty test, so parse("", String.class, "x") returns ""
		// while parse("", Integer.class, 5) returns 5.
		if (str == null)
			return defVal;
		else if (clazz == String.class)
			return (T) str;
		else if (str.isEmpty())
			return defVal;
		else if (clazz == Boolean.class)
			return (T) parseBoolean(str, (Boolean) defVal);
		// Malformed numbers, such as parse("abc", Integer.class, 5), and unknown class names land
		// in the catch and return defVal.
		try {
			if (clazz == Integer.class)
				return (T) new Integer(str);
			else if (clazz == Long.class)
				return (T) new Long(str);
			else if (clazz == Double.class)
				return (T) new Double(str);
			else if (clazz == Byte.class)
				return (T) new Byte(str);
			else if (clazz == Float.class)
				return (T) new Float(str);
			else if (clazz == Short.class)
				return (T) new Short(str);
			else if (clazz == Character.class)
				return (T) new Character(str.charAt(0));
			else if (clazz == Class.class)
				return (T) Class.forName(str);
			else if (clazz == BigDecimal.class)
				return (T) new BigDecimal(str);
			// Reached for any target class not listed above.
			return defVal;
		} catch (Exception e) {
			return defVal;
		}
	}

}
