/*
 * Holds one contact entry (id, type, value and timestamp) and converts it between a response XML
 * element, a ContentValues row and a Cursor row. loadFromTable reads by position and assumes a
 * query projected with COLUMNS in this order.
 */
package com.talrerex.homeport.dataobjects.userinfo;

import android.content.ContentValues;
import android.database.Cursor;

import com.talrerex.homeport.dataobjects.IItem;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UserInfoContactItem implements IItem
{
    public String contactId;
    public String contactType;
    public String contactValue;
    public String timestamp;

    /**
     * contactType is kept as the raw response text; no code in this class applies these int
     * constants.
     */
    public static final int PERSONAL_EMAIL_CONTACT_TYPE = 1;
    public static final int MOBILE_PHONE_CONTACT_TYPE = 2;
    public static final int WORK_PHONE_CONTACT_TYPE = 3;
    public static final int HOME_PHONE_CONTACT_TYPE = 4;
    
    /**
     * Index order used by loadFromTable, from contactId at 0 to timestamp at 3.
     */
    public static final String[] COLUMNS = new String[] { "contactId", "contactType", "contactValue", "timestamp" };

    @Override
    public boolean parseFromXml(Node node, int pageId, String namespaceB, String namespaceI, int fk)
    {
        try
        {
            NodeList n = node.getChildNodes();
            for (int i = 0; i < n.getLength(); i++)
            {
                Node nn = n.item(i);
                String textContent = nn.getTextContent();
                // Children with empty text leave their field null, and text nodes between elements
                // match no name.
                if (!textContent.isEmpty())
                {
                    // Qualified-name match, for example b:ContactID when namespaceB is b.
                    if (nn.getNodeName().equals(namespaceB + ":ContactID"))
                    {
                        contactId = textContent;
                    }
                    else if (nn.getNodeName().equals(namespaceB + ":ContactType"))
                    {
                        contactType = textContent;
                    }
                    else if (nn.getNodeName().equals(namespaceB + ":ContactValue"))
                    {
                        contactValue = textContent;
                    }
                    else if (nn.getNodeName().equals(namespaceB + ":Timestamp"))
                    {
                        timestamp = textContent;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Returns false on any exception, keeping whatever fields were already set.
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public ContentValues getContentValues()
    {
        ContentValues c = new ContentValues();

        c.put("contactId", contactId);
        c.put("contactType", contactType);
        c.put("contactValue", contactValue);
        c.put("timestamp", timestamp);

        return c;
    }

    @Override
    public void loadFromTable(Cursor c)
    {
        contactId = c.getString(0);
        contactType = c.getString(1);
        contactValue = c.getString(2);
        timestamp = c.getString(3);
    }
}
