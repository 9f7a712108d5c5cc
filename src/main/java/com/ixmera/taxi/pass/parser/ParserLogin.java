/*
 * Logs in by POSTing name and passwd as a JSON body. On success it stores the returned access
 * token in Util.mToken, which the order parsers in this package read, and rebuilds the shared ad
 * list from the reply's "ad" array. An entry is kept only when its makePath call returns true, and
 * then a random starting index among the kept ads is chosen for AdDownTask to fetch first. setInfo
 * must run before getParam.
 */
package com.ixmera.taxi.pass.parser;

import com.ixmera.taxi.pass.obj.AD;
import com.ixmera.taxi.pass.utils.TaskBase;
import com.ixmera.taxi.pass.utils.Util;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParserLogin extends TaskBase.Parser
{
    public String mName;
    public String mPsw;
    
    public ParserLogin ()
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
        try
        {
            JSONObject jb = new JSONObject ();
            jb.put ("name", mName);
            jb.put ("passwd", mPsw);
            return jb.toString ();
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    @Override
    public String getUrl ()
    {
        return Util.URL_LOGIN;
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
        Util.mToken = jb.optString ("access_token");
        
        JSONArray adArray = jb.optJSONArray ("ad");
        // Without an "ad" array the login still succeeds, but Util.mAds and Util.mAdIndex keep
        // whatever an earlier login left in them.
        if (adArray == null)
        {
            return 0;
        }
        // The list is replaced rather than extended, so logging in again does not duplicate ads. A
        // non-object entry makes getJSONObject throw after the token has already been stored.
        Util.mAds = new ArrayList<AD> ();
        for (int i = 0; i < adArray.length (); i++)
        {
            JSONObject adObj = adArray.getJSONObject (i);
            AD ad = new AD ();
            ad.mUrl = adObj.optString ("url");
            ad.mGoal = adObj.optString ("dest");
            ad.setType (adObj.optString ("type"));
            if (ad.makePath ())
            {
                Util.mAds.add (ad);
            }
        }
        // nextInt never returns a negative value, and the modulo keeps the index inside the list;
        // with 3 kept ads the result is 0, 1 or 2. When no ad was kept, no index is picked and
        // mAdIndex keeps its earlier value.
        Random r = new Random (System.currentTimeMillis ());
        if (Util.mAds.size () > 0)
        {
            // pick a random ad to show first
            Util.mAdIndex = r.nextInt (49957) % Util.mAds.size ();
        }
        return 0;
    }
    
    @Override
    public boolean isPost ()
    {
        return true;
    }
}
