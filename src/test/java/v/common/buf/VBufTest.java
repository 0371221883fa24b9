package v.common.buf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class VBufTest {

	private static final long[] LONGS = { 0, 1, -1, 63, 64, -64, 8191, 8192, 1L << 40, Long.MAX_VALUE, Long.MIN_VALUE };
	private static final int[] INTS = { 0, 1, -1, 100000, Integer.MAX_VALUE, Integer.MIN_VALUE };

	@Test
	public void typedValuesAndNumbersReadBackWhileGrowing() throws Exception {
		roundTrip(new SingleByteArray(4));
		roundTrip(new SingleBufArray(false, 4));
		roundTrip(new SingleBufArray(true, 4));
		roundTrip(new MultiBufArray(false, 4));
		roundTrip(new MultiBufArray(true, 3, 5));
	}

	private static void roundTrip(VBuf buf) throws Exception {
		buf.writeBoolean(true);
		buf.writeByte(-7);
		buf.writeShort(-12345);
		buf.writeInt(0x12345678);
		buf.writeLong(-5L);
		buf.writeFloat(1.5f);
		buf.writeDouble(-2.25);
		for (long l : LONGS) {
			buf.writeNumber(l);
		}
		for (int i : INTS) {
			buf.writeNumber(i);
		}
		buf.markWritePos();
		buf.write("héllo".getBytes(StandardCharsets.UTF_8));
		assertTrue(buf.capacity() >= buf.writePos());

		buf.markReadPos();
		assertTrue(buf.readBoolean());
		assertEquals(-7, buf.readByte());
		assertEquals(-12345, buf.readShort());
		assertEquals(0x12345678, buf.readInt());
		assertEquals(-5L, buf.readLong());
		assertEquals(1.5f, buf.readFloat(), 0f);
		assertEquals(-2.25, buf.readDouble(), 0d);
		for (long l : LONGS) {
			assertEquals(l, buf.readNumber());
		}
		for (int i : INTS) {
			assertEquals(i, buf.readNumberInt());
		}
		assertEquals("héllo", buf.toString(StandardCharsets.UTF_8));

		buf.resetReadMark();
		assertEquals(buf.writePos(), buf.toArray().length);

		// overwrite the tail from the write mark, then carry bytes through the streams
		buf.resetWriteMark();
		OutputStream out = VBufUtil.buildOutput(buf);
		out.write(new byte[] { 1, 2, 3 });
		out.write(200);
		buf.readPos(buf.writePos() - 4);
		InputStream in = VBufUtil.buildInput(buf);
		byte[] bytes = new byte[3];
		assertEquals(3, in.read(bytes, 0, 3));
		assertArrayEquals(new byte[] { 1, 2, 3 }, bytes);
		assertEquals(200, in.read());
		assertEquals(-1, in.read());
	}

	@Test
	public void grownBufferTakesWritesAfterClear() {
		for (boolean direct : new boolean[] { false, true }) {
			SingleBufArray buf = new SingleBufArray(direct, 4, 4);
			buf.write(new byte[10]);
			buf.clear();
			buf.write("abc".getBytes(StandardCharsets.UTF_8));
			assertEquals("abc", buf.toString(StandardCharsets.UTF_8));
		}
	}

	@Test
	public void clearKeepsTheWrappedCapacityAndToArrayReadsNothing() {
		byte[] abc = "abc".getBytes(StandardCharsets.UTF_8);
		for (VBuf buf : new VBuf[] { new SingleByteArray(new byte[8], 0, 0), new SingleBufArray(ByteBuffer.allocate(8), 0, 0) }) {
			buf.writeLong(1L);
			buf.clear();
			assertEquals(8, buf.capacity());
			buf.write(abc);
			assertArrayEquals(abc, buf.toArray());
			assertEquals("abc", buf.toString(StandardCharsets.UTF_8));
			assertEquals(3, buf.remain());
		}
	}

	@Test(expected = RuntimeException.class)
	public void readingPastTheEndIsRefused() {
		SingleByteArray buf = new SingleByteArray(new byte[] { 1, 2, 3 });
		buf.readInt();
	}

	@Test(expected = RuntimeException.class)
	public void wrappedArrayDoesNotGrow() {
		new SingleBufArray(ByteBuffer.allocate(2)).writeInt(1);
	}
}
