/*
 * Robolectric tests for the first-use guide and the server screen. The guide's four dots disable
 * the one for the current page, whether the page changes by tapping a dot or by moving the pager.
 * Click and page-selected handlers must ignore pages outside 0..3 and the page already shown. The
 * server screen labels the linked device and starts the service when a device is linked. On its
 * link event it opens the connected page and saves the car for auto-connect. A failure leaves the
 * service running only while a device is still linked.
 */
package com.galmeren.bluetoothspp.activity;

import static com.galmeren.bluetoothspp.activity.Car.ACTIVITY;
import static com.galmeren.bluetoothspp.activity.Car.next;
import static com.galmeren.bluetoothspp.activity.Car.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothProfile;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.galmeren.bluetoothspp.R;
import com.galmeren.bluetoothspp.common.CommonData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The first-use guide and passive (server) mode. */
@RunWith(RobolectricTestRunner.class)
public class ServerScreensTest {
	private static final String SERVER = ACTIVITY + "ServerActivity.";

	/** The disabled dot marks the current page. */
	private static void assertCurrent(LinearLayout dots, int index) {
		// Four dots; only the one at index is expected to be disabled.
		for (int i = 0; i < 4; i++) assertEquals("dot " + i, i != index, dots.getChildAt(i).isEnabled());
	}

	@Test
	public void guideDotsFollowTapsAndSwipesAndButtonOpensServer() {
		FirstUseGuideActivity guide = Robolectric.buildActivity(FirstUseGuideActivity.class).setup().get();
		ViewPager pager = guide.findViewById(R.id.first_use_viewpager);
		LinearLayout dots = guide.findViewById(R.id.first_use_layout);
		assertCurrent(dots, 0);
		// Tapping dot 2 moves the pager and the dots together.
		dots.getChildAt(2).performClick();
		assertEquals(2, pager.getCurrentItem());
		assertCurrent(dots, 2);
		pager.setCurrentItem(3);
		// Idling lets the page change settle before the dots are read.
		Car.idle();
		assertCurrent(dots, 3);

		View button = guide.findViewById(R.id.first_use_btn);
		// The button acts on release: nothing starts on the press, and the server screen opens on
		// the lift.
		Car.touch(button, MotionEvent.ACTION_DOWN);
		assertNull(next(guide));
		Car.touch(button, MotionEvent.ACTION_UP);
		assertEquals(ServerActivity.class.getName(), next(guide));
		assertTrue(guide.isFinishing());
	}

	@Test
	public void outOfRangeOrRepeatedPagesLeaveGuideAndServerPointsAlone() {
		FirstUseGuideActivity guide = Robolectric.buildActivity(FirstUseGuideActivity.class).setup().get();
		ServerActivity server = Robolectric.buildActivity(ServerActivity.class).setup().get();
		// Page 0 is the one already shown, while -1 and 4 lie outside the four pages. The view's
		// tag is the page handed to onClick.
		for (int bad : new int[] { 0, -1, 4 }) {
			View point = new View(guide);
			point.setTag(bad);
			guide.onClick(point);
			guide.onPageSelected(bad);
			server.onClick(point);
			server.onPageSelected(bad);
		}
		// No bad value moved either pager or any dot.
		assertEquals(0, ((ViewPager) guide.findViewById(R.id.first_use_viewpager)).getCurrentItem());
		assertEquals(0, server.viewPager.getCurrentItem());
		assertCurrent((LinearLayout) guide.findViewById(R.id.first_use_layout), 0);
		assertCurrent((LinearLayout) server.findViewById(R.id.server_point_layout), 0);
	}

	@Test
	public void connectedCarStartsServerServiceAndLinkOpensConnectedPage() {
		CommonData app = Car.launch();
		Car.connect(BluetoothProfile.HEADSET, Car.car(0x0404));
		ServerActivity server = Robolectric.buildActivity(ServerActivity.class).setup().get();
		Car.idle();
		// The linked car's name is shown, and the status says the data link is not yet set up.
		assertEquals(Car.NAME, text(server, R.id.server_dev_name));
		assertEquals("(數據通信未建立)", text(server, R.id.server_spp_status));
		assertTrue(Car.serviceStarted(server));
		// The server screen stores mode 1 and starts the service because a device is linked.
		assertEquals(1, app.getMode());

		// The link event tells the service ALL_CONNECTED once, saves the car as the auto-connect
		// address and opens the connected page.
		Car.send(SERVER + "SPP_COONECTED");
		assertEquals(ConnSuccsesActitity.class.getName(), next(server));
		assertEquals(1, Car.sent(Car.SERVICE + "ALL_CONNECTED").size());
		assertEquals(Car.ADDRESS, Car.prefs().getString("AUTO_CONN_ADDRESS", null));
		assertTrue(server.isFinishing());
	}

	@Test
	public void invalidDeviceIsLabelledAndFailuresRetryOnlyWhileLinked() {
		CommonData app = Car.launch();
		ServerActivity server = Robolectric.buildActivity(ServerActivity.class).setup().get();
		Car.idle();
		assertEquals(server.getString(R.string.server_unconnect), text(server, R.id.server_bt_status));
		// Without a linked device the service is not started.
		assertFalse(Car.serviceStarted(server));
		// As the service stores a device that connects later, then reports it.
		app.setDeviceName("Phone");
		// This class makes the screen label the device invalid, yet the service still starts for
		// it.
		app.setDeviceClass(0x020C);
		Car.send(SERVER + "BT_CONNECTED");
		assertEquals("(不合法設備)", text(server, R.id.server_spp_status));
		assertEquals("Phone", text(server, R.id.server_dev_name));
		assertTrue(Car.serviceStarted(server));
		// A link failure shows a toast, and the service stays started while the device is linked.
		Car.send(SERVER + "SPP_CONN_FAILED");
		assertEquals("SPP連接異常！", ShadowToast.getTextOfLatestToast());
		assertTrue(Car.serviceStarted(server));

		// Disconnecting clears the name and shows the unconnected status.
		Car.send(SERVER + "BT_DISCOONECTED");
		assertEquals("", text(server, R.id.server_dev_name));
		assertEquals(server.getString(R.string.server_unconnect), text(server, R.id.server_bt_status));
		// Once unlinked, the same kind of failure leaves the service not started.
		Car.send(ACTIVITY + "StartActivity.COMMUNICATION_FAILED");
		assertEquals("通信失敗！", ShadowToast.getTextOfLatestToast());
		assertFalse(Car.serviceStarted(server));
	}
}
