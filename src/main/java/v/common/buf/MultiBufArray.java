/*
 * Keeps a growable byte stream as a list of ByteBuffer segments, adding a new segment instead of
 * copying when data outgrows the current capacity. Each side tracks three coordinates that must
 * move together: an absolute position, the index of its segment, and the offset inside that
 * segment. Writers call checkCapacity first, so writeBuf can step into the next segment whenever
 * the current one is full. Readers go through readBuf, which caps the segment shared with the
 * writer at the write offset so unwritten bytes are never read. Multi-byte values that straddle a
 * segment boundary move one byte at a time, high byte first.
 */
package v.common.buf;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Enumeration;

import v.common.util.AutoArray;

/**
 * @功能简述 多缓冲区的管理
 */
public class MultiBufArray implements VBuf {

	/** 是否使用堆外缓冲区 */
	protected boolean direct;
	/** 单次增长容量 */
	protected final int incCapacity;
	/** 缓冲区序列 */
	protected final AutoArray<ByteBuffer> bufs;

	/** 读取位置信息 */
	protected int readIdx;
	/**
	 * Absolute read offset across all segments; readIdx and readCPos locate the same byte as a
	 * segment index and an offset inside that segment.
	 */
	protected int readPos;
	protected int readCPos;
	/** 读取位置标记 */
	protected int maskRIdx;
	/**
	 * Saved copy of the three read coordinates, set by markReadPos and restored together by
	 * resetReadMark.
	 */
	protected int maskRPos;
	protected int maskRCPos;

	/** 写入位置信息 */
	protected int writeIdx;
	/**
	 * Absolute write offset; writeIdx and writeCPos locate the same spot as a segment index and an
	 * offset within it, and incWritePos advances writePos and writeCPos together.
	 */
	protected int writePos;
	protected int writeCPos;
	/** 写入位置标记 */
	protected int maskWIdx;
	/**
	 * Saved copy of the three write coordinates, set by markWritePos and restored by
	 * resetWriteMark.
	 */
	protected int maskWPos;
	protected int maskWCPos;
	/** 容量 */
	protected int capacity;

	/**
	 * @param direct 是否使用堆外缓冲区
	 */
	public MultiBufArray(final boolean direct) {
		// Starts with one 64-byte segment and grows 64 bytes at a time.
		this(direct, 64, 64);
	}
	
	/**
	 * @param direct 是否使用堆外缓冲区
	 * @param size 初始化缓冲区大小，单位字节
	 */
	public MultiBufArray(final boolean direct, final int size) {
		this(direct, size, size);
	}

	/**
	 * @param direct 是否使用堆外缓冲区
	 * @param size 初始化缓冲区大小，单位字节
	 * @param incSize 单次增长容量，单位字节
	 */
	public MultiBufArray(final boolean direct, final int size, final int incSize) {
		this.direct = direct;
		// A non-positive step is raised to 1 so the growth loop in checkCapacity always makes
		// progress.
		this.incCapacity = incSize > 0 ? incSize : 1;
		this.bufs = new AutoArray<>(4, 4);
		// clear zeroes positions and marks; capacity is then reset so that after the first segment
		// it equals the running total of segment sizes.
		clear();
		capacity = 0;
		incBuf(size > 0 ? size : 1);
	}

	private void checkCapacity(final int count) {
		// Adds incCapacity-sized segments until writePos + count fits; e.g. capacity 64, writePos
		// 60, count 10 gives end 70, so one more 64-byte segment is added and capacity becomes
		// 128.
		final int end = count + writePos;
		if (end > capacity) {
			do {
				incBuf(incCapacity);
			} while (end > capacity);
		}
	}

	/** 增加缓冲区处理 */
	private void incBuf(final int size) {
		// capacity is kept as the running total of requested segment sizes and is what
		// checkCapacity compares against.
		final ByteBuffer buffer = VBufUtil.allocate(direct, size);
		bufs.add(buffer);
		capacity += size;
	}
	
	/** 获取当前写入缓冲区 */
	private ByteBuffer writeBuf() {
		final ByteBuffer buffer = bufs.get(writeIdx);
		// Limit is reset to the full segment and position set to writeCPos, because reads and
		// enumerators may have left this segment with another position and limit.
		buffer.clear().position(writeCPos);
		if (buffer.hasRemaining()) {
			return buffer;
		}
		// The current segment is full, so writing moves to the start of the next one;
		// checkCapacity must run first so that a next segment exists.
		writeCPos = 0;
		final ByteBuffer buffer2 = bufs.get(++writeIdx);
		buffer2.clear();
		return buffer2;
	}

	/** 写入处理的位置处理 */
	private void incWritePos(final int n) {
		writePos += n;
		writeCPos += n;
	}

