/*
 * Downloads map data from a SOAP 1.2 service, turns the reply into MapDataItem objects kept in one
 * shared in-memory list, and copies that list into a local database table through DatabaseManager.
 * loadFromServer builds the request and sends it through Communicator. If Validator finds no
 * service error, it calls parseFromXml and then fillTable, unless dbLock is already set. The
 * ITableHelper methods give the table's schema and name, replace its rows with the current list,
 * and read the rows back into a new list. cloneList hands out a shallow copy of the shared list,
 * and every download clears that list before anything else runs.
 */
package com.talrerex.homeport.dataobjects.mapdata;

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

/**
 * Map data list
 */
public class MapDataList  implements ITableHelper {
    // ............................................................................................
    // Static definitions
    //
    private static final String LANG = "";

    // method names
    private static final String METHOD = "GetMapData";


    // ............................................................................................
    // Singleton
    //
    public static boolean dbLock = false;
    public static boolean downloadLock = false;

    private static MapDataList instance = null;
    private MapDataList() { }

    /**
     * Creates the single instance on the first call and returns that same object afterwards; the
     * private constructor stops other classes from making more.
     */
    public static MapDataList getInstance() {
        if (instance == null) instance = new MapDataList();
        return instance;
    }


    // ............................................................................................
    // Table definitions
    //
    private final static String TABLE_NAME = "table_map_data";


    // ............................................................................................
    // Members
    //
    private ArrayList<MapDataItem> list = new ArrayList<>();
    /**
     * Either set through setDatabaseManagerInstance or fetched from DatabaseManager.getInstance
     * with the app context the first time fillTable or loadFromTable needs it.
     */
    private DatabaseManager db;


    // ............................................................................................
    // Methods
    //
    public ArrayList<MapDataItem> cloneList() {
        // The copy is shallow: callers can add or remove entries without changing the shared list,
        // but the MapDataItem objects are the same instances.
        return new ArrayList<>(list);
    }


    /**
     * Runs the whole download on the calling thread and only checks the AsyncTask for
     * cancellation, once before sending the request and once before parsing the reply. Returns 0
     * whether the call succeeded, was cancelled, failed validation or threw.
     */
    public int loadFromServer(AsyncTask task) {
        // This local LANG, taken from the device language, is the value written into the request
        // body; it hides the static constant of the same name.
        String LANG = MyUtil.getLanguageCode();

        // clear list
        if (list != null) {
            // Because the list is cleared before the request, a cancelled or failed download
            // leaves the list empty rather than holding the previous items.
            list.clear();
        }

        if (!task.isCancelled()) {
            // prepare request
            String request =
                    "<?xml version=\"1.0\"?>" +
                    "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" " +
                        "xmlns:a=\"http://www.w3.org/2005/08/addressing\" " +
                        "xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" " +
                        "xmlns:ext=\"http://soap.example/ExternalServices_1_2_2\">  " +
                    "<s:Header> " +
                        "<a:Action s:mustUnderstand=\"1\">http://soap.example" +
                            "/ExternalServices_1_2_2/IExternalAPI_122/"+ METHOD +"</a:Action> " +
                        "<a:To s:mustUnderstand=\"1\" u:Id=\"_1\">https://demo.soap.example/Services/ExternalService/ExternalAPI_122.svc</a:To>" +
                        "<a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo>" +
                    "</s:Header>" +
                    "<s:Body>" +
                        "<ext:"+ METHOD +"> " +
                          "<ext:lang>"+ LANG +"</ext:lang> " +
                        "</ext:"+ METHOD +">   " +
                    "</s:Body>" +
                    "</s:Envelope>";

            Document xml;
            // Any exception from the request, validation, parsing or table write is caught and
            // printed here. The caller never sees the failure, and the list can end up empty or
            // only partly filled.
            try {
                // do request
                xml = Communicator.getInstance(null).doRequest(request);

                // validate response
                TKCommonException tkEx = Validator.validate(xml);
                // A non-null result means the service reported an error, so nothing is parsed or
                // stored.
                if (tkEx != null) {
                    handleException(tkEx);
                } else {
                    // parse response
                    if (!task.isCancelled()) {
                        parseFromXml(xml);

                        // dbLock is a plain static flag. If it is already set, the table write is
                        // skipped, and the table keeps its old rows while the list holds the new
                        // ones.
                        if (!dbLock) {
                            dbLock=true;
                            fillTable();
                            dbLock=false;
                        }
                    }
                }
            } catch (Exception ex) {ex.printStackTrace();}
        }

        // return value
        return 0;
    }


