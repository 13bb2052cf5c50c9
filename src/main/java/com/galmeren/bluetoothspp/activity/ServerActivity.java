/*
 * Runs the main screen used when no auto-connect target applies. It registers a broadcast receiver
 * for connection and adapter-state actions, builds a four-page guide pager with point indicators
 * and an overflow popup menu, then checks the Bluetooth adapter. When the adapter is on, it looks
 * for a connected headset, A2DP or input profile. It then either requests that profile's proxy
 * through ServerProfileListener or posts message 1 to ServerActivityHandler when none is
 * connected. Menu choices switch to ClienActivity, open a settings or about dialog, or launch the
 * wireless display settings action that StartActivity stored in CommonData.
 */
package com.galmeren.bluetoothspp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galmeren.bluetoothspp.R;
import com.galmeren.bluetoothspp.common.CommonData;
import com.galmeren.bluetoothspp.common.ToastHelper;
import com.galmeren.bluetoothspp.rewrite.JazzyViewPager;
import com.galmeren.bluetoothspp.rewrite.MenuItem;
import com.galmeren.bluetoothspp.rewrite.MenuItemListener;
import com.galmeren.bluetoothspp.rewrite.OnSwitchChangedListener;
import com.galmeren.bluetoothspp.rewrite.PopupMenu;
import com.galmeren.bluetoothspp.rewrite.SlideSwitch;
import com.galmeren.bluetoothspp.rewrite.TransitionEffect;

import java.util.ArrayList;

