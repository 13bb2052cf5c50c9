/*
 * Test helpers that play the phone's Bluetooth adapter and the car through Robolectric shadows and
 * drive the app from outside. Each test calls launch first: it runs StartActivity so CommonData is
 * filled in, then switches the adapter on. device and car build shadow devices, which connect
 * hands to a profile proxy. send, idle and the touch helpers push broadcasts and input through the
 * main looper, so the app's receivers have run before the test asserts.
 */
package com.galmeren.bluetoothspp.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galmeren.bluetoothspp.common.CommonData;
import com.galmeren.bluetoothspp.service.SppControlService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The phone's adapter and the car, played by Robolectric's shadows; the app as launched. */
final class Car {
	static final String ADDRESS = "00:11:22:33:44:55", NAME = "CarUnit";
	/**
	 * Prefixes for action strings: a test appends a class name and an action, as in ACTIVITY +
	 * "ClienActivity." + "SPP_CONNECTED".
	 */
	static final String ACTIVITY = "com.galmeren.bluetoothspp.activity.", SERVICE = "com.galmeren.bluetoothspp.service.SppControlService.";

	/** The app as StartActivity leaves it (version, settings action, service intent); adapter on. */
	static CommonData launch() {
		// Takes StartActivity's own service start off the queue, so a later serviceStarted call
		// sees only starts made by the screen under test.
		shadowOf(Robolectric.buildActivity(StartActivity.class).create().get()).getNextStartedService();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		return (CommonData) RuntimeEnvironment.getApplication();
	}

	static BluetoothDevice device(String address, String name, int deviceClass, int bondState) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		// BluetoothClass is built from a parcel holding only the class int. setDataPosition(0)
		// rewinds the parcel so createFromParcel reads back the value just written.
		Parcel parcel = Parcel.obtain();
		parcel.writeInt(deviceClass);
		parcel.setDataPosition(0);
		shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
		shadowOf(device).setBondState(bondState);
		return device;
	}

	static BluetoothDevice car(int deviceClass) { return device(ADDRESS, NAME, deviceClass, BluetoothDevice.BOND_BONDED); }

	/** Connects the devices over the profile, as the phone's Bluetooth settings would. */
	static void connect(int profile, BluetoothDevice... devices) {
		final List<BluetoothDevice> connected = new ArrayList<>(Arrays.asList(devices));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(profile, BluetoothProfile.STATE_CONNECTED);
		// The proxy answers both device queries with every device given, whatever states are asked
		// for, and reports any device as connected.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(profile, new BluetoothProfile() {
			@Override public List<BluetoothDevice> getConnectedDevices() { return connected; }
			@Override public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) { return connected; }
			@Override public int getConnectionState(BluetoothDevice device) { return STATE_CONNECTED; }
			@Override public void onServiceConnected(IBinder service) {}
			@Override public void onServiceDisconnected() {}
			@Override public BluetoothAdapter getAdapter() { return BluetoothAdapter.getDefaultAdapter(); }
		});
	}

	static void send(String action) { send(new Intent(action)); }

	static void send(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Runs the queued main-looper work, so receivers have handled the broadcast before send
		// returns.
		idle();
	}

	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	static SharedPreferences prefs() {
		// In the tests, the app reads its auto-connect settings from this preferences file.
		return RuntimeEnvironment.getApplication().getSharedPreferences("Hdmi2WayData", Context.MODE_PRIVATE);
	}

	/** The broadcasts the app has sent with this action. */
	static List<Intent> sent(String action) {
		List<Intent> intents = new ArrayList<>();
		// The recorded list also holds broadcasts the tests sent through send, so filter on an
		// action that only the app sends.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) intents.add(intent);
		}
		return intents;
	}

	/** The class of the next activity started, or null. */
	static String next(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** Whether the next service started is SppControlService. */
	static boolean serviceStarted(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedService();
		return intent != null && intent.getComponent().getClassName().equals(SppControlService.class.getName());
	}

	static String text(Activity activity, int id) {
		return String.valueOf(((TextView) activity.findViewById(id)).getText());
	}

	static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		// The event lands at (5, 5) in the view's own coordinates and goes to that view alone.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
	}

	/** Touches the screen at the middle of the view, so that the word drawn over it is touched first. */
	static void touchOver(View view, int action) {
		// Idles first so that pending layout has run and the view's position and size are current.
		idle();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		// The event goes to the root view at the view's centre in window coordinates, so hit
		// testing picks whatever view is on top at that point.
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2, 0));
	}
}
