/*
 * Holds one customer address and converts it between a response XML element, a ContentValues row
 * and a Cursor row. parseFromXml copies child elements whose names carry the data-holder prefix
 * into string fields. getContentValues writes those fields under keys matching COLUMNS.
 * loadFromTable reads them back by position, which assumes a query projected with COLUMNS in this
 * order.
 */
package com.talrerex.homeport.dataobjects.userinfo;

import android.content.ContentValues;
import android.database.Cursor;

import com.talrerex.homeport.dataobjects.IItem;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UserInfoAddressItem implements IItem
{
    /**
     * loadFromTable reads this order from index 0; the table's id column is not included.
     */
    public static final String[] COLUMNS = new String[] { "addressId", "addressType", "street", "city", "state", "postalCode", "country",
            "timestamp" };

    public String addressId;
    public String addressType;
    public String street;
    public String city;
    public String state;
    public String postalCode;
    public String country;
    public String timestamp;

    /**
     * UserInfoAddressList passes POSTAL_ADDRESS_TYPE as the pageId argument when parsing.
     */
    public static final int POSTAL_ADDRESS_TYPE = 1;
    public static final int INVOICING_ADDRESS_TYPE = 2;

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
                // Children with empty text are skipped, leaving their field null. Whitespace text
                // nodes are named #text and match no branch.
                if (!textContent.isEmpty())
                {
                    // Matching uses the qualified name, for example b:AddressID when namespaceB is
                    // b.
                    if (nn.getNodeName().equals(namespaceB + ":AddressID"))
                    {
                        addressId = textContent;
                    }
                    else if (nn.getNodeName().equals(namespaceB + ":AddressType"))
                    {
                        // addressType keeps the raw text from the response; this class never
                        // converts it to the int constants above.
                        addressType = textContent;
                    }
                    else if (nn.getNodeName().equals(namespaceB + ":Street"))
                    {
                        street = textContent;
                    }
                    else if (nn.getNodeName().equals(namespaceB + ":City"))
                    {
                        city = textContent;
                    }
                    else if (nn.getNodeName().equals(namespaceB + ":State"))
                    {
                        state = textContent;
                    }
                    else if (nn.getNodeName().equals(namespaceB + ":PostalCode"))
                    {
                        postalCode = textContent;
                    }
                    else if (nn.getNodeName().equals(namespaceB + ":Country"))
                    {
                        country = textContent;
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
            // On any exception, the fields set so far stay filled and false is returned.
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public ContentValues getContentValues()
    {
        ContentValues c = new ContentValues();

        // Null fields are put as null values, so the inserted row holds NULL in those columns.
        c.put("addressId", addressId);
        c.put("addressType", addressType);
        c.put("street", street);
        c.put("city", city);
        c.put("state", state);
        c.put("postalCode", postalCode);
        c.put("country", country);
        c.put("timestamp", timestamp);

        return c;
    }

    @Override
    public void loadFromTable(Cursor c)
    {
        addressId = c.getString(0);
        addressType = c.getString(1);
        street = c.getString(2);
        city = c.getString(3);
        state = c.getString(4);
        postalCode = c.getString(5);
        country = c.getString(6);
        timestamp = c.getString(7);
    }
}
