package v.common.coder;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HashCoderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void knownDigests() throws Exception {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Coder.md5Str("abc"));
		MessageDigestCoder sha256 = new MessageDigestCoder(MessageDigestCoder.SHA_256);
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", sha256.hashHex("abc"));
		assertEquals(sha256.hashHex("abc"), sha256.hashHex(ByteBuffer.wrap("abc".getBytes(StandardCharsets.UTF_8))));

		HMacCoder hmac = new HMacCoder(HMacCoder.HMAC_SHA_256, "key".getBytes(StandardCharsets.UTF_8));
		assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8",
				hmac.hashHex("The quick brown fox jumps over the lazy dog"));

		File file = tmp.newFile();
		Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Coder.md5FileStr(file));
		assertEquals(hmac.hashHex("abc"), hmac.hashFileHex(file));
	}

	@Test
	public void signSortsKeysAndSkipsEmptyValues() {
		Map<String, Object> params = new HashMap<>();
		params.put("b", 2);
		params.put("a", "1");
		params.put("c", "");
		params.put("d", null);
		assertEquals(Md5Coder.md5Str("a=1&b=2"), Md5Coder.md5.signHex(params));
	}
}
