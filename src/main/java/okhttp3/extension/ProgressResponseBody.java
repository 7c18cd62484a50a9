/*
 * Wraps a ResponseBody so that reads through source() pass through a forwarding source, which
 * reports each chunk to an optional ProgressListener. Type and length come from the wrapped body.
 * The listener is read on every chunk, so it may be set before or during reading.
 */
package okhttp3.extension;

import com.quaviro.sled.util.ProgressListener;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Reads the wrapped body unchanged and hands each chunk's size with the body's length to the
 * progress listener (ProgressListener.progress adds it to its running count).
 */
public class ProgressResponseBody extends ResponseBody {

    protected final ResponseBody responseBody;
    protected ProgressListener progressListener;
    /**
     * Created on the first source() call and reused, so every caller reads the same stream and
     * each byte is counted once.
     */
    protected BufferedSource bufferedSource;

    public ProgressResponseBody(ResponseBody responseBody) {
        this.responseBody = responseBody;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(new ForwardingSource(responseBody.source()) {
                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    // Returns -1 at the end of the stream and can return 0. Only positive counts
                    // are reported, and each is at most byteCount, so the int cast holds.
                    long read = super.read(sink, byteCount);
                    if (read > 0 && progressListener != null) {
                        // contentLength is passed unchanged, including -1 when the length is
                        // unknown.
                        progressListener.progress((int) read, contentLength());
                    }
                    return read;
                }
            });
        }
        return bufferedSource;
    }

    @Override
    public void close() {
        responseBody.close();
    }
}
