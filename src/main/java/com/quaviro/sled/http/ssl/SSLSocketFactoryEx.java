/*
 * Sends every socket the Apache factory creates through its own TLS context, whose trust managers
 * come from the given key store, or from the platform's default trust store when that is null.
 */
package com.quaviro.sled.http.ssl;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * An SSL socket factory for servers with their own (self-signed) certificates: it trusts the
 * certificates in the given trust store, or the system's default trusted certificates.
 */
public class SSLSocketFactoryEx extends SSLSocketFactory {

	/**
	 * This is initialized right after the super constructor returns, so it already exists when the
	 * constructor body calls init.
	 */
	protected SSLContext sslContext = SSLContext.getInstance("TLS");

	public SSLSocketFactoryEx() throws KeyStoreException, KeyManagementException, UnrecoverableKeyException,
			NoSuchAlgorithmException, CertificateException, IOException {
		this((KeyStore) null);
	}

	public SSLSocketFactoryEx(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableKeyException {
		super(truststore);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null store makes the trust managers fall back to the system's default trusted
		// certificates.
		tmf.init(truststore);
		// No key managers are given, so no client certificate is offered, and the null random
		// source leaves the default one in use.
		sslContext.init(null, tmf.getTrustManagers(), null);
	}

	protected static KeyStore emptyTrustStore() throws KeyStoreException, CertificateException,
			NoSuchAlgorithmException, IOException {
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		trustStore.load(null, null);
		return trustStore;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Both createSocket overrides build sockets from sslContext, so its trust managers apply
		// instead of the parent's.
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}
}
