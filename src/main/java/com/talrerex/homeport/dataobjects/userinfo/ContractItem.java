/*
 * Holds one customer contract and converts it between three forms: a parsed XML response element,
 * a ContentValues row for insert, and a Cursor row read back. parseFromXml fills the public fields
 * from child elements whose names carry the caller's data-holder prefix. getContentValues turns
 * the fields into a row whose keys match COLUMNS, writing dates through MyUtil.stringFromDate and
 * autoRenew as 1 or 0. loadFromTable reads the fields back by position, so the cursor must have
 * been queried with COLUMNS in this order.
 */
package com.talrerex.homeport.dataobjects.userinfo;

import android.content.ContentValues;
import android.database.Cursor;

import com.talrerex.homeport.dataobjects.IItem;
import com.talrerex.homeport.util.MyUtil;

import java.io.Serializable;
import java.util.Date;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ContractItem implements IItem, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * loadFromTable reads this order by index, 0 to 8, so reordering the array without changing
     * those indexes puts values in the wrong fields. The table's own id column is not listed, so
     * index 0 is contractId.
     */
    public static final String[] COLUMNS = new String[] { "contractId", "validFrom", "validUntil", "businessRuleExtId",
            "businessRuleName", "status", "autoRenew", "timestamp", "voucherCode" };
    public String contractId;
    public Date validFrom;
    public Date validUntil;
    public String businessRuleExtId;
    public String businessRuleName;
    public String status;
    public boolean autoRenew;
    public String timestamp;
    public String voucherCode;

    @Override
    public boolean parseFromXml(Node node, int pageId, String namespaceB, String namespaceI, int fk)
    {

        try
        {
            // Every child node is visited, including whitespace text between elements. Such nodes
            // have non-empty text but are named #text, so they match no branch below and are
            // skipped.
            NodeList n = node.getChildNodes();
            for (int i = 0; i < n.getLength(); i++)
            {
                Node nn = n.item(i);
                String textContent = nn.getTextContent();
                // A child with empty text leaves its field unchanged: null for a fresh item, or
                // false for autoRenew.
                if (!textContent.isEmpty())
                {
                    // Names are matched as prefix plus local name. For example, with namespaceB
                    // "b" only an element written as b:ContractID matches, and the same element
                    // under another prefix is ignored.
                    if (nn.getNodeName().equals(namespaceB + ":ContractID"))
                    {
                        contractId = textContent;
                    }
                    else if (nn.getNodeName().equals(namespaceB + ":ValidFrom"))
                    {
                        validFrom = MyUtil.dateFromString(textContent);
                    }
                    else if (nn.getNodeName().equals(namespaceB + ":ValidUntil"))
                    {
                        validUntil = MyUtil.dateFromString(textContent);
                    }
                    else if (nn.getNodeName().equals(namespaceB + ":BusinessRuleExtID"))
                    {
                        businessRuleExtId = textContent;
                    }
                    else if (nn.getNodeName().equals(namespaceB + ":BusinessRuleName"))
                    {
                        businessRuleName = textContent;
                    }
                    else if (nn.getNodeName().equals(namespaceB + ":Status"))
                    {
                        status = textContent;
                    }
                    else if (nn.getNodeName().equals(namespaceB + ":AutoRenew"))
                    {
                        // Boolean.parseBoolean gives true only for "true" in any letter case; "1"
                        // or "yes" become false.
                        autoRenew = Boolean.parseBoolean(textContent);
                    }
                    else if (nn.getNodeName().equals(namespaceB + ":Timestamp"))
                    {
                        timestamp = textContent;
                    }
                    else if (nn.getNodeName().equals(namespaceB + ":VoucherCode"))
                    {
                        voucherCode = textContent;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any exception, such as a date string that MyUtil cannot parse, stops the loop.
            // Fields set before it keep their values and false is returned.
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public ContentValues getContentValues()
    {
        ContentValues c = new ContentValues();

        c.put("contractId", contractId);
        // A null date puts no key, so the inserted row holds NULL in that column, which
        // loadFromTable turns back into a null field.
        if (validFrom != null)
        {
            String d = MyUtil.stringFromDate(validFrom);
            c.put("validFrom", d);
        }
        if (validUntil != null)
        {
            String d = MyUtil.stringFromDate(validUntil);
            c.put("validUntil", d);
        }
        c.put("businessRuleExtId", businessRuleExtId);
        c.put("businessRuleName", businessRuleName);
        c.put("status", status);
        // Stored as 1 or 0 to fit the INTEGER autoRenew column; loadFromTable maps only 1 back to
        // true.
        c.put("autoRenew", (autoRenew ? 1 : 0));
        c.put("timestamp", timestamp);
        c.put("voucherCode", voucherCode);

        return c;
    }

    @Override
    public void loadFromTable(Cursor c)
    {
        contractId = c.getString(0);

        String sF = c.getString(1);
        // This null check mirrors getContentValues, which leaves a date column empty when its
        // field was null.
        if (sF != null)
        {
            validFrom = MyUtil.dateFromString(sF);
        }

        String sU = c.getString(2);
        if (sU != null)
        {
            validUntil = MyUtil.dateFromString(sU);
        }

        businessRuleExtId = c.getString(3);
        businessRuleName = c.getString(4);
        status = c.getString(5);
        autoRenew = c.getInt(6) == 1 ? true : false;
        timestamp = c.getString(7);
        voucherCode = c.getString(8);
    }

}
