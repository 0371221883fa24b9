/*
 * Copies an input stream to an output stream in 8192-byte chunks, then closes both, even when the
 * copy fails.
 */
package v.common.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IOHelper {

	/** 将in全部写入out，然后关闭两者 */
	public static final void rwWithClose(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] bytes = new byte[8192];
			for (int n; (n = in.read(bytes)) != -1;) {
				out.write(bytes, 0, n);
			}
		} finally {
			// The nested finally closes out even when closing in throws.
			try {
				in.close();
			} finally {
				out.close();
			}
		}
	}

}
