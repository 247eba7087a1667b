/*
 * Keeps the script text together with its lines, split once when the reader is built.
 */
package kd.isc.iscb.util.script.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 脚本源码，按行读取
 */
public class ScriptReader {
	private final String source;
	private final List<String> lines;

	public ScriptReader(String source) {
		this.source = source;
		// The limit of -1 keeps trailing empty lines, so "a\n" gives two lines; \r\n and \n both
		// split, and a null source throws NullPointerException.
		this.lines = Collections.unmodifiableList(Arrays.asList(source.split("\r?\n", -1)));
	}

	public String getSource() {
		return source;
	}

	public List<String> getLines() {
		return lines;
	}

	public int lineCount() {
		return lines.size();
	}
}
