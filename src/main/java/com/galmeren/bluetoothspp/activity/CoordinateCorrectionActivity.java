/*
 * Full-screen calibration screen that maps touch points between the phone and the car display
 * using a crosshair view. Each time it resumes, it resets positionIndex to -1 and broadcasts a
 * correction request to the service. A CoordinateCorrectionReceiver and a
 * CoordinateCorrectionHandler are both given this activity. sendCorrectPoint turns one of five
 * point constants into a pixel position and broadcasts it together with the name at positionIndex.
 * Back, through cancelCorrection, tells the service correction was abandoned and returns to
 * ConnSuccsesActitity.
 */
package com.galmeren.bluetoothspp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.galmeren.bluetoothspp.common.ToastHelper;

public class CoordinateCorrectionActivity extends Activity {

    private final String tag = "CoordinateCorrectionActivity";
    private ToastHelper toast;
    private CoordinateCorrectionReceiver correctionReceiver;
    private IntentFilter filter;
    /**
     * Point constants; their values 0 to 4 match the order of positionNames.
     */
    final static int LU = 0;// 左上點座標
    final static int RU = 1;// 右上點座標
    final static int RD = 2;// 右下點座標
    final static int LD = 3;// 左下點座標
    final static int CNT = 4;// 中心點座標

    /**
     * usableHeight is the display height minus the status bar. positionIndex must be between 0 and
     * 4 when sendCorrectPoint runs, because it indexes positionNames; onResume sets it to -1.
     */
    int screenWidth, usableHeight, positionIndex;
    private final String[] positionNames = { "LUP", "RUP", "RDW", "LDW", "CNT" };// 與上面的靜態變量順序對應
    private int statusBarHeight;
    private int posX, posY;

    /**
     * 獲取狀態欄高度，可見區域頂部為0時通過反射讀取系統尺寸。
     */
    private int getStatusBarHeight(Context context) {
        int statusHeight = 0;
        Rect visibleFrame = new Rect();
        ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
        statusHeight = visibleFrame.top;
        // When the visible frame reports a top of 0, the height is read from the platform's
        // status_bar_height dimension instead.
        if (0 == statusHeight) {
            Class<?> dimenClass;
            // If any of the caught reflection exceptions occurs, its stack trace is printed and 0
            // is returned, so the corner points are then placed as if there were no status bar.
            try {
                dimenClass = Class.forName("com.android.internal.R$dimen");
                Object dimens = dimenClass.newInstance();
                int resId = Integer.parseInt(dimenClass.getField("status_bar_height").get(dimens)
                        .toString());
                statusHeight = context.getResources().getDimensionPixelSize(resId);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
        return statusHeight;
    }

    Paint paint;
    CoordinateCorrectionView crosshairView;

    @SuppressLint("ClickableViewAccessibility")
    private void initDisplay() {
        // The status bar height is measured first because usableHeight depends on it, e.g.
        // heightPixels 1920 and a bar of 75 give usableHeight 1845.
        this.statusBarHeight = this.getStatusBarHeight(this);

        DisplayMetrics metric = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metric);
        this.screenWidth = metric.widthPixels;
        this.usableHeight = metric.heightPixels - this.statusBarHeight;

        // Red, 3-pixel, anti-aliased paint, set up before crosshairView is constructed with this
        // activity.
        this.paint = new Paint();
        this.paint.setColor(Color.RED);
        this.paint.setStrokeWidth(3.0F);
        this.paint.setAntiAlias(true);
        this.paint.setDither(true);

        this.crosshairView = new CoordinateCorrectionView(this, this);
        this.toast = new ToastHelper(this);

        this.posX = 0;
        this.posY = 0;
    }

    /** 沒有進行坐標校正情況下返回 */
    final void cancelCorrection() {
        // The same Intent is first broadcast with only its action set, so it goes out as an
        // implicit broadcast; the class is added afterwards to return to the connection screen.
        Intent it = new Intent();
        it.setAction("com.galmeren.bluetoothspp.service.SppControlService.COORDINATE_CORRECT_CANCEL");
        this.sendBroadcast(it);
        it.setClass(this, ConnSuccsesActitity.class);
        this.startActivity(it);
        this.finish();
    }

    /**
     * Corners sit 75 px in from each edge, with y shifted down by the status bar. With width 1080,
     * status bar 75 and usableHeight 1845, this gives LU (75,150), RU (1005,150), RD (1005,1845),
     * LD (75,1845) and CNT (540,997), since 1845/2 truncates to 922. Any other value keeps the
     * previous posX/posY.
     */
    protected void sendCorrectPoint(int point) {
        if (point == LU) {
            this.posX = 75;
            this.posY = this.statusBarHeight + 75;
        } else if (point == RU) {
            this.posX = this.screenWidth - 75;
            this.posY = this.statusBarHeight + 75;
        } else if (point == RD) {
            this.posX = this.screenWidth - 75;
            this.posY = this.usableHeight - 75 + this.statusBarHeight;
        } else if (point == LD) {
            this.posX = 75;
            this.posY = this.usableHeight - 75 + this.statusBarHeight;
        } else if (point == CNT) {
            this.posX = this.screenWidth / 2;
            this.posY = this.usableHeight / 2 + this.statusBarHeight;
        }
        Intent it = new Intent();
        it.setAction("com.galmeren.bluetoothspp.service.SppControlService.COORDINATE_CORRECT_POS_SEND");
        it.putExtra("posX", this.posX);
        it.putExtra("posY", this.posY);
        // The position name comes from positionIndex, not from the point argument, so the two are
        // tracked separately.
        it.putExtra("position", this.positionNames[this.positionIndex]);
        this.sendBroadcast(it);
        Log.i(this.tag, "Coordinate correct point :" + point);
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new CoordinateCorrectionHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.initDisplay();
        // initDisplay must run first, since it creates crosshairView.
        this.setContentView(this.crosshairView);

        // Besides the start and end of correction, the receiver also listens for BT_DISCONNECTED,
        // SHUT_DOWN_SPP and SHADOW_OUT actions named after ConnSuccsesActitity.
        this.correctionReceiver = new CoordinateCorrectionReceiver(this);
        this.filter = new IntentFilter();
        this.filter.addAction("com.galmeren.bluetoothspp.activity.CoordinateCorrectionActivity.COORDINATE_CORRECT_START");
        this.filter.addAction("com.galmeren.bluetoothspp.activity.CoordinateCorrectionActivity.COORDINATE_CORRECT_END");
        this.filter.addAction("com.galmeren.bluetoothspp.activity.ConnSuccsesActitity.BT_DISCONNECTED");
        this.filter.addAction("com.galmeren.bluetoothspp.activity.ConnSuccsesActitity.SHUT_DOWN_SPP");
        this.filter.addAction("com.galmeren.bluetoothspp.activity.ConnSuccsesActitity.SHADOW_OUT");
        this.registerReceiver(this.correctionReceiver, this.filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(this.correctionReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back cancels correction and starts the connection screen; the key event is still passed
        // to super afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.cancelCorrection();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen restarts the request from no selected
        // position.
        this.positionIndex = -1;
        Intent it = new Intent();
        it.setAction("com.galmeren.bluetoothspp.service.SppControlService.COORDINATE_CORRECT_REQUEST");
        this.sendBroadcast(it);
        this.toast.show("觸摸車機屏幕十字圖形 \n開始坐標校正", Toast.LENGTH_LONG);
        Log.i(this.tag, "Coordinate correct request!");
    }
}
