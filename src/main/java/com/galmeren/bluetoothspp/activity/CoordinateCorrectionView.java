/*
 * Draws one calibration crosshair, placed by the activity's positionIndex at one of four inset
 * corners or at the screen centre. Horizontal positions come from screenWidth and vertical ones
 * from usableHeight. When positionIndex matches none of the five constants, only the base drawing
 * runs.
 */
package com.galmeren.bluetoothspp.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

class CoordinateCorrectionView extends View {

	final CoordinateCorrectionActivity activity;
	
	public CoordinateCorrectionView(CoordinateCorrectionActivity coordinateCorrectionActivity,
			Context context) {
		super(context);
		activity=coordinateCorrectionActivity;
	}
	
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		// 注：按照drawLine的定义，终点坐标不会被绘制
		if (activity.positionIndex == CoordinateCorrectionActivity.LU) {// 左上角点
			// Corner marks are two 50-pixel strokes crossing 75 pixels in from each edge; top-left
			// centres at (75, 75) and spans 50 to 100 on both axes.
			canvas.drawLine(50, 75, 100, 75, activity.paint);
			canvas.drawLine(75, 50, 75, 100, activity.paint);
		} else if (activity.positionIndex == CoordinateCorrectionActivity.RU) {// 右上角点
			// Mirrored on x: with screenWidth 480 the centre sits at x 405, the stroke running
			// from 380 to 430.
			canvas.drawLine(activity.screenWidth - 100, 75,
					activity.screenWidth - 50, 75, activity.paint);
			canvas.drawLine(activity.screenWidth - 75, 50,
					activity.screenWidth - 75, 100, activity.paint);
		} else if (activity.positionIndex == CoordinateCorrectionActivity.RD) {// 右下角点
			// Bottom corners measure from usableHeight rather than the full height; with
			// usableHeight 800 the centre sits at y 725.
			canvas.drawLine(activity.screenWidth - 100, activity.usableHeight
					- 75, activity.screenWidth - 50, activity.usableHeight
					- 75, activity.paint);
			canvas.drawLine(activity.screenWidth - 75, activity.usableHeight
					- 100, activity.screenWidth - 75, activity.usableHeight
					- 50, activity.paint);
		} else if (activity.positionIndex == CoordinateCorrectionActivity.LD) {// 左下角点
			canvas.drawLine(50, activity.usableHeight - 75, 100,
					activity.usableHeight - 75, activity.paint);
			canvas.drawLine(75, activity.usableHeight - 100, 75,
					activity.usableHeight - 50, activity.paint);
		} else if (activity.positionIndex == CoordinateCorrectionActivity.CNT) {// 中心点
			// The centre mark reaches 25 pixels each way from (screenWidth/2, usableHeight/2), so
			// it is the same 50-pixel size as the corner marks.
			canvas.drawLine(activity.screenWidth / 2 - 25,
					activity.usableHeight / 2, activity.screenWidth / 2 + 25,
					activity.usableHeight / 2, activity.paint);
			canvas.drawLine(activity.screenWidth / 2, activity.usableHeight / 2
					- 25, activity.screenWidth / 2,
					activity.usableHeight / 2 + 25, activity.paint);
		}
		super.onDraw(canvas);
	}

}
