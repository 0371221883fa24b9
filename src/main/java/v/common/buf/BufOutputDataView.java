/*
 * Declares writes of raw bytes and typed primitives, mirroring the reads in BufInputDataView.
 */
package v.common.buf;

import java.nio.ByteBuffer;

public interface BufOutputDataView {

	public abstract void write(final byte bytes[]);

	public abstract void write(final byte bytes[], final int off, final int len);

	public abstract void write(final ByteBuffer buffer);

	public abstract void writeBoolean(final boolean value);

	/**
	 * Takes an int even though it writes a byte, and writeShort does likewise, so narrowing the
	 * value is left to each implementation.
	 */
	public abstract void writeByte(final int value);

	public abstract void writeShort(final int value);

	public abstract void writeInt(final int value);

	public abstract void writeLong(final long value);

	public abstract void writeNumber(final int value);

	public abstract void writeNumber(final long value);

	public abstract void writeFloat(final float value);

	public abstract void writeDouble(final double value);

}
