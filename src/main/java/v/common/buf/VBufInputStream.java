/*
 * Adapts a VBuf to InputStream: single-byte reads return -1 once nothing remains, bulk reads go
 * straight to the buffer, and available() reports the bytes remaining.
 */
package v.common.buf;

import java.io.InputStream;

/**
 * 从{@link VBuf}读取数据的输入流
 */
public class VBufInputStream extends InputStream {

	protected final VBuf buf;

	public VBufInputStream(VBuf buf) {
		this.buf = buf;
	}

	@Override
	public int read() {
		// Bytes come back unsigned, 0 to 255, so the value can never collide with the -1 end
		// marker.
		return buf.remain() > 0 ? buf.readUnsignedByte() : -1;
	}

	@Override
	public int read(byte[] bytes, int off, int len) {
		return buf.read(bytes, off, len);
	}

	@Override
	public int available() {
		return buf.remain();
	}

}
