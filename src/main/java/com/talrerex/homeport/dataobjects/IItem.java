/*
 * Contract for each stored item: read from a reply XML node, turn into ContentValues and reload
 * from a cursor row.
 */
package com.talrerex.homeport.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;

import org.w3c.dom.Node;

public interface IItem
{
	public boolean parseFromXml(Node node, int pageId, String namespaceB, String namespaceI, int fk);
	public ContentValues getContentValues();
	public void loadFromTable(Cursor cur);
}
