/*
 * Declares reads of raw bytes and typed primitives from a buffered source, the counterpart of the
 * writes in BufOutputDataView.
 */
package v.common.buf;

import java.nio.ByteBuffer;

public interface BufInputDataView {
	
	public abstract void readFully(final ByteBuffer buffer);
	
	public abstract void readFully(final byte bytes[]);

	public abstract void readFully(final byte bytes[], final int off, final int len);

	public abstract int read(final byte bytes[]);

	/**
	 * Unlike readFully, the read variants return an int to the caller.
	 */
	public abstract int read(final byte bytes[], final int off, final int len);

	public abstract int read(final ByteBuffer buffer);

	public abstract boolean readBoolean();

	public abstract byte readByte();

	public abstract int readUnsignedByte();

	public abstract short readShort();

	public abstract int readUnsignedShort();

	public abstract int readInt();

	public abstract long readLong();

	/**
	 * Returns a long while readNumberInt returns an int, matching the int and long writeNumber
	 * overloads on the output side.
	 */
	public abstract long readNumber();

	public abstract int readNumberInt();

	public abstract float readFloat();

	public abstract double readDouble();

}
