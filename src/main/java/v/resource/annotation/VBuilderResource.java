/*
 * Runtime field annotation naming an ObjBuilder implementation class. It also holds a resource
 * name and a property prefix, both empty by default.
 */
package v.resource.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字段注入由{@link v.ObjBuilder}构建的资源，构建器作为资源加入管理器
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface VBuilderResource {

	String name() default "";

	String propertisPackage() default "";

	/** ObjBuilder的实现类 */
	Class<?> value();

}
