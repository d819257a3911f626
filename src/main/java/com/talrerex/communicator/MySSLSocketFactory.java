/*
 * Wraps a TLS socket factory whose SSLContext takes both its client key material and its trusted
 * certificates from one KeyStore. The constructor builds the context once and keeps its factory.
 * Every overridden method then forwards its call unchanged to that factory, so the sockets and
 * cipher suite lists are those of the context.
 */
package com.talrerex.communicator;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSL socket factory built on the client keystore: its key entries authenticate the client and its
 * certificates are the trusted servers.
 */
public class MySSLSocketFactory extends SSLSocketFactory {

    /**
     * Factory of the TLS context built in the constructor; it is set once and used by every method
     * below.
     */
    private final SSLSocketFactory delegate;

    public MySSLSocketFactory(KeyStore ks) throws NoSuchAlgorithmException,
	    KeyManagementException, KeyStoreException, UnrecoverableKeyException {
	KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory
		.getDefaultAlgorithm());
	// The key manager needs the key password to recover the private keys; a password that does not
	// match makes init throw UnrecoverableKeyException.
	kmf.init(ks, "KEYSTORE_PASSWORD".toCharArray());
	TrustManagerFactory tmf = TrustManagerFactory
		.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	// The same keystore also serves as trust store, so server certificate chains are checked
	// against the certificates held in it.
	tmf.init(ks);
	SSLContext context = SSLContext.getInstance("TLS");
	// A null SecureRandom lets the context use the platform's default source of randomness.
	context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
	delegate = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
	return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
	return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose)
	    throws IOException {
	// Layers TLS over a socket that is already connected; autoClose decides whether closing the
	// TLS socket also closes s.
	return delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
	return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost,
	    int localPort) throws IOException {
	return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
	return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port,
	    InetAddress localAddress, int localPort) throws IOException {
	return delegate.createSocket(address, port, localAddress, localPort);
    }
}
