/*
 * Contract for objects that report whether they are initialized or destroyed.
 */
package v;

/** 有初始化和销毁状态的对象 */
public interface VObject {

	boolean isInit();

	boolean isDestory();

}
