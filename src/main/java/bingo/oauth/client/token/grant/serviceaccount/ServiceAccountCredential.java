/*
 * Builder gathers the usual credential settings plus the account id, the acting user, the
 * space-joined scopes and the private key. build hands these to the constructor, which passes the
 * base settings up and keeps the account fields final. When the base Credential refreshes its
 * token, it calls executeRefreshToken. That method either defers to the refresh-token flow or
 * signs an assertion and posts it using the transport, JSON factory, token server URL and client
 * authentication held by the base class.
 */
package bingo.oauth.client.token.grant.serviceaccount;

import com.google.api.client.auth.jsontoken.JsonWebSignature;
import com.google.api.client.auth.jsontoken.JsonWebToken;
import com.google.api.client.auth.jsontoken.RsaSHA256Signer;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialRefreshListener;
import com.google.api.client.auth.oauth2.TokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;

/**
 * A bearer credential of a service account: to get (or renew) its access token it signs a JWT
 * assertion (issuer the account id, audience the token server, "prn" the user it acts for,
 * "scope" the scopes, valid one hour) with the account's RSA key and sends it as the
 * "assertion" grant of assertion type JWT bearer. Without a key it renews by refresh token like
 * any credential.
 */
public class ServiceAccountCredential extends Credential {

	/**
	 * Password of the PKCS#12 key file and of the key in it.
	 */
	private static final String P12_PASSWORD = "notasecret";
	/**
	 * One hour: with now = 1000 s, the assertion's expiry claim is 4600 s.
	 */
	private static final long ASSERTION_LIFETIME_SECONDS = 3600;

	private final String serviceAccountId;
	private final String serviceAccountUser;
	private final String serviceAccountScopes;
	private final PrivateKey serviceAccountPrivateKey;

	protected ServiceAccountCredential(Builder builder) {
		// A null token server URL stays null instead of failing on build(), and the superclass
		// then gets no URL.
		super(builder.getMethod(), builder.getTransport(), builder.getJsonFactory(),
				builder.getTokenServerUrl() == null ? null : builder.getTokenServerUrl().build(),
				builder.getClientAuthentication(), builder.getRequestInitializer(),
				builder.getRefreshListeners(), builder.getClock());
		this.serviceAccountId = builder.serviceAccountId;
		this.serviceAccountUser = builder.serviceAccountUser;
		this.serviceAccountScopes = builder.serviceAccountScopes;
		this.serviceAccountPrivateKey = builder.serviceAccountPrivateKey;
	}

	@Override
	protected TokenResponse executeRefreshToken() throws IOException {
		// Without a key, for example when setServiceAccountPrivateKeyFromP12File was never called,
		// the ordinary refresh-token exchange is used.
		if (serviceAccountPrivateKey == null) {
			return super.executeRefreshToken();
		}
		JsonWebSignature.Header header = new JsonWebSignature.Header();
		header.setAlgorithm("RS256");
		header.setType("JWT");
		JsonWebToken.Payload payload = new JsonWebToken.Payload(getClock());
		// JWT time claims are whole seconds, so the clock's milliseconds are divided and
		// truncated: 5999 ms becomes 5.
		long now = getClock().currentTimeMillis() / 1000;
		payload.setIssuer(serviceAccountId).setAudience(getTokenServerEncodedUrl())
				.setIssuedAtTimeSeconds(now).setExpirationTimeSeconds(now + ASSERTION_LIFETIME_SECONDS)
				.setPrincipal(serviceAccountUser);
		// The claim holds the builder's space-joined string. It is empty if
		// setServiceAccountScopes got no scopes, and null if that setter was never called.
		payload.put("scope", serviceAccountScopes);
		try {
			// Signing may throw GeneralSecurityException, for example for an unsuitable key; it is
			// handled below.
			String assertion = RsaSHA256Signer.sign(serviceAccountPrivateKey, getJsonFactory(), header, payload);
			TokenRequest request = new TokenRequest(getTransport(), getJsonFactory(),
					new GenericUrl(getTokenServerEncodedUrl()), "assertion");
			request.put("assertion_type", "http://oauth.net/grant_type/jwt/1.0/bearer");
			request.put("assertion", assertion);
			// The same client authentication and request initializer as ordinary refreshes apply
			// to this request.
			request.setClientAuthentication(getClientAuthentication());
			request.setRequestInitializer(getRequestInitializer());
			return request.execute();
		} catch (GeneralSecurityException e) {
			// Rethrown as IOException, the only checked exception this method declares, with the
			// original kept as the cause.
			IOException exception = new IOException(e.getMessage());
			exception.initCause(e);
			throw exception;
		}
	}

	public static class Builder extends Credential.Builder {

		private String serviceAccountId;
		private String serviceAccountUser;
		private String serviceAccountScopes;
		private PrivateKey serviceAccountPrivateKey;

		public Builder() {
			// Bearer access method: the token is sent in the Authorization header.
			super(BearerToken.authorizationHeaderAccessMethod());
		}

		@Override
		public ServiceAccountCredential build() {
			return new ServiceAccountCredential(this);
		}

		@Override
		public Builder setTransport(HttpTransport transport) {
			// The casts keep the chain typed as this Builder; they hold because the base setters
			// return the same builder.
			return (Builder) super.setTransport(transport);
		}

		@Override
		public Builder setJsonFactory(JsonFactory jsonFactory) {
			return (Builder) super.setJsonFactory(jsonFactory);
		}

		@Override
		public Builder setTokenServerUrl(GenericUrl tokenServerUrl) {
			return (Builder) super.setTokenServerUrl(tokenServerUrl);
		}

		@Override
		public Builder setClientAuthentication(HttpExecuteInterceptor clientAuthentication) {
			return (Builder) super.setClientAuthentication(clientAuthentication);
		}

		@Override
		public Builder addRefreshListener(CredentialRefreshListener refreshListener) {
			return (Builder) super.addRefreshListener(refreshListener);
		}

		public Builder setServiceAccountId(String serviceAccountId) {
			this.serviceAccountId = serviceAccountId;
			return this;
		}

		/**
		 * The user the account acts for; null for the account itself.
		 */
		public Builder setServiceAccountUser(String serviceAccountUser) {
			this.serviceAccountUser = serviceAccountUser;
			return this;
		}

		public Builder setServiceAccountScopes(Iterable<String> scopes) {
			StringBuilder joined = new StringBuilder();
			if (scopes != null) {
				for (String scope : scopes) {
					// A space goes before every scope but the first: ["a","b"] gives "a b".
					joined.append(joined.length() == 0 ? "" : " ").append(scope);
				}
			}
			// A null iterable yields an empty string and replaces any earlier value.
			this.serviceAccountScopes = joined.toString();
			return this;
		}

		/**
		 * Reads the account's private key: the first key of the PKCS#12 file.
		 */
		public Builder setServiceAccountPrivateKeyFromP12File(File p12File) throws GeneralSecurityException,
				IOException {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(p12File);
			try {
				keyStore.load(in, P12_PASSWORD.toCharArray());
			} finally {
				// Closes the file even when loading fails, for example on a wrong password.
				in.close();
			}
			// Only the first alias is used; an empty key store makes nextElement throw
			// NoSuchElementException.
			String alias = keyStore.aliases().nextElement();
			this.serviceAccountPrivateKey = (PrivateKey) keyStore.getKey(alias, P12_PASSWORD.toCharArray());
			return this;
		}

	}

}
