/*
 * Parses one property string, through ParseUtil, into a boxed primitive, a String or a Class, or
 * parses a comma-separated string into an array. Shared constants cover the scalar types, whose
 * component class is null, and the array types. Array constants with a primitive element type
 * build primitive arrays such as int[], filled element by element.
 */
package v.common.property.parser;

import java.lang.reflect.Array;
import java.util.Map;

import v.common.helper.ParseUtil;
import v.common.property.PropertyParser;

/** 基本类型及其数组（以','分隔）的解析器 */
public class BasePropertyParser implements PropertyParser {

	public static final BasePropertyParser BOOL = new BasePropertyParser(Boolean.class, null);
	public static final BasePropertyParser BYTE = new BasePropertyParser(Byte.class, null);
	public static final BasePropertyParser SHORT = new BasePropertyParser(Short.class, null);
	public static final BasePropertyParser CHAR = new BasePropertyParser(Character.class, null);
	public static final BasePropertyParser INT = new BasePropertyParser(Integer.class, null);
	public static final BasePropertyParser LONG = new BasePropertyParser(Long.class, null);
	public static final BasePropertyParser FLOAT = new BasePropertyParser(Float.class, null);
	public static final BasePropertyParser DOUBLE = new BasePropertyParser(Double.class, null);
	public static final BasePropertyParser CLASS = new BasePropertyParser(Class.class, null);
	public static final BasePropertyParser STR = new BasePropertyParser(String.class, null);

	public static final BasePropertyParser BOOLS = new BasePropertyParser(Boolean.class, boolean.class);
	public static final BasePropertyParser BYTES = new BasePropertyParser(Byte.class, byte.class);
	public static final BasePropertyParser SHORTS = new BasePropertyParser(Short.class, short.class);
	public static final BasePropertyParser CHARS = new BasePropertyParser(Character.class, char.class);
	public static final BasePropertyParser INTS = new BasePropertyParser(Integer.class, int.class);
	public static final BasePropertyParser LONGS = new BasePropertyParser(Long.class, long.class);
	public static final BasePropertyParser FLOATS = new BasePropertyParser(Float.class, float.class);
	public static final BasePropertyParser DOUBLES = new BasePropertyParser(Double.class, double.class);
	public static final BasePropertyParser STRS = new BasePropertyParser(String.class, String.class);

	/** 值的类型 */
	protected final Class<?> clz;
	/** 数组元素类型，非数组为null */
	protected final Class<?> componentClz;

	protected BasePropertyParser(final Class<?> clz, final Class<?> componentClz) {
		this.clz = clz;
		this.componentClz = componentClz;
	}

	@Override
	public Object parse(final Map<String, String> map, final String prefix) {
		final String value = map.get(prefix);
		// A missing key goes to ParseUtil as null rather than being split, and scalar parsers
		// never split.
		if (value == null || componentClz == null) {
			return ParseUtil.parse(value, clz);
		}
		// Example: for INTS, "1, 2,3" splits into three items, each trimmed, giving int[]{1,2,3};
		// an empty value splits into one empty item.
		final String[] items = value.split(",");
		final Object array = Array.newInstance(componentClz, items.length);
		for (int i = 0; i < items.length; i++) {
			final Object item = ParseUtil.parse(items[i].trim(), clz);
			// One element that parses to null makes the whole result null, not a shorter array.
			if (item == null) {
				return null;
			}
			// Array.set unboxes each item into a primitive array; STRS instead fills a String[].
			Array.set(array, i, item);
		}
		return array;
	}

}
