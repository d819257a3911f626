/*
 * Holds one news tile (title, content, published) and moves it between three forms: a parsed XML
 * element, a ContentValues row for insertion, and a Cursor row read back. COLUMNS fixes the column
 * order that loadFromTable relies on when reading by index.
 */
package com.talrerex.homeport.dataobjects.tiles;

import android.content.ContentValues;
import android.database.Cursor;

import com.talrerex.homeport.dataobjects.IItem;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TileItem implements IItem{
    // region Public
    public String title;
    public String content;
    public String published;
    // endregion

    // region IItem
    public static final String[] COLUMNS = {"title", "content", "published"};

    @Override
    public boolean parseFromXml(Node n, int pageId, String namespaceB, String namespaceI, int fk){
        boolean success = true;
        try {
            NodeList children = n.getChildNodes();
            int cnt = children.getLength();
            for (int m = 0; m < cnt; m++) {
                Node nn = children.item(m);
                String s = nn.getTextContent();
                if (!s.isEmpty()) {

                    // dle nazvu prirazuju data

                    if (nn.getNodeName().equals(namespaceB + ":Title")) {
                        title = s;
                    } else if (nn.getNodeName().equals(namespaceB + ":Content")) {
                        content = s;
                    } else if (nn.getNodeName().equals(namespaceB + ":Published")) {
                        published = s;
                    }
                }
            }

        }catch(Exception ex){
            success = false;
            ex.printStackTrace();
        }
        return success;
    }
    @Override
    public ContentValues getContentValues() {
        ContentValues c = new ContentValues();
        c.put("title", title);
        c.put("content", content);
        c.put("published", published);
        return c;
    }
    @Override
    public void loadFromTable(Cursor c) {
        // Positions match the COLUMNS order used in the query.
        title = c.getString(0);
        content = c.getString(1);
        published = c.getString(2);
    }
    // endregion
}
