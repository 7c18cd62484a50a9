package bingo.security.principal;

import java.util.List;
import java.util.Map;

/**
 * A user as the application's user store gives it.
 */
public interface IUser {

	String getId();

	String getLoginId();

	/**
	 * @return the stored password, encrypted as ISecurityAuthenticator.encryptPassword does
	 */
	String getPassword();

	List<? extends IRole> getRoles();

	void setRoles(List<? extends IRole> roles);

	/**
	 * @return the user's further details by name (e.g. from a profile)
	 */
	Map<String, Object> getProperties();

	Object getProperty(String name);

	/**
	 * @return a place where the library caches what it worked out for this user (permissions)
	 */
	Map<String, Object> getData();

}
