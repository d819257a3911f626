/*
 * Keeps one shared list of route items and mirrors it into a route table. Its columns are
 * EBikeLocationItem's, with routeId in first place. fillTable replaces the table contents from
 * list, and setList goes through fillTable. loadFromTable reads the rows back as EBikeLocationItem
 * objects using that class's index-based loader.
 */
package com.talrerex.homeport.dataobjects.mapdata;

import android.content.ContentValues;
import android.database.Cursor;

import com.talrerex.homeport.dataobjects.database.DatabaseManager;
import com.talrerex.homeport.dataobjects.database.ITableHelper;
import com.talrerex.homeport.util.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EBikeRouteList implements ITableHelper {

    private static EBikeRouteList instance;
    public static boolean dbLock = false;
    public static boolean downloadLock = false;
    public ArrayList<EBikeRouteItem> list = new ArrayList<EBikeRouteItem>();

    private DatabaseManager db;
    private static final String TABLE_NAME="table_ebike_routes";


    private EBikeRouteList() {
    }

    ;

    /**
     * Creates the instance on the first call; all callers share it and its list.
     */
    public static EBikeRouteList getInstance() {
        if (instance == null) {
            instance = new EBikeRouteList();
        }
        return instance;
    }

    /**
     * Rewrites the table from the current contents of list through fillTable.
     */
    public void setList(List<List<HashMap<String,String>>> routes) {

        fillTable();
    }

    /**
     * Shallow copy: a new list object holding the same item objects.
     */
    public ArrayList<EBikeRouteItem> cloneList() {
        return new ArrayList<EBikeRouteItem>(list);
    }

    @Override
    public String getTableCreateCommand() {
        // routeId takes the first column; the other six reuse EBikeLocationItem.COLUMNS 1 to 6, so
        // loadFromTable can read each row as that class.
        return "CREATE TABLE "+ TABLE_NAME+" (id INTEGER PRIMARY KEY, "
                +"routeId TEXT, "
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
     * Purges the table and then inserts a row per item, so an empty list leaves the table empty.
     */
    @Override
    public void fillTable() {
        ArrayList<ContentValues> content=new ArrayList<ContentValues>();
        ContentValues c;
        EBikeRouteItem n;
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
     * The projection is EBikeLocationItem.COLUMNS with routeId in place of bikeIdentifier, as the
     * table has it; the rows are read as EBikeLocationItem.
     */
    @Override
    public ArrayList<?> loadFromTable() {
        if (db==null) db=DatabaseManager.getInstance(App.getContext());
        // Cloning keeps the shared COLUMNS array unchanged for EBikeLocationItem while the first
        // name is replaced; cursor column 0, routeId, is then read into bikeIdentifier.
        String[] columns=EBikeLocationItem.COLUMNS.clone();
        columns[0]="routeId";
        Cursor cur=db.getData(TABLE_NAME, columns,null,null,null,null,null,null);
        ArrayList<EBikeLocationItem> rList=null;
        // Returns null when getData yields no cursor; otherwise a list, empty for an empty table.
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
