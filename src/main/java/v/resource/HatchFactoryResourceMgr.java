/*
 * Registers objects and classes as named resources, wires their annotated dependencies, and runs
 * them through a staged startup. Each registration is wrapped in a DefResource and filed by its
 * status (0, 1 or 2) into the embryos, childs or adults lists, while resources and resourceMap
 * keep every entry in registration order and by name. init() then applies properties to embryos,
 * repeatedly resolves their dependencies until no more progress is made, initialises their fields,
 * and promotes them to adults. Only adults are returned by the public lookups, so calls are
 * expected in the order: register, optionally set properties, init, use, destory.
 */
package v.resource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import v.Destoryable;
import v.ObjBuilder;
import v.common.annotation.VIgnore;
import v.common.helper.NumberHelper;
import v.common.helper.ReflectUtil;
import v.common.helper.StrUtil;
import v.common.property.PropertyMapper;
import v.common.property.PropertyObjParserHandler;
import v.common.unit.DefEnumeration;
import v.resource.annotation.VBuilderResource;
import v.resource.annotation.VResource;

/**
 * 用于创建、管理对象
 * 要创建的对象需要有一个无参构造
 */
@SuppressWarnings("unchecked")
public final class HatchFactoryResourceMgr implements Destoryable, VResourceMgr{
	private final PropertyMapper propertyMapper;
	private final Map<String,String> properties;
	
	/**
	 * Every registered resource in insertion order, whatever its status; backs enumeration() and
	 * name-less dependency lookup.
	 */
	private final List<DefResource> resources;
	private final Map<String,DefResource> resourceMap;
	
	/**
	 * Status lists: an entry sits in exactly one of these, chosen by getStatus() when added and
	 * moved forward by init().
	 */
	private final List<DefResource> embryos;
	private final List<DefResource> childs;
	private final List<DefResource> adults;
	
    public HatchFactoryResourceMgr(){
    	this(null,null);
    }
    public HatchFactoryResourceMgr(Map<String, String> properties) {
    	this(null,properties);
	}
    public HatchFactoryResourceMgr(PropertyMapper propertyMapper,Map<String,String> properties){
    	// Null arguments fall back to an empty insertion-ordered map and a mapper built with
    	// HANDLER.
    	this.properties = (properties==null)?(new LinkedHashMap<String,String>()):properties;
    	this.propertyMapper = (propertyMapper==null)?(new PropertyMapper(HANDLER)):propertyMapper;
    	this.resources = new LinkedList<DefResource>();
    	this.resourceMap = new HashMap<String,DefResource>();
    	this.embryos = new LinkedList<DefResource>();
    	this.childs = new LinkedList<DefResource>();
    	this.adults = new LinkedList<DefResource>();
    }
    
    public void setProperty(String k,String v){
    	this.properties.put(k, v);
    }
    public void setProperty(Map<String,String> properties){
    	this.properties.putAll(properties);
    }
    public String getProperty(String k){
    	return this.properties.get(k);
    }
    public String getProperty(String k,String def){
    	String v = this.properties.get(k);
    	return (v==null)?def:v;
    }
    
