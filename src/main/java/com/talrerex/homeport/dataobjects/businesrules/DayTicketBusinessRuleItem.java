/*
 * Day-ticket rule that fills its fields from prefixed child elements of one rule element. It hands
 * the nested ExtensionRates subtree to the shared PriceIntervalList under its fkID.
 * getContentValues and loadFromTable convert the item to and from a row by position in COLUMNS.
 */
package com.talrerex.homeport.dataobjects.businesrules;

import android.content.ContentValues;
import android.database.Cursor;

import com.talrerex.homeport.dataobjects.IItem;
import com.talrerex.homeport.util.MyUtil;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DayTicketBusinessRuleItem extends BusinessRuleItem implements IItem {
	public static final String TABLE_NAME = "table_br_daymembers";
	/**
	 * The index order here is the contract for both row methods, and the Cursor is queried with
	 * this array. For example, index 6 is always validFrom.
	 */
	public static final String[] COLUMNS = new String[] { "id", "externalId", "type", "name", "description", "usageTerms", "validFrom", "validUntil",
			"maxSimRentals", "prepaidDuration", "prepaidPrice", "allowExtension" };
	public int id;
	public int maxSimRentals;
	public int prepaidDuration;
	public float prepaidPrice;
	public boolean allowExtension;

	@Override
	public boolean parseFromXml(Node node, int pageId, String namespaceB, String namespaceI, int fkID) {
		boolean ret = true;
		try {
			NodeList n = node.getChildNodes();
			Node nn;
			String temp;
			for (int i = 0; i < n.getLength(); i++) {
				nn = n.item(i);
				temp = nn.getTextContent();
				if (!temp.isEmpty()) {
					if (nn.getNodeName().equals(namespaceB + ":ExternalID")) {
						externalId = temp;
						continue;
					}
					if (nn.getNodeName().equals(namespaceB + ":Type")) {
						type = Integer.parseInt(temp);
						continue;
					}
					if (nn.getNodeName().equals(namespaceB + ":Name")) {
						name = temp;
						continue;
					}
					if (nn.getNodeName().equals(namespaceB + ":Description")) {
						description = temp;
						continue;
					}
					if (nn.getNodeName().equals(namespaceB + ":UsageTerms")) {
						usageTerms = temp;
						continue;
					}
					if (nn.getNodeName().equals(namespaceB + ":ValidFrom")) {
						validFrom = MyUtil.dateFromString(temp);
						continue;
					}
					if (nn.getNodeName().equals(namespaceB + ":ValidUntil")) {
						validUntil = MyUtil.dateFromString(temp);
						continue;
					}
					if (nn.getNodeName().equals(namespaceB + ":MaxSimRentals")) {
						maxSimRentals = Integer.parseInt(temp);
						continue;
					}
					if (nn.getNodeName().equals(namespaceB + ":PrepaidDuration")) {
						prepaidDuration = Integer.parseInt(temp);
						continue;
					}
					if (nn.getNodeName().equals(namespaceB + ":PrepaidPrice")) {
						prepaidPrice = Float.parseFloat(temp);
						continue;
					}
					if (nn.getNodeName().equals(namespaceB + ":AllowExtension")) {
						// Only a value of 1 means true. "0" or "2" give false, and non-numeric
						// text throws.
						allowExtension = Integer.parseInt(temp) == 1;
						continue;
					}
					if (nn.getNodeName().equals(namespaceB + ":ExtensionRates")) {
						// The interval entries are stored in PriceIntervalList under this item's
						// fkID, not on the item itself.
						PriceIntervalList.getInstance().parseFromXML(nn, namespaceB, namespaceI, fkID);
						continue;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			ret = false;
		}
		return ret;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues c = new ContentValues();
		c.put(COLUMNS[0], id);
		c.put(COLUMNS[1], externalId);
		c.put(COLUMNS[2], type);
		c.put(COLUMNS[3], name);
		c.put(COLUMNS[4], description);
		c.put(COLUMNS[5], usageTerms);
		String d;
		if (validFrom != null) {
			d = MyUtil.stringFromDate(validFrom);
			c.put(COLUMNS[6], d);
		}
		if (validUntil != null) {
			d = MyUtil.stringFromDate(validUntil);
			c.put(COLUMNS[7], d);
		}
		c.put(COLUMNS[8], maxSimRentals);
		c.put(COLUMNS[9], prepaidDuration);
		c.put(COLUMNS[10], prepaidPrice);
		c.put(COLUMNS[11], allowExtension ? 1 : 0);
		return c;
	}

	@Override
	public void loadFromTable(Cursor c) {
		id = c.getInt(0);
		externalId = c.getString(1);
		type = c.getInt(2);
		name = c.getString(3);
		description = c.getString(4);
		usageTerms = c.getString(5);
		String sF = c.getString(6);
		if (sF != null) {
			validFrom = MyUtil.dateFromString(sF);
		}
		String sU = c.getString(7);
		if (sU != null) {
			validUntil = MyUtil.dateFromString(sU);
		}
		maxSimRentals = c.getInt(8);
		prepaidDuration = c.getInt(9);
		prepaidPrice = c.getFloat(10);
		allowExtension = c.getInt(11) == 1;
	}

	/**
	 * The id is set by the caller from the element's child index.
	 */
	public void setId(int id) {
		this.id = id;
	}
}
