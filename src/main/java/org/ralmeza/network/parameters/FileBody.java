/*
 * Wraps a non-null File as a body, exposing the File and its absolute path.
 */
package org.ralmeza.network.parameters;

import java.io.File;

/**
 * 將檔案作為主體
 * 
 *
 */
public class FileBody extends Body {

	private File source;

	/**
	 * 將檔案作為主體
	 * 
	 * @param file
	 *            要當作主體的檔案
	 */
	public FileBody(File file) {
		if (file == null) {
			throw new NullPointerException("source");
		} else {
			// Resolved here, so a relative name like a.txt is fixed against the current directory.
			source = file.getAbsoluteFile();
		}
	}

	@Override
	public Object getSource() {
		return source;
	}

	@Override
	public String toString() {
		return source.getAbsolutePath();
	}
}
