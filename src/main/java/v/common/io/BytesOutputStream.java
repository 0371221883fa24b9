package v.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A simple way to write bytes data in,
 * Simple encapsulation of array transformation and copy,
 * Data type conversion containing memory (data) format.
 */
public class BytesOutputStream extends OutputStream {

	private static final byte[] EMPTY = new byte[0];

	/**
	 * The step by which the buffer grows.
	 */
	protected final int incSize;
	/**
	 * The buffer where data is stored.
	 */
	protected byte[] buf;

	/**
	 * The number of valid bytes in the buffer.
	 */
	protected int count;

	/**
	 * Creates a new byte array output stream. The buffer capacity is
	 * initially 32 bytes, though its size increases if necessary.
	 */
	public BytesOutputStream() {
		this(32);
	}

	/**
	 * Creates a new byte array output stream, with a buffer capacity of
	 * the specified size, in bytes.
	 *
	 * @param size the initial size.
	 */
	public BytesOutputStream(int size) {
		this(size, 32);
	}

	/**
	 * Creates a new byte array output stream, with a buffer capacity of
	 * the specified size, in bytes.
	 *
	 * @param size    the initial size.
	 * @param incSize the increment size.
	 */
	public BytesOutputStream(int size, int incSize) {
		this.buf = size > 0 ? new byte[size] : EMPTY;
		this.incSize = incSize > 4 ? incSize : 4;
	}

	/**
	 * Increases the capacity, if necessary, to ensure that it can hold
	 * at least the number of elements specified by the minimum
	 * capacity argument.
	 *
	 * @param minCapacity the desired minimum capacity.
	 */
	public void ensureCapacity(int minCapacity) {
		if (minCapacity > buf.length) {
			int newCapacity = minCapacity / incSize * incSize;
			if (newCapacity <= minCapacity) {
				newCapacity += incSize;
			}
			buf = Arrays.copyOf(buf, newCapacity);
		}
	}

	/**
	 * Writes the specified byte to this byte array output stream.
	 *
	 * @param b the byte to be written.
	 */
	public BytesOutputStream writeByte(int b) {
		write(b);
		return this;
	}

	/**
	 * Writes the specified short to this byte array output stream.
	 *
	 * @param s the short to be written.
	 */
	public BytesOutputStream writeShort(int s) {
		ensureCapacity(count + 2);
		buf[count++] = (byte) (0xff & (s >>> 8));
		buf[count++] = (byte) (0xff & s);
		return this;
	}

	/**
	 * Writes the specified int to this byte array output stream.
	 *
	 * @param i the int to be written.
	 */
	public BytesOutputStream writeInt(int i) {
		ensureCapacity(count + 4);
		buf[count++] = (byte) (0xff & (i >>> 24));
		buf[count++] = (byte) (0xff & (i >>> 16));
		buf[count++] = (byte) (0xff & (i >>> 8));
		buf[count++] = (byte) (0xff & (i));
		return this;
	}

	/**
	 * Writes the specified long to this byte array output stream.
	 *
	 * @param l the long to be written.
	 */
	public BytesOutputStream writeLong(long l) {
		ensureCapacity(count + 8);
		buf[count++] = (byte) (0xff & (l >>> 56));
		buf[count++] = (byte) (0xff & (l >>> 48));
		buf[count++] = (byte) (0xff & (l >>> 40));
		buf[count++] = (byte) (0xff & (l >>> 32));

		buf[count++] = (byte) (0xff & (l >>> 24));
		buf[count++] = (byte) (0xff & (l >>> 16));
		buf[count++] = (byte) (0xff & (l >>> 8));
		buf[count++] = (byte) (0xff & (l));
		return this;
	}

	public BytesOutputStream writeFloat(float v) {
		return writeInt(Float.floatToRawIntBits(v));
	}

	public BytesOutputStream writeDouble(double v) {
		return writeLong(Double.doubleToRawLongBits(v));
	}

	/**
	 * Writes the specified byte to this byte array output stream.
	 *
	 * @param b the byte to be written.
	 */
	@Override
	public void write(int b) {
		ensureCapacity(count + 1);
		buf[count++] = (byte) b;
	}

	/**
	 * Writes all bytes from the specified byte array to this byte array output stream.
	 *
	 * @param b the data.
	 */
	@Override
	public void write(byte b[]) {
		write(b, 0, b.length);
	}

	/**
	 * Writes <code>len</code> bytes from the specified byte array
	 * starting at offset <code>off</code> to this byte array output stream.
	 *
	 * @param b   the data.
	 * @param off the start offset in the data.
	 * @param len the number of bytes to write.
	 */
	@Override
	public void write(byte b[], int off, int len) {
		ensureCapacity(count + len);
		System.arraycopy(b, off, buf, count, len);
		count += len;
	}

	/**
	 * Reads the given input stream to its end and appends all of its
	 * bytes to this byte array output stream.
	 *
	 * @param input the input stream to read the data from.
	 * @throws IOException if an I/O error occurs.
	 */
	public void write(InputStream input) throws IOException {
		int size = 256;
		for (;;) {
			ensureCapacity(count + size);
			int len = input.read(buf, count, size);
			if (len == -1) {
				return;
			}
			count += len;
		}
	}

	/**
	 * Writes the complete contents of this byte array output stream to
	 * the specified output stream argument, as if by calling the output
	 * stream's write method using <code>out.write(buf, 0, count)</code>.
	 *
	 * @param out the output stream to which to write the data.
	 * @throws IOException if an I/O error occurs.
	 */
	public void writeTo(OutputStream out) throws IOException {
		out.write(buf, 0, count);
	}

	/**
	 * Resets the <code>count</code> field of this byte array output
	 * stream to zero, so that all currently accumulated output in the
	 * output stream is discarded. The output stream can be used again,
	 * reusing the already allocated buffer space.
	 *
	 * @see java.io.ByteArrayOutputStream#count
	 */
	public void reset() {
		count = 0;
	}

	/**
	 * Creates a newly allocated byte array. Its size is the current
	 * size of this output stream and the valid contents of the buffer
	 * have been copied into it.
	 *
	 * @return the current contents of this output stream, as a byte array.
	 * @see java.io.ByteArrayOutputStream#size()
	 */
	public byte[] toByteArray() {
		return Arrays.copyOf(buf, count);
	}

	/**
	 * Returns the current size of the buffer.
	 *
	 * @return the value of the <code>count</code> field, which is the number of valid
	 * bytes in this output stream.
	 * @see java.io.ByteArrayOutputStream#count
	 */
	public int size() {
		return count;
	}

	/**
	 * Converts the buffer's contents into a string by decoding the bytes using
	 * the platform's default character set. The length of the new <tt>String</tt>
	 * is a function of the character set, and hence may not be equal to the
	 * size of the buffer.
	 *
	 * @return String decoded from the buffer's contents.
	 */
	@Override
	public String toString() {
		return new String(buf, 0, count);
	}

	/**
	 * Closing this stream has no effect. The methods in
	 * this class can be called after the stream has been closed without
	 * generating an <tt>IOException</tt>.
	 */
	@Override
	public void close() {
	}

	public byte[] buf() {
		return buf;
	}

	@Override
	public void flush() {
	}

	public BytesInputStream toInput() {
		return new BytesInputStream(this.buf, 0, this.count);
	}

}
