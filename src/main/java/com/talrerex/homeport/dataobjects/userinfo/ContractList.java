/*
 * Downloads the signed-in customer's contracts from a paged SOAP service, keeps them in the shared
 * list and mirrors them into a local SQLite table. loadFromServer builds one request per page,
 * checks each response with Validator and hands it to parseFromXml, which appends ContractItem
 * objects. fillTable replaces the table's rows only after every page arrives without cancellation
 * or a service error. loadFromTable reads the stored rows back independently of the list. The
 * instance is a lazily created singleton, so list and the static dbLock flag are shared by all
 * callers.
 */
package com.talrerex.homeport.dataobjects.userinfo;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;

import com.talrerex.communicator.Communicator;
import com.talrerex.homeport.dataobjects.UserSession;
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

public class ContractList implements ITableHelper
{

    /**
     * SINGLETON ****************************************************************************************************************************
     */

    private static ContractList instance = null;

    private ContractList()
    {}

    /**
     * The first call creates the instance and later calls return the same object, so list contents
     * persist between loads.
     */
    public static ContractList getInstance()
    {
        if (instance == null)
        {
            instance = new ContractList();
        }
        return instance;
    }

    /**
     * **************************************************************************************************************************************
     */

    public ArrayList<ContractItem> list = new ArrayList<ContractItem>();
    /**
     * Names both the response's result element (GetCustomerContractsResult) and the SOAP action in
     * each request.
     */
    private static final String METHOD = "GetCustomerContracts";

    /**
     * Returns the PageTotal value, or -1 when that element is missing or empty, which
     * loadFromServer treats as no further pages. Items are appended, so several pages accumulate
     * in list.
     */
    public int parseFromXml(Document xml)
    {
        int pageCount = -1;
        String namespaceB = "";
        String namespaceI = "";
        NodeList nlist = xml.getElementsByTagName(METHOD + "Result");
        String content = nlist.item(0) != null ? nlist.item(0).getTextContent() : "";
        if (!(nlist == null || nlist.getLength() <= 0 || content.isEmpty()))
        {
            // The result element's attributes are its namespace declarations. The prefixes bound
            // to the data-holder namespace (the one the request binds to b) and to XML Schema
            // instance come from their local names; for example, xmlns:b gives b. If none matches,
            // namespaceB stays empty and the lookups below search for names starting with a colon.
            NamedNodeMap nmap = nlist.item(0).getAttributes();
            for (int i = 0; i < nmap.getLength(); i++)
            {
                Node n = nmap.item(i);
                if (n.getTextContent().equals("http://api.service.example/ExternalServices_1_2_2/DataHolders"))
                {
                    namespaceB = n.getLocalName();
                }
                else if (n.getTextContent().equals("http://www.w3.org/2001/XMLSchema-instance"))
                {
                    namespaceI = n.getLocalName();
                }
            }
        }

        // PageTotal
        nlist = xml.getElementsByTagName(namespaceB + ":PageTotal");
        content = nlist.item(0) != null ? nlist.item(0).getTextContent() : "";
        if (!(nlist == null || nlist.getLength() <= 0 || content.isEmpty()))
        {
            // A non-numeric PageTotal throws NumberFormatException here. It propagates to
            // loadFromServer, whose catch ends the load before fillTable.
            pageCount = Integer.parseInt(content);
        }

        // Contracts
        nlist = xml.getElementsByTagName(namespaceB + ":Contracts");
        content = nlist.item(0) != null ? nlist.item(0).getTextContent() : "";
        if (!(nlist == null || nlist.getLength() <= 0 || content.isEmpty()))
        {
            Node n = nlist.item(0);
            nlist = n.getChildNodes();
            // Each child element becomes an item; whitespace text nodes between them are skipped.
            if (nlist.getLength() > 0 && list == null)
            {
                list = new ArrayList<ContractItem>();
            }
            for (int i = 0; i < nlist.getLength(); i++)
            {
                if (nlist.item(i).getNodeType() != Node.ELEMENT_NODE)
                {
                    continue;
                }
                ContractItem item = new ContractItem();
                // pageCount is passed to the item as its pageId.
                item.parseFromXml(nlist.item(i), pageCount, namespaceB, namespaceI, 0);
                list.add(item);
            }
        }

        return pageCount;
    }

