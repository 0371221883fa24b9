/*
 * Reads from a fixed window of a byte array, from offset up to end, with a cursor pos that every
 * read advances. Besides the usual InputStream reads it offers typed big-endian reads that throw a
 * RuntimeException through checkRemain when too few bytes remain, while read() returns -1 at the
 * end. mark and reset only save and restore pos, and clear sends both back to offset.
 */
package v.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Separate position of pointer between input and <code>mark</code>
 * and simple to do.
 * @see java.io.ByteArrayInputStream
 * @see InputStream
 */
public class BytesInputStream extends InputStream {

	protected final byte[] buf;

	protected final int offset, end;
	/**
	 * mark is set to offset by the constructor, so reset before any mark returns to the window
	 * start, not to index zero.
	 */
	protected int pos, mark = 0;

	public BytesInputStream(byte[] buf) {
		this(buf, 0, buf.length);
	}

	public BytesInputStream(byte[] buf, int offset, int length) {
		int end = offset + length;
		this.buf = buf;
		this.offset = offset;
		// The end is clamped to the array, e.g. a 10-byte array with offset 4 and length 20 gives
		// end 10.
		this.end = end < buf.length ? end : buf.length;
		this.pos = offset;
		this.mark = offset;
	}

	@Override
	public int read() {
		if (pos >= end) {
			return -1;
		}
		return buf[pos++] & 0xff;
	}

	public byte readByte() {
		checkRemain(1);
		return buf[pos++];
	}

	public short readShort() {
		checkRemain(2);
		// The first byte keeps its sign and the second is masked, so bytes 0x01, 0x02 give 0x0102
		// = 258 and 0xFF, 0xFF gives -1.
		return (short) (buf[pos++] << 8 | 0xff & buf[pos++]);
	}

	public int readInt() {
		checkRemain(4);
		return ((((buf[pos++] << 8) | (0xff & buf[pos++])) << 8) | (0xff & buf[pos++])) << 8
				| (0xff & buf[pos++]);
	}

	public long readLong() {
		checkRemain(8);
		// The cast on the first byte makes every later shift 64-bit; without it the high bytes
		// would be lost in int arithmetic.
		return ((((((((((((((long) buf[pos++] << 8) | (0xff & buf[pos++])) << 8) | (0xff & buf[pos++])) << 8)
				| (0xff & buf[pos++])) << 8) | (0xff & buf[pos++])) << 8) | (0xff & buf[pos++])) << 8)
				| (0xff & buf[pos++])) << 8) | (0xff & buf[pos++]);
	}

	public float readFloat() {
		return Float.intBitsToFloat(readInt());
	}

	public double readDouble() {
		return Double.longBitsToDouble(readLong());
	}

	protected final void checkRemain(int size) {
		// With pos 6, end 8 and size 4, 10 > 8 throws and pos is left unchanged, so the typed
		// reads never consume part of a value.
		if (pos + size > end) {
			throw new RuntimeException("buf is not enough.");
		}
	}

	@Override
	public int read(byte[] buf) {
		return read(buf, 0, buf.length);
	}

	@Override
	public int read(byte[] buf, int off, int len) {
		// A length below 1 returns 0 even at the end of the window, before the end check can
		// return -1.
		if (len < 1) {
			return 0;
		}
		if (pos < end) {
			int copy = end - pos;
			if (len > copy) {
				len = copy;
			}
			System.arraycopy(this.buf, pos, buf, off, len);
			pos += len;
			return len;
		}
		return -1;
	}

	public void read(OutputStream out) throws IOException {
		int len = end - pos;
		out.write(buf, pos, len);
		pos = end;
	}

	@Override
	public long skip(long n) {
		long k = end - pos;
		if (n < k) {
			// A negative n skips 0 bytes, and an n past the window is capped at the remaining
			// count.
			k = n < 0 ? 0 : n;
		}
		pos += k;
		return k;
	}

	@Override
	public int available() {
		return end - pos;
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public void mark(int readAheadLimit) {
		this.mark = pos;
	}

	@Override
	public void reset() {
		pos = this.mark;
	}

	@Override
	public void close() {
	}

	public byte[] buf() {
		return this.buf;
	}

	public int pos() {
		return pos;
	}

	public void clear() {
		this.pos = this.mark = this.offset;
	}

	public byte[] toArray() {
		// Only the unread bytes from pos to end are copied; bytes before pos are not included.
		return Arrays.copyOfRange(this.buf, this.pos, this.end);
	}

}
