/*
 * Checked exception for logout failures that carries a string code beside the message. toString
 * returns only the code, so printing one shows, for example, logout.empty_response instead of the
 * message text.
 */
package bingo.sso.client.android;

/**
 * 注销异常
 * 
 */
public class LogoutException extends Exception {
	
	private static final long serialVersionUID = 6527241816388234901L;
	protected String code;
	
	
	public static LogoutException EMPTY_RESPONSE = new LogoutException("logout.empty_response", "服务器返回空！");
	
	/**
	 * Returns e, or its direct cause, when either is a LogoutException. Otherwise it wraps e with
	 * the code unknow and a null message.
	 */
	public static  LogoutException causeByException(Exception e){
		return e instanceof LogoutException ? (LogoutException) e
				: e.getCause() instanceof LogoutException ? (LogoutException) e.getCause() : new LogoutException("unknow", null, e);
	}
	
	

	/**
	 * constructor
	 * 
	 * @param message
	 */
	public LogoutException(String code, String message) {
		super(message);
		this.code=code;
	}

	/**
	 * constructor
	 * 
	 * @param throwable
	 */

	public LogoutException(String code, String message, Throwable throwable) {
		super(message, throwable);
		this.code=code;
	}

	
	public final String getCode() {
		return code;
	}

	@Override
	public final String toString() {
		return getCode();
	}

}
