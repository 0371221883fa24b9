/*
 * Resource manager view: lookup by type, enumeration of resources with their status, and property
 * mapping.
 */
package v.resource;

import java.util.Enumeration;
import java.util.List;

import v.common.property.PropertyMapper;

/** 资源管理器 */
public interface VResourceMgr {

	<T> List<T> getResources(Class<T> clazz);

	Enumeration<VStatusResource> enumeration();

	PropertyMapper getPropertyMapper();

}
