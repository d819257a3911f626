/*
 * Stand-in for the de.kp.wsclient web-service client library (not served by any registry): the
 * body of a SOAP response, read by the caller's XML parser.
 */
package de.kp.wsclient.soap;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class SOAPResponse {

	private final byte[] data;

	public SOAPResponse(byte[] data) {
		this.data = data;
	}

	public InputStream getData() {
		return new ByteArrayInputStream(data);
	}
}
