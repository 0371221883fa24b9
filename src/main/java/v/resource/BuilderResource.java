/*
 * Wraps an ObjBuilder as a resource whose declared type comes from the builder's getType;
 * dependencies are injected, then build() replaces the builder with the built object, and destory
 * tears down that object or falls back to the builder.
 */
package v.resource;

import java.lang.reflect.Method;

import v.Destoryable;
import v.ObjBuilder;
import v.common.helper.ReflectUtil;

class BuilderResource extends DefResource{
	final Object rawResource;
	public BuilderResource(String name,String propertiesPackage,Object rawResource){
		super(name,propertiesPackage,rawResource,((ObjBuilder)rawResource).getType());
		this.rawResource = rawResource;
	}
	@Override
	protected void initFields(){
		if(this.status == 2)return;
		// Resource still holds the builder here, so dependencies are set on the builder before it
		// builds.
		if(this.depends!=null)for(ResourceDepend depend : this.depends)depend.setValue(this.resource);
		this.resource = ((ObjBuilder)this.rawResource).build();
		this.status = 2;
	}
	@Override
	public void destory(){
		if(this.status != 2)return;
		if(this.resource instanceof Destoryable){
			((Destoryable)this.resource).destory();
		}else{
			Method m = ReflectUtil.method.getDestoryMethod(this.resource.getClass());
			if(m != null){
				try{
					m.invoke(this.resource);
				}catch(Throwable t){t.printStackTrace();}
			}else if(this.rawResource instanceof Destoryable){
				((Destoryable)this.rawResource).destory();
			}
		}
		if(this.depends!=null)this.depends.clear();
		this.status = 3;
	}
	
}
