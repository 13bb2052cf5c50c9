/*
 * Robolectric tests of ClienActivity, the manual connect screen. They cover the device list built
 * from bonded and connected devices, discovery, the checks made before connecting, auto-connect at
 * launch and the shared connecting dialog. Each test starts from Car.launch, sets up bonded and
 * profile-connected devices and opens the screen with open. It then drives the screen with the
 * activity's own broadcast actions and reads the results from the row maps, toasts, started
 * activities and services, and CommonData.
 */
package com.galmeren.bluetoothspp.activity;

import static com.galmeren.bluetoothspp.activity.Car.ACTIVITY;
import static com.galmeren.bluetoothspp.activity.Car.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ListView;

import com.galmeren.bluetoothspp.R;
import com.galmeren.bluetoothspp.common.CommonData;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Manual (client) mode. */
@RunWith(RobolectricTestRunner.class)
public class ClientScreenTest {
	/**
	 * Prefix of the broadcast actions the screen listens for, such as BT_CONNECTED and
	 * SPP_CONN_FAILED.
	 */
	private static final String CLIENT = ACTIVITY + "ClienActivity.";
	/**
	 * A bonded device that is not a car: its row gets the dev_other_paired icon, and choosing it
	 * is refused.
	 */
	private final BluetoothDevice phone = Car.device("66:55:44:33:22:11", "Phone", 0x020C, BluetoothDevice.BOND_BONDED);

	private static Object row(ClienActivity client, int position, String key) {
		// Each list entry is a map with keys such as dev_address, dev_img and dev_name.
		return ((HashMap) client.deviceList.get(position)).get(key);
	}

	/** Taps the row and confirms the connect dialog. */
	private static void choose(ClienActivity client, int position) {
		((ListView) client.findViewById(R.id.client_list)).performItemClick(null, position, position);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Car.idle();
	}

	private static ActivityController<ClienActivity> open(BluetoothDevice... bonded) {
		// LinkedHashSet keeps the bonded devices in the order given, which the row-order
		// assertions depend on.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(List.of(bonded)));
		ActivityController<ClienActivity> controller = Robolectric.buildActivity(ClienActivity.class).setup();
		Car.idle();
		return controller;
	}

