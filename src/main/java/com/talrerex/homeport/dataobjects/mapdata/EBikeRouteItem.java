/*
 * Route item whose IItem methods do no work: parseFromXml returns false, getContentValues returns
 * null, and loadFromTable leaves the object unchanged.
 */
package com.talrerex.homeport.dataobjects.mapdata;

import android.content.ContentValues;
import android.database.Cursor;

import com.talrerex.homeport.dataobjects.IItem;

import org.w3c.dom.Node;

public class EBikeRouteItem implements IItem {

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
