/*
 * Shows the details of an established Bluetooth SPP link between a car unit and the phone, taken
 * from the application-wide CommonData, and offers an overflow popup menu of actions. onCreate
 * registers a ConnSuccsesReceiver for four broadcast actions, opens shared preferences, creates
 * the popup menu, then binds views, fills the menu and text, and loads the auto-connect flag. That
 * order matters because bindViews attaches this activity to the popup menu, and initMenuAndText
 * reads commonData. Menu choices show dialogs, open other activities, or send broadcasts whose
 * actions are named after SppControlService. The Back key sends the user to the home screen
 * instead of closing this screen.
 */
package com.galmeren.bluetoothspp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galmeren.bluetoothspp.R;
import com.galmeren.bluetoothspp.common.CommonData;
import com.galmeren.bluetoothspp.common.ToastHelper;
import com.galmeren.bluetoothspp.rewrite.MenuItem;
import com.galmeren.bluetoothspp.rewrite.MenuItemListener;
import com.galmeren.bluetoothspp.rewrite.PopupMenu;
import com.galmeren.bluetoothspp.rewrite.ScrollView;

/**
 * Receives touches on the overflow button through View.OnTouchListener and popup menu item clicks
 * through MenuItemListener.
 */
public class ConnSuccsesActitity extends Activity implements View.OnTouchListener, MenuItemListener {
	/* 接續裝置資訊文字 */
	private TextView btStatus, sppStatus;
	private TextView devName, carDevName, carDevAddr, carDevMode;
    private TextView phoneDevAddr, phoneDevMode;
    private ScrollView phoneDevName;
	private ImageButton overflowMenuBt;
	private PopupMenu popupMenu;
	private ConnSuccsesReceiver connSuccsesReceiver;
	private IntentFilter filter;

	/* 設置對話框選項 */
	private static final String[] settingsItems = { "應用啟動時自動連接" };
	/**
	 * One-element array backing the single entry of settingsItems; the framework's multi-choice
	 * dialog writes the user's toggle back into it, so the next dialog opens with the last state.
	 */
	private boolean[] autoConnChecked;
	/**
	 * Preferences file "Hdmi2WayData", opened in onCreate; the editor below is created from it
	 * once and kept.
	 */
	private SharedPreferences prefs;
	SharedPreferences.Editor editor;
	/**
	 * The Application object cast to CommonData; it supplies device names and addresses, car mode,
	 * role, version name and projection state.
	 */
	CommonData commonData;
	private ToastHelper toast;

	/**
	 * Needs popupMenu to be constructed already, otherwise the last line throws; onCreate creates
	 * it just before calling this.
	 */
	private void bindViews() {
		this.btStatus = (TextView) this.findViewById(R.id.conn_bt_status);
		this.sppStatus = (TextView) this.findViewById(R.id.conn_spp_status);
		this.devName = (TextView) this.findViewById(R.id.conn_dev_name);
		this.carDevName = (TextView) this.findViewById(R.id.conn_car_dev_name);
		this.carDevAddr = (TextView) this.findViewById(R.id.conn_car_dev_addr);
		this.carDevMode = (TextView) this.findViewById(R.id.conn_car_dev_mode);
		this.phoneDevName = (ScrollView) this.findViewById(R.id.conn_phone_dev_name);
		this.phoneDevAddr = (TextView) this.findViewById(R.id.conn_phone_dev_addr);
		this.phoneDevMode = (TextView) this.findViewById(R.id.conn_phone_dev_mode);

		this.overflowMenuBt = (ImageButton) this.findViewById(R.id.conn_overflow);
		this.overflowMenuBt.setOnTouchListener(this);
		// Makes onMenuItemClick receive the position of each item chosen in the popup.
		this.popupMenu.setMenuItemListener(this);
	}

