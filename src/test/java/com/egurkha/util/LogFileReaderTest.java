package com.egurkha.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogFileReaderTest {

	@Test
	void readsFromTheOffsetWithoutLineEndings(@TempDir File dir) throws Exception {
		File log = new File(dir, "app.log");
		Files.write(log.toPath(), "first\nsecond\r\nthird\n".getBytes("UTF-8"));
		// Offset 6 is the byte just after "first\n". Both "\n" and "\r\n" endings are stripped.
		assertEquals(Arrays.asList("second", "third"), new LogFileReader(log.getPath(), 6, "none").readAllLines());
	}
}
