/*
 * Static reflection helpers grouped into nested classes: method and field collection that walks a
 * class and its superclasses, lookup of annotations on methods and class hierarchies, and
 * classification and no-argument instantiation of classes. Lookup walks stop at Object or at a
 * caller-given class. Every method or field they return has been made accessible. The only shared
 * state is the fixed set of value classes filled once in a static block.
 */
package v.common.helper;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import v.common.unit.KeyValue;

public final class ReflectUtil {

	public final static class method {

		public final static LinkedList<Method> queryMethod(Class<?> clazz) {
			return queryMethod(clazz, Object.class);
		}

		/**
		 * filter must be clazz itself or one of its superclasses, because the recursion stops only
		 * on reaching it; filter is excluded from the result.
		 */
		public final static LinkedList<Method> queryMethod(Class<?> clazz, Class<?> filter) {
			Map<String, Method> tmp = new LinkedHashMap<String, Method>();
			getMethod(clazz, filter, tmp);
			return new LinkedList<Method>(tmp.values());

		}

		private final static void getMethod(Class<?> clazz, Class<?> filter, Map<String, Method> result) {
			if (clazz == filter)
				return;
			// Superclasses are visited first, so a subclass method with the same key replaces the
			// inherited entry; with A.toString() and B extends A overriding it, the list holds
			// only B's method, at the position A's entry first took in the LinkedHashMap.
			getMethod(clazz.getSuperclass(), filter, result);
			Method[] ms = clazz.getDeclaredMethods();
			for (Method m : ms) {
				m.setAccessible(true);
				String key = getMethodKey(m);
				result.put(key, m);
			}
		}

		public final static Method getInitMethod(Class<?> clazz) {
			while (clazz != Object.class) {
				Method ms[] = clazz.getDeclaredMethods();
				for (Method m : ms) {
					if (m.getParameterTypes().length == 0 && m.getAnnotation(PostConstruct.class) != null) {
						m.setAccessible(true);
						return m;
					}
				}
				clazz = clazz.getSuperclass();
			}
			return null;
		}

		public final static Method getDestoryMethod(Class<?> clazz) {
			while (clazz != Object.class) {
				Method ms[] = clazz.getDeclaredMethods();
				for (Method m : ms) {
					if (m.getParameterTypes().length == 0 && m.getAnnotation(PreDestroy.class) != null) {
						m.setAccessible(true);
						return m;
					}
				}
				clazz = clazz.getSuperclass();
			}
			return null;
		}

		/**
		 * Builds a key from the name and the parameter type names, leaving out the return type,
		 * e.g. foo(int, String[]) gives "foo(int,[Ljava.lang.String;)".
		 */
		public final static String getMethodKey(Method m) {
			StringBuilder kb = new StringBuilder(256);
			kb.append(m.getName());
			kb.append('(');
			Class<?>[] ps = m.getParameterTypes();
			final int S = ps.length;
			for (int i = 0; i < S; i++) {
				if (i > 0)
					kb.append(',');
				kb.append(ps[i].getName());
			}
			kb.append(')');
			return kb.toString();
		}

	}

	public final static class field {


		public final static LinkedList<Field> queryField(Class<?> clazz) {
			// The default mask skips a field that is static or that is final; a field with either
			// bit set is left out, not only one with both.
			return queryField(clazz, Modifier.STATIC | Modifier.FINAL);
		}

		public final static LinkedList<Field> queryField(Class<?> clazz, int avoidMod) {
			return queryField(clazz, Object.class, avoidMod);
		}

		public final static LinkedList<Field> queryField(Class<?> clazz, Class<?> endClazz, int avoidMod) {
			LinkedList<Field> result = new LinkedList<Field>();
			getField(clazz, endClazz, result, avoidMod);
			return result;
		}

		/**
		 * Superclass fields are added before the subclass's own, and a field hidden by a subclass
		 * field of the same name stays in the list alongside it.
		 */
		private final static void getField(Class<?> clazz, Class<?> endClazz, LinkedList<Field> result, int avoidMod) {
			if (clazz == endClazz)
				return;
			getField(clazz.getSuperclass(), endClazz, result, avoidMod);
			Field[] fs = clazz.getDeclaredFields();
			for (Field f : fs) {
				if ((f.getModifiers() & avoidMod) == 0) {
					f.setAccessible(true);
					result.add(f);
				}
			}
		}

		public final static <T extends Annotation> LinkedList<KeyValue<Field, T>> queryFieldWithAnnotation(Class<?> clazz, Class<T> aclz) {
			return queryFieldWithAnnotation(clazz, aclz, Modifier.STATIC | Modifier.FINAL);
		}

		public final static <T extends Annotation> LinkedList<KeyValue<Field, T>> queryFieldWithAnnotation(Class<?> clazz, Class<T> aclz,
				int avoidMod) {
			LinkedList<KeyValue<Field, T>> result = new LinkedList<KeyValue<Field, T>>();
			getFieldWithAnnotation(clazz, result, aclz, avoidMod);
			return result;
		}

		/**
		 * Unlike getField, this walk has no caller-given end class and always climbs to Object.
		 */
		private final static <T extends Annotation> void getFieldWithAnnotation(Class<?> clazz, LinkedList<KeyValue<Field, T>> result, Class<T> aclz,
				int avoidMod) {
			if (clazz == Object.class)
				return;
			getFieldWithAnnotation(clazz.getSuperclass(), result, aclz, avoidMod);
			Field[] fs = clazz.getDeclaredFields();
			for (Field f : fs) {
				if ((avoidMod & f.getModifiers()) != 0) {
					continue;
				}
				T a = f.getAnnotation(aclz);
				if (a != null) {
					f.setAccessible(true);
					result.add(new KeyValue<Field, T>(f, a));
				}
			}
		}
	}

