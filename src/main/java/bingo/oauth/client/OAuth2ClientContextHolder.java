package bingo.oauth.client;

import com.google.api.client.auth.oauth2.Credential;

/**
 * The OAuth 2 context of the request the current thread serves (set by OAuth2ClientContextFilter).
 */
public class OAuth2ClientContextHolder {

	private static final ThreadLocal<OAuth2ClientContext<Credential>> CURRENT = new ThreadLocal<OAuth2ClientContext<Credential>>();

	/**
	 * @return the current context, or null when none has been established
	 */
	public static OAuth2ClientContext<Credential> getContext() {
		return CURRENT.get();
	}

	/**
	 * Binds the context to the current thread; null unbinds it.
	 */
	public static void setContext(OAuth2ClientContext<Credential> context) {
		if (context == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(context);
		}
	}

}
