package bingo.sso.client.android;

import bingo.sso.client.android.login.LoginHandler;

public class SSOClientBuilder {

	protected String clientId;
	protected String clientSecret;
	protected String ssoBaseEndpoint;

	public SSOClientBuilder setClientId(String clientId) {
		this.clientId = clientId;
		return this;
	}

	public SSOClientBuilder setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
		return this;
	}

	/**
	 * The SSO server's base address, e.g. http://host/sso; the provider path is its "v2".
	 */
	public SSOClientBuilder setSsoBaseEndpoint(String ssoBaseEndpoint) {
		this.ssoBaseEndpoint = ssoBaseEndpoint;
		return this;
	}

	public SSOClient build() {
		SSOClient client = new SSOClient(clientId, clientSecret, ssoBaseEndpoint);
		client.setLoginHandler(createLoginHandler(client));
		return client;
	}

	/**
	 * Subclasses swap in their own handler (see SSOClientBuilderEx).
	 */
	protected LoginHandler createLoginHandler(SSOClient ssoClient) {
		return new LoginHandler(ssoClient);
	}

}
