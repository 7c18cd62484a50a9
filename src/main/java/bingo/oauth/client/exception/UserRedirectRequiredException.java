package bingo.oauth.client.exception;

import java.util.Map;

/**
 * No access token yet: the user's browser has to go to the authorization server first
 * (OAuth2ClientContextFilter sends it there).
 */
public class UserRedirectRequiredException extends OAuth2Exception {

	private static final long serialVersionUID = -1560284632718547021L;

	private final String redirectUri;
	private final Map<String, String> requestParams;

	public UserRedirectRequiredException(String redirectUri, Map<String, String> requestParams) {
		super("A redirect is required to get the user's approval");
		this.redirectUri = redirectUri;
		this.requestParams = requestParams;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public Map<String, String> getRequestParams() {
		return requestParams;
	}

}
