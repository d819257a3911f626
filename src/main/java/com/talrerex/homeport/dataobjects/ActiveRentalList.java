/*
 * Downloads the customer's active rentals from a SOAP service one page at a time, keeps them in a
 * single shared in-memory list, and copies that list into a local SQLite table. loadFromServer
 * builds each request with getRequest, checks each reply with Validator, and passes valid replies
 * to parseFromXml, which appends RentalItems. After the last page has been read, fillTable
 * replaces the table's rows. Callers read the data either with cloneList or by rebuilding items
 * from the table with loadFromTable.
 */
package com.talrerex.homeport.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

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
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ActiveRentalList implements ITableHelper
{
	/**
	 * Set only around the fillTable call in loadFromServer. While it is true, another load skips
	 * writing the table.
	 */
	public static boolean dbLock = false;
	public static boolean downloadLock = false;
	private static final String METHOD = "GetCustomerRentals";
	private ArrayList<RentalItem> list;
	private static ActiveRentalList instance;
	private static final String TABLE_NAME = "table_active_rentals";

	private ActiveRentalList()
	{
		list = new ArrayList<RentalItem>();
	}

	public static ActiveRentalList getInstance()
	{
		if(instance == null)
			instance = new ActiveRentalList();

		return instance;

	}

	private DatabaseManager db;

	/**
	 * Copies the list of references, not the RentalItems themselves, so the caller can iterate the
	 * copy while a later load clears and refills the shared list.
	 */
	public ArrayList<RentalItem> cloneList()
	{
		return new ArrayList<RentalItem>(list);
	}

	/**
	 * Reads one reply: it finds the prefixes the reply binds to the DataHolders and
	 * XMLSchema-instance namespaces, reads the page total, and appends one RentalItem for each
	 * element child of Rentals. It returns the page total, or -1 when the reply has no PageTotal
	 * element. It never clears the list, so items from successive pages accumulate.
	 */
	public int parseFromXml(Document xml)
	{
		String namespaceB = "";
		String namespaceI = "";

		int page = -1;

		NodeList nlist = xml.getElementsByTagName("GetCustomerRentalsResult");
		if(nlist != null && nlist.getLength() > 0)
		{
			// These attributes are the result element's namespace declarations. For a declaration
			// such as xmlns:b that carries the DataHolders URI, getLocalName gives b, and later
			// lookups build names such as b:PageTotal, which are matched as written.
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

		}

		nlist = xml.getElementsByTagName(namespaceB + ":PageTotal");
		if(nlist != null && nlist.getLength() > 0)
		{
			page = Integer.parseInt(nlist.item(0).getTextContent());
		}

		nlist = xml.getElementsByTagName(namespaceB + ":Rentals");

		if(nlist != null && nlist.getLength() > 0)
		{
			Node n1 = nlist.item(0);
			nlist = n1.getChildNodes();

			if(nlist.getLength() > 0 && list == null)
				list = new ArrayList<RentalItem>(nlist.getLength());
			for(int i = 0; i < nlist.getLength(); i++)
			{
				// Only element children are rentals; whitespace text between them is skipped.
				if(nlist.item(i).getNodeType() != Node.ELEMENT_NODE)
					continue;
				RentalItem item = new RentalItem();
				item.parseFromXml(nlist.item(i), page, namespaceB, namespaceI, 0);
				list.add(item);
			}
		}

		return page;
	}

	/**
	 * Always returns 0, whatever was loaded. Page 1 uses the userID argument, but pages 2 onwards
	 * use UserSession's ID. A cancelled task leaves the list empty and the table untouched. A page
	 * that fails validation ends the load and leaves the table untouched.
	 */
	public int loadFromServer(AsyncTask task, int userID)
	{
		int page = 0;
		if(list != null)
			list.clear();

		if(task.isCancelled())
			return page;

		String request = getRequest(1, userID);

		try
		{
			Document responseXml = Communicator.getInstance(null).doRequest(request);
			TKCommonException tkEx = Validator.validate(responseXml);

			if(tkEx == null)
			{
				page = 1;
				// pages is the total reported by the first reply. For example, a total of 3 makes
				// the loop fetch pages 2 and 3, while a total of 1, or a missing total (-1), skips
				// the loop.
				int pages = parseFromXml(responseXml);
				while(pages > page)
				{
					if(task.isCancelled())
					{
						if(list != null)
							list.clear();
						return 0;
					}

					++page;
					request = getRequest(page, UserSession.getInstance().getUserID());
					responseXml = Communicator.getInstance(null).doRequest(request);
					tkEx = Validator.validate(responseXml);
					if(tkEx != null)
					{
						handleException(tkEx);
						return 0;
					}
					// Checked again after the request returns, because the task can be cancelled
					// while the request is running. Clearing the list means no partial download
					// stays visible.
					if(task.isCancelled())
					{
						if(list != null)
							list.clear();
						return 0;
					}
					parseFromXml(responseXml);
				}

				// If another load holds the flag, this load does not call fillTable, so its items
				// stay only in the list and the table is left as it is.
				if(!dbLock)
				{
					dbLock = true;
					try
					{
						fillTable();
					}
					finally
					{
						// Reset in finally so that an exception from fillTable does not leave the
						// flag set and block every later table write.
						dbLock = false;
					}
				}
			}
			else
				handleException(tkEx);

		}
		catch (Exception ex)
		{
			// Network, parsing and database exceptions are printed and then dropped. The list may
			// then hold only the pages parsed before the failure.
			ex.printStackTrace();
		}
		return 0;

	}

	/**
	 * Builds a SOAP 1.2 GetCustomerRentals envelope for one page. The customer ID, page number and
	 * language code are inserted into the text, along with a fixed StatusCode filter and a sort on
	 * StartTime.
	 */
	private String getRequest(int page, int userID)
	{
		String LANG = MyUtil.getLanguageCode();
		String request = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\" xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" xmlns:ext=\"http://bikerental.example/ExternalServices_1_2_2\"> "
				+
				" <s:Header> <a:Action s:mustUnderstand=\"1\">http://bikerental.example/ExternalServices_1_2_2/IExternalAPI_122/GetCustomerRentals</a:Action> <a:To s:mustUnderstand=\"1\" u:Id=\"_1\">https://demo02.bikerental.example/Services/ExternalService/ExternalAPI_122.svc</a:To>" +
				"<a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo>" +
				"</s:Header> " +
				"  <s:Body>" +
				"      <ext:GetCustomerRentals>" +

				"<ext:customerId>" + userID + "</ext:customerId> " +
				"<ext:searchParams  xmlns:b=\"http://bikerental.example/ExternalServices_1_2_2/DataHolders\" " +
				"xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">" +
				"<b:FilterDescriptors>" +
				"<b:TKFilterDescriptor><b:AttributeName>StatusCode</b:AttributeName><b:FilterType>1</b:FilterType><b:FilterValue>1</b:FilterValue></b:TKFilterDescriptor>" +
				"</b:FilterDescriptors><b:PageNumber>" + page + "</b:PageNumber><b:SortDescriptors><b:TKSortDescriptor><b:AttributeName>StartTime</b:AttributeName><b:SortDirection>1</b:SortDirection></b:TKSortDescriptor></b:SortDescriptors>" +
				"</ext:searchParams>" +
				"<ext:lang>" + LANG + "</ext:lang></ext:GetCustomerRentals>" +
				"  " +
				" </s:Body>" +
				"</s:Envelope>";
		return request;
	}

	private void handleException(TKCommonException tkEx)
	{
		String className = getClass().getSimpleName();
		if(tkEx instanceof TKNotFoundException)
		{
			TKNotFoundException ex = (TKNotFoundException) tkEx;

			Log.d(className, "Exception: " + ex.code + "::" + ex.message + "::" + ex.soapCode + "::" + ex.soapReason);
		}
		else if(tkEx instanceof TKServiceException)
		{
			TKServiceException ex = (TKServiceException) tkEx;

			Log.d(className, "Exception: " + ex.code + "::" + ex.message + "::" + ex.soapCode + "::" + ex.soapReason);
		}
		else
		{
			Log.d(className, "Exception: " + tkEx.code + "::" + tkEx.message + "::" + tkEx.soapCode + "::" + tkEx.soapReason);
		}
	}

	/* (non-Javadoc)
	 * @see com.talrerex.homeport.dataobjects.database.ITableHelper#getTableCreateCommand()
	 */
	@Override
	public String getTableCreateCommand()
	{

		return
		// table_active_rentals
				"CREATE TABLE " + TABLE_NAME + " (id INTEGER PRIMARY KEY, " + "statusCode INTEGER, " + "rentalID TEXT, " + "startLocation TEXT, " + "endLocation TEXT, "
						+ "businessRuleName TEXT, " + "statusDescription TEXT, " + "bikeIdentifier TEXT, " + "bikeTypeDescription TEXT, " + "bikePassword TEXT, " + "note TEXT, "
						+ "startTime TEXT, " + "endTime TEXT, " + "price NUMBER, " + "isEBike INTEGER" +

						")";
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
	 * @see com.talrerex.homeport.dataobjects.database.ITableHelper#getTableName()
	 */
	@Override
	public String getTableName()
	{
		return TABLE_NAME;
	}

	/* (non-Javadoc)
	 * @see com.talrerex.homeport.dataobjects.database.ITableHelper#fillTable()
	 */
	@Override
	public void fillTable()
	{
		// Replaces the table with the current list: all rows are purged, then one row is inserted
		// for each RentalItem, so an empty list leaves the table empty.
		ArrayList<ContentValues> content = new ArrayList<ContentValues>();
		int cnt = list.size();
		for(int i = 0; i < cnt; i++)
		{
			RentalItem n = list.get(i);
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
	public ArrayList<RentalItem> loadFromTable()
	{
		// Returns null when getData gives no cursor. Otherwise it builds one RentalItem per row,
		// in cursor order, and hands the cursor back to DatabaseManager after reading it.
		if(db == null)
		{
			db = DatabaseManager.getInstance(App.getContext());
		}
		Cursor cur = db.getData(TABLE_NAME, RentalItem.COLUMNS, null, null, null, null, null, null);
		ArrayList<RentalItem> rList = null;
		if(cur != null)
		{
			rList = new ArrayList<RentalItem>();
			while(cur.moveToNext())
			{
				RentalItem it = new RentalItem();
				it.loadFromTable(cur);
				rList.add(it);
			}
			db.releaseCursor(cur);
		}

		return rList;

	}

}
