package bingo.security.authorization;

import bingo.security.principal.IUser;

/**
 * Decides URLs that no URL permission guards; SecurityAuthorizer asks the ones that match.
 */
public interface IUrlPermissionDecision {

	boolean isMatched(IUser user, String requestPath, String queryString);

	boolean isUserHasPermission(IUser user, String requestPath, String queryString);

}
