package v.common.coder;

import static org.junit.Assert.assertEquals;

import java.net.URLEncoder;

import org.junit.Test;

public class UrlCoderTest {

	@Test
	public void encodesAsUrlEncoderAndRoundTrips() throws Exception {
		String text = "a b+c&d=中文*_-.~!/😀é";
		assertEquals(URLEncoder.encode(text, "UTF-8"), UrlCoder.encode(text).toString());
		assertEquals(text, UrlCoder.decode(UrlCoder.encode(text).toString()).toString());
	}

	@Test
	public void decodesUpperAndLowerCaseEscapes() {
		assertEquals("中x中 ", UrlCoder.decode("%e4%b8%adx%E4%B8%AD+").toString());
	}
}
