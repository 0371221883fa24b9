/*
 * Builds objects from a flat String-to-String map by reflection, with one PropertyParser per class
 * kept in parserMap. Primitives, their wrappers, String, Class and their basic arrays get fixed
 * parsers at construction. Any other class gets an ObjPropertyParser whose setters come from
 * one-argument set methods, then non-final fields, with generic collection, map and array types
 * resolved into nested parsers. All lookups go through getParser under the instance lock.
 */
package v.common.property;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import v.common.helper.ReflectUtil;
import v.common.property.annotation.PropertiesPackage;
import v.common.property.param.FieldParseSetter;
import v.common.property.param.MethodParseSetter;
import v.common.property.parser.BasePropertyParser;
import v.common.property.parser.CollectionPropertyParser;
import v.common.property.parser.MapPropertyParser;
import v.common.property.parser.ObjArrayPropertyParser;
import v.common.property.parser.ObjPropertyParser;

public class PropertyMapper {

	/**
	 * May be null; then every set method and every non-final field is accepted.
	 */
	protected final PropertyObjParserHandler handler;
	/**
	 * Read and written only under the lock in getParser, and it can hold an ObjPropertyParser
	 * whose setters are still being built.
	 */
	protected final Map<Class<?>, PropertyParser> parserMap;

	public PropertyMapper() {
		this(null);
	}

	public PropertyMapper(PropertyObjParserHandler handler) {
		this.handler = handler;
		this.parserMap = new HashMap<>();
		init();
	}

	private void init() {
		parserMap.put(boolean.class, BasePropertyParser.BOOL);
		parserMap.put(byte.class, BasePropertyParser.BYTE);
		parserMap.put(short.class, BasePropertyParser.SHORT);
		parserMap.put(char.class, BasePropertyParser.CHAR);
		parserMap.put(int.class, BasePropertyParser.INT);
		parserMap.put(long.class, BasePropertyParser.LONG);
		parserMap.put(float.class, BasePropertyParser.FLOAT);
		parserMap.put(double.class, BasePropertyParser.DOUBLE);
		parserMap.put(Class.class, BasePropertyParser.CLASS);

		// Wrappers share the primitive parsers, so int and Integer properties parse alike.
		parserMap.put(Boolean.class, BasePropertyParser.BOOL);
		parserMap.put(Byte.class, BasePropertyParser.BYTE);
		parserMap.put(Short.class, BasePropertyParser.SHORT);
		parserMap.put(Character.class, BasePropertyParser.CHAR);
		parserMap.put(Integer.class, BasePropertyParser.INT);
		parserMap.put(Long.class, BasePropertyParser.LONG);
		parserMap.put(Float.class, BasePropertyParser.FLOAT);
		parserMap.put(Double.class, BasePropertyParser.DOUBLE);
		parserMap.put(String.class, BasePropertyParser.STR);

		parserMap.put(boolean[].class, BasePropertyParser.BOOLS);
		parserMap.put(byte[].class, BasePropertyParser.BYTES);
		parserMap.put(short[].class, BasePropertyParser.SHORTS);
		parserMap.put(char[].class, BasePropertyParser.CHARS);
		parserMap.put(int[].class, BasePropertyParser.INTS);
		parserMap.put(long[].class, BasePropertyParser.LONGS);
		parserMap.put(float[].class, BasePropertyParser.FLOATS);
		parserMap.put(double[].class, BasePropertyParser.DOUBLES);
		parserMap.put(String[].class, BasePropertyParser.STRS);
	}

	@Override
	protected void finalize() throws Throwable {
		parserMap.clear();
	}

	public <T> T parse(Map<String, String> map, Class<T> clz) {
		// The instance is created through ReflectUtil and then filled; the cast to T is unchecked.
		Object obj = ReflectUtil.clazz.newObj(clz);
		this.setProperties(obj, map);
		return (T) obj;
	}

	public <T> T parse(Map<String, String> map, String name, Class<T> clz) {
		Object obj = ReflectUtil.clazz.newObj(clz);
		this.setProperties(obj, map, name);
		return (T) obj;
	}

