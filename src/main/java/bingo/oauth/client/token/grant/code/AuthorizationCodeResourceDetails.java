package bingo.oauth.client.token.grant.code;

import bingo.oauth.client.resource.OAuth2ProtectedResourceDetails;

/**
 * A resource reached with the authorization code grant (the user approves in his browser).
 */
public class AuthorizationCodeResourceDetails extends OAuth2ProtectedResourceDetails {

	public AuthorizationCodeResourceDetails() {
		setGrantType("authorization_code");
	}

}
