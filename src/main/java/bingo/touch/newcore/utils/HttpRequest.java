/*
 * Wraps one HttpURLConnection and keeps the request body in memory until the request is sent.
 * code() sends on its first call, writing the buffered bytes if there are any, and caches the
 * status. body() calls code(), reads the input or error stream, decodes it with the response
 * charset, caches the text and disconnects. So repeated calls to code() or body() don't send the
 * request again.
 */
package bingo.touch.newcore.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * One HTTP request, set up by chained calls and sent when its code or body is first read:
 * HttpRequest.post(url).header(…).contentType(…).form(…).code(). Every I/O failure is thrown as
 * HttpRequestException.
 */
public class HttpRequest {

	/**
	 * Unchecked, keeping the IOException's message and cause.
	 */
	public static class HttpRequestException extends RuntimeException {
		public HttpRequestException(IOException cause) {
			super(cause.getMessage(), cause);
		}
	}

	private HttpURLConnection connection;
	/**
	 * Null means no body, so code() never opens an output stream.
	 */
	private ByteArrayOutputStream output;
	/**
	 * -1 means not sent yet.
	 */
	private int code = -1;
	private String body;

	public HttpRequest(CharSequence url, String method) {
		try {
			// openConnection doesn't connect yet; a malformed URL surfaces here as
			// HttpRequestException.
			connection = (HttpURLConnection) new URL(url.toString()).openConnection();
			connection.setRequestMethod(method);
		} catch (IOException e) {
			throw new HttpRequestException(e);
		}
	}

	/** A GET of baseUrl with params appended as the query (URL-encoded when encode is set). */
	public static HttpRequest get(CharSequence baseUrl, Map<?, ?> params, boolean encode) {
		StringBuilder url = new StringBuilder(baseUrl);
		if (params != null && !params.isEmpty()) {
			url.append(url.indexOf("?") < 0 ? '?' : '&');
			url.append(encodeForm(params, "UTF-8", encode));
		}
		return new HttpRequest(url, "GET");
	}

	public static HttpRequest post(CharSequence url) {
		return new HttpRequest(url, "POST");
	}

	public HttpRequest connectTimeout(int timeout) {
		connection.setConnectTimeout(timeout);
		return this;
	}

	public HttpRequest readTimeout(int timeout) {
		connection.setReadTimeout(timeout);
		return this;
	}

	public HttpRequest header(String name, String value) {
		connection.setRequestProperty(name, value);
		return this;
	}

	public HttpRequest contentType(String contentType, String charset) {
		// E.g. ("application/x-www-form-urlencoded", "UTF-8") sends
		// "application/x-www-form-urlencoded; charset=UTF-8".
		return header("Content-Type", charset == null ? contentType : contentType + "; charset=" + charset);
	}

	/** Adds the values to the body as name=value&… */
	public HttpRequest form(Map<?, ?> values, String charset) {
		return send(encodeForm(values, charset, true));
	}

	public HttpRequest send(String body) {
		try {
			// Each send appends to the same buffer; the text is always written as UTF-8 bytes.
			output().write(body.getBytes("UTF-8"));
		} catch (IOException e) {
			throw new HttpRequestException(e);
		}
		return this;
	}

	public HttpRequest send(InputStream input) {
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = input.read(buffer)) != -1)
				output().write(buffer, 0, read);
			input.close();
		} catch (IOException e) {
			throw new HttpRequestException(e);
		}
		return this;
	}

	/** Sends the request if not yet sent and returns the status code. */
	public int code() {
		if (code == -1) {
			try {
				if (output != null) {
					// Output is enabled only when a body was buffered.
					connection.setDoOutput(true);
					OutputStream out = connection.getOutputStream();
					try {
						out.write(output.toByteArray());
					} finally {
						// Closed even when the write throws.
						out.close();
					}
				}
				// With no body, this call is what connects and sends the request.
				code = connection.getResponseCode();
			} catch (IOException e) {
				connection.disconnect();
				throw new HttpRequestException(e);
			}
		}
		return code;
	}

	/** The response body as text (the error body for a failed status). */
	public String body() {
		if (body == null) {
			int status = code();
			try {
				// Statuses of 400 and above read the error stream, which can be null; that case
				// leaves bytes empty, so body() returns "".
				InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				if (in != null) {
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) != -1)
						bytes.write(buffer, 0, read);
					in.close();
				}
				body = bytes.toString(charset());
			} catch (IOException e) {
				throw new HttpRequestException(e);
			} finally {
				// Runs whether reading succeeded or not; body stays cached, so later calls don't
				// touch the connection.
				connection.disconnect();
			}
		}
		return body;
	}

	private String charset() {
		String type = connection.getContentType();
		// Matches "charset=" case-insensitively but cuts from the original text, e.g. "text/html;
		// Charset=GBK; x=y" gives "GBK"; with no charset, UTF-8 is used.
		int index = type == null ? -1 : type.toLowerCase().indexOf("charset=");
		return index < 0 ? "UTF-8" : type.substring(index + "charset=".length()).split(";")[0].trim();
	}

	private ByteArrayOutputStream output() {
		if (output == null)
			output = new ByteArrayOutputStream();
		return output;
	}

	private static String encodeForm(Map<?, ?> values, String charset, boolean encode) {
		StringBuilder form = new StringBuilder();
		try {
			for (Map.Entry<?, ?> entry : values.entrySet()) {
				if (form.length() > 0)
					form.append('&');
				String name = String.valueOf(entry.getKey());
				// A null value becomes empty, e.g. "k="; a null key becomes "null".
				String value = entry.getValue() == null ? "" : String.valueOf(entry.getValue());
				// When encoding, URLEncoder turns "a b" into "a+b".
				form.append(encode ? URLEncoder.encode(name, charset) : name).append('=')
						.append(encode ? URLEncoder.encode(value, charset) : value);
			}
		} catch (UnsupportedEncodingException e) {
			throw new HttpRequestException(e);
		}
		return form.toString();
	}
}
