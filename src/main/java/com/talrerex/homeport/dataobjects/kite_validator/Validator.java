/*
 * Turns a SOAP 1.2 response into a TKCommonException when it carries a Fault, or null when it does
 * not. validate first finds the prefix bound to the SOAP envelope namespace on the root element,
 * then looks up the prefixed Fault element. It reads that element's Code, Reason and Detail
 * children through the three helpers. processDetail chooses the exception type from the detail
 * element's name and lets the object parse itself. The SOAP code and reason are set on the result
 * after that.
 */
package com.talrerex.homeport.dataobjects.kite_validator;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Validator {


    /**
     * Returns null when the root element's name lacks "Envelope" or no Fault is found. Otherwise
     * the result carries soapReason ("" when there is no Reason) and soapCode (null when there is
     * no Code child). If no root attribute holds the envelope namespace, the prefix stays empty
     * and the lookup is for ":Fault".
     */
    public static TKCommonException validate(Document xml) {
        Node elm = xml.getDocumentElement();
        if (elm.getNodeName().indexOf("Envelope") > -1) {
            NamedNodeMap nmap = elm.getAttributes();
            String namespace = "";
            int i;
            for (i = 0; i < nmap.getLength(); i++) {
                Node n = nmap.item(i);
                // The namespace is matched by attribute value, and the attribute's local name (s
                // for xmlns:s under namespace-aware parsing) becomes the prefix for every later
                // element-name comparison.
                if (n.getTextContent().equals("http://www.w3.org/2003/05/soap-envelope")) {
                    namespace = n.getLocalName();
                    break;
                }
            }

            // Lookup is by qualified name, so the Fault must use the prefix declared on the root;
            // only the first match is read.
            NodeList nlist = xml.getElementsByTagName(namespace + ":Fault");


            if (nlist != null && nlist.getLength() > 0) {
                NodeList l = nlist.item(0).getChildNodes();
                String name;
                Node n;
                String soapCode = null;
                String soapReason = "";
                TKCommonException e = null;
                boolean detail = false;
                // A repeated Code, Reason or Detail child overwrites the value taken from an
                // earlier one.
                for (i = 0; i < l.getLength(); i++) {
                    n = l.item(i);
                    name = n.getNodeName();
                    if (name.equals(namespace + ":Reason")) {
                        soapReason = processReason(n, namespace);
                    } else if (name.equals(namespace + ":Code")) {
                        soapCode = processCode(n, namespace);
                    } else if (name.equals(namespace + ":Detail")) {
                        detail = true;
                        e = processDetail(n);
                    }
                }
                // A Fault without Detail still yields a plain exception so the caller sees the
                // SOAP code and reason.
                // processDetail returns null for a Detail element without an element child; that
                // fault too yields a plain exception.
                if (!detail || e == null) e = new TKCommonException();
                if (e != null) {
                    e.soapCode = soapCode;
                    e.soapReason = soapReason;
                }

                return e;
            } else return null;
        } else return null;
    }

    /**
     * Returns the text of the last direct prefixed Text child of Reason, or "" when there is none;
     * with several Text elements only the last one counts.
     */
    private static String processReason(Node n, String namespace) {
        NodeList nlist = n.getChildNodes();
        String ret = "";
        for (int i = 0; i < nlist.getLength(); i++) {
            Node nn = nlist.item(i);
            if (nn.getNodeName().equals(namespace + ":Text")) {
                ret = nn.getTextContent();
            }
        }
        return ret;
    }

    /**
     * Same scan as processReason, but for Value children of Code, so a Value nested inside a
     * Subcode is not read.
     */
    private static String processCode(Node n, String namespace) {
        NodeList nlist = n.getChildNodes();
        String ret = "";
        for (int i = 0; i < nlist.getLength(); i++) {
            Node nn = nlist.item(i);
            if (nn.getNodeName().equals(namespace + ":Value")) {
                ret = nn.getTextContent();
            }
        }
        return ret;
    }

    /**
     * The element name is compared with no prefix, and unknown names fall back to the base class,
     * so any element child gives a non-null result. For example, a child named
     * x:TKServiceException matches no case and becomes a plain TKCommonException.
     */
    private static TKCommonException processDetail(Node n) {
        NodeList nlist = n.getChildNodes();
        TKCommonException e = null;
        Node nn;
        String name;
        // only the first element child of the detail element is evaluated
        for (int i = 0; i < nlist.getLength(); i++) {
            nn = nlist.item(i);
            // Text and comment nodes, such as whitespace between tags, are skipped so they cannot
            // count as the first child.
            if (nn.getNodeType() != Node.ELEMENT_NODE) continue;
            name = nn.getNodeName();
            if (name.equals("TKNotFoundException")) {
                e = new TKNotFoundException();
                e.parseFromXml(nn);
            } else if (name.equals("TKServiceException")) {
                e = new TKServiceException();
                e.parseFromXml(nn);
            } else if (name.equals("TKValidationException")) {
                e = new TKValidationException();
                e.parseFromXml(nn);
            } else if (name.equals("TKConcurrencyException")) {
                e = new TKConcurrencyException();
                e.parseFromXml(nn);
            } else {
                // defaultni obecna chyba
                e = new TKCommonException();
                e.parseFromXml(nn);
            }
            // The break runs after the first element child, whatever its name.
            break;
        }
        return e;
    }
}
