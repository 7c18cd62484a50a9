package bingo.oauth.client.token.grant.serviceaccount;

import bingo.oauth.client.resource.OAuth2ProtectedResourceDetails;

import java.io.File;

/**
 * A resource reached with a service account: the client signs an assertion with its private key
 * (a PKCS#12 file) and may act for a given user.
 */
public class ServiceAccountAccessResourceDetails extends OAuth2ProtectedResourceDetails {

	private String serviceAccountId;
	private String serviceAccountUser;
	private File serviceAccountPrivateKeyP12File;

	public ServiceAccountAccessResourceDetails() {
		setGrantType("assertion");
	}

	public String getServiceAccountId() {
		return serviceAccountId;
	}

	public void setServiceAccountId(String serviceAccountId) {
		this.serviceAccountId = serviceAccountId;
	}

	public String getServiceAccountUser() {
		return serviceAccountUser;
	}

	public void setServiceAccountUser(String serviceAccountUser) {
		this.serviceAccountUser = serviceAccountUser;
	}

	public File getServiceAccountPrivateKeyP12File() {
		return serviceAccountPrivateKeyP12File;
	}

	public void setServiceAccountPrivateKeyP12File(File serviceAccountPrivateKeyP12File) {
		this.serviceAccountPrivateKeyP12File = serviceAccountPrivateKeyP12File;
	}

}
