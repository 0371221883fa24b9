package v.common.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HexHelperTest {

	@Test
	public void roundTripAndBothCases() {
		byte[] bytes = { 0, 1, 0x1a, (byte) 0xab, (byte) 0xff, 0x7f, (byte) 0x80 };
		String hex = HexHelper.toHex(bytes);
		assertEquals("00011aabff7f80", hex);
		assertArrayEquals(bytes, HexHelper.toBytes(hex));
		assertArrayEquals(bytes, HexHelper.toBytes(hex.toUpperCase()));
		assertArrayEquals(new byte[] { 0x1a }, HexHelper.toBytes("1a"));
		assertArrayEquals(new byte[] { (byte) 0xcd }, HexHelper.toBytes("xCDx".toCharArray(), 1, 2));
		for (char c = 'a'; c <= 'f'; c++) {
			assertEquals(Integer.parseInt("" + c + c, 16), 0xff & HexHelper.toByte(c, Character.toUpperCase(c)));
		}
	}
}
