package v.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.junit.Test;

import v.common.unit.KeyValue;

public class ReflectUtilTest {

	@Retention(RetentionPolicy.RUNTIME)
	@interface Mark {
		String value();
	}

	@Mark("base")
	static class Base {
		@Mark("first")
		int a;
		static int ignoredStatic;

		@PostConstruct
		private void start() {
		}
	}

	static class Child extends Base {
		@Mark("second")
		String b;
		long plain;

		@PreDestroy
		void stop() {
		}

		void set(int x) {
		}
	}

	@Test
	public void lifecycleMethodsFound() throws Exception {
		assertEquals("start", ReflectUtil.method.getInitMethod(Child.class).getName());
		assertEquals("stop", ReflectUtil.method.getDestoryMethod(Child.class).getName());
		assertNull(ReflectUtil.method.getInitMethod(String.class));
		assertEquals("set(int)", ReflectUtil.method.getMethodKey(Child.class.getDeclaredMethod("set", int.class)));
	}

	@Test
	public void annotatedFieldsAsKeyValuePairs() {
		LinkedList<KeyValue<Field, Mark>> fields = ReflectUtil.field.queryFieldWithAnnotation(Child.class, Mark.class);
		assertEquals(2, fields.size());
		assertEquals("a", fields.get(0).getKey().getName());
		assertEquals("first", fields.get(0).getValue().value());
		assertEquals("b", fields.get(1).getKey().getName());
		assertEquals("second", fields.get(1).getValue().value());

		List<Field> all = ReflectUtil.field.queryField(Child.class);
		assertEquals(3, all.size());
		assertEquals("base", ReflectUtil.anno.findAnnotation(Child.class, Mark.class).value());
	}

	@Test
	public void classKinds() {
		assertTrue(ReflectUtil.clazz.isBaseClz(Integer.class));
		assertTrue(ReflectUtil.clazz.isCollClz(int[].class));
		assertFalse(ReflectUtil.clazz.isObjClz(Map.class));
		assertFalse(ReflectUtil.clazz.isInstancable(List.class));
		assertEquals(Child.class, ReflectUtil.clazz.newObj(Child.class).getClass());
	}
}
