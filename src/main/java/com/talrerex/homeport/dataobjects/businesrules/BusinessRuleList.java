/*
 * Singleton that fetches the rule set with a SOAP request and parses the result into full-member
 * and day-ticket items. It then passes each kind to its own singleton, which writes that kind's
 * table. loadFromServer clears the list, sends the envelope through Communicator, validates the
 * reply and parses it unless the task was cancelled. parseFromXml also resets the shared
 * PriceIntervalList, which each item fills while it parses, and writes it after the rule tables.
 * The static dbLock flag guards every table write: a write runs only while the flag is clear, and
 * the flag is cleared in finally.
 */
package com.talrerex.homeport.dataobjects.businesrules;

import android.os.AsyncTask;

import com.talrerex.communicator.Communicator;
import com.talrerex.homeport.dataobjects.kite_validator.TKCommonException;
import com.talrerex.homeport.dataobjects.kite_validator.Validator;
import com.talrerex.homeport.util.MyUtil;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BusinessRuleList {
	private static final String METHOD = "GetBusinessRules";
	private static BusinessRuleList instance;
	public static boolean dbLock = false;
	public static boolean downloadLock = false;
	private ArrayList<String> simRentals;
	public ArrayList<BusinessRuleItem> list = new ArrayList<BusinessRuleItem>();

	private BusinessRuleList() {
	}

	/**
	 * If no value has been recorded yet, the list is created holding "1". If addSimRentals runs
	 * first, the list is created empty and "1" is never added. For example, addSimRentals(3)
	 * followed by this call gives ["3"].
	 */
	public ArrayList<String> getSimRentals() {
		if (simRentals == null) {
			simRentals = new ArrayList<String>();
			simRentals.add("1");
		}
		return simRentals;
	}

	/**
	 * Values are kept as strings, and a repeated value is ignored. Items with 2, 2 and 4 add only
	 * "2" and "4".
	 */
	public void addSimRentals(int maxSimRentals) {
		if (simRentals == null) {
			simRentals = new ArrayList<String>();
		}
		if (!simRentals.contains(String.valueOf(maxSimRentals))) {
			simRentals.add(String.valueOf(maxSimRentals));
		}
	}

	public static BusinessRuleList getInstance() {
		if (instance == null) {
			instance = new BusinessRuleList();
		}
		return instance;
	}

	/**
	 * Copy of the list that holds the same item objects, so changing the copy does not change this
	 * list.
	 */
	public ArrayList<BusinessRuleItem> cloneList() {
		return new ArrayList<BusinessRuleItem>(this.list);
	}

	/**
	 * The list is cleared before anything else. A cancelled, rejected or failing request therefore
	 * leaves it empty. Cancellation is checked both before the request and before parsing.
	 */
	public void loadFromServer(AsyncTask task) {
		String LANG = MyUtil.getLanguageCode();
		if (list != null) {
			list.clear();
		}
		if (task != null && task.isCancelled()) {
			return;
		}

		// SOAP 1.2 envelope with WS-Addressing headers. METHOD names both the Action header and
		// the body element, and the language code is the only parameter.
		String request = "<?xml version=\"1.0\"?>" + "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\" xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" xmlns:ext=\"http://tkhs.kite.cz/ExternalServices_1_2_2\">"
				+ "<s:Header> <a:Action s:mustUnderstand=\"1\">http://tkhs.kite.cz/ExternalServices_1_2_2/IExternalAPI_122/" + METHOD
				+ "</a:Action> <a:To s:mustUnderstand=\"1\" u:Id=\"_1\">"
				+ "https://rules-service.example/Services/ExternalService/ExternalAPI_122.svc</a:To><a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo></s:Header>"
				+ "<s:Body><ext:" + METHOD + "><ext:lang>"
				+ LANG
				+ "</ext:lang></ext:" + METHOD + ">   </s:Body>"
				+ "</s:Envelope>";
		Document r = null;
		try {
			Communicator c = Communicator.getInstance(null);
			r = c.doRequest(request);
			// A non-null result means the reply reported an error. In that case nothing is parsed
			// and the list stays empty.
			TKCommonException tkEx = Validator.validate(r);
			if (tkEx != null) {
				handleException(tkEx);
			} else {
				if (task == null || (task != null && !task.isCancelled())) {
					parseFromXml(r);
				}
			}
		} catch (Exception ex) {
			// Any exception is only printed and is not rethrown, so the caller sees just an empty
			// list.
			ex.printStackTrace();
		}
	}

	private void handleException(TKCommonException tkEx) {
		String tag = getClass().getSimpleName();
		// TODO handle exception
	}

	/**
	 * The namespace prefixes are found by matching the values of the xmlns attributes on the
	 * result element against the two namespace URIs. For example, xmlns:b="...DataHolders" gives
	 * namespaceB "b", and child elements are then matched by names such as "b:Name".
	 */
	public void parseFromXml(Document xml) {
		String namespaceB = "";
		String namespaceI = "";
		Node n;
		NodeList nlist = xml.getElementsByTagName(METHOD + "Result");
		String content = nlist.item(0).getTextContent();
		if (nlist != null && nlist.getLength() > 0 && !content.isEmpty()) {
			NamedNodeMap nmap = nlist.item(0).getAttributes();
			for (int i = 0; i < nmap.getLength(); i++) {
				n = nmap.item(i);
				if (n.getTextContent().equals("http://tkhs.kite.cz/ExternalServices_1_2_2/DataHolders")) {
					namespaceB = n.getLocalName();
					continue;
				}
				if (n.getTextContent().equals("http://www.w3.org/2001/XMLSchema-instance")) {
					namespaceI = n.getLocalName();
					continue;
				}
			}
		}
		// The children of the result element are the rule elements. Whitespace text nodes among
		// them are skipped below.
		nlist = nlist.item(0).getChildNodes();
		if (nlist.getLength() > 0 && list == null) {
			list = new ArrayList<BusinessRuleItem>();
		}
		// Price intervals are cleared from both the table and memory before any item parses,
		// because each item appends its intervals to this singleton under its fkID.
		PriceIntervalList priceInt = PriceIntervalList.getInstance();
		priceInt.purgeTable();
		priceInt.clearList();
		for (int i = 0; i < nlist.getLength(); i++) {
			Node node = nlist.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			// The first attribute of each rule element is taken as its type, for example
			// i:type="b:TKFullMemberBusinessRule". Elements of any other type are skipped.
			n = node.getAttributes().item(0);
			if (n.getTextContent().equals(namespaceB + ":TKFullMemberBusinessRule")) {
				FullMemberBusinessRuleItem item = new FullMemberBusinessRuleItem();
				// The child index i serves as both the interval fkID and the row id, which keeps
				// the two linked. Text nodes also count in i, so the ids can have gaps, such as 1,
				// 3 and 5.
				item.parseFromXml(node, 1, namespaceB, namespaceI, i);
				item.setId(i);
				addSimRentals(item.maxSimRentals);
				list.add(item);
			} else {
				if (n.getTextContent().equals(namespaceB + ":TKDayTicketBusinessRule")) {
					DayTicketBusinessRuleItem item = new DayTicketBusinessRuleItem();
					item.parseFromXml(node, 1, namespaceB, namespaceI, i);
					item.setId(i);
					addSimRentals(item.maxSimRentals);
					list.add(item);
				}
			}
		}
		// The rule tables are written first and the price-interval table after them.
		fillTable();
		// If dbLock is already set, the write is skipped rather than delayed. The finally block
		// clears the flag even when fillTable throws.
		if (!dbLock) {
			dbLock = true;
			try {
				priceInt.fillTable();
			} finally {
				dbLock = false;
			}
		}
	}

	/**
	 * Items are split by class, and anything that is not a full-member item is cast to a
	 * day-ticket item. A kind's table is replaced only when that kind has at least one item, so a
	 * kind with none keeps its old rows.
	 */
	public void fillTable() {
		FullMemberBusinessRuleList full = FullMemberBusinessRuleList.getInstance();
		DayTicketBusinessRuleList day = DayTicketBusinessRuleList.getInstance();
		ArrayList<FullMemberBusinessRuleItem> fullList = new ArrayList<FullMemberBusinessRuleItem>();
		ArrayList<DayTicketBusinessRuleItem> dayList = new ArrayList<DayTicketBusinessRuleItem>();
		int cnt = list.size();
		for (int i = 0; i < cnt; i++) {
			Object obj = list.get(i);
			if (obj instanceof FullMemberBusinessRuleItem) {
				fullList.add((FullMemberBusinessRuleItem) obj);
			} else {
				dayList.add((DayTicketBusinessRuleItem) obj);
			}
		}
		if (!fullList.isEmpty()) {
			full.setList(fullList);
			if (!dbLock) {
				dbLock = true;
				try {
					full.fillTable();
				} finally {
					dbLock = false;
				}
			}
		}
		if (!dayList.isEmpty()) {
			day.setList(dayList);
			if (!dbLock) {
				dbLock = true;
				try {
					day.fillTable();
				} finally {
					dbLock = false;
				}
			}
		}
	}

	/**
	 * Combines the rows from both tables, with full-member rules first and day-ticket rules after
	 * them.
	 */
	public ArrayList<BusinessRuleItem> loadFromTable() {
		ArrayList<BusinessRuleItem> rList = new ArrayList<BusinessRuleItem>();
		FullMemberBusinessRuleList full = FullMemberBusinessRuleList.getInstance();
		ArrayList<FullMemberBusinessRuleItem> ruleList = full.loadFromTable();
		rList.addAll(ruleList);
		DayTicketBusinessRuleList day = DayTicketBusinessRuleList.getInstance();
		ArrayList<DayTicketBusinessRuleItem> dayRuleList = day.loadFromTable();
		rList.addAll(dayRuleList);
		return rList;
	}
}
