/*
 * Computes plain message digests with one MessageDigest per thread, created from the stored
 * algorithm name by the nested ThreadLocal and reset on every get(). Each hash method fetches that
 * digest, feeds it the input and calls digest(). As a result, threads never share digest state,
 * and leftover input from an earlier failed call is discarded.
 */
package v.common.coder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 消息摘要编码
 */
public final class MessageDigestCoder extends HashAbsCoder {
	public static final String MD5 = "MD5";
	public static final String SHA_1 = "SHA-1";
	public static final String SHA_256 = "SHA-256";
	public static final String SHA_384 = "SHA-384";
	public static final String SHA_512 = "SHA-512";
	protected final String coder;
	protected final MessageDigestTL tl;

	public MessageDigestCoder(String coder) {
		this.coder = coder;
		// The algorithm name is not checked here; an unknown name fails with a RuntimeException on
		// each thread's first get().
		this.tl = new MessageDigestTL(coder);
	}

	/** 获得当前线程的Coder */
	public MessageDigest getCoder() {
		// The returned digest belongs to the calling thread and is reset again by every later
		// get() in that thread.
		return tl.get();
	}

	@Override
	public final byte[] hash(final byte[] data, final int off, final int len) {
		MessageDigest uCoder = tl.get();
		uCoder.update(data, off, len);
		return uCoder.digest();
	}

	@Override
	public byte[] hash(ByteBuffer buffer) {
		// The position is restored in finally so the caller's buffer is not left consumed, even if
		// hashing throws.
		final int pos = buffer.position();
		try {
			MessageDigest uCoder = tl.get();
			uCoder.update(buffer);
			return uCoder.digest();
		} finally {
			buffer.position(pos);
		}
	}

	@Override
	public final byte[] hashFile(File file) throws IOException {
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			MessageDigest digest = tl.get();
			FileChannel fcIn = in.getChannel();
			digest.update(fcIn.map(FileChannel.MapMode.READ_ONLY, 0, fcIn.size()));
			fcIn.close();
			return digest.digest();
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	public static final MessageDigest createDigest(String coder) {
		try {
			return MessageDigest.getInstance(coder);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 单例MessageDigest Lock Free ThreadLocal MessageDigest ref ThreadLocal
	 */
	private static final class MessageDigestTL extends ThreadLocal<MessageDigest> {
		private final String coder;

		public MessageDigestTL(String coder) {
			this.coder = coder;
		}

		@Override
		protected MessageDigest initialValue() {
			return createDigest(coder);
		}

		@Override
		public MessageDigest get() {
			MessageDigest coder = super.get();
			coder.reset();
			return coder;
		}
	}

}
