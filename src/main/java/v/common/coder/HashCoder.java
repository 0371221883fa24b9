/*
 * Hashing contract covering raw byte digests of arrays, buffers, strings and files, their hex
 * forms, and sign/signHex, which hash a map of parameters.
 */
package v.common.coder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * 散列编码器
 */
public interface HashCoder {

	byte[] hash(byte[] data);

	byte[] hash(byte[] data, int off, int len);

	byte[] hash(ByteBuffer buffer);

	String hashHex(ByteBuffer buffer);

	byte[] hash(String data);

	String hashHex(byte[] data);

	String hashHex(String data);

	byte[] sign(Map<?, ?> params);

	String signHex(Map<?, ?> params);

	byte[] hashFile(File file) throws IOException;

	String hashFileHex(File file) throws IOException;

}
