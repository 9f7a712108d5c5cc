package com.ixmera.taxi.pass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixmera.taxi.pass.utils.Util;
import com.ixmera.taxi.stub.BackendStub;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the back-end stand-in on a free loopback port and points the app's server setting at it.
 * Util's and MyPreference's statics outlive a test in this JVM, so they are reset first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final String PHONE = "61234567";
	protected static final String PSW = "secret";

	protected BackendStub mStub;
	protected Context mApp;

	@Before
	public void setUpApp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		setStatic(MyPreference.class, "mSetting", null);
		MyPreference.initSetting(mApp);
		Util.mSerIndex = 0;
		Util.mAds = null;
		Util.mAdIndex = 0;
		Util.mToken = null;
		mStub = new BackendStub(0, 116, 100, "55509999");
		MyPreference.putString(MyPreference.PRE_SERVERS, mStub.getBaseUrl());
	}

	@After
	public void stopStub() {
		mStub.stop();
	}

	protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the main looper until the condition holds; background tasks run on real threads. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		fail("condition not reached");
	}

	/** Waits for the activity to start the screen of the given class and returns that intent. */
	protected static Intent waitForStart(Activity from, Class<?> to) {
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(to.getName(), started[0].getComponent().getClassName());
		return started[0];
	}

	/** A user made as the SMS gateway makes it, stored as the saved login, auto-logged in. */
	protected MapActivity openMap() throws Exception {
		assertNotNull(mStub.receiveSms(PHONE, "NLTTAXI0123456789ABCDEF0123456789ABCDEF" + PSW) ? "" : null);
		mApp.getSharedPreferences("User", Context.MODE_PRIVATE).edit().putString("phone", PHONE).putString("psw", PSW).commit();
		MyPreference.setLanguage(MyPreference.LANG_EN);
		ActivityController<FlashActivity> flash = Robolectric.buildActivity(FlashActivity.class).setup();
		Intent login = waitForStart(flash.get(), LoginActivity.class);
		LoginActivity act = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		Intent map = waitForStart(act, MapActivity.class);
		return Robolectric.buildActivity(MapActivity.class, map).setup().get();
	}
}
