/*
 * Keeps a byte stream in one ByteBuffer with separate absolute read and write positions; the
 * buffer's own position and limit are reset from these before every operation, so they carry no
 * state between calls. Writes go through writeBufWithCheck, which rejects read-only buffers and
 * copies the written bytes into a larger buffer when data would overflow. A wrapped buffer has no
 * growth step, so writing past its capacity throws. Reads go through readBufWithCheck, which
 * throws when too few written bytes remain.
 */
package v.common.buf;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import v.common.helper.NumberHelper;

/**
 * @功能简述 单缓冲区的管理
 */
public class SingleBufArray implements VBuf {

	/** 读写的缓冲区 */
	protected ByteBuffer buf;
	/** 写入位置 */
	protected int writePos;
	/** 读取位置 */
	protected int readPos;
	/** 容量 */
	protected int capacity;
	/** 标记写入位置 */
	protected int writeMark;
	/** 标记读取位置 */
	protected int readMark;
	/** 单次增长容量 */
	protected final int incCapacity;
	/** 是否只读缓冲区 */
	protected final boolean readOnly;

	public SingleBufArray() {
		this(false);
	}
	
	/**
	 * @param direct 是否采用堆外内存申请
	 **/
	public SingleBufArray(final boolean direct) {
		this(direct, 32, 32);
	}
	
	/**
	 * @param direct 是否采用堆外内存申请
	 * @param size 初始化缓冲区大小
	 **/
	public SingleBufArray(final boolean direct, final int size) {
		this(direct, size, size);
	}
	
	/**
	 * @param direct 是否采用堆外内存申请
	 * @param size 初始化缓冲区大小
	 * @param incSize 递增缓冲区容量尺寸
	 **/
	public SingleBufArray(final boolean direct, final int size, final int incSize) {
		// Non-positive sizes and steps are raised to 1; a freshly allocated buffer starts empty
		// with read and write at 0.
		this(VBufUtil.allocate(direct, size > 0 ? size : 1), 0, 0, incSize > 0 ? incSize : 1);
	}

	public SingleBufArray(final ByteBuffer buffer) {
		// The wrapped buffer's position to limit becomes the readable range.
		this(buffer, buffer.position(), buffer.limit());
	}

	public SingleBufArray(final ByteBuffer buffer, final int readPos, final int writePos) {
		// Growth step 0 makes a wrapped buffer fixed-size.
		this(buffer, readPos, writePos, 0);
	}

	protected SingleBufArray(final ByteBuffer buffer, final int readPos, final int writePos, final int incCapacity) {
		// Captured once; a read-only buffer makes every write throw.
		readOnly = buffer.isReadOnly();
		this.buf = buffer;
		capacity = buf.capacity();
		this.writePos = writePos;
		writeMark = writePos;
		this.readPos = readPos;
		readMark = readPos;
		this.incCapacity = incCapacity;
	}

	protected ByteBuffer writeBufWithCheck(final int count) {
		if (readOnly) {
			throw new RuntimeException("buf read only.");
		}
		int end = count + writePos;
		if (end > capacity) {
			if (incCapacity <= 0) {
				throw new RuntimeException("buf write out of capacity.");
			}
			// The new buffer holds the old capacity plus NumberHelper.cell(end - capacity,
			// incCapacity) bytes.
			ByteBuffer newBuf = VBufUtil.allocate(buf.isDirect(), NumberHelper.cell(end - capacity, incCapacity) + capacity);
			// Copies bytes 0 to writePos, not just the unread ones, so readPos, writePos and the
			// marks stay valid in the new buffer.
			buf.clear().limit(writePos);
			newBuf.put(buf);
			buf = newBuf;
			capacity = buf.capacity();
		}
		// Positioned at writePos with the limit at capacity, ready for the caller's put.
		buf.clear().position(writePos);
		return buf;
	}

	@Override
	public void write(final byte bytes[]) {
		write(bytes, 0, bytes.length);
	}

	@Override
	public void write(final byte bytes[], final int off, final int len) {
		writeBufWithCheck(len).put(bytes, off, len);
		writePos += len;
	}

	@Override
	public void write(final ByteBuffer buffer) {
		final int len = buffer.remaining();
		writeBufWithCheck(len).put(buffer);
		writePos += len;
	}

	@Override
	public void writeBoolean(final boolean value) {
		writeBufWithCheck(1).put(value ? B_TURE : B_FALSE);
		writePos++;
	}

	@Override
	public void writeByte(final int value) {
		writeBufWithCheck(1).put((byte) value);
		writePos++;
	}

	@Override
	public void writeShort(final int value) {
		writeBufWithCheck(2).putShort((short) value);
		writePos += 2;
	}

	@Override
	public void writeInt(final int value) {
		writeBufWithCheck(4).putInt(value);
		writePos += 4;
	}

	@Override
	public void writeLong(final long value) {
		writeBufWithCheck(8).putLong(value);
		writePos += 8;
	}

	@Override
	public void writeNumber(final long value) {
		VBufUtil.encodeNumber(value, this);
	}

	@Override
	public void writeNumber(final int value) {
		VBufUtil.encodeNumber(value, this);
	}

	@Override
	public void writeFloat(final float value) {
		this.writeInt(Float.floatToRawIntBits(value));
	}

	@Override
	public void writeDouble(final double value) {
		this.writeLong(Double.doubleToRawLongBits(value));
	}

	// ----------------------------------------------------------

