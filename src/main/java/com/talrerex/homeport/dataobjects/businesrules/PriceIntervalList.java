/*
 * Shared in-memory list of price intervals, built from XML per rule and stored in a table whose
 * full_br_id is a foreign key to the full-member rules table. Unlike the rules list, fillTable
 * here only inserts. To replace stored data a caller needs purgeTable first, and clearList before
 * parsing, or rows repeat. DatabaseManager turns foreign keys on for every writable connection, so
 * each full_br_id must match an existing rule id, and the rules table must be filled before this
 * one.
 */
package com.talrerex.homeport.dataobjects.businesrules;

import android.content.ContentValues;
import android.database.Cursor;

import com.talrerex.homeport.dataobjects.database.DatabaseManager;
import com.talrerex.homeport.dataobjects.database.ITableHelper;
import com.talrerex.homeport.util.App;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PriceIntervalList implements ITableHelper{

    private static final String TABLE_NAME = "table_price_intervals";
    private static PriceIntervalList instance;
    public ArrayList<PriceIntervalItem> list = new ArrayList<>();
    private DatabaseManager db;

    private PriceIntervalList(){
    }

    public static PriceIntervalList getInstance() {
        if(instance == null) {
            instance = new PriceIntervalList();
        }
        return instance;
    }

    public ArrayList<PriceIntervalItem> cloneList(){
        return new ArrayList<>(list);
    }

    /**
     * Adds one item per child element of n, skipping whitespace text nodes, and ignores each
     * item's parse result. Items are appended; call clearList first to replace the list.
     */
    public void parseFromXML(Node n, String namespaceB, String namespaceI, int fk){
        NodeList nlist = n.getChildNodes();
        // The list is rebuilt only when the public field was set to null and there is at least one
        // child to add. An empty node with a null list leaves it null.
        if(nlist.getLength() > 0 && list == null){
            list = new ArrayList<>();
        }
        for(int i = 0; i < nlist.getLength();i++){
            if(nlist.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
            PriceIntervalItem item = new PriceIntervalItem();
            item.parseFromXml(nlist.item(i), 1, namespaceB, namespaceI, fk);
            list.add(item);
        }
    }

    public String getTableCreateCommand(){
        // Used only for the referenced table name. It also creates the rules singleton if nothing
        // has yet.
        FullMemberBusinessRuleList f = FullMemberBusinessRuleList.getInstance();
        String command = "CREATE TABLE " + TABLE_NAME + " ("+
                "id" + " INTEGER PRIMARY KEY, " +
                "length" + " INTEGER, " +
                "price" + " REAL, " +
                "full_br_id" + " INTEGER, " +
                "FOREIGN KEY(" + "full_br_id" + ") REFERENCES "+ f.getTableName()+"("+ "id" +")" +
                ")";
        return command;
    }

    public String getTableName(){
        return TABLE_NAME;
    }

    public void setDatabaseManagerInstance(DatabaseManager db) {
        this.db = db;
    }

    public void fillTable(){
        ArrayList<ContentValues> content = new ArrayList<>();
        int cnt = list.size();
        for(int i = 0; i < cnt; i++){
            PriceIntervalItem n = list.get(i);
            ContentValues c = n.getContentValues();
            content.add(c);
        }
        if(db == null)
            db = DatabaseManager.getInstance(App.getContext());
        // With an empty list this still opens a transaction and commits nothing. SQLite rejects
        // rows that fail the foreign key, and those are skipped without an exception.
        db.insertData(TABLE_NAME, content);
    }

    @Override
    public ArrayList<PriceIntervalItem> loadFromTable(){
        if(db == null)
            db = DatabaseManager.getInstance(App.getContext());
        Cursor cur = db.getData(TABLE_NAME, PriceIntervalItem.COLUMNS, null, null, null, null, null, null);
        // Stays null only when getData gave no cursor. An empty table gives an empty list.
        ArrayList<PriceIntervalItem> rList = null;
        if(cur != null) {
            rList = new ArrayList<>();
            while (cur.moveToNext()) {
                PriceIntervalItem it = new PriceIntervalItem();
                it.loadFromTable(cur);
                rList.add(it);
            }
            db.releaseCursor(cur);
        }
        return rList;
    }

    public void purgeTable(){
        if(db == null)
            db = DatabaseManager.getInstance(App.getContext());
        // Deletes every row in its own transaction but leaves the in-memory list unchanged.
        // clearList handles that part.
        db.purgeTable(TABLE_NAME);
    }

    public void clearList(){
        // Throws NullPointerException if the public list field was set to null.
        list.clear();
    }
}
