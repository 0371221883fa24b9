/*
 * Builds a collection of the constructor's class and fills it with values from the wrapped parser.
 * It reads the prefix itself first, then the indexed names 0, 1, 2 and so on, and returns null
 * when nothing parsed.
 */
package v.common.property.parser;

import java.util.Collection;
import java.util.Map;

import v.common.helper.ReflectUtil;
import v.common.property.PropertyParseUtil;
import v.common.property.PropertyParser;

public class CollectionPropertyParser implements PropertyParser {
	
	protected final PropertyParser parser;
	protected final Class<?> clz;
	
	public CollectionPropertyParser(final PropertyParser parser, final Class<?> clz){
		this.parser = parser;
		this.clz = clz;
	}	
	
	@Override
	public Object parse(final Map<String, String> properties, final String prefix) {
		final Collection collection = (Collection)ReflectUtil.clazz.newObj(this.clz);
		// add集合第一数值
		final Object objPara = parser.parse(properties, prefix);
		if(objPara != null){
			collection.add(objPara);
		}		
		// Indexes are read in order and the loop stops at the first one that parses to null, so a
		// gap ends the list. For example, entries at 0, 1 and 3 yield only 0 and 1 after the
		// prefix value.
		int count = 0;
		for(;;){
			final Object o = parser.parse(properties, PropertyParseUtil.getArrayName(prefix, count));
			if(o == null){
				break;
			}
			collection.add(o);
			++count;
		}
		return collection.isEmpty() ? null : collection;
	}	
}
