package bingo.security.authorization;

import bingo.security.principal.IUser;

public interface ISecurityAuthorizer {

	boolean isUserHasPermission(IUser user, String operation);

	boolean isUserHasPermissionOfUrl(IUser user, String requestPath, String queryString);

	/**
	 * @return the rule of the user's permission for the operation, or null
	 */
	String getUserPermissionRule(IUser user, String operation);

}
