package bingo.oauth.client.token;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialRefreshListener;
import com.google.api.client.auth.oauth2.CredentialStore;
import com.google.api.client.auth.oauth2.TokenErrorResponse;
import com.google.api.client.auth.oauth2.TokenResponse;

import java.io.IOException;

/**
 * Writes a credential back to its store under the given user id whenever it is refreshed (the
 * client library's listener does the work).
 */
public class CredentialStoreRefreshListener implements CredentialRefreshListener {

	private final com.google.api.client.auth.oauth2.CredentialStoreRefreshListener listener;

	public CredentialStoreRefreshListener(String userId, CredentialStore credentialStore) {
		this.listener = new com.google.api.client.auth.oauth2.CredentialStoreRefreshListener(userId,
				credentialStore);
	}

	@Override
	public void onTokenResponse(Credential credential, TokenResponse tokenResponse) throws IOException {
		listener.onTokenResponse(credential, tokenResponse);
	}

	@Override
	public void onTokenErrorResponse(Credential credential, TokenErrorResponse tokenErrorResponse)
			throws IOException {
		listener.onTokenErrorResponse(credential, tokenErrorResponse);
	}

}
