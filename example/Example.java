import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import v.common.coder.Md5Coder;
import v.common.property.PropertyMapper;
import v.common.unit.thread.VExecutor;

/** Uses a few parts of the library: an MD5 hex, an object filled from properties, a task on an executor. */
public class Example {

	public static class Db {
		String url;
		int port;
		int[] ports;
	}

	public static void main(String[] args) throws Exception {
		System.out.println("md5(abc) = " + Md5Coder.md5Str("abc"));

		Map<String, String> props = new HashMap<>();
		props.put("db.url", "jdbc:x");
		props.put("db.port", "5432");
		props.put("db.ports", "1,2,3");
		Db db = new PropertyMapper().parse(props, "db", Db.class);
		System.out.println("db = " + db.url + " port " + db.port + " ports " + Arrays.toString(db.ports));

		VExecutor executor = new VExecutor(2);
		System.out.println("executor: 6 * 7 = " + executor.submit(() -> 6 * 7).get());
		executor.shutdown();
		executor.awaitTermination(5, TimeUnit.SECONDS);
	}
}
