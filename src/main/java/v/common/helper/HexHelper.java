/*
 * Converts between bytes and text with two characters per byte. Encoding splits each byte into its
 * upper and lower four bits and looks each up in the first sixteen characters of
 * NumberHelper.CHAR_64, writing into a char array, a new String or a StringBuilder. Decoding uses
 * each character's code as an index into HEX_PARSE and joins two four-bit values into one byte.
 */
package v.common.helper;

public class HexHelper {

	/**
	 * Indexed directly by character code, so a character whose code is at or beyond the table
	 * length makes the lookup throw ArrayIndexOutOfBoundsException.
	 */
	final static byte[] HEX_PARSE = new byte[]{15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15,
			15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15,
			0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 15, 15, 15, 15, 15, 15, 15, 10, 11, 12, 13, 14, 15, 15, 15, 15, 15, 15, 15,
			15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 10, 11, 12, 13, 14, 15, 15, 15,
			15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15};

	public final static String toHex(byte[] ba) {
		return toHex(ba, 0, ba.length);
	}

	public final static String toHex(byte[] ba, int offet, int len) {
		// Each byte yields two characters, so the buffer is len * 2 long.
		char[] out = new char[len << 1];
		toHex(ba, offet, len, out, 0);
		return StrUtil.newStr(out);
	}

	public final static void toHex(byte[] ba, int offet, int len, char[] chars, int charsOffset) {
		final char[] CHS = NumberHelper.CHAR_64;
		final int END = offet + len;
		for (; offet < END; offet++) {
			// The byte is sign-extended to int, but masking after the shift keeps only four bits,
			// e.g. byte -1 gives indices 15 and 15.
			int b = ba[offet];
			char h = CHS[0x0F & (b >>> 4)];
			chars[charsOffset++] = h;
			char l = CHS[0x0F & b];
			chars[charsOffset++] = l;
		}
	}

	public final static void toHex(StringBuilder builder, byte[] ba) {
		toHex(builder, ba, 0, ba.length);
	}

	public final static void toHex(StringBuilder builder, byte[] ba, int offet, int len) {
		// Capacity for two characters per byte is reserved once, before the appends.
		builder.ensureCapacity(builder.length() + len * 2);
		final char[] chs = NumberHelper.CHAR_64;
		final int END = offet + len;
		for (; offet < END; offet++) {
			int b = ba[offet];
			builder.append(chs[0x0F & (b >>> 4)]);
			builder.append(chs[0x0F & b]);
		}
	}

	public final static byte toByte(char c1, char c2) {
		// c1 supplies the upper four bits of the result and c2 the lower four.
		return (byte) (HEX_PARSE[c1] << 4 | HEX_PARSE[c2]);
	}

	public final static byte[] toBytes(CharSequence seq) {
		return toBytes(seq, 0, seq.length());
	}

	public final static byte[] toBytes(CharSequence seq, int offet, int len) {
		// len is halved and an odd last character is ignored, e.g. len 5 gives 2 bytes and reads
		// four characters. offet advances by two per byte.
		byte[] out = new byte[len >>> 1];
		byte[] h = HEX_PARSE;
		final int LEN = out.length;
		for (int i = 0; i < LEN; i++) {
			int b = h[seq.charAt(offet++)] << 4;
			b = b | h[seq.charAt(offet++)];
			out[i] = (byte) b;
		}
		return out;
	}

	public final static byte[] toBytes(byte[] seq, int offet, int len) {
		byte[] out = new byte[len >>> 1];
		byte[] h = HEX_PARSE;
		final int LEN = out.length;
		for (int i = 0; i < LEN; i++) {
			// Byte values index the table directly, so a negative byte makes the lookup throw.
			int b = h[seq[offet++]] << 4;
			b = b | h[seq[offet++]];
			out[i] = (byte) b;
		}
		return out;
	}

	public final static byte[] toBytes(char[] seq, int offet, int len) {
		byte[] out = new byte[len >>> 1];
		byte[] h = HEX_PARSE;
		final int LEN = out.length;
		for (int i = 0; i < LEN; i++) {
			int b = h[seq[offet++]] << 4;
			b = b | h[seq[offet++]];
			out[i] = (byte) b;
		}
		return out;
	}

}
