/*
 * Holds the signed-in customer's profile in one shared instance. loadFromServer sends a SOAP
 * GetCustomer envelope through Communicator and checks the reply with Validator. On success it
 * hands the reply to parseFromXml, which copies elements into the public fields. parseFromXml also
 * downloads business rules to derive free rental minutes from the contract. fillTable then mirrors
 * the fields into a one-row local table, and loadFromTable restores them from that row.
 */
package com.talrerex.homeport.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;

import com.talrerex.communicator.Communicator;
import com.talrerex.homeport.dataobjects.businesrules.BusinessRuleItem;
import com.talrerex.homeport.dataobjects.businesrules.BusinessRuleList;
import com.talrerex.homeport.dataobjects.businesrules.DayTicketBusinessRuleItem;
import com.talrerex.homeport.dataobjects.businesrules.FullMemberBusinessRuleItem;
import com.talrerex.homeport.dataobjects.businesrules.PriceIntervalItem;
import com.talrerex.homeport.dataobjects.businesrules.PriceIntervalList;
import com.talrerex.homeport.dataobjects.database.DatabaseManager;
import com.talrerex.homeport.dataobjects.database.ITableHelper;
import com.talrerex.homeport.dataobjects.kite_validator.TKCommonException;
import com.talrerex.homeport.dataobjects.kite_validator.TKNotFoundException;
import com.talrerex.homeport.dataobjects.kite_validator.Validator;
import com.talrerex.homeport.dataobjects.userinfo.ContractItem;
import com.talrerex.homeport.dataobjects.userinfo.UserInfoAddressList;
import com.talrerex.homeport.util.App;
import com.talrerex.homeport.util.MyUtil;

