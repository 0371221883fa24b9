package v.resource;

/** 资源及其状态：0 未就绪, 1 依赖已解决, 2 已初始化, 3 已销毁 */
public interface VStatusResource {

	String getName();

	Class<?> getResourceType();

	Object getResource();

	byte getStatus();

}