	private void writeByteUnchecked(final byte value) {
		writeBuf().put(value);
		incWritePos(1);
	}

	@Override
	public void write(final byte[] bytes) {
		write(bytes, 0, bytes.length);
	}

	@Override
	public void write(final byte[] bytes, final int off, final int len) {
		// Growth happens once up front; the loop then copies chunks no larger than the room left
		// in the current segment, e.g. 10 bytes with 4 left in a segment go as 4 then 6.
		checkCapacity(len);
		int _off = off;
		int _len = len;
		while (_len > 0) {
			final ByteBuffer buffer = writeBuf();
			int n;
			if ((n = buffer.remaining()) > _len) {
				n = _len;
			}
			buffer.put(bytes, _off, n);
			_off += n;
			_len -= n;
			incWritePos(n);
		}
	}

	@Override
	public void write(final ByteBuffer buffer) {
		int remain = buffer.remaining();
		checkCapacity(remain);
		while (remain > 0) {
			final ByteBuffer _bu = writeBuf();
			int n;
			if ((n = _bu.remaining()) > remain) {
				n = remain;
			}
			// Narrows the source limit so put copies only what fits in the segment; after the last
			// chunk the limit is back at its original value because the chunks add up to the
			// starting remaining count.
			buffer.limit(buffer.position() + n);
			_bu.put(buffer);
			remain -= n;
			incWritePos(n);
		}
	}

	@Override
	public void writeBoolean(final boolean value) {
		checkCapacity(1);
		writeByteUnchecked(value ? B_TURE : B_FALSE);
	}

	@Override
	public void writeByte(final int value) {
		checkCapacity(1);
		writeByteUnchecked((byte) value);
	}

	@Override
	public void writeShort(final int value) {
		checkCapacity(2);
		// With fewer than 2 bytes left in this segment the value is split across segments high
		// byte first; otherwise one putShort writes it.
		ByteBuffer buffer = writeBuf();
		if (buffer.remaining() < 2) {
			writeByteUnchecked((byte) (0xff & (value >>> 8)));
			writeByteUnchecked((byte) (0xff & value));
		} else {
			buffer.putShort((short) value);
			incWritePos(2);
		}
	}

	@Override
	public void writeInt(final int value) {
		checkCapacity(4);
		ByteBuffer buffer = writeBuf();
		// Same split as writeShort, four bytes most significant first, when the value would cross
		// into the next segment.
		if (buffer.remaining() < 4) {
			writeByteUnchecked((byte) (0xff & (value >>> 24)));
			writeByteUnchecked((byte) (0xff & (value >>> 16)));
			writeByteUnchecked((byte) (0xff & (value >>> 8)));
			writeByteUnchecked((byte) (0xff & value));
		} else {
			buffer.putInt(value);
			incWritePos(4);
		}
	}

	@Override
	public void writeLong(final long value) {
		checkCapacity(8);
		ByteBuffer buffer = writeBuf();
		// Eight bytes most significant first when the value would cross a segment boundary.
		if (buffer.remaining() < 8) {
			writeByteUnchecked((byte) (0xff & (value >>> 56)));
			writeByteUnchecked((byte) (0xff & (value >>> 48)));
			writeByteUnchecked((byte) (0xff & (value >>> 40)));
			writeByteUnchecked((byte) (0xff & (value >>> 32)));
			writeByteUnchecked((byte) (0xff & (value >>> 24)));
			writeByteUnchecked((byte) (0xff & (value >>> 16)));
			writeByteUnchecked((byte) (0xff & (value >>> 8)));
			writeByteUnchecked((byte) (0xff & value));
		} else {
			buffer.putLong(value);
			incWritePos(8);
		}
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
		// Stores the raw bit pattern, so NaN payloads survive the round trip through readFloat.
		this.writeInt(Float.floatToRawIntBits(value));
	}

	@Override
	public void writeDouble(final double value) {
		this.writeLong(Double.doubleToRawLongBits(value));
	}

	// --------------------------------------------------------------

	private void checkRemain(final int count) {
		// Compares absolute positions, so the check spans all segments, and it throws instead of
		// allowing a short read.
		if (readPos + count > writePos) {
			throw new RuntimeException("buf is not enough.");
		}
	}
	
	/** 获取当前读取缓冲区 */
	private ByteBuffer readBuf() {
		ByteBuffer buffer = bufs.get(readIdx);
		// On the segment the writer is in, the limit is writeCPos so bytes past the written end
		// are not exposed.
		if (readIdx == writeIdx) {
			buffer.limit(writeCPos).position(readCPos);
		} else {
			buffer.clear().position(readCPos);
			// The read offset sits at the end of this segment, so reading moves to the start of
			// the next one and caps it at writeCPos if the writer is there.
			if (buffer.hasRemaining() == false) {
				readCPos = 0;
				buffer = bufs.get(++readIdx);
				buffer.clear();
				if (readIdx == writeIdx) {
					buffer.limit(writeCPos);
				}
			}
		}
		return buffer;
	}