public class ServerActivity extends Activity implements
	ViewPager.OnPageChangeListener,View.OnClickListener,View.OnTouchListener,OnSwitchChangedListener,MenuItemListener {

	/**
	 * Labels for the settings dialog's multi-choice list; checkedItems holds one flag per entry,
	 * index-aligned with this array.
	 */
	private static final String [] CHOICE_ITEMS = {"應用啟動時自動連接"};
	/**
	 * Background for each guide page. Its length of 4 bounds setCurrentPage, setCurrentPoint and
	 * the indicator loop, so the four guide views and the four indicator children must stay in
	 * step with it.
	 */
	private static final int[] GUIDE_IMAGES = {
		R.drawable.user_guide1,
		R.drawable.user_guide2,
		R.drawable.user_guide3,
		R.drawable.user_guide4
	};
	//自動連線勾選狀態
	private boolean [] checkedItems;
	//狀態更新廣播接收器
	private ServerActivityReceiver stateReceiver;
	/**
	 * Actions are added in onCreate, where the receiver is registered; onDestroy unregisters it.
	 */
	private IntentFilter receiverFilter;

	CommonData appData;
	/**
	 * Service intent that StartActivity stored in CommonData, read back in initData.
	 */
	Intent launchIntent;
	private SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	boolean sppConnected = false;

	//訊息提示
	ToastHelper messageHelper;
	//狀態記錄標籤
	boolean hasConnection = false;

	/**
	 * Cancelled in onDestroy if still showing; the settings and about dialogs built here are not
	 * stored in it.
	 */
	AlertDialog dialog;

	//翻頁視圖
	JazzyViewPager viewPager;
	//導航標籤列表視圖
	private ImageView [] pointViews;
	//定義4個View，用來添加導航圖片
	private View guideView1;
	private View guideView2;
	private View guideView3;
	private View guideView4;

	//四張導航圖片
	private ImageView guideBg1;
	private ImageView guideBg2;
	private ImageView guideBg3;
	private ImageView guideBg4;

	//手機 Menu按鍵模擬
	private ImageButton overflowButton;
	//彈出選單
	private PopupMenu menuPopup;  

	//定義存放image Views的ArrayList
	ArrayList guidePages;

	/**
	 * Null on devices without Bluetooth; checkBluetooth tests for that before any profile lookup.
	 */
	private BluetoothAdapter bluetoothAdapter;
	TextView btStatusText;
	TextView sppStatusText;
	TextView devNameText;
	RelativeLayout btStatusBg;
	SlideSwitch btSwitch;
	LinearLayout progressLayout;

	int deviceClass;
	/**
	 * Index of the indicator currently shown as selected, which is the one kept disabled.
	 */
	private int selectedPoint;

	/**
	 * Receives message 1 from connectProfiles when no headset, A2DP or input profile is connected.
	 */
	@SuppressLint("HandlerLeak")
	Handler messageHandler = new ServerActivityHandler(this);

	/**
	 * Must run before checkBluetooth and loadSettings, which use the adapter, messageHelper and
	 * prefs set here; it also marks this screen as activity 1 in CommonData.
	 */
	private void initData() {
		messageHelper = new ToastHelper(ServerActivity.this);
		checkedItems = new boolean[1];
		prefs = getSharedPreferences("Hdmi2WayData", Activity.MODE_PRIVATE); 
		prefsEditor = prefs.edit();
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		appData = (CommonData) getApplication();
		launchIntent = appData.getServiceIntent();

		appData.setCurrentActivity(1);
	}

	/**
	 * An unset key defaults to true, and the settings dialog opens with this stored tick.
	 */
	private void loadSettings() {
		checkedItems = new boolean[1];
		checkedItems[0] = prefs.getBoolean("IS_CONN_AUTO", true);
	}

	/**
	 * Positions outside 0..3 are ignored; a valid move may also report onPageSelected, which
	 * updates the indicators.
	 */
	private void setCurrentPage(int position){
		if (position >= 0 && position < GUIDE_IMAGES.length) {
			viewPager.setCurrentItem(position);
		}
	}

	/**
	 * All four guide pages inflate the same layout and differ only in the background set below.
	 * Overflow touches and switch changes both come back to this activity, and initPagerAndMenu
	 * needs guidePages and viewPager assigned first.
	 */
	@SuppressLint("InflateParams")
	private void initViews() {
		LayoutInflater layoutInflater = LayoutInflater.from(ServerActivity.this);
		guideView1 = layoutInflater.inflate(R.layout.first_use_guide_view1, null);
		guideView2 = layoutInflater.inflate(R.layout.first_use_guide_view1, null);
		guideView3 = layoutInflater.inflate(R.layout.first_use_guide_view1, null);
		guideView4 = layoutInflater.inflate(R.layout.first_use_guide_view1, null);

		devNameText = (TextView) findViewById(R.id.server_dev_name);
		overflowButton = (ImageButton) findViewById(R.id.server_overflow);
		btSwitch = (SlideSwitch) findViewById(R.id.server_bt_switch);
		sppStatusText = (TextView) findViewById(R.id.server_spp_status);
		btStatusText = (TextView) findViewById(R.id.server_bt_status);
		btStatusBg = (RelativeLayout) findViewById(R.id.server_bt_status_bg);
		progressLayout = (LinearLayout) findViewById(R.id.server_progress);
		progressLayout.setVisibility(View.GONE);

		guideBg1 = (ImageView) guideView1.findViewById(R.id.guide_view1_bg);
		guideBg2 = (ImageView) guideView2.findViewById(R.id.guide_view1_bg);
		guideBg3 = (ImageView) guideView3.findViewById(R.id.guide_view1_bg);
		guideBg4 = (ImageView) guideView4.findViewById(R.id.guide_view1_bg);

		guideBg1.setBackgroundResource(GUIDE_IMAGES[0]);
		guideBg2.setBackgroundResource(GUIDE_IMAGES[1]);
		guideBg3.setBackgroundResource(GUIDE_IMAGES[2]);
		guideBg4.setBackgroundResource(GUIDE_IMAGES[3]);

		guidePages = new ArrayList();
		viewPager = (JazzyViewPager) findViewById(R.id.server_viewpager);

		overflowButton.setOnTouchListener(this);
		btSwitch.setOnSwitchChangedListener(this);

		menuPopup = new PopupMenu(this, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);  
		menuPopup.setMenuItemListener(this);

		initPagerAndMenu();
	}

	//更新導航標籤選中狀態
	private void setCurrentPoint(int position){
		// The new position is disabled and the old one re-enabled. Example: with selectedPoint 0,
		// position 2 disables point 2, enables point 0 and stores 2; a repeat call with 2 then
		// does nothing.
		if (position >= 0 && position <= GUIDE_IMAGES.length - 1) {
			if (selectedPoint != position){
				pointViews[position].setEnabled(false);
				pointViews[selectedPoint].setEnabled(true);
				selectedPoint = position;
			}
		}
	}

	/**
	 * Pages are added in guideView1..4 order, and menu items in the order that onMenuItemClick's
	 * positions 0 to 3 expect.
	 */
	private void initPagerAndMenu() {
		guidePages.add(guideView1);
		guidePages.add(guideView2);
		guidePages.add(guideView3);
		guidePages.add(guideView4);

		viewPager.setTransitionEffect(TransitionEffect.valueOf("CubeOut"));
		viewPager.setAdapter(new ServerPagerAdapter(this));
		viewPager.setPageMargin(30);
		viewPager.setOnPageChangeListener(this);

		menuPopup.addItem(new MenuItem(this, "手動模式", R.drawable.ic_menu_friendslist));
		menuPopup.addItem(new MenuItem(this, "連接設置", R.drawable.ic_menu_manage));
		menuPopup.addItem(new MenuItem(this, "WLAN直連", R.drawable.wlan_direct_enable));
		menuPopup.addItem(new MenuItem(this, "關於APP", R.drawable.ic_menu_info_details));

		initPointIndicators();
	}

	//底部導航標籤初始化
	private void initPointIndicators(){
		// Takes the first four children of the point layout as indicators, so that layout must
		// hold at least that many ImageViews; each stores its index as an Integer tag that onClick
		// casts back.
		LinearLayout pointLayout = (LinearLayout) findViewById(R.id.server_point_layout);
		pointViews = new ImageView[GUIDE_IMAGES.length];
		for (int i = 0; i < GUIDE_IMAGES.length; i++) {
			pointViews[i] = (ImageView) pointLayout.getChildAt(i);
			pointViews[i].setEnabled(true);
			pointViews[i].setOnClickListener(this);
			pointViews[i].setTag(i);
		}    
		//設置選中狀態
		selectedPoint = 0;     
		pointViews[selectedPoint].setEnabled(false);
	}

	/**
	 * Without an adapter, only a toast is shown and no profile lookup happens. A disabled adapter
	 * triggers the system enable request with code 1, which onActivityResult handles. An enabled
	 * adapter turns the switch on and checks profiles at once.
	 */
	private void checkBluetooth() {
		if (bluetoothAdapter == null) {
			messageHelper.showToast("藍牙不支持！", Toast.LENGTH_LONG);
		} else {
			if (!bluetoothAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, 1);
			} else {
				btSwitch.setStatus(true);
				connectProfiles();
			}
		} 
	}

	/**
	 * Headset is preferred, then A2DP, then input. Example: headset disconnected, A2DP and input
	 * connected gives A2DP. The 0 assigned when nothing is connected is not passed on, because
	 * that case takes the message branch below.
	 */
	@SuppressLint("NewApi")
	private void connectProfiles() {
		int a2dpState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
		int headsetState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
		// 4 為輸入裝置設定檔
		int inputState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HID_HOST);

		int profile = BluetoothProfile.HID_HOST;

		//查找已連接的設定檔
		if (headsetState == BluetoothProfile.STATE_CONNECTED) {
			profile = BluetoothProfile.HEADSET;
		} else if (a2dpState == BluetoothProfile.STATE_CONNECTED) {
			profile = BluetoothProfile.A2DP;
		} else if (inputState != BluetoothProfile.STATE_CONNECTED){
			profile = 0;
		}

		// With no profile connected, it records that and posts message 1 instead of requesting a
		// proxy.
		if (headsetState != BluetoothProfile.STATE_CONNECTED && a2dpState != BluetoothProfile.STATE_CONNECTED
				&& inputState != BluetoothProfile.STATE_CONNECTED) {
			hasConnection = false;

			Message msg = new Message();   
			msg.what = 1;  
			messageHandler.sendMessage(msg);  
		} else {
			// The proxy arrives asynchronously in ServerProfileListener.
			bluetoothAdapter.getProfileProxy(this, new ServerProfileListener(this), profile);
		}
	}

	/**
	 * The action string comes from StartActivity.loadWifiDisplayAction and is null when neither
	 * settings field was found there.
	 */
	private void openWifiDisplaySettings() {
		if (appData.getWifiDisplayAction() != null) {
			startActivity(new Intent(appData.getWifiDisplayAction()));
		} else  {
			messageHelper.showToast("WLAN直連不可用", Toast.LENGTH_LONG);
		}
	}

	/**
	 * checkedItems supplies the initial tick, so loadSettings must have run. The dialog cannot be
	 * cancelled, which leaves OK as the only way to close it.
	 */
	private void showSettingsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ServerActivity.this);
		builder.setTitle("設置");
		builder.setMultiChoiceItems(CHOICE_ITEMS, checkedItems, new ServerAutoConnListener(this));

		builder.setPositiveButton("OK", null);
		builder.setCancelable(false);
		builder.create();
		builder.show();
	}

	/**
	 * The version text comes from CommonData, filled by StartActivity.loadVersion.
	 */
	private void showAboutDialog() {
		new AlertDialog.Builder(ServerActivity.this).setTitle("關於").setMessage("應用名：Hdmi2Way\n版本    ：Ver" + 
				appData.getVersion() + "\n所有權：範例企業")
				.setPositiveButton("OK", null).create().show();
	}

	/**
	 * Opens the success screen and broadcasts the all-connected action, then finishes so that back
	 * does not return here.
	 */
	public void openConnSuccess(){
		final Intent i = new Intent();
		i.setClass(ServerActivity.this, ConnSuccsesActitity.class);  
		startActivity(i); 

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.galmeren.bluetoothspp.service.SppControlService.ALL_CONNECTED");
		sendBroadcast(broadcastIntent);
		finish();
	}
	//OnPageChangeListener
	@Override
	public void onPageSelected(int position) {
		// Keeps the indicators in step with swipes.
		setCurrentPoint(position);
	}
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	//SwitchedListener
	@Override
	public void onSwitchChanged(SlideSwitch slideSwitch, int onStatus) {
		// Status 0 turns the adapter off directly. Status 1 asks the user to enable it only while
		// hasConnection is false, reusing request code 1 from checkBluetooth. Other values do
		// nothing.
		if (onStatus == 0) {
			bluetoothAdapter.disable();
		} else if (onStatus == 1) {
			if (hasConnection == false) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, 1);
			}
		}
	}

	//MenuItemClickListener
	@Override
	public void onMenuItemClick(MenuItem item,int position) {
		// Positions follow the order items were added in initPagerAndMenu; manual mode finishes
		// this activity after starting ClienActivity.
		switch (position) {
		case 0:
			final Intent manualIntent = new Intent();
			manualIntent.setClass(ServerActivity.this, ClienActivity.class);  
			startActivity(manualIntent); 
			finish();
			break;
		case 1:
			showSettingsDialog();
			break;
		case 2:
			openWifiDisplaySettings();
			break;
		case 3:
			showAboutDialog();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 covers both enable requests. A refusal turns the switch back off so it
		// matches the adapter, and acceptance needs no action here.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				;
			} else if (resultCode == RESULT_CANCELED) {
				btSwitch.setStatus(false);
			}
		}
	}

	//OnClickListener
	@Override
	public void onClick(View view) {  
		// Only the indicator views register this click listener, and each carries an Integer tag
		// from initPointIndicators.
		int index = (Integer) view.getTag();  
		setCurrentPage(index);  
		setCurrentPoint(index);  
	} 

	/**
	 * The window feature must be requested before setContentView. The receiver is registered
	 * first, then initData, initViews and checkBluetooth run in that order because each uses
	 * fields the previous one sets; loadSettings needs prefs from initData.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.server);
		//設置狀態欄與導航欄半透明
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);  
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);//這個是導航帶TRANSLUCENT屬性  
		}

		stateReceiver = new ServerActivityReceiver(this);
		receiverFilter = new IntentFilter();
		receiverFilter.addAction("com.galmeren.bluetoothspp.activity.ServerActivity.SPP_COONECTED");
		receiverFilter.addAction("com.galmeren.bluetoothspp.activity.ServerActivity.BT_CONNECTED");
		receiverFilter.addAction("com.galmeren.bluetoothspp.activity.ServerActivity.BT_DISCOONECTED");
		receiverFilter.addAction("com.galmeren.bluetoothspp.activity.ServerActivity.SPP_CONN_FAILED");
		receiverFilter.addAction("com.galmeren.bluetoothspp.activity.StartActivity.COMMUNICATION_FAILED");
		// System adapter state changes arrive through the same receiver as the app's own actions.
		receiverFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
		registerReceiver(stateReceiver, receiverFilter);

		initData();
		initViews();
		checkBluetooth();
		loadSettings();
		Log.i("ServerActivity", "onCreate()");
	}

	@Override
	protected void onDestroy() {

		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
		}
		// Pairs with the registration in onCreate; unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		unregisterReceiver(stateReceiver);

		super.onDestroy();
		Log.i("ServerActivity", "onDestroy()");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the home screen instead of finishing, so this activity stays alive; returning
		// true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent(Intent.ACTION_MAIN);            
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);             
			i.addCategory(Intent.CATEGORY_HOME);               
			startActivity(i); 
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("ServerActivity", "onPause()");
	}

	/**
	 * Always returns true, consuming every touch; only the overflow button registers this
	 * listener. The pressed image shows on down, and the popup opens on up, anchored to the
	 * button.
	 */
	@Override
	@SuppressLint("ClickableViewAccessibility")
	//OnTouchListener
	public boolean onTouch(View v, MotionEvent event) {
		int viewID = v.getId();

		switch (viewID) {
		//處理Menu按鍵
		case R.id.server_overflow:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				overflowButton.setBackgroundResource(R.drawable.overflow_press);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				overflowButton.setBackgroundResource(R.drawable.overflow_normal);
				menuPopup.show(v);
			}
			break;
		default:
			break;
		}
		return true;
	}

}
