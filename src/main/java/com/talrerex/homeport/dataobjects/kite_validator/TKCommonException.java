/*
 * Holds a service fault: parseFromXml reads the service's own code and message from a detail
 * element, and Validator then sets the SOAP fault code and reason.
 */
package com.talrerex.homeport.dataobjects.kite_validator;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TKCommonException{
	public String code="";
	public String message="";
	public String soapCode="";
	public String soapReason="";

	public void parseFromXml(Node n)
	{
		NodeList nlist=n.getChildNodes();
		if (nlist!=null && nlist.getLength()>0){
			String name;
			for (int i=0;i<nlist.getLength();i++){
				Node nn=nlist.item(i);
				name=nn.getNodeName();
				// Child names are compared whole, so a prefixed child such as x:Code matches
				// neither name, and the field keeps its empty default.
				if (name.equals("Code")){
					code=nn.getTextContent();
				} else if (name.equals("Message")){
					message=nn.getTextContent();
				}
			}
		}
	}
	
}