	/**
	 * The order of the addItem calls fixes positions 0 to 5, which onMenuItemClick switches on, so
	 * a reorder here must be matched there.
	 */
	private void initMenuAndText() {
		popupMenu.addItem(new MenuItem(this, "連接設置", R.drawable.ic_menu_manage));
		popupMenu.addItem(new MenuItem(this, "校正坐標", R.drawable.ic_menu_mylocation));
		popupMenu.addItem(new MenuItem(this, "恢復校正", R.drawable.ic_menu_revert));
		popupMenu.addItem(new MenuItem(this, "WLAN直連", R.drawable.wlan_direct_enable));
		popupMenu.addItem(new MenuItem(this, "斷開連接", R.drawable.ic_menu_close_clear_cancel));
		popupMenu.addItem(new MenuItem(this, "關於APP", R.drawable.ic_menu_info_details));

		String carDname = commonData.getCarDeviceName();
		String carDaddr = commonData.getCarDeviceAddress();
		String phoneDname = commonData.getPhoneDeviceName();
		String phoneDaddr = commonData.getPhoneDeviceAddress();
		
		btStatus.setText(R.string.spp_connectef);
		sppStatus.setText(R.string.dev_type_car);
		devName.setText(carDname);
		carDevName.setText("設備名稱：" + carDname);
		carDevAddr.setText("設備地址：" + carDaddr);
		phoneDevName.setText(phoneDname);
		phoneDevAddr.setText("設備地址：" + phoneDaddr);
		// Fills carDevMode from the mode string stored in commonData; see setCarMode for the
		// accepted values.
		setCarMode(commonData.getCarMode());
		phoneDevMode.setText(R.string.mobile_mode_other);
	}

	/**
	 * Reads IS_CONN_AUTO, defaulting to false when the key has never been written.
	 */
	private void loadAutoConnectSetting() {
		this.autoConnChecked = new boolean[1];
		this.autoConnChecked[0] = this.prefs.getBoolean("IS_CONN_AUTO", false);
	}

	/**
	 * Broadcasts the coordinate recovery request only while bidirectional projection is active;
	 * otherwise the menu item does nothing and gives no feedback.
	 */
	private void sendRecoveryBroadcast() {
		if (this.commonData.isBidirectionalProjection()) {
			Intent recoveryIt = new Intent();
			recoveryIt.setAction("com.galmeren.bluetoothspp.service.SppControlService.RECOVERY_CORRDINATE");
			this.sendBroadcast(recoveryIt);
		}
	}