	@Test
	public void listsScansAndConnectsToChosenCar() {
		CommonData app = Car.launch();
		Car.connect(BluetoothProfile.A2DP, Car.car(0x0408));
		ClienActivity client = open(phone, Car.car(0x0408)).get();
		ListView list = client.findViewById(R.id.client_list);
		assertEquals(2, client.deviceList.size());
		// The car is listed second among the bonded devices but comes first because it is
		// connected over A2DP.
		assertEquals(Car.ADDRESS, row(client, 0, "dev_address"));
		assertEquals(R.drawable.dev_car_conn, row(client, 0, "dev_img"));
		assertEquals(R.drawable.dev_other_paired, row(client, 1, "dev_img"));

		Car.touchOver(client.findViewById(R.id.client_scan), MotionEvent.ACTION_DOWN);
		Car.touchOver(client.findViewById(R.id.client_scan), MotionEvent.ACTION_UP);
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		// The test sends the discovery-started broadcast itself; that broadcast is what shows
		// searchDialog.
		Car.send(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		assertTrue(client.searchDialog.isShowing());
		BluetoothDevice found = Car.device("12:34:56:78:9A:BC", "Other car", 0x0404, BluetoothDevice.BOND_NONE);
		Car.send(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		// A found device is added after the two bonded rows, as an unpaired car.
		assertEquals(R.drawable.dev_car_unpaired, row(client, 2, "dev_img"));
		assertEquals(3, list.getAdapter().getCount());
		client.searchDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Car.idle();
		assertFalse(client.searchDialog.isShowing());
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());

		// Row 1 is the phone, which the screen answers with a toast.
		list.performItemClick(null, 1, 1);
		assertEquals("選擇設備不合法\n請重新選擇", ShadowToast.getTextOfLatestToast());
		choose(client, 0);
		assertTrue(client.connectDialog.isShowing());
		assertTrue(Car.serviceStarted(client));
		assertEquals(Car.ADDRESS, app.getRemoteAddress());
		// Mode 2 is client mode, set together with the target address when the connection starts.
		assertEquals(2, app.getMode());

		Car.send(CLIENT + "SPP_CONNECTED");
		assertEquals(ConnSuccsesActitity.class.getName(), next(client));
		// The app announces the finished link to the service once, then opens ConnSuccsesActitity
		// and finishes.
		assertEquals(1, Car.sent(Car.SERVICE + "ALL_CONNECTED").size());
		assertTrue(client.isFinishing());
	}

	@Test
	public void unlinkedOrOtherCarIsNotConnected() {
		CommonData app = Car.launch();
		ClienActivity client = open(Car.car(0x0404)).get();
		choose(client, 0);
		// The car is bonded but no profile links it, so the screen refuses with a toast.
		assertEquals("藍牙未連接\n請在手機設置中進行藍牙的連接操作", ShadowToast.getTextOfLatestToast());
		// As the service stores another car that connects, then reports it.
		app.setDeviceAddress("AA:BB:CC:DD:EE:FF");
		app.setDeviceName("Other car");
		app.setDeviceClass(0x0404);
		// The newly connected car takes row 0 and pushes the bonded car to row 1. Choosing that
		// bonded car is refused because it differs from the linked one.
		Car.send(CLIENT + "BT_CONNECTED");
		choose(client, 1);
		assertEquals("選擇設備與配對藍牙設備不一致", ShadowToast.getTextOfLatestToast());
		assertFalse(Car.serviceStarted(client));
		// A refused choice starts no service and leaves the target address unset.
		assertNull(app.getRemoteAddress());
	}

	@Test
	public void autoConnectAtLaunchConnectsToSavedCarElseReturnsToServer() {
		CommonData app = Car.launch();
		Car.connect(BluetoothProfile.HEADSET, Car.car(0x0404));
		// The saved auto-connect address differs from the linked car's, so the first launch fails.
		Car.prefs().edit().putBoolean("IS_CONN_AUTO", true).putString("AUTO_CONN_ADDRESS", "AA:BB:CC:DD:EE:FF").commit();
		app.setAutoConnect(true);
		ActivityController<ClienActivity> wrong = open(Car.car(0x0404));
		assertEquals("自動連接失敗", ShadowToast.getTextOfLatestToast());
		assertEquals(ServerActivity.class.getName(), next(wrong.get()));
		assertFalse(Car.serviceStarted(wrong.get()));
		wrong.destroy();

		// With the saved address equal to the linked car's, opening the screen connects without a
		// tap.
		Car.prefs().edit().putString("AUTO_CONN_ADDRESS", Car.ADDRESS).commit();
		app.setAutoConnect(true);
		ClienActivity client = open(Car.car(0x0404)).get();
		assertEquals(Car.ADDRESS, app.getRemoteAddress());
		assertTrue(Car.serviceStarted(client));
		assertTrue(client.connectDialog.isShowing());
		Car.send(CLIENT + "SPP_CONN_FAILED");
		assertEquals("SPP連接異常！", ShadowToast.getTextOfLatestToast());
		assertEquals(ServerActivity.class.getName(), next(client));
		// After a failed auto-connect the flag is cleared and the app returns to ServerActivity.
		assertFalse(app.isAutoConnectPending());
	}

	@Test
	public void connectingDialogEndsOnFailureOrLink() {
		CommonData app = Car.launch();
		Car.connect(BluetoothProfile.HEADSET, Car.car(0x0404));
		ClienActivity client = open(Car.car(0x0404)).get();
		choose(client, 0);
		// A second screen opened while the first is connecting also shows connectDialog.
		ActivityController<ClienActivity> again = open();
		assertTrue(again.get().connectDialog.isShowing());
		again.destroy();

		Car.send(CLIENT + "SPP_CONN_FAILED");
		assertFalse(client.connectDialog.isShowing());
		// A failed manual connect stays on this screen; no activity is started.
		assertNull(next(client));
		again = open();
		assertFalse(again.get().connectDialog.isShowing());
		again.destroy();

		choose(client, 0);
		assertTrue(app.isConnecting());
		Car.send(CLIENT + "SPP_CONNECTED");
		assertFalse(app.isConnecting());
	}

	@Test
	public void connectedCarMovesToTopAndBackToPairedOnDisconnect() {
		CommonData app = Car.launch();
		ClienActivity client = open(phone, Car.car(0x0408)).get();
		assertEquals(Car.ADDRESS, row(client, 1, "dev_address"));
		assertEquals(R.drawable.dev_car_paired, row(client, 1, "dev_img"));
		app.setDeviceAddress(Car.ADDRESS);
		app.setDeviceName(Car.NAME);
		app.setDeviceClass(0x0408);
		Car.send(CLIENT + "BT_CONNECTED");
		// The BT_CONNECTED report reuses the car's existing row instead of adding one, so the
		// count stays at 2.
		assertEquals(2, client.deviceList.size());
		assertEquals(Car.ADDRESS, row(client, 0, "dev_address"));
		assertEquals(R.drawable.dev_car_conn, row(client, 0, "dev_img"));
		Car.send(CLIENT + "BT_DISCONNECTED");
		assertEquals(2, client.deviceList.size());
		assertEquals(Car.ADDRESS, row(client, 0, "dev_address"));
		// After the disconnect the car keeps the top row but shows the paired icon.
		assertEquals(R.drawable.dev_car_paired, row(client, 0, "dev_img"));
		assertEquals("Phone", row(client, 1, "dev_name"));
	}

	@Test
	public void disconnectTurnsTheCarRowToPairedWhereverItIs() {
		Car.launch();
		// Both devices are connected here, and the car, bonded second, still lands in row 1.
		Car.connect(BluetoothProfile.A2DP, phone, Car.car(0x0408));
		ClienActivity client = open(phone, Car.car(0x0408)).get();
		assertEquals(Car.ADDRESS, row(client, 1, "dev_address"));
		Car.send(CLIENT + "BT_DISCONNECTED");
		assertEquals(2, client.deviceList.size());
		// After the disconnect the car row is at the top with the paired icon, and the phone
		// follows it.
		assertEquals(R.drawable.dev_car_paired, row(client, 0, "dev_img"));
		assertEquals("Phone", row(client, 1, "dev_name"));
	}
}
