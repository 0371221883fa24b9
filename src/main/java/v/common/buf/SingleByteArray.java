/*
 * A growable, big-endian byte buffer over one byte array, with separate read and write cursors.
 * Writes call checkCapacity first, which may replace the array with a larger copy. Reads call
 * checkRemain first, or clamp to remain(), and readable data always lies between readPos and
 * writePos. Each cursor has a mark that can be saved and restored. Variable-length numbers are
 * delegated to VBufUtil, which calls back into this buffer. Instances are not synchronized.
 */
package v.common.buf;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import v.common.helper.NumberHelper;

/**
 * 基于byte[]的非线程安全实现
 */
public class SingleByteArray implements VBuf {

	/**
	 * The backing array, which checkCapacity replaces when it grows, so a reference taken earlier
	 * through buf() can go stale.
	 */
	protected byte[] buf;
	protected int writePos;
	protected int readPos;
	protected int capacity;
	protected int writeMark;
	protected int readMark;
	/**
	 * A value of 0, which the wrapping constructors set, makes the buffer fixed-size:
	 * checkCapacity then throws instead of growing.
	 */
	protected final int incCapacity;
	
	public SingleByteArray() {
		this(32, 32);
	}
	
	public SingleByteArray(int initialCapacity) {
		this(initialCapacity, initialCapacity);
	}
	
	public SingleByteArray(int initialCapacity, int incCapacity) {
		// A non-positive initialCapacity falls back to a 10-byte array, and a non-positive
		// incCapacity falls back to 1, so this path can always grow.
		this(0, 0, (incCapacity > 0? incCapacity : 1), new byte[initialCapacity > 0? initialCapacity : 10]);
	}

	public SingleByteArray(byte[] buf) {
		this(buf, 0, buf.length);
	}

	public SingleByteArray(byte[] buf, int offset, int length) {
		// Wrapping a 10-byte array with offset 2 and length 5 gives readPos 2 and writePos 7, so
		// bytes 2 to 6 are readable. Writing 4 more bytes needs 11 bytes, and with incCapacity 0
		// that throws.
		this(offset, offset + length, 0, buf);
	}

	private SingleByteArray(int readPos, int writePos, int incCapacity, byte[] buf) {
		this.buf = buf;
		this.readPos = readPos;
		this.readMark = readPos;
		this.writePos = writePos;
		this.writeMark = writePos;
		this.capacity = this.buf.length;
		this.incCapacity = incCapacity;
	}
	
	/**
	 * 确保写入size个数据
	 * @param size
	 */
	public void checkCapacity(final int size) {
		
		// This is the end position the next write of size bytes would reach.
		final int offset = size + this.writePos;
		if (offset > this.capacity) {
			if (incCapacity <= 0) {
				throw new RuntimeException("buf write out of capacity.");
			}
			// The array grows by an amount that NumberHelper.cell derives from the shortfall and
			// incCapacity.
			final int increase = NumberHelper.cell(offset - capacity, incCapacity);
			byte[] newBuf = new byte[capacity + increase];
			// Only bytes below writePos are copied, since nothing past it holds written data.
			System.arraycopy(this.buf, 0, newBuf, 0, this.writePos);
			this.buf = newBuf;
			this.capacity = buf.length;
		}
	}
	
	/**
	 * 确保读取size个数据
	 * @param size
	 */
	public void checkRemain(final int size) {
		
		if (readPos + size > writePos) {
			throw new RuntimeException("buf is not enough.");
		}
	}
	
	@Override
	public int remain() {
		
		return writePos - readPos;
	}

	@Override
	public int markWritePos() {
		
		// Stores the current write position as the mark and also returns it.
		return this.writeMark = this.writePos;
	}

	@Override
	public int resetWriteMark() {
		
		// Moves writePos back to the mark and returns the position it had before the reset, not
		// the mark.
		return this.writePos(this.writeMark);
	}

	@Override
	public int writePos() {
		
		return this.writePos;
	}

	@Override
	public int writePos(int writePos) {
		
		final int oldWritePos = this.writePos;
		this.writePos = writePos;
		return oldWritePos;
	}

	@Override
	public int markReadPos() {
		
		return this.readMark = this.readPos;
	}

	@Override
	public int resetReadMark() {
		
		return this.readPos(this.readMark);
	}

	@Override
	public int readPos() {
		
		return this.readPos;
	}

