// Stand-in for the MuPDF demo's MuPDFCore (com.artifex.mupdfdemo), written from the app's calls
// (view/PDFView). MuPDF's native renderer is not served; this one reads the file with the
// platform's PdfRenderer where it works and otherwise only counts the file's pages. See README.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** An open PDF document. The constructor throws when the file is missing or is not a PDF. */
public class MuPDFCore {
	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![s\\w])");

	private final File file;
	private PdfRenderer renderer;
	private int pageCount;

	public MuPDFCore(Context context, String filename) throws Exception {
		file = new File(filename);
		byte[] data = readAll(file);
		if (data.length < 5 || !new String(data, 0, 5, "ISO-8859-1").equals("%PDF-"))
			throw new Exception("cannot open document: " + filename);
		try {
			renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
			pageCount = renderer.getPageCount();
		} catch (Throwable e) {
			renderer = null;
			Matcher m = PAGE.matcher(new String(data, "ISO-8859-1"));
			while (m.find())
				pageCount++;
		}
	}

	private static byte[] readAll(File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			byte[] data = new byte[(int) file.length()];
			int off = 0, n;
			while (off < data.length && (n = in.read(data, off, data.length - off)) > 0)
				off += n;
			return data;
		} finally {
			in.close();
		}
	}

	public int countPages() {
		return pageCount;
	}

	/** The page drawn at the given width, or null when no renderer is available. */
	public synchronized Bitmap drawPage(int page, int width) {
		if (renderer == null || page < 0 || page >= pageCount || width <= 0)
			return null;
		try {
			PdfRenderer.Page p = renderer.openPage(page);
			try {
				int height = Math.max(1, width * p.getHeight() / Math.max(1, p.getWidth()));
				Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				bitmap.eraseColor(Color.WHITE);
				p.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
				return bitmap;
			} finally {
				p.close();
			}
		} catch (Throwable e) {
			return null;
		}
	}

	public synchronized void onDestroy() {
		if (renderer != null)
			renderer.close();
		renderer = null;
	}
}
