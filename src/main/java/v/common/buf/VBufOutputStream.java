/*
 * Adapts a VBuf to OutputStream, passing single bytes and byte ranges straight to the buffer's
 * write methods.
 */
package v.common.buf;

import java.io.OutputStream;

/**
 * 向{@link VBuf}写入数据的输出流
 */
public class VBufOutputStream extends OutputStream {

	protected final VBuf buf;

	public VBufOutputStream(VBuf buf) {
		this.buf = buf;
	}

	@Override
	public void write(int b) {
		buf.writeByte(b);
	}

	@Override
	public void write(byte[] bytes, int off, int len) {
		buf.write(bytes, off, len);
	}

}
