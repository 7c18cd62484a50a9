package bingo.oauth.client.resource;

import java.util.List;

/**
 * An OAuth 2 protected resource as the client sees it: its id, the grant used to get tokens for
 * it, and the token server. Each grant has its own subclass.
 */
public class OAuth2ProtectedResourceDetails {

	private String id;
	private String grantType;
	private String clientSecret;
	private String accessTokenUri;
	private List<String> scope;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGrantType() {
		return grantType;
	}

	public void setGrantType(String grantType) {
		this.grantType = grantType;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getAccessTokenUri() {
		return accessTokenUri;
	}

	public void setAccessTokenUri(String accessTokenUri) {
		this.accessTokenUri = accessTokenUri;
	}

	public List<String> getScope() {
		return scope;
	}

	public void setScope(List<String> scope) {
		this.scope = scope;
	}

}
