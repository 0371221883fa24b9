/*
 * URL-encodes and decodes text in form style: letters, digits and - _ . * pass through, space
 * becomes '+', and every other character is written as %XX of its UTF-8 bytes. Both directions
 * scan runs of like characters so each run is converted or copied in one step.
 */
package v.common.coder;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

import v.VContext;
import v.common.helper.HexHelper;
import v.common.helper.StrUtil;
import v.common.io.BytesOutputStream;

/**
 * URL编码/解码
 */
public final class UrlCoder {
	/**
	 * Indexed by ASCII code; true means the character must be percent-encoded.
	 */
	private static final boolean[] NEED_CODE = new boolean[128];
	public static final char[] CHAR_16 = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	static {

		for (int i = 0; i < 128; i++) {
			NEED_CODE[i] = true;
		}
		for (int i = 'a'; i <= 'z'; i++) {
			NEED_CODE[i] = false;// 小写字母
		}
		for (int i = 'A'; i <= 'Z'; i++) {
			NEED_CODE[i] = false;// 大写字母
		}
		for (int i = '0'; i <= '9'; i++) {
			NEED_CODE[i] = false;// 数字
		}
		// Space is cleared here because encode gives it its own '+' branch.
		NEED_CODE[' '] = false;// 空格，编码为+
		NEED_CODE['-'] = false;// 减号
		NEED_CODE['_'] = false;// 下划线
		NEED_CODE['.'] = false;// 句点
		NEED_CODE['*'] = false;// 星号
	}

	/** 是否需要编码 */
	private static final boolean needCode(final char c) {
		// Every non-ASCII char is encoded, which also keeps the table index below 128.
		if (c > 127) {
			return true;
		}
		return NEED_CODE[c];
	}

	/**
	 * 最小化编码unicode数据 减少UTF8编码次数
	 * 
	 * @param str
	 *            ：需要编码的字符串
	 * @return StringBuilder ：编码后的字符串
	 */
	public static final StringBuilder encode(final String str) {
		return encode(new StringBuilder(str.length() * 3), str);
	}

	/** 将str中的字符，urlEncode后追加到builder */
	public static final StringBuilder encode(final StringBuilder builder, final String str) {
		int i = 0;
		int len = str.length();
		while (i < len) {
			char c = str.charAt(i);
			if (needCode(c)) {
				int si = i;
				// Extends the run over all following chars that need encoding, so one UTF-8
				// conversion covers it and surrogate pairs stay together.
				while (((++i) < len) && needCode(str.charAt(i))) {

				}
				ByteBuffer bytes = StrUtil.buf.getBytes(StrUtil.buf.wrapCharBuf(str, si, i - si), StrUtil.buf.getCharsetEncoder(VContext.UTF_8));
				byte[] bs = bytes.array();
				int length = bytes.position();
				for (int j = 0; j < length; j++) {
					byte b = bs[j];
					builder.append('%');
					// Each byte becomes two uppercase hex digits; the mask drops sign bits, so 'é'
					// (bytes C3 A9) gives %C3%A9.
					builder.append(CHAR_16[0xF & (b >>> 4)]);
					builder.append(CHAR_16[0xF & b]);
				}
			} else if (c == ' ') {
				builder.append('+');
				i++;
			} else {
				int si = i;
				char nc;
				// A plain run also stops at a space, leaving it to the '+' branch.
				while (((++i) < len) && !needCode(nc = str.charAt(i)) && (nc != ' ')) {

				}
				StrUtil.appendValue(builder, str, si, i);
			}
		}
		return builder;
	}

	/** 最小化解码 */
	public static final StringBuilder decode(String str) {
		return decode(new StringBuilder(str.length()), str);
	}

	/**
	 * 解码
	 * 
	 * @param builder
	 *            ：将解码数据写入到此对象内
	 * @param str
	 *            ：字符串
	 */
	public static final StringBuilder decode(StringBuilder builder, String str) {
		int len = str.length();
		BytesOutputStream bytes = new BytesOutputStream(128);
		int i = 0;
		while (i < len) {
			char c = str.charAt(i);
			if (c == '%') {
				bytes.reset();
				for (;;) {
					i++;
					c = str.charAt(i);
					i++;
					// Expects two hex digits after each '%'; a string cut short makes charAt
					// throw.
					byte b = HexHelper.toByte(c, str.charAt(i));
					bytes.write(b);
					i++;
					// Adjacent %XX groups are gathered into one byte run so multibyte UTF-8
					// sequences decode as one character.
					if ((i < len) && ((c = str.charAt(i)) == '%')) {
						// 连续的%编码一起解码
					} else {
						break;
					}
				}
				CharBuffer decodeCharBuf = StrUtil.buf.decodeBytes(ByteBuffer.wrap(bytes.buf(), 0, bytes.size()), StrUtil.buf.getCharsetDecoder(VContext.UTF_8));
				builder.append(decodeCharBuf.array(), 0, decodeCharBuf.position());
			} else if (c == '+') {
				builder.append(' ');
				i++;
			} else {
				int si = i;
				char nc;
				while (((++i) < len) && ((nc = str.charAt(i)) != '%') && (nc != '+')) {

				}
				StrUtil.appendValue(builder, str, si, i);
			}
		}
		bytes.close();
		return builder;
	}

}
