package backend;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the bike-sharing backend's SOAP service (ExternalAPI_122), not the real server.
 * Answers the 17 calls of the app from the records in stubs/backend/data.xml, as SOAP 1.2
 * envelopes without whitespace between elements. The data file is read afresh on every start.
 */
public class SoapBackend {

	public static final int DEFAULT_PORT = 18733;
	static final String DATA_FILE = "stubs/backend/data.xml";
	static final String SOAP = "http://www.w3.org/2003/05/soap-envelope";
	static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	static final int PAGE_SIZE = 3;
	static final String FAULT_START = "<s:Envelope xmlns:s=\"" + SOAP + "\"><s:Body><s:Fault>";
	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

	private final HttpServer server;
	private final Element data;

	private SoapBackend(HttpServer server, Element data) {
		this.server = server;
		this.data = data;
	}

	/** Reads the data file and serves every POST on 127.0.0.1:port. */
	public static SoapBackend start(int port) {
		try {
			Element data = newBuilder().parse(new File(DATA_FILE)).getDocumentElement();
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			SoapBackend backend = new SoapBackend(http, data);
			http.createContext("/", backend::handle);
			http.start();
			return backend;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read " + DATA_FILE, e);
		}
	}

	public void stop() {
		server.stop(0);
	}

	/** Serves on port 18733 until the process is ended. */
	public static void main(String[] args) throws InterruptedException {
		start(DEFAULT_PORT);
		System.out.println("Stand-in SOAP backend on http://127.0.0.1:" + DEFAULT_PORT + "/");
		Thread.currentThread().join();
	}

