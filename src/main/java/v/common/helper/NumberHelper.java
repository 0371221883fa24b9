/*
 * Integer helpers: rounding up to a multiple or a power of two, clamping to a range, and unsigned
 * base-32 text.
 */
package v.common.helper;

public final class NumberHelper {

	/** 64进制数字字符 */
	public static final char[] CHAR_64 = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_".toCharArray();

	/** v向上取unit的整数倍 */
	public static final int cell(int v, int unit) {
		// Example: v=10 and unit=4 give 13/4=3, times 4 is 12; an exact multiple stays unchanged.
		return (v + unit - 1) / unit * unit;
	}

	/** 不小于n的最小2的幂的指数 */
	public static final int ceilLog2(int n) {
		// Example: n=5 gives n-1=4 with 29 leading zeros, so 32-29=3 and ceil2Square gives 8; n of
		// 0 or 1 gives 0.
		return n > 1 ? 32 - Integer.numberOfLeadingZeros(n - 1) : 0;
	}

	/** 不小于n的最小2的幂 */
	public static final int ceil2Square(int n) {
		return 1 << ceilLog2(n);
	}

	/** 将v限制在[min, max] */
	public static final int camp(int v, int min, int max) {
		return v < min ? min : (v > max ? max : v);
	}

	/** 以无符号32进制追加v */
	public static final void to32Str(StringBuilder sb, int v) {
		sb.append(Integer.toUnsignedString(v, 32));
	}

}
