/*
 * Tests the io utilities on files in a JUnit TemporaryFolder, which is removed after each test.
 * The tests cover a CSV round trip with commas and quotes, loading properties from the classpath,
 * temp files in a chosen folder, and zipping and unzipping.
 */
package com.telverix.common.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IoTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void csvWrittenThenReadBack() throws Exception {
		String csv = new File(folder.getRoot(), "ids.csv").getPath();
		CsvUtil.writeCsvLines(csv, Arrays.asList("1", "two, with comma", "say \"3\""));
		// A value with a comma or with quotes must come back exactly as written.
		assertEquals(Arrays.asList("1", "two, with comma", "say \"3\""), CsvUtil.readCsvLines(csv, 0));
	}

	@Test
	public void propertiesFromTheClasspath() throws Exception {
		// Relies on the test mariadb.properties on the classpath, whose user is "telverix".
		assertEquals("telverix", PropertiesUtil.loadPropertiesFromClasspath("mariadb.properties").getProperty("user"));
	}

	@Test
	public void tempFilesInTheGivenFolder() throws Exception {
		File file = new TempFileCreator(folder.getRoot()).createTempFile("report", ".csv");
		assertEquals(folder.getRoot(), file.getParentFile());
		assertTrue(file.getName().startsWith("report") && file.getName().endsWith(".csv"));
	}

	@Test
	public void zipsTwoFilesAndUnzipsTheFirst() throws Exception {
		File a = folder.newFile("a.txt");
		File b = folder.newFile("b.txt");
		Files.write("first", a, Charsets.UTF_8);
		Files.write("second", b, Charsets.UTF_8);
		File zip = new File(folder.getRoot(), "both.zip");
		// The map goes from file path to entry name and keeps insertion order, so a.txt is the
		// first entry, and unzip writes "first" to out.txt.
		ZipUtil.zip(ImmutableMap.of(a.getPath(), "a.txt", b.getPath(), "b.txt"), zip.getPath());
		File out = new File(folder.getRoot(), "out.txt");
		ZipUtil.unzip(zip.getPath(), out.getPath());
		assertEquals("first", Files.toString(out, Charsets.UTF_8));

		// Zipping to the same path replaces the archive, so unzip now finds b's "second".
		ZipUtil.zip(b.getPath(), "only.txt", zip.getPath());
		ZipUtil.unzip(zip.getPath(), out.getPath());
		assertEquals("second", Files.toString(out, Charsets.UTF_8));
	}
}