    /**
     * Funkce prima parametr task aby mohla kontrolovat jestli nebyla zrusena
     *
     * @param task
     */
    public void loadFromServer(AsyncTask task)
    {

        // The language is read once so every page request uses the same code.
        final String LANG = MyUtil.getLanguageCode();

        // Clearing first makes a repeated load start from an empty list instead of adding to
        // earlier results.
        if (list != null)
        {
            list.clear();
        }

        // Returns before any network call when the task is already cancelled; list is then empty.
        if (task.isCancelled())
        {
            return;
        }

        // Builds a SOAP 1.2 envelope with WS-Addressing Action and To headers. The customer id
        // comes from UserSession, and the page number is fixed at 1 for this first request.
        String request = "<?xml version=\"1.0\"?>" +
                "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\" xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" xmlns:ext=\"http://api.service.example/ExternalServices_1_2_2\">";
        request += "<s:Header>";
        request += " <a:Action s:mustUnderstand=\"1\">http://api.service.example/ExternalServices_1_2_2/IExternalAPI_122/" + METHOD +
                "</a:Action> <a:To s:mustUnderstand=\"1\" u:Id=\"_1\">https://demo.service.example/Services/ExternalService/ExternalAPI_122.svc</a:To>";
        request += "<a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo></s:Header>";
        request += "<s:Body><ext:GetCustomerContracts><ext:customerId>" + UserSession.getInstance().getUserID() + "</ext:customerId>";
        request +=
                "<ext:searchParams  xmlns:b=\"http://api.service.example/ExternalServices_1_2_2/DataHolders\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">";
        request += "<b:PageNumber>1</b:PageNumber> </ext:searchParams><ext:lang>" + LANG +
                "</ext:lang></ext:GetCustomerContracts>   </s:Body></s:Envelope>";

        try
        {
            Document responseXml = Communicator.getInstance(null).doRequest(request);
            TKCommonException tkEx = Validator.validate(responseXml);
            // A non-null result means the service reported an error. In that case the list stays
            // empty and the table is not touched.
            if (tkEx == null)
            {

                int page = 1;
                // Page 1 is parsed here and its total drives the loop. With PageTotal 3, pages 2
                // and 3 are fetched in turn; with 1 or -1 the loop body never runs.
                int pages = parseFromXml(responseXml);
                while (pages > page)
                {
                    // Cancellation is checked before each further request and again after each
                    // response. In both cases list is emptied and the table is not written.
                    if (task.isCancelled())
                    {
                        if (list != null)
                        {
                            list.clear();
                        }
                        return;
                    }

                    page++;
                    // Same envelope as the first request except for the page number.
                    String request1 = "<?xml version=\"1.0\"?>" +
                            "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\" xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" xmlns:ext=\"http://api.service.example/ExternalServices_1_2_2\">";
                    request1 += "<s:Header>";
                    request1 += " <a:Action s:mustUnderstand=\"1\">http://api.service.example/ExternalServices_1_2_2/IExternalAPI_122/" + METHOD +
                            "</a:Action> <a:To s:mustUnderstand=\"1\" u:Id=\"_1\">https://demo.service.example/Services/ExternalService/ExternalAPI_122.svc</a:To>";
                    request1 += "<a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo></s:Header>";
                    request1 += "<s:Body><ext:GetCustomerContracts><ext:customerId>" + UserSession.getInstance().getUserID() +
                            "</ext:customerId>";
                    request1 +=
                            "<ext:searchParams  xmlns:b=\"http://api.service.example/ExternalServices_1_2_2/DataHolders\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">";
                    request1 += "<b:PageNumber>" + page + "</b:PageNumber> </ext:searchParams><ext:lang>" + LANG +
                            "</ext:lang></ext:GetCustomerContracts>   </s:Body></s:Envelope>";

                    responseXml = Communicator.getInstance(null).doRequest(request1);
                    TKCommonException tkEx1 = Validator.validate(responseXml);
                    if (tkEx1 != null)
                    {
                        // A failed page ends the load without writing the table, so an incomplete
                        // list never replaces the stored contracts.
                        handleException(tkEx1);
                        return;
                    }

                    if (task.isCancelled())
                    {
                        if (list != null)
                        {
                            list.clear();
                        }
                        return;
                    }

                    // Appends this page's items after those of earlier pages.
                    parseFromXml(responseXml);
                }

                // If the flag is already set, the table write is skipped while list still holds
                // the downloaded contracts. The finally block resets the flag even when fillTable
                // throws.
                if (!dbLock)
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
            else
            {
                handleException(tkEx);
            }
        }
        catch (Exception ex)
        {
            // Network, parse and database exceptions are printed and not rethrown, so the caller
            // gets no failure signal, and list keeps whatever pages were parsed before the
            // exception.
            ex.printStackTrace();
        }
    }

    private void handleException(TKCommonException tkEx)
    {
        String className = this.getClass().getSimpleName();

        // Known error types are recognised but not handled further
        if (tkEx instanceof TKNotFoundException)
        {
            TKNotFoundException e = (TKNotFoundException)tkEx;
        }
        else if (tkEx instanceof TKServiceException)
        {
            TKServiceException e = (TKServiceException)tkEx;
        }
    }

    @SuppressWarnings("unchecked")
    public ArrayList<ContractItem> cloneList()
    {
        // ArrayList.clone is shallow: the returned list is independent, but its ContractItem
        // objects are the same instances as in list.
        return (ArrayList<ContractItem>)list.clone();
    }

    private static final String TABLE_NAME = "table_customer_contracts";
    private DatabaseManager db;
    /**
     * Being static, this flag is shared by every user of the class; it is set only around the
     * fillTable call in loadFromServer.
     */
    public static boolean dbLock = false;

    @Override
    public String getTableCreateCommand()
    {
        String cmd = "";
        cmd += "CREATE TABLE " + TABLE_NAME;
        // id is an INTEGER PRIMARY KEY, so SQLite assigns it on insert. The other column names
        // must equal the ContentValues keys and ContractItem.COLUMNS.
        cmd += " (id INTEGER PRIMARY KEY," +
                " contractId TEXT," +
                " validFrom TEXT," +
                " validUntil TEXT," +
                " businessRuleExtId TEXT," +
                " businessRuleName TEXT," +
                " status TEXT," +
                " autoRenew INTEGER," +
                " timestamp TEXT," +
                " voucherCode TEXT" + ")";
        return cmd;
    }

    @Override
    public String getTableName()
    {
        return TABLE_NAME;
    }

    @Override
    public void setDatabaseManagerInstance(DatabaseManager db)
    {
        this.db = db;
    }

    public static boolean downloadLock = false;

    @Override
    public void fillTable()
    {
        // All items are converted before the database is touched. Then every row is deleted and
        // the new ones inserted, so the table ends up holding exactly list; an empty list leaves
        // it empty.
        ArrayList<ContentValues> content = new ArrayList<ContentValues>();
        int cnt = list.size();
        for (int i = 0; i < cnt; i++)
        {
            ContractItem n = list.get(i);
            ContentValues c = n.getContentValues();
            content.add(c);
        }

        // Falls back to the shared DatabaseManager when setDatabaseManagerInstance was never
        // called.
        if (db == null)
        {
            db = DatabaseManager.getInstance(App.getContext());
        }
        db.purgeTable(TABLE_NAME);
        db.insertData(TABLE_NAME, content);
    }

    @Override
    public ArrayList<ContractItem> loadFromTable()
    {
        if (db == null)
        {
            db = DatabaseManager.getInstance(App.getContext());
        }
        // Queries only the COLUMNS projection so cursor positions line up with the indexes in
        // ContractItem.loadFromTable.
        Cursor cur = db.getData(TABLE_NAME, ContractItem.COLUMNS, null, null, null, null, null, null);
        // Stays null when the query returns no cursor; an empty table instead yields an empty
        // list.
        ArrayList<ContractItem> rList = null;
        if (cur != null)
        {
            rList = new ArrayList<ContractItem>();
            while (cur.moveToNext())
            {
                ContractItem it = new ContractItem();
                it.loadFromTable(cur);
                rList.add(it);
            }
            // The cursor is released only after all rows have been copied into items.
            db.releaseCursor(cur);
        }
        return rList;
    }
}
