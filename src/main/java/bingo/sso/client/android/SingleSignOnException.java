package bingo.sso.client.android;

/**
 * Base of the SSO client's errors. Unchecked, so callers such as SSOClient.login and
 * OpenIdUtils.parseResult need not declare it.
 */
public class SingleSignOnException extends RuntimeException {

	private static final long serialVersionUID = -2466130419431562513L;

	public SingleSignOnException(String message) {
		super(message);
	}

	public SingleSignOnException(Throwable throwable) {
		super(throwable);
	}

	public SingleSignOnException(String message, Throwable throwable) {
		super(message, throwable);
	}

}
