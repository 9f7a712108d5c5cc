/*
 * Creates an order by POSTing a JSON body built from the Order given to setInfo: addresses, phone
 * number, remark and one packed option integer. On ec 0, the same Order and the reply go to the
 * inherited parserOrder. The order is then inserted at the front of the shared Util.mOrders, so
 * the newest order comes first.
 */
package com.ixmera.taxi.pass.parser;

import com.ixmera.taxi.pass.obj.Order;
import com.ixmera.taxi.pass.utils.TaskBase;
import com.ixmera.taxi.pass.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class ParserSendOrder extends TaskBase.Parser
{
    public Order mOrder;
    
    public ParserSendOrder ()
    {
    }
    
    public void setInfo (Order order)
    {
        mOrder = order;
    }
    
    @Override
    public String getParam ()
    {
        try
        {
            JSONObject jb = new JSONObject ();
            jb.put ("access_token", Util.mToken);
            jb.put ("from", mOrder.mAddrStart);
            jb.put ("to", mOrder.mAddrEnd);
            jb.put ("pass", mOrder.mAddrPass);
            jb.put ("phonenum", mOrder.mTel);
            jb.put ("remark", mOrder.mOther);
            // pack tunnel, price and area into one bit field
            int option = 0;
            // Tunnel starts at bit 1, price at bit 4 and area at bit 11, and bit 0 stays clear;
            // tunnel 1, price 2 and area 1 give 2 | 32 | 2048 = 2082. Tunnel must stay below 8 and
            // price below 128, or their bits run into the next field.
            option |= (mOrder.mTunnel << 1);
            option |= (mOrder.mPrice << 4);
            option |= (mOrder.mArea << 11);
            jb.put ("option", option);
            return jb.toString ();
        }
        catch (Exception e)
        {
            // Null results from any exception while building, such as mOrder not yet set.
            return null;
        }
    }
    
    @Override
    public String getUrl ()
    {
        return Util.URL_ORDERS;
    }
    
    @Override
    public int parserJson (String json) throws JSONException
    {
        JSONObject jb = new JSONObject (json);
        int ec = jb.optInt ("ec");
        if (ec != 0)
        {
            return ec;
        }
        
        parserOrder (mOrder, jb);
        Util.mOrders.add (0, mOrder);
        return ec;
    }
    
    @Override
    public boolean isPost ()
    {
        return true;
    }
}
