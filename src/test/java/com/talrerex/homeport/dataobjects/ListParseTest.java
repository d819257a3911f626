package com.talrerex.homeport.dataobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import backend.SoapBackend;

import com.talrerex.TestBackend;
import com.talrerex.homeport.dataobjects.businesrules.PriceIntervalList;
import com.talrerex.homeport.dataobjects.userinfo.ContractList;
import com.talrerex.homeport.dataobjects.userinfo.UserInfoAddressList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;

/** The list parsers on plain responses that are indented or lack an optional element. */
@RunWith(RobolectricTestRunner.class)
public class ListParseTest {

	/** A response whose Result element declares b: for the given service's DataHolders. */
	private static Document response(String method, String ext, String result) throws Exception {
		// Checks the list and customer parsers against SOAP responses built by hand. A helper
		// wraps each result body in an envelope with line breaks and indentation, so the parsed
		// tree holds whitespace text nodes between elements. The tests assert that only the
		// expected entries are read from such trees, and that fields of absent elements stay
		// unset. The parsers are singletons, so each test clears a list, or measures it, before
		// parsing.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// The envelope binds the s:, b: and i: prefixes to namespaces, and the parser must be
		// namespace-aware for those bindings to be kept.
		dbf.setNamespaceAware(true);
		// Each service passes its own namespace as ext, and the b: prefix maps to ext followed by
		// /DataHolders. The newline and space pieces put whitespace text nodes around every
		// element.
		String xml = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body>\n  <" + method
				+ "Response xmlns=\"" + ext + "\">\n    <" + method + "Result xmlns:b=\"" + ext
				+ "/DataHolders\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">\n" + result + "\n    </" + method
				+ "Result>\n  </" + method + "Response>\n</s:Body></s:Envelope>";
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void indentedListsHoldOnlyTheirEntries() throws Exception {
		RentalList rentals = RentalList.getInstance();
		// The rental singleton is not cleared, so the check counts the entries added on top of
		// what earlier tests left.
		int before = rentals.cloneList().size();
		rentals.parseFromXml(response("GetCustomerRentals", "http://api.example/ExternalServices_1_2_2",
				"      <b:PageTotal>1</b:PageTotal>\n      <b:Rentals>\n        <b:TKRental>\n          <b:RentalID>R1</b:RentalID>\n"
						+ "        </b:TKRental>\n        <b:TKRental><b:RentalID>R2</b:RentalID></b:TKRental>\n      </b:Rentals>"));
		// Two TKRental elements must give exactly two new entries; the whitespace between them
		// must add none.
		assertEquals(before + 2, rentals.cloneList().size());
		assertEquals("R2", rentals.cloneList().get(before + 1).rentalID);

		ContractList contracts = ContractList.getInstance();
		contracts.list.clear();
		contracts.parseFromXml(response("GetCustomerContracts", "http://api.service.example/ExternalServices_1_2_2",
				"      <b:PageTotal>1</b:PageTotal>\n      <b:Contracts>\n        <b:TKContract><b:ContractID>C1</b:ContractID></b:TKContract>\n"
						+ "        <b:TKContract><b:ContractID>C2</b:ContractID></b:TKContract>\n      </b:Contracts>"));
		assertEquals(2, contracts.list.size());
		assertEquals("C2", contracts.list.get(1).contractId);

		// Besides whitespace, the addresses hold a comment node, and both must be passed over.
		Document d = response("GetCustomer", "http://services.example/ExternalServices_1_2_2",
				"<b:Addresses>\n  <b:TKAddress><b:City>Town</b:City></b:TKAddress>\n  <!-- postal -->\n</b:Addresses>\n"
						+ "<b:Intervals>\n  <b:TKPriceInterval><b:Length>30</b:Length><b:Price>0</b:Price></b:TKPriceInterval>\n</b:Intervals>");
		UserInfoAddressList addresses = UserInfoAddressList.getInstance();
		addresses.list.clear();
		// getElementsByTagName matches the qualified name, prefix included.
		addresses.parseFromXML(d.getElementsByTagName("b:Addresses"), "b", "i");
		assertEquals(1, addresses.list.size());
		assertEquals("Town", addresses.list.get(0).city);
		PriceIntervalList intervals = PriceIntervalList.getInstance();
		intervals.clearList();
		// Only the first Intervals element is handed to the parser.
		intervals.parseFromXML(d.getElementsByTagName("b:Intervals").item(0), "b", "i", 4);
		assertEquals(1, intervals.list.size());
		assertEquals(30, intervals.list.get(0).length);
	}

	@Test
	public void absentOptionalElementsAreSkipped() throws Exception {
		ContractList contracts = ContractList.getInstance();
		contracts.list.clear();
		// With no Contracts element, the parse is expected to return 1, the same as the PageTotal
		// given, and to add no entries.
		assertEquals(1, contracts.parseFromXml(response("GetCustomerContracts",
				"http://api.service.example/ExternalServices_1_2_2", "<b:PageTotal>1</b:PageTotal>")));
		assertEquals(0, contracts.list.size());

		SoapBackend backend = TestBackend.start(); // the parse also loads the business rules
		try {
			UserInfo u = UserInfo.getInstance();
			// These are cleared first, so the nulls asserted below come from this parse and not
			// from an earlier test.
			u.middleName = null;
			u.birthday = null;
			u.parseFromXml(response("GetCustomer", "http://services.example/ExternalServices_1_2_2",
					"<b:Balance>3.5</b:Balance><b:CustomerID>7</b:CustomerID><b:EBikeMotorPower>40</b:EBikeMotorPower>"
							+ "<b:Language>en</b:Language><b:Name>Jan</b:Name><b:Status>1</b:Status><b:Surname>Novy</b:Surname>"));
			assertEquals("Jan", u.name);
			assertEquals("Novy", u.surname);
			assertEquals(40, u.eBikeMotorPower);
			assertNull(u.middleName);
			assertNull(u.birthday);
		} finally {
			// Stopping in finally means a failed assertion leaves no server running for later
			// tests.
			backend.stop();
		}
	}
}
