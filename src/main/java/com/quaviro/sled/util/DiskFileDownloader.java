package com.quaviro.sled.util;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import java.io.File;

/**
 * Where a file of the old disk is kept once downloaded: in the disk directory, named by the MD5
 * of its hash plus its own name ("<md5>_a.pdf"), the way DiskFileOpenFragment names its files.
 * The bytes go to a ".tmp" sibling first, which is renamed when the download completes.
 */
public class DiskFileDownloader {

	protected File file;
	protected File tmpFile;

	public DiskFileDownloader(String hash, String name) {
		String fileName = new Md5FileNameGenerator().generate(hash);
		if (name != null && name.length() > 0)
			fileName += "_" + new File(name).getName();
		file = new File(DirectoryUtil.getDiskDirectory(), fileName);
		tmpFile = new File(file.getAbsolutePath() + ".tmp");
	}

	public File getFile() {
		return file;
	}

	public File getTmpFile() {
		return tmpFile;
	}
}
