/*
 * Extends Destoryable with destoryNow(), the immediate form of stopping.
 */
package v;

/** 可立即停止的对象 */
public interface Shutdownable extends Destoryable {

	void destoryNow();

}
