/*
 * Holds one language entry, a code and a backend-support flag, filled from an XML node or a
 * database row and turned into ContentValues for storage.
 */
package com.talrerex.homeport.dataobjects.tiles;

import android.content.ContentValues;
import android.database.Cursor;

import com.talrerex.homeport.dataobjects.IItem;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LanguageItem implements IItem{
	public String code;
	public boolean isBackendSupported;
	public static final String[] COLUMNS = new String[]{"code", "isBackendSupported"};
	/**
	 * Reads prefix:Code and prefix:IsBackendSupported children and skips empty ones, so fields
	 * keep earlier values. parseBoolean is true only for "true" in any case, so "1" gives false.
	 * Returns false only when an exception was caught.
	 */
	@Override
	public boolean parseFromXml(Node node,int pageId,String namespaceB,String namespaceI, int fk){
		String content;
		boolean isOk = false;
		try{
			NodeList n = node.getChildNodes();
			Node nn;
			for(int i=0;i<n.getLength();i++){
				nn = n.item(i);
				content = nn.getTextContent();
				if(!content.isEmpty()){
					if(nn.getNodeName().equals(namespaceB + ":Code")){
						this.code = content;						
					}else if(nn.getNodeName().equals(namespaceB + ":IsBackendSupported")){
						this.isBackendSupported = Boolean.parseBoolean(content);						
					}
				}
				
			}
			isOk = true;
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return isOk;		
	}
	@Override
	public ContentValues getContentValues() {
		ContentValues c = new ContentValues();
		c.put("code", code);
		// Stored as 1 or 0; loadFromTable reads column 0 as code and column 1 as the flag, so
		// queries must select COLUMNS in this order.
		c.put("isBackendSupported", isBackendSupported ? 1 : 0);
		return c;
	}
	@Override
	   public void loadFromTable(Cursor c){
		code = c.getString(0);
		isBackendSupported = c.getInt(1) == 1;
	}
}
