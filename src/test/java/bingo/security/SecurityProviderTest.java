/*
 * A SecurityProvider is wired the way an application would wire it. Users come from an in-memory
 * map keyed by login ID, while roles and permissions come through DBAuthStore's named queries,
 * answered by Dao. One user store and one auth store are shared by the provider, its authenticator
 * and its authorizer. The provider is also registered in the static SecurityContext, which
 * tearDown clears again with the current request. The tests cover password checks, sign-in through
 * a trusted login ID, role, operation and URL checks for a user with a role and one without, and
 * refusals for a missing or unknown login.
 */
package bingo.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bingo.ServletFakes;
import bingo.dao.IDao;
import bingo.security.authentication.SecurityAuthenticator;
import bingo.security.authorization.SecurityAuthorizer;
import bingo.security.exceptions.UserNotFoundException;
import bingo.security.permission.GenericPermission;
import bingo.security.permission.UrlPermission;
import bingo.security.principal.IRole;
import bingo.security.principal.IUser;
import bingo.security.principal.Role;
import bingo.security.store.DBAuthStore;
import bingo.security.store.IUserStore;
import bingo.security.utils.MD5;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A web application's security set up as the library is meant to be used: users from the
 * application's store, roles and permissions through DBAuthStore's named queries.
 */
public class SecurityProviderTest {

	/**
	 * Filled again in setUp for every test; unknown login IDs get null from this map.
	 */
	private final Map<String, User> users = new HashMap<String, User>();
	private SecurityProvider provider;

	static class User implements IUser {
		String id;
		String loginId;
		String password;
		List<? extends IRole> roles;
		final Map<String, Object> data = new HashMap<String, Object>();

		User(String id, String loginId, String password) {
			this.id = id;
			this.loginId = loginId;
			// Only the MD5.encrypt form is stored, yet the tests expect validateUser to accept the
			// plain password.
			this.password = MD5.encrypt(password);
		}

		public String getId() { return id; }
		public String getLoginId() { return loginId; }
		public String getPassword() { return password; }
		public List<? extends IRole> getRoles() { return roles; }
		public void setRoles(List<? extends IRole> roles) { this.roles = roles; }
		/**
		 * Properties are always an empty new map and getProperty is always null; only getData
		 * returns a map that callers can change.
		 */
		public Map<String, Object> getProperties() { return new HashMap<String, Object>(); }
		public Object getProperty(String name) { return null; }
		public Map<String, Object> getData() { return data; }
	}

	/**
	 * The database behind DBAuthStore's queries: zhangsan has role admin; role admin may manage
	 * users; /admin/users.jsp needs that operation.
	 */
	static class Dao implements IDao {
		/**
		 * The named query and its parameters decide the rows; any other query gets an empty list.
		 * The unchecked cast is needed because the rows are Role, GenericPermission or
		 * UrlPermission whatever T is.
		 */
		@SuppressWarnings("unchecked")
		public <T> List<T> queryForList(Class<T> type, String sqlId, Map<String, Object> params) {
			List<Object> rows = new ArrayList<Object>();
			// Only user ID u1 has a role, so every other user gets no roles.
			if (DBAuthStore.GET_ALL_USER_ROLES_SQL.equals(sqlId) && "u1".equals(params.get("userId"))) {
				Role role = new Role();
				role.setId("admin");
				rows.add(role);
			} else if (DBAuthStore.GET_ALL_USER_PERMISSIONS_SQL.equals(sqlId)
					&& Arrays.asList(((String) params.get("userRoles")).split(",")).contains("admin")) {
				GenericPermission permission = new GenericPermission();
				permission.setOperation("user.manage");
				rows.add(permission);
			} else if (DBAuthStore.GET_ALL_URL_PERMISSIONS_SQL.equals(sqlId)) {
				UrlPermission permission = new UrlPermission();
				permission.setUrl("/admin/users.jsp");
				permission.setOperation("user.manage");
				rows.add(permission);
			}
			return (List<T>) rows;
		}
	}

