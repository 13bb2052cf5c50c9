/*
 * Android service that owns a Bluetooth SPP link to a host, acting as server (mode 1) or client
 * (mode 2) as commonData.getMode() says at each start command. handleHostCommand parses host text
 * lines, answers over the socket with sendToHost, and hands UI work to messageHandler by message
 * code. Helper classes in this package receive the service itself and change its package-private
 * fields (socket, connected, linked, overlayShown, handlers), so those fields are shared state. A
 * receiver registered in onCreate feeds system and app broadcasts in, and broadcasts go out to the
 * role's activities. The service also tracks whether YouTube is in front and keeps a blank system
 * overlay laid out for the host.
 */
package com.galmeren.bluetoothspp.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothInputDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.galmeren.bluetoothspp.common.CommonData;
import com.galmeren.bluetoothspp.common.ToastHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class SppControlService extends Service {
	CommonData commonData;
	BluetoothAdapter bluetoothAdapter;
	/**
	 * Created lazily by MessageHandler. It carries the delayed connectTask and disconnectTask
	 * posts, and each path cancels the other task before posting its own.
	 */
	Handler bluetoothHandler = null;
	/**
	 * Runs the 500 ms youtubeTask loop; MessageHandler case 8 removes that task when the link
	 * drops.
	 */
	Handler youtubeHandler = null;

	/**
	 * Reset to 0 on a LINK command and whenever the server or client side stops.
	 */
	int connectCount = 0;
	int posX = 0;
	int posY = 0;
	/**
	 * These three hold 0 or 1 copies of the HDMI, Miracast and shadow flags, written by
	 * buildDeviceInfo.
	 */
	private int hdmiState = 0;
	private int miracastState = 0;
	private int shadowState = 0;

	boolean busy = false;
	private int mode;
	/**
	 * connected gates the ORIENTATION overlay, device-info resends on rotation and the YouTube
	 * polling loop; every stop path sets it false.
	 */
	boolean connected = false;
	boolean linked = false;
	/**
	 * Tracks whether an overlay was requested; each teardown path clears it together with
	 * removeOverlay.
	 */
	boolean overlayShown = false;

	/**
	 * Values of DisplayManager's wifi-display action and extra, read by reflection. They stay null
	 * if the lookup fails, and then no wifi-display action is registered.
	 */
	Object wifiDisplayAction = null;
	Object wifiDisplayStatusExtra = null;
	private String deviceSize = null;

	private boolean hdmiPlugged = false;
	private boolean miracastEnabled = false;
	private View overlayView;
	private WindowManager windowManager;
	private ClientConnectThread clientThread;
	private ServerAcceptThread serverThread;
	/**
	 * Socket fields filled by the accept and connect threads. sendToHost writes to socket, and the
	 * stop methods close these fields and set them to null.
	 */
	BluetoothServerSocket serverSocket = null;
	BluetoothSocket socket = null;
	BluetoothDevice remoteDevice = null;
	InputReadThread ioThread;
	BluetoothInputDevice inputDevice = null;
	StatusSendThread statusSendThread;
	LinkCheckThread linkCheckThread;

	private IntentFilter filter;
	private SppEventReceiver receiver;
    ToastHelper toastHelper;

	/**
	 * Passed to getProfileProxy in onCreate; it fills inputDevice once the proxy arrives.
	 */
	private BluetoothProfile.ServiceListener profileListener = new BluetoothProfileListener(
			this);

	@SuppressLint("HandlerLeak")
	Handler messageHandler = new MessageHandler(this);

	/**
	 * Each task is created once and reused, so removeCallbacks with the same instance can cancel a
	 * pending post.
	 */
	Runnable disconnectTask = new DisconnectBroadcastTask(this);
	Runnable connectTask = new ConnectBroadcastTask(this);
	
	ActivityManager activityManager = null;
	UsageStatsManager usageStatsManager = null;

	Runnable youtubeTask = new YoutubeWatchTask(this);

	/**
	 * Invokes the hidden connect(BluetoothDevice) on the proxy held in inputDevice, so it needs
	 * that proxy to have arrived first. Reflection errors are printed and otherwise ignored.
	 */
	void connectInputDevice(BluetoothDevice btDevice) {
		// 建立蓝芽装置连线
		try {
			Class<?> classBluetoothInputDevice = Class
					.forName("android.bluetooth.BluetoothInputDevice");
			Method methodconnect = classBluetoothInputDevice.getMethod(
					"connect", BluetoothDevice.class);

			methodconnect.invoke(inputDevice, btDevice);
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
	}

	@SuppressLint("NewApi")
	private boolean hasUsageAccess(Context context) {
		// Checks the GET_USAGE_STATS app op for this package's uid. Only MODE_ALLOWED counts, so a
		// default or ignored mode, or an unknown package name, gives false.
		boolean isPermitted = false;
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = packageManager.getApplicationInfo(
					context.getPackageName(), 0);
			AppOpsManager appOpsManager = (AppOpsManager) context
					.getSystemService("appops");
			int mode = appOpsManager.checkOpNoThrow(
					AppOpsManager.OPSTR_GET_USAGE_STATS,
					applicationInfo.uid, applicationInfo.packageName);
			isPermitted = (mode == AppOpsManager.MODE_ALLOWED);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return isPermitted;
	}

	final boolean isPackageInstalled(Context context, String targetPackage) {
		boolean installed = false;
		PackageManager manager = context.getPackageManager();
		try {
			// A successful lookup is the test; NameNotFoundException means the package is absent.
			manager.getPackageInfo(targetPackage, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException exception) {
			installed = false;
		}
		return installed;
	}

	void showUsageAccessDialog(Context context) {
		if (!hasUsageAccess(context)) {
			// Built on the application context with the TYPE_SYSTEM_ALERT window type, because a
			// service has no activity window to attach a dialog to. The dialog cannot be dismissed
			// with back; confirm opens usage-access settings and cancel closes it.
			AlertDialog dialog = new AlertDialog.Builder(getApplicationContext())
					.setTitle("警告")
					.setMessage(
							"雙向連接需要打開\"使用量存取權\"\n若取消可自行前往:\n"
									+ "\"設定->安全性->具使用量存取權應用程式->Hdmi2way\" 手動打開")
					.setPositiveButton("確認", new UsageAccessClickListener(this))
					.setNegativeButton("取消", new CancelClickListener(this))
					.setCancelable(false).create();
			dialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			dialog.show();
		}
	}

	/**
	 * Commands are matched by substring, not equality, so one line can trigger up to three
	 * actions: one branch of the first else-if chain, the LAUNCH,1 block and one status post. For
	 * example, a line holding ">>HOST,SHADOW,IN" and "Hdmi" sets shadow mode and posts "hdmi".
	 */
	void handleHostCommand(String resString) {

		// 接收連線指令
		if (resString.indexOf(">>HOST,LINK") != -1) {
			// A LINK command marks the link, resets the retry count and replies with device info
			// before notifying the role's activity.
			linked = true;
			connectCount = 0;
			sendToHost(buildDeviceInfo());

			Intent intent = new Intent();
			if (commonData.getMode() == 2) {
				intent.setAction("com.galmeren.bluetoothspp.activity.ClienActivity.SPP_CONNECTED");
				sendBroadcast(intent);
			} else if (commonData.getMode() == 1) {
				intent.setAction("com.galmeren.bluetoothspp.activity.ServerActivity.SPP_COONECTED");
				sendBroadcast(intent);
			}

		} else if (resString.indexOf(">>HOST,ORIENTATION") != -1) {
			// Ignored unless connected. Message 0 lays the overlay out in the orientation opposite
			// the current one, e.g. sensor portrait while the device is landscape.
			if (connected) {
				// 顯示off screen
				overlayShown = true;
				Message msg = new Message();
				msg.what = 0;
				messageHandler.sendMessage(msg);
			}

		} else if (resString.indexOf(">>HOST,DISCONNECT_SPP") != -1) {
			disconnect();

			// 接收座標校正啟動
		} else if (resString.indexOf(">>HOST,COORDINATE,CORRECT,START") != -1) {
			Intent intent = new Intent();
			intent.setAction("com.galmeren.bluetoothspp.activity.CoordinateCorrectionActivity.COORDINATE_CORRECT_START");
			sendBroadcast(intent);
			// 座標校正結束
		} else if (resString.indexOf(">>HOST,COORDINATE,END") != -1) {
			Intent i = new Intent();
			i.setAction("com.galmeren.bluetoothspp.activity.CoordinateCorrectionActivity.COORDINATE_CORRECT_END");
			sendBroadcast(i);
			
			// The END command is acknowledged to the host before the toast is queued.
			sendToHost(">>APK,COORDINATE,END\n");
			Message msg = new Message();
			msg.what = 5;
			messageHandler.sendMessage(msg);
			
			// 座標初始化
		} else if (resString.indexOf(">>HOST,COORDINATE,INIT") != -1) {
			Message msg = new Message();
			msg.what = 4;
			messageHandler.sendMessage(msg);
			
			// 座標取消
		} else if (resString.indexOf(">>HOST,COORDINATE,CANCEL") != -1) {
			Message msg = new Message();
			msg.what = 6;
			messageHandler.sendMessage(msg);
			
			// 進入正片複製模式
		} else if (resString.indexOf(">>HOST,SHADOW,IN") != -1) {
			commonData.setShadowMode(true);

			// 進入副屏模式
		} else if (resString.indexOf(">>HOST,SHADOW,OUT") != -1) {
			commonData.setShadowMode(false);

			Intent intent = new Intent();
			intent.setAction("com.galmeren.bluetoothspp.activity.ConnSuccsesActitity.SHADOW_OUT");
			sendBroadcast(intent);
		}
		
		
		// 開啟youtube
		if (resString.indexOf(">>HOST,LAUNCH,1") != -1) {
			// Outcomes: not installed sends CLOSED and toast 9. Already in front sends ON and
			// shows the overlay. Otherwise YouTube is launched if allowed, but a null launch
			// intent sends CLOSED and toast 9. A successful launch sends nothing to the host here.
			if(isPackageInstalled(this, "com.google.android.youtube")) {
				if (!isYoutubeForeground()) {
					
					// Above SDK 20 launching requires usage access, because foreground detection
					// there depends on it. Without it the host is told CLOSED and toast 10 is shown.
					if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH || hasUsageAccess(this)) {
						Intent intent = getPackageManager().getLaunchIntentForPackage("com.google.android.youtube");
						
						if(intent != null) {
							startActivity(intent);
						} else {
							commonData.setYoutubeOn(false);
							sendToHost(">>APK,YOUTUBE,CLOSED\n");
							
							Message msg = new Message();
							msg.what = 9;
							messageHandler.sendMessage(msg);
						}
						
					} else {
						commonData.setYoutubeOn(false);
						sendToHost(">>APK,YOUTUBE,CLOSED\n");
						
						Message msg = new Message();
						msg.what = 10;
						messageHandler.sendMessage(msg);
					}
				} else {
					commonData.setYoutubeOn(true);
					sendToHost(">>APK,YOUTUBE,ON\n");
					
					Message msg = new Message();
					msg.what = 11;
					messageHandler.sendMessage(msg);
				}
				
			} else {
				commonData.setYoutubeOn(false);
				sendToHost(">>APK,YOUTUBE,CLOSED\n");			
				
				Message msg = new Message();
				msg.what = 9;
				messageHandler.sendMessage(msg);
			}
			
		} 
		
		
		// Matching is case-sensitive and the first hit wins, so a line containing both "Hdmi" and
		// "Miracast" posts only "hdmi".
		if(resString.indexOf("Hdmi") != -1) {
			postStatus("hdmi");			
			
		} else if(resString.indexOf("Miracast") != -1) {
			postStatus("miracast");
			
		} else if(resString.indexOf("Other") != -1) {
			postStatus("other");
		}
		
	}

	final void sendToHost(String message) {
		// Does nothing when there is no socket. Bytes use the platform default charset.
		// IOException is logged and swallowed, so callers get no failure signal, but a null
		// message throws NullPointerException to the caller.
		if (socket == null)
			return;

		try {
			OutputStream os = socket.getOutputStream();
			if (message != null)
				os.write(message.getBytes());
			else
				throw new NullPointerException("Message is null!");
		} catch (IOException ex) {
			Log.e("SppControlService", "Send message to host error!");
			ex.printStackTrace();
		}
	}

	private void initWifiDisplayConstants() {
		Class<?> classDisplayManager = null;
		try {
			classDisplayManager = Class
					.forName("android.hardware.display.DisplayManager");
			// Both are static fields, hence get(null). On any caught failure the fields keep their
			// previous values, null on the first run.
			wifiDisplayAction = classDisplayManager.getField(
					"ACTION_WIFI_DISPLAY_STATUS_CHANGED").get(null);
			wifiDisplayStatusExtra = classDisplayManager.getField(
					"EXTRA_WIFI_DISPLAY_STATUS").get(null);
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
		} catch (NoSuchFieldException ex) {
			ex.printStackTrace();
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		} catch (IllegalAccessException ex) {
			ex.printStackTrace();
		}
	}

	private void startServer() {
		serverThread = new ServerAcceptThread(this);
		serverThread.start();
	}

	/**
	 * Clears the thread references and link flags, then closes the socket before the server
	 * socket. A close that throws leaves that field non-null.
	 */
	final void stopServer() {

		if (busy)
			busy = false;

		ioThread = null;
		serverThread = null;
		linkCheckThread = null;
		statusSendThread = null;

		connected = false;
		linked = true;
		connectCount = 0;

		// The shadow and YouTube flags are reset so the next link starts from defaults.
		commonData.setShadowMode(false);
		commonData.setYoutubeOn(false);
		
		if (socket != null) {
			try {
				socket.close();
				socket = null;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		if (serverSocket != null) {
			try {
				serverSocket.close();
				serverSocket = null;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		Log.d("SppControlService", "Server thread stoped!");
	}

	private void startClient() {
		// Needs a remote address in commonData; without one no client thread starts and the
		// service stays idle until the next start command.
		String address = commonData.getRemoteAddress();

		if (address != null) {
			remoteDevice = bluetoothAdapter.getRemoteDevice(address);
			clientThread = new ClientConnectThread(this);
			clientThread.start();
		}
	}

	/**
	 * Same reset as stopServer, but with no server socket to close.
	 */
	final void stopClient() {
		if (busy)
			busy = false;

		clientThread = null;
		ioThread = null;
		linkCheckThread = null;
		statusSendThread = null;

		connected = false;
		linked = true;
		connectCount = 0;

		commonData.setShadowMode(false);
		commonData.setYoutubeOn(false);
		
		try {
			if (socket != null) {
				socket.close();
				socket = null;
			}

			Log.d("SppControlService", "Client thread stoped!");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	final void removeOverlay() {
		// A second call finds overlayView null and does nothing. windowManager is non-null here
		// because showOverlay sets it before overlayView.
		if (overlayView != null) {
			windowManager.removeView(overlayView);
			overlayView = null;
		}
	}

	private String getScreenSize() {
		// Calls Display.getRealMetrics by reflection to get the full pixel size, with system bars
		// counted. It returns "width,height", e.g. "1080,1920", or null if any step fails.
		String screenSize = null;
		Display dispaly = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();

		Class<?> c = null;
		try {
			c = Class.forName("android.view.Display");
			Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
			method.invoke(dispaly, dm);
			screenSize = new StringBuilder().append(dm.widthPixels)
					.append(",").append(dm.heightPixels).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return screenSize;
	}

	@SuppressLint("NewApi")
	final boolean isYoutubeForeground() {
		
		boolean isForeground = false;

		// Above SDK 20 the check needs usage access; without it the result stays false.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {		
			if(hasUsageAccess(this)) {
				
				if (usageStatsManager == null) {
					usageStatsManager = (UsageStatsManager) getSystemService("usagestats");
				}
				if(usageStatsManager != null) {
					long currentTimeMillis = System.currentTimeMillis();
					// Queries daily-bucket stats for the last 5000 ms. An empty result falls back
					// to the stored youtubeOn flag, so the previous answer is kept.
					List<UsageStats> statsList = usageStatsManager.queryUsageStats(
							UsageStatsManager.INTERVAL_DAILY, currentTimeMillis - 5000,
							currentTimeMillis);
					if (statsList == null || statsList.isEmpty()) {
						Log.d("SppControlService", "Usage Stats Manager is null");
						isForeground = commonData.isYoutubeOn();
					} else {	
						
						UsageStats topUsageState = null;
						// Picks the entry with the latest lastTimeUsed. For example, stats at 100
						// for a launcher and 250 for YouTube select YouTube, giving true.
						for(UsageStats stats : statsList) {
							if(topUsageState == null || topUsageState.getLastTimeUsed() < stats.getLastTimeUsed()) {
								topUsageState = stats;
							}
						}
						if(topUsageState.getPackageName().equals("com.google.android.youtube")) {
							isForeground = true;
						}
					}
				} 
			} 			
		} else {
			if(activityManager == null) {
				activityManager = ((ActivityManager) getSystemService("activity"));
			}
			
			// At SDK 20 and below only the single top running task is checked.
			List<ActivityManager.RunningTaskInfo> taskList = activityManager
					.getRunningTasks(1);
			String packageName;

			if (taskList != null && taskList.size() > 0) {
				packageName = taskList.get(0).topActivity.getPackageName();

				if (!TextUtils.isEmpty(packageName)
						&& packageName.equals("com.google.android.youtube")) {
					isForeground = true;
				}
			}
		}
		return isForeground;
	}

	public String buildDeviceInfo() {
		// Requires getScreenSize to succeed, since toString is called on its result below.
		deviceSize = getScreenSize();
		hdmiPlugged = commonData.isHdmiPlugged();
		miracastEnabled = commonData.isMiracastConnected();

		hdmiState = (hdmiPlugged ? 1 : 0);
		miracastState = (miracastEnabled ? 1 : 0);
		shadowState = (commonData.isShadowMode() ? 1 : 0);

		String deviceInfo;

		Configuration config = getResources().getConfiguration();
		// Format is ">>APK,DEVICE,<H or V>,w,h,hdmi,miracast,shadow\n". For a 1920x1080 landscape
		// screen with HDMI plugged, no Miracast and shadow off, it gives
		// ">>APK,DEVICE,H,1920,1080,1,0,0\n".
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			deviceInfo = new StringBuilder().append(">>APK,DEVICE,H,")
					.append(deviceSize.toString()).append(",").append(hdmiState)
					.append(",").append(miracastState).append(",")
					.append(shadowState).append("\n").toString();
		} else {
			deviceInfo = new StringBuilder().append(">>APK,DEVICE,V,")
					.append(deviceSize.toString()).append(",").append(hdmiState)
					.append(",").append(miracastState).append(",")
					.append(shadowState).append("\n").toString();
		}

		return deviceInfo;
	}

	/**
	 * Adds a blank view on the first call and only re-lays it out afterwards, so at most one
	 * overlay view exists. Mode 0 picks the layout by orientation; any other mode always uses sensor landscape.
	 */
	protected void showOverlay(int mode) {
		// Fetched lazily; removeOverlay depends on this field being set whenever overlayView is
		// set.
		if (windowManager == null) {
			windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		}

		OverlayLayoutParams layoutParams = null;

		if (mode == 0) {
			Configuration config = getResources().getConfiguration();
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				layoutParams = new OverlayLayoutParams(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			} else {
				layoutParams = new OverlayLayoutParams(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
		} else {
			layoutParams = new OverlayLayoutParams(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		if (overlayView == null) {
			overlayView = new View(getApplicationContext());
			windowManager.addView(overlayView, layoutParams);
		} else {
			windowManager.updateViewLayout(overlayView, layoutParams);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void postStatus(String status) {
		// Hands the status word to messageHandler case 1, so the display-type update and broadcast
		// run on the handler's thread.
		Message msg = new Message();
		msg.what = 1;
		msg.obj = status;
		messageHandler.sendMessage(msg);
	}

	public void disconnect() {
		// Teardown order: drop connected, remove any overlay, stop the role's sockets, then
		// broadcast SHUT_DOWN_SPP to the activity.
		if (connected)
			connected = false;

		// 如果有畫面就銷毀
		if (overlayShown) {
			overlayShown = false;
			removeOverlay();
		}

		stopConnection();

		Intent intent = new Intent();
		// 發送停止藍芽廣播
		intent.setAction("com.galmeren.bluetoothspp.activity.ConnSuccsesActitity.SHUT_DOWN_SPP");
		sendBroadcast(intent);
	}

	public void stopConnection() {
		// With a mode other than 1 or 2 nothing is stopped.
		if (commonData.getMode() == 1) {
			stopServer();
		} else if (commonData.getMode() == 2) {
			stopClient();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		// A rotation while connected resends device info, so the host sees the new H/V flag and
		// size.
		if (connected)
			sendToHost(buildDeviceInfo());

		super.onConfigurationChanged(config);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The Application object must be a CommonData; otherwise this cast throws.
		commonData = (CommonData) getApplication();
        toastHelper = new ToastHelper(getApplicationContext());
		receiver = new SppEventReceiver(this);
		filter = new IntentFilter();
		// The receiver takes system Bluetooth connection-state and HDMI-plug broadcasts plus the
		// app's own control actions.
		filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		filter.addAction("android.intent.action.HDMI_PLUGGED");
		filter.addAction("com.galmeren.bluetoothspp.service.SppControlService.ALL_CONNECTED");
		filter.addAction("com.galmeren.bluetoothspp.service.SppControlService.SHUT_DOWN_SPP");
		filter.addAction("com.galmeren.bluetoothspp.service.SppControlService.CLIENT_MODE");
		filter.addAction("com.galmeren.bluetoothspp.service.SppControlService.COORDINATE_CORRECT_REQUEST");
		filter.addAction("com.galmeren.bluetoothspp.service.SppControlService.COORDINATE_CORRECT_POS_SEND");
		filter.addAction("com.galmeren.bluetoothspp.service.SppControlService.RECOVERY_CORRDINATE");
		filter.addAction("com.galmeren.bluetoothspp.service.SppControlService.COORDINATE_CORRECT_CANCEL");


		// The wifi-display action is registered only when commonData reports support and the
		// reflection found the constant.
		if (commonData.isWifiDisplaySupported()) {
			initWifiDisplayConstants();
			if (wifiDisplayAction != null)
				filter.addAction(wifiDisplayAction.toString());
		}

		registerReceiver(receiver, filter);

		// Assumes the device has Bluetooth; getDefaultAdapter returns null otherwise and the next
		// line would throw.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		commonData.setLocalName(bluetoothAdapter.getName());
		commonData.setLocalAddress(bluetoothAdapter.getAddress());

		Class<?> classBluetoothInputDevice = null;
		try {
			classBluetoothInputDevice = Class
					.forName("android.bluetooth.BluetoothInputDevice");
			// The profile constant is read by reflection, then the proxy is requested. It arrives
			// asynchronously in profileListener, so inputDevice stays null until then.
			Object objField = classBluetoothInputDevice.getField(
					"INPUT_DEVICE").get(null);

			bluetoothAdapter.getProfileProxy(this, profileListener,
					(Integer) objField);

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops the link and removes the overlay, cancels any pending delayed connect or disconnect
	 * broadcast so none fires after destroy, closes the input-device proxy, then unregisters the
	 * receiver.
	 */
	@Override
	public void onDestroy() {
		stopConnection();
		removeOverlay();

		if (bluetoothHandler != null) {
			bluetoothHandler.removeCallbacks(connectTask);
			bluetoothHandler.removeCallbacks(disconnectTask);
		}
		if (inputDevice != null) {
			bluetoothAdapter.closeProfileProxy(BluetoothProfile.HID_HOST, inputDevice);
		}

		unregisterReceiver(receiver);

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Each start stops the other role first, then starts the chosen one; a mode outside 1 and
		// 2 changes nothing.
		mode = commonData.getMode();
		if (mode == 1) {
			stopClient();
			startServer();
		} else if (mode == 2) {
			stopServer();
			startClient();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
