package bingo.oauth.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

public class IO {

	/**
	 * Reads the stream to its end as text; the caller closes it.
	 */
	public static String toString(InputStream in, Charset charset) throws IOException {
		Reader reader = new InputStreamReader(in, charset);
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[4096];
		int n;
		while ((n = reader.read(buffer)) != -1) {
			text.append(buffer, 0, n);
		}
		return text.toString();
	}

}
