/*
 * Sends a GET to URL_REG with Util.mRegToken as the query_token parameter, and on ec 0 keeps the
 * reply's name field as mTel. A non-zero ec returns early, so mTel stays null after a failed
 * reply.
 */
package com.ixmera.taxi.pass.parser;

import com.ixmera.taxi.pass.utils.TaskBase;
import com.ixmera.taxi.pass.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class ParserGetTel extends TaskBase.Parser
{
    public String mTel;
    
    @Override
    public String getParam ()
    {
        StringBuffer sb = new StringBuffer ();
        sb.append ("?query_token=");
        // StringBuffer appends "null" for an unset token, giving "?query_token=null".
        sb.append (Util.mRegToken);
        return sb.toString ();
    }
    
    @Override
    public String getUrl ()
    {
        return Util.URL_REG;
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
        mTel = jb.optString ("name");
        return ec;
    }
    
    @Override
    public boolean isPost ()
    {
        return false;
    }
}
