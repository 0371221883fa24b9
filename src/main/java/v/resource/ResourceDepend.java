/*
 * One field injection point: a name and type to resolve. Once a resource is bound, setValue writes
 * that resource's object into the field of a target.
 */
package v.resource;

import java.lang.reflect.Field;

/** 一个注入点 */
final class ResourceDepend {
	final String name;
	final Class<?> clazz;
	final Field field;
	private DefResource resource;

	ResourceDepend(String name, Class<?> clazz, Field field) {
		this.name = name;
		this.clazz = clazz;
		this.field = field;
	}

	boolean hasResource() {
		return this.resource != null;
	}

	void setResource(DefResource resource) {
		this.resource = resource;
	}

	void setValue(Object target) {
		try {
			// Call only after setResource has bound a resource.
			this.field.set(target, this.resource.getResource());
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
