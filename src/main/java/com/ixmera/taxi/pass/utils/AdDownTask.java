/*
 * Downloads ad files in the background, each to its ad's mPath. start launches one thread that
 * first fetches the ad at Util.mAdIndex; when that load returns true, it posts HD_ID_AD_DOWN_OVER
 * to the handler after 200 ms. The thread then walks the whole list fetching the rest. stop clears
 * the volatile mIsRun flag, which both the copy loop and the list loop check, so a transfer in
 * progress ends at its next read and its temporary file is deleted.
 */
package com.ixmera.taxi.pass.utils;

import android.content.Context;
import android.os.Handler;

import com.ixmera.taxi.pass.obj.AD;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

public class AdDownTask
{
    private ArrayList<AD> mAds;
    private Handler mHandler;
    private Context mContext;
    private int mDownIndex;
    /**
     * Reused for every copy, all of which run on the single download thread.
     */
    private byte[] buf = new byte[4096];
    private volatile boolean mIsRun;
    
    public AdDownTask (ArrayList<AD> ads, Handler handler, Context c)
    {
        mAds = ads;
        mHandler = handler;
        mContext = c;
    }
    
    public void start ()
    {
        // With a null or empty list no thread starts, so the handler never gets the download
        // message.
        if (mAds == null || mAds.size () == 0)
        {
            return;
        }
        mDownIndex = 0;
        // The flag is set before the thread starts so that its loops see true from the beginning.
        mIsRun = true;
        DownThread t = new DownThread ();
        t.start ();
    }
    
    public void stop ()
    {
        mIsRun = false;
    }
    
    /**
     * Returns false when the target file already exists, when no connection can be opened, or on
     * an IOException. Returns true once a transfer ran, whether the file was kept (HTTP 200),
     * discarded (any other code) or dropped because stop was called. Writing to the ".bak" file
     * keeps a partial download from ever appearing under the final path.
     */
    private boolean load (Context c, String url, String filepath)
    {
        File f = new File (filepath);
        File tmpFile = new File (filepath + ".bak");
        if (f.exists ())
        {
            return false;
        }
        String path = f.getParent ();
        Util.openOrCreateDir (path);
        
        // download into a temporary file and rename it once complete
        try
        {
            HttpURLConnection conn = new Http ().getHttpURLConnection (c, url, null);
            if (conn == null)
            {
                return false;
            }
            InputStream is = conn.getInputStream ();
            OutputStream os = new FileOutputStream (tmpFile);
            int k = -1;
            while (mIsRun)
            {
                k = is.read (buf);
                if (k == -1)
                {
                    break;
                }
                os.write (buf, 0, k);
            }
            os.flush ();
            os.close ();
            // The response code is read only after the body has been copied, and only 200 turns
            // the temporary file into the target; any other code throws nothing and deletes it.
            int code = conn.getResponseCode ();
            conn.disconnect ();
            if (!mIsRun)
            {
                tmpFile.delete ();
                return true;
            }
            if (HttpURLConnection.HTTP_OK == code)
            {
                tmpFile.renameTo (f);
            }
            else
            {
                tmpFile.delete ();
            }
            return true;
        }
        catch (IOException e)
        {
            tmpFile.delete ();
            return false;
        }
    }
    
    private class DownThread extends Thread
    {
        @Override
        public void run ()
        {
            // A negative mAdIndex skips the first fetch; otherwise it must lie inside mAds, or get
            // throws and the thread ends.
            if (Util.mAdIndex >= 0)
            {
                AD ad = mAds.get (Util.mAdIndex);
                if (load (mContext, ad.mUrl, ad.mPath))
                {
                    mHandler.sendEmptyMessageDelayed (Util.HD_ID_AD_DOWN_OVER, 200);
                }
            }
            mDownIndex = 0;
            while (mIsRun)
            {
                if (mDownIndex >= mAds.size ())
                {
                    break;
                }
                AD ad = mAds.get (mDownIndex);
                mDownIndex++;
                // Entries with a null URL or one shorter than 6 characters are skipped. The first
                // ad comes up again here, but load returns at once if its file was saved.
                if (ad != null && ad.mUrl != null && ad.mUrl.length () >= 6)
                {
                    load (mContext, ad.mUrl, ad.mPath);
                }
            }
        }
    }
    
}
