/*
 * Checks a login id and password against the user store. The user is looked up by login id, the
 * supplied password is hashed through encryptPassword, and the hash is compared with the stored
 * password. The user store must be set before validateUser is called.
 */
package bingo.security.authentication;

import bingo.security.principal.IUser;
import bingo.security.store.IUserStore;
import bingo.security.utils.MD5;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityAuthenticator implements ISecurityAuthenticator {

	private static final Logger log = LoggerFactory.getLogger(SecurityAuthenticator.class);

	protected IUserStore userStore;

	@Override
	public boolean validateUser(String loginId, String password) {
		IUser user = getUserStore().getUserLoginInfo(loginId);
		if (user == null) {
			log.info("User Not Found,LoginId='{}'", loginId);
			return false;
		}
		else {
			log.debug("User Found,LoginId='{}'", loginId);
			// Stored passwords must be in the form encryptPassword produces, and a null stored
			// password gives false.
			return encryptPassword(password).equals(user.getPassword());
		}
	}

	@Override
	public String encryptPassword(String password) {
		return MD5.encrypt(password);
	}

	public IUserStore getUserStore() {
		return userStore;
	}

	public void setUserStore(IUserStore userStore) {
		this.userStore = userStore;
	}
}