import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UserInfo implements ITableHelper{
	/**
	 * Created on the first getInstance call; every caller then reads and writes the same public
	 * fields.
	 */
	private static UserInfo instance;
	private static final String METHOD = "GetCustomer";
	private static final String TABLE_NAME = "table_user_info";

	private DatabaseManager db;
	/**
	 * A plain static check-and-set flag around fillTable in loadFromServer; while it is true,
	 * another loadFromServer still parses the reply but skips the table write.
	 */
	private static boolean dbLock = false;
	public static boolean downloadLock = false;
	/**
	 * After a parse, this is the sum of the Balance and BonusBalance elements.
	 */
	public float balance = 0;
	/**
	 * Set only by getPriceIntervals; it keeps its previous value when no zero-price interval
	 * matches the contract's rule.
	 */
	private int freeRentalMins;
	private ContractItem contract;
	public Date birthday;
	public byte eBikeMotorPower;
	public String customerID;
	public String language;
	public String middleName;
	public String name;
	public String status;
	public String surname;
	public String timestamp;
	public String titleAfter;
	public String titleBefore;
	public String phoneNumber;
	public String email; 
	
	/**
	 * Cursor indices in loadFromTable follow this order (0 is customerId, 11 is eBikeMotorPower,
	 * 13 is phoneNumber), so reordering the array shifts every field it restores.
	 */
	public static final String[] COLUMNS = {"customerId", "titleBefore", "name", "middleName", "surname", "titleAfter", "birthday", "status", "balance", "language", "timestamp", "eBikeMotorPower", "email", "phoneNumber"};

	public ContractItem getContract() {
		return contract;
	}
	
	public int getFreeRentalMins(){
		return freeRentalMins;
	}

	public static UserInfo getInstance(){
		if(instance==null) instance = new UserInfo();
		return instance;
	}
	private UserInfo(){
	}

	/**
	 * Returns -1 only when the task was cancelled before the request was built. Otherwise result
	 * stays 0, whether the call succeeded, hit a validation error or threw. Exceptions are printed
	 * here and not rethrown.
	 */
	public int loadFromServer(int userID, AsyncTask task){
		int result = 0;
		String LANG = MyUtil.getLanguageCode();
		
		// Cancellation is checked once, here; a cancel that arrives later does not stop the
		// request or the table write.
		if(task != null && task.isCancelled()) return -1;
		
		String request = 
				"<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\" xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" xmlns:ext=\"http://services.example/ExternalServices_1_2_2\">"+
					"  <s:Header>"+" <a:Action s:mustUnderstand=\"1\">http://services.example/ExternalServices_1_2_2/IExternalAPI_122/"+METHOD+"</a:Action>"+
					" <a:To s:mustUnderstand=\"1\" u:Id=\"_1\">https://demo.services.example/Services/ExternalService/ExternalAPI_122.svc</a:To>"+
					"<a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address>"+
					"</a:ReplyTo></s:Header><s:Body><ext:"+METHOD+"> <ext:customerId>"+userID+"</ext:customerId>"+
					"<ext:includeAddresses>true</ext:includeAddresses>"+
					"<ext:includeContacts>true</ext:includeContacts>"+
					"<ext:searchParams  xmlns:b=\"http://services.example/ExternalServices_1_2_2/DataHolders\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">"+
						"<b:PageNumber>1</b:PageNumber> </ext:searchParams><ext:lang>" + LANG + "</ext:lang> </ext:"+METHOD+">   "+
				  "</s:Body></s:Envelope>";

		try {
			Document responseXml = Communicator.getInstance(null).doRequest(request); 
			// A null result means the reply carried no service error; only then are fields and
			// table updated.
			TKCommonException tkEx = Validator.validate(responseXml); 
			if(tkEx != null){
				//process exceptions
				handleException(tkEx);
			} else {
				//parse data from XML response
				parseFromXml(responseXml);
				if(!dbLock){
					dbLock = true;
					try {
						fillTable();
					} finally {
						dbLock = false;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	private void handleException(TKCommonException tkEx) {
		String TAG = getClass().getSimpleName(); 
		if(tkEx instanceof TKNotFoundException){
			TKNotFoundException e = (TKNotFoundException)tkEx;
		}
	}

	/**
	 * The data-holder prefix is taken from GetCustomerResult's attributes. The attribute whose
	 * value is the DataHolders URI gives its local name, for example xmlns:b yields "b", and later
	 * lookups use "b:Balance". If that result is missing or empty, the prefix stays "" and lookups
	 * become ":Balance". Fields with absent or empty elements keep their earlier values. Returns 1
	 * in every case that does not throw.
	 */
	public int parseFromXml(Document xml) {
		String namespaceB = "";
		String namespaceI = "";

		NodeList nlist = xml.getElementsByTagName("GetCustomerResult");
		// Every element may be absent: a missing one reads as empty text and is skipped.
		String content = nlist.item(0) != null ? nlist.item(0).getTextContent() : "";
		if(nlist.getLength() > 0 && !content.isEmpty() ){
			NamedNodeMap nmap = nlist.item(0).getAttributes();
			for(int i=0; i < nmap.getLength(); i++){
				Node n = nmap.item(i);
				if(n.getTextContent().equals("http://services.example/ExternalServices_1_2_2/DataHolders")) namespaceB = n.getLocalName();
				else if(n.getTextContent().equals("http://www.w3.org/2001/XMLSchema-instance")) namespaceI = n.getLocalName();
			}
		}
		nlist = xml.getElementsByTagName(namespaceB + ":Addresses");
		content = nlist.item(0) != null ? nlist.item(0).getTextContent() : "";
		if(nlist.getLength() > 0 && !content.isEmpty() ){
			// Address parsing is delegated to the UserInfoAddressList singleton, which receives
			// both discovered prefixes.
			UserInfoAddressList.getInstance().parseFromXML(nlist, namespaceB, namespaceI);
		}

		// Reset before summing, so a reply without either element yields 0. For example, Balance
		// 12.5 and BonusBalance 3 give 15.5. Non-numeric text throws NumberFormatException, which
		// reaches loadFromServer's catch.
		balance = 0.0f;
		nlist = xml.getElementsByTagName(namespaceB + ":Balance");
		content = nlist.item(0) != null ? nlist.item(0).getTextContent() : "";
		if(nlist.getLength() > 0 && !content.isEmpty() )  balance += Float.parseFloat(content);
		nlist = xml.getElementsByTagName(namespaceB + ":BonusBalance");
		// getLength() > 0 is tested first, so item(0) exists before its text is read.
		if(nlist.getLength() > 0 && !nlist.item(0).getTextContent().isEmpty() )
				balance += Float.parseFloat(nlist.item(0).getTextContent());

		nlist = xml.getElementsByTagName(namespaceB + ":Birthday");
		content = nlist.item(0) != null ? nlist.item(0).getTextContent() : "";
		if( nlist.getLength() > 0 && (content != null && !content.isEmpty()) ){
			birthday = MyUtil.dateFromString(content);
		}
		nlist = xml.getElementsByTagName(namespaceB + ":EmailAddress");
		content = nlist.item(0) != null ? nlist.item(0).getTextContent() : "";
		if( nlist.getLength() > 0 && !content.isEmpty()  )
			email = content;
		nlist = xml.getElementsByTagName(namespaceB + ":PhoneNumber");
		content = nlist.item(0) != null ? nlist.item(0).getTextContent() : "";
		if( nlist.getLength() > 0 && !content.isEmpty()  )
			phoneNumber = content;
	
		// A new ContractItem replaces the old one only when the element is present; otherwise the
		// previous contract remains and still drives parseFreeRentalMins.
		nlist = xml.getElementsByTagName(namespaceB + ":Contract");
		if(nlist.getLength() > 0) {
			contract = new ContractItem();
			contract.parseFromXml(nlist.item(0), 1, namespaceB, namespaceI, 0);
		}
		// Must run after the contract is parsed, because it matches rules by
		// contract.businessRuleExtId.
		parseFreeRentalMins();
		nlist = xml.getElementsByTagName(namespaceB + ":CustomerID");
		content = nlist.item(0) != null ? nlist.item(0).getTextContent() : "";
		if(nlist.getLength() > 0 && !content.isEmpty() ){
			customerID = content;
		}
		nlist = xml.getElementsByTagName(namespaceB + ":EBikeMotorPower");
		content = nlist.item(0) != null ? nlist.item(0).getTextContent() : "";
		if(nlist.getLength() > 0 && !content.isEmpty() ){
			// Byte.parseByte accepts only -128 to 127; larger text throws and abandons the
			// remaining fields.
			eBikeMotorPower = Byte.parseByte(content);
		}
		nlist = xml.getElementsByTagName(namespaceB + ":Language");
		content = nlist.item(0) != null ? nlist.item(0).getTextContent() : "";
		if(nlist.getLength() > 0 && !content.isEmpty() ){
			language = content;
		}
		nlist = xml.getElementsByTagName(namespaceB + ":MiddleName");
		content = nlist.item(0) != null ? nlist.item(0).getTextContent() : "";
		if(nlist.getLength() > 0 && !content.isEmpty() ){
			middleName = content;
		}
		// The tag match is on the exact qualified name, so "b:Name" does not pick up
		// "b:MiddleName" or "b:Surname". item(0) is the first match in document order, though.
		nlist = xml.getElementsByTagName(namespaceB + ":Name");
		content = nlist.item(0) != null ? nlist.item(0).getTextContent() : "";
		if(nlist.getLength() > 0 && !content.isEmpty() ){
			name = content;
		}
		nlist = xml.getElementsByTagName(namespaceB + ":Status");
		content = nlist.item(0) != null ? nlist.item(0).getTextContent() : "";
		if(nlist.getLength() > 0 && !content.isEmpty() ){
			status = content;
		}
		nlist = xml.getElementsByTagName(namespaceB + ":Surname");
		content = nlist.item(0) != null ? nlist.item(0).getTextContent() : "";
		if(nlist.getLength() > 0 && !content.isEmpty() ){
			surname = content;
		}
		nlist = xml.getElementsByTagName(namespaceB + ":Timestamp");
		content = nlist.item(0) != null ? nlist.item(0).getTextContent() : "";
		if(nlist.getLength() > 0 && !content.isEmpty() ){
			timestamp = content;
		}
		nlist = xml.getElementsByTagName(namespaceB + ":TitleAfter");
		content = nlist.item(0) != null ? nlist.item(0).getTextContent() : "";
		if(nlist.getLength() > 0 && !content.isEmpty() ){
			titleAfter = content;
		}
		nlist = xml.getElementsByTagName(namespaceB + ":TitleBefore");
		content = nlist.item(0) != null ? nlist.item(0).getTextContent() : "";
		if(nlist.getLength() > 0 && !content.isEmpty() ){
			titleBefore = content;
		}
		return 1;
	}

	
	/**
	 * Downloads the business rules synchronously, using the list's downloadLock flag. If that flag
	 * is already set, busList stays null and nothing changes. Otherwise it takes the first rule
	 * whose externalId equals the contract's. Only full-member and day-ticket rules lead to a
	 * price lookup; any other match ends the search unchanged.
	 */
	private void parseFreeRentalMins() {
		ArrayList<BusinessRuleItem> busList = null;
		BusinessRuleList bus = BusinessRuleList.getInstance();
		if(!bus.downloadLock){
			bus.downloadLock = true;
			bus.loadFromServer(null);
			busList = bus.cloneList();
			bus.downloadLock = false;
		}
		if(busList==null || contract == null || contract.businessRuleExtId==null) return;
		
		for(int i = 0; i<busList.size(); i++){
			BusinessRuleItem b = busList.get(i);
			if(b.externalId.equals(contract.businessRuleExtId)){
				if(b instanceof FullMemberBusinessRuleItem) getPriceIntervals(((FullMemberBusinessRuleItem) b).id);
				else {
					if(b instanceof DayTicketBusinessRuleItem) getPriceIntervals(((DayTicketBusinessRuleItem) b).id);
				}
				return;
			}
		}
	}
	
	/**
	 * Scans the cached price intervals without downloading them. Every interval for this rule id
	 * with price 0 overwrites freeRentalMins, so the last one wins. For example, zero-price
	 * lengths 30 then 15 leave 15.
	 */
	private void getPriceIntervals(int id){
		PriceIntervalList p = PriceIntervalList.getInstance();
		ArrayList<PriceIntervalItem> pList = p.cloneList();
		for(int i=0; i<pList.size(); i++){
			PriceIntervalItem it = pList.get(i);
			if(it.full_br_id == id && it.price == 0){
				freeRentalMins = it.length;
			}
		}
	}
	
	@Override
	public String getTableCreateCommand() {
		// The id column is not in COLUMNS and is never set here. eBikeMotorPower is stored as TEXT
		// and is parsed back with Byte.parseByte in loadFromTable.
		return "CREATE TABLE "+TABLE_NAME+" (id INTEGER PRIMARY KEY, customerId TEXT, titleBefore TEXT, name TEXT, middleName TEXT, surname TEXT, titleAfter TEXT, birthday TEXT, status TEXT, balance REAL, language TEXT, timestamp TEXT, eBikeMotorPower TEXT, email TEXT, phoneNumber TEXT)";
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public void setDatabaseManagerInstance(DatabaseManager db) {
		this.db = db;
	}

	@Override
	public void fillTable() {
		// One ContentValues with every column makes the table's single row.
		ArrayList<ContentValues> content = new ArrayList<ContentValues>();
		// Every column goes into one ContentValues, which becomes the table's single row.
		ContentValues c = new ContentValues();
		
        c.put("customerId", customerID);
        c.put("titleBefore", titleBefore);
        c.put("name", name);
        c.put("middleName", middleName);
        c.put("surname", surname);
        c.put("titleAfter", titleAfter);
        // A null birthday leaves the column NULL, and loadFromTable then keeps the in-memory
        // birthday unchanged.
        if(birthday != null){
        	String d = MyUtil.stringFromDate( birthday );
        	 c.put("birthday", d);
        }
        c.put("status", status);
        c.put("balance", balance);
        c.put("language", language);
        c.put("timestamp", timestamp);
        c.put("eBikeMotorPower", eBikeMotorPower);
        c.put("email", email);
        c.put("phoneNumber", phoneNumber);
        content.add(c);
        
		// Falls back to the app-wide DatabaseManager when setDatabaseManagerInstance was not
		// called first.
		if(db == null) db = DatabaseManager.getInstance(App.getContext());
        // Purging before the insert keeps exactly one stored profile row.
        db.purgeTable(TABLE_NAME);
		db.insertData(TABLE_NAME, content);
	}

	@Override
	public ArrayList<?> loadFromTable() {
		if(db == null) db = DatabaseManager.getInstance(App.getContext());
		// The single row is read from the first cursor position; the cursor is released even when
		// a column cannot be read.
		Cursor cur = db.getData(TABLE_NAME, COLUMNS, null, null, null, null, null, null);
        if(cur != null){
        	try {
        		if(cur.moveToFirst()){
        			customerID = cur.getString(0);
        			titleBefore = cur.getString(1);
        			name = cur.getString(2);
        			middleName = cur.getString(3);
        			surname = cur.getString(4);
        			titleAfter = cur.getString(5);
        			String s = cur.getString(6);
        			if(s != null) birthday = MyUtil.dateFromString(s);
        			status = cur.getString(7);
        			balance = cur.getFloat(8);
        			language = cur.getString(9);
        			timestamp = cur.getString(10);
        			// fillTable always writes this column from a byte, so the stored text normally
        			// parses. A throw here still releases the cursor through the finally block.
        			eBikeMotorPower = Byte.parseByte( cur.getString(11) );
        			email = cur.getString(12);
        			phoneNumber = cur.getString(13);
        		}
        	} finally {
        		db.releaseCursor(cur);
        	}
		}
		return null;
	}
}
