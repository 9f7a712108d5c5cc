/*
 * Drives the order history and the ad gallery against the server in mStub, and checks both the
 * screens and the server's records. Orders are created through the app's own Http call and then
 * given a state and a creation time (ct) directly on the server, so the ct values chosen here set
 * their place in the history. Each screen is opened by a click on the map screen.
 */
package com.ixmera.taxi.pass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.ixmera.taxi.pass.obj.Order;
import com.ixmera.taxi.pass.utils.Http;
import com.ixmera.taxi.pass.utils.Util;
import com.ixmera.taxi.pass.views.ZLoopPager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Order history and the ad gallery, both opened from the map screen. */
public class OrdersTest extends AppTestBase {

	/**
	 * Posts an order as the signed-in user (Util.mToken) and reads _id from the reply. It then
	 * sets state and ct through updateOrder, which merges in any take fields. A null take becomes
	 * an empty object so ct is still set, and a given take has ct added to it.
	 */
	private int post(String from, int state, long ct, JSONObject take) throws Exception {
		JSONObject order = new JSONObject(Http.postRequest(Util.URL_BASE + "/orders", new JSONObject()
				.put("access_token", Util.mToken).put("from", from).put("to", "T").put("phonenum", 61234567).toString()));
		int id = order.getInt("_id");
		mStub.updateOrder(id, state, (take == null ? new JSONObject() : take).put("ct", ct));
		return id;
	}

	/**
	 * Collects the ids in the app's current list order, which Arrays.toString prints as "[a, b,
	 * c]" for the assertions.
	 */
	private static int[] ids() {
		int[] ids = new int[Util.mOrders.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = Util.mOrders.get(i).mId;
		}
		return ids;
	}

	@Test
	public void historyIsSortedAndEachRowActsOnItsOrder() throws Exception {
		mMap = openMap();
		// State 0 is waiting, 1 is no car and 5 is finished. The ct values 1000, 3000 and 2000
		// give the expected order noCar, done, waiting, newest first.
		int waiting = post("W", 0, 1000, null);
		int noCar = post("N", 1, 3000, null);
		int done = post("D", 5, 2000, taken());
		click(R.id.act_map_content_record);
		// Robolectric only records the intent that the map screen starts, so the activity is built
		// from that intent.
		OrdersActivity act = Robolectric.buildActivity(OrdersActivity.class, waitForStart(mMap, OrdersActivity.class)).setup().get();
		advance(500);
		waitFor(() -> Util.mOrders.size() == 3);
		assertEquals("[" + noCar + ", " + done + ", " + waiting + "]", Arrays.toString(ids()));
		ListView list = (ListView) act.findViewById(R.id.act_orders_list);
		assertEquals(3, list.getAdapter().getCount());

		// cancel the waiting order
		list.getAdapter().getView(2, null, list).findViewById(R.id.item_order_btn).performClick();
		// Row 2 is the waiting order. Cancelling it must give STATE_DEL in the app and state 6 on
		// the server.
		waitFor(() -> Util.mOrders.get(2).mState == Order.STATE_DEL);
		assertEquals(6, mStub.getOrder(waiting).getInt("state"));

		// resend the one without a car: the copy is listed once, at the top
		list.getAdapter().getView(0, null, list).findViewById(R.id.item_order_btn).performClick();
		// The server gives the copy its current time as ct, far above 3000, so the copy sorts
		// first.
		waitFor(() -> Util.mOrders.size() == 4);
		int resent = Util.mOrders.get(0).mId;
		assertEquals("N", mStub.getOrder(resent).getString("from"));
		assertEquals("[" + resent + ", " + noCar + ", " + done + ", " + waiting + "]", Arrays.toString(ids()));

		// call the driver of the finished order, then delete it after confirming
		View row = list.getAdapter().getView(2, null, list);
		// After the resend, row 2 holds the finished order, and its driver's number must appear in
		// the dial intent.
		row.findViewById(R.id.item_order_driver_tel).performClick();
		assertEquals("tel:98765432", shadowOf(act).getNextStartedActivity().getData().toString());
		row.findViewById(R.id.item_order_del).performClick();
		// Delete first shows the confirmation layout, and the yes button then removes the order
		// from both the list and the server.
		assertEquals(View.VISIBLE, act.findViewById(R.id.act_map_content_del_layout).getVisibility());
		act.findViewById(R.id.act_map_content_del_yes).performClick();
		waitFor(() -> Util.mOrders.size() == 3);
		assertNull(mStub.getOrder(done));

		// refreshed from the server every 10 s
		mStub.updateOrder(noCar, 3, taken());
		// Advancing 10 s lets the periodic refresh fetch the state 3 just set on the server.
		advance(10000);
		waitFor(() -> Util.mOrders.get(1).mState == Order.STATE_HAS_CALL);
		assertEquals("[" + resent + ", " + noCar + ", " + waiting + "]", Arrays.toString(ids()));

		act.findViewById(R.id.act_orders_back).performClick();
		assertTrue(act.isFinishing());
	}

