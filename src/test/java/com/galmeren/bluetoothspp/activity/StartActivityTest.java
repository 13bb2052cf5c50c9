/*
 * Robolectric tests for the launcher. StartActivity starts SppControlService when it is created
 * and opens the next screen only after 2000 ms. On a first run it clears IS_FIRST_USE, fills in
 * the application's version, Wi-Fi display action and service intent, and opens the guide. On
 * later runs it opens the client screen only when auto-connect is on with a saved address;
 * otherwise it opens the server screen.
 */
package com.galmeren.bluetoothspp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.galmeren.bluetoothspp.common.CommonData;
import com.galmeren.bluetoothspp.service.SppControlService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher stores the app's state, starts the service and hands off after 2 s. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	/** Starts StartActivity as the launcher does and returns the activity it opens 2 s later. */
	private Intent launch() {
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals(SppControlService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
		// At 1800 ms nothing has started yet. The remaining 200 ms reach the 2000 ms hand-off.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
		assertNull(shadowOf(activity).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void firstRunOpensGuideAndStoresState() {
		Intent next = launch();
		assertEquals(FirstUseGuideActivity.class.getName(), next.getComponent().getClassName());
		// The flag is read with a default of true, so false proves it was written.
		assertFalse(Car.prefs().getBoolean("IS_FIRST_USE", true));
		CommonData data = (CommonData) RuntimeEnvironment.getApplication();
		assertEquals("1.0", data.getVersion());
		assertNotNull(data.getWifiDisplayAction());
		assertNotNull(data.getServiceIntent());
	}

	@Test
	public void laterRunOpensClientWithSavedCarElseServer() {
		// Each launch() builds a fresh activity, so both cases run in one test with only the
		// preferences changed between them.
		Car.prefs().edit().putBoolean("IS_FIRST_USE", false).putBoolean("IS_CONN_AUTO", true)
				.putString("AUTO_CONN_ADDRESS", "00:11:22:33:44:55").commit();
		assertEquals(ClienActivity.class.getName(), launch().getComponent().getClassName());

		// Turning auto-connect off while the address is kept is enough to fall back to the server
		// screen.
		Car.prefs().edit().putBoolean("IS_CONN_AUTO", false).commit();
		assertEquals(ServerActivity.class.getName(), launch().getComponent().getClassName());
	}
}
