package com.quaviro.sled.http.ssl;

import com.quaviro.sled.atcompile.BaseApplication;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Makes an SSL socket factory that trusts the certificate file shipped in the app's assets
 * (HTTPS_CERS names one per host).
 */
public class SSLSocketFactoryCreator {

	public SSLSocketFactory create(String assetPath) throws Exception {
		InputStream in = BaseApplication.Instance.getAssets().open(assetPath);
		try {
			Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);
			trustStore.setCertificateEntry("server", certificate);
			return new SSLSocketFactory(trustStore);
		} finally {
			in.close();
		}
	}
}
