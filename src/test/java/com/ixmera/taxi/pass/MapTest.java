/*
 * Tests the order form and the panel that follows an order through BackendStub. sendOrder posts
 * the form and waits until the panel shows and my_order_id is saved; driver then changes the
 * stub's state and moves the clock 5 s so the screen's poll picks it up. The tests cover refused
 * input, the posted fields and option mask, the taken, finished, cancelled and no-car states,
 * restoring an open order in a new screen, and the recent routes file, which keeps at most five
 * routes, newest first and without duplicates.
 */
package com.ixmera.taxi.pass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.amap.api.maps.model.Marker;
import com.ixmera.taxi.pass.obj.Recent;
import com.ixmera.taxi.pass.utils.Util;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The order form and the panel that follows the order. */
public class MapTest extends AppTestBase {
	@Test
	public void orderIsRefusedOrPostedWithItsOptions() throws Exception {
		mMap = openMap();
		// Checks run in order: start address, destination, then phone.
		click(R.id.act_map_content_send);
		assertEquals("Enter the pick-up address", ShadowToast.getTextOfLatestToast());
		edit(R.id.act_map_content_addr_start).setText("A");
		click(R.id.act_map_content_send);
		assertEquals("Enter the destination", ShadowToast.getTextOfLatestToast());
		edit(R.id.act_map_content_addr_end).setText("B");
		edit(R.id.act_map_content_tel).setText("9123456x");
		click(R.id.act_map_content_send);
		assertEquals("Contact phone (8 digits or more)", ShadowToast.getTextOfLatestToast());
		// A refused form leaves send enabled.
		assertTrue(mMap.findViewById(R.id.act_map_content_send).isEnabled());

		click(R.id.act_map_content_ch_2);
		click(R.id.act_map_content_green);
		edit(R.id.act_map_content_other).setText("two bags");
		int id = sendOrder("中環", "機場", "金鐘");
		JSONObject order = mStub.getOrder(id);
		assertEquals("中環", order.getString("from"));
		assertEquals("機場", order.getString("to"));
		assertEquals("金鐘", order.getString("pass"));
		assertEquals("two bags", order.getString("remark"));
		assertEquals(Integer.parseInt(PHONE), order.getInt("phonenum"));
		// With ch_2 and green chosen the mask is 2 << 1 = 4 plus 1 << 11 = 2048, so 2052.
		assertEquals((2 << 1) | (1 << 11), order.getInt("option"));

		assertEquals("Looking for a taxi…", text(R.id.act_map_content_driver_info));
		// Once posted, the mask shows and send stays disabled until the order is closed.
		assertTrue(shown(R.id.act_map_content_send_mask));
		assertFalse(mMap.findViewById(R.id.act_map_content_send).isEnabled());
		assertEquals(Integer.parseInt(PHONE), MyPreference.getInt("my_tel", 0));
		assertEquals(1, MyPreference.getInt("last_area", 0));
		// The route just sent is saved first in the recent routes file.
		LinkedList<Recent> saved = (LinkedList<Recent>) Util.readObjectFile(Util.PATH_ADDR_LAST);
		assertEquals("金鐘", saved.get(0).mAddrPass);
	}

	@Test
	public void orderIsFollowedUntilFinishedThenClosed() throws Exception {
		mMap = openMap();
		click(R.id.act_map_content_green);
		int id = sendOrder("A", "B", "");
		// No car marker exists until a driver takes the order.
		assertNull(field(mMap, "marker"));
		driver(id, 3, taken(), "Driver  Chan\nPlate  AB1234");
		assertTrue(shown(R.id.act_map_content_driver_call));
		assertFalse(shown(R.id.act_map_content_driver_resend));
		// The marker is placed at the driver's take_lat and take_lng.
		Marker car = (Marker) field(mMap, "marker");
		assertEquals(22.30, car.getPosition().latitude, 0.0001);

		// call the driver
		click(R.id.act_map_content_driver_call);
		assertEquals("tel:98765432", shadowOf(mMap).getNextStartedActivity().getData().toString());

		// finished: polling stops, the saved order is forgotten
		mStub.updateOrder(id, 5, null);
		// State 5 ends the order: the saved id becomes 0.
		advance(5000);
		waitFor(() -> MyPreference.getInt("my_order_id", -1) == 0);
		// Setting state 1 afterwards changes nothing on screen: after a poll interval and a real
		// pause the taken text stays, so polling has stopped.
		mStub.updateOrder(id, 1, null);
		advance(5000);
		Thread.sleep(300);
		advance(10);
		assertEquals("Driver  Chan\nPlate  AB1234", text(R.id.act_map_content_driver_info));

		// close: the panel goes, the form clears, the saved area comes back, location restarts
		click(R.id.act_map_content_red);
		// Forced visible, so the restart of location can be seen to hide it.
		mMap.findViewById(R.id.act_map_content_map_loc).setVisibility(View.VISIBLE);
		click(R.id.act_map_content_driver_btn);
		assertFalse(shown(R.id.act_map_content_driver_layout));
		assertFalse(shown(R.id.act_map_content_send_mask));
		assertEquals("", text(R.id.act_map_content_addr_start));
		assertTrue(mMap.findViewById(R.id.act_map_content_send).isEnabled());
		assertEquals(R.drawable.send_ch_check, shadowOf(mMap.findViewById(R.id.act_map_content_green).getBackground()).getCreatedFromResId());
		assertFalse(shown(R.id.act_map_content_map_loc));
		// Closing forgets the order object.
		assertNull(field(mMap, "mOrder"));
	}

