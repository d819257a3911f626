/*
 * Downloads the signed-in customer's account activities through SOAP GetCustomerAccountActivities
 * calls, page by page, and copies them into a local SQLite table. loadFromServer clears the shared
 * list, fetches page 1 and then later pages up to MAGIC_LIMIT. Validator checks each reply before
 * parseFromXml appends one item per activity element. Once all pages are read, fillTable replaces
 * the table contents with the list, unless the static dbLock flag is already set. If the calling
 * AsyncTask is cancelled at any check, the list is emptied and the table stays unchanged;
 * loadFromTable reads the rows back into a separate list.
 */
package com.talrerex.homeport.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;

import com.talrerex.communicator.Communicator;
import com.talrerex.homeport.dataobjects.database.DatabaseManager;
import com.talrerex.homeport.dataobjects.database.ITableHelper;
import com.talrerex.homeport.dataobjects.kite_validator.TKCommonException;
import com.talrerex.homeport.dataobjects.kite_validator.TKNotFoundException;
import com.talrerex.homeport.dataobjects.kite_validator.TKServiceException;
import com.talrerex.homeport.dataobjects.kite_validator.Validator;
import com.talrerex.homeport.util.App;
import com.talrerex.homeport.util.MyUtil;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CustomerAccountActivitiesList implements ITableHelper
{
	//////////////////////////////////////////////////////////////////////////////////////////////
	// static data, singleton
	//////////////////////////////////////////////////////////////////////////////////////////////
	private static final String LANG = "";
	private static final String TABLE_NAME = "table_customer_account_activities";
	/**
	 * Set while loadFromServer runs fillTable; a download that finds it set skips the table write
	 * and keeps only the in-memory list.
	 */
	public static boolean dbLock = false;
	public static boolean downloadLock = false;
	private static final String METHOD = "GetCustomerAccountActivities";
	private static CustomerAccountActivitiesList instance;
	/**
	 * Set by setDatabaseManagerInstance, or fetched on first use by fillTable or loadFromTable
	 * while still null.
	 */
	private DatabaseManager db;
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// members
	//////////////////////////////////////////////////////////////////////////////////////////////
	private ArrayList<CustomerAccountActivitiesItem> list = new ArrayList<CustomerAccountActivitiesItem>();
	
	private CustomerAccountActivitiesList()
	{
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// public static methods
	//////////////////////////////////////////////////////////////////////////////////////////////
	public static CustomerAccountActivitiesList getInstance()
	{
		// Created on the first call; every later call returns that same object.
		if (instance == null)
			instance = new CustomerAccountActivitiesList();
		return instance;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////
	// public methods
	//////////////////////////////////////////////////////////////////////////////////////////////
	public ArrayList<CustomerAccountActivitiesItem> cloneList()
	{
		// Shallow copy: a new list holding the same item objects, so later changes to list do not
		// affect it.
		return new ArrayList<CustomerAccountActivitiesItem>(list);
	}
	
	/**
	 * Returns the PageTotal value of the reply, or -1 when that element is missing or empty.
	 * Namespace prefixes are taken from the attributes of GetCustomerAccountActivitiesResult, so
	 * lookups such as namespaceB + ":Activities" match whatever prefix the server bound to
	 * DataHolders.
	 */
	public int parseFromXml(Document xml)
    {
		int page = -1;
    	String namespaceB = "";
    	String namespaceI = "";
        NodeList nlist;
        org.w3c.dom.NamedNodeMap nmap;
        Node n;
        String content;
        
        nlist = xml.getElementsByTagName("GetCustomerAccountActivitiesResult");
        // A missing element reads as empty text and is skipped.
        content = nlist.item(0) != null ? nlist.item(0).getTextContent() : "";
    	if (nlist != null && nlist.getLength() > 0 && !content.isEmpty())
    	{
    		// get namespace from attributes
    		nmap = nlist.item(0).getAttributes();
    		for (int i = 0; i < nmap.getLength(); i++) {
    			n = nmap.item(i);
    			if (n.getTextContent().equals("http://api.bikeshare.example/ExternalServices_1_2_2/DataHolders"))
    				namespaceB = n.getLocalName();
    			else if (n.getTextContent().equals("http://www.w3.org/2001/XMLSchema-instance"))
    				namespaceI = n.getLocalName();
    		}
    	}
    	
    	nlist = xml.getElementsByTagName(namespaceB + ":PageTotal");
    	content = nlist.item(0) != null ? nlist.item(0).getTextContent() : "";
    	if (nlist != null && nlist.getLength() > 0 && !content.isEmpty())
    	{
        	// A non-numeric PageTotal throws NumberFormatException out of this method.
        	page = Integer.parseInt(content);	
    	}
    	
    	nlist = xml.getElementsByTagName(namespaceB + ":Activities");
    	content = nlist.item(0) != null ? nlist.item(0).getTextContent() : "";
    	if (nlist != null && nlist.getLength() > 0 && !content.isEmpty())
    	{
    		// Only the first Activities element is read; each of its element children becomes one
    		// item, whitespace and text nodes are skipped, and the page total is passed as the
    		// item's page id.
    		n = nlist.item(0);
			nlist = n.getChildNodes();
			if (nlist.getLength() > 0 && list == null)
				list = new ArrayList<CustomerAccountActivitiesItem>();
			
			for( int i = 0; i < nlist.getLength(); i++ ) {
				if (nlist.item(i).getNodeType() != Node.ELEMENT_NODE)
					continue;
				CustomerAccountActivitiesItem item = new CustomerAccountActivitiesItem();
				item.parseFromXml(nlist.item(i), page, namespaceB, namespaceI, 0);
				list.add(item);
			}

		}
    	
    	return page;
    }
 
	/**
	 * page starts at 1 and the loop runs while page < 2, so exactly one extra request is made, for
	 * page 2: at most two pages are fetched in all.
	 */
	private static final int MAGIC_LIMIT = 2;
    public void loadFromServer(AsyncTask async)
    {
    	String request;
    	
    	// Clearing first makes each download replace the previous entries instead of adding to
    	// them.
    	if (list != null)
    		list.clear();
    	
    	if (async.isCancelled() == true)
    		return;
    	
    	
    	request = getRequest(1);
    	
    	
    	try {
    		org.w3c.dom.Document response = Communicator.getInstance(null).doRequest(request);
    		
    		TKCommonException tkEx = Validator.validate(response);
    		if (tkEx != null) {
    			// A failed first page ends the download without fetching more pages or writing the
    			// table.
    			handleException(tkEx);
    		} else {
    			int page = 1;
    			
    			parseFromXml(response);
    			
    			// fetch the following pages up to MAGIC_LIMIT
    			while (page < MAGIC_LIMIT)
    			{
    				// Cancelling between pages throws away every page read so far and skips the
    				// table write.
    				if (async.isCancelled() == true) {
    					if (list != null)
    						list.clear();
    					return;
    				}
    				
    				// page is raised before the request, so a failed page that reaches continue
    				// still moves the loop forward and cannot repeat forever.
    				page++;
    				request = getRequest(page);
    				response = Communicator.getInstance(null).doRequest(request);
    				tkEx = Validator.validate(response);
    	    		if (tkEx != null) {
    	    			handleException(tkEx);
    	    			continue;
    	    		} else {
	    				if (async.isCancelled() == true) {
	    					if (list != null)
	    						list.clear();
	    					return;
	    				}
	    				parseFromXml(response);
    	    		}
    			}

    			// The table is rewritten only when the flag is clear; the finally block resets it
    			// even if fillTable throws.
    			if (!CustomerAccountActivitiesList.dbLock) {
    				CustomerAccountActivitiesList.dbLock = true;
    				try {
    					fillTable();
    				} finally {
    					CustomerAccountActivitiesList.dbLock = false;
    				}
    			}
    		}
    	} catch (Exception ex) {
    		// Any network, parse or database exception ends the download here; pages already
    		// appended stay in list.
    		ex.printStackTrace();
    	}	
    }
    
	/**
	 * Builds the SOAP envelope for one page: the customer id comes from UserSession, the page
	 * number goes into searchParams together with a sort on RecordTime, and the language code is
	 * read from MyUtil on every call.
	 */
	private String getRequest(int page)
    {
		String LANG = MyUtil.getLanguageCode();
		String request = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" " +
				"xmlns:a=\"http://www.w3.org/2005/08/addressing\" " +
				"xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" " +
				"xmlns:ext=\"http://api.bikeshare.example/ExternalServices_1_2_2\"><s:Header> <a:Action s:mustUnderstand=\"1\">" +
				"http://api.bikeshare.example/ExternalServices_1_2_2/IExternalAPI_122/" + METHOD + "</a:Action> <a:To s:mustUnderstand=\"1\" u:Id=\"_1\">" +
				"https://demo.bikeshare.example/Services/ExternalService/ExternalAPI_122.svc</a:To><a:ReplyTo><a:Address>" +
				"http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo></s:Header><s:Body><ext:" + METHOD +
				"><ext:customerId>" + String.valueOf(UserSession.getInstance().getUserID()) + "</ext:customerId><ext:searchParams  xmlns:b=\"http://api.bikeshare.example/ExternalServices_1_2_2/DataHolders\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"><b:PageNumber>" + String.valueOf(page) + "</b:PageNumber> <b:SortDescriptors><b:TKSortDescriptor><b:AttributeName>RecordTime</b:AttributeName><b:SortDirection>2</b:SortDirection></b:TKSortDescriptor></b:SortDescriptors></ext:searchParams><ext:lang>" +
				LANG + "</ext:lang></ext:" + METHOD + ">   " +
				"</s:Body></s:Envelope>";
		return request;
    }
    
    
    private void handleException(TKCommonException tkEx)
    {
    	String TAG = this.getClass().getSimpleName();
    	if (tkEx instanceof TKNotFoundException) {
    		TKNotFoundException nf = (TKNotFoundException) tkEx;
    	} else if (tkEx instanceof TKServiceException) {
    		TKServiceException se = (TKServiceException) tkEx;
    	}
    }
    
	/**
	 * The columns after id carry the same names as the keys
	 * CustomerAccountActivitiesItem.getContentValues puts.
	 */
	@Override
	public String getTableCreateCommand() {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE " + TABLE_NAME);
		sb.append(" (id INTEGER PRIMARY KEY, ");
		sb.append("accountActivityID TEXT, ");
		sb.append("recordTime TEXT, ");
		sb.append("activityType TEXT, ");
		sb.append("amount TEXT, ");
		sb.append("balance TEXT, ");
		sb.append("externalId TEXT)");
		return sb.toString();
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public void setDatabaseManagerInstance(DatabaseManager db) {
		this.db = db;
	}
	
	/**
	 * Purges the whole table before inserting, so afterwards it holds exactly the current list; an
	 * empty list leaves it empty.
	 */
	@Override
	public void fillTable() {
		ArrayList<ContentValues> content = new ArrayList<ContentValues>();
		
		int cnt = list.size();
		for (int i = 0; i < cnt; i++) {
			CustomerAccountActivitiesItem n = list.get(i);
			ContentValues c = n.getContentValues();
			content.add(c);
		}
		
		if (db == null)
			db = DatabaseManager.getInstance(App.getContext());
		db.purgeTable(TABLE_NAME);
		db.insertData(TABLE_NAME, content);
	}

	/**
	 * Returns null when the query gives no cursor, otherwise a new list, possibly empty, with one
	 * item per row; the cursor is released after the loop.
	 */
	@Override
	public ArrayList<CustomerAccountActivitiesItem> loadFromTable() {
		Cursor cur;
		ArrayList<CustomerAccountActivitiesItem> rList = null;
		
		if (db == null)
			db = DatabaseManager.getInstance(App.getContext());
		cur = db.getData(TABLE_NAME, CustomerAccountActivitiesItem.COLUMNS, null, null, null, null, null, null);
		if (cur != null)
		{
			rList = new ArrayList<CustomerAccountActivitiesItem>();
			while (cur.moveToNext()) {
				CustomerAccountActivitiesItem it = new CustomerAccountActivitiesItem();
				it.loadFromTable(cur);
				rList.add(it);
			}
			db.releaseCursor(cur);
		}
		
		return rList;
	}

    
}
