package bingo.security;

import bingo.security.principal.IUser;

import javax.servlet.http.HttpServletRequest;

/**
 * Sign-in and permission decisions of a web application; the forms without a user work on the
 * user signed in to the current request (SecurityContext).
 */
public interface ISecurityProvider {

	boolean validateUser(String loginId, String password);

	String encryptPassword(String password);

	/**
	 * @return true when the request has a signed-in user (signing in a trusted login ID first)
	 */
	boolean authenticate(HttpServletRequest request);

	boolean authorize(HttpServletRequest request);

	boolean hasPermission(String operation);

	boolean hasPermission(IUser user, String operation);

	boolean hasPermissionOfRequest(HttpServletRequest request);

	boolean hasPermissionOfRequest(IUser user, HttpServletRequest request);

	boolean hasPermissionOfUrl(String requestPath, String queryString);

	boolean hasPermissionOfUrl(IUser user, String requestPath, String queryString);

	String getPermissionRule(String operation);

	String getPermissionRule(IUser user, String operation);

	IUser getCurrentUser(HttpServletRequest request);

	IUser signIn(HttpServletRequest request, String username);

	void signOut(HttpServletRequest request);

	IUser getUser(String loginId);

	boolean isCurrentUser(IUser user);

}
