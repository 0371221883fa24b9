/*
 * Tests the resource manager that builds registered classes and injects their annotated fields by
 * name or by type. It applies properties through setters, except those marked to be ignored,
 * creates builder products, and runs the start and init hooks. Destroying the manager runs the
 * stop and destroy hooks and empties it. Further tests cover cells registered under given names
 * and a refused missing dependency.
 */
package v.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.junit.Test;

import v.Destoryable;
import v.Initializable;
import v.ObjBuilder;
import v.common.annotation.VIgnore;
import v.resource.annotation.VBuilderResource;
import v.resource.annotation.VResource;

public class HatchFactoryResourceMgrTest {

	/**
	 * Records lifecycle hooks in call order. The list is shared by all tests, so a test that reads
	 * it clears it first.
	 */
	static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Properties whose keys start with "db." are applied to this class's setters, as db.url is in
	 * the test.
	 */
	@VResource(value = "db", propertiesPackage = "db")
	public static class Db {
		String url;
		String secret = "kept";

		public void setUrl(String url) {
			this.url = url;
		}

		/**
		 * Marked ignored, so the db.secret property does not reach this setter and the field stays
		 * "kept".
		 */
		@VIgnore
		public void setSecret(String secret) {
			this.secret = secret;
		}

		@PostConstruct
		void start() {
			EVENTS.add("db.start " + url);
		}

		@PreDestroy
		void stop() {
			EVENTS.add("db.stop");
		}
	}

	public static class Pool {
		final String url;

		Pool(String url) {
			this.url = url;
		}
	}

	public static class PoolBuilder implements ObjBuilder<Pool> {
		/**
		 * Injected by name before build runs, so the built Pool receives the configured url.
		 */
		@VResource("db")
		Db db;

		@Override
		public Pool build() {
			return new Pool(db.url);
		}

		@Override
		public Class<?> getType() {
			return Pool.class;
		}
	}

	public interface Repo {
	}

	public static class UserRepo implements Repo, Initializable, Destoryable {
		/**
		 * No name is given, and the test expects the same Db instance, found by its type.
		 */
		@VResource
		Db db;
		/**
		 * The builder's product is also registered under "pool", and the same instance is returned
		 * by name.
		 */
		@VBuilderResource(name = "pool", value = PoolBuilder.class)
		Pool pool;

		@Override
		public void init() {
			EVENTS.add("repo.init");
		}

		@Override
		public void destory() {
			EVENTS.add("repo.destory");
		}
	}

	public static class Service implements VResourceInitializable {
		/**
		 * Declared as the interface, yet filled with the UserRepo instance.
		 */
		@VResource
		Repo repo;
		@VResource("greeting")
		String greeting;
		VResourceMgr mgr;

		@Override
		public void init(VResourceMgr mgr) {
			this.mgr = mgr;
			EVENTS.add("service.init");
		}
	}

	public static class Broken {
		/**
		 * No resource has this name, so init must throw a RuntimeException.
		 */
		@VResource("missing")
		Object missing;
	}

	@Test
	public void objectsInjectedConfiguredStartedAndStopped() {
		EVENTS.clear();
		Map<String, String> props = new HashMap<>();
		props.put("db.url", "jdbc:h");
		props.put("db.secret", "leaked");
		HatchFactoryResourceMgr mgr = new HatchFactoryResourceMgr(props);
		mgr.addCellClass(Db.class);
		mgr.addCellClass(UserRepo.class);
		mgr.addCellClass(Service.class);
		mgr.addResource("greeting", "hello");
		mgr.init();

		Db db = mgr.getResource("db");
		UserRepo repo = mgr.getResource(UserRepo.class);
		Service service = mgr.getResource(Service.class);
		assertEquals("jdbc:h", db.url);
		assertEquals("kept", db.secret);
		assertSame(db, repo.db);
		assertEquals("jdbc:h", repo.pool.url);
		assertSame(repo.pool, mgr.getResource("pool"));
		assertSame(repo, service.repo);
		assertEquals("hello", service.greeting);
		assertSame(mgr, service.mgr);
		assertEquals(Collections.singletonList(repo), mgr.getResources(Repo.class));
		// Db's start hook runs first, after its url property is already set.
		assertEquals(Collections.singletonList("db.start jdbc:h"), EVENTS.subList(0, 1));
		assertTrue(EVENTS.containsAll(Arrays.asList("repo.init", "service.init")));

		int count = 0;
		for (Enumeration<VStatusResource> e = mgr.enumeration(); e.hasMoreElements(); count++) {
			// The five resources are the three cell classes, the greeting and the built pool, and
			// each reports status 2 after init.
			assertEquals(2, e.nextElement().getStatus());
		}
		assertEquals(5, count);

		EVENTS.clear();
		mgr.destory();
		assertTrue(EVENTS.containsAll(Arrays.asList("db.stop", "repo.destory")));
		// After destruction, lookups by name return null.
		assertNull(mgr.getResource("db"));
	}

	@Test
	public void cellsTakeTheNameTheyAreGiven() {
		HatchFactoryResourceMgr mgr = new HatchFactoryResourceMgr();
		mgr.addCellClass("first", Db.class);
		Db second = new Db();
		// The given object is registered as is, so the lookup returns that same instance.
		mgr.addCellObj("second", second);
		mgr.init();
		assertTrue(mgr.getResource("first") instanceof Db);
		assertSame(second, mgr.getResource("second"));
	}

	@Test(expected = RuntimeException.class)
	public void missingDependencyIsRefused() {
		HatchFactoryResourceMgr mgr = new HatchFactoryResourceMgr();
		mgr.addCellClass(Broken.class);
		mgr.init();
	}
}
