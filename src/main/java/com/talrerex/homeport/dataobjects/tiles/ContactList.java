/*
 * Downloads the items returned by the service's GetContacts call page by page, gathers them in one
 * shared in-memory list, and mirrors that list into a local SQLite table. loadFromServer drives
 * the flow: it clears the list, sends the request from getRequest for page 1, passes each
 * validated response to parseFromXml (which appends items and reports the page total), fetches the
 * remaining pages, then calls fillTable. loadFromTable reads the stored rows back without any
 * network call. All state lives in the single instance handed out by getInstance.
 */
package com.talrerex.homeport.dataobjects.tiles;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;

import com.talrerex.communicator.Communicator;
import com.talrerex.homeport.dataobjects.database.DatabaseManager;
import com.talrerex.homeport.dataobjects.database.ITableHelper;
import com.talrerex.homeport.dataobjects.kite_validator.TKCommonException;
import com.talrerex.homeport.dataobjects.kite_validator.TKServiceException;
import com.talrerex.homeport.dataobjects.kite_validator.Validator;
import com.talrerex.homeport.util.App;
import com.talrerex.homeport.util.MyUtil;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ContactList implements ITableHelper{
	private static final String METHOD= "GetContacts";
	/**
	 * Created lazily on the first getInstance call; its list and db handle are then shared by
	 * every caller.
	 */
	private static ContactList instance;
	/**
	 * Accumulates items across all pages of one download; loadFromServer clears it at the start
	 * and again on cancellation.
	 */
	private ArrayList<TileItem> list = new ArrayList<TileItem>();
	public static boolean dowloadLock=false;
	public static boolean dbLock=false;      // aby to nezamykalo databazi vic threadu najednou
	
	private DatabaseManager db;
	private static final String TABLE_NAME = "table_contacts";
	
	private ContactList(){
	}
	public static ContactList getInstance(){
		if(instance == null) instance = new ContactList();
		return instance;
	}
	/**
	 * Shallow copy: callers may add or remove entries without changing the shared list, but the
	 * TileItem objects are the same ones.
	 */
	public ArrayList<TileItem> cloneList(){
		return new ArrayList<TileItem>(list);
	}
	/**
	 * Returns the PageTotal value, or -1 when that element is missing or empty; any items found
	 * are appended to the list, never replacing items from earlier pages.
	 */
	public int parseFromXml(Document xml){
		String namespaceB ="";
		String namespaceI = "";
		NodeList nlist = xml.getElementsByTagName(METHOD + "Result");
		String content = nlist.item(0) != null ? nlist.item(0).getTextContent() : "";
		// The result element's attributes carry the namespace declarations; the prefix bound to
		// the data-holder URI builds qualified names such as prefix:PageTotal, and the
		// schema-instance prefix is passed on to each item.
		if(nlist != null  &&  nlist.getLength() > 0  && !content.isEmpty()){
			NamedNodeMap nmap = nlist.item(0).getAttributes();
			for(int i=0;i<nmap.getLength();i++){
				Node n = nmap.item(i);
				if(n.getTextContent().equals("http://api.example/ExternalServices_1_2_2/DataHolders")){
					namespaceB = n.getLocalName();
				}else if(n.getTextContent().equals("http://www.w3.org/2001/XMLSchema-instance")){
					namespaceI = n.getLocalName();
				}
			}
		}
		
		int page = -1;
		
		// With no prefix found, namespaceB stays empty and the lookup is for ":PageTotal"
		// literally.
		nlist = xml.getElementsByTagName( namespaceB+":PageTotal");
		content = nlist.item(0) != null ? nlist.item(0).getTextContent() : "";
		if(nlist != null  &&  nlist.getLength() > 0  && !content.isEmpty()){
			// Non-numeric text makes parseInt throw, which ends the download in loadFromServer's
			// catch block.
			page = Integer.parseInt(content);
		}
		nlist = xml.getElementsByTagName( namespaceB+":News");
		content = nlist.item(0) != null ? nlist.item(0).getTextContent() : "";
		if(nlist != null  &&  nlist.getLength() > 0  && !content.isEmpty()){
			Node n = nlist.item(0);
			nlist = n.getChildNodes();
			if(nlist.getLength() > 0 && list == null){
				list = new ArrayList<TileItem>();
			}
			for(int i=0;i<nlist.getLength(); i++){
				// Whitespace between elements comes back as text nodes, so only element nodes
				// become items.
				if(nlist.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
				TileItem item = new TileItem();
				// Each child element of News becomes one item, tagged with PageTotal as its page
				// value and fk 0.
				item.parseFromXml(nlist.item(i), page,namespaceB,namespaceI,0);
				list.add(item);
			}
		}
		return page;
	}
	/**
	 * The task is used only to check for cancellation. Example: PageTotal 3 parses page 1, the
	 * loop fetches pages 2 and 3, stops when 3 > 3 is false, and the table is rewritten with all
	 * items. A missing PageTotal gives -1, so only page 1 is kept.
	 */
	public void loadFromServer(AsyncTask task){
		int pages;
		int page=1;
		if(list != null){
			list.clear();
		}
		// Cancelled before any request: the list stays empty and the table is untouched.
		if(task.isCancelled()) return;
		String request = getRequest(page);
		Document responseXml;
		try {
			responseXml = Communicator.getInstance(null).doRequest(request);
			TKCommonException tkEx = Validator.validate(responseXml);
			if(tkEx == null){
				pages = parseFromXml(responseXml);
				// Cancellation is checked before each further request and again after its
				// validation, so a cancelled download leaves the list empty and never reaches
				// fillTable.
				while(pages>page){
					if(task.isCancelled()){
						if(list != null){
							list.clear();
						}
						return;
					}
					page++;
					request = getRequest(page);
					
					responseXml = Communicator.getInstance(null).doRequest(request);

					TKCommonException tkEx2 = Validator.validate(responseXml);
					if(tkEx2 == null){
						if(task.isCancelled()){
							if(list != null){
								list.clear();
							}
							return;
						}
						parseFromXml(responseXml);
					}else{
						// A page that fails validation adds no items, and the loop still moves on
						// to the next page.
						handleException(tkEx2);
					}
					
				}
				// When dbLock is already set, the table is not rewritten for this download and the
				// new items stay only in memory.
				if(!dbLock) {  // zamykam, aby to nezamykalo databazi vic threadu najednou
					dbLock = true;
					fillTable();
					dbLock = false;
				}
			}else{
				handleException(tkEx);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	/**
	 * Builds a SOAP 1.2 envelope whose WS-Addressing Action header names METHOD; the body carries
	 * the client id, the one-based page number and the current language code from MyUtil.
	 */
	private String getRequest(int page){
		String LANG = MyUtil.getLanguageCode();
		return "<?xml version=\"1.0\"?>" +
				"<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\" xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" xmlns:ext=\"http://api.example/ExternalServices_1_2_2\">" +
				"<s:Header> " +
				"<a:Action s:mustUnderstand=\"1\">http://api.example/ExternalServices_1_2_2/IExternalAPI_122/" + METHOD + "</a:Action> " +
				"<a:To s:mustUnderstand=\"1\" u:Id=\"_1\">https://demo.api.example/Services/ExternalService/ExternalAPI_122.svc</a:To>" +
				"<a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address>" +
				"</a:ReplyTo>" +
				"</s:Header>" +
				"<s:Body><ext:" + METHOD + ">" +
				"<ext:externalClientID>" + App.EXTERNAL_CLIENT + "</ext:externalClientID>" +
				"<ext:pageNumber>" + page + "</ext:pageNumber>" +
				"<ext:lang>" + LANG + "</ext:lang>" +
				"</ext:" + METHOD + ">" +
				"</s:Body>" +
				"</s:Envelope>";
	}
	private void handleException(TKCommonException tkEx){
		//TODO: dodelat exception
		String TAG = this.getClass().getSimpleName();
		if(tkEx instanceof TKServiceException){
			TKServiceException tks = (TKServiceException)tkEx;
		}

	}
		@Override
		public String getTableCreateCommand() {
			return "CREATE TABLE " + TABLE_NAME + " (id INTEGER PRIMARY KEY, title TEXT, content TEXT, " +
					"published TEXT)";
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
			ArrayList<ContentValues> content = new ArrayList<ContentValues>();
			TileItem n;
			ContentValues c;
			int cnt = list.size();
			for(int i=0;i<cnt;i++){
				n = list.get(i);
				c = n.getContentValues();
				content.add(c);
			}
			// Falls back to the shared DatabaseManager when setDatabaseManagerInstance was never
			// called.
			if(db==null) db = DatabaseManager.getInstance(App.getContext());
			db.purgeTable(TABLE_NAME);
			db.insertData(TABLE_NAME, content);
		}
		@Override
		public ArrayList<TileItem> loadFromTable() {
			if(db==null) db = DatabaseManager.getInstance(App.getContext());
			Cursor cur = db.getData(TABLE_NAME, TileItem.COLUMNS, null, null, null, null, null, null);
			ArrayList<TileItem> rList = null;
			TileItem it;
			if(cur != null){
				rList = new ArrayList<TileItem>();
				while(cur.moveToNext()){
					it = new TileItem();
					it.loadFromTable(cur);
					rList.add(it);
				}
				db.releaseCursor(cur);
			}
			return rList;
		}
}
