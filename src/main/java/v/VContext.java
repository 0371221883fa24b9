/*
 * Process-wide constants read once at class load: the UTF-8 charset, the available processor count
 * and twice that count.
 */
package v;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** 运行环境常量 */
public final class VContext {

	public static final Charset UTF_8 = StandardCharsets.UTF_8;

	/** 处理器核数 */
	public static final int CORE_NUM = Runtime.getRuntime().availableProcessors();

	/**
	 * A left shift by one doubles the count, so 8 cores give 16.
	 */
	public static final int CORE_NUM_DOUBLE = CORE_NUM << 1;

	private VContext() {
	}

}
