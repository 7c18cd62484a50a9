/*
 * Credentials subclass with a second OAuth access-token flag. credentialsToMap starts from the
 * parent's map and adds openid.ex.get_oauth_access_token=y when this flag is set.
 */
package bingo.sso.client.android.ex;

import bingo.sso.client.android.UserNamePasswordCredentials;

import java.util.Map;

public class UserNamePasswordCredentialsEx extends UserNamePasswordCredentials {
	/**
	 * Distinct from the inherited getOauthAccessToken, which differs only in letter case. Setting
	 * either one sends the same key.
	 */
	protected boolean getOAuthAccessToken = false;

	public UserNamePasswordCredentialsEx(String username, String password) {
		super(username, password);
	}

	public UserNamePasswordCredentialsEx markGetOAuthAccessToken(boolean getOAuthAccessToken) {
		this.getOAuthAccessToken = getOAuthAccessToken;
		return this;
	}

	@Override
	public Map<String, String> credentialsToMap() {
		Map<String, String> result = super.credentialsToMap();

		if (getOAuthAccessToken) {
			result.put("openid.ex.get_oauth_access_token", "y");
		}

		return result;
	}
}
