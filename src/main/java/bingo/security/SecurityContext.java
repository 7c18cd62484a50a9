package bingo.security;

import bingo.security.principal.IUser;

import javax.servlet.http.HttpServletRequest;

/**
 * The application's security provider and the request the current thread serves. The web
 * application sets both (the request for the time it handles it, e.g. in a filter).
 */
public class SecurityContext {

	private static ISecurityProvider provider;
	private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<HttpServletRequest>();

	public static ISecurityProvider getProvider() {
		if (provider == null) {
			throw new IllegalStateException("No security provider has been set");
		}
		return provider;
	}

	public static void setProvider(ISecurityProvider securityProvider) {
		provider = securityProvider;
	}

	/**
	 * @throws IllegalStateException when the thread serves no request
	 */
	public static HttpServletRequest getRequest() {
		HttpServletRequest request = REQUEST.get();
		if (request == null) {
			throw new IllegalStateException("No request is bound to the current thread");
		}
		return request;
	}

	/**
	 * Binds the request to the current thread; null unbinds it.
	 */
	public static void setRequest(HttpServletRequest request) {
		if (request == null) {
			REQUEST.remove();
		} else {
			REQUEST.set(request);
		}
	}

	/**
	 * @return the user signed in to the current request, or null
	 */
	public static IUser getCurrentUser() {
		return getProvider().getCurrentUser(getRequest());
	}

	public static boolean hasPermission(String operation) {
		return getProvider().hasPermission(operation);
	}

}
