/*
 * Contract for objects that need an explicit init() call before use.
 */
package v;

/** 可初始化对象 */
public interface Initializable {

	void init();

}
