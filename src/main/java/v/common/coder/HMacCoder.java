/*
 * Computes HMACs over byte ranges, buffers and whole files with one keyed Mac per thread, held by
 * the nested ThreadLocal whose get() resets the Mac before handing it out. Each hash method feeds
 * that Mac with update and finishes with doFinal, so calls on different threads never share Mac
 * state.
 */
package v.common.coder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC变长消息摘要编码
 */
public final class HMacCoder extends HashAbsCoder {
	public static final String HMAC_MD5 = "HmacMD5";
	public static final String HMAC_SHA_1 = "HmacSHA1";
	public static final String HMAC_SHA_256 = "HmacSHA256";
	protected final HMacThreadLocal hmacs;

	/**
	 * The key is wrapped into a SecretKeySpec at construction, while each Mac is only created and
	 * initialised on its thread's first use.
	 */
	public HMacCoder(String coder, byte[] key) {
		hmacs = new HMacThreadLocal(coder, key);
	}

	public Mac getMac() {
		return hmacs.get();
	}

	@Override
	public byte[] hash(byte[] data, int off, int len) {
		Mac coder = hmacs.get();
		coder.update(data, off, len);
		return coder.doFinal();
	}

	@Override
	public byte[] hash(ByteBuffer buffer) {
		final int pos = buffer.position();
		try {
			Mac coder = hmacs.get();
			coder.update(buffer);
			return coder.doFinal();
		} finally {
			// update consumes the buffer up to its limit; restoring the position leaves the
			// caller's buffer readable again.
			buffer.position(pos);
		}
	}

	@Override
	public byte[] hashFile(File file) throws IOException {
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			Mac digest = hmacs.get();
			FileChannel fcIn = in.getChannel();
			// The whole file is mapped read-only and fed in one update, from offset 0 to the
			// channel's size.
			digest.update(fcIn.map(FileChannel.MapMode.READ_ONLY, 0, fcIn.size()));
			fcIn.close();
			return digest.doFinal();
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	public static final Mac createHMac(String coder, SecretKeySpec key) {
		try {
			Mac hm = Mac.getInstance(coder);
			hm.init(key);
			return hm;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * HMAC lock free ThreadLocal
	 */
	private static final class HMacThreadLocal extends ThreadLocal<Mac> {
		protected final String coder;// HMAC算法类型
		protected final SecretKeySpec keySpec;// 密钥

		public HMacThreadLocal(String coder, byte[] key) {
			this.coder = coder;
			this.keySpec = new SecretKeySpec(key, coder);
		}

		@Override
		public Mac get() {
			Mac hMac = super.get();
			hMac.reset();
			return hMac;
		}

		@Override
		protected Mac initialValue() {
			return createHMac(coder, keySpec);
		}

	}
}