	protected ByteBuffer readBufWithCheck(final int count) {
		// Absolute check; e.g. readPos 6, writePos 8 and count 4 throws rather than returning two
		// bytes.
		if (readPos + count > writePos) {
			throw new RuntimeException("buf is not enough.");
		}
		// A limit at writePos keeps unwritten bytes out of reach.
		buf.limit(writePos).position(readPos);
		return buf;
	}

	@Override
	public void readFully(final byte[] bytes) {
		readFully(bytes, 0, bytes.length);
	}

	@Override
	public void readFully(final ByteBuffer buffer) {
		final int len = buffer.remaining();
		final ByteBuffer src = readBufWithCheck(len);
		// Narrows the limit so put moves exactly len bytes even when more are stored.
		src.limit(readPos + len);
		buffer.put(src);
		readPos += len;
	}

	@Override
	public void readFully(final byte[] bytes, final int off, final int len) {
		// readBufWithCheck has already ensured len bytes exist, so the shared read copies all of
		// them.
		read(readBufWithCheck(len), bytes, off, len);
	}

	@Override
	public int read(final byte[] bytes) {
		return read(bytes, 0, bytes.length);
	}

	@Override
	public int read(final byte[] bytes, final int off, final int len) {
		buf.limit(writePos).position(readPos);
		return read(buf, bytes, off, len);
	}

	/**
	 * Copies the smaller of len and the bytes in buffer, advances readPos by that count and
	 * returns -1 only when buffer is empty; e.g. 3 stored and len 5 returns 3.
	 */
	protected int read(final ByteBuffer buffer, final byte[] bytes, final int off, final int len) {
		if (len < 1) {
			// 0 length read request, give a try to check
			return 0;
		}
		int n = len;
		final int remain = buffer.remaining();
		if (remain < n) {
			n = remain;
		}
		if (n > 0) {
			buffer.get(bytes, off, n);
			readPos += n;
			return n;
		} else {
			// recved all data
			return -1;
		}
	}

	@Override
	public int read(final ByteBuffer buffer) {
		final int len = buffer.remaining();
		if (len < 1) {
			// 0 length read request, give a try to check
			return 0;
		}
		// Returns -1 when nothing is unread; otherwise copies the smaller of the target's room and
		// the unread count.
		int remain = remain();
		if (remain < 1) {
			// recved all data
			return -1;
		}
		// 获取本次剩余数量
		if (len < remain) {
			remain = len;
		}
		// 读取本次数量数据
		if (remain > 0) {
			buf.position(readPos);
			// readPos is advanced inside the limit call, so the limit lands at the end of the
			// copied range.
			buf.limit(readPos += remain);
			buffer.put(buf);
		}
		return remain;
	}

	@Override
	public boolean readBoolean() {
		// Any byte other than B_FALSE reads as true.
		final byte v = readBufWithCheck(1).get();
		readPos++;
		return v != B_FALSE;
	}

	@Override
	public byte readByte() {
		final byte v = readBufWithCheck(1).get();
		readPos++;
		return v;
	}

	@Override
	public int readUnsignedByte() {
		return 0xff & readByte();
	}

	@Override
	public short readShort() {
		final short v = readBufWithCheck(2).getShort();
		readPos += 2;
		return v;
	}

	@Override
	public int readUnsignedShort() {
		return 0xffff & readShort();
	}

	@Override
	public int readInt() {
		final int v = readBufWithCheck(4).getInt();
		readPos += 4;
		return v;
	}

	@Override
	public long readLong() {
		final long v = readBufWithCheck(8).getLong();
		readPos += 8;
		return v;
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

	// -----------------------------------------------------------------------

	@Override
	public int remain() {
		return writePos - readPos;
	}

	@Override
	public int markWritePos() {
		return writeMark = writePos;
	}

	@Override
	public int writePos() {
		return this.writePos;
	}

	@Override
	public int resetWriteMark() {
		// Returns the write position that the reset replaced.
		return writePos(writeMark);
	}

	@Override
	public int writePos(final int writePos) {
		final int oldWritePos = this.writePos;
		// Only the counter changes; the buffer is repositioned from it on the next operation.
		this.writePos = writePos;
		return oldWritePos;
	}

	@Override
	public int markReadPos() {
		return readMark = readPos;
	}

	@Override
	public int readPos() {
		return this.readPos;
	}

	@Override
	public int resetReadMark() {
		return readPos(readMark);
	}

	@Override
	public int readPos(final int readPos) {
		final int oldReadPos = this.readPos;
		this.readPos = readPos;
		return oldReadPos;
	}

	@Override
	public void markPos() {
		markWritePos();
		markReadPos();
	}

	@Override
	public void resetMark() {
		resetWriteMark();
		resetReadMark();
	}

	@Override
	public void clear() {
		// Positions and marks go back to 0; a buffer that grew is kept at its larger capacity.
		readMark = 0;
		writeMark = 0;
		capacity = buf.capacity();
		readPos = 0;
		writePos = 0;
	}

	@Override
	public int capacity() {
		return capacity;
	}

	@Override
	public ByteBuffer buf() {
		// Returns the shared buffer windowed to the unread bytes; consuming it does not move
		// readPos.
		buf.limit(writePos).position(readPos);
		return buf;
	}

	@Override
	public byte[] toArray() {
		// Copies the unread bytes through buf(), so readPos stays where it was.
		byte[] bytes = new byte[remain()];
		buf().get(bytes);
		return bytes;
	}

	@Override
	public String toString() {
		return toString(Charset.defaultCharset());
	}

	@Override
	public String toString(final String charsetName) {
		return toString(Charset.forName(charsetName));
	}

	@Override
	public String toString(final Charset charset) {
		return new String(toArray(), charset);
	}
}
