/*
 * Holds one account activity entry and converts it between a reply XML element, ContentValues for
 * insertion and a database cursor row, folding bonus amounts and balances into the plain totals.
 */
package com.talrerex.homeport.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;

import com.talrerex.homeport.util.MyUtil;

import java.util.Date;

import org.w3c.dom.Node;

public class CustomerAccountActivitiesItem implements IItem
{
	public String accountActivityID;
	public Date recordTime;
	public String activityType;
	public float amount;
	public float balance;
	public String externalId;
	
	public static final String[] COLUMNS = {"accountActivityID", 
											"recordTime", 
											"activityType", 
											"amount", 
											"balance", 
											"externalId" };
	
	@Override
	public boolean parseFromXml(Node node, int pageId, String namespaceB, String namespaceI, int fk)
	{
		boolean result;
        org.w3c.dom.NodeList n;
        org.w3c.dom.Node nn;
        String content;
    	result = true;
        try {
        	n = node.getChildNodes();
	
        	// Reset before the loop because both totals are built by adding: amount is Amount plus
        	// BonusAmount and balance is Balance plus BonusBalance, so Amount 5.0 with BonusAmount
        	// 1.5 gives 6.5.
        	amount = 0;
        	balance = 0;
        	
	        for( int i = 0; i < n.getLength(); i++ ) {
	        	nn = n.item(i);
	        	content = nn.getTextContent();
	
	        	// Children with empty text are skipped, so their fields keep their earlier values,
	        	// which is null for a new item.
	        	if (!content.isEmpty()) {
			    	if (nn.getNodeName().equals(namespaceB + ":AccountActivityID"))
			    		accountActivityID = content; 
			    	else if (nn.getNodeName().equals(namespaceB + ":RecordTime"))
			    		recordTime = MyUtil.dateFromString(content);
			    	else if (nn.getNodeName().equals(namespaceB + ":ActivityType"))
			    		activityType = content;
			    	else if (nn.getNodeName().equals(namespaceB + ":Amount"))
			    		amount += Float.parseFloat(content);
			    	else if (nn.getNodeName().equals(namespaceB + ":BonusAmount"))
			    		amount += Float.parseFloat(content);
			    	else if (nn.getNodeName().equals(namespaceB + ":Balance"))
			    		balance += Float.parseFloat(content);
			    	else if (nn.getNodeName().equals(namespaceB + ":BonusBalance"))
			    		balance += Float.parseFloat(content);
			    	else if (nn.getNodeName().equals(namespaceB + ":ExternalID"))
			    		externalId = content;
	        	}
	        }
        } catch (Exception ex) {
        	// A bad number or date stops parsing here; fields read before the failure are kept,
        	// and false is returned.
        	ex.printStackTrace();
        	result = false;
        }
        
        return result;
	}
	
	@Override
	public ContentValues getContentValues()
	{
		ContentValues c = new ContentValues();
		c.put("accountActivityID", accountActivityID);
		// The recordTime key is left out entirely when there is no date.
		if (recordTime != null) {
			String d = MyUtil.stringFromDate(recordTime);
			c.put("recordTime", d);
		}
		c.put("activityType", activityType);
		c.put("amount", amount);
		c.put("balance", balance);
		c.put("externalId", externalId);
		return c; 
	}
	
	@Override
	public void loadFromTable(Cursor c)
	{
		// Reads by position, so the cursor's columns must come in COLUMNS order, the order the
		// list class requests them in.
		accountActivityID = c.getString(0);
		String s = c.getString(1);
		if (s != null)
			recordTime = MyUtil.dateFromString(s);
		activityType = c.getString(2);
		amount = c.getFloat(3);
		balance = c.getFloat(4);
		externalId = c.getString(5);
	}
	

}
