package com.ixmera.taxi.pass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixmera.taxi.pass.utils.Util;
import com.ixmera.taxi.stub.BackendStub;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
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
	protected Application mApp;
	protected MapActivity mMap;

	@Before
	public void setUpApp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		while (shadowOf(mApp).getNextStartedActivity() != null) {
			// what an earlier test left started
		}
		setStatic(MyPreference.class, "mSetting", null);
		MyPreference.initSetting(mApp);
		Util.mSerIndex = 0;
		Util.mAds = null;
		Util.mAdIndex = 0;
		Util.mToken = null;
		deleteAll(new File(Util.PATH));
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

	private static void deleteAll(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteAll(c);
			}
		}
		f.delete();
	}

	/** Moves the clock on, running what falls due on the main looper. */
	protected static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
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
		ComponentName target = started[0].getComponent();
		assertEquals(started[0].toString(), to.getName(), target == null ? null : target.getClassName());
		return started[0];
	}

	/** The user as the SMS gateway makes it. */
	protected void register() {
		assertTrue(mStub.receiveSms(PHONE, "NLTTAXI0123456789ABCDEF0123456789ABCDEF" + PSW));
	}

	/** From the launcher to the login screen, with a stored language. */
	protected ActivityController<LoginActivity> openLogin(String language) {
		MyPreference.setLanguage(language);
		FlashActivity flash = Robolectric.buildActivity(FlashActivity.class).setup().get();
		return Robolectric.buildActivity(LoginActivity.class, waitForStart(flash, LoginActivity.class)).setup();
	}

	/** A registered user, saved as the last login, as LoginActivity saves it. */
	protected void saveUser() {
		register();
		mApp.getSharedPreferences("User", Context.MODE_PRIVATE).edit().putString("phone", PHONE).putString("psw", PSW).commit();
	}

	/** A closed loopback port as a server's base url. */
	protected static String deadServer() throws Exception {
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		s.close();
		return "http://127.0.0.1:" + s.getLocalPort() + "/";
	}

	/** The saved user logged in at start: the intent that opens the map. */
	protected Intent logIn() {
		saveUser();
		return waitForStart(openLogin(MyPreference.LANG_EN).get(), MapActivity.class);
	}

	protected MapActivity openMap() {
		return Robolectric.buildActivity(MapActivity.class, logIn()).setup().get();
	}

	protected EditText edit(int id) {
		return (EditText) mMap.findViewById(id);
	}

	protected String text(int id) {
		return ((TextView) mMap.findViewById(id)).getText().toString();
	}

	protected void click(int id) {
		mMap.findViewById(id).performClick();
	}

	protected static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected boolean shown(int id) {
		return mMap.findViewById(id).getVisibility() == View.VISIBLE;
	}

	protected static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Fills the form, sends it, and returns the order's id once the waiting panel shows. */
	protected int sendOrder(String start, String end, String via) {
		edit(R.id.act_map_content_addr_start).setText(start);
		edit(R.id.act_map_content_addr_end).setText(end);
		edit(R.id.act_map_content_addr_pass).setText(via);
		edit(R.id.act_map_content_tel).setText(PHONE);
		click(R.id.act_map_content_send);
		waitFor(() -> shown(R.id.act_map_content_driver_layout) && MyPreference.getInt("my_order_id", 0) > 0);
		return MyPreference.getInt("my_order_id", 0);
	}

	/** The drivers' side changes the order; the next poll, 5 s on, shows it. */
	protected void driver(int id, int state, JSONObject take, String expectedInfo) throws Exception {
		mStub.updateOrder(id, state, take);
		advance(5000);
		waitFor(() -> text(R.id.act_map_content_driver_info).equals(expectedInfo));
	}

	protected static JSONObject taken() throws Exception {
		return new JSONObject().put("take_id", 7).put("take_name", "Chan").put("take_phonenum", "98765432")
				.put("take_platenum", "AB1234").put("take_lat", 22.30).put("take_lng", 114.17);
	}
}
