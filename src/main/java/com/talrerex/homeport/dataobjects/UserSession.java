/*
 * Authenticates a card number and PIN against the SOAP AuthenticateUser service and keeps the
 * returned user id and type, plus the submitted credentials, in a shared instance. login calls
 * loadFromServer, which escapes the credentials into the envelope, validates the reply and passes
 * it to parseFromXml. Only a positive user id counts as success, and then UserInfo is loaded for
 * that id. Negative constants separate I/O failure from rejected credentials, and 0 covers the
 * rest.
 */
package com.talrerex.homeport.dataobjects;

import com.talrerex.communicator.Communicator;
import com.talrerex.homeport.dataobjects.kite_validator.TKCommonException;
import com.talrerex.homeport.dataobjects.kite_validator.TKServiceException;
import com.talrerex.homeport.dataobjects.kite_validator.Validator;
import com.talrerex.homeport.util.MyUtil;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UserSession {
	
	private int userID;
	private int userType;
	private String CARD;
	private String PIN;
	private static UserSession instance;
	private static final String METHOD = "AuthenticateUser";
	
	private static final int USER_TYPE = 1; 
	private static final int CUSTOMER_TYPE = 2;

	public static final int ERR_IO_EXCEPTION = -20;
	public static final int ERR_INVALID_CREDENTIALS = -10;
	public static final int ERR_GENERIC = 0;
	
	
	/**
	 * Set true only by login after a positive result.
	 */
	public static boolean loggedIn = false;

	public static UserSession getInstance(){
		if(instance==null) instance = new UserSession();
		return instance;
	}
	/**
	 * -1 marks no authenticated user; CARD and PIN stay null until loadFromServer runs.
	 */
	public UserSession(){
		CARD = null;
		PIN= null;
		userID = -1;
		userType = -1;
	}
	
	/**
	 * The UserInfo fetch result is not checked, so loggedIn becomes true even when the profile
	 * request fails.
	 */
	public int login(String uid, String pin){
		int result = loadFromServer(uid, pin); 
		if(result > 0) {
			UserInfo u = UserInfo.getInstance();
			u.loadFromServer(userID, null);
			loggedIn = true;
		} 
		return result;
	}

	public int getUserID() {
		return userID;
	}
	public int getUserType() {
		return userType;
	}
	public String getCARD() {
		return CARD;
	}
	public String getPIN() {
		return PIN;
	}
	
	/**
	 * The prefix comes from the DataHolders attribute of AuthenticateUserResult. If the UserID or
	 * UserType element is absent, item(0) is null and reading its text throws, which
	 * loadFromServer reports as ERR_GENERIC. Empty text leaves the value at -1.
	 */
	public int parseFromXml(Document xml) {
		String namespace = "",
				content;
		int usertype = -1,
			userid = -1;

		NodeList nlist = xml.getElementsByTagName("AuthenticateUserResult");
		if(nlist != null && nlist.getLength()>0){
			NamedNodeMap nmap = nlist.item(0).getAttributes();
			for(int i=0; i < nmap.getLength(); i++){
				Node n = nmap.item(i);
				if(n.getTextContent().equals("http://services.example/ExternalServices_1_2_2/DataHolders")) namespace = n.getLocalName();
			}
		}
		
		nlist = xml.getElementsByTagName(namespace + ":UserID");
		content = nlist.item(0).getTextContent();
		if(nlist != null && nlist.getLength() > 0 && !content.isEmpty()) userid = Integer.parseInt(content);

		nlist = xml.getElementsByTagName(namespace + ":UserType");
		content = nlist.item(0).getTextContent();
		if(nlist != null && nlist.getLength() > 0 && !content.isEmpty()) usertype = Integer.parseInt(content);

		userID = userid;
		userType  = usertype;
		return userid;
	}

	// escapes XML special characters so user input can't alter the request structure
	private static String escapeXml(String s) {
		if(s == null) return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	public int loadFromServer(String uid, String pin) {
			// The credentials are stored before the request, so they remain set even when
			// authentication fails.
			CARD = uid;
			PIN = pin;
			String LANG = MyUtil.getLanguageCode();
		String request = 
			"<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\" xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" xmlns:ext=\"http://services.example/ExternalServices_1_2_2\">"+
				"  <s:Header>"+" <a:Action s:mustUnderstand=\"1\">http://services.example/ExternalServices_1_2_2/IExternalAPI_122/"+METHOD+"</a:Action>"+
				" <a:To s:mustUnderstand=\"1\" u:Id=\"_1\">https://demo.services.example/Services/ExternalService/ExternalAPI_122.svc</a:To>"+
				"<a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address>"+
				"</a:ReplyTo></s:Header>"+
			"   <s:Body>"+
			"      <ext:"+METHOD+"><ext:cardPrintedNumber>"+escapeXml(uid)+"</ext:cardPrintedNumber><ext:pin>"+escapeXml(pin)+"</ext:pin><ext:lang>" + LANG + "</ext:lang></ext:"+METHOD+">"+
			"   </s:Body></s:Envelope>";
		
		try {
			Document responseXml = Communicator.getInstance(null).doRequest(request);
			TKCommonException tkEx = Validator.validate(responseXml);
			if(tkEx == null){
				return parseFromXml(responseXml);
			} else {
				//TODO process exceptions
				String TAG = getClass().getSimpleName(); 
				// Only a TKServiceException maps to ERR_INVALID_CREDENTIALS; other validation
				// errors fall through to ERR_GENERIC.
				if(tkEx instanceof TKServiceException){
					TKServiceException e = (TKServiceException)tkEx;
					return ERR_INVALID_CREDENTIALS;
				}
			}
		} catch (IOException e) {
			// Any other exception, including a parse failure in parseFromXml, is printed and ends
			// at ERR_GENERIC.
			return ERR_IO_EXCEPTION;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ERR_GENERIC;
	}

}
