/*
 * Downloads all pages of news from the SOAP service, gathers them as TileItem objects in one
 * shared list, and copies them into a local SQLite table. loadFromServer asks for page 1 first.
 * parseFromXml appends that page's items and returns the PageTotal value, which drives a loop that
 * fetches and appends the remaining pages. Only after every page is processed does fillTable
 * replace the table contents. Between pages the running AsyncTask is checked; on cancellation the
 * list is emptied and the table left untouched. loadFromTable reads stored rows back separately.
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

public class NewsList implements ITableHelper {
    // region Private
    private static NewsList instance;
    private ArrayList<TileItem> list = new ArrayList<>();
    // endregion

    // region Public
    private static final String METHOD = "GetNewsEx";
    public static boolean downloadLock = false;
    public static boolean dbLock = false;
    // endregion

    // region ITableHelper
    private static final String TABLE_NAME = "table_news";
    private DatabaseManager db;
    // endregion

    private NewsList() {
    }


    /**
     * Created on the first call; every caller shares this instance's list, so a download replaces
     * what cloneList returns.
     */
    public static NewsList getInstance() {
        if (instance == null) {
            instance = new NewsList();
        }
        return instance;
    }

    // region public
    public ArrayList<TileItem> cloneList() {
        // Shallow copy: the returned list is independent, but the TileItem objects in it are
        // shared.
        return new ArrayList<>(list);
    }


    // endregion


    /**
     * parses xml from webService
     *
     * @param xml
     * @return total page
     */
    public int parseFromXml(Document xml) {
        String namespaceB = "";
        String namespaceI = "";
        Node n, nn;

        NodeList nlist = xml.getElementsByTagName(METHOD + "Result");
        String s = nlist.item(0) != null ? nlist.item(0).getTextContent() : "";
        if (nlist != null && nlist.getLength() > 0 && !s.isEmpty()) {
            // The result element's xmlns attributes give the prefixes: the local name of the
            // attribute bound to the DataHolders namespace becomes namespaceB. The later lookups
            // for PageTotal and News depend on it.
            NamedNodeMap nmap = nlist.item(0).getAttributes();
            int i, nLen = nmap.getLength();
            for (i = 0; i < nLen; i++) {
                nn = nmap.item(i);
                if (nn.getTextContent().equals("http://services.backend.example/ExternalServices_1_2_2/DataHolders")) {
                    namespaceB = nn.getLocalName();
                } else {
                    if (nn.getTextContent().equals("http://www.w3.org/2001/XMLSchema-instance")) {
                        namespaceI = nn.getLocalName();
                    }
                }
            }
        }


        // With -1 the loop in loadFromServer does not run, since -1 > 1 is false, so only page 1
        // is kept.
        int page = -1;
        nlist = xml.getElementsByTagName(namespaceB + ":PageTotal");
        s = nlist.item(0) != null ? nlist.item(0).getTextContent() : "";
        if (nlist != null && nlist.getLength() > 0 && !s.isEmpty()) {
            // Non-numeric text throws NumberFormatException, which propagates to the catch in
            // loadFromServer.
            page = Integer.parseInt(s);
        }


        // Only the first News element is read; each of its element children becomes one TileItem.
        nlist = xml.getElementsByTagName(namespaceB + ":News");
        s = nlist.item(0) != null ? nlist.item(0).getTextContent() : "";
        if (nlist != null && nlist.getLength() > 0 && !s.isEmpty()) {
            n = nlist.item(0);
            NodeList nodelist = n.getChildNodes();
            if (nodelist.getLength() > 0 && list == null) {
                list = new ArrayList<>();
            }
            for (int j = 0; j < nodelist.getLength(); j++) {
                if (nodelist.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
                TileItem item = new TileItem();
                // The total page count, not the current page number, is passed as pageId;
                // TileItem.parseFromXml ignores it.
                item.parseFromXml(nodelist.item(j), page, namespaceB, namespaceI, 0);
                list.add(item);
            }
        }
        return page;
    }


    // region ITableHelper

    @Override
    public String getTableCreateCommand() {
        // TileItem.COLUMNS lists title, content and published in the same order as here, and
        // loadFromTable reads them by that index.
        return "CREATE TABLE " + TABLE_NAME + " (id INTEGER PRIMARY KEY, title TEXT, content TEXT, published TEXT)";
    }

    @Override
    public void setDatabaseManagerInstance(DatabaseManager db) {
        this.db = db;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Inserts one fixed row and reads it back through getData. db must already be set, because
     * unlike fillTable this method does not fetch a DatabaseManager itself.
     */
    public void test() {
        ArrayList<ContentValues> content = new ArrayList<>();
        ContentValues c = new ContentValues();
        c.put("title", "titulek");
        c.put("text", "text");
        c.put("timestamp", "dnes");

        content.add(c);

        db.insertData(TABLE_NAME, content);
        String[] columns = {"title", "text", "timestamp"};
        Cursor cur = db.getData(TABLE_NAME, columns, null, null, null, null, null, null);
        if (cur == null) {
            //empty result
        } else {
            db.releaseCursor(cur);
        }
    }

    public void loadFromServer(android.os.AsyncTask task) {
        // Cleared up front because each parseFromXml call appends; the pages then accumulate in
        // request order.
        if (list != null) {
            list.clear();
        }
        //fetch first page
        int page = 1;

        if (!task.isCancelled()) {
            // get first page and pageCount
            String s = getRequest(page);

            try {
                Communicator comm = Communicator.getInstance(null);
                Document responseXml = comm.doRequest(s);

                TKCommonException tkEx = Validator.validate(responseXml);
                if(tkEx != null) {
                    // something is wrong
                    handleException(tkEx);
                } else {
                    // For example, PageTotal 3 fetches pages 2 and 3 in the loop below, and the
                    // loop stops once page equals 3.
                    int pageCount = parseFromXml(responseXml);
                    while (pageCount > page) {
                        // Returning here skips fillTable, so a cancelled download never overwrites
                        // the stored news.
                        if (task.isCancelled()) {
                            if (list != null)
                                list.clear();
                            return;
                        }
                        page++;
                        // get next page

                        s = getRequest(page);

                        responseXml = Communicator.getInstance(null).doRequest(s);

                        tkEx = Validator.validate(responseXml);
                        // A page that fails validation adds no items, but the loop goes on to the
                        // next page and the table is still written at the end.
                        if(tkEx != null) {
                            // something is wrong
                            handleException(tkEx);
                        } else {
                            if (task.isCancelled()) {
                                if (list != null)
                                    list.clear();
                                return;
                            } else {
                                parseFromXml(responseXml);
                            }
                        }
                    } //end browsing pages
                    // The finally block resets dbLock even when fillTable throws; if the lock is
                    // held, this download is kept in memory only.
                    if (!dbLock) {
                        dbLock = true;
                        try {
                            fillTable();
                        } finally {
                            dbLock = false;
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure, including a bad PageTotal, is only printed; pages already parsed
                // stay in the list, and the table is not rewritten.
                ex.printStackTrace();
            }
        }
    }
    /**
     * The language code is read again on each call, and the client id and 1-based page number are
     * placed in the ext elements of the body.
     */
    private String getRequest(int page) {
        String LANG = MyUtil.getLanguageCode();
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\" xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" xmlns:ext=\"http://services.backend.example/ExternalServices_1_2_2\"><s:Header> <a:Action s:mustUnderstand=\"1\">http://services.backend.example/ExternalServices_1_2_2/IExternalAPI_122/" + METHOD + "</a:Action> <a:To s:mustUnderstand=\"1\" u:Id=\"_1\">https://demo.backend.example/Services/ExternalService/ExternalAPI_122.svc</a:To><a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo></s:Header><s:Body><ext:" + METHOD + "><ext:externalClientID>"
                + App.EXTERNAL_CLIENT + "</ext:externalClientID><ext:pageNumber>" + page + "</ext:pageNumber><ext:lang>"
                + LANG + "</ext:lang></ext:" + METHOD + "></s:Body></s:Envelope>";
    }

    private void handleException(TKCommonException tkEx) {
        String className = this.getClass().getSimpleName();
        if(tkEx instanceof TKServiceException) {
            TKServiceException e = (TKServiceException)tkEx;
        }
    }

    @Override
    public void fillTable() {

        ArrayList<ContentValues> content = new ArrayList<>();
        // One ContentValues per TileItem in list order; the list must not be null here.
        int cnt = list.size();
        for(int i = 0; i < cnt; i++ ) {
            TileItem n = list.get(i);
            ContentValues c = n.getContentValues();
            content.add(c);
        }
        // Uses the shared DatabaseManager when none was injected.
        if(db == null) {db = DatabaseManager.getInstance(App.getContext());}
        // purge table - empty table
        db.purgeTable(TABLE_NAME);
        // Runs after the purge, so the table mirrors the list exactly.
        db.insertData(TABLE_NAME, content);
    }
    @Override
    public ArrayList<TileItem> loadFromTable() {
        if(db == null) {db = DatabaseManager.getInstance(App.getContext());}
        Cursor cur = db.getData(TABLE_NAME, TileItem.COLUMNS, null, null, null, null, null, null);
        // null when there is no cursor; an empty list when the table has no rows.
        ArrayList<TileItem> rList = null;
        if(cur == null) {
            //empty result
        } else {
            rList = new ArrayList<>();
            while (cur.moveToNext()) {
                TileItem it = new TileItem();
                it.loadFromTable(cur);
                rList.add(it);
            }
            db.releaseCursor(cur);
        }
        return rList;
    }

    // endregion
}
