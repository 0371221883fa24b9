package v.common.coder;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.Test;

public class RSACoderTest {

	@Test
	public void encodeWithOneKeyDecodeWithTheOther() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		String pub = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
		String pri = Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(pair.getPrivate().getEncoded());
		String pem = "-----BEGIN PRIVATE KEY-----\n" + pri + "\n-----END PRIVATE KEY-----\n";

		RSACoder publicOnly = RSACoder.build(pub, true);
		RSACoder full = RSACoder.build(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
		byte[] plain = "secret 秘密".getBytes(StandardCharsets.UTF_8);

		assertArrayEquals(plain, full.priDecode(publicOnly.pubEncode(plain)));
		assertArrayEquals(plain, publicOnly.pubDecode(full.priEncode(plain)));
		assertArrayEquals(plain, RSACoder.build(pri, false).priDecode(full.pubEncode(plain)));
	}
}
