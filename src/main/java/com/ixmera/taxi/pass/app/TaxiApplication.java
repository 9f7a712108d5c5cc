/*
 * Sets up process-wide state at startup: installs the crash handler, loads settings, and fills
 * Util's static context, package name and an empty order list that the adapters read.
 */
package com.ixmera.taxi.pass.app;

import android.app.Application;

import com.ixmera.taxi.pass.MyPreference;
import com.ixmera.taxi.pass.obj.Order;
import com.ixmera.taxi.pass.utils.Util;

import java.util.LinkedList;

public class TaxiApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		CrashHandler.getInstance().init(getApplicationContext());
		MyPreference.initSetting(getApplicationContext());

		Util.mContext = getApplicationContext();
		Util.mPkg = Util.mContext.getPackageName();
		Util.mOrders = new LinkedList<Order>();
	}

}
