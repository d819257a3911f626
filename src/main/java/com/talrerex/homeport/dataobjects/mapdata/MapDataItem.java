/*
 * Holds the map's default centre and zoom level read from a service response. It passes the
 * children of a Locations element on to MapDataLocationInfoList's shared instance. The three
 * defaults go into a table row in COLUMNS order and are read back by index in loadFromTable.
 */
package com.talrerex.homeport.dataobjects.mapdata;

import android.content.ContentValues;
import android.database.Cursor;

import com.talrerex.homeport.dataobjects.IItem;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MapDataItem implements IItem {
    public ArrayList<MapDataLocationInfoItem> list;

    public float defaultLongitude;
    public float defaultLatitude;
    public int defaultZoomLevel;

    public static final String[] COLUMNS = {
            "defaultLongitude",
            "defaultLatitude",
            "defaultZoomLevel",
    };

    /**
     * Names need the namespaceB prefix, for example b:DefaultZoomLevel when namespaceB is b.
     * Children with empty text are skipped. A parse failure is caught, printed and reported as
     * false, and values set from earlier children are kept.
     */
    @Override
    public boolean parseFromXml(Node node, int pageId, String namespaceB, String namespaceI, int fk) {
        try {
            NodeList n = node.getChildNodes();
            for (int i = 0; i < n.getLength(); i++) {
                Node nn = n.item(i);
                String textContent = nn.getTextContent();

                // Text content spans all descendants, so a Locations element is passed on only
                // when some location inside it has text.
                if (!textContent.isEmpty())

                    if (nn.getNodeName().equals(namespaceB + ":DefaultLongitude"))
                        defaultLongitude = Float.parseFloat(textContent);
                    else if (nn.getNodeName().equals(namespaceB + ":DefaultLatitude"))
                        defaultLatitude = Float.parseFloat(textContent);
                    else if (nn.getNodeName().equals(namespaceB + ":DefaultZoomLevel"))
                        defaultZoomLevel = Integer.parseInt(textContent);
                    else if (nn.getNodeName().equals(namespaceB + ":Locations")) {
                        // All child nodes of Locations are passed, not just elements, with both
                        // prefixes forwarded for the nested names.
                        NodeList locations = nn.getChildNodes();
                        MapDataLocationInfoList.getInstance().parseFromXml(locations, namespaceB, namespaceI);
                    }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues c = new ContentValues();
        // The floats go in at COLUMNS positions 0 to 2, which loadFromTable reads back with
        // getFloat and getInt at the same indexes.
        c.put(COLUMNS[0], defaultLongitude);
        c.put(COLUMNS[1], defaultLatitude);
        c.put(COLUMNS[2], defaultZoomLevel);
        return c;
    }

    @Override
    public void loadFromTable(Cursor c) {
        // Index-based reading: the cursor must project COLUMNS in this order.
        defaultLongitude = c.getFloat(0);
        defaultLatitude = c.getFloat(1);
        defaultZoomLevel = c.getInt(2);
    }
}
