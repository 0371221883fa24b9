/*
 * Pairs a property key with the parser for its value; each subclass decides how the parsed value
 * is stored into the target.
 */
package v.common.property;

import java.util.Map;

/** 解析一个属性并设置到对象 */
public abstract class PropertyParamParseSetter {

	protected final String key;
	protected final PropertyParser parser;

	public PropertyParamParseSetter(String key, PropertyParser parser) {
		this.key = key;
		this.parser = parser;
	}

	public Object parse(Map<String, String> map, String prefix) {
		// The full name is prefix.key, or just key when the prefix is null or empty.
		return parser.parse(map, PropertyParseUtil.buildName(prefix, key));
	}

	public abstract void setObj(Object target, Object value);

}
