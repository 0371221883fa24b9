/*
 * Stores a parsed property value by writing a reflected field directly. The field must already be
 * accessible, and an IllegalAccessException is rethrown unchecked.
 */
package v.common.property.param;

import java.lang.reflect.Field;

import v.common.property.PropertyParamParseSetter;
import v.common.property.PropertyParser;

/** 通过字段设置属性 */
public class FieldParseSetter extends PropertyParamParseSetter {

	protected final Field field;

	public FieldParseSetter(String key, Field field, PropertyParser parser) {
		super(key, parser);
		this.field = field;
	}

	@Override
	public void setObj(Object target, Object value) {
		try {
			field.set(target, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

}
