/*
 * Talks to one SSO provider: login hands the credentials to the LoginHandler, and issueLoginTicket
 * posts the client's id, secret and a TGT in login-ticket mode, then reads the OpenID-style reply.
 * The handler arrives through setLoginHandler after construction, so the client is usable only
 * once SSOClientBuilder has set it; every request goes to getSsoProviderPath.
 */
package bingo.sso.client.android;

import bingo.sso.client.android.login.LoginHandler;
import bingo.sso.client.android.utils.HttpClientUtils;
import bingo.sso.client.android.utils.OpenIdUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Client of one SSO provider (the OpenID-style endpoint at &lt;ssoBaseEndpoint&gt;/v2), made by
 * SSOClientBuilder.
 */
public class SSOClient {

	protected String clientId;
	protected String clientSecret;
	protected String ssoBaseEndpoint;
	protected LoginHandler loginHandler;

	protected SSOClient(String clientId, String clientSecret, String ssoBaseEndpoint) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.ssoBaseEndpoint = ssoBaseEndpoint;
	}

	/**
	 * 用户登录
	 */
	public Authentication login(Credentials credentials) throws AuthenticationException {
		// loginHandler is null until setLoginHandler runs; SSOClientBuilder.build sets it before
		// returning the client.
		return loginHandler.login(credentials);
	}

	/**
	 * Trades the TGT (the login's ex.token) for a one-time login ticket that a web page takes as
	 * login_ticket. A refused or expired TGT throws AuthenticationException.
	 */
	public String issueLoginTicket(String token) throws AuthenticationException {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put(Constants.OPENID_MODE, Constants.MODE_LOGIN_TICKET_SETUP);
			params.put(Constants.OPENID_EX_CLIENT_ID, clientId);
			params.put(Constants.OPENID_EX_CLIENT_SECRET, clientSecret);
			params.put(Constants.OPENID_EX_TOKEN, token);

			HttpResponse response = HttpClientUtils.post(getSsoProviderPath(), params);

			int statusCode = response.getStatusLine().getStatusCode();
			Map responseData = OpenIdUtils.parseResult(response.getEntity().getContent());
			String mode = (String) responseData.get(Constants.MODE);
			// A ticket comes back only for status 200 with mode ok; otherwise the server's error
			// text, or the mode itself, becomes the message.
			if (statusCode == 200 && Constants.MODE_OK.equals(mode)) {
				String ticket = (String) responseData.get(Constants.EX_LOGIN_TICKET);
				if (ticket == null) {
					throw AuthenticationException.EMPTY_RESPONSE;
				}
				return ticket;
			}
			String error = (String) responseData.get(Constants.ERROR);
			throw new AuthenticationException(error != null ? error : "Not support mode :" + mode);
		} catch (Exception e) {
			// Every failure in the try, including the AuthenticationExceptions thrown above,
			// leaves through causeByException.
			throw AuthenticationException.causeByException(e);
		}
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public String getSsoProviderPath() {
		return ssoBaseEndpoint + (ssoBaseEndpoint.endsWith("/") ? "" : "/") + "v2";
	}

	protected void setLoginHandler(LoginHandler loginHandler) {
		this.loginHandler = loginHandler;
	}

}
