/*
 * Exercises the map screen after a full login through AppTestBase.openMap. A GPS fix fed through
 * the LocationManager shadow shows the locate button, and a reverse-geocode answer fills the start
 * field in traditional characters unless an order is live. Speech results are routed to a field by
 * the request code given to speak, and a picture ad from login is downloaded, shown over the map
 * and hidden by its buttons or after a minute. The side menu and its version, terms, feedback and
 * language entries are checked, the language switch relabelling the open screen.
 */
package com.ixmera.taxi.pass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.ixmera.taxi.pass.utils.Util;
import com.ixmera.taxi.pass.views.ZLeftMenuView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Location, voice input, the ad overlay and the side menu of the map screen. */
public class MapScreenTest extends AppTestBase {

	/**
	 * Only district, township and neighbourhood are set, the three parts the start field is built
	 * from.
	 */
	private static RegeocodeResult answer(String district, String township, String neighborhood) {
		RegeocodeAddress address = new RegeocodeAddress();
		address.setDistrict(district);
		address.setTownship(township);
		address.setNeighborhood(neighborhood);
		return new RegeocodeResult(new RegeocodeQuery(new LatLonPoint(22.3, 114.17), 200, "autonavi"), address);
	}

	@Test
	public void firstFixIsGeocodedIntoTheStartFieldInTraditionalChinese() throws Exception {
		// Permissions and an enabled GPS provider are needed before the map can start locating.
		shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		mMap = openMap();
		// The locate button stays hidden while location runs and shows after the first fix.
		assertFalse(shown(R.id.act_map_content_map_loc));
		// Up to 20 rounds, each moving the clock 2.5 s and feeding a fresh fix, stopping once the
		// button shows.
		for (int i = 0; i < 20 && !shown(R.id.act_map_content_map_loc); i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(22.30);
			fix.setLongitude(114.17);
			fix.setAccuracy(5);
			// a real receiver's fix: AMap takes one without satellites or motion for a mock
			fix.setAltitude(12);
			Bundle extras = new Bundle();
			extras.putInt("satellites", 8);
			fix.setExtras(extras);
			// Fix times come from the shadow clocks, so each fix is current for the newly advanced
			// time.
			fix.setTime(ShadowSystem.currentTimeMillis());
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).simulateLocation(fix);
			// The real sleep lets the location thread deliver; then the looper runs the callbacks.
			Thread.sleep(100);
			advance(100);
		}
		assertTrue(shown(R.id.act_map_content_map_loc));
		// The fix is kept in mMyLatLng.
		assertEquals(22.30, ((LatLng) field(mMap, "mMyLatLng")).latitude, 0.01);

		// The parts are joined in order and turned into traditional characters.
		mMap.onRegeocodeSearched(answer("油尖旺区", "尖沙咀", "广东道"), AMapException.CODE_AMAP_SUCCESS);
		advance(10);
		assertEquals("油尖旺區尖沙咀廣東道", text(R.id.act_map_content_addr_start));
		// A null result with a code other than success leaves the field as it was.
		mMap.onRegeocodeSearched(null, 1804);
		advance(10);
		assertEquals("油尖旺區尖沙咀廣東道", text(R.id.act_map_content_addr_start));

		// the locate button starts location again
		click(R.id.act_map_content_map_loc);
		// The locate button hides again as location restarts.
		assertFalse(shown(R.id.act_map_content_map_loc));

