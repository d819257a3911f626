/*
 * Turns the location elements of a map-data reply into MapDataLocationInfoItem objects in one
 * shared list, then writes both the locations and their bike entries to the database. parseFromXml
 * is the method that resets the state. It purges and clears the shared bike list, parses each
 * location with its index as both id and foreign key, and then fills the locations table and the
 * bike table. Each table write is guarded by its own static dbLock flag. fillTable replaces the
 * locations table's contents, while the bike table depends on the purge done before parsing.
 */
package com.talrerex.homeport.dataobjects.mapdata;

import android.content.ContentValues;
import android.database.Cursor;

import com.talrerex.homeport.dataobjects.database.DatabaseManager;
import com.talrerex.homeport.dataobjects.database.ITableHelper;
import com.talrerex.homeport.util.App;

import java.util.ArrayList;

import org.w3c.dom.NodeList;

public class MapDataLocationInfoList implements ITableHelper {
    // ............................................................................................
    // Singleton
    //
    public static boolean dbLock = false;

    private static MapDataLocationInfoList instance = null;
    private MapDataLocationInfoList() { }

    public static MapDataLocationInfoList getInstance() {
        if (instance == null) instance = new MapDataLocationInfoList();
        return instance;
    }


    // ..............................................................................................
    // Table definitions
    //
    private final static String TABLE_NAME = "table_map_data_locations";


    // ............................................................................................
    // Members
    //
    private ArrayList<MapDataLocationInfoItem> list = new ArrayList<>();
    private DatabaseManager db;


    // ............................................................................................
    // Methods
    //
    public ArrayList<MapDataLocationInfoItem> cloneList() {
        return new ArrayList<>(list);
    }


    /**
     * The location list is cleared only when nlist has entries. An empty nlist therefore keeps the
     * old locations in memory, although the bike list and bike table are still emptied.
     */
    public void parseFromXml(NodeList nlist, String namespaceB, String namespaceI) {
        // init list if necessary
        if (nlist.getLength() > 0) {
            if (list == null) list = new ArrayList<>();
            list.clear();
        }

        // clear Bike Location Info list and table
        MapDataLocationBikeInfoList bikeInfo = MapDataLocationBikeInfoList.getInstance();
        // The purge and clear have to come first because the bike list only appends and its
        // fillTable only inserts. Without them, the previous reply's bike entries would stay next
        // to the new ones.
        bikeInfo.purgeTable();
        bikeInfo.clearList();

        // parse the list of items
        for (int i = 0; i < nlist.getLength(); i++) {
            MapDataLocationInfoItem item = new MapDataLocationInfoItem();
            // Using the index as both id and fk links each bike entry to its location: the third
            // location gets id 2, and its bikes get location_id 2.
            item.parseFromXml(nlist.item(i), 1, namespaceB, namespaceI, i); // index is the foreign key of the bike info
            item.setId(i); // set the item id
            list.add(item);
        }

        // save to DB
        if (!dbLock) {
            dbLock=true;
            fillTable();
            dbLock=false;
        }
        // All bike entries gathered while parsing every location are inserted in one batch, under
        // the bike list's own flag.
        if (!MapDataLocationBikeInfoList.dbLock) {
            MapDataLocationBikeInfoList.dbLock=true;
            bikeInfo.fillTable();
            MapDataLocationBikeInfoList.dbLock=false;
        }

    }


    // ..........................................................................................
    // ITableHelper definitions
    //
    @Override
    public String getTableCreateCommand() {
        // id is the primary key and receives the index set by setId, so ids run 0, 1, 2 in reply
        // order; these are the values the bike table's location_id refers to.
        return "CREATE TABLE "+ TABLE_NAME + " ("+
                MapDataLocationInfoItem.COLUMNS[0] +" INTEGER PRIMARY KEY, "+ // id
                MapDataLocationInfoItem.COLUMNS[1] +" TEXT, "+ // name
                MapDataLocationInfoItem.COLUMNS[2] +" REAL, "+ // latitude
                MapDataLocationInfoItem.COLUMNS[3] +" REAL, "+ // longtitude
                MapDataLocationInfoItem.COLUMNS[4] +" INTEGER)"; // totalLocks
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
        // Replaces the table's contents: it purges first and then inserts one row per item. This
        // way the ids 0, 1, 2 of a new reply do not collide with the same primary keys from the
        // previous rows.
        int cnt = list.size();
        for (int i = 0; i < cnt; i++) {
            MapDataLocationInfoItem n = list.get(i);
            ContentValues c = n.getContentValues();
            content.add(c);
        }

        if (db == null) db = DatabaseManager.getInstance(App.getContext());
        db.purgeTable(TABLE_NAME);
        db.insertData(TABLE_NAME, content);
    }

    @Override
    public ArrayList<MapDataLocationInfoItem> loadFromTable() {
        if (db == null) db = DatabaseManager.getInstance(App.getContext());
        // Requests the columns in MapDataLocationInfoItem.COLUMNS order, the order the item's
        // loadFromTable reads them in.
        Cursor cur = db.getData(TABLE_NAME,MapDataLocationInfoItem.COLUMNS,null, null, null,null,null,null);
        // Returns null if no cursor is obtained and an empty list if the table has no rows; the
        // cursor goes back to DatabaseManager after the last row.
        ArrayList<MapDataLocationInfoItem> rList = null;
        if (cur != null) {
            // parse the list
            rList = new ArrayList<>();
            while (cur.moveToNext()) {
                MapDataLocationInfoItem it = new MapDataLocationInfoItem();
                it.loadFromTable(cur);
                rList.add(it);
            }
            db.releaseCursor(cur);
        }
        return rList;
    }
}
