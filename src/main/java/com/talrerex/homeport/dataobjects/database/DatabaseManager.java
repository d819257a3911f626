/*
 * Singleton SQLiteOpenHelper that owns the app database and a static registry of table helpers.
 * The first getInstance builds the registry, creates the helper and injects itself into each
 * registered table, so later table calls share it. onCreate and onUpgrade walk the same registry
 * to create or rebuild every table. purgeTable, insertData and dropAllTables each open a handle,
 * work inside a transaction and close it. getData instead keeps its handle open, keyed by the
 * returned cursor, until releaseCursor closes both.
 */
package com.talrerex.homeport.dataobjects.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talrerex.homeport.dataobjects.ActiveRentalList;
import com.talrerex.homeport.dataobjects.CardList;
import com.talrerex.homeport.dataobjects.CustomerAccountActivitiesList;
import com.talrerex.homeport.dataobjects.RentalList;
import com.talrerex.homeport.dataobjects.UserInfo;
import com.talrerex.homeport.dataobjects.businesrules.DayTicketBusinessRuleList;
import com.talrerex.homeport.dataobjects.businesrules.FullMemberBusinessRuleList;
import com.talrerex.homeport.dataobjects.businesrules.PriceIntervalList;
import com.talrerex.homeport.dataobjects.mapdata.EBikeLocationList;
import com.talrerex.homeport.dataobjects.mapdata.MapDataList;
import com.talrerex.homeport.dataobjects.mapdata.MapDataLocationBikeInfoList;
import com.talrerex.homeport.dataobjects.mapdata.MapDataLocationInfoList;
import com.talrerex.homeport.dataobjects.tiles.ContactList;
import com.talrerex.homeport.dataobjects.tiles.FaqList;
import com.talrerex.homeport.dataobjects.tiles.InfoList;
import com.talrerex.homeport.dataobjects.tiles.LanguageList;
import com.talrerex.homeport.dataobjects.tiles.NewsList;
import com.talrerex.homeport.dataobjects.userinfo.ContractList;
import com.talrerex.homeport.dataobjects.userinfo.UserInfoAddressList;
import com.talrerex.homeport.dataobjects.userinfo.UserInfoContactList;
import com.talrerex.homeport.util.App;
import com.talrerex.hp.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DatabaseManager extends SQLiteOpenHelper {

    /**
     * Evaluated when the class loads, so App.getContext() must already return a context before
     * DatabaseManager is first touched.
     */
    public static final String DATABASE_NAME = App.getContext().getString(R.string.database_name);
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open. onUpgrade drops
     * and recreates all registered tables, so their stored rows are lost.
     */
    public static final int DATABASE_VERSION = 62;
    private static DatabaseManager instance;
    /**
     * Maps each open cursor to the handle it came from, so releaseCursor can close that handle. It
     * is created on the first query that returns a cursor.
     */
    private HashMap<Cursor, SQLiteDatabase> databases;

    private static ArrayList<ITableHelper> tables;
    private static Context mContext;

    public static DatabaseManager getInstance(Context context) {
        // The context reaches the constructor only on the first call. Contexts passed later do not
        // change the helper.
        mContext = context;
        if (instance == null) {
            // init must fill the registry before the injection loop below reads it, and before any
            // open can trigger onCreate or onUpgrade, which walk it too.
            init();
            instance = new DatabaseManager(context);
            int cnt = tables.size();
            for(int i = 0; i < cnt; i++){
                ITableHelper t = tables.get(i);
                t.setDatabaseManagerInstance(instance);
            }
        }
        return instance;
    }

    private DatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    private static void init() {
        // Registry order is the order tables are created in onCreate and onUpgrade. Each
        // getInstance call here also creates that table singleton if it did not exist yet.
        tables = new ArrayList<>();
        tables.add(RentalList.getInstance());
        tables.add(ActiveRentalList.getInstance());
        tables.add(UserInfo.getInstance());
        tables.add(UserInfoAddressList.getInstance());
        tables.add(UserInfoContactList.getInstance());
        tables.add(ContractList.getInstance());
        tables.add(NewsList.getInstance());
        tables.add(FaqList.getInstance());
        tables.add(InfoList.getInstance());
        tables.add(ContactList.getInstance());
        tables.add(LanguageList.getInstance());
        tables.add(MapDataList.getInstance());
        tables.add(MapDataLocationBikeInfoList.getInstance());
        tables.add(MapDataLocationInfoList.getInstance());
        tables.add(CardList.getInstance());
        tables.add(CustomerAccountActivitiesList.getInstance());
        tables.add(EBikeLocationList.getInstance());
        tables.add(FullMemberBusinessRuleList.getInstance());
        tables.add(DayTicketBusinessRuleList.getInstance());
        tables.add(PriceIntervalList.getInstance());
    }

    public synchronized void purgeTable(String tableName){
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();
        try {
            // A DELETE with no WHERE clause removes every row. If foreign keys are on and another
            // table still references these rows, SQLite raises a constraint error. The finally
            // block still ends and closes, and the exception reaches the caller.
            db.execSQL("DELETE FROM " + tableName);
            db.setTransactionSuccessful();
        }finally{
            db.endTransaction();
            db.close();
        }
    }

    public void vacuum(){
        // VACUUM cannot run inside a transaction, which is why none is begun here.
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            //no transaction
            db.execSQL("VACUUM");
        }finally{
            db.close();
        }
    }

    public synchronized void insertData(String tableName, ArrayList<ContentValues> content){
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();
        try {
            // db.insert returns -1 instead of throwing when a row is rejected, so that row is
            // skipped and the rest commit. Only a thrown exception reaches the catch, which leaves
            // the transaction unmarked and rolls back every insert.
            for(ContentValues val : content) {
                db.insert(tableName, null, val);
            }
            db.setTransactionSuccessful();
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            db.endTransaction();
            db.close();
        }
    }

    public synchronized Cursor getData(String tableName, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        // This handle must stay open after return, because closing it would invalidate the cursor.
        // releaseCursor closes it later.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        db.beginTransaction();
        try{
            cursor = db.query(tableName,    // The table to query
                    columns,                // The array of columns to return (pass null to get all)
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    groupBy,                // The GROUP BY clause
                    having,                 // The HAVING clause
                    orderBy,                // The sort order
                    limit
            );
            if(cursor != null){
                if(databases == null){
                    databases = new HashMap<>();
                }
                databases.put(cursor, db);
                db.setTransactionSuccessful();
            }else{
                // With no cursor there is nothing to release later, so the handle is closed here
                // instead.
                db.close();
            }
        }finally {
            db.endTransaction();
        }
        return cursor;
    }

    public synchronized void releaseCursor(Cursor cursor){
        // Throws if no cursor was ever returned, because databases is still null. The entry is
        // removed, so released cursors are not kept in the map.
        SQLiteDatabase db = databases.remove(cursor);
        cursor.close();
        if(db != null){
            db.close();
        }
    }

    /**
     * Reports whether the current thread holds a transaction on the helper's handle. The handle is
     * opened but not closed here.
     */
    public boolean isThreadInTransaction(){
        SQLiteDatabase db = this.getReadableDatabase();
        return db.inTransaction();
    }

    public synchronized void dropAllTables() {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            if(db.isReadOnly()){
                return;
            }
            db.beginTransaction();
            int cnt = tables.size();
            for(int i = 0; i < cnt; i++){
                ITableHelper t = tables.get(i);
                String table = t.getTableName();
                // Only these nine listed tables are emptied. Other registered tables, such as
                // news, FAQ, map data and the business-rule tables, keep their rows.
                if(
                        (table.equals(RentalList.getInstance().getTableName())) ||
                        (table.equals(ActiveRentalList.getInstance().getTableName())) ||
                        (table.equals(UserInfo.getInstance().getTableName())) ||
                        (table.equals(UserInfoAddressList.getInstance().getTableName())) ||
                        (table.equals(UserInfoContactList.getInstance().getTableName())) ||
                        (table.equals(CardList.getInstance().getTableName())) ||
                        (table.equals(CustomerAccountActivitiesList.getInstance().getTableName())) ||
                        (table.equals(EBikeLocationList.getInstance().getTableName())) ||
                        (table.equals(ContractList.getInstance().getTableName()))
                        ){
                    // The where clause "1" is true for every row, so the table is emptied but not
                    // dropped.
                    db.delete(table, "1", null);
                }
            }
            db.setTransactionSuccessful();
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            db.endTransaction();
            db.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        int count = tables.size();

        if (count > 0) {
            for(int i = 0; i < count; i++){
                // Runs each create statement in registry order on the handle SQLiteOpenHelper
                // passes in.
                db.execSQL(tables.get(i).getTableCreateCommand());
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        int count = tables.size();

        if (count > 0) {
            db.execSQL("PRAGMA foreign_keys = ON;");
            for(int i = 0; i < count; i++){
                // Drops every table except the full-member rules and map location info tables.
                // Those two are dropped afterwards, once tables that may reference them, such as
                // price intervals referencing rules, are gone.
                if((!FullMemberBusinessRuleList.getInstance().getTableName().equals(tables.get(i).getTableName())) && (!MapDataLocationInfoList.getInstance().getTableName().equals(tables.get(i).getTableName()))){
                    db.execSQL("DROP TABLE IF EXISTS " + tables.get(i).getTableName());
                }
            }
            db.execSQL("DROP TABLE IF EXISTS " + FullMemberBusinessRuleList.getInstance().getTableName());
            db.execSQL("DROP TABLE IF EXISTS " + MapDataLocationInfoList.getInstance().getTableName());

            // Recreates every registered table empty, in registry order.
            for(int i = 0; i < count; i++){
                db.execSQL(tables.get(i).getTableCreateCommand());
            }
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        if(db.isReadOnly()){
            return;
        }
        // SQLite enables foreign keys per connection, and onConfigure runs on each open, so every
        // writable connection enforces them.
        db.execSQL("PRAGMA foreign_keys = ON;");
        db.rawQuery("PRAGMA journal_mode = WAL", null);
    }

}
