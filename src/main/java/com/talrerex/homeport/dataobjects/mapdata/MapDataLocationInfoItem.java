/*
 * Represents one map location: its name, coordinates and total lock count, plus an id equal to the
 * location's position in the response. parseFromXml reads these values from an XML node. When it
 * meets an AvailableBikes element, it passes that element's children to the shared
 * MapDataLocationBikeInfoList, so bike entries are kept in that list and not in this object.
 * getContentValues and loadFromTable map the fields to and from a table row in COLUMNS order.
 */
package com.talrerex.homeport.dataobjects.mapdata;

import android.content.ContentValues;
import android.database.Cursor;

import com.talrerex.homeport.dataobjects.IItem;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * MapDataLocation
 */

public class MapDataLocationInfoItem implements IItem {

    // ............................................................................................
    // Table helper
    //
    public static final String[] COLUMNS = {
            "id",           // id
            "name",         // name
            "latitude",     // latitude
            "longtitude",   // longtitude
            "totalLocks",   // totalLocks
    };

    // ............................................................................................
    // Members
    //
    public        int id;           // id
    public        String name;     // Name
    public        double latitude;  // Latitude
    public        double longtitude;// Longitude
    public        int totalLocks;   // TotalLocks

    public MapDataLocationInfoItem() {
    }

    /**
     * Returns false if parsing any child throws, for example on a latitude that is not a number.
     * Bike entries already added to the shared bike list stay there. fk only goes to the bike
     * entries; id is set afterwards through setId.
     */
    @Override
    public boolean parseFromXml(Node node, int pageId, String namespaceB, String namespaceI, int fk) {
        // return value
        boolean result = false;

        try {
            NodeList children = node.getChildNodes();
            // get properties
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                String textContent = child.getTextContent();
                // Children with empty text are skipped. An AvailableBikes element has non-empty
                // text as soon as any nested child has text.
                if (!textContent.isEmpty()) {
                    // Each name is matched as the declared data-holder prefix, a colon and the
                    // element name.
                    if (child.getNodeName().equals(namespaceB +":"+ "Name")) {
                        name = textContent;
                    } else if (child.getNodeName().equals(namespaceB +":"+ "Latitude")) {
                        latitude = Double.parseDouble(textContent);
                    } else if (child.getNodeName().equals(namespaceB +":"+"Longitude")) {
                        longtitude = Double.parseDouble(textContent);
                    } else if (child.getNodeName().equals(namespaceB +":"+ "AvailableBikes")) {
                        // add AvailableBikes - Bike Location Info

                        NodeList availableBikes = child.getChildNodes();
                        // The bike entries go into the shared list tagged with fk, so the caller
                        // must pass this location's id as fk for the stored location_id to point
                        // at this row.
                        MapDataLocationBikeInfoList bikeInfo = MapDataLocationBikeInfoList.getInstance();
                            bikeInfo.parseFromXml(availableBikes, namespaceB, namespaceI, fk);

                    } else if (child.getNodeName().equals(namespaceB +":"+ "TotalLocks")) {
                        totalLocks = Integer.parseInt(textContent);
                    }
                }
            }

            // set result
            result = true;

        } catch (Exception ex) {ex.printStackTrace();}

        // return value

        return result;
    }

    /**
     * MapDataLocationInfoList calls this after parsing with the item's index, the same value it
     * passed as fk.
     */
    public void setId(int id) {
        this.id = id;
    }

    // ..........................................................................................
    // ITableHelper methods
    //
    @Override
    public ContentValues getContentValues() {
        ContentValues c = new ContentValues();
        c.put(COLUMNS[0],id);
        c.put(COLUMNS[1],name);
        c.put(COLUMNS[2],latitude);
        c.put(COLUMNS[3],longtitude);
        c.put(COLUMNS[4],totalLocks);
        return c;
    }

    @Override
    public void loadFromTable(Cursor c) {
        // Reads by position, so the cursor's columns must come in COLUMNS order: id, name,
        // latitude, longtitude, totalLocks.
        int i=0;
        id=c.getInt(i++);
        name=c.getString(i++);
        latitude=c.getDouble(i++);
        longtitude=c.getDouble(i++);
        totalLocks=c.getInt(i++);
    }
}