    public void addResource(Object resource) {
    	addResource(null,resource);
    }
    public void addResource(String name, Object resource) {
    	// A duplicate name is ignored silently, so the first registration under a name wins.
    	name = getName(name,resource.getClass(),null);
		if(this.resourceMap.containsKey(name))return;
    	addResource0(new DefResource(name,resource));
    }
    public void addCellClass(Class<?> clazz){
    	VResource rs = clazz.getAnnotation(VResource.class);
    	this.addCellClass((rs==null)?null:rs.value(),(rs==null)?null:rs.propertiesPackage(), clazz);
    }
    public void addCellClass(String name,Class<?> clazz){
    	this.addCellClass(name, null, clazz);
    }
    public void addCellClass(String name,String propertiesPackage,Class<?> clazz){
    	name = getName(name, clazz, propertiesPackage);
    	if(this.resourceMap.containsKey(name))return;
    	// The class is instantiated immediately through its no-argument constructor, before any
    	// dependency is resolved.
    	this.addCell0(name, propertiesPackage, clazz, ReflectUtil.clazz.newObj(clazz));
    }
    public void addCellObj(Object obj){
    	VResource rs = obj.getClass().getAnnotation(VResource.class);
    	this.addCellObj((rs==null)?null:rs.value(),(rs==null)?null:rs.propertiesPackage(), obj);
    }
    public void addCellObj(String name,Object obj){
    	this.addCellObj(name, null, obj);
    }
    public void addCellObj(String name,String propertiesPackage,Object obj){
    	Class<?> clazz = obj.getClass();
    	name = getName(name, clazz, propertiesPackage);
    	if(this.resourceMap.containsKey(name))return;
    	this.addCell0(name, propertiesPackage, clazz, obj);
    }
    private void addCellBuilder(VBuilderResource br){
    	String name = br.name();
    	String propertiesPackage = br.propertisPackage();
    	Class<?> clazz = br.value();
    	name = getName(name, clazz, propertiesPackage);
    	if(this.resourceMap.containsKey(name))return;
    	this.addCell0(name, propertiesPackage, clazz, ReflectUtil.clazz.newObj(clazz));
    }
    private void addCell0(String name,String propertiesPackage,Class<?> clazz,Object obj){
    	DefResource cell;
    	// Builder classes get a BuilderResource instead of a plain DefResource.
    	if(ObjBuilder.class.isAssignableFrom(clazz)){
			cell = new BuilderResource(name,propertiesPackage,obj);
		}else{
			cell = new DefResource(name,propertiesPackage,obj,clazz);
		}
	    // Fields are scanned before addResource0, so dependencies and any builder resources they
	    // pull in are recorded while this cell is still unregistered.
	    for(Field f : ReflectUtil.field.queryField(clazz, Modifier.FINAL)){
	    	handleField(f, cell);
	    }
	    this.addResource0(cell);
    }
    private void handleField(Field f,DefResource target){
    	VBuilderResource br;
    	if((br = f.getAnnotation(VBuilderResource.class))!=null){
	    	f.setAccessible(true);
	    	target.addDepend(new ResourceDepend(br.name(),f.getType(),f));
	    	// Registers the builder's class as its own cell, which scans that class's fields in
	    	// turn; the containsKey check in addCellBuilder skips names already registered.
	    	addCellBuilder(br);//递归
    	}else{
    		VResource rs;
    		if((rs=f.getAnnotation(VResource.class))!=null)
	    	{
	    		f.setAccessible(true);
	    		target.addDepend(new ResourceDepend(rs.value(),f.getType(),f));
	    	}
    	}
    }
    
