/*
 * Downloads the logged-in customer's rentals from a SOAP service page by page, keeps them as
 * RentalItem objects in a shared in-memory list, and mirrors that list into a local database
 * table. loadFromServer clears the list, builds each page request with getRequest, checks each
 * response with Validator, and appends its rentals through parseFromXml. After all pages it
 * rewrites the table through fillTable, guarded by the static dbLock flag. loadFromTable reads the
 * stored rows back into new RentalItem objects, and cloneList gives callers a copy of the
 * in-memory list. The single instance from getInstance holds both the list and the database
 * manager.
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
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RentalList implements ITableHelper {

    /**
     * Created on the first getInstance call and reused afterwards, so the rental list is shared by
     * every caller.
     */
    private static RentalList instance;

    /**
     * Upper bound on pages fetched: the loop runs while page is below this value, so with 2 only
     * pages 1 and 2 are requested, whatever PageTotal the server reports.
     */
    private static final int MAGIC_LIMIT = 2;

    /**
     * Set to true around fillTable in loadFromServer; while it is already true, a finished
     * download skips the table write and keeps its results only in memory.
     */
    public static boolean dbLock = false;
    public static boolean downloadLock = false;

    private static final String METHOD = "GetCustomerRentals";
    private static final String TABLE_NAME = "table_rentals";

    /**
     * Collects items across all pages of one download; it is emptied at the start of
     * loadFromServer and again on cancellation.
     */
    private ArrayList<RentalItem> list = new ArrayList<>();

    /**
     * Either injected through setDatabaseManagerInstance or fetched lazily from the application
     * context by fillTable or loadFromTable.
     */
    private DatabaseManager db;

    public static RentalList getInstance() {
        if (instance == null) instance = new RentalList();
        return instance;
    }

    /**
     * Prevents constructor from outside world
     */
    private RentalList() { }

    public ArrayList<RentalItem> cloneList()
    {
        // A new list holding the same RentalItem objects, so callers can add or remove entries
        // without changing the shared list, but changes to an item show in both.
        return new ArrayList<>(list);
    }


    /**
     * Parses the rentals of the given response and appends them to the list
     * @param xml   response document of GetCustomerRentals
     * @return      Returns the total page count, or -1 if it is missing
     */
    public int parseFromXml(Document xml) {
        // Both stay empty when the result element or a matching namespace attribute is absent, and
        // the later lookups then search for names such as ":PageTotal".
        String namespaceB="", namespaceI="";

        //get namespace for B:
        NodeList nlist = xml.getElementsByTagName("GetCustomerRentalsResult");
        // Namespace declarations appear as attributes of the result element; the attribute whose
        // value is the DataHolders URI supplies its local name as the prefix, e.g. "b" for
        // xmlns:b.
        if (nlist != null && nlist.getLength()>0) {
            NamedNodeMap nmap = nlist.item(0).getAttributes();

            for (int i=0;i<nmap.getLength();i++) {
                Node n = nmap.item(i);
                if (n.getTextContent().equals("http://api.example/ExternalServices_1_2_2/DataHolders"))
                    namespaceB = n.getLocalName();
                else if (n.getTextContent().equals("http://www.w3.org/2001/XMLSchema-instance"))
                    namespaceI = n.getLocalName();
            }
        }

        // Stays -1 when the response has no PageTotal element.
        int page =-1;

        // getElementsByTagName compares the qualified name literally, so the prefix found above
        // must match the one the response uses.
        nlist = xml.getElementsByTagName(namespaceB+":PageTotal");
        if (nlist != null && nlist.getLength()>0)
            page = Integer.parseInt(nlist.item(0).getTextContent());

        nlist = xml.getElementsByTagName(namespaceB+":Rentals");
        if (nlist != null && nlist.getLength()>0) {
            // Only the first Rentals element is read.
            Node rentals = nlist.item(0);
            nlist = rentals.getChildNodes();
            if ( nlist.getLength()>0)
            {
                if (list == null)
                    list = new ArrayList<>(nlist.getLength());
            }
            // Only element children are rentals; whitespace text between them is skipped.
            for (int i=0;i<nlist.getLength();i++)
            {
                if (nlist.item(i).getNodeType() != Node.ELEMENT_NODE)
                    continue;
                RentalItem item = new RentalItem();
                // Each item receives the page total as its page id and 0 as its foreign key.
                item.parseFromXml(nlist.item(i), page, namespaceB, namespaceI, 0);
                list.add(item);
            }

        }
        return page;
    }

    /**
     * Load list from server using logged in user's ID
     * @param task  task whose cancellation stops the download
     * @return      always 0
     */
    public int loadFromServer(AsyncTask task)
    {
        // Clearing first makes a new download replace earlier results instead of appending to
        // them.
        if (list != null)
            list.clear();

        if (task.isCancelled())
            return 0;

        String request = getRequest(1);
        try {
            Document responseXml = Communicator.getInstance(null).doRequest(request);
            TKCommonException tkEx = Validator.validate(responseXml);
            if (tkEx == null) {
               // Starts at 1 because page 1 is already in responseXml; the page total returned by
               // parseFromXml is not used to limit the loop.
               int page = 1;
               parseFromXml(responseXml);

                // fetches at most MAGIC_LIMIT pages
                while (MAGIC_LIMIT > page)
                {
                    // On cancellation every page parsed so far is discarded and the table is left
                    // unchanged.
                    if (task.isCancelled())
                    {
                        if (list != null)
                            list.clear();
                        return 0;
                    }

                    page++;
                    request = getRequest(page);
                    responseXml = Communicator.getInstance(null).doRequest(request);
                    tkEx = Validator.validate(responseXml);
                    // A rejected page is skipped; page was already incremented, so the same page
                    // is not requested again.
                    if (tkEx != null) {
                        handleException(tkEx);
                        continue;
                    }

                    // Checked again after the request returns, so a task cancelled while waiting
                    // for the network does not add the page.
                    if (task.isCancelled()) {
                        if (list != null)
                            list.clear();
                        return 0;
                    }

                    parseFromXml(responseXml);
                }

                // The purge and insert run only when no other write holds the flag.
                if (!dbLock) {
                    dbLock = true ;

                    // Reset in finally, so an exception here does not block later table writes.
                    try {
                        fillTable();
                    } finally {
                        dbLock = false;
                    }
                }
            } else {
                // A rejected first page ends the download with an empty list and no table write.
                handleException(tkEx);
                return 0;
            }
        }
        catch (Exception ex){
            // Any failure in requesting, validating, parsing or writing is printed and swallowed;
            // the list keeps whatever pages were parsed before it.
            ex.printStackTrace();
        }

        // Every path returns 0, so callers learn the outcome only from the list or the table.
        return 0;

    }

    /**
     * Builds a SOAP 1.2 envelope with WS-Addressing headers that asks for one page of the current
     * user's rentals, sorted on StartTime with sort direction 2.
     */
    private String getRequest(int page)
    {
        // Sent in the ext:lang element of the request body.
        String LANG = MyUtil.getLanguageCode();

        String out =
                "<?xml version=\"1.0\"?>"+
                "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\" xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" xmlns:ext=\"http://api.example/ExternalServices_1_2_2\">"+
                        "  <s:Header>"+
                        " <a:Action s:mustUnderstand=\"1\">http://api.example/ExternalServices_1_2_2/IExternalAPI_122/"+METHOD+"</a:Action> <a:To s:mustUnderstand=\"1\" u:Id=\"_1\">https://demo.api.example/Services/ExternalService/ExternalAPI_122.svc</a:To>"+
                        "<a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo>"+
                        "</s:Header>"+
                        "   <s:Body>"+
                        "      <ext:GetCustomerRentals>" +
                        "<ext:customerId>"+UserSession.getInstance().getUserID()+"</ext:customerId>"+
                        " <ext:searchParams  xmlns:b=\"http://api.example/ExternalServices_1_2_2/DataHolders\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">"+
                        "<b:PageNumber>"+(page)+"</b:PageNumber>" +
                        "<b:SortDescriptors>" +
                        "<b:TKSortDescriptor><b:AttributeName>StartTime</b:AttributeName><b:SortDirection>2</b:SortDirection></b:TKSortDescriptor>" +
                        "</b:SortDescriptors>" +
                        "</ext:searchParams>"+
                        "<ext:lang>"+LANG+"</ext:lang></ext:GetCustomerRentals>"+
                "   </s:Body>"+
                "</s:Envelope>";
        return out;
    }

    private void handleException(TKCommonException tkEx) {
        String className = getClass().getSimpleName();
        if (tkEx instanceof TKNotFoundException) {
            TKNotFoundException e = (TKNotFoundException)tkEx;
        }
        else if (tkEx instanceof TKServiceException) {
            TKServiceException e = (TKServiceException)tkEx;
        }
    }

    @Override
    public String getTableCreateCommand()
    {
        // Columns correspond to the values RentalItem supplies; id is INTEGER PRIMARY KEY, so
        // SQLite can assign it when a row omits it.
        return "CREATE TABLE "+ TABLE_NAME +" (id INTEGER PRIMARY KEY, statusCode INTEGER, rentalID TEXT, " +
                "startLocation TEXT, endLocation TEXT, businessRuleName TEXT, statusDescription TEXT, bikeIdentifier TEXT, " +
                "bikeTypeDescription TEXT, bikePassword TEXT, note TEXT, startTime TEXT, endTime TEXT, price NUMBER, isEBike INTEGER)";


    }

    @Override
    public void setDatabaseManagerInstance(DatabaseManager db) {
        this.db = db;
    }

    @Override
    public String getTableName()
    {
        return TABLE_NAME;
    }

    @Override
    public void fillTable()
    {
        // One ContentValues per item, built in list order.
        ArrayList<ContentValues> content = new ArrayList<>();

        int cnt = list.size();

        for (int i=0;i<cnt;i++)
        {
            RentalItem n = list.get(i);
            ContentValues c = n.getContentValues();
            content.add(c);
        }

        if (db == null)
            db = DatabaseManager.getInstance(App.getContext());

        // Purging before inserting leaves the table holding only the latest download, and an empty
        // list leaves it empty.
        db.purgeTable(TABLE_NAME);
        db.insertData(TABLE_NAME, content);

    }

    @Override
    public ArrayList<RentalItem> loadFromTable()
    {
        if (db == null)
            db = DatabaseManager.getInstance(App.getContext());

        // Reads every row, selecting the columns listed in RentalItem.COLUMNS with no filter or
        // ordering.
        Cursor cur = db.getData(TABLE_NAME, RentalItem.COLUMNS, null,null,null,null,null,null);

        // Stays null when the cursor is null, so callers get null rather than an empty list in
        // that case.
        ArrayList<RentalItem> rList = null;

        if (cur!=null) {
            rList = new ArrayList<>();
            while (cur.moveToNext()) {
                RentalItem it = new RentalItem();
                it.loadFromTable(cur);
                rList.add(it);
            }
            // The cursor is handed back to the manager only after all rows are copied.
            db.releaseCursor(cur);
        }

        return rList;

    }




}
