package okhttp3.extension;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * Sends the wrapped body unchanged and reports, after each chunk written, the bytes written so far
 * and the body's length (-1 if unknown) to progress. An exception thrown from progress aborts the
 * write.
 */
public abstract class ProgressRequestBody extends RequestBody {

    protected final RequestBody requestBody;

    public ProgressRequestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
    }

    @Override
    public MediaType contentType() {
        return requestBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return requestBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        final long total = contentLength();
        BufferedSink countingSink = Okio.buffer(new ForwardingSink(sink) {
            long transferred = 0;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                transferred += byteCount;
                progress(transferred, total);
            }
        });
        requestBody.writeTo(countingSink);
        countingSink.flush();
    }

    public abstract void progress(long transferred, long total);
}
