/*
 * Runtime annotation on a class giving the prefix under which its property names are looked up.
 */
package v.common.property.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 类的属性名前缀 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PropertiesPackage {

	String value();

}
