/*
 * Username and password credentials, flattened into a string map for a login request. Callers set
 * the pair, can chain mark* calls to ask for an app-specific secret, a service ticket or an OAuth
 * access token, and can add extra parameters. credentialsToMap builds a new map on each call,
 * copying the extras first and then the fixed fields and flags.
 */
package bingo.sso.client.android;

import java.util.HashMap;
import java.util.Map;

public class UserNamePasswordCredentials extends Credentials {
	protected String username;
	protected String password;
	protected boolean getAppSpecifiedSecret = false;
	protected boolean getServiceTicket = false;
	protected boolean getOauthAccessToken = false;
	/**
	 * Null until first read, when getParameters creates it. After setParameters(null), the next
	 * read makes a fresh empty map.
	 */
	protected Map<String, String> parameters;

	public UserNamePasswordCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public UserNamePasswordCredentials markGetAppSpecifiedSecret(boolean getAppSpecifiedSecret) {
		this.getAppSpecifiedSecret = getAppSpecifiedSecret;
		return this;
	}

	public UserNamePasswordCredentials markGetServiceTicket(boolean getServiceTicket) {
		this.getServiceTicket = getServiceTicket;
		return this;
	}

	public UserNamePasswordCredentials markGetOauthAccessToken(boolean getOauthAccessToken) {
		this.getOauthAccessToken = getOauthAccessToken;
		return this;
	}

	public String getParameter(String name) {
		return getParameters().get(name);
	}

	public void setParameter(String name, String value) {
		getParameters().put(name, value);
	}

	public Map<String, String> getParameters() {
		if (parameters == null) {
			parameters = new HashMap<String, String>();
		}
		return parameters;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	@Override
	public Map<String, String> credentialsToMap() {
		Map<String, String> result = new HashMap<String, String>();

		// Extras are copied first so the fixed keys win. For example, an extra
		// credential_type=token is overwritten with password.
		result.putAll(getParameters());

		result.put("credential_type", "password");
		result.put("username", username);
		result.put("password", password);
		// A false flag adds nothing, so an extra parameter with the same key is still sent.
		if (getAppSpecifiedSecret) {
			result.put("openid.ex.get_spec_secret", "y");
		}

		if (getServiceTicket) {
			result.put("openid.ex.get_service_ticket", "y");
		}

		if (getOauthAccessToken) {
			result.put("openid.ex.get_oauth_access_token", "y");
		}

		return result;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