    private void handleException(TKCommonException tkEx) {
        String LOGTAG = getClass().getSimpleName();
        if (tkEx instanceof TKServiceException) {
            // service error category
            TKServiceException tkServEx = (TKServiceException) tkEx;
        }
    }


    /**
     * Finds every element named GetMapDataResult, reads the namespace prefixes declared on the
     * first one, and turns each match into a MapDataItem appended to the list. If there is no
     * match, or the first match has no text, the list keeps its earlier contents. Always returns
     * 1.
     */
    public int parseFromXml(Document xml) {
        String namespaceB = "";
        String namespaceI = "";

        // parse list
        NodeList nlist = xml.getElementsByTagName(METHOD+ "Result");
        // getTextContent joins all nested text, so an empty string means the result element
        // carries no data at all.
        String content = nlist.item(0) != null ? nlist.item(0).getTextContent() : "";
        if (nlist != null && nlist.getLength() > 0 && !content.isEmpty()) {
            // get namespaces
            NamedNodeMap nmap = nlist.item(0).getAttributes();
            // Prefixes are looked up by namespace URI because child elements are later matched as
            // prefix, colon and local name. If a URI is not declared on the element, its prefix
            // stays the empty string.
            for (int i = 0; i < nmap.getLength(); i++) {
                Node attr = nmap.item(i);
                if (attr.getTextContent().equals("http://soap.example/ExternalServices_1_2_2/DataHolders"))
                    namespaceB = attr.getLocalName();
                else if (attr.getTextContent().equals("http://www.w3.org/2001/XMLSchema-instance"))
                    namespaceI = attr.getLocalName();
            }

            // init list if necessary
            if (nlist.getLength() > 0) {
                // The list is reset so that a direct call to this public method replaces the items
                // instead of adding to them.
                if (list == null) list = new ArrayList<MapDataItem>();
                else                list.clear();
            }

            // parse the list of items
            for (int i = 0; i < nlist.getLength(); i++) {
                MapDataItem item = new MapDataItem();
                // Each item gets page id 1 and foreign key 0, plus the two prefixes it needs to
                // match its own child elements.
                item.parseFromXml(nlist.item(i), 1, namespaceB, namespaceI, 0);
                list.add(item);
            }
        }

        // return value
        return 1;
    }


    // ..........................................................................................
    // ITableHelper methods
    //
    @Override
    public String getTableCreateCommand() {
        // Schema of the stored map defaults: an integer key, a default longitude, a default
        // latitude and a default zoom level.
        return "CREATE TABLE " + TABLE_NAME + " ("+
                "id INTEGER PRIMARY KEY, "+
                "defaultLongitude REAL, "+
                "defaultLatitude REAL, "+
                "defaultZoomLevel INTEGER)";
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }


    @Override
    public void setDatabaseManagerInstance(DatabaseManager db) {
        this.db=db;
    }

    @Override
    public void fillTable() {
        // generate content list
        ArrayList<ContentValues> content = new ArrayList<>();
        // Builds one ContentValues row per list item, then purges the table and inserts the rows,
        // so the table mirrors the current list. The purge runs even when the list is empty.
        int cnt = list.size();
        for (int i = 0; i < cnt; i++) {
            MapDataItem n = list.get(i);
            ContentValues c = n.getContentValues();
            content.add(c);
        }

        if (db == null) db = DatabaseManager.getInstance(App.getContext());
        db.purgeTable(TABLE_NAME);
        db.insertData(TABLE_NAME, content);
    }

    @Override
    public ArrayList<MapDataItem> loadFromTable() {
        if (db == null) db = DatabaseManager.getInstance(App.getContext());
        // Requests the columns named in MapDataItem.COLUMNS and passes null for every other
        // argument.
        Cursor cur = db.getData(TABLE_NAME,MapDataItem.COLUMNS,null, null, null,null,null,null);
        // Returns null if no cursor is obtained and an empty list if the table has no rows. The
        // cursor goes back to DatabaseManager once all rows are read.
        ArrayList<MapDataItem> rList = null;
        if (cur != null) {
            // parse the list
            rList = new ArrayList<>();
            while (cur.moveToNext()) {
                MapDataItem it = new MapDataItem();
                it.loadFromTable(cur);
                rList.add(it);
            }
            db.releaseCursor(cur);
        }
        return rList;
    }
}
