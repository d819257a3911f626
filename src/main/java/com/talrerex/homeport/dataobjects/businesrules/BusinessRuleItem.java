/*
 * Abstract base for a rule record that is read from an XML response, stored as a database row and
 * read back. It holds the fields common to both kinds of rule, and each subclass supplies its own
 * parsing, its row conversion and its Cursor reading.
 */
package com.talrerex.homeport.dataobjects.businesrules;

import android.content.ContentValues;
import android.database.Cursor;

import com.talrerex.homeport.dataobjects.IItem;

import java.util.Date;

import org.w3c.dom.Node;

public abstract class BusinessRuleItem implements IItem {
	private static final int FULL_MEMBERSHIP_BR = 1;
	private static final int DAY_TICKET_BR = 2;

	public String externalId;
	public int type;
	public String name;
	public String description;
	public String usageTerms;
	public Date validFrom;
	public Date validUntil;

	@Override
	public abstract boolean parseFromXml(Node n, int pageId, String namespaceB, String namespaceI, int fkID);

	@Override
	public abstract ContentValues getContentValues();

	@Override
	public abstract void loadFromTable(Cursor c);
}
