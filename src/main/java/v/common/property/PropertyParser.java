package v.common.property;

import java.util.Map;

/** 属性解析器 */
public interface PropertyParser {

	/**
	 * @param map 属性表
	 * @param prefix 属性名前缀
	 * @return 解析结果，无此属性返回null
	 */
	Object parse(Map<String, String> map, String prefix);

}
