/*
 * Ends a session on the SSO provider by posting the token id with logout mode and the client
 * credentials, then checking the parsed reply; every failure leaves as a LogoutException.
 */
package bingo.sso.client.android.logout;

import bingo.sso.client.android.AuthenticationException;
import bingo.sso.client.android.LogoutException;
import bingo.sso.client.android.SSOClient;
import bingo.sso.client.android.Token;
import bingo.sso.client.android.utils.HttpClientUtils;
import bingo.sso.client.android.utils.OpenIdUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class LogoutHandler {

	protected SSOClient ssoClient;

	public LogoutHandler(SSOClient ssoClient) {
		super();
		this.ssoClient = ssoClient;
	}

	/**
	 * 向SSO服务端发送注销请求
	 * @param token
	 * @throws LogoutException
	 */
	public void logout(Token token) throws LogoutException {
		try {
			// token must not be null; getId runs inside the try, so a failure here is wrapped as a
			// LogoutException too.
			String tokenId = token.getId();
			Map<String, String> params = new HashMap<String, String>();
			params.put("openid.mode", "logout");
			params.put("openid.ex.client_id", ssoClient.getClientId());
			params.put("openid.ex.client_secret", ssoClient.getClientSecret());
			params.put("openid.ex.token", tokenId);
			
			HttpResponse response = HttpClientUtils.post(ssoClient
					.getSsoProviderPath(), params);
			
			int statusCode = response.getStatusLine().getStatusCode();
			Map responseData = OpenIdUtils.parseResult(response.getEntity()
					.getContent());
			
			// A 200 reply still fails unless its mode is ok, while statuses other than 200, 400
			// and 500 return without any error.
			if (statusCode == 200) {
				String mode = (String) responseData.get("mode");
				if (!"ok".equals(mode)) {

					throw new AuthenticationException("Not support mode :"
							+ mode);
				}
			} else if (statusCode == 400 || statusCode == 500) {
				throw new AuthenticationException((String)responseData.get("error"));
			}
			
			
		} catch (Exception e) {
			// The AuthenticationExceptions thrown above are also converted here.
			throw LogoutException.causeByException(e);
		}

	}

}
