/*
 * Writes and reads a variable-length signed integer format on the buffer data views, and also
 * makes heap or direct buffers and stream wrappers over VBuf. A number is stored as its magnitude,
 * most significant bits first: leading bytes carry 7 bits each with the high bit set, and the last
 * byte, with the high bit clear, holds the low 6 bits shifted left plus the sign in bit 0.
 */
package v.common.buf;

import java.nio.ByteBuffer;

/**
 * 缓存工具类
 */
public class VBufUtil {
	
	/**
	 * The encoder stops at the first entry not below the magnitude; that index plus one is the
	 * byte count.
	 */
	private static final long[] NUM_WINDOWS = new long[] {
			(1l << (7 - 1)) - 1,
			(1l << (14 - 1)) - 1,
			(1l << (21 - 1)) - 1,
			(1l << (28 - 1)) - 1,
			(1l << (25 - 1)) - 1,
			(1l << (42 - 1)) - 1,
			(1l << (49 - 1)) - 1,
			(1l << (56 - 1)) - 1,
			(1l << (63 - 1)) - 1,
			Long.MAX_VALUE
	};
	
	/**
	 * 不定长整形数编码<br>
	 * 组成：（skip + unit + sign）
	 * 其中：sign为符号位、unit为单元值、skip为跳至下一单元的单元标志（固定值：1）
	 * @param v 待编码的不定长整形数
	 * @return 编码单元数
	 */
	public static final int encodeNumber(int v, final BufOutputDataView out) {
		
		int sign = 0;
		if (v < 0) {
			// MIN_VALUE cannot be negated, so it becomes a lone byte 0x1, meaning "negative zero".
			if (v == Integer.MIN_VALUE) {
				out.writeByte(0x1);
				return 1;
			}
			v = -v;
			sign = 0x1;
		}
		int idx = 0;
		for (; v > NUM_WINDOWS[idx]; idx += 1) {}
		
		// Example: 100 needs idx 1, so the last byte is 72 and one leading byte 0x81 carries 100
		// >>> 6.
		byte byt = (byte) (sign | ((v & 0x3F) << 1));
		v = v >>> 6;
		for (int offset = idx * 7; offset > 0; ) {
			offset -= 7;
			out.writeByte((byte) (0x80 | (0x7F & (v >> offset))));
		}
		out.writeByte(byt);
		return idx + 1;
	}
	
	/**
	 * 不定长整形数编码<br>
	 * 组成：（skip + unit + sign）
	 * 其中：sign为符号位、unit为单元值、skip为跳至下一单元的单元标志（固定值：1）
	 * @param v 待编码的不定长整形数
	 * @return 编码单元数
	 */
	public static final int encodeNumber(long v, final BufOutputDataView out) {
		
		int sign = 0;
		if (v < 0) {
			if (v == Long.MIN_VALUE) {
				out.writeByte(0x1);
				return 1;
			}
			v = -v;
			sign = 0x1;
		}
		int idx = 0;
		for (; v > NUM_WINDOWS[idx]; idx += 1) {}
		
		byte byt = (byte) (sign | ((v & 0x3F) << 1));
		v = v >>> 6;
		for (int offset = idx * 7; offset > 0; ) {
			offset -= 7;
			out.writeByte((byte) (0x80 | (0x7F & (v >> offset))));
		}
		out.writeByte(byt);
		return idx + 1;
	}
	/**
	 * 不定长解码
	 * @return 解码整数
	 */
	public static final long decodeNumber(final BufInputDataView in) {
		
		long v = 0;
		byte byt;
		// Continuation bytes have the high bit set, so they read as negative Java bytes.
		while ((byt = in.readByte()) < 0) {
			v = (v << 7) | (0x7F & byt);
		}
		v = (v << 6) | (0x3F & (byt >>> 1));
		if ((byt & 0x1) != 0) {
			// A sign bit on zero magnitude means the minimum value, matching the encoder.
			if (v == 0) {
				v = Long.MIN_VALUE;
			} else {
				v = -v;
			}
		}
		return v;
	}

	/**
	 * 不定长解码
	 * @return 解码整数
	 */
	public static final int decodeNumberInt(final BufInputDataView in) {
		
		int v = 0;
		byte byt;
		while ((byt = in.readByte()) < 0) {
			v = (v << 7) | (0x7F & byt);
		}
		v = (v << 6) | (0x3F & (byt >>> 1));
		if ((byt & 0x1) != 0) {
			if (v == 0) {
				v = Integer.MIN_VALUE;
			} else {
				v = -v;
			}
		}
		return v;
	}
	
	/**
	 * 缓存分配
	 * @param isDirect 是否使用直接缓存
	 * @param capacity 缓存容量
	 * @return 缓存区
	 */
	public static final ByteBuffer allocate(boolean isDirect, int capacity) {
		
		return isDirect ?  ByteBuffer.allocateDirect(capacity) : ByteBuffer.allocate(capacity);
	}
	
	/**
	 * 获取基于{@link VBuf}输入流
	 * @param buf 缓存区
	 * @return {@link VBuf}输入流对象
	 */
	public static final VBufInputStream buildInput(VBuf buf) {
		
		return new VBufInputStream(buf);
	}
	
	/**
	 * 获取基于{@link VBuf}输出流
	 * @param buf 缓存区
	 * @return {@link VBuf}输出流对象
	 */
	public static final VBufOutputStream buildOutput(VBuf buf) {
		
		return new VBufOutputStream(buf);
	}
	
}
