package bingo.oauth.client.token;

import bingo.oauth.client.resource.OAuth2ProtectedResourceDetails;

import com.google.api.client.auth.oauth2.Credential;

/**
 * Gets the access token for a resource by one grant.
 */
public interface IAccessTokenProvider {

	boolean supportsResource(OAuth2ProtectedResourceDetails resource);

	/**
	 * @throws bingo.oauth.client.exception.OAuth2Exception when no token can be had
	 */
	Credential obtainAccessToken(OAuth2ProtectedResourceDetails details);

}
