/*
 * Decides whether a user may perform an operation or open a URL. The user's generic permissions
 * and the full URL permission list are loaded from the auth store once, then cached in the user's
 * data map under the two keys. A URL check keeps the URL permissions whose virtual path equals the
 * request path, takes the longest URL that prefixes the request, and reduces the question to
 * operation checks. When no permission exists for the path, the decision list decides.
 */
package bingo.security.authorization;

import bingo.common.core.utils.StringUtils;
import bingo.security.permission.GenericPermission;
import bingo.security.permission.UrlPermission;
import bingo.security.principal.IUser;
import bingo.security.store.IAuthStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * 默认ISecurityAuthorizer接口实现
 * 
 */
public class SecurityAuthorizer implements ISecurityAuthorizer {

	/** 用户数据中缓存所有URL权限的key */
	private static final String ALL_URL_PERMISSIONS = "Security:AllUrlPermissions";
	/** 用户数据中缓存用户所有权限的key */
	private static final String ALL_USER_PERMISSIONS = "Security:AllUserPermissions";

	protected IAuthStore authStore;
	protected List<IUrlPermissionDecision> urlPermissionDecisions = new ArrayList<IUrlPermissionDecision>();

	public boolean isUserHasPermission(IUser user, String operation) {
		List<GenericPermission> permissions = getAllUserPermissions(user);
		for (GenericPermission p : permissions) {
			// Operation names are compared exactly and case-sensitively, and a null operation
			// argument throws NullPointerException.
			if (operation.equals(p.getOperation())) {
				return true;
			}
		}
		return false;
	}

	public boolean isUserHasPermissionOfUrl(IUser user, String requestPath, String queryString) {

		// 检测用户指定URL的权限
		List<UrlPermission> permissions = getAllUrlPermissions(user, requestPath);
		List<String> urlPermissions = new ArrayList<String>();
		if (!permissions.isEmpty()) {

			UrlPermission permission = null;
			String requestUrl = requestPath
					+ (StringUtils.isEmpty(queryString) ? "" : ("?" + queryString));
			for (UrlPermission p : permissions) {
				if (StringUtils.isNotEmpty(p.getUrl()) && requestUrl.startsWith(p.getUrl())) {
					// Equal-length prefixes collect alternative operations, and a longer prefix
					// replaces them all. Example: "/a.do" for X and then "/a.do" for Y yield [X,
					// Y]. A later "/a.do?m=1", of length 9, clears that list and leaves only its
					// own operation.
					if (permission != null && permission.getUrl().length() == p.getUrl().length()) {
						urlPermissions.add(p.getOperation());
					}
					if (permission == null || permission.getUrl().length() < p.getUrl().length()) {
						permission = p;
						urlPermissions.clear();
						urlPermissions.add(p.getOperation());
					}
				}
			}

			// When permissions exist for the path but none of their URLs prefixes the request URL,
			// access is granted.
			if (!urlPermissions.isEmpty()) {
				return this.isUserHasPermission(user, urlPermissions);
			}
			else {
				return true;
			}
		}
		else {

			return isUserHasPermissionOfUrlByOtherDecision(user, requestPath, queryString);
		}

	}

	/**
	 * 由其他URL权限决策器判断权限, 没有匹配的决策器时默认允许访问
	 */
	protected boolean isUserHasPermissionOfUrlByOtherDecision(IUser user,
			String requestPath, String queryString) {
		boolean hasPermission = false;
		boolean isMatched = false;
		for (IUrlPermissionDecision urlPermissionDecision : urlPermissionDecisions) {
			if (urlPermissionDecision.isMatched(user, requestPath, queryString)) {
				isMatched = true;
				// hasPermission keeps the result of the last matched decision. The loop stops at
				// the first matched decision that grants access, so a denial is overridden by any
				// later grant.
				hasPermission = urlPermissionDecision.isUserHasPermission(user, requestPath,
						queryString);
			}
			if (hasPermission) {
				break;
			}
		}
		if (isMatched) {

			return hasPermission;
		}
		else {

			return true;
		}
	}

	private boolean isUserHasPermission(IUser user, List<String> operations) {

		for (String operation : operations) {
			if (this.isUserHasPermission(user, operation)) {
				return true;
			}
		}
		return false;
	}

	public String getUserPermissionRule(IUser user, String operation) {

		SortedSet<GenericPermission> permissions = new TreeSet<GenericPermission>(
				new Comparator<GenericPermission>() {

					public int compare(GenericPermission p1, GenericPermission p2) {
						// This comparator never returns 0, so permissions of equal priority are
						// all kept. first() is then one with the lowest priority value. Example:
						// priorities 3, 1, 2 give the rule of the priority-1 permission.
						return (p1.getPriority() <= p2.getPriority() ? -1 : 1);
					}
				});
		List<GenericPermission> allUserPermissions = getAllUserPermissions(user);
		for (GenericPermission p : allUserPermissions) {
			if (operation.equals(p.getOperation())) {
				permissions.add(p);
			}
		}
		return (permissions.isEmpty() ? null : permissions.first().getRule());
	}

	protected List<GenericPermission> getAllUserPermissions(IUser user) {

		// Once cached, the list is reused for as long as the user's data holds it, so store
		// changes are not picked up for this user object.
		List<GenericPermission> permissions = (List<GenericPermission>) user.getData().get(
				ALL_USER_PERMISSIONS);
		if (permissions == null) {
			permissions = getAuthStore().getAllUserPermissions(user);
			user.getData().put(ALL_USER_PERMISSIONS, permissions);
		}

		return permissions;
	}

	protected List<UrlPermission> getAllUrlPermissions(IUser user, String requestPath) {

		List<UrlPermission> permissions = getAllUrlPermissions(user);
		List<UrlPermission> list = new ArrayList<UrlPermission>();
		for (UrlPermission p : permissions) {
			if (p.getVirtualPath() != null && p.getVirtualPath().equals(requestPath)) {
				list.add(p);
			}
		}
		return list;
	}

	protected List<UrlPermission> getAllUrlPermissions(IUser user) {

		List<UrlPermission> permissions = (List<UrlPermission>) user.getData().get(
				ALL_URL_PERMISSIONS);
		if (permissions == null) {
			// The whole URL permission list is loaded, not one filtered by user, yet each user's
			// data holds its own reference.
			permissions = getAuthStore().getAllUrlPermissions();
			user.getData().put(ALL_URL_PERMISSIONS, permissions);
		}

		return permissions;
	}

	/**
	 * @return Returns the authStore.
	 */
	public IAuthStore getAuthStore() {
		return authStore;
	}

	/**
	 * @param authStore
	 *            The authStore to set.
	 */
	public void setAuthStore(IAuthStore authStore) {
		this.authStore = authStore;
	}

	/**
	 * @return the urlPermissionDecisions
	 */
	public List<IUrlPermissionDecision> getUrlPermissionDecisions() {
		return urlPermissionDecisions;
	}

	/**
	 * @param urlPermissionDecisions
	 *            the urlPermissionDecisions to set
	 */
	public void setUrlPermissionDecisions(List<IUrlPermissionDecision> urlPermissionDecisions) {
		this.urlPermissionDecisions = urlPermissionDecisions;
	}

}
