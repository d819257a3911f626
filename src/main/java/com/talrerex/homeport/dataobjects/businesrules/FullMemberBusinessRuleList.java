/*
 * Keeps one shared in-memory list of full-member rule items and mirrors it to a single SQLite
 * table through DatabaseManager. fillTable replaces the table contents with the current list.
 * loadFromTable builds a new list from the rows and leaves the list field alone, so a caller must
 * pass the result to setList to keep it. The DatabaseManager is either injected by
 * DatabaseManager.getInstance or fetched lazily on first database use.
 */
package com.talrerex.homeport.dataobjects.businesrules;

import android.content.ContentValues;
import android.database.Cursor;

import com.talrerex.homeport.dataobjects.database.DatabaseManager;
import com.talrerex.homeport.dataobjects.database.ITableHelper;
import com.talrerex.homeport.util.App;

import java.util.ArrayList;

public class FullMemberBusinessRuleList implements ITableHelper {

    private static final String TABLE_NAME = "table_br_full_members";
    private static FullMemberBusinessRuleList instance;
    /**
     * Public and replaceable through setList. cloneList copies only the references into a new
     * list, so callers can iterate a snapshot while the items themselves stay shared.
     */
    public ArrayList<FullMemberBusinessRuleItem> list = new ArrayList<>();
    private DatabaseManager db;
    public static boolean dbLock = false;
    public static boolean dowloadLock = false;

    private FullMemberBusinessRuleList(){
    }

    public static FullMemberBusinessRuleList getInstance() {
        if(instance == null) {
            instance = new FullMemberBusinessRuleList();
        }
        return instance;
    }

    public ArrayList<FullMemberBusinessRuleItem> cloneList(){
        return new ArrayList<>(list);
    }

    public String getTableCreateCommand(){
        // The id column is the target of the full_br_id foreign key declared by PriceIntervalList,
        // so this table and its id must exist for price interval rows to insert.
        String command = "CREATE TABLE " + TABLE_NAME + " ("+
                "id" + " INTEGER PRIMARY KEY, " +
                "externalId" + " TEXT, " +
                "type" + " INTEGER, " +
                "name" + " TEXT, " +
                "description" + " TEXT, " +
                "usageTerms" + " TEXT, " +
                "validFrom" + " TEXT, " +
                "validUntil" + " TEXT, " +
                "maxSimRentals" + " INTEGER, " +
                "minCredit" + " REAL, " +
                "periodType" + " INTEGER, " +
                "periodLength" + " INTEGER, " +
                "defaultContractLengthType" + " INTEGER, " +
                "defaultContractLength" + " INTEGER, " +
                "periodFee" + " REAL, " +
                "bonus" + " REAL, " +
                "defaultInitialCreditPayment" + " REAL" +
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
            FullMemberBusinessRuleItem n = list.get(i);
            ContentValues c = n.getContentValues();
            content.add(c);
        }
        // db is still null if this runs before DatabaseManager.getInstance was ever called.
        // getInstance then also injects itself into every registered table helper.
        if(db == null)
            db = DatabaseManager.getInstance(App.getContext());
        // Purge and insert run in separate transactions, so the purge is already committed. If
        // insertData hits an exception it rolls back its inserts, and the table is left empty
        // rather than holding the old rows.
        db.purgeTable(TABLE_NAME);
        db.insertData(TABLE_NAME, content);
    }

    public void setList(ArrayList<FullMemberBusinessRuleItem> list) {
        this.list = list;
    }

    @Override
    public ArrayList<FullMemberBusinessRuleItem> loadFromTable(){
        if(db == null)
            db = DatabaseManager.getInstance(App.getContext());
        // All selection arguments are null, so every row comes back in no set order, with the
        // columns in the order of FullMemberBusinessRuleItem.COLUMNS that the item reads.
        Cursor cur = db.getData(TABLE_NAME, FullMemberBusinessRuleItem.COLUMNS, null, null, null, null, null, null);
        // The result stays null only when getData returned no cursor. An empty table gives an
        // empty list.
        ArrayList<FullMemberBusinessRuleItem> rList = null;
        if(cur != null) {
            rList = new ArrayList<>();
            while (cur.moveToNext()) {
                FullMemberBusinessRuleItem it = new FullMemberBusinessRuleItem();
                it.loadFromTable(cur);
                rList.add(it);
            }
            // Closes the cursor and also the database handle that getData stored for it.
            db.releaseCursor(cur);
        }
        return rList;
    }
}
