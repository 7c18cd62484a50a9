package bingo.oauth.client;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The web request an OAuth 2 client call is made for: the access token providers keep their
 * state in its session and send the user's browser on from it.
 *
 * @param <T> the kind of access token the context serves
 */
public class OAuth2ClientContext<T> {

	private final HttpServletRequest servletRequest;
	private final HttpServletResponse servletResponse;

	public OAuth2ClientContext(HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
		this.servletRequest = servletRequest;
		this.servletResponse = servletResponse;
	}

	public HttpServletRequest getServletRequest() {
		return servletRequest;
	}

	public HttpServletResponse getServletResponse() {
		return servletResponse;
	}

}