	@Override
	public int readPos(int readPos) {
		
		final int oldReadPos = this.readPos;
		this.readPos = readPos;
		return oldReadPos;
	}
	
	@Override
	public void clear() {
		
		this.readMark = 0;
		this.writeMark = 0;
		// Keeps the current array, so capacity gained by earlier growth is retained and the old
		// bytes stay in place until they are overwritten.
		this.capacity = this.buf.length;
		this.readPos = 0;
		this.writePos = 0;
	}

	@Override
	public int capacity() {
		
		return this.capacity;
	}

	@Override
	public void markPos() {
		
		markReadPos();
		markWritePos();
	}

	@Override
	public void resetMark() {
		
		resetReadMark();
		resetWriteMark();
	}

	@Override
	public byte[] buf() {

		// Returns the live internal array without copying, so only the range readPos to writePos
		// holds readable data.
		return this.buf;
	}

	@Override
	public byte[] toArray() {

		// Copies the readable bytes without moving readPos, so the data can still be read
		// afterwards.
		final int remain = remain();
		final byte[] bs = new byte[remain];
		System.arraycopy(this.buf, this.readPos, bs, 0, remain);
		return bs;
	}

	@Override
	public String toString(String charsetName) {

		return toString(Charset.forName(charsetName));
	}

	@Override
	public String toString(Charset charset) {

		final int remain = remain();
		return new String(this.buf, this.readPos, remain, charset);
	}

	@Override
	public void write(byte[] bs) {

		write(bs, 0, bs.length);
	}

	@Override
	public void write(byte[] bs, int offset, int length) {

		checkCapacity(length);
		System.arraycopy(bs, offset, this.buf, this.writePos, length);
		this.writePos += length;
	}

	@Override
	public void write(ByteBuffer buffer) {

		final int remaining = buffer.remaining();
		checkCapacity(remaining);
		// Drains exactly the remaining bytes of the source buffer into the array at writePos.
		buffer.get(this.buf, this.writePos, remaining);
		this.writePos += remaining;
	}

	@Override
	public void writeBoolean(boolean v) {

		checkCapacity(1);
		this.buf[this.writePos++] = v? B_TURE : B_FALSE;
	}

	@Override
	public void writeByte(int v) {

		checkCapacity(1);
		this.buf[this.writePos++] = (byte) v;
	}

	@Override
	public void writeShort(int v) {

		checkCapacity(2);
        // Big-endian order, high byte first: 0x1234 is written as 0x12 then 0x34.
        this.buf[this.writePos++] = (byte)(0xFF & (v >>> 8));
        this.buf[this.writePos++] = (byte)(0xFF & v);
	}

	@Override
	public void writeInt(int v) {

		checkCapacity(4);
		this.buf[this.writePos++] = (byte)(0xFF & (v >>> 24));
		this.buf[this.writePos++] = (byte)(0xFF & (v >>> 16));
		this.buf[this.writePos++] = (byte)(0xFF & (v >>> 8));
		this.buf[this.writePos++] = (byte)(0xFF & v);
	}

	@Override
	public void writeLong(long v) {

		checkCapacity(8);
		this.buf[this.writePos++] = (byte)(0xFF & (v >>> 56));
		this.buf[this.writePos++] = (byte)(0xFF & (v >>> 48));
		this.buf[this.writePos++] = (byte)(0xFF & (v >>> 40));
		this.buf[this.writePos++] = (byte)(0xFF & (v >>> 32));
		this.buf[this.writePos++] = (byte)(0xFF & (v >>> 24));
		this.buf[this.writePos++] = (byte)(0xFF & (v >>> 16));
		this.buf[this.writePos++] = (byte)(0xFF & (v >>> 8));
		this.buf[this.writePos++] = (byte)(0xFF & v);
	}

	@Override
	public void writeNumber(int v) {

		VBufUtil.encodeNumber(v, this);
	}

	@Override
	public void writeNumber(long v) {
		
		VBufUtil.encodeNumber(v, this);
	}

	@Override
	public void writeFloat(float v) {

		// Raw bits are used so every float, NaN payloads included, round-trips through readFloat.
		writeInt(Float.floatToRawIntBits(v));
	}

	@Override
	public void writeDouble(double v) {
		
		writeLong(Double.doubleToRawLongBits(v));
	}