	public void setProperties(Object instance, Map<String, String> map) {
		Class<?> clz = instance.getClass();
		PropertyParser parser = this.getParser(clz);
		// Arrays and the predefined types have no object parser, so nothing is set and the call
		// returns quietly.
		if (!(parser instanceof ObjPropertyParser)) {
			return;
		}
		ObjPropertyParser objParser = (ObjPropertyParser) parser;

		LinkedList<String> names = new LinkedList<>();
		// Walks from the runtime class up to, but not including, Object. If B extends A, annotated
		// "b" and "a", names is [b, a], and the descending iterator applies "a" first and "b"
		// last; classes without the annotation add nothing.
		while (clz != Object.class) {
			PropertiesPackage anno = clz.getAnnotation(PropertiesPackage.class);
			if (anno != null) {
				names.add(anno.value());
			}
			clz = clz.getSuperclass();
		}
		Iterator<String> it = names.descendingIterator();
		while (it.hasNext()) {
			objParser.setProperties(instance, map, it.next());
		}
	}

	public void setProperties(Object instance, Map<String, String> map, String name) {
		PropertyParser parser = this.getParser(instance.getClass());
		if (parser instanceof ObjPropertyParser) {
			((ObjPropertyParser) parser).setProperties(instance, map, name);
		}
	}

	public <T> List<T> parseList(Map<String, String> map, String name, Class<T> clz) {
		PropertyParser parser = this.getParser(clz);
		List<T> list = new ArrayList<>(16);

		// The bare name is tried first, then indexed names from 0 upward until the parser returns
		// null. If indexes 0 and 1 exist but 2 does not, an entry at index 3 is never read.
		Object value = parser.parse(map, name);
		if (value != null) {
			list.add((T) value);
		}

		int index = 0;
		while ((value = parser.parse(map, PropertyParseUtil.getArrayName(name, index))) != null) {
			list.add((T) value);
			index++;
		}
		return list;
	}

	public <T> Set<T> parseSet(Map<String, String> map, String name, Class<T> clz) {
		PropertyParser parser = this.getParser(clz);
		// The same scan as parseList, but equal values collapse in the HashSet.
		Set<T> set = new HashSet<>();

		Object value = parser.parse(map, name);
		if (value != null) {
			set.add((T) value);
		}

		int index = 0;
		while ((value = parser.parse(map, PropertyParseUtil.getArrayName(name, index))) != null) {
			set.add((T) value);
			index++;
		}
		return set;
	}

	public <T> Map<String, T> parseMap(Map<String, String> map, String name, Class<T> clz) {
		PropertyParser parser = this.getParser(clz);
		Map<String, T> pmap = new HashMap<>();

		// With name "db", idx is 4 and keys shorter than 4 characters are skipped before getName
		// reads a sub-name from that position.
		int idx = name.length() + 2;
		for (Object k : map.keySet()) {
			String key = k.toString();
			if (key.length() < idx) {
				continue;
			}
			String pn = PropertyParseUtil.getName(key, idx);
			if (pn == null) {
				continue;
			}
			// Keys whose sub-name is null, or whose value parses to null, are left out of the
			// result.
			Object t = parser.parse(map, PropertyParseUtil.buildName(name, pn));
			if (t != null) {
				pmap.put(pn, (T) t);
			}
		}
		return pmap;
	}

	/* ---------- Parser ---------- */

	private final PropertyParser getParser(Class<?> clz) {
		// 解析器先放入表再初始化（类型可引用自身），只能在锁内读取
		synchronized (this) {
			PropertyParser parser = this.parserMap.get(clz);
			if (parser != null) {
				return parser;
			}
			// Creation can call getParser again for component and member types; the lock is
			// reentrant, so the same thread gets back in.
			return createPutParser(clz);
		}
	}

	private final PropertyParser createPutParser(Class<?> clz) {
		// Only parameterized collection and map types get parsers, and only through getParser0;
		// bare classes like these are rejected here.
		if (Collection.class.isAssignableFrom(clz)) {
			throw new RuntimeException("unsupport collection type:" + clz.getName());
		}
		if (Map.class.isAssignableFrom(clz)) {
			throw new RuntimeException("unsupport map type:" + clz.getName());
		}
		if (clz.isArray()) {
			Class<?> c = clz.getComponentType();
			// The component parser is resolved first, so Foo[][] resolves Foo[] and then Foo.
			PropertyParser parser = this.getParser(c);
			PropertyParser arrayParser = new ObjArrayPropertyParser(parser, c);
			parserMap.put(clz, arrayParser);
			return arrayParser;
		}
		ObjPropertyParser parser = new ObjPropertyParser(clz);
		// Putting the parser in before its setters are built lets a field of the same class find
		// it instead of recursing without end.
		parserMap.put(clz, parser);
		initObjParser(parser);
		return parser;
	}

