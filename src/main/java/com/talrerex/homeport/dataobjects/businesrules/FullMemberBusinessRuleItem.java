/*
 * Full-membership rule with credit, period and contract-length fields in addition to the common
 * ones. parseFromXml fills the fields from prefixed child elements and passes the PriceIntervals
 * subtree to the shared PriceIntervalList under the item's fkID. getContentValues and
 * loadFromTable convert the item to and from a row by position in COLUMNS.
 */
package com.talrerex.homeport.dataobjects.businesrules;

import android.content.ContentValues;
import android.database.Cursor;

import com.talrerex.homeport.dataobjects.IItem;
import com.talrerex.homeport.util.MyUtil;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FullMemberBusinessRuleItem extends BusinessRuleItem implements IItem {
	private static final int PERIOD_TYPE_NONE = 1;
	private static final int PERIOD_TYPE_SINGLE_CHARGE = 2;
	private static final int PERIOD_TYPE_DAY = 3;
	private static final int PERIOD_TYPE_MONTH = 4;
	private static final int PERIOD_TYPE_YEAR = 5;

	private static final int DEF_CONTRACT_LEN_TYPE_NONE = 1;
	private static final int DEF_CONTRACT_LEN_TYPE_HOURS = 2;
	private static final int DEF_CONTRACT_LEN_TYPE_CAL_DAYS = 3;
	private static final int DEF_CONTRACT_LEN_TYPE_CAL_MONTH = 4;
	private static final int DEF_CONTRACT_LEN_TYPE_CAL_YEAR = 5;
	private static final int DEF_CONTRACT_LEN_TYPE_END_CAL_MONTH = 6;
	private static final int DEF_CONTRACT_LEN_TYPE_END_CAL_YEAR = 7;
	private static final int DEF_CONTRACT_LEN_TYPE_24H_DAYS = 8;

	/**
	 * Row id, set through setId from the element's child index.
	 */
	public int id;
	public int maxSimRentals;
	public float minCredit;
	public int periodType;
	public int defaultContractLengthType;
	/**
	 * These are shorts, so Short.parseShort throws on values above 32767, such as "40000", and
	 * parsing ends with false.
	 */
	public short periodLength;
	public short defaultContractLength;
	public float periodFee;
	public float bonus;
	public float defaultInitialCreditPayment;

	/**
	 * Seventeen columns, whose index order must match getContentValues and loadFromTable. For
	 * example, index 11 is periodLength and index 13 is defaultContractLength.
	 */
	public static final String[] COLUMNS = new String[] { "id", "externalId", "type", "name", "description", "usageTerms", "validFrom", "validUntil",
			"maxSimRentals", "minCredit", "periodType", "periodLength", "defaultContractLengthType", "defaultContractLength", "periodFee", "bonus",
			"defaultInitialCreditPayment" };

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
					// Float.parseFloat accepts "12.5" but throws on a comma decimal such as
					// "12,5".
					if (nn.getNodeName().equals(namespaceB + ":MinCredit")) {
						minCredit = Float.parseFloat(temp);
						continue;
					}
					if (nn.getNodeName().equals(namespaceB + ":PeriodType")) {
						periodType = Integer.parseInt(temp);
						continue;
					}
					if (nn.getNodeName().equals(namespaceB + ":PeriodLength")) {
						periodLength = Short.parseShort(temp);
						continue;
					}
					if (nn.getNodeName().equals(namespaceB + ":DefaultContractLengthType")) {
						defaultContractLengthType = Integer.parseInt(temp);
						continue;
					}
					if (nn.getNodeName().equals(namespaceB + ":DefaultContractLength")) {
						defaultContractLength = Short.parseShort(temp);
						continue;
					}
					if (nn.getNodeName().equals(namespaceB + ":PeriodFee")) {
						periodFee = Float.parseFloat(temp);
						continue;
					}
					if (nn.getNodeName().equals(namespaceB + ":Bonus")) {
						bonus = Float.parseFloat(temp);
						continue;
					}
					if (nn.getNodeName().equals(namespaceB + ":DefaultInitialCreditPayment")) {
						defaultInitialCreditPayment = Float.parseFloat(temp);
						continue;
					}
					if (nn.getNodeName().equals(namespaceB + ":PriceIntervals")) {
						// The intervals go into the shared list keyed by fkID, not into a field of
						// this item.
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
		c.put(COLUMNS[9], minCredit);
		c.put(COLUMNS[10], periodType);
		c.put(COLUMNS[11], periodLength);
		c.put(COLUMNS[12], defaultContractLengthType);
		c.put(COLUMNS[13], defaultContractLength);
		c.put(COLUMNS[14], periodFee);
		c.put(COLUMNS[15], bonus);
		c.put(COLUMNS[16], defaultInitialCreditPayment);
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
		minCredit = c.getFloat(9);
		periodType = c.getInt(10);
		periodLength = c.getShort(11);
		defaultContractLengthType = c.getInt(12);
		defaultContractLength = c.getShort(13);
		periodFee = c.getFloat(14);
		bonus = c.getFloat(15);
		defaultInitialCreditPayment = c.getFloat(16);
	}

	public void setId(int id) {
		this.id = id;
	}
}
