/*
 * Runtime annotation for classes and fields that carries a resource name and a property prefix,
 * each empty by default.
 */
package v.resource.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 类上：资源名及其属性名前缀；字段上：注入的资源名（为空按字段类型查找）
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.FIELD })
public @interface VResource {

	String value() default "";

	String propertiesPackage() default "";

}
