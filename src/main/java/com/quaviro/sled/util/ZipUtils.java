/*
 * Writes a zip archive from a file tree. zip creates the archive's parent directories and the
 * output stream, then add walks the tree depth first. add writes a "/"-suffixed entry for each
 * directory before its children and copies each file's bytes in 8 KB chunks. The output stream is
 * closed even when a step throws.
 */
package com.quaviro.sled.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	/**
	 * Packs a file, or a directory with all it holds, into a zip file; entries are named relative
	 * to the source's parent directory.
	 */
	public static void zip(String srcPath, String zipPath) throws IOException {
		File src = new File(srcPath);
		File zipFile = new File(zipPath);
		if (zipFile.getParentFile() != null) {
			zipFile.getParentFile().mkdirs();
		}
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			add(out, src, src.getName());
		} finally {
			out.close();
		}
	}

	protected static void add(ZipOutputStream out, File file, String name) throws IOException {
		if (file.isDirectory()) {
			// Empty directories still get their own entry. Zipping /a/docs holding x.txt gives the
			// entries docs/ and docs/x.txt.
			out.putNextEntry(new ZipEntry(name + "/"));
			out.closeEntry();
			File[] children = file.listFiles();
			// listFiles answers null when the directory cannot be listed; its entry is then kept
			// with no children.
			if (children != null) {
				for (File child : children) {
					add(out, child, name + "/" + child.getName());
				}
			}
			return;
		}
		out.putNextEntry(new ZipEntry(name));
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		out.closeEntry();
	}
}
