/*
 * Contract for objects whose held contents can be emptied through clear().
 */
package v;

/** 可清空对象 */
public interface Clearable {

	void clear();

}
