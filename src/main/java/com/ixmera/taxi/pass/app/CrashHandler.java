package com.ixmera.taxi.pass.app;

import android.content.Context;

import com.ixmera.taxi.pass.utils.Util;

import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Writes the stack trace of an uncaught exception to a file in Util.PATH_ERRORS, then hands the
 * exception on to the handler that was the default before init.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler mInstance = new CrashHandler();

	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return mInstance;
	}

	public void init(Context context) {
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// A second init keeps the first previous handler, so the exception is not handed to itself.
		if (handler != this) {
			mDefaultHandler = handler;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			if (Util.openOrCreateDir(Util.PATH_ERRORS)) {
				PrintStream ps = new PrintStream(new FileOutputStream(Util.PATH_ERRORS + "/crash_" + System.currentTimeMillis() + ".txt"));
				ex.printStackTrace(ps);
				ps.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
