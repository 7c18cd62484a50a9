/*
 * Authentication failure type with two shared, ready-made instances, one for unsupported
 * credentials and one for an empty server reply. It also has a factory that reuses an existing
 * instance before wrapping anything.
 */
package bingo.sso.client.android;

public class AuthenticationException extends SingleSignOnException {

	private static final long serialVersionUID = 6527241816388234901L;
	
	public static AuthenticationException UNSUPPORT=new AuthenticationException("不支持的凭证！");
	public static AuthenticationException EMPTY_RESPONSE=new AuthenticationException("服务器返回空！");

	/**
	 * Checks e itself and then only its direct cause. For example, a RuntimeException wrapping one
	 * returns the inner instance, while a deeper nesting gets wrapped anew.
	 */
	public static AuthenticationException causeByException(Exception e) {
		return e instanceof AuthenticationException ? ((AuthenticationException) e)
				: (e.getCause() instanceof AuthenticationException ? ((AuthenticationException) e.getCause())
						: new AuthenticationException(e));
	}

	/**
	 * constructor
	 * 
	 * @param message
	 */
	public AuthenticationException(String message) {
		super(message);
	}

	/**
	 * constructor
	 * 
	 * @param throwable
	 */
	public AuthenticationException(Throwable throwable) {
		super(throwable);
	}
	
	public AuthenticationException(String message, Throwable throwable) {
		super(message, throwable);
	}

}
