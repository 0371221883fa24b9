package v.common.io;

import java.io.OutputStream;

/**
 * Discard any data write to it.
 * <p>
 * this can be supply for {@link #write(byte[], int, int)} 
 * while instead of transform to byte array.
 */
public final class DiscardOutputStream extends OutputStream {

	public static final DiscardOutputStream INSTANCE = new DiscardOutputStream();

	private DiscardOutputStream() {
	}

	@Override
	public void write(int b) {
	}

	@Override
	public void write(byte b[]) {
	}

	@Override
	public void write(byte b[], int off, int len) {
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}

}
