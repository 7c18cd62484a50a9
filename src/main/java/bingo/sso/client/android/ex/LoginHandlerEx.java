/*
 * Login handler that creates AuthenticationEx objects. After the base parsing, it copies the OAuth
 * access and refresh tokens from the response map into them and turns the expiry in seconds into
 * an absolute time in milliseconds.
 */
package bingo.sso.client.android.ex;

import bingo.sso.client.android.Authentication;
import bingo.sso.client.android.Constants;
import bingo.sso.client.android.SSOClient;
import bingo.sso.client.android.login.LoginHandler;

import java.util.Map;

public class LoginHandlerEx extends LoginHandler {
	public LoginHandlerEx(SSOClient ssoClient) {
		super(ssoClient);
	}

	@Override
	protected void parseExtendAttributes(Authentication authentication, Map responseData) {
		super.parseExtendAttributes(authentication, responseData);
		// The cast assumes the object came from createAuthentication below. Any other
		// Authentication type throws ClassCastException.
		AuthenticationEx auEx=(AuthenticationEx) authentication;
		auEx.setOauthAccessToken((String) responseData.get(Constants.EX_OAUTH_ACCESS_TOKEN));
		auEx.setOauthRefreshToken((String) responseData.get(Constants.EX_OAUTH_REFRESH_TOKEN));
		// Expiry is sent in seconds; e.g. "3600" gives now + 3,600,000 ms. It is absent when no
		// access token was asked for.
		String expires = (String) responseData.get(Constants.EX_OAUTH_ACCESS_TOKEN_EXPIRES);
		if (expires != null) {
			auEx.setOauthAccessTokenExpires(System.currentTimeMillis() + (1000L * Long.parseLong(expires)));
		}
	}

	
	@Override
	protected Authentication createAuthentication() {
		return new AuthenticationEx();
	}
}
