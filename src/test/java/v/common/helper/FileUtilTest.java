package v.common.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import v.common.coder.Md5Coder;
import v.common.unit.VFile;

public class FileUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String path) throws Exception {
		File f = new File(tmp.getRoot(), path);
		FileUtil.createParent(f);
		Files.write(f.toPath(), path.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private static List<String> names(List<File> files) {
		List<String> names = new ArrayList<>();
		for (File f : files) {
			names.add(f.getName());
		}
		Collections.sort(names);
		return names;
	}

	@Test
	public void starAndDoubleStarScans() throws Exception {
		write("a.txt");
		write("b.log");
		write("sub/c.txt");
		write("sub/deep/d.txt");
		String base = tmp.getRoot().getPath().replace('\\', '/') + '/';

		assertEquals(Collections.singletonList("a.txt"), names(FileUtil.scanResources("file://" + base + "*.txt")));
		assertEquals(Arrays.asList("a.txt", "c.txt", "d.txt"), names(FileUtil.scanResources("file:" + base + "**.txt")));
		assertEquals(Collections.singletonList("c.txt"), names(FileUtil.scanResources(base + "sub/*")));
		assertTrue(FileUtil.scanResources(base + "missing/*").isEmpty());
		assertEquals("^/abc/[^/]*\\.jsp$", FileUtil.starStrToRegex("/abc/*.jsp"));
		assertEquals("^/.*\\.jsp$", FileUtil.starStrToRegex("/**.jsp"));
	}

	@Test
	public void moveIntoNewFolder() throws Exception {
		File src = write("src.txt");
		File dest = new File(tmp.getRoot(), "new/folder/dest.txt");
		assertTrue(FileUtil.moveTo(src, dest));
		assertFalse(src.exists());
		assertEquals("src.txt", new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8));
		assertEquals("/a/b", FileUtil.getParent("/a/b/c.txt"));
		assertNull(FileUtil.getParent("c.txt"));
		assertArrayEquals(Md5Coder.md5("src.txt"), new VFile(dest.getPath()).md5());
	}
}