	private final void initObjParser(ObjPropertyParser objParser) {
		List<Method> methods = ReflectUtil.method.queryMethod(objParser.getClz());
		// Keyed by property name in method order, so a set method claims a name before a field
		// with the same name.
		Map parsers = new LinkedHashMap<>();

		for (Method method : methods) {
			String mname = method.getName();
			// Needs "set" plus at least one character; "set" by itself is skipped.
			if (mname.length() < 4 || !mname.startsWith("set")) {
				continue;
			}
			if (method.getParameterTypes().length != 1) {
				continue;
			}
			if (handler != null && !handler.allowMethod(method)) {
				continue;
			}

			method.setAccessible(true);
			Type pt = method.getGenericParameterTypes()[0];
			PropertyParser parser = this.getParser0(pt);
			String key = PropertyParseUtil.getParamName(mname);
			parsers.put(key, new MethodParseSetter(key, method, parser));
		}

		for (Field field : ReflectUtil.field.queryField(objParser.getClz())) {
			// Final fields are skipped, as are fields whose name a set method already claimed.
			if (Modifier.isFinal(field.getModifiers())) {
				continue;
			}
			String key = PropertyParseUtil.getParamName(field);
			if (parsers.containsKey(key)) {
				continue;
			}
			if (handler != null && !handler.allowField(field)) {
				continue;
			}

			field.setAccessible(true);
			Type pt = field.getGenericType();
			PropertyParser parser = this.getParser0(pt);
			parsers.put(key, new FieldParseSetter(key, field, parser));
		}

		objParser.addParser(parsers.values());
	}

	private final PropertyParser getParser0(Type type) {
		// A parameterized type that is neither a Collection nor a Map, or a type variable or
		// wildcard, falls through to the exception.
		if (type instanceof ParameterizedType) {
			ParameterizedType pt = (ParameterizedType) type;
			Type[] types = pt.getActualTypeArguments();
			Class<?> clz = (Class<?>) pt.getRawType();
			if (Collection.class.isAssignableFrom(clz)) {
				return this.getCollectionParser(types[0], clz);
			}
			if (Map.class.isAssignableFrom(clz)) {
				return this.getMapParser(types[0], types[1], clz);
			}
		} else if (type instanceof GenericArrayType) {
			return this.getGArrayParser((GenericArrayType) type);
		} else if (type instanceof Class) {
			return this.getParser((Class<?>) type);
		}
		throw new RuntimeException("unknown field type:" + type);
	}

	private final PropertyParser getCollectionParser(Type type, Class<?> clz) {
		Class<?> colClz = PropertyParseUtil.checkCollectionType(clz);
		// The element type goes back through getParser0, so List<Map<String, Integer>> nests a map
		// parser inside the collection parser.
		PropertyParser parser = this.getParser0(type);
		return new CollectionPropertyParser(parser, colClz);
	}

	private final PropertyParser getMapParser(Type t0, Type t1, Class<?> clz) {
		Class<?> mpCl = PropertyParseUtil.checkMapType(clz);
		// The key must be exactly String, so Map<Object, X> throws; the check runs after
		// checkMapType.
		if (t0 != String.class) {
			throw new RuntimeException("field map key is not String:" + t0);
		}
		PropertyParser parser = this.getParser0(t1);
		return new MapPropertyParser(parser, mpCl);
	}

	private final PropertyParser getGArrayParser(GenericArrayType genericArrayType) {
		Type gType = genericArrayType.getGenericComponentType();
		Class<?> raw = PropertyParseUtil.getGArrayRawComType(genericArrayType);
		// The element parser comes from the generic component type, e.g. List<String>[] gives a
		// collection parser over String, while raw holds the plain component class.
		PropertyParser parser = this.getParser0(gType);
		return new ObjArrayPropertyParser(parser, raw);
	}

}
