/*
 * Package-internal extension of VStatusResource that lets the held resource object be replaced.
 */
package v.resource;

interface VStatusResource0 extends VStatusResource {

	Object setResource(Object resource);

}
