/*
 * Posts to URL_REG with no parameter from getParam and returns the reply's ec, or 0 when that key
 * is absent.
 */
package com.ixmera.taxi.pass.parser;

import com.ixmera.taxi.pass.utils.TaskBase;
import com.ixmera.taxi.pass.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class ParserReg extends TaskBase.Parser
{
    public String mName;
    public String mPsw;
    
    public ParserReg ()
    {
    }
    
    public void setInfo (String name, String psw)
    {
        mName = name;
        mPsw = psw;
    }
    
    @Override
    public String getParam ()
    {
        return null;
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
        return jb.optInt ("ec");
    }
    
    @Override
    public boolean isPost ()
    {
        return true;
    }
}
