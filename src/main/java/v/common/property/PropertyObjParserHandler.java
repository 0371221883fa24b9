/*
 * Filter that decides which setter methods and fields of a target receive property values.
 */
package v.common.property;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** 决定对象的哪些setter和字段接受属性 */
public interface PropertyObjParserHandler {

	boolean allowMethod(Method method);

	boolean allowField(Field field);

}
