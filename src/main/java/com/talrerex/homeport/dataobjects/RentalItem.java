/*
 * Holds one bike rental record and converts it between a reply XML element, ContentValues for the
 * database and a cursor row. parseFromXml fills fields from the child elements whose names carry
 * the given namespace prefix. getContentValues writes those fields under the names in COLUMNS, and
 * loadFromTable reads them back by position in that same order.
 */
package com.talrerex.homeport.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;

import com.talrerex.homeport.util.MyUtil;

import java.util.Date;

import org.w3c.dom.Node;

public class RentalItem implements IItem
{
	public int statusCode;	
	public String rentalID;
	public String startLocation;
	public String endLocation;
	public String businessRuleName;	
	public String statusDescription;
	public String bikeIdentifier;
	public String bikeTypeDescription;
	public String bikePassword;
	public String note;
	public Date startTime;
	public Date endTime;
	public float price;
	/**
	 * Set from the pageId argument of parseFromXml; getContentValues does not write it, so an item
	 * read back from the table keeps 0.
	 */
	int pageNum;
	/**
	 * Kept in the table as 1 or 0 and read back as true only for 1.
	 */
	boolean isEBike;
	public static final int SC_ACTIVE = 1;
	public static final int SC_CLOSED = 2;
	public static final int SC_TO_BE_SOLVED =3;
	/**
	 * loadFromTable reads cursor columns by index, so this order, with statusCode at 0 through
	 * isEBike at 13, must match the query's column list.
	 */
	public static final String[] COLUMNS = {"statusCode", "rentalID", "startLocation", "endLocation", "businessRuleName", "statusDescription", "bikeIdentifier", "bikeTypeDescription", "bikePassword", "note", "startTime", "endTime", "price", "isEBike" };
	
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
        	pageNum = pageId;
	
	        // Children with empty text are skipped, so their fields keep their earlier values.
	        for( int i = 0; i < n.getLength(); i++ ) {
	        	nn = n.item(i);
	        	content = nn.getTextContent();
	
	        	if (!content.isEmpty()) {
			    	// Names are matched as prefix plus local name; for IsEbike,
			    	// Boolean.parseBoolean gives true only for "true" in any letter case and false
			    	// for any other text.
			    	if (nn.getNodeName().equals(namespaceB + ":BikeIdentifier"))
			    		bikeIdentifier = content;
			    	else if (nn.getNodeName().equals(namespaceB + ":BikePassword"))
			    		bikePassword = content;
			    	else if (nn.getNodeName().equals(namespaceB + ":BikeTypeDescription"))
			    		bikeTypeDescription = content;
			    	else if (nn.getNodeName().equals(namespaceB + ":BusinessRuleName"))
			    		businessRuleName = content;
			    	else if (nn.getNodeName().equals(namespaceB + ":EndLocation"))
			    		endLocation = content;
			    	else if (nn.getNodeName().equals(namespaceB + ":EndTime"))
			    		endTime = MyUtil.dateFromString(content);
			    	else if (nn.getNodeName().equals(namespaceB + ":IsEbike"))
			    		isEBike = Boolean.parseBoolean(content);
			    	else if (nn.getNodeName().equals(namespaceB + ":Note"))
			    		note = nn.getTextContent();
			    	else if (nn.getNodeName().equals(namespaceB + ":Price")) {
			    		// A bad Price falls back to 0 and parsing goes on, whereas a bad
			    		// StatusCode throws, is caught below and makes the method return false.
			    		float p = 0;
			    		try {
			    			p = Float.parseFloat(content);
			    		} catch (Exception ex) {
			    			p = 0;
			    		}
			    		price = p;
			    	}
			    	else if (nn.getNodeName().equals(namespaceB + ":RentalID"))
			    		rentalID = content;
			    	else if (nn.getNodeName().equals(namespaceB + ":StartLocation"))
			    		startLocation = nn.getTextContent();
			    	else if (nn.getNodeName().equals(namespaceB + ":StartTime"))
			    		startTime = MyUtil.dateFromString(content);
			    	else if (nn.getNodeName().equals(namespaceB + ":StatusCode"))
			    		statusCode = Integer.parseInt(content);
			    	else if (nn.getNodeName().equals(namespaceB + ":StatusDescription"))
			    		statusDescription = content;
	        	}
	        }
        } catch (Exception ex) {
        	// Fields set before the failing element keep their values.
        	ex.printStackTrace();
        	result = false;
        }
        
        return result;
	}
	
	@Override
	public ContentValues getContentValues()
	{
		ContentValues c = new ContentValues();
		c.put("statusCode", statusCode);
		c.put("rentalID", rentalID);
		c.put("startLocation", startLocation);
		c.put("endLocation", endLocation);
		c.put("businessRuleName", businessRuleName);
		c.put("statusDescription", statusDescription);
		c.put("bikeIdentifier", bikeIdentifier);
		c.put("bikeTypeDescription", bikeTypeDescription);
		c.put("bikePassword", bikePassword);
		c.put("note", note);
		// Null dates leave their keys out of the values.
		if (startTime != null) {
			String d = MyUtil.stringFromDate(startTime);
			c.put("startTime", d);
		}
		if (endTime != null) {
			String d = MyUtil.stringFromDate(endTime);
			c.put("endTime", d);
		}
		c.put("price", price);
		// The flag is stored as integer 1 or 0.
		c.put("isEBike", isEBike ? 1 : 0);
		return c; 
	}
	
	@Override
	public void loadFromTable(Cursor cur)
	{
		statusCode = cur.getInt(0);
		rentalID = cur.getString(1);
		startLocation = cur.getString(2);
		endLocation = cur.getString(3);
		businessRuleName = cur.getString(4);
		statusDescription = cur.getString(5);
		bikeIdentifier = cur.getString(6);
		bikeTypeDescription = cur.getString(7);
		bikePassword = cur.getString(8);
		note = cur.getString(9);
		String s = cur.getString(10);
		if (s != null)
			startTime = MyUtil.dateFromString(s);
		String e = cur.getString(11);
		if (e != null)
			endTime = MyUtil.dateFromString(e);
		price = cur.getFloat(12);
		isEBike = (cur.getInt(13) == 1 ? true : false);
	}
	

}
