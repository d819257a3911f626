/*
 * Holds one customer card: it is read from the children of an XML element, stored as one table
 * row, and rebuilt from a cursor.
 */
package com.talrerex.homeport.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CardItem implements IItem
{
	public String cardNumberPrinted;
	public String pin;

	/**
	 * loadFromTable reads index 0 as cardNumberPrinted and index 1 as pin, so queries must request
	 * these columns in this order.
	 */
	public static final String[] COLUMNS = { "cardNumberPrinted", "pin" };

	@Override
	public boolean parseFromXml(Node node, int page, String namespaceB, String namespaceI, int fk)
	{
		try
		{
			NodeList n = node.getChildNodes();
			for(int i = 0; i < n.getLength(); i++)
			{
				Node nn = n.item(i);
				String textContent = nn.getTextContent();
				// Children with empty text are skipped, so a field stays null unless its element
				// has content. The page, namespaceI and fk parameters are not read.
				if(!textContent.isEmpty())
				{
					if(nn.getNodeName().equals(namespaceB + ":CardNumberPrinted"))
					{
						cardNumberPrinted = textContent;
					}
					else if(nn.getNodeName().equals(namespaceB + ":Pin"))
					{
						pin = textContent;
					}
				}
			}

			return true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return false;
	}

	@Override
	public ContentValues getContentValues()
	{
		ContentValues c = new ContentValues();

		c.put("cardNumberPrinted", cardNumberPrinted);
		c.put("pin", pin);

		return c;
	}

	@Override
	public void loadFromTable(Cursor c)
	{
		cardNumberPrinted = c.getString(0);
		pin = c.getString(1);

	}

}