		// behind a live order the start field stays
		sendOrder("中環", "機場", "");
		// While an order is live, geocoding no longer overwrites the start field.
		mMap.onRegeocodeSearched(answer("中西区", "", ""), AMapException.CODE_AMAP_SUCCESS);
		advance(10);
		assertEquals("中環", text(R.id.act_map_content_addr_start));
	}

	/**
	 * Starts speak for the code, then answers its recognition intent with RESULT_OK and the given
	 * result list.
	 */
	private void speakAndAnswer(int requestCode, String... results) {
		mMap.speak(requestCode);
		Intent request = shadowOf(mMap).getNextStartedActivityForResult().intent;
		assertEquals("android.speech.action.RECOGNIZE_SPEECH", request.getAction());
		Intent data = new Intent().putStringArrayListExtra("android.speech.extra.RESULTS", new ArrayList<String>(Arrays.asList(results)));
		shadowOf(mMap).receiveResult(request, Activity.RESULT_OK, data);
	}

	@Test
	public void speechResultFillsTheFieldOfItsRequest() {
		mMap = openMap();
		// Only the first result is used; 100 fills start, 101 end, and 7 the via field.
		speakAndAnswer(100, "太子", "大子");
		speakAndAnswer(101, "旺角");
		speakAndAnswer(7, "油麻地");
		assertEquals("太子", text(R.id.act_map_content_addr_start));
		assertEquals("旺角", text(R.id.act_map_content_addr_end));
		assertEquals("油麻地", text(R.id.act_map_content_addr_pass));

		// An empty result list gives a toast and keeps the field.
		speakAndAnswer(100);
		assertEquals("Not recognised, please speak again", ShadowToast.getTextOfLatestToast());
		assertEquals("太子", text(R.id.act_map_content_addr_start));

		// checkActivities makes starting an activity no app handles throw, so speak shows the
		// not-available toast.
		shadowOf(mApp).checkActivities(true);
		mMap.speak(100);
		assertEquals("Voice input is not available", ShadowToast.getTextOfLatestToast());
	}

	/** A picture ad from login, downloaded into the ad folder and shown over the map. */
	private void showAd() throws Exception {
		// Real PNG bytes, so the downloaded file decodes into a drawable.
		mStub.addAd("ad.png", Files.readAllBytes(Paths.get("src/main/res/drawable/car.png")), "www.example.com", "redirect");
		Intent map = logIn();
		// the stand-in holds the download back until the map's own check at 200 ms has passed
		synchronized (mStub) {
			mMap = Robolectric.buildActivity(MapActivity.class, map).setup().get();
			// At 300 ms the map's check has run with no file yet, so the overlay is still hidden.
			advance(300);
			assertFalse(shown(R.id.act_map_content_ad_layout));
		}
		// Once the stub is released the download completes; each round moves the clock so the next
		// check sees the file.
		waitFor(() -> {
			advance(50);
			return shown(R.id.act_map_content_ad_layout);
		});
		assertTrue(new File(Util.PATH_ADS, "ad.png").isFile());
		assertNotNull(((ImageView) mMap.findViewById(R.id.act_map_content_ad_img)).getDrawable());
	}

	@Test
	public void adOverlayRunsItsActionAndCloses() throws Exception {
		showAd();
		// Back is consumed while the ad shows, and does not close it.
		assertTrue(mMap.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(shown(R.id.act_map_content_ad_layout));
		click(R.id.act_map_content_ad_go);
		// The go button opens the ad's address with the http scheme added.
		assertEquals("http://www.example.com", shadowOf(mMap).getNextStartedActivity().getData().toString());
		click(R.id.act_map_content_ad_close);
		assertFalse(shown(R.id.act_map_content_ad_layout));
	}

	@Test
	public void adOverlayHidesItselfAfterAMinute() throws Exception {
		showAd();
		// Still shown at 59 s, hidden at 60 s.
		advance(59000);
		assertTrue(shown(R.id.act_map_content_ad_layout));
		advance(1000);
		assertFalse(shown(R.id.act_map_content_ad_layout));
	}

	@Test
	public void sideMenuOpensWithTheButtonAndClosesWithShadeOrBack() {
		mMap = openMap();
		ZLeftMenuView menu = (ZLeftMenuView) mMap.findViewById(R.id.act_map_leftmenuview);
		click(R.id.act_map_content_back);
		assertTrue(menu.menuIsShow());
		// The menu's third child closes the menu when clicked.
		menu.getChildAt(2).performClick();
		assertFalse(menu.menuIsShow());
		click(R.id.act_map_content_back);
		// Back closes an open menu and is consumed.
		assertTrue(mMap.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(menu.menuIsShow());
	}

	@Test
	public void menuShowsVersionTermsFeedbackAndChangesLanguage() {
		mMap = openMap();
		click(R.id.act_map_menu_ver);
		// The menu reports the app's version 1.16, code 116.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Version 1.16 (116)"));
		click(R.id.act_map_menu_rule);
		assertEquals("Registratio term", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// Feedback opens a mail intent with its subject set.
		click(R.id.act_map_content_advice);
		Intent mail = shadowOf(mMap).getNextStartedActivity();
		assertEquals("mailto:feedback@support.example", mail.getData().toString());
		assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		assertEquals("Orders", text(R.id.act_map_content_record_txt));
		click(R.id.act_map_menu_lang);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Choosing item 0 and pressing the neutral button stores zh_hk and relabels the open
		// screen without restarting it.
		shadowOf(dialog).clickOnItem(0);
		click(dialog, AlertDialog.BUTTON_NEUTRAL);
		assertEquals("zh_hk", MyPreference.getString(MyPreference.PRE_LANGUAGE, null));
		assertEquals("訂單記錄", text(R.id.act_map_content_record_txt));
		assertTrue(text(R.id.act_map_content_ch_1).startsWith("紅隧"));
		assertEquals("輸入上車地點及目的地，按「叫車」", text(R.id.act_map_content_note));
	}
}
