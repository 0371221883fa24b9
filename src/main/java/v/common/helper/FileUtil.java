/*
 * Provides static file helpers: creating parent directories, moving a file with a copy-and-delete
 * fallback, and finding files whose slash-separated paths match a star wildcard pattern.
 * scanResources strips a file: prefix and takes the pattern's directory part before the first star
 * as the base folder. It then turns the whole pattern into a regex with starStrToRegex and walks
 * the folder with scanFolder. scanFolder rebuilds each candidate path from that base, so the regex
 * is matched against paths of the same form as the pattern.
 */
package v.common.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class FileUtil {

	public final static void createParent(File file) {

		File parent = file.getParentFile();
		if (!parent.exists())
			parent.mkdirs();

	}
	public final static String getParent(String path) {
		// Returns null when there is no slash or the only slash is at index 0, so "/a" gives null
		// rather than "/", while "a/b/c" gives "a/b".
		int lindex = path.lastIndexOf('/');
		if (lindex < 1)
			return null;
		return path.substring(0, lindex);
	}

	/***
	 * 移动文件
	 */
	public static boolean moveTo(File src, File desc) {
		// A plain rename is tried first. If it fails and the target folder is missing, the folder
		// is created and the rename retried; otherwise the content is copied and the source
		// deleted.
		if (src.renameTo(desc)) {
			return true;
		}
		else {
			File dir = desc.getParentFile();
			if (!dir.exists()) {
				dir.mkdirs();
				if (src.renameTo(desc))
					return true;
			}
			try {
				FileInputStream in = new FileInputStream(src);
				FileOutputStream out = new FileOutputStream(desc);
				IOHelper.rwWithClose(in, out);
				src.delete();
				return true;
			} catch (IOException e) {
				return false;
			}
		}
	}

	/***
	 * e.g : file:///html/* file:///**<br>
	 */
	public final static List<File> scanResources(String path) {
		if (path == null) {
			return new LinkedList<File>();
		}
		if (path.startsWith("file://"))
			path = path.substring(7);
		else if (path.startsWith("file:"))
			path = path.substring(5);
		if (path.isEmpty())
			return new LinkedList<File>();
		String bp = getBasePath(path);
		File base = new File(bp);
		if (!base.exists() || base.isFile()) {
			return new LinkedList<File>();
		}
		// A double star anywhere in the pattern enables descent into subfolders; without one, only
		// files directly in the base folder are tested.
		boolean recur = path.contains("**");
		Pattern fp = Pattern.compile(starStrToRegex(path));
		LinkedList<File> result = new LinkedList<File>();
		scanFolder(recur, bp, base, fp, result);
		return result;
	}

	private final static void scanFolder(boolean recur, String base, File f, Pattern fp, List<File> result) {
		File[] fs = f.listFiles();
		if (fs == null) {
			return;
		}
		for (File c : fs) {
			// The candidate path is the base plus the entry name, e.g. base "html/" and file
			// "a.jsp" give "html/a.jsp". Folders get a trailing slash before recursing, so nested
			// paths keep the pattern's form.
			String cbase = base + c.getName();
			if (c.isDirectory()) {
				if (recur) {
					scanFolder(recur, cbase + '/', c, fp, result);
				}
			}
			else {//is a file
				if (fp.matcher(cbase).matches()) {
					result.add(c);
				}
			}
		}
	}

	private final static String getBasePath(String pattern) {
		// end is one past the last slash before the first star, e.g. "/html/a*.jsp" gives
		// "/html/". With no star, it is one past the last slash in the whole string.
		int end = 0;
		final int S = pattern.length();
		for (int i = 0; i < S; i++) {
			char c = pattern.charAt(i);
			if (c == '*') {
				break;
			}
			if (c == '/') {
				end = i + 1;
			}
		}
		return pattern.substring(0, end);
	}

	/***
	 * 将普通*通配称解析对应的正则<br>
	 * e.g : /abc/* -> ^/abc/[^/]*$ ; *.jsp -> ^[^/]*\.jsp$ ; /**.jsp -> ^/.*\.jsp$<br>
	 * 
	 * @param pattern 带*通配符的模板<br>
	 * @return 对应的正则表达式
	 */
	public final static String starStrToRegex(String pattern) {
		StringBuilder ptn = new StringBuilder(pattern.length() + 16);
		ptn.append('^');
		final int S = pattern.length();
		for (int i = 0; i < S; i++) {
			char c = pattern.charAt(i);
			if (c == '*') {
				// A second star right after the first becomes ".*", which crosses slashes.
				// Otherwise i is stepped back so the next character is handled normally, and the
				// single star becomes "[^/]*".
				if (++i < S && pattern.charAt(i) == '*')
					ptn.append(".*");
				else {
					i--;
					ptn.append("[^/]*");
				}
			}
			else {
				switch (c) {
					case '[':
					case '{':
					case ']':
					case '}':
					case '(':
					case ')':
					case '$':
					case '^':
					case '.':
					case '|':
					case '?':
					case '+':
					case '\\':
						// These regex metacharacters get a backslash so they match literally in
						// the path.
						ptn.append('\\');
						break;
				}
				ptn.append(c);
			}

		}
		ptn.append('$');
		return ptn.toString();
	}


}
