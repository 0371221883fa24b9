/*
 * Builds a map of the constructor's class from every property key longer than the prefix. Each
 * name that getName extracts from such a key is parsed by the wrapped parser under the rebuilt
 * name prefix plus that name. Returns null when no entry parsed.
 */
package v.common.property.parser;

import java.util.Map;

import v.common.helper.ReflectUtil;
import v.common.property.PropertyParseUtil;
import v.common.property.PropertyParser;

public class MapPropertyParser implements PropertyParser {
	
	protected PropertyParser parser;
	protected Class<?> clz;
	
	/**
	 * @param parser = 值的解析器
	 * @param clz = Map的实现类
	 */
	public MapPropertyParser(final PropertyParser parser, final Class<?> clz){
		this.parser = parser;
		this.clz = clz;
	}

	@Override
	public Object parse(final Map<String, String> properties, final String prefix) {
		final Map map = (Map)ReflectUtil.clazz.newObj(this.clz);
		// prefixLen is the prefix length plus two, and keys shorter than that are skipped without
		// calling getName.
		final int prefixLen = prefix.length() + 2;
		for( final Object keyObj : properties.keySet() ){
			final String key = keyObj.toString();
			if(key.length() < prefixLen){
				continue;
			}
			final String fname = PropertyParseUtil.getName(key, prefixLen);
			if(fname == null){
				continue;
			}
			// Several keys can yield the same name. Each one re-parses it and put overwrites, so
			// the last non-null result stays.
			final Object objPara = parser.parse(properties, PropertyParseUtil.buildName(prefix, fname));
			if(objPara != null){
				map.put(fname, objPara);
			}
		}
		// 返回自定义Map
		return map.isEmpty() ? null : map;
	}

}