	@Override
	public void readFully(ByteBuffer buffer) {
		
		final int remaining = buffer.remaining();
		// Fills the whole remaining space of the target buffer, or throws without moving readPos.
		checkRemain(remaining);
		buffer.put(this.buf, this.readPos, remaining);
		this.readPos += remaining;
	}

	@Override
	public void readFully(byte[] bs) {

		readFully(bs, 0, bs.length);
	}

	@Override
	public void readFully(byte[] bs, int offset, int length) {

		checkRemain(length);
		System.arraycopy(this.buf, this.readPos, bs, offset, length);
		this.readPos += length;
	}

	@Override
	public int read(byte[] bs) {
		
		return read(bs, 0, bs.length);
	}

	@Override
	public int read(byte[] bs, int offset, int length) {

		// A non-positive request returns 0 before availability is checked.
		if (length < 1) {
			return 0;
		}

		final int remain = remain();
		if (remain < length) {
			// The request is clamped to what is readable: with 3 bytes readable and length 5, it
			// copies 3 and returns 3.
			length = remain;
		}
		if (length > 0) {
			System.arraycopy(this.buf, this.readPos, bs, offset, length);
			this.readPos += length;
			return length;
		}
		// Reached only when nothing is readable, so it signals end of data with -1.
		return length > 0? length : -1;
	}

	@Override
	public int read(ByteBuffer buffer) {

		final int remaining = buffer.remaining();
		// A target with no room returns 0, and an empty buffer returns -1, in that order of
		// checks.
		if (remaining < 1) {
			return 0;
		}
		
		final int remain = remain();
		if (remain < 1) {
			return -1;
		}
		
		int length = remaining;
		if (remain < length) {
			length = remain;
		}
		if (length > 0) {
			buffer.put(this.buf, this.readPos, length);
			this.readPos += length;
		}
		return length;
	}

	@Override
	public boolean readBoolean() {

		checkRemain(1);
		// Any non-zero byte reads as true, not only B_TURE.
		return this.buf[this.readPos++] != B_FALSE;
	}

	@Override
	public byte readByte() {

		checkRemain(1);
		return this.buf[this.readPos++];
	}

	@Override
	public int readUnsignedByte() {

		checkRemain(1);
		return 0xFF & this.buf[this.readPos++];
	}

	@Override
	public short readShort() {

		checkRemain(2);
		// The first byte keeps its sign through the shift, and the cast keeps the low 16 bits, so
		// 0xFF 0xFE yields -2.
		return (short) (
				(this.buf[this.readPos++] << 8) |
				(this.buf[this.readPos++] & 0XFF)
				);
	}

	@Override
	public int readUnsignedShort() {

		checkRemain(2);
		// Masking both bytes keeps the result non-negative, so 0xFF 0xFE yields 65534.
		return ((this.buf[this.readPos++] & 0XFF) << 8) |
				(this.buf[this.readPos++] & 0XFF);
	}

	@Override
	public int readInt() {

		checkRemain(4);
		// Only the first byte is left unmasked, because after three more 8-bit shifts its
		// sign-extension bits fall outside the 32-bit int.
		return (((((this.buf[this.readPos++] << 8) | (this.buf[this.readPos++] & 0XFF)) << 8) |
				(this.buf[this.readPos++] & 0XFF)) << 8) |
				(this.buf[this.readPos++] & 0XFF);
	}

	@Override
	public long readLong() {

		checkRemain(8);
		// The first byte is widened to long, and its sign bits are shifted out after seven 8-bit
		// shifts, so the result matches writeLong's layout.
		return ((((((((((((((long)this.buf[this.readPos++] << 8) |
				(this.buf[this.readPos++] & 0XFF)) << 8) |
				(this.buf[this.readPos++] & 0XFF)) << 8) |
				(this.buf[this.readPos++] & 0XFF)) << 8) | 
				(this.buf[this.readPos++] & 0XFF)) << 8) |
				(this.buf[this.readPos++] & 0XFF)) << 8) |
				(this.buf[this.readPos++] & 0XFF)) << 8) |
				(this.buf[this.readPos++] & 0XFF);
	}

	@Override
	public long readNumber() {

		return VBufUtil.decodeNumber(this);
	}

	@Override
	public int readNumberInt() {
		
		return VBufUtil.decodeNumberInt(this);
	}

	@Override
	public float readFloat() {

		return Float.intBitsToFloat(readInt());
	}

	@Override
	public double readDouble() {
		
		return Double.longBitsToDouble(readLong());
	}
	
}