	/**
	 * Finishes this screen so the correction screen replaces it; CoordinateCorrectionActivity
	 * starts this activity again when correction is cancelled.
	 */
	private void openCoordinateCorrection() {
		if (this.commonData.isBidirectionalProjection()) {
			Intent corrIt = new Intent();
			corrIt.setClass(this, CoordinateCorrectionActivity.class);
			this.startActivity(corrIt);
			this.finish();
		} else {
			this.toast.show("未進入雙向投影\n無法進行坐標校正", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * A null action from commonData means WLAN direct is unavailable, which is reported by a long
	 * toast instead of starting an activity.
	 */
	private void openWlanDirect() {
		if (this.commonData.getWlanDirectAction() != null) {
			Intent wlanDirectIt = new Intent(this.commonData.getWlanDirectAction());
			this.startActivity(wlanDirectIt);
		} else {
			this.toast.show("WLAN直連不可用", Toast.LENGTH_LONG);
		}
	}

	/**
	 * Sent unconditionally, unlike the recovery broadcast, which checks the projection state
	 * first.
	 */
	private void sendShutDownBroadcast() {
		Intent shutDownIt = new Intent();
		shutDownIt.setAction("com.galmeren.bluetoothspp.service.SppControlService.SHUT_DOWN_SPP");
		this.sendBroadcast(shutDownIt);
	}

	/**
	 * The dialog is not cancelable, so only the OK button, which has no listener and just
	 * dismisses, closes it; ticking the box is handled by ConnSuccsesAutoConnListener.
	 */
	private void showSettingsDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("設置");
		dialog.setMultiChoiceItems(settingsItems, this.autoConnChecked,
				new ConnSuccsesAutoConnListener(this));
		dialog.setPositiveButton("OK", null);
		dialog.setCancelable(false);
		dialog.create();
		dialog.show();
	}

	/**
	 * Builds the about text using the version name from commonData and shows it in a dialog closed
	 * by OK.
	 */
	private void showAboutDialog() {
		String about = "應用名：Hdmi2Way\n" + "版本    ：Ver" + this.commonData.getVersionName() + "\n"
				+ "所有權：Example Studio";
		AlertDialog.Builder abtDialog = new AlertDialog.Builder(this);
		abtDialog.setTitle("關於").setMessage(about)
				.setPositiveButton("OK", null).create().show();
	}

	/**
	 * Role 1 opens ServerActivity and role 2 opens ClienActivity, then this screen finishes.
	 */
	public void openRoleActivity() {
		Intent it = new Intent();
		if (this.commonData.getRole() == 1) {
			it.setClass(this, ServerActivity.class);
		} else if (this.commonData.getRole() == 2) {
			it.setClass(this, ClienActivity.class);
		}
		this.startActivity(it);
		this.finish();
	}

	@Override
	public void onMenuItemClick(MenuItem item, int position) {
		// Positions follow the addItem order in initMenuAndText.
		switch (position) {
		case 0:
			showSettingsDialog();
			break;
		case 1:
			openCoordinateCorrection();
			break;
		case 2:
			sendRecoveryBroadcast();
			break;
		case 3:
			openWlanDirect();
			break;
		case 4:
			sendShutDownBroadcast();
			break;
		case 5:
			showAboutDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * null and "other" both show the "other" mode text, "hdmi" and "miracast" have their own
	 * texts, and any other string leaves the current text unchanged.
	 */
	public void setCarMode(String mode) {
		if (mode == null || mode.equals("other")) {
			this.carDevMode.setText(R.string.car_mode_other);
		} else if (mode.equals("hdmi")) {
			this.carDevMode.setText(R.string.car_mode_hdmi);
		} else if (mode.equals("miracast")) {
			this.carDevMode.setText(R.string.car_mode_miracast);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.connect_info);
		/* 設置狀態欄透明 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}

		// The receiver is given this activity and listens for four actions addressed to it; it is
		// unregistered in onDestroy.
		this.connSuccsesReceiver = new ConnSuccsesReceiver(this);
		this.filter = new IntentFilter();
		this.filter.addAction("com.galmeren.bluetoothspp.activity.ConnSuccsesActitity.BT_DISCONNECTED");
		this.filter.addAction("com.galmeren.bluetoothspp.activity.ConnSuccsesActitity.CAR_MODE");
		this.filter.addAction("com.galmeren.bluetoothspp.activity.ConnSuccsesActitity.SHUT_DOWN_SPP");
		this.filter.addAction("com.galmeren.bluetoothspp.activity.ConnSuccsesActitity.SPP_CONN_ERROR");
		this.registerReceiver(this.connSuccsesReceiver, this.filter);

		this.prefs = this.getSharedPreferences("Hdmi2WayData", MODE_PRIVATE);
		this.editor = this.prefs.edit();
		this.toast = new ToastHelper(this);
		this.commonData = (CommonData) this.getApplication();
		// Created before bindViews, which registers the menu item listener on it.
		this.popupMenu = new PopupMenu(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		bindViews();
		initMenuAndText();
		loadAutoConnectSetting();
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate; skipping it would leak the receiver when the
		// activity is destroyed.
		this.unregisterReceiver(this.connSuccsesReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back acts like Home: this task moves behind the launcher and the connection screen stays
		// alive.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 按HOME键掉出主界面
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent evt) {
		// A press shows the pressed drawable, and the release restores the normal drawable and
		// opens the popup anchored to the button. Returning false lets the view go on handling the
		// event.
		switch (v.getId()) {
		case R.id.conn_overflow:
			if (evt.getAction() == MotionEvent.ACTION_DOWN) {
				this.overflowMenuBt.setBackgroundResource(R.drawable.overflow_press);
			} else if (evt.getAction() == MotionEvent.ACTION_UP){
				this.overflowMenuBt.setBackgroundResource(R.drawable.overflow_normal);
				this.popupMenu.show(v);
			}
			break;
		default:
			break;
		}
		return false;
	}
}
