/*
 * Static logging state: PATH_SDCARD is computed once at class load from the external storage
 * directory with "/ztaxi/pass/" appended, and stop closes the shared writer and clears it.
 */
package com.ixmera.taxi.pass.utils;

import android.os.Environment;

import java.io.FileWriter;
import java.util.Calendar;

public class Log
{
    public static String PATH_SDCARD = Environment.getExternalStorageDirectory ().getAbsolutePath () + "/ztaxi/pass/";
    private static int mDay;
    private static Calendar mCalendar = Calendar.getInstance ();
    private static FileWriter mWriter;
    
    public static void stop ()
    {
        try
        {
            // Any close failure, including a null writer, is swallowed, so stop can be called any
            // number of times.
            mWriter.close ();
        }
        catch (Exception e)
        {
        }
        mWriter = null;
    }
    
    public static void log (String msg)
    {
    }
    
}
