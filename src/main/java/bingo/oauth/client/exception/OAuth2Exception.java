/*
 * Unchecked base for OAuth 2 client failures, built from a message or from a cause.
 */
package bingo.oauth.client.exception;

public class OAuth2Exception extends RuntimeException {

	private static final long serialVersionUID = 7215286357104835842L;

	public OAuth2Exception(String message) {
		super(message);
	}

	public OAuth2Exception(Throwable cause) {
		super(cause);
	}

}
