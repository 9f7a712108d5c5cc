package com.ixmera.taxi.pass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.ixmera.taxi.pass.app.CrashHandler;
import com.ixmera.taxi.pass.utils.Util;

import java.io.File;
import java.net.ServerSocket;

import net.sf.cyvilin.CyviLin;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

	@Test
	public void startShowsFlashAndGoesOnWhenServerIsDown() throws Exception {
		ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		int closedPort = s.getLocalPort();
		s.close();
		MyPreference.putString(MyPreference.PRE_SERVERS, "http://127.0.0.1:" + closedPort + "/");

		FlashActivity act = Robolectric.buildActivity(FlashActivity.class).setup().get();
		assertEquals(mApp.getPackageName(), Util.mPkg);
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
		assertEquals("TAXI", ((TextView) act.findViewById(R.id.act_flash_lt)).getText().toString());
		assertTrue(new File(Util.PATH).isDirectory());
		assertEquals("http://127.0.0.1:" + closedPort + "/v1", Util.URL_BASE);

		waitFor(() -> act.findViewById(R.id.act_flash_btn_cn).getVisibility() == View.VISIBLE);
	}

	@Test
	public void cyviLinConvertsSimplifiedToTraditional() {
		assertEquals("廣東省深圳市南山區，這是測試 abc", CyviLin.simpToTrad("广东省深圳市南山区，这是测试 abc"));
	}
}
