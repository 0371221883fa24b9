/*
 * Stores a parsed property value by invoking a one-argument setter through reflection. Any
 * failure, including an exception thrown by the setter itself, is wrapped in a RuntimeException.
 */
package v.common.property.param;

import java.lang.reflect.Method;

import v.common.property.PropertyParamParseSetter;
import v.common.property.PropertyParser;

/** 通过setter设置属性 */
public class MethodParseSetter extends PropertyParamParseSetter {

	protected final Method method;

	public MethodParseSetter(String key, Method method, PropertyParser parser) {
		super(key, parser);
		this.method = method;
	}

	@Override
	public void setObj(Object target, Object value) {
		try {
			method.invoke(target, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
