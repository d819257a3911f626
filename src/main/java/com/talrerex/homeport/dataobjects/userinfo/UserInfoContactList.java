/*
 * Keeps the customer's contact entries in a shared singleton list and mirrors them into a local
 * SQLite table. parseFromXML appends one UserInfoContactItem per child element of the first node
 * the caller passes. fillTable replaces all stored rows with the list, and loadFromTable rebuilds
 * separate items from those rows. Nothing here clears list, so each further parse adds to earlier
 * results until the caller empties it.
 */
package com.talrerex.homeport.dataobjects.userinfo;

import android.content.ContentValues;
import android.database.Cursor;

import com.talrerex.homeport.dataobjects.database.DatabaseManager;
import com.talrerex.homeport.dataobjects.database.ITableHelper;
import com.talrerex.homeport.util.App;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UserInfoContactList implements ITableHelper
{
    /**
     * SINGLETON ****************************************************************************************************************************
     */

    private static UserInfoContactList instance = null;

    private UserInfoContactList()
    {}

    /**
     * Created lazily on first call; every caller shares the same list.
     */
    public static UserInfoContactList getInstance()
    {
        if (instance == null)
        {
            instance = new UserInfoContactList();
        }
        return instance;
    }

    /**
     * **************************************************************************************************************************************
     */

    public ArrayList<UserInfoContactItem> list = new ArrayList<UserInfoContactItem>();

    /**
     * Only the first node of nlist is read and each child element becomes an item, appended
     * without clearing list. An empty nlist makes item(0) null and throws.
     */
    public void parseFromXML(NodeList nlist, String namespaceB, String namespaceI)
    {
        Node n = nlist.item(0);
        NodeList childNodes = n.getChildNodes();
        if (childNodes.getLength() > 0 && list == null)
        {
            list = new ArrayList<UserInfoContactItem>();
        }
        for (int i = 0; i < childNodes.getLength(); i++)
        {
            // Only element children become items; text nodes between them are skipped.
            if (childNodes.item(i).getNodeType() != Node.ELEMENT_NODE)
            {
                continue;
            }
            UserInfoContactItem item = new UserInfoContactItem();
            item.parseFromXml(childNodes.item(i), UserInfoAddressItem.POSTAL_ADDRESS_TYPE, namespaceB, namespaceI, 0);
            list.add(item);
        }
    }

    @SuppressWarnings("unchecked")
    public ArrayList<UserInfoContactItem> cloneList()
    {
        // Shallow copy: the new list shares the item objects with list.
        return (ArrayList<UserInfoContactItem>)list.clone();
    }

    private static final String TABLE_NAME = "table_ui_contact";
    private DatabaseManager db;

    @Override
    public String getTableCreateCommand()
    {
        String cmd = "";
        cmd += "CREATE TABLE " + TABLE_NAME;
        // SQLite assigns id on insert; the remaining columns match UserInfoContactItem.COLUMNS and
        // its ContentValues keys.
        cmd += " (id INTEGER PRIMARY KEY," +
                " contactId TEXT," +
                " contactType TEXT," +
                " contactValue TEXT," +
                " timestamp TEXT" + ")";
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

    @Override
    public void fillTable()
    {
        ArrayList<ContentValues> content = new ArrayList<ContentValues>();
        // Rows are prepared before the purge, then the whole table is replaced by the contents of
        // list; an empty list leaves the table empty.
        int cnt = list.size();
        for (int i = 0; i < cnt; i++)
        {
            UserInfoContactItem n = list.get(i);
            ContentValues c = n.getContentValues();
            content.add(c);
        }

        // Falls back to the shared DatabaseManager when none was set.
        if (db == null)
        {
            db = DatabaseManager.getInstance(App.getContext());
        }
        db.purgeTable(TABLE_NAME);
        db.insertData(TABLE_NAME, content);
    }

    @Override
    public ArrayList<UserInfoContactItem> loadFromTable()
    {
        if (db == null)
        {
            db = DatabaseManager.getInstance(App.getContext());
        }
        // Projecting COLUMNS keeps indexes 0 to 3 aligned with UserInfoContactItem.loadFromTable.
        Cursor cur = db.getData(TABLE_NAME, UserInfoContactItem.COLUMNS, null, null, null, null, null, null);
        // Stays null only when no cursor comes back; an empty table gives an empty list.
        ArrayList<UserInfoContactItem> rList = null;
        if (cur != null)
        {
            rList = new ArrayList<UserInfoContactItem>();
            while (cur.moveToNext())
            {
                UserInfoContactItem it = new UserInfoContactItem();
                it.loadFromTable(cur);
                rList.add(it);
            }
            db.releaseCursor(cur);
        }
        return rList;
    }
}