	public final static class anno {

		/**
		 * An annotation on the method itself wins; otherwise the nearest annotated class from the
		 * declaring class upward is returned, or null.
		 */
		public final static <T extends Annotation> T findAnnotation(Method m, Class<T> aclz) {
			T ta = m.getAnnotation(aclz);
			if (ta != null) {
				return ta;
			}
			Class<?> clazz = m.getDeclaringClass();
			while (clazz != Object.class) {

				T a = clazz.getAnnotation(aclz);
				if (a != null) {
					return a;
				}
				clazz = clazz.getSuperclass();
			}
			return null;
		}

		public final static <T extends Annotation> LinkedList<T> queryAnnotation(Method m, Class<T> aclz) {
			LinkedList<T> result = new LinkedList<T>();
			T ta = m.getAnnotation(aclz);
			if (ta != null) {
				result.addFirst(ta);
			}
			// Class annotations are pushed to the front, so with the annotation on method m,
			// declaring class D and superclass S, the list ends as [S, D, m], farthest ancestor
			// first.
			queryAnnotation(m.getDeclaringClass(), aclz, result);
			return result;
		}

		public final static <T extends Annotation> T findAnnotation(Class<?> clazz, Class<T> aclz) {
			while (clazz != Object.class) {
				T ta = clazz.getAnnotation(aclz);
				if (ta != null) {
					return ta;
				}
				clazz = clazz.getSuperclass();
			}
			return null;
		}

		public final static <T extends Annotation> LinkedList<T> queryAnnotation(Class<?> clazz, Class<T> aclz) {
			LinkedList<T> result = new LinkedList<T>();
			queryAnnotation(clazz, aclz, result);
			return result;
		}

		private final static <T extends Annotation> void queryAnnotation(Class<?> clazz, Class<T> aclz, LinkedList<T> result) {
			while (clazz != Object.class) {
				T ta = clazz.getAnnotation(aclz);
				if (ta != null) {
					result.addFirst(ta);
				}
				clazz = clazz.getSuperclass();
			}
		}
	}

	public final static class clazz {

		/**
		 * Holds the seven listed primitive types, their wrapper classes and String; isBaseClz is a
		 * plain membership test against it.
		 */
		private final static Set<Class<?>> baseClzs = new HashSet<Class<?>>();
		static {
			baseClzs.add(boolean.class);
			baseClzs.add(byte.class);
			baseClzs.add(short.class);
			baseClzs.add(int.class);
			baseClzs.add(long.class);

			baseClzs.add(float.class);
			baseClzs.add(double.class);

			baseClzs.add(Boolean.class);
			baseClzs.add(Byte.class);
			baseClzs.add(Short.class);
			baseClzs.add(Integer.class);
			baseClzs.add(Long.class);
			baseClzs.add(Float.class);
			baseClzs.add(Double.class);
			baseClzs.add(String.class);

		}

		public final static boolean isBaseClz(Class<?> clazz) {
			return baseClzs.contains(clazz);
		}

		/**
		 * True for arrays and for any Collection or Map implementation or subinterface.
		 */
		public final static boolean isCollClz(Class<?> clazz) {
			if (Collection.class.isAssignableFrom(clazz)) {
				return true;
			}
			if (Map.class.isAssignableFrom(clazz)) {
				return true;
			}
			if (clazz.isArray())
				return true;
			return false;
		}

		/**
		 * Anything that is neither a collection, map or array nor in the value set, such as an
		 * enum, an interface or char, counts as an object class.
		 */
		public final static boolean isObjClz(Class<?> clazz) {
			if (isCollClz(clazz)) {
				return false;
			}
			if (isBaseClz(clazz)) {
				return false;
			}
			return true;
		}

		public final static boolean isFinal(Class<?> clazz) {
			return Modifier.isFinal(clazz.getModifiers());
		}

		public final static boolean isAbstract(Class<?> clazz) {
			return Modifier.isAbstract(clazz.getModifiers());
		}

		/**
		 * Only interfaces and abstract classes are ruled out; nothing here checks for a usable
		 * constructor.
		 */
		public final static boolean isInstancable(Class<?> clazz) {
			if (clazz.isInterface())
				return false;
			return !isAbstract(clazz);
		}

		/**
		 * Returns null when the class declares no parameterless constructor; making the
		 * constructor accessible lets callers invoke a private one.
		 */
		public final static <T> Constructor<T> getZeroConstructor(Class<T> clazz) {
			Constructor<T> zc = null;
			try {
				zc = clazz.getDeclaredConstructor();
				zc.setAccessible(true);
			} catch (Exception e) {
				return null;
			}
			return zc;
		}

		/**
		 * Any failure, whether a missing constructor or an exception thrown inside it, is rethrown
		 * wrapped in an unchecked RuntimeException.
		 */
		public final static <T> T newObj(Class<T> clazz) {
			try {
				Constructor<T> zc = clazz.getDeclaredConstructor();
				zc.setAccessible(true);
				return zc.newInstance();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Unlike ParseUtil.parse with Class.class, which falls back to a default, an unknown name
		 * here raises a RuntimeException wrapping ClassNotFoundException.
		 */
		public final static Class<?> getClassByName(String name) {
			try {
				return Class.forName(name);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}



	}



}
