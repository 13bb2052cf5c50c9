/*
 * Robolectric tests for the overflow menus of the server, client and connected screens. tapMenu
 * opens a screen's popup and taps a row by position. The tests then check the stored auto-connect
 * flag and the launch of the app's Wi-Fi display action. They also check the toast when that
 * action is null, the about dialog's version, and the mode switch. The server and client menus
 * share their row order (0 switch mode, 1 settings, 2 WLAN, 3 about). The connected page uses its
 * own order and is mostly driven through onMenuItemClick.
 */
package com.galmeren.bluetoothspp.activity;

import static com.galmeren.bluetoothspp.activity.Car.next;
import static com.galmeren.bluetoothspp.activity.Car.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.galmeren.bluetoothspp.R;
import com.galmeren.bluetoothspp.common.CommonData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The overflow menus of the server, client and connected screens. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {

	/** Presses and releases the overflow button, then taps the row at the position in its popup. */
	private static void tapMenu(Activity activity, int overflowId, int position) {
		// A press and then a release over the button open the menu. The newest popup window the
		// application has recorded is taken to be that menu.
		Car.touchOver(activity.findViewById(overflowId), MotionEvent.ACTION_DOWN);
		Car.touchOver(activity.findViewById(overflowId), MotionEvent.ACTION_UP);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		((ViewGroup) popup.getContentView()).getChildAt(position).performClick();
		// PopupMenu dismisses its window before calling the listener, so the popup must already be
		// hidden after the tap.
		assertFalse(popup.isShowing());
		// Idling lets work posted by the listener finish before the caller checks results.
		Car.idle();
	}

	/** Ticks the settings dialog's one box and returns what it stored. */
	private static boolean toggleAutoConnect() {
		// Each click flips the box, so successive calls alternate the stored IS_CONN_AUTO; a
		// missing key reads as false.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		return Car.prefs().getBoolean("IS_CONN_AUTO", false);
	}

	private static void assertAboutShowsVersion() {
		// The message is passed to assertTrue so a failure shows the text the dialog held.
		String message = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(message, message.contains("Ver1.0"));
	}

	@Test
	public void serverMenuStoresSettingOpensWlanShowsVersionAndSwitchesMode() {
		CommonData app = Car.launch();
		ServerActivity server = Robolectric.buildActivity(ServerActivity.class).setup().get();
		tapMenu(server, R.id.server_overflow, 1);
		assertFalse(toggleAutoConnect());
		assertTrue(toggleAutoConnect());
		tapMenu(server, R.id.server_overflow, 2);
		// With an action stored, the WLAN row starts an activity carrying exactly that action.
		assertEquals(app.getWifiDisplayAction(), shadowOf(server).getNextStartedActivity().getAction());
		// With the action cleared, the same row shows the toast instead.
		app.setWifiDisplayAction(null);
		tapMenu(server, R.id.server_overflow, 2);
		assertEquals("WLAN直連不可用", ShadowToast.getTextOfLatestToast());
		tapMenu(server, R.id.server_overflow, 3);
		assertAboutShowsVersion();
		// Row 0 on the server screen switches to client mode and finishes the server.
		tapMenu(server, R.id.server_overflow, 0);
		assertEquals(ClienActivity.class.getName(), next(server));
		assertTrue(server.isFinishing());
	}

	@Test
	public void clientMenuStoresChosenCarForAutoConnectAndSwitchesMode() {
		CommonData app = Car.launch();
		Car.connect(BluetoothProfile.HEADSET, Car.car(0x0404));
		ClienActivity client = Robolectric.buildActivity(ClienActivity.class).setup().get();
		Car.idle();
		// Item 0 is the car connected above. Closing its dialog with the negative button leaves
		// that car chosen without confirming the dialog.
		client.onItemClick(null, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		tapMenu(client, R.id.client_overflow, 1);
		// Unticking the box stores no address.
		assertFalse(toggleAutoConnect());
		assertNull(Car.prefs().getString("AUTO_CONN_ADDRESS", null));
		// Ticking it saves the chosen car's address for auto-connect.
		assertTrue(toggleAutoConnect());
		assertEquals(Car.ADDRESS, Car.prefs().getString("AUTO_CONN_ADDRESS", null));
		tapMenu(client, R.id.client_overflow, 2);
		assertEquals(app.getWifiDisplayAction(), shadowOf(client).getNextStartedActivity().getAction());
		tapMenu(client, R.id.client_overflow, 3);
		assertAboutShowsVersion();
		// Row 0 on the client screen switches back to server mode.
		tapMenu(client, R.id.client_overflow, 0);
		assertEquals(ServerActivity.class.getName(), next(client));
		assertTrue(client.isFinishing());
	}

	@Test
	public void connectedMenuCalibratesAndRestoresOnlyInShadowMode() {
		CommonData app = Car.launch();
		ConnSuccsesActitity page = Robolectric.buildActivity(ConnSuccsesActitity.class).setup().get();
		// On the connected page the settings box is row 0. Rows 5 and 3 are about and WLAN, called
		// here without opening the popup.
		tapMenu(page, R.id.conn_overflow, 0);
		assertTrue(toggleAutoConnect());
		page.onMenuItemClick(null, 5);
		assertAboutShowsVersion();
		app.setWifiDisplayAction(null);
		page.onMenuItemClick(null, 3);
		assertEquals("WLAN直連不可用", ShadowToast.getTextOfLatestToast());

		String recovery = Car.SERVICE + "RECOVERY_CORRDINATE";
		// Outside shadow mode, row 2 sends no RECOVERY_CORRDINATE. Row 1 only shows a toast and
		// starts nothing.
		page.onMenuItemClick(null, 2);
		page.onMenuItemClick(null, 1);
		assertEquals(0, sent(recovery).size());
		assertEquals("未進入雙向投影\n無法進行坐標校正", ShadowToast.getTextOfLatestToast());
		assertNull(next(page));
		// In shadow mode, row 2 sends one recovery request, and row 1 opens calibration and
		// finishes the page.
		app.setShadowMode(true);
		page.onMenuItemClick(null, 2);
		assertEquals(1, sent(recovery).size());
		page.onMenuItemClick(null, 1);
		assertEquals(CoordinateCorrectionActivity.class.getName(), next(page));
		assertTrue(page.isFinishing());
	}
}
