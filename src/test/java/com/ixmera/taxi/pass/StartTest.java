/*
 * Covers start-up on FlashActivity, the language choice that leads to LoginActivity, the crash
 * handler's log file and the conversion from simplified to traditional text. The server list is
 * read from MyPreference, so storing a dead address before launch shows how start-up behaves when
 * no server answers.
 */
package com.ixmera.taxi.pass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ixmera.taxi.pass.app.CrashHandler;
import com.ixmera.taxi.pass.utils.Util;

import java.io.File;
import java.nio.file.Files;

import net.sf.cyvilin.CyviLin;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

	@Test
	public void startShowsFlashAndGoesOnWhenServerIsDown() throws Exception {
		String dead = deadServer();
		MyPreference.putString(MyPreference.PRE_SERVERS, dead);

		// Launching the activity must already set the package name, an empty order list, the crash
		// handler, the data folder, and URL_BASE from the stored server.
		FlashActivity act = Robolectric.buildActivity(FlashActivity.class).setup().get();
		assertEquals(mApp.getPackageName(), Util.mPkg);
		assertTrue(Util.mOrders.isEmpty());
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
		assertEquals("TAXI", ((TextView) act.findViewById(R.id.act_flash_lt)).getText().toString());
		assertTrue(new File(Util.PATH).isDirectory());
		assertEquals(dead + "v1", Util.URL_BASE);

		// With no server answering, the flash screen still ends on the language buttons and hides
		// the logo.
		waitFor(() -> act.findViewById(R.id.act_flash_btn_cn).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, act.findViewById(R.id.act_flash_logo_layout).getVisibility());
	}

	@Test
	public void firstRunLanguageIsStoredAndOpensLogin() {
		FlashActivity act = Robolectric.buildActivity(FlashActivity.class).setup().get();
		waitFor(() -> act.findViewById(R.id.act_flash_btn_en).getVisibility() == View.VISIBLE);
		act.findViewById(R.id.act_flash_btn_cn).performClick();
		waitForStart(act, LoginActivity.class);
		assertTrue(act.isFinishing());
		// The Chinese button must store zh_hk in the Setting preferences.
		assertEquals("zh_hk", mApp.getSharedPreferences("Setting", Context.MODE_PRIVATE).getString(MyPreference.PRE_LANGUAGE, null));

		// with a stored language the version check (status 0 here) goes straight on to login
		FlashActivity again = Robolectric.buildActivity(FlashActivity.class).setup().get();
		waitForStart(again, LoginActivity.class);
		assertEquals(View.GONE, again.findViewById(R.id.act_flash_btn_cn).getVisibility());
		// mSmsNo must match the regphone value of the version reply.
		assertEquals("55509999", Util.mSmsNo);
	}

	@Test
	public void uncaughtExceptionIsLoggedThenHandedOn() throws Exception {
		Throwable[] handedOn = new Throwable[1];
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// A recording handler is made the default before init, so it captures whatever the crash
		// handler hands the exception on to. The finally block restores the original handler for
		// later tests.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
		try {
			CrashHandler.getInstance().init(mApp);
			Thread t = new Thread(() -> {
				throw new IllegalStateException("crash-for-the-log");
			});
			t.start();
			// join waits until the thread has finished, including its uncaught handler, before the
			// log is read.
			t.join();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
		File[] logs = new File(Util.PATH_ERRORS).listFiles();
		assertEquals(1, logs.length);
		assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("IllegalStateException: crash-for-the-log"));
		assertEquals("crash-for-the-log", handedOn[0].getMessage());
	}

	@Test
	public void cyviLinConvertsSimplifiedToTraditional() {
		assertEquals("廣東省深圳市南山區，這是測試 abc", CyviLin.simpToTrad("广东省深圳市南山区，这是测试 abc"));
	}
}
