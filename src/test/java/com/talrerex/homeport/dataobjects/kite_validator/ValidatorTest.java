/*
 * Checks how Validator.validate turns a parsed SOAP 1.2 envelope into an exception. envelope wraps
 * a body fragment in a namespace-aware Envelope and Body document. fault builds on that: it makes
 * a Receiver fault with reason Failed around the detail fragment it is given. A known detail
 * element name selects the matching TKCommonException subclass, which carries that element's Code
 * and Message. Other or absent detail falls back to TKCommonException itself, and a body with no
 * fault gives null.
 */
package com.talrerex.homeport.dataobjects.kite_validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class ValidatorTest {

	private static Document envelope(String body) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness makes the s: prefix resolve to the SOAP 1.2 namespace URI in the
		// parsed DOM, rather than staying part of a raw element name.
		dbf.setNamespaceAware(true);
		String xml = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body>" + body
				+ "</s:Body></s:Envelope>";
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	private static TKCommonException fault(String detail) throws Exception {
		return Validator.validate(envelope("<s:Fault><s:Code><s:Value>s:Receiver</s:Value></s:Code>"
				+ "<s:Reason><s:Text>Failed</s:Text></s:Reason>" + detail + "</s:Fault>"));
	}

	@Test
	public void eachFaultKindBecomesItsExceptionClass() throws Exception {
		String[] kinds = { "TKNotFoundException", "TKServiceException", "TKValidationException",
				"TKConcurrencyException" };
		for (String kind : kinds) {
			TKCommonException e = fault("<s:Detail><" + kind + " xmlns=\"urn:x\"><Code>7</Code><Message>m</Message></"
					+ kind + "></s:Detail>");
			assertEquals(kind, e.getClass().getSimpleName());
			assertEquals("7", e.code);
			assertEquals("m", e.message);
			assertEquals("s:Receiver", e.soapCode);
			assertEquals("Failed", e.soapReason);
		}
		// An unknown detail element and a fault with no Detail both give the base class, not null,
		// and still carry the SOAP code and reason.
		assertEquals(TKCommonException.class, fault("<s:Detail><Other/></s:Detail>").getClass());
		assertEquals(TKCommonException.class, fault("").getClass());
		assertNull(Validator.validate(envelope("<Ok/>")));
	}

	@Test
	public void indentedOrEmptyDetailStillGivesTheFault() throws Exception {
		// The newline and spaces around the detail element become text nodes, and the fault
		// element must still be found past them.
		TKCommonException e = fault("<s:Detail>\n  <TKNotFoundException xmlns=\"urn:x\"><Code>404</Code>"
				+ "<Message>No customer</Message></TKNotFoundException>\n</s:Detail>");
		assertEquals(TKNotFoundException.class, e.getClass());
		assertEquals("404", e.code);
		assertEquals("No customer", e.message);
		// A self-closed Detail still gives a fault whose reason is read.
		assertEquals("Failed", fault("<s:Detail/>").soapReason);
	}
}
