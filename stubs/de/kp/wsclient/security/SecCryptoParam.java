/*
 * Stand-in for the de.kp.wsclient web-service client library (not served by any registry): names
 * a key or trust store by its raw resource id and password.
 */
package de.kp.wsclient.security;

public class SecCryptoParam {

	public final int resourceId;
	public final String password;

	public SecCryptoParam(int resourceId, String password) {
		this.resourceId = resourceId;
		this.password = password;
	}
}
