/*
 * Reads whole streams into byte arrays or text and copies streams into files, closing the input
 * stream in every case, even when reading fails.
 */
package com.quaviro.sled.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads streams to their end; the stream is closed afterwards.
 */
public class InputStreamUtil {

	public static byte[] readBytes(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = is.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			is.close();
		}
	}

	public static String readToEnd(InputStream is) throws IOException {
		return readToEnd(is, "UTF-8");
	}

	public static String readToEnd(InputStream is, String charset) throws IOException {
		// A null charset falls back to UTF-8, as the one-argument form does.
		return new String(readBytes(is), charset == null ? "UTF-8" : charset);
	}

	/**
	 * Writes the stream into the file (made or replaced, parent directories included).
	 */
	public static void saveToFile(InputStream is, String path) throws IOException {
		try {
			File file = new File(path);
			// The absolute form gives a parent even for a bare relative name such as "a.txt".
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = is.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				// The output is closed in its own finally, before the outer one closes the input.
				out.close();
			}
		} finally {
			is.close();
		}
	}
}
