package com.egurkha.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class LogFileReader {

	private File file = null;
	private long offset = 0;
	private String encode = "none";

	public LogFileReader(File file, long offset) {
		this.file = file;
		this.offset = offset;
	}

	// encode "none" reads with the platform charset
	public LogFileReader(String path, long offset, String encode) {
		this(new File(path), offset);
		this.encode = encode;
	}

	// the lines from byte offset to the end of the file, without line endings
	public ArrayList readAllLines() throws IOException {
		ArrayList lines = new ArrayList();
		FileInputStream in = new FileInputStream(file);
		try {
			in.skip(offset);
			BufferedReader br = null;
			if (encode == null || encode.equalsIgnoreCase("none")) {
				br = new BufferedReader(new InputStreamReader(in));
			} else {
				br = new BufferedReader(new InputStreamReader(in, encode));
			}
			String line;
			while ((line = br.readLine()) != null) {
				lines.add(line);
			}
		} finally {
			in.close();
		}
		return lines;
	}
}
