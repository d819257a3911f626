/*
 * Holds a country code and name pair: it is read from the children of an XML element, written as
 * one table row, and rebuilt from a cursor.
 */
package com.talrerex.homeport.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CountryItem implements IItem
{
	public String code;
	public String name;

	/**
	 * loadFromTable reads index 0 as code and index 1 as name, so queries must request these
	 * columns in this order.
	 */
	public static final String[] COLUMNS = { "code", "name" };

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
				// Children with empty text are skipped, which leaves that field null. The page,
				// namespaceI and fk parameters are unused.
				if(!textContent.isEmpty())
				{
					if(nn.getNodeName().equals(namespaceB + ":Code"))
					{
						code = textContent;
					}
					else if(nn.getNodeName().equals(namespaceB + ":Name"))
					{
						name = textContent;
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

		c.put("code", code);
		c.put("name", name);

		return c;
	}

	@Override
	public void loadFromTable(Cursor c)
	{
		code = c.getString(0);
		name = c.getString(1);

	}

}