	private static DocumentBuilder newBuilder() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setCoalescing(true);
		return f.newDocumentBuilder();
	}

	private void handle(HttpExchange ex) throws IOException {
		String reply;
		try (InputStream in = ex.getRequestBody()) {
			reply = answer(in.readAllBytes());
		} catch (Exception e) {
			reply = fault("s:Sender", "Bad request: " + e, null, null, 0, null);
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
		// SOAP 1.2 over HTTP: a Fault goes with status 500
		ex.sendResponseHeaders(reply.startsWith(FAULT_START) ? 500 : 200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** Dispatches on the first element child of s:Body. */
	String answer(byte[] request) throws Exception {
		Document doc = newBuilder().parse(new ByteArrayInputStream(request));
		Node body = doc.getElementsByTagNameNS(SOAP, "Body").item(0);
		Element call = body == null ? null : firstElement(body);
		if (call == null)
			return fault("s:Sender", "No call in the SOAP Body", null, null, 0, null);
		String method = call.getLocalName();
		String ext = call.getNamespaceURI();
		String customer = param(call, "customerId");
		if (customer == null)
			customer = param(call, "customerID");
		if (customer == null)
			customer = param(call, "userID");
		String lang = param(call, "lang");
		StringBuilder sb = new StringBuilder();

		switch (method) {
		case "AuthenticateUser": {
			Element user = null;
			for (Element card : records("cards", null))
				if (text(card, "CardNumberPrinted").equals(param(call, "cardPrintedNumber"))
						&& text(card, "Pin").equals(param(call, "pin")))
					user = customer(card.getAttribute("customer"));
			if (user == null)
				return fault("s:Receiver", "Invalid credentials", ext, "TKServiceException", 101, "Invalid card number or PIN");
			field(sb, "UserID", text(user, "CustomerID"));
			field(sb, "UserType", user.getAttribute("userType"));
			break;
		}
		case "GetCustomer": {
			Element user = customer(customer);
			if (user == null)
				return fault("s:Sender", "Customer not found", ext, "TKNotFoundException", 404, "No customer " + customer);
			children(sb, user);
			List<Element> contracts = records("contracts", customer);
			if (!contracts.isEmpty()) {
				sb.append("<b:Contract>");
				children(sb, contracts.get(0));
				sb.append("</b:Contract>");
			}
			break;
		}
		case "GetCustomerContracts":
			paged(sb, "Contracts", records("contracts", customer), pageNumber(call));
			break;
		case "GetCustomerCards":
			all(sb, records("cards", customer));
			break;
		case "GetCustomerAccountActivities":
			paged(sb, "Activities", records("activities", customer), pageNumber(call));
			break;
		case "GetCustomerRentals":
			paged(sb, "Rentals", filtered(records("rentals", customer), call), pageNumber(call));
			break;
		case "UpdateCustomerMotorPower": {
			Element user = customer(customer);
			if (user == null)
				return fault("s:Sender", "Customer not found", ext, "TKNotFoundException", 404, "No customer " + customer);
			user.getElementsByTagName("EBikeMotorPower").item(0).setTextContent(param(call, "eBikeMotorPower"));
			return envelope("<" + method + "Response xmlns=\"" + esc(ext) + "\"/>");
		}
		case "GetBusinessRules":
			for (Element rule : records("businessRules", null)) {
				sb.append("<b:").append(rule.getTagName()).append(" i:type=\"b:").append(rule.getAttribute("type")).append("\">");
				children(sb, rule);
				sb.append("</b:").append(rule.getTagName()).append('>');
			}
			break;
		case "GetMapData":
			children(sb, (Element) data.getElementsByTagName("mapData").item(0));
			break;
		case "GetEBikeLocations":
			all(sb, records("eBikeLocations", null));
			break;
		case "GetNewsEx":
			paged(sb, "News", texts("news", lang), pageNumber(call));
			break;
		case "GetFaqs":
			paged(sb, "News", texts("faqs", lang), pageNumber(call));
			break;
		case "GetInfos":
			paged(sb, "News", texts("infos", lang), pageNumber(call));
			break;
		case "GetContacts":
			paged(sb, "News", texts("contacts", lang), pageNumber(call));
			break;
		case "GetLanguages":
			all(sb, records("languages", null));
			break;
		case "GetCountries":
			sb.append("<b:Country>");
			all(sb, records("countries", null));
			sb.append("</b:Country>");
			break;
		default:
			return fault("s:Sender", "Unknown method " + method, null, null, 0, null);
		}
		return envelope("<" + method + "Response xmlns=\"" + esc(ext) + "\"><" + method + "Result xmlns:b=\""
				+ esc(ext) + "/DataHolders\" xmlns:i=\"" + XSI + "\">" + sb + "</" + method + "Result></" + method + "Response>");
	}

	// ---- data ----

	/** The records of a section of the data file, only those of the customer if one is given. */
	private List<Element> records(String section, String customer) {
		List<Element> list = new ArrayList<>();
		Node sec = data.getElementsByTagName(section).item(0);
		for (Node n = sec.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (customer == null || customer.equals(((Element) n).getAttribute("customer"))))
				list.add((Element) n);
		return list;
	}

	/** Texts in the requested language; a language without texts falls back to en. */
	private List<Element> texts(String section, String lang) {
		List<Element> list = new ArrayList<>();
		for (Element e : records(section, null))
			if (e.getAttribute("lang").equals(lang))
				list.add(e);
		return list.isEmpty() && !"en".equals(lang) ? texts(section, "en") : list;
	}

	private Element customer(String id) {
		for (Element c : records("customers", null))
			if (text(c, "CustomerID").equals(id))
				return c;
		return null;
	}

	/** Applies each b:TKFilterDescriptor of the request: keeps records whose AttributeName field equals FilterValue. */
	private static List<Element> filtered(List<Element> list, Element call) {
		NodeList filters = call.getElementsByTagNameNS("*", "TKFilterDescriptor");
		for (int i = 0; i < filters.getLength(); i++) {
			Element f = (Element) filters.item(i);
			String name = text(f, "AttributeName");
			String value = text(f, "FilterValue");
			List<Element> kept = new ArrayList<>();
			for (Element e : list)
				if (text(e, name).equals(value))
					kept.add(e);
			list = kept;
		}
		return list;
	}

	// ---- request ----

	private static String param(Element call, String name) {
		Node n = call.getElementsByTagNameNS("*", name).item(0);
		return n == null ? null : n.getTextContent().trim();
	}

	/** b:PageNumber in searchParams, or ext:pageNumber of the tile lists; 1 if absent. */
	private static int pageNumber(Element call) {
		String p = param(call, "PageNumber");
		if (p == null)
			p = param(call, "pageNumber");
		return p == null ? 1 : Integer.parseInt(p);
	}

	// ---- response ----

	private static void paged(StringBuilder sb, String container, List<Element> list, int page) {
		int total = Math.max(1, (list.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		field(sb, "PageTotal", String.valueOf(total));
		int from = Math.max(0, (page - 1) * PAGE_SIZE);
		List<Element> slice = from >= list.size() ? List.of() : list.subList(from, Math.min(list.size(), from + PAGE_SIZE));
		if (slice.isEmpty()) {
			sb.append("<b:").append(container).append("/>");
			return;
		}
		sb.append("<b:").append(container).append('>');
		all(sb, slice);
		sb.append("</b:").append(container).append('>');
	}

	private static void all(StringBuilder sb, List<Element> list) {
		for (Element e : list) {
			sb.append("<b:").append(e.getTagName()).append('>');
			children(sb, e);
			sb.append("</b:").append(e.getTagName()).append('>');
		}
	}

	/** Writes the child elements of a record with the b: prefix: containers recursively, fields as text. */
	private static void children(StringBuilder sb, Element record) {
		for (Node n = record.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element e = (Element) n;
			if (firstElement(e) != null) {
				sb.append("<b:").append(e.getTagName()).append('>');
				children(sb, e);
				sb.append("</b:").append(e.getTagName()).append('>');
			} else if (e.hasAttribute("minutesAgo")) {
				field(sb, e.getTagName(), LocalDateTime.now().minusMinutes(Long.parseLong(e.getAttribute("minutesAgo"))).format(DATE));
			} else {
				field(sb, e.getTagName(), e.getTextContent().trim());
			}
		}
	}

	private static void field(StringBuilder sb, String name, String value) {
		if (value.isEmpty())
			sb.append("<b:").append(name).append("/>");
		else
			sb.append("<b:").append(name).append('>').append(esc(value)).append("</b:").append(name).append('>');
	}

	private static String envelope(String body) {
		return "<s:Envelope xmlns:s=\"" + SOAP + "\"><s:Body>" + body + "</s:Body></s:Envelope>";
	}

	/** A SOAP 1.2 Fault; with an exception name it carries the Detail the app's Validator reads. */
	private static String fault(String code, String reason, String ext, String exception, int exCode, String message) {
		String detail = exception == null ? "" : "<s:Detail><" + exception + " xmlns=\"" + esc(ext) + "/DataHolders\"><Code>"
				+ exCode + "</Code><Message>" + esc(message) + "</Message></" + exception + "></s:Detail>";
		return envelope("<s:Fault><s:Code><s:Value>" + code + "</s:Value></s:Code><s:Reason><s:Text xml:lang=\"en\">"
				+ esc(reason) + "</s:Text></s:Reason>" + detail + "</s:Fault>");
	}

	// ---- helpers ----

	private static Element firstElement(Node parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		return null;
	}

	/** Text of the first element of that local name below e, "" if there is none. */
	private static String text(Element e, String name) {
		Node n = e.getElementsByTagNameNS("*", name).item(0);
		return n == null ? "" : n.getTextContent().trim();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
