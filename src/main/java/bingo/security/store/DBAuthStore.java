/*
 * Loads security data through the DAO with three named queries: all URL permissions, one user's
 * permissions and one user's roles. Rows are mapped to UrlPermission, GenericPermission and Role
 * objects. The DAO must be set before any query runs.
 */
package bingo.security.store;

import bingo.dao.IDao;
import bingo.security.permission.GenericPermission;
import bingo.security.permission.UrlPermission;
import bingo.security.principal.IRole;
import bingo.security.principal.IUser;
import bingo.security.principal.Role;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据库IAuthStore默认实现
 * 
 */
public class DBAuthStore implements IAuthStore {

	public static final String GET_ALL_URL_PERMISSIONS_SQL = "security.getAllUrlPermissions";
	public static final String GET_ALL_USER_PERMISSIONS_SQL = "security.getAllUserPermissions";
	public static final String GET_ALL_USER_ROLES_SQL = "security.getAllUserRoles";
	private static final Logger log = LoggerFactory.getLogger(DBAuthStore.class);
	protected IDao dao;

	public List<UrlPermission> getAllUrlPermissions() {
		log.debug("get all url permissions");
		// An empty parameter map is passed, since this query is given no parameters.
		return dao.queryForList(UrlPermission.class, GET_ALL_URL_PERMISSIONS_SQL,
				new HashMap<String, Object>());
	}

	public List<GenericPermission> getAllUserPermissions(IUser user) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userId", user.getId());
		// The roles go in as one comma-separated string of role ids rather than a list. Example:
		// roles with ids 3 and 7 become "3,7".
		params.put("userRoles", getUserRoles(user));
		log.debug("get all user permissions of '{}'", user.getLoginId());
		return dao.queryForList(GenericPermission.class, GET_ALL_USER_PERMISSIONS_SQL, params);
	}

	public List<? extends IRole> getAllUserRoles(IUser user) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userId", user.getId());
		log.debug("get all user roles of '{}'", user.getLoginId());
		return dao.queryForList(Role.class, GET_ALL_USER_ROLES_SQL, params);
	}

	public IDao getDao() {
		return dao;
	}

	public void setDao(IDao dao) {
		this.dao = dao;
	}

	/**
	 * 以逗号分隔的用户角色id列表, 无角色时返回空字符串
	 */
	private static String getUserRoles(IUser user) {

		String result;
		// Roles are read from the user object as it stands, not through getAllUserRoles, so the
		// string reflects whatever roles the user carries at call time.
		List<? extends IRole> roles = user.getRoles();
		if (roles != null && !roles.isEmpty()) {
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < user.getRoles().size(); i++) {
				if (i > 0) {
					builder.append(",");
				}
				builder.append(roles.get(i).getId());
			}
			result = builder.toString();
		}
		else {
			// With no roles, the query receives an empty string rather than null.
			result = "";
		}
		return result;
	}
}
