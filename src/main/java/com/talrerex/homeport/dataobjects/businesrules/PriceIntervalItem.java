/*
 * Holds one price interval, a length and a price, linked to a full-member rule row by full_br_id,
 * and converts it between an XML element, ContentValues for insert and a cursor row. The order of
 * COLUMNS is the order getContentValues writes and the order loadFromTable reads by position.
 */
package com.talrerex.homeport.dataobjects.businesrules;

import android.content.ContentValues;
import android.database.Cursor;

import com.talrerex.homeport.dataobjects.IItem;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PriceIntervalItem implements IItem{

    public static final String[] COLUMNS = {"length", "price", "full_br_id"};
    public int length;
    public double price;
    public int full_br_id;

    public PriceIntervalItem() {
    }

    /**
     * Matches children named namespaceB + ":Length" and ":Price". Other names and empty text are
     * skipped, so a missing field keeps its default 0. On a parse failure it returns false: fields
     * set earlier stay set, and full_br_id is not assigned. For example, Length 30 and Price 1.5
     * with fk 7 give length 30, price 1.5 and full_br_id 7.
     */
    public boolean parseFromXml(Node n, int pageId, String namespaceB, String namespaceI, int fk) {
        boolean ok = true;
        try {
            NodeList nlist = n.getChildNodes();
            for(int i = 0; i < nlist.getLength();i++){
                Node nn = nlist.item(i);
                String textContent = nn.getTextContent();
                if(textContent.isEmpty()){
                    continue;
                }
                if (nn.getNodeName().equals(namespaceB + ":Length")) {
                    this.length = Integer.parseInt(textContent);
                } else if (nn.getNodeName().equals(namespaceB + ":Price")) {
                    this.price = Double.parseDouble(textContent);
                }
            }
            this.full_br_id = fk;
        } catch (Exception ex) {
            ex.printStackTrace();
            ok = false;
        }
        return ok;
    }

    public ContentValues getContentValues(){
        ContentValues c = new ContentValues();
        c.put(COLUMNS[0], this.length);
        c.put(COLUMNS[1], this.price);
        c.put(COLUMNS[2], this.full_br_id);
        return c;
    }

    public void loadFromTable(Cursor c){
        // The positions 0 to 2 assume the cursor was queried with COLUMNS in that order, as
        // PriceIntervalList.loadFromTable does.
        this.length = c.getInt(0);
        this.price = c.getDouble(1);
        this.full_br_id = c.getInt(2);
    }
}
