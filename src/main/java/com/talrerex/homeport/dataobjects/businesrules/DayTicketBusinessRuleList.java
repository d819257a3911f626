/*
 * Singleton table helper that holds the current day-ticket items and replaces the table with them.
 * It can also read the rows back as new items. The DatabaseManager is either supplied through
 * setDatabaseManagerInstance or fetched from the app context on first use.
 */
package com.talrerex.homeport.dataobjects.businesrules;

import android.content.ContentValues;
import android.database.Cursor;

import com.talrerex.homeport.dataobjects.database.DatabaseManager;
import com.talrerex.homeport.dataobjects.database.ITableHelper;
import com.talrerex.homeport.util.App;

import java.util.ArrayList;

public class DayTicketBusinessRuleList implements ITableHelper {
	private static final String TABLE_NAME = "table_br_day_members";
	private static DayTicketBusinessRuleList instance;
	public static boolean dbLock = false;
	public static boolean dowloadLock = false;
	private DatabaseManager db;
	public ArrayList<DayTicketBusinessRuleItem> list = new ArrayList<DayTicketBusinessRuleItem>();

	private DayTicketBusinessRuleList() {
	}

	public static DayTicketBusinessRuleList getInstance() {
		if (instance == null) {
			instance = new DayTicketBusinessRuleList();
		}
		return instance;
	}

	public ArrayList<DayTicketBusinessRuleItem> cloneList() {
		return new ArrayList<DayTicketBusinessRuleItem>(this.list);
	}

	@Override
	public String getTableCreateCommand() {
		// Column order matches DayTicketBusinessRuleItem.COLUMNS.
		return "CREATE TABLE " + TABLE_NAME + " (id INTEGER PRIMARY KEY, externalId TEXT, type INTEGER, name TEXT, description TEXT, usageTerms TEXT, validFrom TEXT, validUntil TEXT, maxSimRentals INTEGER, prepaidDuration INTEGER, prepaidPrice REAL, allowExtension TEXT)";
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
		ArrayList<ContentValues> content = new ArrayList<ContentValues>();
		int cnt = list.size();
		ContentValues c;
		DayTicketBusinessRuleItem n;
		for (int i = 0; i < cnt; i++) {
			n = list.get(i);
			c = n.getContentValues();
			content.add(c);
		}
		if (db == null) {
			db = DatabaseManager.getInstance(App.getContext());
		}
		db.purgeTable(TABLE_NAME);
		db.insertData(TABLE_NAME, content);

	}

	@Override
	public ArrayList<DayTicketBusinessRuleItem> loadFromTable() {
		if (db == null) {
			db = DatabaseManager.getInstance(App.getContext());
		}
		Cursor cur = db.getData(TABLE_NAME, DayTicketBusinessRuleItem.COLUMNS, null, null, null, null, null, null);
		ArrayList<DayTicketBusinessRuleItem> rList = null;
		if (cur != null) {
			rList = new ArrayList<DayTicketBusinessRuleItem>();
			DayTicketBusinessRuleItem it;
			while (cur.moveToNext()) {
				it = new DayTicketBusinessRuleItem();
				it.loadFromTable(cur);
				rList.add(it);
			}
			db.releaseCursor(cur);
		}
		return rList;
	}

	/**
	 * Keeps the caller's list itself rather than a copy.
	 */
	public void setList(ArrayList<DayTicketBusinessRuleItem> list) {
		this.list = list;
	}

}
