/*
 * Static MD5 helpers that all delegate to one shared MessageDigestCoder built with
 * MessageDigestCoder.MD5, covering byte arrays, array slices, strings, files and hex-string
 * output.
 */
package v.common.coder;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;

/**
 * MD5
 * 
 */
public final class Md5Coder {

	/** MD5 编码器 */
	public static final MessageDigestCoder md5 = new MessageDigestCoder(MessageDigestCoder.MD5);

	/** 得到MD5 MessageDigest */
	public static final MessageDigest getMd5Digest() {
		return md5.getCoder();
	}

	/**
	 * data 做md5运算 返回散列结果
	 */
	public static final byte[] md5(final byte[] d) {
		return md5.hash(d);
	}

	/**
	 * d[start,count] 做md5运算 返回散列结果
	 */
	public static final byte[] md5(final byte[] d, final int start, final int count) {
		// Hashes only count bytes beginning at index start, e.g. start 2 and count 3 cover d[2],
		// d[3] and d[4].
		return md5.hash(d, start, count);
	}

	/**
	 * s.getBytes UTF8 做md5运算 返回散列结果
	 * 
	 */
	public static final byte[] md5(final String s) {
		return md5.hash(s);
	}

	/**
	 * b md5运算 返回字符串
	 */
	public static final String md5Str(final byte[] b) {
		return md5.hashHex(b);
	}

	/**
	 * 散列UTF8字符串
	 */
	public static final String md5Str(final String txt) {
		return md5.hashHex(txt);
	}

	/** 得到文件的md5 */
	public static final byte[] md5File(final File file) throws IOException {
		return md5.hashFile(file);
	}

	/** 得到文件的md5 16进制字符串 */
	public static final String md5FileStr(final File file) throws IOException {
		// Same digest as md5File, returned as a hex string by hashFileHex; an IOException from
		// reading the file passes through.
		return md5.hashFileHex(file);
	}

}
