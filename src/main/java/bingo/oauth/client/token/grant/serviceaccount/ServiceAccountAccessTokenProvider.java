/*
 * Builds a service-account credential for each call from the resource details: client
 * authentication uses the account id and secret, and the private key is read from a P12 file. When
 * a CredentialStore is set, any token stored under a fixed key is loaded into the new credential,
 * and a refresh listener writes refreshed tokens back under that same key. The load and the
 * listener therefore share state only through the store.
 */
package bingo.oauth.client.token.grant.serviceaccount;

import bingo.oauth.client.OAuth2ClientContextHolder;
import bingo.oauth.client.exception.OAuth2Exception;
import bingo.oauth.client.resource.OAuth2ProtectedResourceDetails;
import bingo.oauth.client.token.CredentialStoreRefreshListener;
import bingo.oauth.client.token.IAccessTokenProvider;

import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialStore;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson.JacksonFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class ServiceAccountAccessTokenProvider implements IAccessTokenProvider {
	/**
	 * Created once per provider and shared by every credential it builds.
	 */
	private NetHttpTransport transport = new NetHttpTransport();
	private JacksonFactory jsonFactory = new JacksonFactory();
	/**
	 * Used both for loading and by the refresh listener, so a refreshed token is what the next
	 * load finds.
	 */
	private String sessionCurrentUserKey = "sessionCurrentUserKey";
	private CredentialStore credentialStore;

	public ServiceAccountAccessTokenProvider(CredentialStore credentialStore) {
		this.credentialStore = credentialStore;
	}

	@Override
	public boolean supportsResource(OAuth2ProtectedResourceDetails resource) {
		return resource instanceof ServiceAccountAccessResourceDetails
				&& "assertion".equals(resource.getGrantType());
	}

	@Override
	public Credential obtainAccessToken(OAuth2ProtectedResourceDetails details) {
		OAuth2ClientContextHolder.getContext();
		try {
			Credential credential = newCredential(((ServiceAccountAccessResourceDetails) details));
			if (credentialStore != null) {
				// Copies a token saved under the key into the freshly built credential before it
				// is returned.
				credentialStore.load(sessionCurrentUserKey, credential);
			}
			return credential;
		} catch (GeneralSecurityException e) {
			throw new OAuth2Exception(e);
		} catch (IOException e) {
			throw new OAuth2Exception(e);
		}
	}

	private Credential newCredential(ServiceAccountAccessResourceDetails resource)
			throws GeneralSecurityException, IOException {
		// A null client secret is passed as an empty string.
		ClientParametersAuthentication clientParametersAuthentication = new ClientParametersAuthentication(
				resource.getServiceAccountId(),
				resource.getClientSecret() == null ? "" : resource
						.getClientSecret());
		ServiceAccountCredential.Builder builder = new ServiceAccountCredential.Builder()
				.setTransport(transport)
				.setTokenServerUrl(
						new GenericUrl(resource.getAccessTokenUri()))
				.setJsonFactory(jsonFactory)
				.setClientAuthentication(clientParametersAuthentication)
				.setServiceAccountId(resource.getServiceAccountId())
				.setServiceAccountUser(resource.getServiceAccountUser())
				.setServiceAccountScopes(resource.getScope())
				.setServiceAccountPrivateKeyFromP12File(
						resource.getServiceAccountPrivateKeyP12File());
		if (credentialStore != null) {
			builder.addRefreshListener((new CredentialStoreRefreshListener(
					sessionCurrentUserKey, credentialStore)));
		}
		return builder.build();
	}
}
