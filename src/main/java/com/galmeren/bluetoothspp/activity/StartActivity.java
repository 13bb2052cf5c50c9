/*
 * Launch screen that gathers device facts into the CommonData application object, starts
 * SppControlService and, after a two-second delay, runs FirstUseCheckRunnable. onCreate records
 * the app version, whether wireless display is supported and connected, and the settings action
 * for it, then stores the service intent for later activities. onResume posts the runnable and
 * onPause removes it. startNextActivity picks ClienActivity or ServerActivity from two saved
 * preferences.
 */
package com.galmeren.bluetoothspp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.WifiDisplayStatus;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.galmeren.bluetoothspp.R;
import com.galmeren.bluetoothspp.common.CommonData;
import com.galmeren.bluetoothspp.common.ToastHelper;
import com.galmeren.bluetoothspp.service.SppControlService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StartActivity extends Activity {

	private SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;

	CommonData appData;
	/**
	 * Created in initData, given its target class in onCreate, and used to stop the service in
	 * onDestroy.
	 */
	private Intent serviceIntent;
	private WifiDisplayStatus displayStatus;
	private DisplayManager displayManager;
	private ToastHelper toaster;
	private Handler handler;

	/**
	 * Posted in onResume and removed in onPause, so leaving within the 2000 ms window cancels it,
	 * and each return restarts the full delay.
	 */
	private Runnable delayedStart = new FirstUseCheckRunnable(this);

	private Object wifiSettingsAction;

	/**
	 * Runs before the other onCreate steps, since they use toaster and appData.
	 */
	private void initData() {
		toaster = new ToastHelper(StartActivity.this);
		appData = (CommonData) getApplication();

		serviceIntent = new Intent();
		//設置activity類型標記：1為ServerActivity，0為StartActivity
		appData.setCurrentActivity(0);
	}

	//用於獲取應用版本
	private void loadVersion() {
		// The package name is fixed here; if the lookup fails, the version falls back to a
		// constant string.
		try {
			PackageInfo info = getPackageManager().getPackageInfo("com.galmeren.bluetoothspp", 0);
			appData.setVersion(info.versionName);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
			appData.setVersion("Ver 001");
		}
	}

	@SuppressLint("InlinedApi")
	//判斷手機Miracast模組狀態
	private void checkMiracast() {
		// Below API 17 the display status lookup is skipped entirely and both flags are cleared.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			toaster.showToast("本設備不支持Miracast", Toast.LENGTH_LONG);
			appData.setMiracastSupported(false);
			appData.setMiracastConnected(false);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			//利用反射獲取Wifi顯示相關功能狀態
			displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
			Method methodgetWfdStatus = null;
			// Reflection finds getWifiDisplayStatus and calls it on the display manager; each
			// caught failure only prints a trace and leaves displayStatus unchanged.
			try {
				Class<?> refDisplayManeger = Class.forName("android.hardware.display.DisplayManager");  
				methodgetWfdStatus = refDisplayManeger.getMethod("getWifiDisplayStatus");
				if (methodgetWfdStatus != null) {
					displayStatus = (WifiDisplayStatus) methodgetWfdStatus.invoke(displayManager);
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			// A failed lookup leaves displayStatus null, which counts as feature state 0.
			int feature = displayStatus == null ? WifiDisplayStatus.FEATURE_STATE_UNAVAILABLE : displayStatus.getFeatureState();
			int active = displayStatus == null ? WifiDisplayStatus.DISPLAY_STATE_NOT_CONNECTED : displayStatus.getActiveDisplayState();
			// Any feature state other than unavailable counts as supported, and connected is true
			// only for a connected active display. Example: an available feature with a connected
			// display sets both flags true.
			if (feature == WifiDisplayStatus.FEATURE_STATE_UNAVAILABLE) {
				toaster.showToast("本設備不支持Miracast", Toast.LENGTH_LONG);
				appData.setMiracastSupported(false);
				appData.setMiracastConnected(false);
			} else {
				appData.setMiracastSupported(true);
				if (active == WifiDisplayStatus.DISPLAY_STATE_CONNECTED) {
					appData.setMiracastConnected(true);
				} else {
					appData.setMiracastConnected(false);
				}
			}
		}
	}

	/**
	 * Reads prefs, so onCreate must have run; an unset key counts as first use.
	 */
	final boolean isFirstUse(){
		return prefs.getBoolean("IS_FIRST_USE", true);
	}

	/**
	 * Reads a static settings-action field by reflection, hence get(null). It tries
	 * ACTION_WIFI_DISPLAY_SETTINGS first and ACTION_CAST_SETTINGS on NoSuchFieldException.
	 * Settings is non-null in that fallback because getField is reached only after forName
	 * succeeded. Only when both fields are missing is the action set to null; other caught
	 * failures leave CommonData unchanged.
	 */
	private void loadWifiDisplayAction() {
		Class<?> Settings = null;
		try {
			Settings = Class.forName("android.provider.Settings");
			wifiSettingsAction = Settings.getField("ACTION_WIFI_DISPLAY_SETTINGS").get(null);
			if (null != wifiSettingsAction) {
				appData.setWifiDisplayAction(wifiSettingsAction.toString());
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			Log.e("StartActivity", "can not find field ACTION_WIFI_DISPLAY_SETTINGS");
			e.printStackTrace();
			try {
				wifiSettingsAction = Settings.getField("ACTION_CAST_SETTINGS").get(null);
				if (null != wifiSettingsAction) {
					appData.setWifiDisplayAction(wifiSettingsAction.toString());
				}
			} catch (NoSuchFieldException e1) {
				Log.e("StartActivity", "can not find field ACTION_CAST_SETTINGS");
				e1.printStackTrace();
				appData.setWifiDisplayAction(null);
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * ClienActivity with autoConnect set is chosen only when IS_CONN_AUTO is true (default true)
	 * and a non-empty AUTO_CONN_ADDRESS is saved. The flag off, or a missing or empty address,
	 * leads to ServerActivity. This activity is not finished here.
	 */
	protected void startNextActivity() {
		Intent intent = new Intent();
		boolean isConnAutoEd = prefs.getBoolean("IS_CONN_AUTO", true);
		String address = prefs.getString("AUTO_CONN_ADDRESS", null);

		if (isConnAutoEd == true && address != null && !address.isEmpty()){
			//是否從Client模式進入標誌
			appData.setAutoConnect(true);
			intent.setClass(StartActivity.this, ClienActivity.class);
		} else {
			appData.setAutoConnect(false);
			intent.setClass(StartActivity.this, ServerActivity.class);
		}
		startActivity(intent);
	}

	@Override
	@SuppressLint("CommitPrefEdits") 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//設置狀態欄與導航欄半透明
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);  
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);//這個是導航帶TRANSLUCENT屬性  
		}
		setContentView(R.layout.activity_start);
		initData();
		loadVersion();
		checkMiracast();
		loadWifiDisplayAction();
		// prefs is assigned only here, after the reflection checks, so isFirstUse and
		// startNextActivity depend on onCreate having completed.
		prefs = getSharedPreferences("Hdmi2WayData", Activity.MODE_PRIVATE); 
		prefsEditor = prefs.edit();
		serviceIntent.setClass(this, SppControlService.class);
		startService(serviceIntent);
		// Stored so that ServerActivity.initData can read the same intent back.
		appData.setServiceIntent(serviceIntent);
	}

	@Override
	protected void onDestroy() {
		// Stops the service that onCreate started with this same intent.
		stopService(serviceIntent);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (handler != null) {
			handler.removeCallbacks(delayedStart);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The handler is created on the first resume, on the main thread, and reused afterwards.
		if (handler == null) {
			handler = new Handler();
		}
		handler.postDelayed(delayedStart, 2000);
	}

}
