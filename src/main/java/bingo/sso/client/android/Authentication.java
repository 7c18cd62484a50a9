/*
 * Mutable bean holding what a single sign-on login returns: the principal, general, access and
 * refresh tokens, an OAuth code, an app-specific secret, a service ticket, and the mode and eCode
 * strings. Nothing is validated or derived. Every field starts null and changes only through its
 * setter.
 */
package bingo.sso.client.android;

public class Authentication {

	protected Principal principal;
	protected Token token;
	/**
	 * These are slots separate from token, and nothing here links accessToken or refreshToken to
	 * it.
	 */
	protected Token accessToken;
	protected Token refreshToken;
	protected String oauthAuthCode;
	protected AppSpecifiedSecret appSpecifiedSecret;
	protected ServiceTicket serviceTicket;
	protected String mode;
	protected String eCode;

	public Principal getPrincipal() {
		return principal;
	}

	public void setPrincipal(Principal principal) {
		this.principal = principal;
	}

	public Token getToken() {
		return token;
	}

	public void setToken(Token token) {
		this.token = token;
	}

	public Token getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(Token token) {
		this.accessToken = token;
	}

	public Token getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(Token refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getOauthAuthCode() {
		return oauthAuthCode;
	}

	public void setOauthAuthCode(String oauthAuthCode) {
		this.oauthAuthCode = oauthAuthCode;
	}

	public AppSpecifiedSecret getAppSpecifiedSecret() {
		return appSpecifiedSecret;
	}

	public void setAppSpecifiedSecret(AppSpecifiedSecret appSpecifiedSecret) {
		this.appSpecifiedSecret = appSpecifiedSecret;
	}

	public ServiceTicket getServiceTicket() {
		return serviceTicket;
	}

	public void setServiceTicket(ServiceTicket serviceTicket) {
		this.serviceTicket = serviceTicket;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	/**
	 * JavaBeans introspection maps geteCode and seteCode to the property eCode, because the text
	 * after get or set already starts with a lowercase letter.
	 */
	public String geteCode() {
		return eCode;
	}

	public void seteCode(String eCode) {
		this.eCode = eCode;
	}

}
