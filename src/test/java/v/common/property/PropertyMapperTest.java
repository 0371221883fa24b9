package v.common.property;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import v.common.property.annotation.PropertiesPackage;

public class PropertyMapperTest {

	public static class Host {
		String host;
	}

	public static class Db {
		String url;
		int port = 1;
		int[] ports;
		List<String> hosts;
		Set<String> tags;
		Map<String, Integer> limits;
		Host primary;
		Host[] replicas;
		boolean viaSetter;

		public void setUrl(String url) {
			this.url = url;
			this.viaSetter = true;
		}
	}

	@PropertiesPackage("base")
	public static class Base {
		String name;
	}

	@PropertiesPackage("child")
	public static class Child extends Base {
		int level;
	}

	private static Map<String, String> map() {
		Map<String, String> map = new HashMap<>();
		map.put("db.url", "jdbc:x");
		map.put("db.port", "5432");
		map.put("db.ports", "1,2,3");
		map.put("db.hosts[0]", "h1");
		map.put("db.hosts[1]", "h2");
		map.put("db.tags", "t");
		map.put("db.limits.read", "10");
		map.put("db.limits.write", "20");
		map.put("db.primary.host", "p");
		map.put("db.replicas[0].host", "r0");
		map.put("db.replicas[1].host", "r1");
		map.put("other.limits.read", "99");
		return map;
	}

	@Test
	public void objectFilledFromMap() {
		Db db = new PropertyMapper().parse(map(), "db", Db.class);
		assertEquals("jdbc:x", db.url);
		assertTrue(db.viaSetter);
		assertEquals(5432, db.port);
		assertArrayEquals(new int[] { 1, 2, 3 }, db.ports);
		assertEquals(Arrays.asList("h1", "h2"), db.hosts);
		assertEquals(new HashSet<>(Arrays.asList("t")), db.tags);
		Map<String, Integer> limits = new HashMap<>();
		limits.put("read", 10);
		limits.put("write", 20);
		assertEquals(limits, db.limits);
		assertEquals("p", db.primary.host);
		assertEquals(2, db.replicas.length);
		assertEquals("r0", db.replicas[0].host);
		assertEquals("r1", db.replicas[1].host);
	}

	@Test
	public void bareCollectionsAndPackages() {
		PropertyMapper mapper = new PropertyMapper();
		Map<String, String> map = map();
		assertEquals(Arrays.asList("h1", "h2"), mapper.parseList(map, "db.hosts", String.class));
		assertEquals(new HashSet<>(Arrays.asList("h1", "h2")), mapper.parseSet(map, "db.hosts", String.class));
		assertEquals(Integer.valueOf(20), mapper.parseMap(map, "db.limits", Integer.class).get("write"));
		assertEquals(2, mapper.parseMap(map, "db.limits", Integer.class).size());
		assertEquals("r1", mapper.parseList(map, "db.replicas", Host.class).get(1).host);

		map.put("base.name", "n");
		map.put("child.level", "3");
		map.put("child.name", "c");
		Child child = new Child();
		mapper.setProperties(child, map);
		assertEquals(3, child.level);
		assertEquals("c", child.name);
	}

	@Test
	public void badNumberKeepsTheDefault() {
		Map<String, String> map = new HashMap<>();
		map.put("db.port", "x1");
		map.put("db.ports", "1,x");
		Db db = new PropertyMapper().parse(map, "db", Db.class);
		assertEquals(1, db.port);
		assertNull(db.ports);
		assertNull(db.primary);
	}

	@Test(expected = RuntimeException.class)
	public void collectionRootIsRefused() {
		new PropertyMapper().parse(map(), "db", java.util.ArrayList.class);
	}
}
