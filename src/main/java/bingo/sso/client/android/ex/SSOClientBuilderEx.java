/*
 * Builder subclass whose login handler factory returns LoginHandlerEx, which fills
 * AuthenticationEx objects with OAuth token data.
 */
package bingo.sso.client.android.ex;

import bingo.sso.client.android.SSOClient;
import bingo.sso.client.android.SSOClientBuilder;
import bingo.sso.client.android.login.LoginHandler;

public class SSOClientBuilderEx extends SSOClientBuilder {

	@Override
	protected LoginHandler createLoginHandler(SSOClient ssoClient) {
		return new LoginHandlerEx(ssoClient);
	}

}
