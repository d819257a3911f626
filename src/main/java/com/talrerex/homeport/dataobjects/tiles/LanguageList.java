/*
 * Keeps one shared list of languages fetched from the SOAP service and copies it into a local
 * SQLite table through DatabaseManager. loadFromServer clears the in-memory list, sends the
 * request, and checks the reply with Validator. If the reply is accepted, it appends one
 * LanguageItem per result child via parseFromXml, then calls fillTable to replace the table
 * contents with that list. loadFromTable reads the stored rows back into a fresh list, without
 * using the in-memory one. The caller must pass the running AsyncTask so cancellation can be
 * checked before and after the network round trip.
 */
package com.talrerex.homeport.dataobjects.tiles;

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
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LanguageList implements ITableHelper {
    // region Private
    private static final String METHOD = "GetLanguages";
    private static final String LANG = "";
    private static LanguageList instance;
    private ArrayList<LanguageItem> list = new ArrayList<>();
    // endregion

    // region Public
    public static boolean downloadLock = false;
    public static boolean dbLock = false;
    // endregion

    // region ITableHelper
    private static final String TABLE_NAME = "table_languages";
    private DatabaseManager db;
    // endregion

    private LanguageList() {}
    /**
     * Created on the first call and reused after that, so every caller shares the same list and
     * DatabaseManager reference.
     */
    public static LanguageList getInstance() {
        if (instance == null) {
            instance = new LanguageList();
        }
        return instance;
    }

    // region public
    public ArrayList<LanguageItem> cloneList() { return new ArrayList<>(list); }

    public void loadFromServer(android.os.AsyncTask task) {
        // This local shadows the static LANG field; the current language code from MyUtil goes
        // into the ext:lang element of the request.
        final String LANG = MyUtil.getLanguageCode();
        // The list is cleared first because parseFromXml only appends, so entries from an earlier
        // download are not carried over.
        if (list != null) {
            list.clear();
        }

        if(!task.isCancelled()) {
            // METHOD appears both in the WS-Addressing Action header and as the body element name,
            // so changing it changes both places.
            String s = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\" xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" xmlns:ext=\"http://services.backend.example/ExternalServices_1_2_2\"><s:Header> <a:Action s:mustUnderstand=\"1\">http://services.backend.example/ExternalServices_1_2_2/IExternalAPI_122/" + METHOD + "</a:Action> <a:To s:mustUnderstand=\"1\" u:Id=\"_1\">https://demo.backend.example/Services/ExternalService/ExternalAPI_122.svc</a:To><a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo></s:Header><s:Body><ext:" + METHOD + "><ext:lang>"
                    + LANG + "</ext:lang></ext:" + METHOD + ">   </s:Body></s:Envelope>";

            try {
                Communicator comm = Communicator.getInstance(null);
                Document responseXml = comm.doRequest(s);

                // A non-null result means the service reported an error; nothing is parsed and the
                // table keeps its previous rows.
                TKCommonException tkEx = Validator.validate(responseXml);
                if(tkEx != null) {
                    handleException(tkEx);
                } else {
                    // Cancellation is checked again after the blocking request. A cancelled
                    // download leaves the list empty and the table unchanged.
                    if (task.isCancelled()) {
                        if (list != null)
                            list.clear();
                    } else {
                        parseFromXml(responseXml);
                        // If another writer holds dbLock, the table write is skipped and the table
                        // keeps its old contents, while the list still holds the new data.
                        if (!dbLock) {
                            dbLock = true;
                                fillTable();
                            dbLock = false;
                        }
                    }
                }
            }catch(Exception ex){
                // Network, parsing and database errors all end here and are only printed, so the
                // list may be left partly filled.
                ex.printStackTrace();
            }
        }
    }


    // endregion
    private void handleException(TKCommonException tkEx) {
        String className = this.getClass().getSimpleName();
    }
    /**
     * Appends one LanguageItem per child element of the GetLanguagesResult element to the list
     * without clearing it first.
     */
    public void parseFromXml(Document xml){
        String namespaceB="";
        String namespaceI="";
        // Matches the qualified tag name GetLanguagesResult, and only the first match is used.
        NodeList nlist = xml.getElementsByTagName(METHOD + "Result");
        NodeList n;
        Node nn;

        // Holds the whole text of the result element; an empty string means the result has no
        // data, and nothing is appended.
        String s = nlist.item(0) != null ? nlist.item(0).getTextContent() : "";
        if(nlist != null  && nlist.getLength()> 0) {

        if(!s.isEmpty()) {
            // Namespace prefixes are read from the xmlns attributes on the result element. The
            // attribute's local name is the prefix, so xmlns:b bound to the DataHolders namespace
            // yields "b". Both prefixes are passed to each LanguageItem.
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
                n = nlist.item(0).getChildNodes();
                if (n.getLength() > 0 && list == null) {
                    list = new ArrayList<>();
                }
                // Every child element becomes an item; whitespace text nodes between elements are
                // skipped.
                for (i = 0; i < n.getLength(); i++) {
                    // Without this check, the whitespace text nodes between elements would each
                    // become an empty item.
                    if (n.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                    LanguageItem item = new LanguageItem();
                    // Page id and foreign key are both passed as 0, because languages come from
                    // one unpaged call.
                    item.parseFromXml(n.item(i), 0, namespaceB, namespaceI, 0);
                    list.add(item);
                }
            }
        }

    }

    // region ITableHelper
    @Override
    public String getTableCreateCommand() {
        // id is the integer primary key; the other two columns come from each LanguageItem's
        // ContentValues.
        return "CREATE TABLE " + TABLE_NAME + " (id INTEGER PRIMARY KEY, code TEXT, isBackendSupported TEXT)";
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

        ArrayList<ContentValues> content = new ArrayList<>();
        // Builds one ContentValues per item in list order; the list must not be null here.
        int cnt = list.size();
        for(int i = 0; i < cnt; i++ ) {
            LanguageItem n = list.get(i);
            ContentValues c = n.getContentValues();
            content.add(c);
        }
        // Falls back to the shared DatabaseManager when none was injected through
        // setDatabaseManagerInstance.
        if(db == null) {db = DatabaseManager.getInstance(App.getContext());}
        // purge table - empty table
        db.purgeTable(TABLE_NAME);
        // The insert runs after the purge, so the table ends up matching the list exactly; an
        // empty list leaves an empty table.
        db.insertData(TABLE_NAME, content);
    }
    @Override
    public ArrayList<LanguageItem> loadFromTable() {
        if(db == null) {db = DatabaseManager.getInstance(App.getContext());}
        Cursor cur = db.getData(TABLE_NAME, LanguageItem.COLUMNS, null, null, null, null, null, null);
        // Returns null when getData gives no cursor, and an empty list when the cursor has no
        // rows.
        ArrayList<LanguageItem> rList = null;
        if(cur == null) {
            //empty result
        } else {
            rList = new ArrayList<>();
            while (cur.moveToNext()) {
                LanguageItem it = new LanguageItem();
                it.loadFromTable(cur);
                rList.add(it);
            }
            // The cursor is handed back to DatabaseManager only after every row has been read.
            db.releaseCursor(cur);
        }
        return rList;
    }

    // endregion
}
