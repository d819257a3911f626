/*
 * Stand-in for the de.kp.wsclient web-service client library (not served by any registry): the
 * signing material, a certificate and its private key, that SOAPMessage.sign uses.
 */
package de.kp.wsclient.security;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class SecCrypto {

	private final X509Certificate certificate;
	private final PrivateKey privateKey;

	public SecCrypto(X509Certificate certificate, PrivateKey privateKey) {
		this.certificate = certificate;
		this.privateKey = privateKey;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}
}
