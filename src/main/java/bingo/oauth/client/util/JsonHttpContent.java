package bingo.oauth.client.util;

import com.google.api.client.http.AbstractHttpContent;

import java.io.IOException;
import java.io.OutputStream;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * A request body holding the given object as JSON, written by Jackson (the same mapper
 * OAuth2ClientTemplate reads answers with), so plain beans and maps both serialize.
 */
public class JsonHttpContent extends AbstractHttpContent {

	private final Object data;

	public JsonHttpContent(Object data) {
		super("application/json; charset=UTF-8");
		this.data = data;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		out.write(new ObjectMapper().writeValueAsBytes(data));
		out.flush();
	}

}
