package bingo.sso.client.android;

/**
 * The application-specified secret (ex.spec_secret) with its expiry (ex.spec_secret_expires).
 */
public class AppSpecifiedSecret {

	protected String secret;
	protected long expires;

	public AppSpecifiedSecret(String secret, long expires) {
		this.secret = secret;
		this.expires = expires;
	}

	public String getSecret() {
		return secret;
	}

	public long getExpires() {
		return expires;
	}

}
