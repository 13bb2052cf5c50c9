/*
 * Applies server-page status on the thread owning this Handler, chosen by msg.what. A value of 0
 * shows a connected device, 1 resets the page to no device, and 2 shows a closing-Bluetooth
 * dialog. Any other value is ignored. For 0 it reads the device class and name from appData, which
 * ServerProfileListener fills before posting, not from the message.
 */
package com.galmeren.bluetoothspp.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothClass;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.galmeren.bluetoothspp.R;

//状态消息处理类，用于处理必须在UI线程中完成的任务
class ServerActivityHandler extends Handler {

    final ServerActivity activity;

    ServerActivityHandler(ServerActivity serverActivity) {
        this.activity = serverActivity;
    }

    public void handleMessage(Message msg) {
        if (msg.what == 0) {// 处理表示蓝牙已连接状态的消息
            Log.d("ServerActivity",
                    "Received message BT_STATUS_CONNECTED");
            // Only wearable headsets and hands-free devices count as valid peers: they get the car
            // image, a "data link not yet established" note and the progress bar. Any other class
            // gets the phone image and an invalid-device note, and the progress bar is left as it
            // was.
            activity.deviceClass = activity.appData.getDeviceClass();
            if (activity.deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET
                    || activity.deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) {
                activity.btStatusBg
                        .setBackgroundResource(R.drawable.server_dev_car);
                activity.sppStatusText.setText("(數據通信未建立)");
                activity.progressLayout.setVisibility(LinearLayout.VISIBLE);
            } else {
                Log.d("ServerActivity", "不合法設備");
                activity.btStatusBg
                        .setBackgroundResource(R.drawable.server_dev_phone);
                activity.sppStatusText.setText("(不合法設備)");
            }
            // The connected label and device name are set in both branches.
            activity.btStatusText
                    .setText(R.string.server_connected);
            activity.devNameText.setText(activity.appData.getDeviceName());
        } else if (msg.what == 1) {// 处理表示蓝牙未连接状态的消息
            Log.d("ServerActivity",
                    "Received message BT_STATUS_DISCONNECTED");
            // Undoes everything the connected state set, including hiding the progress bar.
            activity.btStatusBg.setBackgroundResource(R.drawable.server_no_dev);
            activity.btStatusText
                    .setText(R.string.server_unconnect);
            activity.devNameText.setText(null);
            activity.sppStatusText.setText(null);
            activity.progressLayout.setVisibility(LinearLayout.GONE);
        } else if (msg.what == 2) {// 如果蓝牙正在关闭时
            // 蓝牙正在关闭时，显示“正在关闭蓝牙”的对话框
            activity.dialog = new AlertDialog.Builder(activity)
                    .setMessage("正在關閉藍牙！").create();
            // The user cannot cancel the dialog; ServerActivityReceiver cancels it once the
            // adapter reports STATE_OFF.
            activity.dialog.setCancelable(false);
            WindowManager.LayoutParams params = activity.dialog.getWindow()
                    .getAttributes();
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            activity.dialog.getWindow().setAttributes(params);
            activity.dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
            activity.dialog.show();
        }
    }

}
