/*
 * String helpers plus a nested group for charset conversion between NIO buffers. Encoders and
 * decoders from this group replace malformed or unmappable input instead of failing. The encode
 * and decode methods return a buffer whose position has been moved to its limit, so the position
 * holds the produced length.
 */
package v.common.helper;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

public final class StrUtil {

	public static final boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

	public static final String newStr(char[] chars) {
		return new String(chars);
	}

	/** 追加str[start, end) */
	public static final void appendValue(StringBuilder builder, String str, int start, int end) {
		builder.append(str, start, end);
	}

	/** 字符集编码/解码 */
	public static final class buf {

		public static final CharsetEncoder getCharsetEncoder(Charset charset) {
			return charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
					.onUnmappableCharacter(CodingErrorAction.REPLACE);
		}

		public static final CharsetDecoder getCharsetDecoder(Charset charset) {
			return charset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
					.onUnmappableCharacter(CodingErrorAction.REPLACE);
		}

		public static final CharBuffer wrapCharBuf(String str, int offset, int length) {
			// CharBuffer.wrap takes start and end indexes, so the length is turned into an end
			// index; a buffer wrapped from a String is read-only.
			return CharBuffer.wrap(str, offset, offset + length);
		}

		/** 编码，返回缓冲区的position为编码的字节数 */
		public static final ByteBuffer getBytes(CharBuffer chars, CharsetEncoder encoder) {
			try {
				ByteBuffer bytes = encoder.encode(chars);
				// encode returns a buffer at position zero; moving the position to the limit makes
				// it equal the byte count, so a reader must flip or rewind first.
				return (ByteBuffer) bytes.position(bytes.limit());
			} catch (CharacterCodingException e) {
				// The checked exception is wrapped so that callers need no throws clause.
				throw new RuntimeException(e);
			}
		}

		/** 解码，返回缓冲区的position为解码的字符数 */
		public static final CharBuffer decodeBytes(ByteBuffer bytes, CharsetDecoder decoder) {
			try {
				CharBuffer chars = decoder.decode(bytes);
				// As with getBytes, the position ends at the limit and equals the number of
				// decoded characters.
				return (CharBuffer) chars.position(chars.limit());
			} catch (CharacterCodingException e) {
				throw new RuntimeException(e);
			}
		}
	}

}
