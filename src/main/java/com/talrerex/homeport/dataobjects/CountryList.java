/*
 * Keeps one shared list of country entries, filled from a SOAP GetCountries call and copied into a
 * local SQLite table. loadFromServer builds the request with the device language code and sends it
 * through Communicator. It checks the reply with Validator, then parseFromXml appends one
 * CountryItem per child element, and fillTable replaces the table rows with that list.
 * loadFromTable reads the stored rows back into a new list and leaves the in-memory one alone. The
 * list field and the static dbLock flag are shared by every caller of getInstance.
 */
package com.talrerex.homeport.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;

import com.talrerex.communicator.Communicator;
import com.talrerex.homeport.dataobjects.database.DatabaseManager;
import com.talrerex.homeport.dataobjects.database.ITableHelper;
import com.talrerex.homeport.dataobjects.kite_validator.TKCommonException;
import com.talrerex.homeport.dataobjects.kite_validator.Validator;
import com.talrerex.homeport.util.App;
import com.talrerex.homeport.util.MyUtil;

import java.util.ArrayList;

import org.w3c.dom.Document;

public class CountryList implements ITableHelper
{
	//////////////////////////////////////////////////////////////////////////////////////////////
	// static data, singleton
	//////////////////////////////////////////////////////////////////////////////////////////////
	private static final String TABLE_NAME = "table_countries";
	/**
	 * Set while loadFromServer runs fillTable; a download that finds it already set skips the
	 * table write and keeps only the in-memory list.
	 */
	public static boolean dbLock = false;
	public static boolean downloadLock = false;
	private static CountryList instance;
	private static final String METHOD = "GetCountries";
	/**
	 * Set by setDatabaseManagerInstance, or fetched on first use by fillTable or loadFromTable
	 * while still null.
	 */
	private DatabaseManager db;
	//////////////////////////////////////////////////////////////////////////////////////////////
	// members
	//////////////////////////////////////////////////////////////////////////////////////////////
	public ArrayList<CountryItem> list = new ArrayList<CountryItem>();
	
