/*
 * Implements the convenience parts of HashCoder on top of the subclass's hash(byte[],int,int),
 * hash(ByteBuffer) and hashFile. Strings are encoded as UTF-8 and hex forms go through HexHelper.
 * sign builds a canonical query string from a map before hashing it.
 */
package v.common.coder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import v.VContext;
import v.common.helper.HexHelper;
import v.common.helper.StrUtil;
import v.common.unit.KeyValue;

public abstract class HashAbsCoder implements HashCoder {

	@Override
	public final byte[] hash(byte[] data) {
		return hash(data, 0, data.length);
	}

	@Override
	public final byte[] hash(String data) {
		return hash(data.getBytes(VContext.UTF_8));
	}

	@Override
	public String hashHex(ByteBuffer data) {
		return HexHelper.toHex(hash(data));
	}

	@Override
	public final String hashHex(byte[] data) {
		return HexHelper.toHex(hash(data));
	}

	@Override
	public final String hashHex(String data) {
		return HexHelper.toHex(hash(data));
	}

	@Override
	public final byte[] sign(final Map<?, ?> params) {
		// Example: {b=2, a=1, c=null} becomes "a=1&b=2". Keys and values are appended without
		// escaping.
		List<Map.Entry<String, String>> ps = sortParams(params);
		StringBuilder buf = new StringBuilder(256);
		int i = 0;
		for (Map.Entry<String, String> p : ps) {
			i++;
			// The counter puts '&' before every entry except the first.
			if (i > 1) {
				buf.append('&');
			}
			buf.append(p.getKey()).append('=').append(p.getValue());
		}
		return hash(buf.toString());
	}

	@Override
	public final String signHex(Map<?, ?> params) {
		return HexHelper.toHex(sign(params));
	}

	/** 参数排序比较器 */
	private static final Comparator<Map.Entry<String, String>> COMPARATOR = new Comparator<Map.Entry<String, String>>() {
		@Override
		public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
			return o1.getKey().compareTo(o2.getKey());
		}
	};

	/** 将参数排序好并返回 */
	private static final List<Map.Entry<String, String>> sortParams(Map<?, ?> params) {
		List<Map.Entry<String, String>> ps = new LinkedList<Map.Entry<String, String>>();
		// Keys and values are converted with toString, so a null key fails here. Null values, and
		// values StrUtil.isEmpty treats as empty, are dropped.
		for (Map.Entry<?, ?> e : params.entrySet()) {
			String k = e.getKey().toString();
			Object v = e.getValue();
			if (v == null) {
				continue;
			}
			String sv = v.toString();
			if (StrUtil.isEmpty(sv)) {
				continue;
			}
			ps.add(new KeyValue(k, sv));
		}
		// Collections.sort is stable, so keys that become equal strings stay in map iteration
		// order.
		Collections.sort(ps, COMPARATOR);
		return ps;
	}

	@Override
	public final String hashFileHex(File file) throws IOException {
		return HexHelper.toHex(hashFile(file));
	}

}