	@Test
	public void waitingOrderIsCancelledAfterConfirming() throws Exception {
		mMap = openMap();
		int id = sendOrder("A", "B", "");
		// With the order still waiting, the button asks for confirmation instead of closing.
		click(R.id.act_map_content_driver_btn);
		assertTrue(shown(R.id.act_map_content_del_layout));
		click(R.id.act_map_content_del_no);
		assertFalse(shown(R.id.act_map_content_del_layout));
		click(R.id.act_map_content_driver_btn);
		click(R.id.act_map_content_del_yes);
		waitFor(() -> text(R.id.act_map_content_driver_info).equals("Order closed"));
		// Confirming sets the server's state to 6.
		assertEquals(6, mStub.getOrder(id).getInt("state"));
	}

	@Test
	public void noCarOrderIsResentAndTheNewOneFollowed() throws Exception {
		mMap = openMap();
		int id = sendOrder("A", "B", "C");
		// State 1 means no taxi; the resend button shows.
		driver(id, 1, null, "No taxi available, you may resend");
		assertTrue(shown(R.id.act_map_content_driver_resend));
		click(R.id.act_map_content_driver_resend);
		// The resent order gets a new, larger id.
		waitFor(() -> MyPreference.getInt("my_order_id", 0) > id);
		int resent = MyPreference.getInt("my_order_id", 0);
		// The resent order keeps the via address.
		assertEquals("C", mStub.getOrder(resent).getString("pass"));
		assertEquals("Looking for a taxi…", text(R.id.act_map_content_driver_info));
		driver(resent, 3, taken(), "Driver  Chan\nPlate  AB1234");
	}

	@Test
	public void openOrderIsRestoredAtTheNextStart() throws Exception {
		mMap = openMap();
		int id = sendOrder("A", "B", "");
		// A new screen with no intent finds the open order through my_order_id and follows it.
		mMap = Robolectric.buildActivity(MapActivity.class).setup().get();
		waitFor(() -> shown(R.id.act_map_content_driver_layout));
		assertEquals("Looking for a taxi…", text(R.id.act_map_content_driver_info));

		// If the server has finished the order, the restart clears the id and shows no panel.
		mStub.updateOrder(id, 5, null);
		mMap = Robolectric.buildActivity(MapActivity.class).setup().get();
		waitFor(() -> MyPreference.getInt("my_order_id", -1) == 0);
		assertFalse(shown(R.id.act_map_content_driver_layout));
	}

	@Test
	public void recentRoutesFillTheFormAndStayFiveWithoutDuplicates() throws Exception {
		// a file of anything but saved routes is not read back
		Util.saveFile(new LinkedList<Object>(Arrays.asList(new Date())), Util.PATH_ADDR_LAST);
		assertNull(Util.readObjectFile(Util.PATH_ADDR_LAST));

		LinkedList<Recent> recents = new LinkedList<Recent>();
		// Five routes, S1 first, fill the list to its limit.
		for (int i = 1; i <= 5; i++) {
			Recent r = new Recent();
			r.mAddrStart = "S" + i;
			r.mAddrEnd = "E" + i;
			r.mAddrPass = "";
			recents.add(r);
		}
		Util.saveFile(recents, Util.PATH_ADDR_LAST);
		mMap = openMap();
		click(R.id.act_map_content_mic_2);
		assertTrue(shown(R.id.act_map_content_recent_layout));
		((android.widget.ListView) mMap.findViewById(R.id.act_map_content_recent)).performItemClick(null, 2, 0);
		assertFalse(shown(R.id.act_map_content_recent_layout));
		assertEquals("S3", text(R.id.act_map_content_addr_start));
		assertEquals("E3", text(R.id.act_map_content_addr_end));

		// the same route again is not added
		int id = sendOrder("S3", "E3", "");
		// A route already in the list is not added, so S1 stays first.
		assertEquals("S1", ((LinkedList<Recent>) Util.readObjectFile(Util.PATH_ADDR_LAST)).getFirst().mAddrStart);
		// Once finished, the button closes the panel so a new order can be sent.
		driver(id, 5, taken(), "Driver  Chan\nPlate  AB1234");
		click(R.id.act_map_content_driver_btn);

		// a new route goes first, the oldest drops out
		sendOrder("S6", "E6", "V6");
		LinkedList<Recent> saved = (LinkedList<Recent>) Util.readObjectFile(Util.PATH_ADDR_LAST);
		// The new route goes first and S5 drops out: V6's route, S1, S2, S3, S4.
		assertEquals(5, saved.size());
		assertEquals("V6", saved.getFirst().mAddrPass);
		assertEquals("S4", saved.getLast().mAddrStart);
	}
}
