/*
 * Forwards every write to the wrapped stream and feeds the same bytes into a MessageDigest, so the
 * digest covers exactly what went out. The result comes from the given or named algorithm,
 * whatever the accessor names say. It is computed on the first getMd5 call and cached, so bytes
 * written after that call do not change what either accessor returns.
 */
package v.common.io;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

import v.common.coder.MessageDigestCoder;
import v.common.helper.HexHelper;

/**
 * Calculate digest value during the process of output data,  
 * and calculate each write data fragment.
 * <p>
 * encapsulate {@link MessageDigest},
 * provide stream output support.
 */
public class DigestOutputStream extends OutputStream {

	protected final OutputStream out;
	protected final MessageDigest digest;
	protected byte[] result;

	public DigestOutputStream(OutputStream out, String algorithm) {
		this(out, MessageDigestCoder.createDigest(algorithm));
	}

	public DigestOutputStream(OutputStream out, MessageDigest digest) {
		this.out = out;
		this.digest = digest;
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		// The cast keeps the low 8 bits, the same byte the wrapped stream writes.
		digest.update((byte) b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		digest.update(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void close() throws IOException {
		out.close();
	}

	/* ---------- The result ---------- */

	public byte[] getMd5() {
		// MessageDigest.digest() resets the digest, so without this cache a second call would hash
		// only the bytes written since the first.
		if (result == null) {
			result = digest.digest();
		}
		return result;
	}

	public String getMd5HexStr() {
		return HexHelper.toHex(getMd5());
	}

}
