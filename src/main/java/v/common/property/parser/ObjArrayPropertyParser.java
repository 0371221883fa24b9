/*
 * Builds a typed object array from indexed properties. CollectionPropertyParser first collects the
 * elements into an ArrayList, then they are copied into an array of the element class.
 */
package v.common.property.parser;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import v.common.property.PropertyParser;

/** 对象数组的解析器：prefix、prefix[0]、prefix[1]...直到缺失 */
public class ObjArrayPropertyParser implements PropertyParser {

	protected final CollectionPropertyParser items;
	protected final Class<?> clz;

	public ObjArrayPropertyParser(final PropertyParser parser, final Class<?> clz) {
		this.items = new CollectionPropertyParser(parser, ArrayList.class);
		this.clz = clz;
	}

	@Override
	public Object parse(final Map<String, String> properties, final String prefix) {
		final List<?> list = (List<?>) items.parse(properties, prefix);
		// An array of exactly list.size() is created by reflection, so toArray fills it in place
		// and its runtime type is clz[] rather than Object[].
		return list == null ? null : list.toArray((Object[]) Array.newInstance(clz, list.size()));
	}

}
