/*
 * Obtains an OAuth2 access token by the authorization-code grant for the request held in the
 * thread's client context. obtainAccessToken first loads a credential stored under a fixed key. If
 * it has none and the request carries no code, it starts the flow: it saves the resource details,
 * redirect URI, state and where to return in the HTTP session under a fresh random key, then
 * throws UserRedirectRequiredException with the authorization URL. When the request does carry a
 * code, it checks the state against the session and exchanges the code for a token that the flow
 * stores. The second half finds the saved entries through the resourceSessionKey that the redirect
 * URI carries back.
 */
package bingo.oauth.client.token.grant.code;

import bingo.oauth.client.OAuth2ClientContext;
import bingo.oauth.client.OAuth2ClientContextHolder;
import bingo.oauth.client.exception.OAuth2Exception;
import bingo.oauth.client.exception.UserRedirectRequiredException;
import bingo.oauth.client.filter.OAuth2ClientContextFilter;
import bingo.oauth.client.resource.OAuth2ProtectedResourceDetails;
import bingo.oauth.client.token.IAccessTokenProvider;
import bingo.oauth.client.util.UrlUtils;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.AuthorizationCodeResponseUrl;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

public class AuthorizationCodeAccessTokenProvider implements IAccessTokenProvider {
	private AuthorizationCodeFlow authorizationCodeFlow = null;
	/**
	 * Fixed id under which the flow loads and stores the credential; every call of this provider
	 * uses the same id.
	 */
	private String sessionCurrentUserKey = "sessionCurrentUserKey";
	/**
	 * Appended to the server base URL to form the redirect URI to which the authorization server
	 * sends the user back.
	 */
	private String authorizationCodeCallbackUrl = "/servlet/authcodecallback";

	public AuthorizationCodeAccessTokenProvider(
			AuthorizationCodeFlow authorizationCodeFlow) {
		this.authorizationCodeFlow = authorizationCodeFlow;
	}

	@Override
	public boolean supportsResource(OAuth2ProtectedResourceDetails resource) {
		return resource instanceof AuthorizationCodeResourceDetails
				&& "authorization_code".equals(resource.getGrantType());
	}

	@Override
	public Credential obtainAccessToken(OAuth2ProtectedResourceDetails details) {
		OAuth2ClientContext<Credential> context = OAuth2ClientContextHolder.getContext();
		HttpServletRequest request = context.getServletRequest();
		context.getServletResponse();
		AuthorizationCodeResourceDetails authorizationCodeDetails = (AuthorizationCodeResourceDetails) details;
		Credential credential;
		try {
			// A null or token-less result means the grant has to be run.
			credential = authorizationCodeFlow.loadCredential(sessionCurrentUserKey);
		} catch (IOException e) {
			throw new OAuth2Exception(e);
		}
		if (credential == null || credential.getAccessToken() == null) {
			String code = parseAuthorizationCode(request);
			if (code == null) {
				// A key such as "oauth" followed by 32 hex digits groups all session attributes of
				// this attempt, so several pending authorizations can share one session.
				String resourceSessionKey = getUUID("oauth");
				String redirectUri = UrlUtils.buildServerBaseUrl(request)
						+ authorizationCodeCallbackUrl + "?resourceSessionKey="
						+ resourceSessionKey;
				request.getSession().setAttribute(resourceSessionKey, details);
				request.getSession().setAttribute(
						resourceSessionKey + "redirectUri",
						redirectUri);
				String state = getUUID("state");
				request.getSession().setAttribute(resourceSessionKey + "state", state);
				// A non-AJAX POST cannot be repeated by a plain redirect, so its parameters are
				// saved as a form to post again; other requests keep only the URL to return to.
				if ("POST".equalsIgnoreCase(request.getMethod())&&!UrlUtils.isAjax(request)) {
					request.getSession()
							.setAttribute(
									resourceSessionKey + "postReturnUrlData",
									calculatePostReturnUrlData(request));
				} else {
					request.getSession().setAttribute(
							resourceSessionKey + "returnUrl",
							calculateReturnUri(request));
				}
				// The throw ends the call; the caller must send the user to this URL, which
				// carries the same redirect URI and state saved above.
				throw new UserRedirectRequiredException(
						authorizationCodeFlow.newAuthorizationUrl()
								.setRedirectUri(redirectUri).setState(state).build(),null);
			}
			// The key arrives in the query string of the redirect URI built above; an unknown or
			// missing key finds no saved state and fails the check below.
			String resourceSessionKey = request.getParameter("resourceSessionKey");
			String expectedState = (String) request.getSession().getAttribute(resourceSessionKey + "state");
			if (expectedState == null || !expectedState.equals(request.getParameter("state"))) {
				throw new OAuth2Exception(new IOException("Authorization state does not match"));
			}
			TokenResponse tokenResponse=null;
			try {
				// The token request repeats the exact redirect URI sent with the authorization
				// request.
				String redirectUri=(String)request.getSession().getAttribute(resourceSessionKey + "redirectUri");
				tokenResponse = authorizationCodeFlow.newTokenRequest(code)
						.setRedirectUri(redirectUri).execute();
				// Stored under the same id that loadCredential reads, so later calls skip the
				// grant.
				credential = authorizationCodeFlow.createAndStoreCredential(
						tokenResponse, sessionCurrentUserKey);
			} catch (IOException e) {
				throw new OAuth2Exception(e);
			}
		}
		return credential;
	}
	private String calculatePostReturnUrlData(HttpServletRequest request){
		return UrlUtils.preparePostForm(calculateReturnUri(request), UrlUtils.buildPostData(request));
	}
	private String parseAuthorizationCode(HttpServletRequest request) {
		// Without a code parameter the full URL is not rebuilt or parsed.
		if (request.getParameter("code")==null) {
			return null;
		}
		// The query string is appended so AuthorizationCodeResponseUrl can read the code from the
		// complete URL.
		StringBuffer buf = request.getRequestURL();
		if (request.getQueryString() != null) {
			buf.append('?').append(request.getQueryString());
		}
		AuthorizationCodeResponseUrl responseUrl = new AuthorizationCodeResponseUrl(buf.toString());
		return responseUrl.getCode();
	}
	private String calculateReturnUri(HttpServletRequest request) {
		String returnUri;
		// AJAX requests return to the shared AJAX callback page rather than to their own URL.
		if (UrlUtils.isAjax(request)) {
			returnUri = UrlUtils.buildServerBaseUrl(request)
					+ OAuth2ClientContextFilter.ajaxCallBackUrl;
		} else {
			String queryString = request.getQueryString();
			// A null or empty query string adds no "?", so "/app/page" stays as is while "a=1"
			// gives "/app/page?a=1".
			if (queryString != null && !"".equals(queryString)) {
				queryString = "?" + queryString;
			} else {
				queryString = "";
			}
			returnUri = request.getRequestURL() + queryString;
		}
		return returnUri;
	}
	private String getUUID(String prefix) {
		// Dashes are removed, so the result is the prefix plus 32 hex characters; a null prefix
		// yields only the hex.
		return (prefix == null ? "" : prefix)
				+ UUID.randomUUID().toString().replaceAll("-", "");
	}
}
