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
	public Object parse(final Map<String, String> arka, final String prefix) {
		final Collection collection = (Collection)ReflectUtil.clazz.newObj(this.clz);
		// add集合第一数值
		final Object objPara = parser.parse(arka, prefix);
		if(objPara != null){
			collection.add(objPara);
		}		
		int count = 0;
		for(;;){
			final Object o = parser.parse(arka, PropertyParseUtil.getArrayName(prefix, count));
			if(o == null){
				break;
			}
			collection.add(o);
			++count;
		}
		return collection.isEmpty() ? null : collection;
	}	
}
