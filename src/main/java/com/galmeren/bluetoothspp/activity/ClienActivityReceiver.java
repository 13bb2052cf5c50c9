/*
 * Routes broadcasts for the client connection page into updates on fields of the owning
 * ClienActivity. These cover Bluetooth discovery results and progress, adapter on/off changes, and
 * connection outcomes. Discovery fills the device list and shows or cancels the search dialog.
 * BT_CONNECTED and BT_DISCONNECTED keep activity.sppConnected in step with the connection list.
 * SPP_CONNECTED stores the peer address for auto-connect, opens the success page, broadcasts
 * ALL_CONNECTED and finishes. Failures unlock the app and return to ServerActivity when server
 * mode was set. The receiver keeps no state of its own.
 */
package com.galmeren.bluetoothspp.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

class ClienActivityReceiver extends BroadcastReceiver {

	final ClienActivity activity;
	
	ClienActivityReceiver(ClienActivity clienActivity) {
		this.activity=clienActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// 当服务搜寻新设备的时候会传输该communicationAction
		if (action.equals(BluetoothDevice.ACTION_FOUND)) {
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Only devices that are not already bonded are added, always with 1 as the second
			// argument; bonded devices found by discovery are left out.
			if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
				activity.addDevice(device, 1);
			}
		// 当服务开始搜寻设备的时候会传输该communicationAction
		} else if (action
				.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {// 开始搜索设备
			activity.searchDialog.show(); // 显示搜索对话框
		// 当服务找完设备的时候会传输该communicationAction
		} else if (action
				.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {// 如果蓝牙发现完成
			// 取消"正在搜索设备"对话框
			activity.searchDialog.cancel();
		// 接收到连接设备的时候传输该communicationAction
		} else if (action
				.equals("com.galmeren.bluetoothspp.activity.ClienActivity.BT_CONNECTED")) {
			// Setting the flag here is what lets a later BT_DISCONNECTED roll the list back and
			// lets SPP_CONNECTED proceed.
			activity.sppConnected = true;
			activity.updateConnectionList(true);
		// 当连接断开的时候传输该communicationAction
		} else if (action
				.equals("com.galmeren.bluetoothspp.activity.ClienActivity.BT_DISCONNECTED")) {
			// A disconnect ends any pending attempt: it closes the connect dialog, unlocks the app
			// and clears server mode, whether or not a link had been reported up.
			if (activity.connectDialog.isShowing()) {
				activity.connectDialog.cancel();
			}
			activity.app.setLocked(false); // 解锁App
			if (activity.app.isServerMode()) {
				activity.app.setServerMode(false); // 重置服务端连接状态
			}
			// The list is reverted only when the adapter is still on and a link was recorded; if
			// Bluetooth is already off, sppConnected keeps its value.
			if (activity.bluetoothAdapter.isEnabled()) {
				if (activity.sppConnected) {
					activity.sppConnected = false;
					activity.updateConnectionList(false);
				}
			}
		// 当SPP连接成功的时候会传输该communicationAction
		} else if (action
				.equals("com.galmeren.bluetoothspp.activity.ClienActivity.SPP_CONNECTED")) {
			// SPP_CONNECTED does nothing unless BT_CONNECTED arrived first and set sppConnected.
			if (activity.sppConnected) {
				if (activity.connectDialog.isShowing()) {
					activity.connectDialog.dismiss();
				}
				activity.app.setLocked(false); // 解锁App
				if (activity.app.isServerMode()) {
					activity.app.setServerMode(false); // 重置服务端连接状态
				}
				// The peer address is committed as the auto-connect target before the page switch.
				activity.prefsEditor.putString("AUTO_CONN_ADDRESS",
						activity.app.getAddress());
				activity.prefsEditor.commit();
				Intent pageIntent = new Intent();
				pageIntent.setClass(activity,
						ConnSuccsesActitity.class);
				activity.startActivity(pageIntent); // 跳轉"連接成功"頁面
				// ALL_CONNECTED goes out only after the success page is started, and finishing
				// afterwards keeps back navigation from returning here.
				Intent stickyIntent = new Intent();
				stickyIntent
						.setAction("com.galmeren.bluetoothspp.service.SppControlService.ALL_CONNECTED");
				activity.sendBroadcast(stickyIntent);
				activity.finish(); // 取消Activity
			}
		// SPP连接失败或通信失败的时候会传输该communicationAction
		} else if (action
				.equals("com.galmeren.bluetoothspp.activity.ClienActivity.SPP_CONN_FAILED")
				|| action
						.equals("com.galmeren.bluetoothspp.activity.StartActivity.COMMUNICATION_FAILED")) {
			if (activity.connectDialog.isShowing()) {
				activity.connectDialog.cancel();
			}
			activity.app.setLocked(false); // 解锁App
			// Both failure actions share the same cleanup; only the toast text depends on which
			// action arrived.
			if (action
					.equals("com.galmeren.bluetoothspp.activity.ClienActivity.SPP_CONN_FAILED")) {
				activity.toaster.show("SPP連接異常！", Toast.LENGTH_LONG);
			} else {
				activity.toaster.show("通信失败，請重試！",
						Toast.LENGTH_LONG);
			}
			// 如果是本機為服務端進行的連線，連接失敗跳Server頁
			if (activity.app.isServerMode()) {
				// When server mode is not set, the activity stays open so the user can pick a
				// device again.
				activity.app.setServerMode(false);
				Intent intent2 = new Intent();
				intent2.setClass(activity, ServerActivity.class);
				activity.startActivity(intent2);
				activity.finish(); // 取消Activity
			}
		// 蓝牙打开/关闭时会传递该communicationAction
		} else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			// A missing EXTRA_STATE defaults to 0, which matches none of the three branches, so
			// the broadcast is ignored, as are turning-on states.
			int btStatus = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
			if (btStatus == BluetoothAdapter.STATE_ON) { // 当蓝牙打开的时候
				activity.btSwitch.setStatus(true);
			} else if (btStatus == BluetoothAdapter.STATE_TURNING_OFF) { // 当蓝牙正在关闭的时候
				// 蓝牙正在关闭时，显示“正在关闭蓝牙”对话框
				activity.dialog = new AlertDialog.Builder(
						activity.getApplicationContext())
						.setMessage("正在關閉藍牙！").create();
				// The user cannot dismiss this dialog; only the STATE_OFF branch below cancels it.
				activity.dialog.setCancelable(false);
				WindowManager.LayoutParams params = activity.dialog
						.getWindow().getAttributes();
				params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
				activity.dialog.getWindow().setAttributes(params);
				activity.dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
				activity.dialog.show();
			} else if (btStatus == BluetoothAdapter.STATE_OFF) {
				if (activity.dialog != null && activity.dialog.isShowing())
					activity.dialog.cancel();
				activity.btSwitch.setStatus(false);
				// Found devices are dropped from the list once Bluetooth is off, and the adapter
				// is notified so the view empties.
				activity.deviceList.clear();
				activity.deviceAdapter.notifyDataSetChanged();
			}
		}
	}

}