	/** 读取处理的位置处理 */
	private void incReadPos(final int n) {
		readCPos += n;
		readPos += n;
	}

	private byte readByteUnchecked() {
		final byte value = readBuf().get();
		incReadPos(1);
		return value;
	}

	@Override
	public void readFully(final byte[] bytes) {
		readFully(bytes, 0, bytes.length);
	}

	@Override
	public void readFully(final ByteBuffer buffer) {
		// Fails before reading anything when fewer bytes are stored than the target has room for,
		// so read then fills it completely.
		checkRemain(buffer.remaining());
		read(buffer);
	}

	@Override
	public void readFully(final byte[] bytes, final int off, final int len) {
		checkRemain(len);
		read(bytes, off, len);
	}

	@Override
	public int read(final byte[] bytes) {
		return read(bytes, 0, bytes.length);
	}

	@Override
	public int read(final byte[] bytes, final int off, final int len) {
		// Returns 0 for an empty request and -1 only when no byte was available; otherwise it
		// copies across segments until len bytes are read or the written end is reached.
		if (len < 1) {
			return 0;
		}
		int n = 0;
		int _off = off;
		int _len = len;
		while (_len > 0 && readPos < writePos) {
			final ByteBuffer buffer = readBuf();
			int rem;
			if ((rem = buffer.remaining()) > _len) {
				rem = _len;
			}
			buffer.get(bytes, _off, rem);
			_len -= rem;
			_off += rem;
			n += rem;
			incReadPos(rem);
		}
		return n == 0 ? -1 : n;
	}

	@Override
	public int read(final ByteBuffer buffer) {
		int remain = buffer.remaining();
		if (remain < 1) {
			return 0;
		}
		int n = 0;
		while (remain > 0 && readPos < writePos) {
			final ByteBuffer _bu = readBuf();
			int rem;
			// Shrinks the segment's limit so put does not overflow the target buffer.
			if ((rem = _bu.remaining()) > remain) {
				rem = remain;
				_bu.limit(_bu.position() + rem);
			}
			buffer.put(_bu);
			remain -= rem;
			n += rem;
			incReadPos(rem);
		}
		return n == 0 ? -1 : n;
	}

	@Override
	public boolean readBoolean() {
		checkRemain(1);
		// Any byte other than B_FALSE reads as true.
		return readByteUnchecked() != B_FALSE;
	}

	@Override
	public byte readByte() {
		checkRemain(1);
		return readByteUnchecked();
	}

	@Override
	public int readUnsignedByte() {
		return 0xff & readByte();
	}

	@Override
	public short readShort() {
		checkRemain(2);
		final ByteBuffer buffer = readBuf();
		// Fewer than 2 bytes in this segment means the value spans two segments; the bytes are
		// joined high first, matching writeShort's split path.
		if (buffer.remaining() < 2) {
			return (short) ((readByteUnchecked() << 8) | (0xff & readByteUnchecked()));
		} else {
			incReadPos(2);
			return buffer.getShort();
		}
	}

	@Override
	public int readUnsignedShort() {
		return 0xffff & readShort();
	}

	@Override
	public int readInt() {
		checkRemain(4);
		final ByteBuffer buffer = readBuf();
		// The slow path joins four bytes most significant first; only the first byte keeps its
		// sign, the rest are masked to 0 to 255.
		if (buffer.remaining() < 4) {
			return (((((readByteUnchecked() << 8)) | (0xff & readByteUnchecked())) << 8)
					| (0xff & readByteUnchecked())) << 8
					| (0xff & readByteUnchecked());
		} else {
			incReadPos(4);
			return buffer.getInt();
		}
	}

