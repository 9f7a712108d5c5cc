/*
 * Builds the version-check request and reads its reply. getParam puts the installed package's
 * version code after a slash, and the request goes out as a GET to URL_CHECK_VER. On success,
 * parserJson keeps status and desc on the instance and writes the reply's url and regphone values
 * into shared Util fields.
 */
package com.ixmera.taxi.pass.parser;

import android.content.pm.PackageInfo;

import com.ixmera.taxi.pass.utils.TaskBase;
import com.ixmera.taxi.pass.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class ParserCheckVer extends TaskBase.Parser
{
    public int mStatus;
    public String mDesc;
    
    public ParserCheckVer ()
    {
    }
    
    @Override
    public String getParam ()
    {
        StringBuffer sb = new StringBuffer ();
        sb.append ('/');
        try
        {
            // If the package lookup throws, the exception is swallowed and the parameter is just
            // "/", so the request still goes out without a version code; version code 12 gives
            // "/12".
            PackageInfo pi = Util.mContext.getPackageManager ().getPackageInfo (Util.mPkg, 0);
            sb.append (pi.versionCode);
        }
        catch (Exception e)
        {
        }
        return sb.toString ();
    }
    
    @Override
    public String getUrl ()
    {
        return Util.URL_CHECK_VER;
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
        // Only reached when ec is 0; a non-zero ec returns early and leaves mStatus, mDesc and
        // both Util fields untouched, and missing keys read as 0 or "".
        mStatus = jb.optInt ("status");
        mDesc = jb.optString ("desc");
        Util.mVerUrl = jb.optString ("url");
        Util.mSmsNo = jb.optString ("regphone");
        return ec;
    }
    
    @Override
    public boolean isPost ()
    {
        return false;
    }
}