	private CountryList()
	{
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// public static methods
	//////////////////////////////////////////////////////////////////////////////////////////////
	public static CountryList getInstance()
	{
		// Created on the first call; every later call returns that same object, so all callers
		// share its list.
		if (instance == null)
			instance = new CountryList();
		return instance;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////
	// public methods
	//////////////////////////////////////////////////////////////////////////////////////////////
	public ArrayList<CountryItem> cloneList()
	{
		// Shallow copy: a new list holding the same CountryItem objects, so later clears or
		// appends on list do not change the returned list.
		return new ArrayList<CountryItem>(list);
	}
	
    public void loadFromServer(AsyncTask async)
    {

    	String LANG = MyUtil.getLanguageCode();

    	// Clearing first makes each download replace the previous entries instead of adding to
    	// them, even when the request later fails.
    	if (list != null)
    		list.clear();
    	
    	// Cancellation is checked before the network call and again before parsing; a cancelled
    	// task returns with the list empty and the table untouched.
    	if (async.isCancelled() == true)
    		return;
    	
    	
		String request = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" " +
				"xmlns:a=\"http://www.w3.org/2005/08/addressing\" " +
				"xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" " +
				"xmlns:ext=\"http://api.bikeshare.example/ExternalServices_1_2_2\"><s:Header> <a:Action s:mustUnderstand=\"1\">" +
				"http://api.bikeshare.example/ExternalServices_1_2_2/IExternalAPI_122/" + METHOD + "</a:Action> <a:To s:mustUnderstand=\"1\" u:Id=\"_1\">" +
				"https://demo.bikeshare.example/Services/ExternalService/ExternalAPI_122.svc</a:To><a:ReplyTo><a:Address>" +
				"http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo></s:Header><s:Body><ext:" + METHOD +
				"><ext:lang>" + LANG + "</ext:lang></ext:" + METHOD + ">   " +
				"</s:Body></s:Envelope>";
		
    	try {
    		org.w3c.dom.Document response = Communicator.getInstance(null).doRequest(request);
    		
    		TKCommonException tkEx = Validator.validate(response);
    		if (tkEx != null) {
    			handleException(tkEx);
    		} else {
    			if (async.isCancelled() == true)
    				return;             
    			parseFromXml(response);
    			
    			// The table is rewritten only when the flag is clear; the finally block resets it
    			// even if fillTable throws, so one failure does not block later writes.
    			if (!CountryList.dbLock) {
    				CountryList.dbLock = true;
    				try {
    					fillTable();
    				} finally {
    					CountryList.dbLock = false;
    				}
    			}

    		}
    	} catch (Exception ex) {
    		// Any network, parse or database exception ends the download here; items already
    		// appended stay in list.
    		ex.printStackTrace();
    	}	
    }
    
	private void handleException(TKCommonException tkEx)
    {
    	String TAG = this.getClass().getSimpleName();
    }
    
    /**
     * Finds the prefixes the reply binds to the DataHolders and XMLSchema-instance namespaces in
     * the attributes of GetCountriesResult, then looks up elements by qualified name. For example,
     * an xmlns:b attribute holding the DataHolders URI gives namespaceB = "b", and the lookup
     * becomes "b:Country"; if no attribute matches, the name searched is ":Country".
     */
    public void parseFromXml(Document xml)
    {
    	String namespaceB = "";
    	String namespaceI = "";
        org.w3c.dom.NodeList nlist;
        org.w3c.dom.NamedNodeMap nmap;
        org.w3c.dom.Node n;
        String content;
        
        nlist = xml.getElementsByTagName("GetCountriesResult");
        content = nlist.item(0).getTextContent();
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
    	
    	
    	nlist = xml.getElementsByTagName(namespaceB + ":Country");
    	content = nlist.item(0).getTextContent();
    	if (nlist != null && nlist.getLength() > 0 && !content.isEmpty())
    	{
    		// Only the first matching element is read; each of its element children becomes one
    		// CountryItem, parsed with page id 1 and foreign key 0, while text and whitespace
    		// nodes are skipped.
    		n = nlist.item(0);
			nlist = n.getChildNodes();
			if (nlist.getLength() > 0 && list == null)
				list = new ArrayList<CountryItem>();
			
			for( int i = 0; i < nlist.getLength(); i++ ) {
				if (nlist.item(i).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE)
					continue;
				CountryItem item = new CountryItem();
				item.parseFromXml(nlist.item(i), 1, namespaceB, namespaceI, 0);
				list.add(item);
			}

		}
    }

	@Override
	public String getTableCreateCommand() {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE " + TABLE_NAME);
		sb.append(" (id INTEGER PRIMARY KEY, code TEXT, name TEXT)");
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
	 * empty list leaves the table empty.
	 */
	@Override
	public void fillTable() {
		ArrayList<ContentValues> content = new ArrayList<ContentValues>();
		
		int cnt = list.size();
		for (int i = 0; i < cnt; i++) {
			CountryItem n = list.get(i);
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
	 * CountryItem per row; the cursor is handed back to DatabaseManager after the loop.
	 */
	@Override
	public ArrayList<CountryItem> loadFromTable() {
		Cursor cur;
		ArrayList<CountryItem> rList = null;
		
		if (db == null)
			db = DatabaseManager.getInstance(App.getContext());
		cur = db.getData(TABLE_NAME, CountryItem.COLUMNS, null, null, null, null, null, null);
		if (cur != null)
		{
			rList = new ArrayList<CountryItem>();
			while (cur.moveToNext()) {
				CountryItem it = new CountryItem();
				it.loadFromTable(cur);
				rList.add(it);
			}
			db.releaseCursor(cur);
		}
		
		return rList;
	}

    
}
