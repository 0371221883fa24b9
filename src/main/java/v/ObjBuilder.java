/*
 * Contract for a factory that builds objects and reports the type it builds.
 */
package v;

/** 对象构建器 */
public interface ObjBuilder<T> {

	T build();

	/** 构建对象的类型 */
	Class<?> getType();

}
