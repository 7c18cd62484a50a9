/*
 * Streams each zip entry into the target folder, making folders for directory entries and for the
 * parents of file entries, and closes every output file and the zip even when copying fails.
 */
package bingo.touch.link;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a light-app package (a zip) into a folder, keeping the folders inside it.
 */
public class DecompressZip {
	private String zipFile;
	private String location;

	/** location is the target folder; the caller ends it with a separator. */
	public DecompressZip(String zipFile, String location) {
		this.zipFile = zipFile;
		this.location = location;
	}

	public void unzip() throws IOException {
		ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
		try {
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File target = new File(location, entry.getName());
				String base = new File(location).getCanonicalPath() + File.separator;
				// Both paths end in a separator so /x2 does not pass as inside /x; an entry such
				// as ../e resolves outside and stops the whole unzip, leaving the files already
				// written.
				if (!(target.getCanonicalPath() + File.separator).startsWith(base)) {
					throw new IOException("Zip entry outside target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					target.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(target);
					try {
						// One buffer serves every entry.
						DownloadFile.copyStream(zin, out, buffer, buffer.length);
					} finally {
						out.close();
					}
				}
				zin.closeEntry();
			}
		} finally {
			zin.close();
		}
	}
}
