package v.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Test;

public class ParseUtilTest {

	@Test
	public void eachType() {
		assertEquals(Boolean.TRUE, ParseUtil.parse("TRUE", Boolean.class));
		assertEquals(Boolean.FALSE, ParseUtil.parse("0", Boolean.class));
		assertEquals(Integer.valueOf(-12), ParseUtil.parse("-12", Integer.class));
		assertEquals(Long.valueOf(1L << 40), ParseUtil.parse("1099511627776", Long.class));
		assertEquals(2.5, ParseUtil.parse("2.5", Double.class), 0);
		assertEquals(1.5f, ParseUtil.parse("1.5", Float.class), 0);
		assertEquals(Byte.valueOf((byte) 7), ParseUtil.parse("7", Byte.class));
		assertEquals(Short.valueOf((short) 300), ParseUtil.parse("300", Short.class));
		assertEquals(Character.valueOf('x'), ParseUtil.parse("xyz", Character.class));
		assertEquals(String.class, ParseUtil.parse("java.lang.String", Class.class));
		assertEquals(new BigDecimal("1.10"), ParseUtil.parse("1.10", BigDecimal.class));
		assertEquals("", ParseUtil.parse("", String.class));
	}

	@Test
	public void badValueGivesTheDefault() {
		assertEquals(Integer.valueOf(5), ParseUtil.parse("5x", Integer.class, 5));
		assertEquals(Boolean.TRUE, ParseUtil.parse("yes", Boolean.class, true));
		assertEquals(Byte.valueOf((byte) 1), ParseUtil.parse("300", Byte.class, (byte) 1));
		assertEquals(Long.valueOf(3), ParseUtil.parse("", Long.class, 3L));
		assertNull(ParseUtil.parse("no.such.Clazz", Class.class));
		assertNull(ParseUtil.parse(null, Integer.class));
	}
}