	@Override
	public long readLong() {
		checkRemain(8);
		final ByteBuffer buffer = readBuf();
		if (buffer.remaining() < 8) {
			// The first byte is widened to long before shifting so the upper 32 bits are not lost.
			return ((((((((long) readByteUnchecked() << 8
					| (0xff & readByteUnchecked())) << 8
					| (0xff & readByteUnchecked())) << 8
					| (0xff & readByteUnchecked())) << 8
					| (0xff & readByteUnchecked())) << 8
					| (0xff & readByteUnchecked())) << 8
					| (0xff & readByteUnchecked())) << 8
					| (0xff & readByteUnchecked()));
		} else {
			incReadPos(8);
			return buffer.getLong();
		}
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

	// --------------------------------------------------------------

	@Override
	public int remain() {
		return writePos - readPos;
	}

	@Override
	public int markWritePos() {
		maskWIdx = writeIdx;
		maskWCPos = writeCPos;
		return maskWPos = writePos;
	}

	@Override
	public int writePos() {
		return this.writePos;
	}

	@Override
	public int resetWriteMark() {
		// Restores all three write coordinates and returns the write position that was discarded.
		writeIdx = maskWIdx;
		writeCPos = maskWCPos;
		final int i = writePos;
		writePos = maskWPos;
		return i;
	}

	@Override
	public int writePos(final int writePos) {
		final int oldWritePos = this.writePos;
		this.writePos = writePos;
		// Walks segment capacities to turn the absolute position into segment index and offset;
		// e.g. with two 64-byte segments, 100 gives segment 1 offset 36, while 64 gives segment 0
		// offset 64, which writeBuf later moves on to segment 1 offset 0.
		int pos = writePos;
		final AutoArray<ByteBuffer> bufs = this.bufs;
		for (int i = 0, l = bufs.length(); i < l; i++) {
			final ByteBuffer bu = bufs.get(i);
			final int cap = bu.capacity();
			if (pos <= cap) {
				writeIdx = i;
				writeCPos = pos;
				break;
			} else {
				pos -= cap;
			}
		}
		return oldWritePos;
	}

	@Override
	public int markReadPos() {
		maskRIdx = readIdx;
		maskRCPos = readCPos;
		return maskRPos = readPos;
	}

	@Override
	public int readPos() {
		return this.readPos;
	}

	@Override
	public int resetReadMark() {
		readIdx = maskRIdx;
		readCPos = maskRCPos;
		final int i = readPos;
		readPos = maskRPos;
		return i;
	}

	@Override
	public int readPos(final int readPos) {
		final int oldReadPos = this.readPos;
		this.readPos = readPos;
		// Same mapping as writePos(int), applied to the read coordinates.
		int pos = readPos;
		final AutoArray<ByteBuffer> bufs = this.bufs;
		for (int i = 0, l = bufs.length(); i < l; i++) {
			final ByteBuffer bu = bufs.get(i);
			final int cap = bu.capacity();
			if (pos <= cap) {
				readIdx = i;
				readCPos = pos;
				break;
			} else {
				pos -= cap;
			}
		}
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
		// Resets positions and marks but keeps every segment, so the capacity is reused rather
		// than released.
		readIdx = 0;
		readPos = 0;
		readCPos = 0;
		maskRIdx = 0;
		maskRPos = 0;
		maskRCPos = 0;
		writeIdx = 0;
		writePos = 0;
		writeCPos = 0;
		maskWIdx = 0;
		maskWPos = 0;
		maskWCPos = 0;
	}

	@Override
	public int capacity() {
		return capacity;
	}

	/** 缓冲区集合 */
	@Override
	public AutoArray<ByteBuffer> buf() {
		// Returns the live segment list; each segment's position and limit are whatever the last
		// operation left.
		return bufs;
	}

	@Override
	public byte[] toArray() {
		// Copies the unread bytes without moving readPos, through an enumerator that starts at the
		// current read coordinates.
		final byte[] bytes = new byte[remain()];
		int off = 0;
		final BufEnumerator bufEnum = new BufEnumerator(this);
		while (bufEnum.hasMoreElements()) {
			final ByteBuffer buffer = bufEnum.nextBuffer();
			final int n = buffer.remaining();
			buffer.get(bytes, off, n);
			off += n;
		}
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

	public Enumeration<ByteBuffer> enumrationFlip() {
		// Each element is a read-only view of one segment's unread window.
		return new BufEnumerator(this);
	}

	/**
	 * Works from a snapshot of the read coordinates and the unread count, so later reads do not
	 * affect it, but it shares and repositions the segment objects themselves.
	 */
	private static final class BufEnumerator implements Enumeration<ByteBuffer> {

		protected final AutoArray<ByteBuffer> bufs;
		protected int remain;
		protected int readIdx;
		protected int readCPos;

		public BufEnumerator(MultiBufArray array) {
			bufs = array.bufs;
			remain = array.remain();
			readIdx = array.readIdx;
			readCPos = array.readCPos;
		}

		@Override
		public boolean hasMoreElements() {
			return remain > 0;
		}

		@Override
		public ByteBuffer nextElement() {
			return nextBuffer().asReadOnlyBuffer();
		}

		public ByteBuffer nextBuffer() {
			final ByteBuffer buffer = bufs.get(readIdx++);
			// Only the first segment starts at the snapshot offset and later ones start at 0; the
			// limit is cut at the unread count, e.g. 10 bytes left in a 64-byte segment gives
			// limit readCPos + 10, and a segment whose offset is at its end yields an empty
			// window.
			buffer.clear().position(readCPos);
			if (buffer.remaining() > remain) {
				buffer.limit(readCPos + remain);
			}
			remain -= buffer.remaining();
			readCPos = 0;
			return buffer;
		}
	}
}