	@Before
	public void setUp() {
		users.put("zhangsan", new User("u1", "zhangsan", "pass1"));
		users.put("lisi", new User("u2", "lisi", "pass2"));
		// Both lookups read the same map, so a login ID unknown to it yields null from either.
		IUserStore userStore = new IUserStore() {
			public IUser getUserByLoginId(String loginId) {
				return users.get(loginId);
			}

			public IUser getUserLoginInfo(String loginId) {
				return users.get(loginId);
			}
		};
		DBAuthStore authStore = new DBAuthStore();
		authStore.setDao(new Dao());
		SecurityAuthenticator authenticator = new SecurityAuthenticator();
		authenticator.setUserStore(userStore);
		SecurityAuthorizer authorizer = new SecurityAuthorizer();
		authorizer.setAuthStore(authStore);

		provider = new SecurityProvider();
		provider.setUserStore(userStore);
		provider.setAuthStore(authStore);
		provider.setAuthenticator(authenticator);
		provider.setAuthorizer(authorizer);
		// Static registration lets SecurityContext.getCurrentUser reach this provider without a
		// reference being passed around.
		SecurityContext.setProvider(provider);
	}

	@After
	public void tearDown() {
		// Both are static, so leaving them set would leak into later tests.
		SecurityContext.setRequest(null);
		SecurityContext.setProvider(null);
	}

	/**
	 * Paths are given without the context path, so request("/index.jsp") has contextPath /app and
	 * URI /app/index.jsp.
	 */
	private static ServletFakes.Request request(String uri) {
		ServletFakes.Request request = new ServletFakes.Request();
		request.contextPath = "/app";
		request.uri = "/app" + uri;
		return request;
	}

	@Test
	public void signedInUserIsAllowedTheUrlsOfHisRoles() {
		assertTrue(provider.validateUser("zhangsan", "pass1"));
		// A wrong password and an unknown login ID both give false rather than throwing.
		assertFalse(provider.validateUser("zhangsan", "pass2"));
		assertFalse(provider.validateUser("wangwu", "pass1"));

		// the application has checked the password and hands the login ID on as trusted
		ServletFakes.Request signIn = request("/admin/users.jsp");
		signIn.queryString = "tab=2";
		// Instead of credentials, the request carries the login ID under TRUSTED_LOGIN_ID as an
		// attribute.
		signIn.attributes.put(SecurityProvider.TRUSTED_LOGIN_ID, "zhangsan");
		HttpServletRequest request = signIn.proxy();
		// The request is registered first so that getCurrentUser and the one-argument permission
		// checks read the same request.
		SecurityContext.setRequest(request);
		assertTrue(provider.authenticate(request));
		IUser user = SecurityContext.getCurrentUser();
		// assertSame: the signed-in user is the store's own instance, whose roles were filled from
		// the role query.
		assertSame(users.get("zhangsan"), user);
		assertEquals("admin", user.getRoles().get(0).getId());

		assertTrue(provider.authorize(request));
		assertTrue(provider.hasPermission("user.manage"));
		// The path excludes the context path and the query string is passed on its own.
		assertTrue(provider.hasPermissionOfUrl("/admin/users.jsp", "tab=2"));

		// another user without the role is refused the same page, but not an unguarded one
		IUser lisi = provider.getUser("lisi");
		// lisi has no role, so the permission query returns nothing. The guarded URL is refused,
		// while /index.jsp has no rule and is allowed.
		assertFalse(provider.hasPermissionOfUrl(lisi, "/admin/users.jsp", null));
		assertTrue(provider.hasPermissionOfUrl(lisi, "/index.jsp", null));
		assertNull(provider.getPermissionRule(lisi, "user.manage"));
	}

	@Test
	public void unknownOrMissingLoginIsNotAuthenticated() {
		ServletFakes.Request anonymous = request("/index.jsp");
		// With no trusted login ID, authenticate returns false instead of throwing.
		assertFalse(provider.authenticate(anonymous.proxy()));

		ServletFakes.Request stranger = request("/index.jsp");
		stranger.attributes.put(SecurityProvider.TRUSTED_LOGIN_ID, "wangwu");
		try {
			// A trusted login ID missing from the store throws UserNotFoundException, and
			// afterwards there is no current user.
			provider.authenticate(stranger.proxy());
			fail("an unknown login ID must be refused");
		} catch (UserNotFoundException e) {
			assertEquals("用户“wangwu”不存在", e.getMessage());
		}
		assertNull(provider.getCurrentUser(stranger.proxy()));
	}

}
