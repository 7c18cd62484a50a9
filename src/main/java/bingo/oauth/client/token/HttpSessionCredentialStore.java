/*
 * Persists a credential's access token, refresh token and expiry as a serializable snapshot in the
 * session of the current request. The session comes from OAuth2ClientContextHolder, so every
 * method needs a context bound to the thread, as OAuth2ClientContextFilter does. Entries are keyed
 * by resource id and user id.
 */
package bingo.oauth.client.token;

import bingo.oauth.client.OAuth2ClientContext;
import bingo.oauth.client.OAuth2ClientContextHolder;
import bingo.oauth.client.resource.OAuth2ProtectedResourceDetails;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialStore;

import java.io.Serializable;

import javax.servlet.http.HttpSession;

/**
 * Keeps the tokens of one resource in the HTTP session of the current request (see
 * OAuth2ClientContextHolder), one entry per user id.
 */
public class HttpSessionCredentialStore implements CredentialStore {

	private final OAuth2ProtectedResourceDetails resource;

	public HttpSessionCredentialStore(OAuth2ProtectedResourceDetails resource) {
		this.resource = resource;
	}

	@Override
	public boolean load(String userId, Credential credential) {
		// A missing entry returns false and leaves the credential's current values as they are.
		StoredCredential stored = (StoredCredential) getSession().getAttribute(getKey(userId));
		if (stored == null) {
			return false;
		}
		credential.setAccessToken(stored.accessToken);
		credential.setRefreshToken(stored.refreshToken);
		credential.setExpirationTimeMilliseconds(stored.expirationTimeMilliseconds);
		return true;
	}

	@Override
	public void store(String userId, Credential credential) {
		// A fresh snapshot is taken on each call, so later changes to the credential are not seen
		// until store runs again.
		StoredCredential stored = new StoredCredential();
		stored.accessToken = credential.getAccessToken();
		stored.refreshToken = credential.getRefreshToken();
		stored.expirationTimeMilliseconds = credential.getExpirationTimeMilliseconds();
		getSession().setAttribute(getKey(userId), stored);
	}

	@Override
	public void delete(String userId, Credential credential) {
		getSession().removeAttribute(getKey(userId));
	}

	private String getKey(String userId) {
		// For example, resource "drive" and user "u1" give the class name followed by ":drive:u1",
		// which keeps two resources' tokens for one user apart.
		return HttpSessionCredentialStore.class.getName() + ":" + resource.getId() + ":" + userId;
	}

	private HttpSession getSession() {
		OAuth2ClientContext<Credential> context = OAuth2ClientContextHolder.getContext();
		if (context == null) {
			throw new IllegalStateException("No OAuth 2 client context has been established");
		}
		// With true, a session is created when the request has none, so store works on a first
		// visit.
		return context.getServletRequest().getSession(true);
	}

	private static class StoredCredential implements Serializable {
		private static final long serialVersionUID = 3968474402867127813L;
		String accessToken;
		String refreshToken;
		Long expirationTimeMilliseconds;
	}

}