	@Test
	public void adGalleryLoopsPlaysVideoAndRunsEachAdsAction() throws Exception {
		mMap = openMap();
		click(R.id.act_map_menu_ad);
		assertEquals("No ads", ShadowToast.getTextOfLatestToast());

		mStub.addAd("clip.mp4", new byte[] { 0, 0, 0, 24 }, "55501111", "sms");
		mStub.addAd("pic.png", Files.readAllBytes(Paths.get("src/main/res/drawable/car.png")), "https://www.example.com", "redirect");
		// The ads were added after the first map screen opened, so the screen is opened again
		// before waiting for both files under Util.PATH_ADS.
		mMap = openMap();
		waitFor(() -> new File(Util.PATH_ADS, "clip.mp4").isFile() && new File(Util.PATH_ADS, "pic.png").isFile());
		click(R.id.act_map_menu_ad);
		AdActivity ads = Robolectric.buildActivity(AdActivity.class, waitForStart(mMap, AdActivity.class)).setup().get();
		ZLoopPager pager = (ZLoopPager) ads.findViewById(R.id.act_ad_switcher);
		View go = ads.findViewById(R.id.act_ad_go);

		// first page: a video with its play button
		go.performClick();
		// Pages follow the order in which the ads were added, so page 0 is the sms ad and go opens
		// smsto: with that ad's dest.
		assertEquals("smsto:55501111", shadowOf(ads).getNextStartedActivity().getData().toString());
		pager.getCurView().findViewById(R.id.item_ad_play).performClick();
		assertEquals(View.VISIBLE, ads.findViewById(R.id.act_ad_video).getVisibility());
		assertEquals(View.GONE, ads.findViewById(R.id.act_ad_indicate).getVisibility());
		// Pressing back while the video plays is consumed, and it swaps the video view back for
		// the page indicator.
		assertTrue(ads.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.GONE, ads.findViewById(R.id.act_ad_video).getVisibility());
		assertEquals(View.VISIBLE, ads.findViewById(R.id.act_ad_indicate).getVisibility());

		// next page: a picture, then the pages loop back to the first
		pager.nextPage();
		// Page 1 is the picture, which hides the play button, and go opens its redirect dest.
		assertEquals(1, pager.getCurIndex());
		assertEquals(View.GONE, pager.getCurView().findViewById(R.id.item_ad_play).getVisibility());
		go.performClick();
		assertEquals("https://www.example.com", shadowOf(ads).getNextStartedActivity().getData().toString());
		// the frames that end the slide (Robolectric draws none)
		advance(1000);
		pager.computeScroll();
		pager.computeScroll();
		// With two pages, nextPage from index 1 wraps to 0.
		pager.nextPage();
		assertEquals(0, pager.getCurIndex());
		go.performClick();
		assertEquals("smsto:55501111", shadowOf(ads).getNextStartedActivity().getData().toString());
		assertFalse(ads.isFinishing());

		// a jump in mid-drag: dragging on fetches a new neighbour page
		pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 10, 0));
		pager.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 10, 0));
		pager.setCurView(1);
		pager.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 50, 10, 0));
		// The drag runs leftwards (x 200, 100, 50), with the jump to page 1 between its two moves.
		// Afterwards exactly two child views must remain.
		assertEquals(2, pager.getChildCount());
	}
}
