/*
 * Checks whether files exist and copies an input stream into a file, creating its directory first.
 */
package com.zalravio.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	public FileUtils() {
	}

	public boolean isFileExist(String path) {
		return new File(path).exists();
	}

	/**
	 * 把输入流写到 path + fileName。Returns the file, or null on failure (a partly written file
	 * is removed, so a later isFileExist does not take it for a finished one).
	 */
	public File write2SDFromInput(String path, String fileName, InputStream input) {
		// path must end with a separator, as DOWNLOAD_PATH does, because fileName is appended to
		// it directly.
		File file = new File(path + fileName);
		OutputStream output = null;
		try {
			// The result of mkdirs is ignored: a directory that already exists is fine, and a real
			// failure surfaces when the stream is opened.
			new File(path).mkdirs();
			output = new FileOutputStream(file);
			byte[] buffer = new byte[4 * 1024];
			int len;
			// Copies in 4 KB chunks until the end of the stream; the input is never closed here,
			// so the caller still owns it.
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}
			output.flush();
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
			return null;
		} finally {
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}
}
