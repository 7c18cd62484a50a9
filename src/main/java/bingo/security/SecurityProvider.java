/*
 * Provides sign-in, sign-out and permission checks over a user store, role store, authenticator
 * and authorizer, which must be set through the setters before use. The signed-in user lives in
 * the HTTP session. authenticate takes the user from there or signs in a trusted login id left as
 * a request attribute. Permission answers and rules for the current user are cached in a
 * per-session concurrent map that sign-in leaves behind and sign-out destroys with the session.
 * Lookups for any other user go to the authorizer on every call.
 */
package bingo.security;

import bingo.common.core.utils.StringUtils;
import bingo.security.authentication.ISecurityAuthenticator;
import bingo.security.authorization.ISecurityAuthorizer;
import bingo.security.exceptions.UserNotFoundException;
import bingo.security.principal.IUser;
import bingo.security.store.IAuthStore;
import bingo.security.store.IUserStore;
import bingo.security.utils.Util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityProvider implements ISecurityProvider {
    private final static Logger log = LoggerFactory.getLogger(SecurityProvider.class);
    /**
     * Public so that another component can place a pre-verified login id on the request for
     * authenticate to pick up.
     */
    public final static String TRUSTED_LOGIN_ID = SecurityProvider.class.getName() + "$loginId";
    /**
     * Session attribute names start with the class name so they do not clash with other
     * attributes.
     */
    private final static String SESSION_CACHE = SecurityProvider.class.getName() + "$cache";
    private final static String SIGNIN_USER = SecurityProvider.class.getName() + "$user";
    protected IAuthStore authStore;
    protected ISecurityAuthenticator authenticator;
    protected ISecurityAuthorizer authorizer;
    protected IUserStore userStore;

    @Override
    public boolean validateUser(String loginId, String password) {
        return getAuthenticator().validateUser(loginId,password);
    }

    @Override
    public String encryptPassword(String password) {
        return getAuthenticator().encryptPassword(password);
    }

    @Override
    public boolean authenticate(HttpServletRequest request) {
        IUser user = getSignedInUserFromSession(request);
        if (user == null) {
            String loginId = getTrustedLoginIdFromRequest(request);
            // A blank or whitespace-only id counts as absent; an unknown id makes signIn throw
            // UserNotFoundException rather than return false.
            if (loginId != null && !"".equals(loginId.trim())) {
                user = signIn(request, loginId);
            }
        }
        return user != null;
    }

    @Override
    public boolean authorize(HttpServletRequest request) {
        return hasPermissionOfRequest(request);
    }

    @Override
    public boolean hasPermission(String operation) {
        return hasPermission(getCurrentUser(SecurityContext.getRequest()), operation);
    }

    @Override
    public boolean hasPermission(IUser user, String operation) {
        String key = "OperationPermission:" + operation;
        // Only the very object stored in the session counts as current; another instance for the
        // same login skips the cache.
        if (!isCurrentUser(user)) {
            return getAuthorizer().isUserHasPermission(user, operation);
        }
        HttpServletRequest request = SecurityContext.getRequest();
        ConcurrentHashMap<String, Object> cache = getSessionCache(request);
        Object o = cache.get(key);
        // The lookup and the put are separate steps, so two threads may both ask the authorizer
        // and the later put replaces the earlier one.
        if (o == null) {
            o = getAuthorizer().isUserHasPermission(user, operation);
            if (o != null) {
                cache.put(key, o);
            }
        }
        return (Boolean) o;
    }

    @Override
    public boolean hasPermissionOfRequest(HttpServletRequest request) {
        return hasPermissionOfRequest(getCurrentUser(request), request);
    }

    @Override
    public boolean hasPermissionOfRequest(IUser user, HttpServletRequest request) {
        String requestPath = Util.getRequestPath(request);
        String queryString = request.getQueryString();
        return hasPermissionOfUrl(user, requestPath, queryString);
    }

    @Override
    public boolean hasPermissionOfUrl(String requestPath, String queryString) {
        return hasPermissionOfUrl(getCurrentUser(SecurityContext.getRequest()), requestPath, queryString);
    }

    @Override
    public boolean hasPermissionOfUrl(IUser user, String requestPath, String queryString) {
        // Path "/admin/users" with query "id=3" gives "UrlPermission:/admin/users?id=3", and an
        // empty query gives "UrlPermission:/admin/users", so each query of a path is cached
        // separately.
        String key = "UrlPermission:" + requestPath + (StringUtils.isEmpty(queryString)?"":"?"+queryString);
        if (!isCurrentUser(user)) {
            return getAuthorizer().isUserHasPermissionOfUrl(user, requestPath, queryString);
        }
        HttpServletRequest request = SecurityContext.getRequest();
        ConcurrentHashMap<String, Object> cache = getSessionCache(request);
        Object o = cache.get(key);
        if (o == null) {
            o = getAuthorizer().isUserHasPermissionOfUrl(user, requestPath, queryString);
            if (o != null) {
                cache.put(key, o);
            }
        }
        return (Boolean) o;
    }

    @Override
    public String getPermissionRule(String operation) {
        return getPermissionRule(getCurrentUser(SecurityContext.getRequest()), operation);
    }

    @Override
    public String getPermissionRule(IUser user, String operation) {
        String key = "PermissionRule:" + operation;
        if (!isCurrentUser(user)) {
            return getAuthorizer().getUserPermissionRule(user, operation);
        }
        HttpServletRequest request = SecurityContext.getRequest();
        ConcurrentHashMap<String, Object> cache = getSessionCache(request);
        Object o = cache.get(key);
        if (o == null) {
            o = getAuthorizer().getUserPermissionRule(user, operation);
            // A null rule is not cached, so it is asked for again on each call.
            if (o != null) {
                cache.put(key, o);
            }
        }
        return (String) o;
    }

    @Override
    public IUser getCurrentUser(HttpServletRequest request) {
        return getSignedInUserFromSession(request);
    }

    @Override
    public IUser signIn(HttpServletRequest request, String username) {
        IUser user = getUser(username);
        if (user == null) {
            // The message text comes from the "UserNotFoundMessage" bundle entry, with the login
            // name filled in.
            throw new UserNotFoundException(Messages.getString("UserNotFoundMessage", username));
        } else {
            storeSignedInUserInSession(request, user);
            log.info("User '{}' signed in", user.getLoginId());
            return user;
        }
    }

    @Override
    public void signOut(HttpServletRequest request) {
        if (log.isDebugEnabled()) {
            IUser user = getSignedInUserFromSession(request);
            if (user != null) {
                log.debug("User '{}' signed out", user.getLoginId());
            }
        }
        removeSignedInUserInSession(request);
    }

    protected void storeSignedInUserInSession(HttpServletRequest request, IUser user) {
        // Signing in starts a new session that keeps the old attributes except the permission cache.
        HttpSession oldSession = request.getSession(false);
        Map<String, Object> attributes = new HashMap<String, Object>();
        if (oldSession != null) {
            // Values are collected before invalidate, since an invalidated session throws
            // IllegalStateException when read.
            Enumeration<?> names = oldSession.getAttributeNames();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                if (!SESSION_CACHE.equals(name)) {
                    attributes.put(name, oldSession.getAttribute(name));
                }
            }
            // The signed-in user ends up in a session with a new id, so a session id known before
            // sign-in no longer reaches it.
            oldSession.invalidate();
        }
        HttpSession session = request.getSession(true);
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            session.setAttribute(entry.getKey(), entry.getValue());
        }
        session.setAttribute(SIGNIN_USER, user);
    }

    protected void removeSignedInUserInSession(HttpServletRequest request) {
        // getSession(true) creates a session if none exists, so neither call here meets a null
        // session.
        request.getSession(true).removeAttribute(SIGNIN_USER);
        // Invalidation also discards the permission cache and every other attribute.
        request.getSession().invalidate();
    }

    protected IUser getSignedInUserFromSession(HttpServletRequest request) {
        // Creates a session even for an anonymous request, so callers never get a null session
        // from this lookup.
        return (IUser) request.getSession(true).getAttribute(SIGNIN_USER);
    }

    protected String getTrustedLoginIdFromRequest(HttpServletRequest request) {
        return (String) request.getAttribute(TRUSTED_LOGIN_ID);
    }

    protected ConcurrentHashMap<String, Object> getSessionCache(HttpServletRequest request) {
        HttpSession session = request.getSession(true);
        ConcurrentHashMap<String, Object> cache = (ConcurrentHashMap<String, Object>) session.getAttribute(SESSION_CACHE);

        // The second check inside the lock keeps concurrent requests of one session from each
        // installing their own map.
        if (cache == null) {
            synchronized (session) {
                cache = (ConcurrentHashMap<String, Object>) session.getAttribute(SESSION_CACHE);
                if (cache == null) {
                    cache = new ConcurrentHashMap<String, Object>();
                    session.setAttribute(SESSION_CACHE, cache);
                }
            }
        }
        return cache;
    }

    public IUserStore getUserStore() {
        return userStore;
    }

    public void setUserStore(IUserStore userStore) {
        this.userStore = userStore;
    }

    public IAuthStore getAuthStore() {
        return authStore;
    }

    public void setAuthStore(IAuthStore authStore) {
        this.authStore = authStore;
    }

    public ISecurityAuthorizer getAuthorizer() {
        return authorizer;
    }

    public void setAuthorizer(ISecurityAuthorizer authorizer) {
        this.authorizer = authorizer;
    }

    public ISecurityAuthenticator getAuthenticator() {
        return authenticator;
    }

    public void setAuthenticator(ISecurityAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    @Override
    public IUser getUser(String loginId) {
        IUser user = getUserStore().getUserByLoginId(loginId);
        if (user == null) {
            user = null;
        } else {
            // Roles are loaded from the auth store every time a user is fetched, so a new sign-in
            // sees current roles.
            user.setRoles(getAuthStore().getAllUserRoles(user));
        }
        return user;
    }

    @Override
    public boolean isCurrentUser(IUser user) {
        HttpServletRequest request = SecurityContext.getRequest();
        // Reference comparison; with nobody signed in, a null user counts as current, so its
        // answers are cached in the session.
        return getSignedInUserFromSession(request) == user;
    }
}
