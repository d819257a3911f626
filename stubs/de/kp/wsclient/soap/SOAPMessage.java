/*
 * Stand-in for the de.kp.wsclient web-service client library (not served by any registry): a SOAP
 * envelope that sign() signs with WS-Security (the certificate as a binary security token and an
 * RSA-SHA256 signature over the Body) and toXML() serialises.
 */
package de.kp.wsclient.soap;

import de.kp.wsclient.security.SecCrypto;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SOAPMessage {

	private static final String SOAP_NS = "http://www.w3.org/2003/05/soap-envelope";
	private static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	private static final String DS_NS = "http://www.w3.org/2000/09/xmldsig#";

	private final Document document;

	public SOAPMessage(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		document = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	public void sign(SecCrypto crypto) throws Exception {
		Element envelope = document.getDocumentElement();
		Element header = child(envelope, "Header");
		if (header == null) {
			header = document.createElementNS(SOAP_NS, envelope.getPrefix() + ":Header");
			envelope.insertBefore(header, envelope.getFirstChild());
		}
		byte[] body = serialize(child(envelope, "Body")).getBytes(StandardCharsets.UTF_8);

		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(crypto.getPrivateKey());
		signature.update(body);

		Element security = document.createElementNS(WSSE_NS, "wsse:Security");
		Element token = document.createElementNS(WSSE_NS, "wsse:BinarySecurityToken");
		token.setTextContent(Base64.getEncoder().encodeToString(crypto.getCertificate().getEncoded()));
		Element digest = document.createElementNS(DS_NS, "ds:DigestValue");
		digest.setTextContent(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(body)));
		Element value = document.createElementNS(DS_NS, "ds:SignatureValue");
		value.setTextContent(Base64.getEncoder().encodeToString(signature.sign()));
		Element sig = document.createElementNS(DS_NS, "ds:Signature");
		sig.appendChild(digest);
		sig.appendChild(value);
		security.appendChild(token);
		security.appendChild(sig);
		header.appendChild(security);
	}

	public String toXML() throws Exception {
		return serialize(document);
	}

	private static Element child(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && localName.equals(n.getLocalName())) return (Element) n;
		}
		return null;
	}

	private static String serialize(Node node) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(node), new StreamResult(w));
		return w.toString();
	}
}
