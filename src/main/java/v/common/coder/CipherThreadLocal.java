/*
 * Gives each thread its own Cipher, built lazily on that thread's first get() from the stored
 * transformation name, mode, key and optional parameter spec, so one instance can be shared across
 * threads without locking.
 */
package v.common.coder;

import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;

final class CipherThreadLocal extends ThreadLocal<Cipher> {
	protected final String coder;
	protected final int mode;
	protected final AlgorithmParameterSpec ivSpec;
	protected final Key keySpec;

	public CipherThreadLocal(String coder, int mode, AlgorithmParameterSpec ivSpec, Key keySpec) {
		this.coder = coder;
		this.mode = mode;
		this.ivSpec = ivSpec;
		this.keySpec = keySpec;
	}

	@Override
	protected Cipher initialValue() {
		return createCipher(coder, mode, keySpec, ivSpec);
	}

	public static final Cipher createCipher(String coder, int mode, Key key, AlgorithmParameterSpec ivSpec) {
		try {
			Cipher cipher = Cipher.getInstance(coder);
			// A null spec selects the two-argument init, for transformations that take no IV.
			if (ivSpec == null) {
				cipher.init(mode, key);
			} else {
				cipher.init(mode, key, ivSpec);
			}
			return cipher;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
