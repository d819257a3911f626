/*
 * Stand-in for the de.kp.wsclient web-service client library (not served by any registry): the
 * named store parameters ("KEYSTORE", "TRUSTSTORE") handed to SOAPSenderImpl.init.
 */
package de.kp.wsclient.security;

import java.util.HashMap;

public class SecCryptoParams extends HashMap<String, SecCryptoParam> {
}
