/*
 * Holds one HTTP response (status, headers kept in a JSONObject, the HttpEntity body, and the
 * content type, charset and length taken from the headers) and turns the body into a stream or
 * cached text. addHeader and the content setters feed each other so a header and its field match
 * whichever is set first. getData asks the entity for its content on each call and may wrap it for
 * progress and gzip; getResponseText reads it once and caches the text.
 */
package com.quaviro.sled.http;

import android.text.TextUtils;

import com.quaviro.sled.io.InputStreamUtil;
import com.quaviro.sled.io.InputStreamWrapper;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.ProgressListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseContext {
	protected int statusCode;
	protected String charset;
	protected String contentType;
	protected long contentLength = -1;
	protected JSONObject headers = new JSONObject();
	protected HttpEntity httpEntity;
	protected InputStream data;
	protected String responseText;
	protected boolean isCache = false;
	protected String requestUrl;
	protected ProgressListener progressListener;

	public int getStatusCode() {
		return statusCode;
	}
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	public String getCharset() {
		return charset;
	}
	public void setCharset(String charset) {
		this.charset = charset;
	}
	public String getContentType() {
		return contentType;
	}
	/**
	 * Mirrors the type into the headers unless already present and derives the charset only when
	 * none is set; setting the field before calling addHeader is what keeps the two methods from
	 * calling each other in a loop.
	 */
	public void setContentType(String contentType) throws JSONException {
		this.contentType = contentType;
		if (!headers.has("Content-Type")) {
			this.addHeader("Content-Type", contentType);
		}
		if (TextUtils.isEmpty(this.charset)) {
			this.setCharset(HttpUtil.getcharsetFromContenttype(contentType));
		}
	}

	public long getContentLength() {
		return contentLength;
	}
	
	public void setContentLength(long contentLength) throws JSONException {
		this.contentLength = contentLength;
		
		if (!headers.has("Content-Length")) {
			this.addHeader("Content-Length", String.valueOf(contentLength));
		}
	}
	
	public JSONObject getHeaders() {
		return headers;
	}
	
	public HttpEntity getHttpEntity() {
		return httpEntity;
	}
	public void setHttpEntity(HttpEntity httpEntity) {
		this.httpEntity = httpEntity;
	}

	public InputStream getData() throws IllegalStateException, IOException {
		InputStream is = httpEntity.getContent();
		
		if(progressListener != null) {
			// The total after '/' in Content-Range beats contentLength, e.g. "bytes 500-999/2000"
			// gives 2000; an unparsable total such as "*" is logged and contentLength kept. A
			// total of 0 or -1 adds no wrapper.
			long length = this.contentLength;
			String contentRange = JsonUtil.getString(this.getHeaders(), "Content-Range");
			if(!TextUtils.isEmpty(contentRange)) {
				int split = contentRange.indexOf("/");
				if(split != -1) {
					try {
						length = Long.parseLong(contentRange.substring(split + 1));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			if(length > 0) {
				final long finalLength = length;
				is = new InputStreamWrapper(is) {
					@Override
					public int read() throws IOException {
						int lenth = super.read();
						// Single-byte reads report 1 per byte; every read passes -1 at end of
						// stream.
						progressListener.progress(lenth == -1 ? -1 : 1, finalLength);
						return lenth;
					}
					@Override
					public int read(byte[] buffer) throws IOException {
						int lenth = super.read(buffer);
						progressListener.progress(lenth, finalLength);
						return lenth;
					}
					@Override
					public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
						int lenth = super.read(buffer, byteOffset, byteCount);
						progressListener.progress(lenth, finalLength);
						return lenth;
					}
				};
			}
		}
		
		try {
			// A gzip body is unwrapped after the progress wrapper, so progress counts
			// compressed bytes.
			Object contentEncoding = JsonUtil.getNoCasePascalKey(this.getHeaders(), "Content-Encoding");
			// Only the exact value "gzip" is decoded. An IOException from GZIPInputStream, which
			// reads the gzip header at once, is rethrown; other errors are logged and the raw
			// stream is returned.
			if(contentEncoding != null && "gzip".equals(contentEncoding)) {
				is = new GZIPInputStream(is);
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return is;
	}

	/**
	 * Names match case-sensitively, so only "Content-Type" and "Content-Length" fill unset fields;
	 * an unparsable length is logged and stays -1.
	 */
	public void addHeader(String name, String value) throws JSONException {
		this.headers.put(name, value);

		if (name.equals("Content-Type") && TextUtils.isEmpty(this.contentType)) {
			this.setContentType(value);
		}

		if (name.equals("Content-Length") && this.contentLength == -1) {
			try {
				this.setContentLength(Long.parseLong(value));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The first call consumes the body, so the text is cached for later calls.
	 */
	public String getResponseText() throws IOException {
		if (this.responseText == null) {
			this.responseText = InputStreamUtil.readToEnd(this.getData(), this.charset);
		}
		return this.responseText;
	}
	
	public void setResponseText(String responseText) {
		this.responseText = responseText;
	}
	
	public boolean isCache() {
		return isCache;
	}
	
	public void setCache(boolean isCache) {
		this.isCache = isCache;
	}
	public String getRequestUrl() {
		return requestUrl;
	}
	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}
	public ProgressListener getProgressListener() {
		return progressListener;
	}
	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}
	
	/**
	 * 2xx and 304 count as success: 204 and 304 give true, 302 and 404 give false.
	 */
	public boolean isSuccess() {
		return (this.statusCode >= 200 && this.statusCode < 300) || this.statusCode == HttpStatus.SC_NOT_MODIFIED;
	}
}
