/*
 * Collects the available-bike entries of all map locations in one shared list and stores them in a
 * table whose location_id column refers to the locations table's id. MapDataLocationInfoList
 * drives the sequence. It first calls purgeTable and clearList, then each MapDataLocationInfoItem
 * adds its entries through parseFromXml, and finally fillTable writes them. fillTable only
 * inserts, so emptying the table is left to purgeTable, which has to run before a new round of
 * parsing.
 */
package com.talrerex.homeport.dataobjects.mapdata;

import android.content.ContentValues;
import android.database.Cursor;

import com.talrerex.homeport.dataobjects.database.DatabaseManager;
import com.talrerex.homeport.dataobjects.database.ITableHelper;
import com.talrerex.homeport.util.App;

import java.util.ArrayList;

import org.w3c.dom.NodeList;

public class MapDataLocationBikeInfoList implements ITableHelper {
    // ............................................................................................
    // Singleton
    //
    public static boolean dbLock = false;

    private static MapDataLocationBikeInfoList instance = null;
    private MapDataLocationBikeInfoList() { }

    /**
     * Creates the single instance on the first call; every location item then adds its entries to
     * this same object.
     */
    public static MapDataLocationBikeInfoList getInstance() {
        if (instance == null) instance = new MapDataLocationBikeInfoList();
        return instance;
    }


    // ..............................................................................................
    // Table definitions
    //
    private final static String TABLE_NAME = "table_map_data_bike_locations";


    // ............................................................................................
    // Members
    //
    private ArrayList<MapDataLocationBikeInfoItem> list = new ArrayList<>();
    private DatabaseManager db;


    // ............................................................................................
    // Methods
    //
    public ArrayList<MapDataLocationBikeInfoItem> cloneList() {
        // Shallow copy: the caller's list is separate, but the item objects are shared.
        return new ArrayList<>(list);
    }

    /**
     * Empties only the in-memory list; the table is emptied separately through purgeTable.
     */
    public void clearList() {
        list.clear();
    }

    /**
     * Appends and never clears, which lets one list gather the bikes of every location. Each node
     * in nlist becomes one item tagged with fk as its location id; an empty nlist changes nothing.
     */
    public void parseFromXml(NodeList nlist, String namespaceB, String namespaceI, int fk) {
        // init Bike Info list if necessary
        if (nlist.getLength() > 0) {
            if (list == null) list = new ArrayList<>();
        }

        // parse the list of items
        for (int i = 0; i < nlist.getLength(); i++) {
            MapDataLocationBikeInfoItem item = new MapDataLocationBikeInfoItem();
            item.parseFromXml(nlist.item(i), 1, namespaceB, namespaceI, fk);
            list.add(item);
        }
    }


    // ..........................................................................................
    // ITableHelper definitions
    //
    @Override
    public String getTableCreateCommand() {
        // The foreign key points at the locations table, whose ids are the location indexes that
        // MapDataLocationInfoList also passes here as fk.
        MapDataLocationInfoList l = MapDataLocationInfoList.getInstance();
        return "CREATE TABLE "+ TABLE_NAME +" ("+
                "id INTEGER PRIMARY KEY, "+
                MapDataLocationBikeInfoItem.COLUMNS[0] +" TEXT, "+ // type
                MapDataLocationBikeInfoItem.COLUMNS[1] +" INTEGER, "+ // count
                MapDataLocationBikeInfoItem.COLUMNS[2] +" INTEGER, "+ // count_ext
                MapDataLocationBikeInfoItem.COLUMNS[3] +" INTEGER, "+ // location_id
                "FOREIGN KEY(" + MapDataLocationBikeInfoItem.COLUMNS[3] +
                ") REFERENCES "+ l.getTableName() +"(id))";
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
        // Converts every list item into a row and inserts all the rows without purging first.
        int cnt = list.size();
        for (int i = 0; i < cnt; i++) {
            MapDataLocationBikeInfoItem n = list.get(i);
            ContentValues c = n.getContentValues();
            content.add(c);
        }

        if (db == null) db = DatabaseManager.getInstance(App.getContext());
        db.insertData(TABLE_NAME, content);
    }

    @Override
    public ArrayList<MapDataLocationBikeInfoItem> loadFromTable() {
        if (db == null) db = DatabaseManager.getInstance(App.getContext());
        // Requests the columns in MapDataLocationBikeInfoItem.COLUMNS order, the order the item's
        // loadFromTable reads them in.
        Cursor cur = db.getData(TABLE_NAME, MapDataLocationBikeInfoItem.COLUMNS,null, null, null,null,null,null);
        // Returns null if no cursor is obtained and an empty list if the table has no rows.
        ArrayList<MapDataLocationBikeInfoItem> rList = null;
        if (cur != null) {
            // parse the list
            rList = new ArrayList<>();
            while (cur.moveToNext()) {
                MapDataLocationBikeInfoItem it = new MapDataLocationBikeInfoItem();
                it.loadFromTable(cur);
                rList.add(it);
            }
            db.releaseCursor(cur);
        }
        return rList;
    }


    /**
     * Deletes the bike table's rows through DatabaseManager, first fetching the manager if none
     * has been set.
     */
    public void purgeTable() {
        if (db == null) db = DatabaseManager.getInstance(App.getContext());
        db.purgeTable(TABLE_NAME);
    }
}
