/*
 * Downloads the signed-in customer's cards in one SOAP request, keeps them in a shared in-memory
 * list, and copies that list into a local SQLite table. loadFromServer clears the list, sends a
 * request built from UserSession's ID and the language code, and validates the reply. It then has
 * parseFromXml append one CardItem per element and fillTable replace the table's rows. cloneList
 * returns the in-memory copy, and loadFromTable returns the stored copy.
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
import com.talrerex.homeport.dataobjects.kite_validator.Validator;
import com.talrerex.homeport.util.App;
import com.talrerex.homeport.util.MyUtil;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CardList implements ITableHelper
{
	/**
	 * Guards only this class's table write. It is separate from ActiveRentalList's flag of the
	 * same name.
	 */
	public static boolean dbLock = false;
	public static boolean downloadLock = false;
	private static final String METHOD = "GetCustomerCards";
	private ArrayList<CardItem> list;
	private static CardList instance;
	private static final String TABLE_NAME = "table_customer_cards";

	private CardList()
	{
		list = new ArrayList<CardItem>();
	}

	public static CardList getInstance()
	{
		if(instance == null)
			instance = new CardList();

		return instance;

	}

	private DatabaseManager db;

	/**
	 * Copies the list of references, not the CardItems themselves.
	 */
	public ArrayList<CardItem> cloneList()
	{
		return new ArrayList<CardItem>(list);
	}

	/**
	 * Always returns 0. Child elements of the result element are parsed directly into CardItems.
	 */
	public int parseFromXml(Document xml)
	{
		String namespaceB = "";
		String namespaceI = "";

		NodeList nlist = xml.getElementsByTagName("GetCustomerCardsResult");
		String content = nlist.item(0).getTextContent();
		// A result element whose text is empty produces no cards.
		if(nlist != null && nlist.getLength() > 0 && !content.isEmpty())
		{
			// Prefixes are taken from the result element's own namespace declarations and matched
			// by URI, so the b in b:CardNumberPrinted is whatever prefix the reply declared.
			NamedNodeMap nmap = nlist.item(0).getAttributes();
			for(int i = 0; i < nmap.getLength(); i++)
			{
				Node n = nmap.item(i);
				if(n.getTextContent().equals("http://bikerental.example/ExternalServices_1_2_2/DataHolders"))
				{
					namespaceB = n.getLocalName();
				}
				else if(n.getTextContent().equals("http://www.w3.org/2001/XMLSchema-instance"))
				{
					namespaceI = n.getLocalName();
				}
			}

			nlist = nlist.item(0).getChildNodes();

			if(nlist.getLength() > 0 && list == null)
				list = new ArrayList<CardItem>();
			for(int i = 0; i < nlist.getLength(); i++)
			{
				if(nlist.item(i).getNodeType() != Node.ELEMENT_NODE)
					continue;
				CardItem item = new CardItem();
				item.parseFromXml(nlist.item(i), 0, namespaceB, namespaceI, 0);
				list.add(item);
			}
		}

		return 0;
	}

	/**
	 * Unlike ActiveRentalList, this method does no paging and takes no user ID argument. A
	 * cancelled task, or a reply that fails validation, leaves the list empty and the table
	 * untouched.
	 */
	public void loadFromServer(AsyncTask task)
	{
		if(list != null)
			list.clear();

		if(task.isCancelled())
			return;

		String LANG = MyUtil.getLanguageCode();

		String request = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\" xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" xmlns:ext=\"http://bikerental.example/ExternalServices_1_2_2\">" +
				"<s:Header> <a:Action s:mustUnderstand=\"1\">http://bikerental.example/ExternalServices_1_2_2/IExternalAPI_122/GetCustomerCards</a:Action> <a:To s:mustUnderstand=\"1\" u:Id=\"_1\">https://demo02.bikerental.example/Services/ExternalService/ExternalAPI_122.svc</a:To>" +
				"<a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo></s:Header>" +
				"<s:Body><ext:GetCustomerCards><ext:customerId>" + UserSession.getInstance().getUserID() + "</ext:customerId>" +
				"<ext:lang>" + LANG + "</ext:lang></ext:GetCustomerCards>" +
				"   </s:Body></s:Envelope>";
		try
		{
			Document responseXml = Communicator.getInstance(null).doRequest(request);
			TKCommonException tkEx = Validator.validate(responseXml);

			if(tkEx != null)
			{
				handleException(tkEx);
				return;
			}

			// Checked after the request returns, because the task can be cancelled while waiting
			// for the reply. Returning here skips both parsing and the table write.
			if(task.isCancelled())
				return;

			parseFromXml(responseXml);

			// When another write holds the flag, the cards stay only in the list. The finally
			// block clears the flag even if fillTable throws.
			if(!dbLock)
			{
				dbLock = true;
				try
				{
					fillTable();
				}
				finally
				{
					dbLock = false;
				}
			}
		}
		catch (Exception ex)
		{
			// An exception thrown before fillTable runs is printed and dropped, and the table
			// keeps its previous rows.
			ex.printStackTrace();
		}
	}

	private void handleException(TKCommonException tkEx)
	{
		String className = getClass().getSimpleName();
		if(tkEx instanceof TKNotFoundException)
		{
			TKNotFoundException ex = (TKNotFoundException) tkEx;

		}
	}

	/* (non-Javadoc)
	 * @see com.talrerex.homeport.dataobjects.database.ITableHelper#getTableCreateCommand()
	 */
	@Override
	public String getTableCreateCommand()
	{

		// Apart from the id row key, the columns match CardItem.COLUMNS, which loadFromTable
		// requests by name.
		return
				"CREATE TABLE " + TABLE_NAME + " (id INTEGER PRIMARY KEY, " + "cardNumberPrinted TEXT, " + "pin TEXT" +

						")";
	}

	/* (non-Javadoc)
	 * @see com.talrerex.homeport.dataobjects.database.ITableHelper#getTableName()
	 */
	@Override
	public String getTableName()
	{
		return TABLE_NAME;
	}

	/* (non-Javadoc)
	 * @see com.talrerex.homeport.dataobjects.database.ITableHelper#setDatabaseManagerInstance(com.talrerex.homeport.dataobjects.database.DatabaseManager)
	 */
	@Override
	public void setDatabaseManagerInstance(DatabaseManager dbInstance)
	{
		this.db = dbInstance;
	}

	/* (non-Javadoc)
	 * @see com.talrerex.homeport.dataobjects.database.ITableHelper#fillTable()
	 */
	@Override
	public void fillTable()
	{
		// Purges every row, then inserts one row for each CardItem, so an empty list leaves the
		// table empty.
		ArrayList<ContentValues> content = new ArrayList<ContentValues>();
		int cnt = list.size();
		for(int i = 0; i < cnt; i++)
		{
			CardItem n = list.get(i);
			ContentValues c = n.getContentValues();

			content.add(c);
		}

		if(db == null)
		{
			db = DatabaseManager.getInstance(App.getContext());
		}

		db.purgeTable(TABLE_NAME);
		db.insertData(TABLE_NAME, content);

	}

	/* (non-Javadoc)
	 * @see com.talrerex.homeport.dataobjects.database.ITableHelper#loadFromTable()
	 */
	@Override
	public ArrayList<CardItem> loadFromTable()
	{
		// Returns null when getData gives no cursor. Otherwise every row becomes a CardItem, and
		// the cursor is handed back to DatabaseManager afterwards.
		if(db == null)
		{
			db = DatabaseManager.getInstance(App.getContext());
		}
		Cursor cur = db.getData(TABLE_NAME, CardItem.COLUMNS, null, null, null, null, null, null);
		ArrayList<CardItem> rList = null;
		if(cur != null)
		{
			rList = new ArrayList<CardItem>();
			while(cur.moveToNext())
			{
				CardItem it = new CardItem();
				it.loadFromTable(cur);
				rList.add(it);
			}
			db.releaseCursor(cur);
		}

		return rList;

	}

}
