/*
 * Resource whose initialization receives the resource manager for its lookups.
 */
package v.resource;

/** 初始化时需要资源管理器的资源 */
public interface VResourceInitializable {

	void init(VResourceMgr mgr);

}
