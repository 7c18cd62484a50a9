package com.quaviro.sled.text;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a whole text document into a string, in the character set a CharsetDetector finds. The
 * language names the legacy set tried when the bytes are not UTF-8 ("simplified_chinese" is GBK,
 * "traditional_chinese" Big5, "japanese" Shift_JIS, "korean" EUC-KR, others ISO-8859-1).
 */
public class TextLoader {

	protected final Context context;
	protected final Uri uri;
	protected final String language;

	protected TextLoader(Context context, Uri uri, String language) {
		this.context = context;
		this.uri = uri;
		this.language = language;
	}

	public static TextLoader create(Context context, Uri uri, String language) {
		return new TextLoader(context, uri, language);
	}

	public static String legacyCharset(String language) {
		if ("simplified_chinese".equals(language))
			return "GBK";
		if ("traditional_chinese".equals(language))
			return "Big5";
		if ("japanese".equals(language))
			return "Shift_JIS";
		if ("korean".equals(language))
			return "EUC-KR";
		return "ISO-8859-1";
	}

	public String read(CharsetDetector detector) throws IOException {
		InputStream in = context.getContentResolver().openInputStream(uri);
		if (in == null)
			throw new IOException("cannot open " + uri);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		} finally {
			in.close();
		}
		byte[] data = out.toByteArray();
		String charset = detector.detect(data, data.length, legacyCharset(language));
		String text = new String(data, charset);
		// drop a byte-order mark
		if (text.length() > 0 && text.charAt(0) == '\uFEFF')
			text = text.substring(1);
		return text;
	}
}
