/*
 * Implements IItem with no behaviour: parseFromXml returns false, getContentValues returns null
 * and loadFromTable leaves the object unchanged.
 */
package com.talrerex.homeport.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;

import org.w3c.dom.Node;

public class RoleItem implements IItem
{

	@Override
	public boolean parseFromXml(Node node, int pageId, String namespaceB, String namespaceI, int fk) {
		return false;
	}

	@Override
	public ContentValues getContentValues() {
		return null;
	}

	@Override
	public void loadFromTable(Cursor c) {
		
	}

}
