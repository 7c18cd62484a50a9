// Stand-in for the maker's copy of android.util.JsonReader (package android2.util), written from the
// app's calls: a streaming JSON reader, handed on to the platform's android.util.JsonReader.
package android2.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

public final class JsonReader implements Closeable {
	private final android.util.JsonReader reader;

	public JsonReader(Reader in) {
		reader = new android.util.JsonReader(in);
	}

	public JsonToken peek() throws IOException {
		return JsonToken.valueOf(reader.peek().name());
	}

	public boolean hasNext() throws IOException {
		return reader.hasNext();
	}

	public void beginObject() throws IOException {
		reader.beginObject();
	}

	public void endObject() throws IOException {
		reader.endObject();
	}

	public String nextName() throws IOException {
		return reader.nextName();
	}

	public String nextString() throws IOException {
		return reader.nextString();
	}

	public boolean nextBoolean() throws IOException {
		return reader.nextBoolean();
	}

	public void nextNull() throws IOException {
		reader.nextNull();
	}

	public int nextInt() throws IOException {
		return reader.nextInt();
	}

	public long nextLong() throws IOException {
		return reader.nextLong();
	}

	public double nextDouble() throws IOException {
		return reader.nextDouble();
	}

	public void skipValue() throws IOException {
		reader.skipValue();
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
