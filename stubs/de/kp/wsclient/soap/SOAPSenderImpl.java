/*
 * Stand-in for the de.kp.wsclient web-service client library (not served by any registry): POSTs a
 * SOAP 1.2 envelope to the given URL, over the given socket factory for https, and returns the
 * response body. A connection failure is an IOException.
 */
package de.kp.wsclient.soap;

import android.content.Context;

import de.kp.wsclient.security.SecCryptoParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class SOAPSenderImpl {

	private static final int TIMEOUT = 30000;
	private final SSLSocketFactory socketFactory;

	public SOAPSenderImpl(Context context, SSLSocketFactory socketFactory) {
		this.socketFactory = socketFactory;
	}

	/**
	 * The stores are not read again: the socket factory already carries the client keystore.
	 */
	public void init(SecCryptoParams params) {
	}

	public SOAPResponse doSoapRequest(SOAPMessage message, String url, String soapAction) throws Exception {
		byte[] request = message.toXML().getBytes(StandardCharsets.UTF_8);
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		if (con instanceof HttpsURLConnection && socketFactory != null) {
			((HttpsURLConnection) con).setSSLSocketFactory(socketFactory);
		}
		con.setConnectTimeout(TIMEOUT);
		con.setReadTimeout(TIMEOUT);
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8; action=\"" + soapAction + "\"");
		try {
			OutputStream out = con.getOutputStream();
			out.write(request);
			out.close();
			InputStream in = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
			if (in == null) throw new IOException("HTTP " + con.getResponseCode());
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int r; (r = in.read(buf)) > 0; ) body.write(buf, 0, r);
			in.close();
			return new SOAPResponse(body.toByteArray());
		} finally {
			con.disconnect();
		}
	}
}
