/*
 * Fetches today's e-bike locations for the current user from a SOAP service, keeps them in one
 * shared list and mirrors them into a local table. loadFromServer builds the request, sends it
 * through Communicator and checks the reply with Validator. parseFromXml then fills list, and
 * fillTable replaces the table contents with it. loadFromTable reads the rows back as new items.
 * getInstance creates the object on first use, and dbLock is a plain static flag that skips the
 * table write while it is set.
 */
package com.talrerex.homeport.dataobjects.mapdata;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;

import com.talrerex.communicator.Communicator;
import com.talrerex.homeport.dataobjects.UserSession;
import com.talrerex.homeport.dataobjects.database.DatabaseManager;
import com.talrerex.homeport.dataobjects.database.ITableHelper;
import com.talrerex.homeport.dataobjects.kite_validator.TKCommonException;
import com.talrerex.homeport.dataobjects.kite_validator.TKNotFoundException;
import com.talrerex.homeport.dataobjects.kite_validator.Validator;
import com.talrerex.homeport.util.App;
import com.talrerex.homeport.util.MyUtil;

import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EBikeLocationList implements ITableHelper
{

    private static final String METHOD="GetEBikeLocations";
    private static EBikeLocationList instance;
    /**
     * Plain static flags; loadFromServer sets dbLock around fillTable and skips the write when it
     * is already true.
     */
    public static boolean dbLock = false;
    public static boolean downloadLock = false;
    public ArrayList<EBikeLocationItem> list = new ArrayList<EBikeLocationItem>();

    private DatabaseManager db;
    private static final String TABLE_NAME="table_ebike_locations";

    private EBikeLocationList()
    {
    }

    ;

    /**
     * Creates the instance on the first call; every later call returns the same object and so the
     * same list.
     */
    public static EBikeLocationList getInstance()
    {
        if (instance == null)
        {
            instance = new EBikeLocationList();
        }
        return instance;
    }

    /**
     * Shallow copy: the caller gets its own list object, but the item objects are shared.
     */
    public ArrayList<EBikeLocationItem> cloneList()
    {
        return new ArrayList<EBikeLocationItem>(list);
    }

	/**
	 * Always returns 0; the outcome shows only in list and the table. The list is cleared before
	 * the cancel check, so a cancelled task, a fault reply or a thrown exception all leave it
	 * empty.
	 */
	public int loadFromServer(AsyncTask task)
	{
        String LANG = MyUtil.getLanguageCode();
        if (list!= null) list.clear();

        if (!task.isCancelled()){
            // The body carries the user ID, the first ten characters of MyUtil.stringFromDate for
            // the current time, and the language code. These sit inside a SOAP 1.2 envelope with
            // WS-Addressing Action and To headers.
            String request ="<?xml version=\"1.0\"?>"
                    +"<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\" xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" xmlns:ext=\"http://service.example/ExternalServices_1_2_2\">"
                    +"<s:Header>"
                    +" <a:Action s:mustUnderstand=\"1\">http://service.example/ExternalServices_1_2_2/IExternalAPI_122/"+METHOD+"</a:Action>"
                    +" <a:To s:mustUnderstand=\"1\" u:Id=\"_1\">https://demo.example/Services/ExternalService/ExternalAPI_122.svc</a:To><a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo></s:Header>"
                    +"<s:Body><ext:"+METHOD+"><ext:userID>"+UserSession.getInstance().getUserID()+"</ext:userID>"
                    +"<ext:day>"+MyUtil.stringFromDate(new Date()).substring(0,10)+"</ext:day>"
                    +"<ext:lang>"+ LANG +"</ext:lang></ext:"+METHOD+"></s:Body>"
                    +"</s:Envelope>";


            try
            {
                Document responseXml= Communicator.getInstance(null).doRequest(request);

                // A non-null result means the reply is a SOAP fault, so nothing is parsed and the
                // list stays empty.
                TKCommonException tkEx=Validator.validate(responseXml);
                if (tkEx!=null){
                    handleException(tkEx);
                } else
                    if (!task.isCancelled()){
                        parseFromXml(responseXml);
                            // ulozeni stavu do databaze
                            if (!dbLock){
                                dbLock=true;
                                fillTable();
                                dbLock=false;
                            }
                    }


            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return 0;
	}


    private void handleException(TKCommonException tkEx) {
        String tag=getClass().getSimpleName();
        // handle known exception
        if (tkEx instanceof TKNotFoundException){
            TKNotFoundException e=(TKNotFoundException)tkEx;

        }
    }

    /**
     * Turns each element child of the first GetEBikeLocationsResult element into an
     * EBikeLocationItem and appends it to list. Items are appended, not replaced; loadFromServer
     * clears the list beforehand.
     */
    public void parseFromXml(Document xml)
    {
		NodeList nlist;
		String namespaceB="";
		String namespaceI="";
        String content;
		nlist=xml.getElementsByTagName(METHOD+"Result");
        // item(0) is null when no unprefixed result element exists, so content becomes "" and
        // nothing is parsed. Text content covers all descendants, so it is empty only when no item
        // has any text.
        content=nlist.item(0) != null ? nlist.item(0).getTextContent() : "";
		int i;
        Node n;
        if (nlist!=null && nlist.getLength()>0 && !content.isEmpty()){
			NamedNodeMap nmap = nlist.item(0).getAttributes();
			// The data-holder and schema-instance prefixes come only from namespace declarations
			// on the result element itself. When they are not declared there, the prefixes stay ""
			// and items look for names such as ":Latitude".
			for (i=0;i<nmap.getLength();i++){
				n=nmap.item(i);
				if (n.getTextContent().equals("http://service.example/ExternalServices_1_2_2/DataHolders")){  
					namespaceB=n.getLocalName();
				} else if (n.getTextContent().equals("http://www.w3.org/2001/XMLSchema-instance")){  
					namespaceI=n.getLocalName();
				}
			}
			
			n=nlist.item(0);
			nlist=n.getChildNodes();

            if (nlist.getLength()>0 && list==null) list=new ArrayList<EBikeLocationItem>();
			for (i=0;i<nlist.getLength();i++){ 
				// Non-element children such as whitespace are skipped. The result of
				// item.parseFromXml is not checked, so an item that stopped partway is still
				// added.
				if (nlist.item(i).getNodeType()!=Node.ELEMENT_NODE) continue;
				EBikeLocationItem item=new EBikeLocationItem();
				item.parseFromXml(nlist.item(i),1,namespaceB,namespaceI,0);
                list.add(item);
            }
        }
    }

    /**
     * Column types follow COLUMNS order: text identifier, two REAL coordinates, the time as TEXT,
     * then the motor code, description and power. The id key is not among the columns read back.
     */
    @Override
    public String getTableCreateCommand() {
        return "CREATE TABLE "+TABLE_NAME+" (id INTEGER PRIMARY KEY, "
                +EBikeLocationItem.COLUMNS[0] +" TEXT, "
                +EBikeLocationItem.COLUMNS[1] +" REAL, "
                +EBikeLocationItem.COLUMNS[2] +" REAL, "
                +EBikeLocationItem.COLUMNS[3] +" TEXT, "
                +EBikeLocationItem.COLUMNS[4] +" INTEGER, "
                +EBikeLocationItem.COLUMNS[5] +" TEXT, "
                +EBikeLocationItem.COLUMNS[6] +" INTEGER)";
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void setDatabaseManagerInstance(DatabaseManager db) {
        this.db=db;
    }

    /**
     * Replaces the whole table with the current list: it purges first, then inserts every row, so
     * an empty list leaves an empty table. A DatabaseManager is fetched on first use if none was
     * set.
     */
    @Override
    public void fillTable() {
        ArrayList<ContentValues> content=new ArrayList<ContentValues>();
        ContentValues c;
        EBikeLocationItem n;
        int cnt=list.size();
        for (int i=0;i<cnt;i++){
            n=list.get(i);
            c=n.getContentValues();
            content.add(c);
        }
        if (db==null) db=DatabaseManager.getInstance(App.getContext());
        db.purgeTable(TABLE_NAME);
        db.insertData(TABLE_NAME,content);
    }


    /**
     * Queries exactly the COLUMNS projection so the item's index-based loader lines up. Returns
     * null if getData gives no cursor and an empty list for an empty table; the cursor is released
     * through db after reading.
     */
    @Override
    public ArrayList<EBikeLocationItem> loadFromTable() {
        if (db==null) db=DatabaseManager.getInstance(App.getContext());
        Cursor cur=db.getData(TABLE_NAME,EBikeLocationItem.COLUMNS,null,null,null,null,null,null);
        ArrayList<EBikeLocationItem> rList=null;
        if (cur!=null) {
            rList=new ArrayList<EBikeLocationItem>();
            while (cur.moveToNext()){
                EBikeLocationItem it=new EBikeLocationItem();
                it.loadFromTable(cur);
                rList.add(it);
            }
            db.releaseCursor(cur);
        }
        return rList;
    }
}
