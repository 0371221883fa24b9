/*
 * Naming and type rules for mapping flat property keys onto objects. Nesting uses dotted names and
 * elements use bracketed indexes. Names come from setters or fields. Declared collection and map
 * interfaces fall back to concrete classes.
 */
package v.common.property;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import v.common.helper.ReflectUtil;
import v.common.helper.StrUtil;

/** 属性名规则 */
public final class PropertyParseUtil {

	/** prefix.name */
	public static final String buildName(String prefix, String name) {
		// Example: prefix db and name port give db.port; a null or empty prefix gives port.
		return StrUtil.isEmpty(prefix) ? name : prefix + '.' + name;
	}

	/** name[index] */
	public static final String getArrayName(String name, int index) {
		return name + '[' + index + ']';
	}

	/** key中从start - 1开始到下一个'.'或'['的名称，start - 2处不是'.'返回null */
	public static final String getName(String key, int start) {
		// start is one past the first character of the name, so start-2 must hold the dot;
		// example: key a.bc.d with start 3 checks index 1, scans from index 2 and returns bc.
		if (key.charAt(start - 2) != '.') {
			return null;
		}
		int end = start - 1;
		for (char c; end < key.length() && (c = key.charAt(end)) != '.' && c != '['; end++) {
		}
		return key.substring(start - 1, end);
	}

	/** setUserName -> userName */
	public static final String getParamName(String setterName) {
		// The name must have at least four characters; the three-letter set prefix is dropped and
		// the fourth character lowercased.
		return Character.toLowerCase(setterName.charAt(3)) + setterName.substring(4);
	}

	public static final String getParamName(Field field) {
		return field.getName();
	}

	/** 可实例化的集合类型 */
	public static final Class<?> checkCollectionType(Class<?> clz) {
		if (ReflectUtil.clazz.isInstancable(clz)) {
			return clz;
		}
		// isAssignableFrom asks whether ArrayList fits the declared type, so List or Collection
		// gets ArrayList, while Set falls through to HashSet.
		if (clz.isAssignableFrom(ArrayList.class)) {
			return ArrayList.class;
		}
		if (clz.isAssignableFrom(HashSet.class)) {
			return HashSet.class;
		}
		throw new RuntimeException("unsupport collection type:" + clz.getName());
	}

	/** 可实例化的Map类型 */
	public static final Class<?> checkMapType(Class<?> clz) {
		if (ReflectUtil.clazz.isInstancable(clz)) {
			return clz;
		}
		if (clz.isAssignableFrom(HashMap.class)) {
			return HashMap.class;
		}
		throw new RuntimeException("unsupport map type:" + clz.getName());
	}

	/** 泛型数组元素的原始类型 */
	public static final Class<?> getGArrayRawComType(GenericArrayType type) {
		Type com = type.getGenericComponentType();
		if (com instanceof ParameterizedType) {
			return (Class<?>) ((ParameterizedType) com).getRawType();
		}
		if (com instanceof GenericArrayType) {
			// For List<String>[][] the component List<String>[] recurses to List, and the class of
			// an empty List array, List[], is returned.
			return Array.newInstance(getGArrayRawComType((GenericArrayType) com), 0).getClass();
		}
		throw new RuntimeException("unknown array type:" + type);
	}

}
