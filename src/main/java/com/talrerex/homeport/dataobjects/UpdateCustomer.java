/*
 * Sends one SOAP request that sets the logged-in customer's e-bike motor power and reports whether
 * the service accepted it. update builds the envelope, sends it through Communicator and passes
 * the response to Validator, which returns an exception object when the service rejected the call.
 * A rejection goes to handleException, which sorts it by subtype. The class is used through the
 * single instance returned by getInstance.
 */
package com.talrerex.homeport.dataobjects;

import android.os.AsyncTask;

import com.talrerex.communicator.Communicator;
import com.talrerex.homeport.dataobjects.kite_validator.TKCommonException;
import com.talrerex.homeport.dataobjects.kite_validator.TKConcurrencyException;
import com.talrerex.homeport.dataobjects.kite_validator.TKNotFoundException;
import com.talrerex.homeport.dataobjects.kite_validator.TKValidationException;
import com.talrerex.homeport.dataobjects.kite_validator.Validator;
import com.talrerex.homeport.util.MyUtil;

import org.w3c.dom.Document;

public class UpdateCustomer
{
    private static UpdateCustomer instance;

    public static boolean uploadLock = false;

    private static final String METHOD = "UpdateCustomerMotorPower";

	/**
	 * Created on the first call and reused afterwards.
	 */
	public static UpdateCustomer getInstance() {
        if (instance == null)
            instance = new UpdateCustomer();
        return instance;
    }

    /**
     * Prevents constructor from outside world
     */
    private UpdateCustomer() { }

    /**
     * Sends the request once and returns true only when the server accepted it; the task
     * parameter is never checked, so cancellation has no effect.
     */
    public boolean update(byte eBikePower, AsyncTask task)
    {
        // The language code is placed in the ext:lang element of the request body.
        String LANG = MyUtil.getLanguageCode();

        // The customer ID comes from UserSession and the power byte is printed in decimal, so a
        // value of 3 produces <ext:eBikeMotorPower>3</ext:eBikeMotorPower>; a byte can only carry
        // values from -128 to 127.
        String request =
                "<?xml version=\"1.0\"?>"+
                        "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\" xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" xmlns:ext=\"http://api.example/ExternalServices_1_2_2\">"+
                        "  <s:Header>"+
                        " <a:Action s:mustUnderstand=\"1\">http://api.example/ExternalServices_1_2_2/IExternalAPI_122/"+METHOD+"</a:Action> <a:To s:mustUnderstand=\"1\" u:Id=\"_1\">https://demo.api.example/Services/ExternalService/ExternalAPI_122.svc</a:To>"+
                        "<a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo>"+
                        "</s:Header>"+
                        "<s:Body>"+
                        "<ext:UpdateCustomerMotorPower>"+
                        "<ext:customerID>"+UserSession.getInstance().getUserID()+"</ext:customerID>"+
                        "<ext:eBikeMotorPower>"+eBikePower+"</ext:eBikeMotorPower>"+
                        "<ext:lang>"+LANG+"</ext:lang>" +
                        " </ext:UpdateCustomerMotorPower>"+
                        "</s:Body>"+
                        "</s:Envelope>";
        // A server error or a network or parse failure returns false.
        try {
            Document responseXml = Communicator.getInstance(null).doRequest(request);
            // A null result means the response carried no service error, which is the only case
            // that returns true.
            TKCommonException tkEx = Validator.validate(responseXml);
            if (tkEx != null) {
                handleException(tkEx);
                return false;
            }
            return true;
        }
        catch (Exception ex){
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Sorts the rejection into not-found, validation or concurrency subtypes by instanceof checks.
     */
    private void handleException(TKCommonException tkEx) {
        String className = getClass().getSimpleName();
        if (tkEx instanceof TKNotFoundException) {
            TKNotFoundException e = (TKNotFoundException)tkEx;

        }
        else if (tkEx instanceof TKValidationException) {

            TKValidationException e = (TKValidationException)tkEx;

        }
        else if (tkEx instanceof TKConcurrencyException) {

            TKConcurrencyException e = (TKConcurrencyException)tkEx;

        }
    }
}
