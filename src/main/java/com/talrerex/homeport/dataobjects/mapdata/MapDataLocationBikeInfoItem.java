/*
 * Holds one available-bike entry of a map location: a type, two counts and the index of the
 * location it belongs to. The fields are filled either from an XML node by parseFromXml or from a
 * database row by loadFromTable, and getContentValues turns them back into a row. The row
 * conversions follow the column order in COLUMNS.
 */
package com.talrerex.homeport.dataobjects.mapdata;

import android.content.ContentValues;
import android.database.Cursor;

import com.talrerex.homeport.dataobjects.IItem;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MapDataLocationBikeInfoItem implements IItem {
    // ............................................................................................
    // Table helper
    //
    public static final String[] COLUMNS = {
            "type",         // type
            "count",        // count
            "count_ext",    // count_ext
            "location_id",  // location_id
    };

    // ............................................................................................
    // Members
    //
    public String type;         // Type
    /**
     * count and count_ext are sums: each matching child element adds its number instead of
     * replacing the earlier value.
     */
    public int count;           // sum of Count
    public int count_ext;       // sum of LockedInExternalLockCount
    public int location_id;     // foreign key to the location

    public MapDataLocationBikeInfoItem() {
    }

    /**
     * Returns false if any step throws, for example on a count that is not a number. Fields set
     * before the exception keep their new values.
     */
    @Override
    public boolean parseFromXml(Node node, int pageId, String namespaceB, String namespaceI, int fk) {
        // return value
        boolean result = false;

        try {
            NodeList children = node.getChildNodes();
            // get properties
            count = 0;
            // Both sums restart at zero on every call, so parsing again does not add to old
            // totals; two Count children holding 3 and 2 give count 5.
            count_ext = 0;
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                String textContent = child.getTextContent();
                // Children with empty text are skipped, so an empty Count leaves its sum
                // unchanged.
                if (!textContent.isEmpty()) {
                    // Names are matched with the prefix the response declared for the data-holder
                    // namespace; if namespaceB is b, the element must be named b:Type.
                    if (child.getNodeName().equals(namespaceB + ":" + "Type")) {
                        type = textContent;
                    } else if (child.getNodeName().equals(namespaceB + ":" + "Count")) {
                        count += Integer.parseInt(textContent);
                    } else if (child.getNodeName().equals(namespaceB + ":" + "LockedInExternalLockCount")) {
                        count_ext += Integer.parseInt(textContent);
                    }
                }
            }

            // set foreign key
            location_id = fk;

            // set result
            result = true;

        } catch (Exception ex) {ex.printStackTrace();}

        // return value
        return result;
    }


    // ..........................................................................................
    // ITableHelper methods
    //
    @Override
    public ContentValues getContentValues() {
        ContentValues c = new ContentValues();
        c.put(COLUMNS[0], type);
        c.put(COLUMNS[1], count);
        c.put(COLUMNS[2], count_ext);
        c.put(COLUMNS[3], location_id);
        return c;
    }

    @Override
    public void loadFromTable(Cursor c) {
        int i=0;
        // Reads by position, so the cursor's columns must arrive in COLUMNS order, which is the
        // order MapDataLocationBikeInfoList.loadFromTable requests.
        type=c.getString(i++);
        count=c.getInt(i++);
        count_ext=c.getInt(i++);
        location_id=c.getInt(i++);
    }
}
