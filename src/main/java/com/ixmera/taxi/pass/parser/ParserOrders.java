/*
 * Lists the user's orders with a GET on URL_ORDERS that carries only the access token. Each
 * element of the reply's "orders" array becomes a new Order, filled through the inherited
 * parserOrder and appended to mOrders in array order. mOrders is created once per instance and
 * never cleared, so parsing twice with one instance appends to the earlier results.
 */
package com.ixmera.taxi.pass.parser;

import com.ixmera.taxi.pass.obj.Order;
import com.ixmera.taxi.pass.utils.TaskBase;
import com.ixmera.taxi.pass.utils.Util;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParserOrders extends TaskBase.Parser
{
    public LinkedList<Order> mOrders;
    
    public ParserOrders ()
    {
        mOrders = new LinkedList<Order> ();
    }
    
    @Override
    public String getParam ()
    {
        StringBuffer sb = new StringBuffer ();
        sb.append ("?access_token=");
        sb.append (Util.mToken);
        return sb.toString ();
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
        
        // Unlike the opt calls, getJSONArray throws JSONException when "orders" is missing or not
        // an array, so a success reply without it fails the parse instead of giving an empty list.
        JSONArray orderArray = jb.getJSONArray ("orders");
        for (int i = 0; i < orderArray.length (); i++)
        {
            // A non-object element throws here, and orders added before it remain in mOrders.
            JSONObject orderObj = orderArray.getJSONObject (i);
            Order order = new Order ();
            parserOrder (order, orderObj);
            mOrders.add (order);
        }
        return ec;
    }
    
    @Override
    public boolean isPost ()
    {
        return false;
    }
    
}
