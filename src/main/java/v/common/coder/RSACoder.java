/*
 * Wraps an RSA public key and an optional private key, each paired with encrypt and decrypt Cipher
 * holders, so callers can encrypt or decrypt a whole byte array in one doFinal call. The build
 * methods parse Base64 key text, or a PEM-style stream, into keys and pass them to the
 * constructor, which fixes one padding scheme for all four holders.
 */
package v.common.coder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import v.common.io.BytesOutputStream;

/**
 * RSA公钥/私钥 加密/解密
 */
public class RSACoder {

	/** RSA padding */
	public static enum RSAType {
		/**
		 * Each constant carries the full transformation string handed to CipherThreadLocal; the
		 * two-argument constructor picks PKCS1Padding.
		 */
		PKCS1Padding("RSA/ECB/PKCS1Padding"), OAEPWithSHA1AndMGF1Padding("RSA/ECB/OAEPWithSHA-1AndMGF1Padding"), OAEPWithSHA256AndMGF1Padding("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
		public final String coder;

		private RSAType(String coder) {
			this.coder = coder;
		}
	}

	public static final RSACoder build(String key, boolean isUsePublicKey) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		// The key text is Base64 of the DER bytes: X.509 SubjectPublicKeyInfo for a public key,
		// PKCS#8 for a private key.
		BytesOutputStream out = Base64Coder.decode(key);
		KeyFactory keyFac = KeyFactory.getInstance("RSA");
		if (isUsePublicKey) {// public key
			return new RSACoder(keyFac.generatePublic(new X509EncodedKeySpec(out.toByteArray())), null);
		} else {
			// private key
			RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) keyFac.generatePrivate(new PKCS8EncodedKeySpec(out.toByteArray()));
			// Rebuilds the public key from the CRT private key's modulus and public exponent, so a
			// private key alone yields a coder holding both keys.
			PublicKey publicKey = keyFac.generatePublic(new RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPublicExponent()));
			return new RSACoder(publicKey, privateKey);
		}
	}

	public static final RSACoder build(InputStream in) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder keyBuf = new StringBuilder(4096);
		boolean isPublic = false;
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			if (line.startsWith("--")) {
				// Each dashed armor line decides the key type, and the last one read wins; with
				// '-----BEGIN PUBLIC KEY-----' both the BEGIN and END lines say PUBLIC, so the
				// body is parsed as X.509, otherwise as PKCS#8.
				isPublic = line.contains("PUBLIC") || line.contains("public");
			} else {
				// Body lines are joined without line breaks into one Base64 string.
				keyBuf.append(line);
			}
		}
		// Closing the reader also closes the caller's stream.
		reader.close();
		return build(keyBuf.toString(), isPublic);
	}

	/** 公钥 */
	protected final PublicKey publicKey;
	/** 私钥 */
	protected final PrivateKey privateKey;

	/** 公钥 加密器 */
	protected final CipherThreadLocal pubEncoderTL;
	/** 公钥 解密器 */
	protected final CipherThreadLocal pubDecoderTL;
	/** 私钥 加密器 */
	protected final CipherThreadLocal priEncoderTL;
	/** 私钥 解密器 */
	protected final CipherThreadLocal priDecoderTL;

	public RSACoder(final PublicKey publicKey, final PrivateKey privateKey) {
		this(RSAType.PKCS1Padding, publicKey, privateKey);
	}

	public RSACoder(RSAType type, final PublicKey publicKey, final PrivateKey privateKey) {
		this.publicKey = publicKey;
		this.privateKey = privateKey;
		this.pubEncoderTL = new CipherThreadLocal(type.coder, Cipher.ENCRYPT_MODE, null, publicKey);
		this.pubDecoderTL = new CipherThreadLocal(type.coder, Cipher.DECRYPT_MODE, null, publicKey);
		// Without a private key the private-side holders stay null, so priEncode, priDecode,
		// getPriEncoder and getPriDecoder need a coder that has one.
		if (privateKey == null) {
			this.priEncoderTL = null;
			this.priDecoderTL = null;
		} else {
			this.priEncoderTL = new CipherThreadLocal(type.coder, Cipher.ENCRYPT_MODE, null, privateKey);
			this.priDecoderTL = new CipherThreadLocal(type.coder, Cipher.DECRYPT_MODE, null, privateKey);
		}
	}

	/** 是否设置了私钥 */
	public boolean hasPrivateKey() {
		return privateKey != null;
	}

	/** 公钥对象 */
	public PublicKey getPublicKey() {
		return publicKey;
	}

	/** 私钥对象 */
	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	/** 公钥 加密 Cipher */
	public Cipher getPubEncoder() {
		return pubEncoderTL.get();
	}

	/** 公钥 解密 Cipher */
	public Cipher getPubDecoder() {
		return pubDecoderTL.get();
	}

	/** 私钥 加密 Cipher */
	public Cipher getPriEncoder() {
		return priEncoderTL.get();
	}

	/** 私钥 解密 Cipher */
	public Cipher getPriDecoder() {
		return priDecoderTL.get();
	}

	/** 公钥加密 */
	public byte[] pubEncode(final byte[] plainBytes) {
		try {
			return pubEncoderTL.get().doFinal(plainBytes);
		} catch (Exception e) {
			// Cipher failures, such as bad padding or input too long for the key size, are
			// rethrown unchecked inside a RuntimeException.
			throw new RuntimeException(e);
		}
	}

	/** 公钥解密 */
	public byte[] pubDecode(final byte[] encryptedBytes) {
		try {
			return pubDecoderTL.get().doFinal(encryptedBytes);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** 私钥加密 */
	public byte[] priEncode(final byte[] plainBytes) {
		try {
			return priEncoderTL.get().doFinal(plainBytes);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** 私钥解密 */
	public byte[] priDecode(final byte[] encryptedBytes) {
		try {
			return priDecoderTL.get().doFinal(encryptedBytes);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
