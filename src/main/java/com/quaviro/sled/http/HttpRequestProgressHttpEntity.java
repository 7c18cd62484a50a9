/*
 * Wraps a request body so that each chunk the wrapped entity writes goes to the real stream first
 * and is then reported to the listener as that chunk's byte count, along with the total.
 */
package com.quaviro.sled.http;

import com.quaviro.sled.util.ProgressListener;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * A request body that reports the bytes written to the listener while it is sent.
 */
public class HttpRequestProgressHttpEntity extends HttpEntityWrapper {

	protected final ProgressListener progressListener;

	public HttpRequestProgressHttpEntity(HttpEntity wrapped, ProgressListener progressListener) {
		super(wrapped);
		this.progressListener = progressListener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		// This is negative when the wrapped entity's length is unknown, and it is passed on as is.
		final long total = getContentLength();
		super.writeTo(new FilterOutputStream(outstream) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// Writing the block whole means it is reported once; FilterOutputStream's own bulk
				// write would split it into single-byte writes.
				out.write(b, off, len);
				progressListener.progress(len, total);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				progressListener.progress(1, total);
			}
		});
	}
}