    public <T> T getResource(String name) {
    	DefResource dr =  this.resourceMap.get(name);
    	// Status 2 means fully initialised; entries still waiting for init() are reported as
    	// absent rather than half-built.
    	if(dr != null && dr.getStatus() == 2){
    		return (T)dr.getResource();
    	}
    	return null;
    }
    public <T> T getResource(Class<T> clazz) {
    	// First tries the generated default name for the exact class, then falls back to the first
    	// adult whose type is assignable, so with two implementations of an interface the
    	// earlier-promoted one is returned.
    	Object obj = getResource(getName(null, clazz, null));
    	if(obj != null)return (T) obj;
    	for(DefResource r : this.adults){
			if(clazz.isAssignableFrom(r.getResourceType())){
				return (T) r.getResource();
			}
		}
    	return null;
    }
	@Override
	public <T> List<T> getResources(Class<T> clazz) {
		List<T> r = new LinkedList<T>();
		for(DefResource res : adults){
			if(clazz.isAssignableFrom(res.getResourceType())){
				r.add((T)res.getResource());
			}
		}
		return r;
	}
    private void setProps(){
    	for(DefResource rc : this.embryos){
    		rc.setProperties(this.properties,this.propertyMapper);
    	}
    }
    private void setDepends(){
    	// Fixed-point loop: each pass moves every embryo whose depends(this) succeeds, so an
    	// embryo that waits on another resolved later in the same pass is retried on the next
    	// pass; a pass that moves nothing ends the loop.
    	while(true){
    		int count = 0;
    		Iterator<DefResource> ite = this.embryos.iterator();
	    	while(ite.hasNext()){
	    		DefResource rc = ite.next();
        		if(rc.depends(this)){
        			ite.remove();
        			childs.add(rc);
        			++count;
        		}
	    	}
	    	if(count == 0)break;
    	}
    	// Anything left could not be resolved, for example a missing or circular dependency; the
    	// exception message lists those entries.
    	if(embryos.size()>0)throw new RuntimeException(embryos.toString());
    }
    private void initChilds(){
    	for(DefResource rc : this.childs){
    		rc.initFields();
    	}
    }
    public void init(){
    	setProps();
    	setDepends();
    	initChilds();
    	// childs are promoted before init runs, so rc.init is called on every adult, including
    	// resources that were added directly with status 2 and on ones promoted in earlier init()
    	// calls.
    	this.adults.addAll(this.childs);
    	this.childs.clear();
    	for(DefResource rc : this.adults){
    		rc.init(this);
    	}
    }
	@Override
	public void destory() {
		// Only adults are destroyed; entries still in embryos or childs are not touched here.
		for(DefResource rc : this.adults){
			rc.destory();
		}
		this.adults.clear();
    	this.resources.clear();
    	this.resourceMap.clear();
	}
	private void addResource0(DefResource rc){
		this.resources.add(rc);
    	this.resourceMap.put(rc.name,rc);
    	switch(rc.getStatus()){
    	case 0 : this.embryos.add(rc);break;
    	case 1 : this.childs.add(rc);break;
    	case 2 : this.adults.add(rc);break;
    	}
	}
	final DefResource getResource(String name,Class<?> clazz){
		// With no name, looks up the default name for clazz, then the first entry of any status
		// with an assignable type; with a name, only the exact entry is returned, regardless of
		// type.
		if(StrUtil.isEmpty(name)){
			DefResource drc = this.resourceMap.get(getName(null,clazz,null));
			if(drc!=null)return drc;
			for(DefResource r : this.resources){
				if(clazz.isAssignableFrom(r.getResourceType())){
					return r;
				}
			}
			return null;
		}else{
			return this.resourceMap.get(name);
		}
	}
	@Override
	public Enumeration<VStatusResource> enumeration(){
		return new DefEnumeration<VStatusResource>(this.resources.iterator());
	}
	@Override
	public PropertyMapper getPropertyMapper(){
		return this.propertyMapper;
	}
	
	/**
	 * An explicit non-empty name is used as is; otherwise the name is the class name, "(0x", the
	 * class hashCode via NumberHelper.to32Str and ")", plus "-" and the package when one is given,
	 * so the same class with different property packages yields distinct names.
	 */
	private static final String getName(String name,Class<?> clazz,String propertiesPackage){
		if(!StrUtil.isEmpty(name))return name;
		StringBuilder sb = new StringBuilder(64);
    	sb.append(clazz.getName())
			.append("(0x");
    	NumberHelper.to32Str(sb,clazz.hashCode());
    	sb.append(')');
    	if(!StrUtil.isEmpty(propertiesPackage)){
    		sb.append('-').append(propertiesPackage);
    	}
    	return sb.toString();
	}
	private static final PropertyObjParserHandler HANDLER = new PropertyObjParserHandler(){
		@Override
		public boolean allowMethod(Method m){
			return (m.getAnnotation(VIgnore.class) == null);
		}
		@Override
		public boolean allowField(Field f){
			return false;
		}
	};
}
