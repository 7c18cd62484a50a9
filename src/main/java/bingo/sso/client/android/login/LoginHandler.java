/*
 * Signs a user in against the SSO provider and turns the key/value reply into an Authentication.
 * login posts the credentials together with the client id, client secret and checkid_setup mode.
 * It parses the body with OpenIdUtils.parseResult and passes a 200 reply to parseAuthentication.
 * That method builds the object through the overridable createAuthentication, fills it in
 * staticParseAuthentication, then calls parseExtendAttributes, which does nothing here. The static
 * pair lets callers parse a reply without a handler instance.
 */
package bingo.sso.client.android.login;

import android.util.Log;

import bingo.sso.client.android.AppSpecifiedSecret;
import bingo.sso.client.android.Authentication;
import bingo.sso.client.android.AuthenticationException;
import bingo.sso.client.android.AuthenticationFailModeException;
import bingo.sso.client.android.Credentials;
import bingo.sso.client.android.Principal;
import bingo.sso.client.android.SSOClient;
import bingo.sso.client.android.ServiceTicket;
import bingo.sso.client.android.Token;
import bingo.sso.client.android.utils.HttpClientUtils;
import bingo.sso.client.android.utils.OpenIdUtils;

import java.util.Map;

import org.apache.http.HttpResponse;

public class LoginHandler {
	protected SSOClient ssoClient;
	
	public LoginHandler(SSOClient ssoClient) {
		super();
		this.ssoClient = ssoClient;
	}
	/**
	 * 用户登录
	 * @param credentials
	 * @return
	 * @throws AuthenticationException
	 */
	public Authentication login(Credentials credentials)
			throws AuthenticationException {
		try {
			// Stays null for any status other than 200, 400 or 500, so login can return null
			// without throwing.
			Authentication authentication = null;
			Map<String, String> params = credentials.credentialsToMap();
			// These puts come after the credential fields, so they overwrite any entries of the
			// same name that the credentials supplied.
			params.put("openid.mode", "checkid_setup");
			params.put("openid.ex.client_id", ssoClient.getClientId());
			params.put("openid.ex.client_secret",ssoClient.getClientSecret());
			
			HttpResponse response = HttpClientUtils.post(ssoClient
					.getSsoProviderPath(), params);
				
			int statusCode = response.getStatusLine().getStatusCode();
			// The body is parsed before the status check because the error branch also needs it:
			// its error key becomes the exception message.
			Map responseData = OpenIdUtils.parseResult(response.getEntity()
					.getContent());
			if (statusCode == 200) {
				authentication = parseAuthentication(responseData);
			} else if (statusCode == 400 || statusCode == 500) {
				throw new AuthenticationException((String)responseData.get("error"));
			}
			
			return authentication;
		} catch (Exception e) {
			throw AuthenticationException.causeByException(e);
		}
	}


	/**
	 * 用户登录后，从response中创建出客户信息
	 * @param responseData
	 * @return
	 * @throws AuthenticationException
	 */
	protected Authentication parseAuthentication(Map responseData)
			throws AuthenticationException {
		// Both hooks run on the same object in this order, so an override of parseExtendAttributes
		// sees the standard fields already set.
		Authentication authentication = staticParseAuthentication(createAuthentication(), responseData);
		parseExtendAttributes(authentication, responseData);
		return authentication;
	}

	protected void parseExtendAttributes(Authentication authentication,
			Map responseData) {
	}

	/**
	 * Reads keys without the openid. prefix. Mode ok always sets the principal, token and refresh
	 * token, and sets the access token, service ticket and app secret only when their keys are
	 * present. Mode fail throws AuthenticationFailModeException with the error text. Any other
	 * mode, including a missing one, throws AuthenticationException.
	 */
	public static Authentication staticParseAuthentication(Authentication authentication,
			Map responseData) throws AuthenticationException {
		try{
			String mode = (String) responseData.get("mode");
			Log.d("DEBUG", "responseData keys: " + responseData.keySet());
			if ("ok".equals(mode)) {
				String identity = (String) responseData.get("identity");
				String token = (String) responseData.get("ex.token");
				String tokenExpiresStr = (String) responseData
						.get("ex.token_expires");
				
				
				String serviceTicketId = (String) responseData
				.get("ex.service_ticket");
				String appSpecifiedSecret = (String) responseData
				.get("ex.spec_secret");
				String appSpecifiedSecretExpiresStr = (String) responseData
				.get("ex.spec_secret_expires");
				
				
				String refreshTokenId = (String) responseData
				.get("ex.oauth_refresh_token");
				String accessTokenId = (String) responseData
				.get("ex.oauth_access_token");
				String accessTokenExpiresdStr = (String) responseData
				.get("ex.oauth_access_token_expires");
				
				String eCode = (String) responseData
				.get("ex.E_CODE");
				
				authentication.setPrincipal(new Principal(identity));
				// token_expires must be present and numeric, because parseLong throws
				// NumberFormatException on null or bad text and the outer catch wraps it.
				authentication.setToken(new Token(token, Long
						.parseLong(tokenExpiresStr)));
				if (accessTokenExpiresdStr != null) {
					authentication.setAccessToken(new Token(accessTokenId, Long
						.parseLong(accessTokenExpiresdStr)));
				}
				// The lifetime is fixed at 30 × 24 × 60 × 60 × 1000 = 2,592,000,000, which is
				// thirty days if read as milliseconds, whatever the reply says.
				authentication.setRefreshToken(new Token(refreshTokenId, 30L * 24 * 60 * 60 * 1000));
				authentication.setMode(mode);
				
				authentication.seteCode(eCode);
				if (serviceTicketId != null) {
					authentication.setServiceTicket(new ServiceTicket(
						serviceTicketId));
				}
				if (appSpecifiedSecret != null) {
					// A secret without a numeric spec_secret_expires makes parseLong throw, which
					// fails the whole parse.
					authentication.setAppSpecifiedSecret(new AppSpecifiedSecret(
						appSpecifiedSecret, Long
						.parseLong(appSpecifiedSecretExpiresStr)));
				}
				return authentication;
			} else if ("fail".equals(mode)) {
				throw new AuthenticationFailModeException((String) responseData.get("error"));
			} else {
				throw new AuthenticationException("Not support mode :" + mode);
			}
		}catch(AuthenticationException ae){
			throw ae;
		}catch(Exception e){
			throw AuthenticationException.causeByException(e);
		}
	}
	

	protected Authentication createAuthentication() {
		return staticCreateAuthentication();
	}

	public static Authentication staticCreateAuthentication() {
		return new Authentication();
	}
}
