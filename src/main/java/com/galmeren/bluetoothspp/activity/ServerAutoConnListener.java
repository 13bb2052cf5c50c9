/*
 * Persists the auto-connect checkbox of a multi-choice dialog: each tick commits the checked state
 * to IS_CONN_AUTO through ServerActivity's editor, whichever item was clicked.
 */
package com.galmeren.bluetoothspp.activity;

import android.content.DialogInterface;

class ServerAutoConnListener implements DialogInterface.OnMultiChoiceClickListener {

    final ServerActivity activity;

    ServerAutoConnListener(ServerActivity serverActivity) {
        this.activity = serverActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // 点击“自动连接”选择框，修改预设参数
        activity.prefsEditor.putBoolean("IS_CONN_AUTO", isChecked);
        activity.prefsEditor.commit();
    }

}
