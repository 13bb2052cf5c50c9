/*
 * Robolectric tests for the connected page and the touch calibration screen. Each test launches
 * the app through the Car helper, feeds action names with Car.send, and checks three things: the
 * labels on screen, the service requests that Car.sent collects by action, and the activity
 * started next. The first test goes from the server screen into the connected page, follows a car
 * mode change, shuts the link down and checks where each stored mode returns to. The second checks
 * the five calibration points against the screen size and both ways of leaving calibration.
 */
package com.galmeren.bluetoothspp.activity;

import static com.galmeren.bluetoothspp.activity.Car.ACTIVITY;
import static com.galmeren.bluetoothspp.activity.Car.SERVICE;
import static com.galmeren.bluetoothspp.activity.Car.next;
import static com.galmeren.bluetoothspp.activity.Car.sent;
import static com.galmeren.bluetoothspp.activity.Car.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import com.galmeren.bluetoothspp.R;
import com.galmeren.bluetoothspp.common.CommonData;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The connected page and touch calibration. */
@RunWith(RobolectricTestRunner.class)
public class ConnectedScreensTest {
	/**
	 * Each action a screen reacts to is one of these prefixes plus a suffix such as CAR_MODE or
	 * COORDINATE_CORRECT_START.
	 */
	private static final String PAGE = ACTIVITY + "ConnSuccsesActitity.", CALIBRATION = ACTIVITY + "CoordinateCorrectionActivity.";

	@Test
	public void connectedPageShowsLinkFollowsCarModeAndLeavesByRole() {
		CommonData app = Car.launch();
		Car.connect(BluetoothProfile.HEADSET, Car.car(0x0404));
		// The server screen is built after the car is connected as a headset, so it starts with a
		// linked device before SPP_COONECTED arrives.
		ServerActivity server = Robolectric.buildActivity(ServerActivity.class).setup().get();
		Car.idle();
		// As SppControlService.onCreate stores the phone's adapter.
		app.setLocalName("My phone");
		app.setLocalAddress("66:55:44:33:22:11");
		Car.send(ACTIVITY + "ServerActivity.SPP_COONECTED");
		// The intent the server started is passed to buildActivity, so the page is created exactly
		// as the server asked for it.
		ActivityController<ConnSuccsesActitity> page = Robolectric.buildActivity(ConnSuccsesActitity.class,
				shadowOf(server).getNextStartedActivity()).setup();
		ConnSuccsesActitity shown = page.get();
		assertEquals("設備名稱：" + Car.NAME, text(shown, R.id.conn_car_dev_name));
		assertEquals("設備地址：" + Car.ADDRESS, text(shown, R.id.conn_car_dev_addr));
		// The phone name is shown bare, while both addresses carry the same label prefix as the
		// car lines.
		assertEquals("My phone", text(shown, R.id.conn_phone_dev_name));
		assertEquals("設備地址：66:55:44:33:22:11", text(shown, R.id.conn_phone_dev_addr));
		// With no display type stored, the mode label reads car_mode_other. Storing "hdmi" and
		// sending CAR_MODE makes the living page reread it.
		assertEquals(shown.getString(R.string.car_mode_other), text(shown, R.id.conn_car_dev_mode));
		app.setDisplayType("hdmi");
		Car.send(PAGE + "CAR_MODE");
		assertEquals(shown.getString(R.string.car_mode_hdmi), text(shown, R.id.conn_car_dev_mode));

		// Row 4 of the connected menu asks the service for one SHUT_DOWN_SPP. The page leaves only
		// when BT_DISCONNECTED is sent.
		shown.onMenuItemClick(null, 4);
		assertEquals(1, sent(SERVICE + "SHUT_DOWN_SPP").size());
		Car.send(PAGE + "BT_DISCONNECTED");
		assertEquals(ServerActivity.class.getName(), next(shown));
		assertTrue(shown.isFinishing());
		// The old page is destroyed before the next is built, so only one page is alive when the
		// following actions are sent.
		page.destroy();

		// In mode 2, BT_DISCONNECTED returns to ClienActivity. The first part, where the server
		// screen set the mode, returned to ServerActivity.
		app.setMode(2);
		page = Robolectric.buildActivity(ConnSuccsesActitity.class).setup();
		Car.send(PAGE + "BT_DISCONNECTED");
		assertEquals(ClienActivity.class.getName(), next(page.get()));
		page.destroy();
		page = Robolectric.buildActivity(ConnSuccsesActitity.class).setup();
		// The mode is still 2, yet SPP_CONN_ERROR goes to ServerActivity, so an error does not
		// follow the mode the way a disconnect does.
		Car.send(PAGE + "SPP_CONN_ERROR");
		assertEquals(ServerActivity.class.getName(), next(page.get()));
	}

	@Test
	public void calibrationSendsTheFivePointsThenReturns() {
		Car.launch();
		CoordinateCorrectionActivity calibration = Robolectric.buildActivity(CoordinateCorrectionActivity.class).setup().get();
		// Creating the screen sends exactly one COORDINATE_CORRECT_REQUEST before any point.
		assertEquals(1, sent(SERVICE + "COORDINATE_CORRECT_REQUEST").size());
		// Each COORDINATE_CORRECT_START makes the screen send its next point, so five starts give
		// five points in order.
		for (int i = 0; i < 5; i++) Car.send(CALIBRATION + "COORDINATE_CORRECT_START");
		List<Intent> points = sent(SERVICE + "COORDINATE_CORRECT_POS_SEND");
		assertEquals(5, points.size());
		DisplayMetrics metrics = new DisplayMetrics();
		calibration.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The test does not fix the top of the area. It takes top from the first point, which lies
		// 75 px below it. With w=320, h=470 and top=25, the centre is (160, (470-25)/2+25 = 222+25
		// = 247).
		int w = metrics.widthPixels, h = metrics.heightPixels, top = points.get(0).getIntExtra("posY", -1) - 75;
		// The points run clockwise from the upper left corner, then the centre, each 75 px in from
		// its edges.
		String[] names = { "LUP", "RUP", "RDW", "LDW", "CNT" };
		int[][] expected = { { 75, top + 75 }, { w - 75, top + 75 }, { w - 75, h - 75 }, { 75, h - 75 },
				{ w / 2, (h - top) / 2 + top } };
		for (int i = 0; i < 5; i++) {
			assertEquals(names[i], points.get(i).getStringExtra("position"));
			assertEquals(names[i], expected[i][0], points.get(i).getIntExtra("posX", -1));
			assertEquals(names[i], expected[i][1], points.get(i).getIntExtra("posY", -1));
		}
		// COORDINATE_CORRECT_END returns to the connected page and finishes calibration.
		Car.send(CALIBRATION + "COORDINATE_CORRECT_END");
		assertEquals(ConnSuccsesActitity.class.getName(), next(calibration));
		assertTrue(calibration.isFinishing());

		calibration = Robolectric.buildActivity(CoordinateCorrectionActivity.class).setup().get();
		// Back on a fresh screen sends one COORDINATE_CORRECT_CANCEL and returns to the connected
		// page as well.
		calibration.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, sent(SERVICE + "COORDINATE_CORRECT_CANCEL").size());
		assertEquals(ConnSuccsesActitity.class.getName(), next(calibration));
	}
}
