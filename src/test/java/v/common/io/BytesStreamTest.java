package v.common.io;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

public class BytesStreamTest {

	@Test
	public void typedValuesReadBackEqual() {
		BytesInputStream in = new BytesOutputStream(2).writeShort(-2).writeInt(-3).writeLong(-5L).writeLong(Long.MIN_VALUE)
				.writeFloat(1.25f).writeDouble(-0.5).writeByte(9).toInput();
		assertEquals(-2, in.readShort());
		assertEquals(-3, in.readInt());
		assertEquals(-5L, in.readLong());
		assertEquals(Long.MIN_VALUE, in.readLong());
		assertEquals(1.25f, in.readFloat(), 0f);
		assertEquals(-0.5, in.readDouble(), 0d);
		assertEquals(9, in.read());
		assertEquals(0, in.available());
		assertEquals(-1, in.read());
		assertEquals(-1, in.read(new byte[4], 0, 4));
	}

	@Test
	public void digestOfWhatWasWritten() throws IOException {
		DigestOutputStream out = new DigestOutputStream(DiscardOutputStream.INSTANCE, "MD5");
		out.write('a');
		out.write("xbcx".getBytes(), 1, 2);
		out.close();
		assertEquals("900150983cd24fb0d6963f7d28e17f72", out.getMd5HexStr());
	}
}
