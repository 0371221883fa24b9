/*
 * Tracks one named resource through a lifecycle: depends() resolves each dependency through the
 * manager, initFields() injects their values into the resource, init() runs its startup hook, and
 * destory() runs its teardown hook and drops the dependencies. The status byte gates these steps,
 * so initFields and destory act only from the right state.
 */
package v.resource;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import v.Destoryable;
import v.Initializable;
import v.common.helper.ReflectUtil;
import v.common.helper.StrUtil;
import v.common.property.PropertyMapper;

class DefResource implements VStatusResource0, Destoryable{
	final String name;
	final String propertiesPackage;
	final Class<?> resourceClazz;
	
	List<ResourceDepend> depends;
	/**
	 * Unresolved dependencies left; depends() lowers it once per dependency found.
	 */
	int dependCount;
	
	Object resource;
	
	//状态: 0 未就绪, 1 依赖已解决, 2 已初始化, 3 已销毁
	byte status;
	
	public DefResource(String name,String propertiesPackage,Object rawResource,Class<?> clazz){
		this.name = name;
		this.propertiesPackage = propertiesPackage;
		this.resourceClazz = clazz;
		this.depends = null;
		this.dependCount = 0;
		this.resource = rawResource;
		this.status = 0;
	}
	/**
	 * Wraps an existing object at status 2 with no properties package, so initFields returns at
	 * once and setProperties does nothing.
	 */
	public DefResource(String name,Object obj){
		this.name = name;
		this.propertiesPackage = null;
		this.resourceClazz = obj.getClass();
		this.depends = null;
		this.dependCount = 0;
		this.resource = obj;
		this.status = 2;
	}
	final void addDepend(ResourceDepend rd){
		if(this.depends==null)this.depends = new LinkedList<ResourceDepend>();
		this.depends.add(rd);
		this.dependCount ++;
	}
	void setProperties(Map<String,String> ps,PropertyMapper pm){
		if(!StrUtil.isEmpty(this.propertiesPackage)){
			pm.setProperties(this.resource,ps,this.propertiesPackage);
		}
	}
	/**
	 * Can be called repeatedly: with three dependencies and two found, the count drops to 1 and
	 * false is returned; a later call finding the third reaches 0, sets status 1 and returns true.
	 */
	boolean depends(HatchFactoryResourceMgr resourceMgr){
		if(this.dependCount > 0){
			for(ResourceDepend depend : this.depends){
				if(!depend.hasResource()){
					DefResource dr = resourceMgr.getResource(depend.name,depend.clazz);
					if(dr != null){
						depend.setResource(dr);
						this.dependCount --;
					}
				}
			}
		}
		if(this.dependCount == 0){
			this.status = 1;
			return true;
		}
		return false;
	}
	
	protected void initFields(){
		if(this.status == 2)return;
		if(this.depends!=null)for(ResourceDepend depend : this.depends)depend.setValue(this.resource);
		this.status = 2;
	}
	/**
	 * Tries Initializable, then VResourceInitializable, then a reflected init method; a failure in
	 * the reflected call is rethrown as a RuntimeException.
	 */
	public void init(HatchFactoryResourceMgr resourceMgr){
		if(this.resource instanceof Initializable){
			((Initializable)this.resource).init();
		}else if(this.resource instanceof VResourceInitializable){
			((VResourceInitializable)this.resource).init(resourceMgr);
		}else{
			Method m = ReflectUtil.method.getInitMethod(this.resource.getClass());
			if(m != null){
				try{
					m.invoke(this.resource);
				}catch(Throwable t){
					throw new RuntimeException(t);
				}
			}
		}
	}
	public void destory(){
		if(this.status != 2)return;
		if(this.resource instanceof Destoryable){
			((Destoryable)this.resource).destory();
		}else{
			Method m = ReflectUtil.method.getDestoryMethod(this.resource.getClass());
			if(m != null){
				// Unlike init, a failure here is only printed, so teardown continues and the
				// resource is still marked destroyed.
				try{
					m.invoke(this.resource);
				}catch(Throwable t){t.printStackTrace();}
			}
		}
		if(this.depends!=null)this.depends.clear();
		this.status = 3;
	}
	@Override
	public final String toString(){
		return this.name;
	}
	@Override
	public final String getName(){
		return this.name;
	}
	@Override
	public final Class<?> getResourceType(){
		return this.resourceClazz;
	}
	@Override
	public final Object getResource(){
		return this.resource;
	}
	@Override
	public final byte getStatus() {
		return this.status;
	}
	@Override
	public final Object setResource(Object resource) {
		// Class.isInstance is false for null, so a null replacement is also rejected.
		if(!resourceClazz.isInstance(resource))throw new RuntimeException("class of resource is not right.");
		Object oldResource = this.resource;
		this.resource = resource;
		return oldResource;
	}
}
