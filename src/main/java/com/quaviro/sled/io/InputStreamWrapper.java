package com.quaviro.sled.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Hands every call on to the wrapped stream, one to one (read(byte[]) calls the inner
 * read(byte[]), not this read(byte[], int, int)), so a subclass overriding several read forms
 * sees each read once.
 */
public class InputStreamWrapper extends InputStream {

	protected InputStream innerStream;

	public InputStreamWrapper(InputStream innerStream) {
		this.innerStream = innerStream;
	}

	@Override
	public int read() throws IOException {
		return innerStream.read();
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return innerStream.read(buffer);
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		return innerStream.read(buffer, byteOffset, byteCount);
	}

	@Override
	public long skip(long byteCount) throws IOException {
		return innerStream.skip(byteCount);
	}

	@Override
	public int available() throws IOException {
		return innerStream.available();
	}

	@Override
	public void close() throws IOException {
		innerStream.close();
	}

	@Override
	public synchronized void mark(int readlimit) {
		innerStream.mark(readlimit);
	}

	@Override
	public synchronized void reset() throws IOException {
		innerStream.reset();
	}

	@Override
	public boolean markSupported() {
		return innerStream.markSupported();
	}
}
