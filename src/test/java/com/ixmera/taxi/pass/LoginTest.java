/*
 * Drives the splash screen's version check and the login screen against BackendStub, which
 * AppTestBase starts afresh before each test. The tests cover refused input, server errors, a good
 * login that stores the user, token and ads, a saved user waiting for the network, and the SMS
 * signup whose polling runs on the screen's handler until the reply comes or the screen is
 * destroyed. Background replies land on the main looper, so checks wait with waitFor or
 * waitForToast instead of asserting at once.
 */
package com.ixmera.taxi.pass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixmera.taxi.pass.utils.Util;
import com.ixmera.taxi.stub.BackendStub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

	/**
	 * Set by versionDialog, so a test can check which intents the latest splash started and
	 * whether it is finishing.
	 */
	private FlashActivity mFlash;

	/** Starts the app against a server whose newest and oldest-supported versions are given. */
	private AlertDialog versionDialog(int newest, int oldest) throws Exception {
		// The stub from setUp serves 116 and 100; a new one on another free port serves the given
		// pair, and the server setting must point at it before the splash starts.
		mStub.stop();
		mStub = new BackendStub(0, newest, oldest, "55509999");
		MyPreference.putString(MyPreference.PRE_SERVERS, mStub.getBaseUrl());
		// Clears earlier dialogs, so the wait below can only see the one this start shows.
		ShadowAlertDialog.reset();
		mFlash = Robolectric.buildActivity(FlashActivity.class).setup().get();
		// The version check runs off the main thread, so the dialog appears only once its reply
		// reaches the looper.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void versionCheckOffersOrForcesTheUpdate() throws Exception {
		// English, so the asserted texts match.
		MyPreference.setLanguage(MyPreference.LANG_EN);
		// status 1: "update" opens the store page, "later" goes on to login
		AlertDialog dialog = versionDialog(117, 100);
		// The app is version 116: newest 117 is higher while oldest 100 is not above it, so the
		// update is offered, not forced.
		assertEquals("Newest version: 117", shadowOf(dialog).getMessage().toString());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(mFlash).getNextStartedActivity();
		assertEquals("market://details?id=com.ixmera.taxi.pass", store.getData().toString());
		// The store intent must carry FLAG_ACTIVITY_NEW_TASK.
		assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// In the offered case, update leaves the splash open.
		assertTrue(!mFlash.isFinishing());
		// Each call builds a new splash; this one's later button goes on to login.
		click(versionDialog(117, 100), AlertDialog.BUTTON_NEGATIVE);
		waitForStart(mFlash, LoginActivity.class);

		// status 2: both buttons close the app
		click(versionDialog(120, 117), AlertDialog.BUTTON_NEGATIVE);
		// Oldest supported 117 is above 116, so the update is forced: later finishes the splash
		// and starts nothing.
		assertTrue(mFlash.isFinishing());
		assertEquals(null, shadowOf(mFlash).getNextStartedActivity());
		// Update finishes the splash too, after starting the market intent.
		click(versionDialog(120, 117), AlertDialog.BUTTON_POSITIVE);
		assertTrue(mFlash.isFinishing());
		assertEquals("market", shadowOf(mFlash).getNextStartedActivity().getData().getScheme());
	}

	/**
	 * Validation runs synchronously on the click, so a refusal's toast can be asserted straight
	 * after.
	 */
	private static void type(LoginActivity act, String phone, String psw) {
		((EditText) act.findViewById(R.id.act_login_tel)).setText(phone);
		((EditText) act.findViewById(R.id.act_login_psw)).setText(psw);
		act.findViewById(R.id.act_login_send).performClick();
	}

	/**
	 * For replies from the server, which arrive after the click returns.
	 */
	private static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void loginRefusesBadInputAndShowsServerErrors() {
		LoginActivity act = openLogin(MyPreference.LANG_EN).get();
		// Seven digits is refused while the eight-digit PHONE passes; next, a non-digit is
		// refused.
		type(act, "1234567", PSW);
		assertEquals("Please enter a valid phone number", ShadowToast.getTextOfLatestToast());
		type(act, "6123456x", PSW);
		assertEquals("Please enter a valid phone number", ShadowToast.getTextOfLatestToast());
		// A password of only a space counts as empty.
		type(act, PHONE, " ");
		assertEquals("Please enter the password", ShadowToast.getTextOfLatestToast());

		// The stub knows no user until register runs, so the first try fails as unknown.
		type(act, PHONE, PSW);
		waitForToast("This user does not exist");
		register();
		type(act, PHONE, "wrong");
		waitForToast("Wrong password");
		// After a server error the send button is enabled again.
		assertTrue(act.findViewById(R.id.act_login_send).isEnabled());

		// With the stub stopped the request fails, and the error note shows instead of a toast.
		mStub.stop();
		type(act, PHONE, PSW);
		waitFor(() -> act.findViewById(R.id.act_login_error_note).getVisibility() == View.VISIBLE);
		assertEquals("Cannot reach the server", ((TextView) act.findViewById(R.id.act_login_error_txt)).getText().toString());
	}

	@Test
	public void goodLoginStoresTheUserAndOpensTheMap() throws Exception {
		// The ad's url is built from the server's base url plus "ads/", its local path from
		// Util.PATH_ADS.
		mStub.addAd("ad1.png", new byte[] { 1 }, "www.example.com", "redirect");
		register();
		LoginActivity act = openLogin(MyPreference.LANG_EN).get();
		type(act, PHONE, PSW);
		waitForStart(act, MapActivity.class);
		SharedPreferences user = mApp.getSharedPreferences("User", Context.MODE_PRIVATE);
		assertEquals(PHONE, user.getString("phone", null));
		assertEquals(PSW, user.getString("psw", null));
		assertEquals(32, Util.mToken.length());
		assertEquals(mStub.getBaseUrl() + "ads/ad1.png", Util.mAds.get(0).mUrl);
		assertEquals(Util.PATH_ADS + "/ad1.png", Util.mAds.get(0).mPath);
	}

	@Test
	public void savedUserLogsInAtOnceOrWaitsForTheNetwork() {
		// Saved credentials make the login screen log in by itself.
		saveUser();
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the screen shows the note and disables send instead of trying.
		shadowOf(cm).setActiveNetworkInfo(null);
		LoginActivity act = openLogin(MyPreference.LANG_EN).get();
		assertEquals(View.VISIBLE, act.findViewById(R.id.act_login_error_note).getVisibility());
		assertEquals("No network, please check the settings", ((TextView) act.findViewById(R.id.act_login_error_txt)).getText().toString());
		assertTrue(!act.findViewById(R.id.act_login_send).isEnabled());

		// While the network stays absent, 3 s starts nothing; after it is restored, the next 3 s
		// lets the saved login run.
		advance(3000);
		assertEquals(null, shadowOf(act).getNextStartedActivity());
		shadowOf(cm).setActiveNetworkInfo(network);
		advance(3000);
		waitForStart(act, MapActivity.class);
	}

	@Test
	public void smsRegistrationLogsInWithTheReturnedNumber() throws Exception {
		// The controller is kept so the screen can be paused and resumed as after the SMS app.
		ActivityController<LoginActivity> controller = openLogin(MyPreference.LANG_EN);
		LoginActivity act = controller.get();
		act.findViewById(R.id.act_login_new).performClick();
		assertEquals(View.VISIBLE, act.findViewById(R.id.act_login_reg_layout).getVisibility());
		EditText psw = (EditText) act.findViewById(R.id.view_reg_psw);
		EditText psw2 = (EditText) act.findViewById(R.id.view_reg_psw2);
		View send = act.findViewById(R.id.view_reg_send);
		// Checks run in order: empty password, empty repeat, mismatch.
		send.performClick();
		assertEquals("Please enter the password", ShadowToast.getTextOfLatestToast());
		psw.setText(PSW);
		send.performClick();
		assertEquals("Please repeat the password", ShadowToast.getTextOfLatestToast());
		psw2.setText("other");
		send.performClick();
		assertEquals("The passwords do not match", ShadowToast.getTextOfLatestToast());
		psw2.setText(PSW);
		send.performClick();

		Intent sms = shadowOf(act).getNextStartedActivity();
		assertEquals("smsto:55509999", sms.getData().toString());
		String body = sms.getStringExtra("sms_body");
		// The body is "NLTTAXI", 32 upper-case hex digits, then the password.
		assertTrue(body.matches("NLTTAXI[0-9A-F]{32}" + PSW));

		// back on the screen: the wait note shows and signup is polled until the SMS has come
		controller.pause().resume();
		assertEquals("Waiting for the registration…", ((TextView) act.findViewById(R.id.act_login_error_txt)).getText().toString());
		// mHandler is private, so it is read by reflection to see whether a poll is queued.
		Handler handler = (Handler) field(act, "mHandler");
		advance(1000);
		// A queued HD_ID_GET_TEL means the next poll is scheduled; with no SMS received yet
		// nothing starts.
		waitFor(() -> handler.hasMessages(Util.HD_ID_GET_TEL));
		assertEquals(null, shadowOf(act).getNextStartedActivity());
		// The gateway receives the same body, which registers PHONE as register does.
		assertTrue(mStub.receiveSms(PHONE, body));
		Intent[] map = new Intent[1];
		// Each round moves the clock 1 s so the queued poll fires, until its reply starts the map.
		waitFor(() -> {
			advance(1000);
			return (map[0] = shadowOf(act).getNextStartedActivity()) != null;
		});
		assertEquals(MapActivity.class.getName(), map[0].getComponent().getClassName());
		// The number returned by the signup poll fills the phone field.
		assertEquals(PHONE, ((EditText) act.findViewById(R.id.act_login_tel)).getText().toString());
	}

	@Test
	public void registrationPollStopsWhenTheScreenCloses() throws Exception {
		ActivityController<LoginActivity> controller = openLogin(MyPreference.LANG_EN);
		LoginActivity act = controller.get();
		// Sets the flag a sent SMS sets, so resume starts polling without the form.
		act.mIsSendSms = true;
		controller.pause().resume();
		Handler handler = (Handler) field(act, "mHandler");
		assertTrue(handler.hasMessages(Util.HD_ID_GET_TEL));
		// Destroy must drop the queued poll, or the handler would go on polling for a closed
		// screen.
		controller.pause().stop().destroy();
		assertFalse(handler.hasMessages(Util.HD_ID_GET_TEL));
	}

	@Test
	public void registrationTermsAreTitledPerLanguage() {
		// zh_hk language; the terms dialog is reached from the note, then view_reg_note2.
		LoginActivity act = openLogin(MyPreference.LANG_HK).get();
		act.findViewById(R.id.act_login_note).performClick();
		act.findViewById(R.id.view_reg_note2).performClick();
		assertEquals("註冊條款", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
