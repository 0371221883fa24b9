/*
 * Decodes Base64 text into a BytesOutputStream whose capacity is exactly the decoded length.
 */
package v.common.coder;

import java.util.Base64;

import v.common.io.BytesOutputStream;

/**
 * Base64解码
 */
public final class Base64Coder {

	/** 解码，允许换行（如PEM文本） */
	public static final BytesOutputStream decode(String str) {
		// The MIME decoder skips line separators and other characters outside the Base64 alphabet,
		// so wrapped PEM bodies decode.
		byte[] bytes = Base64.getMimeDecoder().decode(str);
		BytesOutputStream out = new BytesOutputStream(bytes.length);
		out.write(bytes);
		return out;
	}

}
