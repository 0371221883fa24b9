/*
 * Creates and fills objects of a given class through setter-parsers added with addParser. parse
 * runs every setter against the properties and prefix and keeps only non-null results. It creates
 * the object by reflection only when at least one result exists, so an object with no matching
 * properties comes back as null. setProperties runs the same setters against an object the caller
 * already has.
 */
package v.common.property.parser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import v.common.helper.ReflectUtil;
import v.common.property.PropertyParamParseSetter;
import v.common.property.PropertyParser;

public class ObjPropertyParser implements PropertyParser {
	
	protected final Class<?> clz;
	protected final List<PropertyParamParseSetter> parseSetters;

	public ObjPropertyParser(final Class<?> clz){
		this.clz = clz;
		this.parseSetters = new ArrayList<PropertyParamParseSetter>(16);
	}
	
	public Class<?> getClz(){
		return this.clz;
	}

	public void addParser(final Collection<PropertyParamParseSetter> ps){
		this.parseSetters.addAll(ps);
	}

	@Override
	public Object parse(final Map<String, String> properties, final String prefix){
		// 提取属性
		final Map<PropertyParamParseSetter, Object> paras = new LinkedHashMap<PropertyParamParseSetter, Object>();
		for( final PropertyParamParseSetter setter : parseSetters ){
			final Object para = setter.parse(properties, prefix);
			if(para != null){
				paras.put(setter, para);
			}
		}
		// 是否存在属性
		if(paras.isEmpty()){
			return null;
		}
		// 创建目标对象
		final Object obj = ReflectUtil.clazz.newObj(clz);
		// set属性
		for( final Map.Entry<PropertyParamParseSetter, Object> entry : paras.entrySet() ){
			entry.getKey().setObj(obj, entry.getValue());
		}
		return obj;
	}

	/**
	 * Creates no object, and it skips setObj for any setter that returns null, so the existing
	 * value of that field stays.
	 */
	public void setProperties(final Object obj, final Map<String, String> properties, final String prefix){
		for( final PropertyParamParseSetter setter : this.parseSetters ){
			final Object para = setter.parse(properties, prefix);
			if(para != null){
				setter.setObj(obj, para);
			}
		}
	}

}
