/*
 * Contract for objects that release what they hold when destory() is called.
 */
package v;

/** 可销毁对象 */
public interface Destoryable {

	void destory();

}
