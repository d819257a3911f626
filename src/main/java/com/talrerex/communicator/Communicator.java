/*
 * Loads a client key store from a raw resource and builds three things from it: a SecCrypto signer
 * from one certificate and private key, an SSL socket factory over the store, and resource-id
 * parameters for the key and trust stores. doRequest wraps a SOAP string in a SOAPMessage, signs
 * it and sends it to the endpoint from the string resources with SOAP_ACTION. It parses the reply
 * into a namespace-aware DOM and returns it, logging the serialized reply in chunks when DEBUG is
 * set. Access goes through getInstance, which sets the static appContext before the private
 * constructor reads it.
 */
package com.talrerex.communicator;

import android.content.Context;
import android.util.Log;

import com.talrerex.homeport.util.App;
import com.talrerex.hp.R;

import de.kp.wsclient.security.SecCrypto;
import de.kp.wsclient.security.SecCryptoParam;
import de.kp.wsclient.security.SecCryptoParams;
import de.kp.wsclient.soap.SOAPMessage;
import de.kp.wsclient.soap.SOAPResponse;
import de.kp.wsclient.soap.SOAPSenderImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.Key;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class Communicator {
    /**
     * log responses
     */
    protected static boolean DEBUG = App.getContext().getResources()
            .getBoolean(R.bool.debug);
    /**
     * Resource ids, not values: URL names the string resource that doRequest resolves through
     * appContext on each call.
     */
    private static final int URL = R.string.enviroment_url;
    private static final int CERT = R.string.cert;
    // SOAP actions
    public String SOAP_ACTION = "http://soap.example/ExternalServices_1_2_2/IExternalAPI_122/GetLanguages";
    // key store and trust store
    private static final int KS_BKS = R.raw.ks;
    private static final int TRSTSTR_BKS = R.raw.trststr;
    // cryptograph
    SecCrypto secCrypto;
    // ssl socket
    MySSLSocketFactory sslSocketFactory;
    // SecCryptoParams object
    SecCryptoParams params;
    /**
     * Filled lazily by getInstance and returned to every later caller.
     */
    public static Communicator instance;
    private static Context appContext;

    /**
     * Reads appContext, so getInstance must set it first. Each checked failure is only printed and
     * the next step still runs, so a failed step can leave secCrypto, sslSocketFactory or params
     * null.
     */
    private Communicator() {
	Context context = appContext;
	String keyStorePassword = "KEYSTORE_PASSWORD";

	KeyStore clientKS = null;
	try {
	    clientKS = KeyStore.getInstance("BKS"); // Bouncy Castle KeyStore
						    // type.
	} catch (KeyStoreException e1) {
	    e1.printStackTrace();
	}
	KeyManagerFactory kmf = null;
	try {
	    kmf = KeyManagerFactory.getInstance(KeyManagerFactory
		    .getDefaultAlgorithm());
	} catch (NoSuchAlgorithmException e) {
	    e.printStackTrace();
	}

	InputStream fis = appContext.getResources().openRawResource(
		R.raw.ks);

	try {
	    // The same password unlocks the store here and its keys in kmf.init and getKey below.
	    clientKS.load(fis, keyStorePassword.toCharArray());
	} catch (NoSuchAlgorithmException e2) {
	    e2.printStackTrace();
	} catch (CertificateException e2) {
	    e2.printStackTrace();
	} catch (IOException e2) {
	    e2.printStackTrace();
	} finally {
	    // Closing in finally releases the raw resource stream whether or not load succeeded.
	    try {
		fis.close();
	    } catch (IOException e2) {
		e2.printStackTrace();
	    }
	}
	try {
	    kmf.init(clientKS, keyStorePassword.toCharArray());
	} catch (UnrecoverableKeyException e2) {
	    e2.printStackTrace();
	} catch (KeyStoreException e2) {
	    e2.printStackTrace();
	} catch (NoSuchAlgorithmException e2) {
	    e2.printStackTrace();
	}

	try {
	    Enumeration<String> aliases = clientKS.aliases();

	    while (aliases.hasMoreElements()) {
		String alias = aliases.nextElement();
	    }

	    // The certificate is looked up under the alias held in the cert string resource, while the
	    // private key comes from the fixed alias pfx; both go into SecCrypto, which doRequest uses
	    // to sign.
	    String certAlias = appContext.getString(R.string.cert);
	    X509Certificate cert = (X509Certificate) clientKS
		    .getCertificate(certAlias);

	    Key key = clientKS.getKey("pfx", keyStorePassword.toCharArray());

	    PrivateKey prKey = (PrivateKey) key;
	    secCrypto = new SecCrypto(cert, prKey);
	    Date d = new Date();
	    long t = d.getTime();
	    Date plus2mins = new Date(t + (2 * 60000));

	    sslSocketFactory = new MySSLSocketFactory(clientKS);

	    params = new SecCryptoParams();

	    // Stores are passed on as raw resource ids plus password, and doRequest hands them to
	    // SOAPSenderImpl.init.
	    SecCryptoParam keyStore = new SecCryptoParam(R.raw.ks,
		    keyStorePassword);
	    SecCryptoParam trustStore = new SecCryptoParam(R.raw.trststr,
		    keyStorePassword);

	    params.put("KEYSTORE", keyStore);
	    params.put("TRUSTSTORE", trustStore);

	} catch (KeyStoreException e1) {
	    e1.printStackTrace();
	} catch (UnrecoverableKeyException e) {
	    e.printStackTrace();
	} catch (NoSuchAlgorithmException e) {
	    e.printStackTrace();
	} catch (KeyManagementException e) {
	    e.printStackTrace();
	}

    }

    public static Communicator getInstance(Context c) {

	if (instance == null) {
	    // appContext comes from App.getContext() and is set before construction because the
	    // constructor reads it.
	    appContext = App.getContext();
	    instance = new Communicator();

	}
	return instance;
    }

    /**
     * A new sender is built and initialized on every call. Send and parse failures propagate to
     * the caller. A failure in the debug serialization is only printed, and the parsed document is
     * still returned.
     */
    public Document doRequest(String soapMessage) throws Exception {

	// Create a SOAPMessage instance from SOAP request.

	SOAPMessage message = new SOAPMessage(soapMessage);
	message.sign(secCrypto);

	// use non standard my ssocket factory
	SOAPSenderImpl sender = new SOAPSenderImpl(appContext, sslSocketFactory);
	sender.init(params);

	message.toXML();

	SOAPResponse response = sender.doSoapRequest(message,
		appContext.getString(URL), SOAP_ACTION);

	// parse XML into document
	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	// Namespace awareness keeps SOAP envelope prefixes resolvable in the returned DOM.
	dbf.setNamespaceAware(true);
	DocumentBuilder db = dbf.newDocumentBuilder();
	Document document = db.parse(response.getData());

	try {
	    // Serializing the DOM back to a string serves only the DEBUG log; the returned document is
	    // not changed.
	    Transformer transf = TransformerFactory.newInstance()
		    .newTransformer();

	    StringWriter buffer = new StringWriter();
	    StreamResult result = new StreamResult(buffer);
	    DOMSource source = new DOMSource(document);

	    transf.transform(source, result);

	    String response_str = result.getWriter().toString();
	    if (DEBUG) {
		printResponse(response_str);
	    }

	} catch (TransformerException ex) {
	    ex.printStackTrace();
	}

	return document;
    }

    private void printResponse(String sx) {
	// Splits long text into 3500-character log entries; for 8000 characters it logs 0-3500 and
	// 3500-7000, then 1000 characters as the rest, while exactly 7000 gives two chunks and no
	// rest.
	final int LOG_MAX = 3500;
	if (sx.length() > LOG_MAX) {

	    int len = sx.length();
	    int i = 0;
	    while (len > LOG_MAX) {
		Log.i("response: " + i, sx.substring(i * LOG_MAX, (i + 1)
			* LOG_MAX));
		len -= LOG_MAX;
		i++;
	    }
	    if (len > 0) {
		Log.i("response rest: ", sx.substring(i * LOG_MAX));
	    }
	} else {
	    Log.i("response short: ", sx);
	}

    }
}
