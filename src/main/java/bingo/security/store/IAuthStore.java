package bingo.security.store;

import bingo.security.permission.GenericPermission;
import bingo.security.permission.UrlPermission;
import bingo.security.principal.IRole;
import bingo.security.principal.IUser;

import java.util.List;

public interface IAuthStore {

	/**
	 * @return every URL guarded by an operation
	 */
	List<UrlPermission> getAllUrlPermissions();

	/**
	 * @return the operations the user may perform, directly or through his roles
	 */
	List<GenericPermission> getAllUserPermissions(IUser user);

	List<? extends IRole> getAllUserRoles(IUser user);

}
