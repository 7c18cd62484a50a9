package bingo.sso.client.android.ex;

import bingo.sso.client.android.Authentication;

/**
 * The login result that LoginHandlerEx fills: also the raw OAuth fields, with the access token's
 * expiry as an absolute time in milliseconds.
 */
public class AuthenticationEx extends Authentication {

	protected String oauthAccessToken;
	protected String oauthRefreshToken;
	protected long oauthAccessTokenExpires;

	public String getOauthAccessToken() {
		return oauthAccessToken;
	}

	public void setOauthAccessToken(String oauthAccessToken) {
		this.oauthAccessToken = oauthAccessToken;
	}

	public String getOauthRefreshToken() {
		return oauthRefreshToken;
	}

	public void setOauthRefreshToken(String oauthRefreshToken) {
		this.oauthRefreshToken = oauthRefreshToken;
	}

	public long getOauthAccessTokenExpires() {
		return oauthAccessTokenExpires;
	}

	public void setOauthAccessTokenExpires(long oauthAccessTokenExpires) {
		this.oauthAccessTokenExpires = oauthAccessTokenExpires;
	}

}
