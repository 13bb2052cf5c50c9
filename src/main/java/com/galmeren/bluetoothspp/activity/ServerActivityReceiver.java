/*
 * Tracks the server page's link with two ServerActivity flags: hasConnection for the Bluetooth
 * link and sppConnected for the SPP channel. The connected page opens only when both are true,
 * triggered by whichever of BT_CONNECTED and SPP_COONECTED arrives second. Without it, a Bluetooth
 * connect starts the background service through launchIntent, as do SPP or communication failures
 * while a link exists. UI changes go to messageHandler as what codes 0, 1 and 2, and adapter state
 * updates the switch and the closing dialog.
 */
package com.galmeren.bluetoothspp.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

//Broadcast Receiver
class ServerActivityReceiver extends BroadcastReceiver {

    final ServerActivity activity;

    ServerActivityReceiver(ServerActivity serverActivity) {
        this.activity = serverActivity;
    }

    //invoked on specified Intents
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action
                .equals("com.galmeren.bluetoothspp.activity.ServerActivity.BT_CONNECTED")) {// 蓝牙已连接
            activity.hasConnection = true;
            // If SPP_COONECTED came first, this broadcast opens the connected page at once;
            // otherwise the service is started and the page shows the connected status.
            if (activity.sppConnected) {// 如果SPP已连接
                activity.openConnSuccess();
            } else {
                activity.startService(activity.launchIntent);
                // 向消息处理器推送一个表示蓝牙已连接状态的消息
                Message msg = new Message();
                msg.what = 0;
                activity.messageHandler.sendMessage(msg);
                Log.i("ServerActivity", "藍牙已連接");
            }
        } else if (action
                .equals("com.galmeren.bluetoothspp.activity.ServerActivity.BT_DISCOONECTED")) {// 蓝牙已断开
            // Only hasConnection is cleared here; sppConnected keeps its value.
            activity.hasConnection = false;
            // 向消息处理器推送一个表示蓝牙未连接状态的消息
            Message msg = new Message();
            msg.what = 1;
            activity.messageHandler.sendMessage(msg);
            Log.i("ServerActivity", "藍牙已斷開");
        } else if (action
                .equals("com.galmeren.bluetoothspp.activity.ServerActivity.SPP_COONECTED")) {// SPP已连接
            activity.sppConnected = true;
            // 将当前连接信息保存为“自启动”参数
            activity.prefsEditor.putString("AUTO_CONN_ADDRESS", activity.appData.getAddress());
            activity.prefsEditor.commit();
            if (activity.hasConnection) {
                activity.openConnSuccess(); // 跳轉Connected頁面
            }
        } else if (action
                .equals("com.galmeren.bluetoothspp.activity.ServerActivity.SPP_CONN_FAILED")) {// SPP连接失败
            activity.messageHelper.show("SPP連接異常！", Toast.LENGTH_LONG);
            // The service is restarted only while a Bluetooth link exists; without one the toast
            // is the only effect.
            if (activity.hasConnection) {
                activity.startService(activity.launchIntent);
            }
        } else if (action
                .equals("com.galmeren.bluetoothspp.activity.StartActivity.COMMUNICATION_FAILED")) {// 通信失败
            activity.messageHelper.show("通信失敗！", Toast.LENGTH_LONG);
            if (activity.hasConnection) {
                activity.startService(activity.launchIntent);
            }
        } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {// 蓝牙打开/关闭时会传递该Action
            // A missing EXTRA_STATE defaults to 0, which matches no branch.
            int btStatus = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            if (btStatus == BluetoothAdapter.STATE_ON) {// 如果蓝牙打开时
                activity.btSwitch.setStatus(true);
            } else if (btStatus == BluetoothAdapter.STATE_TURNING_OFF) {// 如果蓝牙正在关闭时
                // 向消息处理器推送一个表示蓝牙正在关闭状态的消息
                Message msg = new Message();
                msg.what = 2;
                activity.messageHandler.sendMessage(msg);
            } else if (btStatus == BluetoothAdapter.STATE_OFF) {// 如果蓝牙关闭时
                // This cancels the dialog that messageHandler created for what code 2.
                if (activity.dialog != null && activity.dialog.isShowing())
                    activity.dialog.cancel();
                activity.btSwitch.setStatus(false);
            }
        }
    }

}
