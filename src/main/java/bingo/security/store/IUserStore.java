package bingo.security.store;

import bingo.security.principal.IUser;

/**
 * The application's users, handed to SecurityProvider and SecurityAuthenticator.
 */
public interface IUserStore {

	/**
	 * @return the user, or null when there is none with that login ID
	 */
	IUser getUserByLoginId(String loginId);

	/**
	 * @return the user with at least his login ID and stored password, or null
	 */
	IUser getUserLoginInfo(String loginId);

}
