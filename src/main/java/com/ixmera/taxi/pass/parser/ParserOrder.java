/*
 * Fetches a single order with a GET on URL_ORDERS, with the order id as a path segment and the
 * access token as a query parameter. The constructor creates the Order, setInfo gives it its id,
 * and parserJson passes that same Order with the reply object to the inherited parserOrder, so the
 * caller reads the result from mOrder.
 */
package com.ixmera.taxi.pass.parser;

import com.ixmera.taxi.pass.obj.Order;
import com.ixmera.taxi.pass.utils.TaskBase;
import com.ixmera.taxi.pass.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class ParserOrder extends TaskBase.Parser
{
    public Order mOrder;
    
    public ParserOrder ()
    {
        mOrder = new Order ();
    }
    
    public void setInfo (int oid)
    {
        mOrder.mId = oid;
    }
    
    @Override
    public String getParam ()
    {
        StringBuffer sb = new StringBuffer ();
        sb.append ("/");
        // With id 57 and token "t" the parameter is "/57?access_token=t".
        sb.append (mOrder.mId);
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
        System.out.println ("-----------json=" + json);
        JSONObject jb = new JSONObject (json);
        int ec = jb.optInt ("ec");
        if (ec != 0)
        {
            return ec;
        }
        
        parserOrder (mOrder, jb);
        return ec;
    }
    
    @Override
    public boolean isPost ()
    {
        return false;
    }
    
}
