/*
 * Holds one e-bike position record and converts it between three forms: an XML element from the
 * service response, a ContentValues row for insertion, and a Cursor row read back. COLUMNS fixes
 * the column order that getContentValues writes and that loadFromTable reads by index. Any cursor
 * passed in must therefore project exactly these columns, in this order.
 */
package com.talrerex.homeport.dataobjects.mapdata;

import android.content.ContentValues;
import android.database.Cursor;

import com.talrerex.homeport.dataobjects.IItem;
import com.talrerex.homeport.util.MyUtil;

import java.util.Date;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EBikeLocationItem implements IItem {

    /**
     * Positions 0 to 6 here are the cursor indexes loadFromTable reads, so reordering this array
     * changes what each field is loaded from.
     */
    public static final String[] COLUMNS={
            "bikeIdentifier",
            "latitude",
            "longtitude",
            "recordTime",
            "motorModeCode",
            "motorModeDescription",
            "motorModePower"
    };

    public String bikeIdentifier;
    public double latitude;
    public double longtitude;
    public Date recordTime;
    public int motorModeCode;
    public String motorModeDescription;
    public int motorModePower;

    /**
     * Child names must carry the namespaceB prefix, for example b:Latitude when namespaceB is b. A
     * child with empty text is skipped and the field keeps its previous value. A number that fails
     * to parse throws, and the catch returns false, but fields set from earlier children stay set.
     */
    @Override
    public boolean parseFromXml(Node node, int pageId, String namespaceB, String namespaceI, int fk) {
        try {
            NodeList n = node.getChildNodes();
            for (int i = 0; i < n.getLength(); i++) {
                Node nn = n.item(i);
                String textContent = nn.getTextContent();
                // This if has no braces; the whole else-if chain below is its single statement.
                if (!textContent.isEmpty())

                    if(nn.getNodeName().equals(namespaceB+":BikeIdentifier")) bikeIdentifier=textContent;
                    else if (nn.getNodeName().equals(namespaceB+":Latitude")) latitude=Double.parseDouble(textContent);
                    else if (nn.getNodeName().equals(namespaceB+":Longitude")) longtitude=Double.parseDouble(textContent);
                    else if (nn.getNodeName().equals(namespaceB+":RecordTime")) recordTime= MyUtil.dateFromString(textContent);
                    else if (nn.getNodeName().equals(namespaceB+":MotorModeCode")) motorModeCode=Integer.parseInt(textContent);
                    else if (nn.getNodeName().equals(namespaceB+":MotorModeDescription")) motorModeDescription=textContent;
                    else if (nn.getNodeName().equals(namespaceB+":MotorModePower")) motorModePower=Integer.parseInt(textContent);

                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        return true;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues c=new ContentValues();
        c.put(COLUMNS[0], bikeIdentifier);
        c.put(COLUMNS[1], latitude);
        c.put(COLUMNS[2], longtitude);
        // When there is no time, the column is left out of the row. Otherwise it is written in
        // MyUtil's string form, which loadFromTable turns back with MyUtil.dateFromString.
        if (recordTime!=null){
            String d= MyUtil.stringFromDate(recordTime);
            c.put(COLUMNS[3], d);
        }
        c.put(COLUMNS[4], motorModeCode);
        c.put(COLUMNS[5], motorModeDescription);
        c.put(COLUMNS[6], motorModePower);
        return c;
    }

    @Override
    public void loadFromTable(Cursor c) {
        bikeIdentifier=c.getString(0);
        latitude=c.getDouble(1);
        longtitude=c.getDouble(2);
        // A NULL column gives a null string here and leaves recordTime as it was.
        String s=c.getString(3);
        if (s!=null){
            recordTime=MyUtil.dateFromString(s);
        }
        motorModeCode=c.getInt(4);
        motorModeDescription=c.getString(5);
        motorModePower=c.getInt(6);
    }
}
