/*
 * Asks the server to delete one order with a POST whose JSON body holds the shared access token
 * and the order id. setInfo must run before getParam because getParam reads mOrder.mId, and the
 * reply's ec is returned as is, or 0 when the key is absent.
 */
package com.ixmera.taxi.pass.parser;

import com.ixmera.taxi.pass.obj.Order;
import com.ixmera.taxi.pass.utils.TaskBase;
import com.ixmera.taxi.pass.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class ParserDelOrder extends TaskBase.Parser
{
    public Order mOrder;
    
    public ParserDelOrder ()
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
            jb.put ("oid", mOrder.mId);
            return jb.toString ();
        }
        catch (Exception e)
        {
            // A null body results from any exception while building, including the
            // NullPointerException when setInfo was never called.
            return null;
        }
    }
    
    @Override
    public String getUrl ()
    {
        return Util.URL_DEL_ORDER;
    }
    
    @Override
    public int parserJson (String json) throws JSONException
    {
        JSONObject jb = new JSONObject (json);
        return jb.optInt ("ec");
    }
    
    @Override
    public boolean isPost ()
    {
        return true;
    }
}
