/*
 * File paired with an MD5 digest fixed at construction: the one-argument constructor hashes the
 * file's contents, and the other stores the caller's bytes as given.
 */
package v.common.unit;

import java.io.File;
import java.io.IOException;

import v.common.coder.Md5Coder;

public class VFile extends File {
	
	private static final long serialVersionUID = 1L;
	
	/*
	 * 文件的MD5值
	 */
	private final byte[] md5;
	
	public VFile(final String path) throws IOException {
		super(path);
		this.md5 = Md5Coder.md5File(this);
	}
	
	public VFile(final String path, final byte[] md5) throws IOException {
		super(path);
		this.md5 = md5;
	}
	
	public final byte[] md5(){
		return this.md5;
	}

}
