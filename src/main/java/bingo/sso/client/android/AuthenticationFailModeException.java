package bingo.sso.client.android;

/**
 * The SSO server answered "mode:fail": the account itself was refused (the message is the
 * server's "error"), as opposed to a request or network failure.
 */
public class AuthenticationFailModeException extends AuthenticationException {

	private static final long serialVersionUID = 4217863590238114312L;

	public AuthenticationFailModeException(String message) {
		super(message);
	}

}
