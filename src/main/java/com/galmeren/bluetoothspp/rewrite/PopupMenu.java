package com.galmeren.bluetoothspp.rewrite;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Overflow menu shown in a PopupWindow below an anchor view. Each row shows an icon and a title;
 * tapping a row closes the menu and tells the listener. Tapping outside closes it too.
 */
public class PopupMenu {

	private static final int BACKGROUND_COLOR = 0xF0303030;
	private static final int PRESSED_COLOR = 0x40FFFFFF;
	private static final int TEXT_COLOR = 0xFFFFFFFF;
	private static final int MIN_WIDTH_DP = 180;

	private final Context context;
	private final PopupWindow popupWindow;
	/** Kept in add order, which is the position reported to the listener. */
	private final ArrayList<MenuItem> items = new ArrayList<MenuItem>();
	private MenuItemListener listener;

	/**
	 * @param width popup width in pixels, or a ViewGroup.LayoutParams constant such as WRAP_CONTENT
	 * @param height popup height in pixels, or a ViewGroup.LayoutParams constant
	 */
	public PopupMenu(Context context, int width, int height) {
		this.context = context;
		popupWindow = new PopupWindow(context);
		popupWindow.setWidth(width);
		popupWindow.setHeight(height);
		// Focusable plus outside touchable lets a tap outside, or Back, close the menu.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		GradientDrawable background = new GradientDrawable();
		background.setColor(BACKGROUND_COLOR);
		background.setCornerRadius(dp(4));
		popupWindow.setBackgroundDrawable(background);
	}

	public void addItem(MenuItem item) {
		items.add(item);
	}

	public void setMenuItemListener(MenuItemListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows the items below the anchor, right edges aligned. Does nothing while already showing.
	 */
	public void show(View anchor) {
		if (popupWindow.isShowing()) {
			return;
		}
		popupWindow.setContentView(buildContent());
		popupWindow.showAsDropDown(anchor, 0, 0, Gravity.END);
	}

	private View buildContent() {
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setMinimumWidth(dp(MIN_WIDTH_DP));
		list.setPadding(0, dp(4), 0, dp(4));
		for (int i = 0; i < items.size(); i++) {
			list.addView(buildRow(items.get(i), i), new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		return list;
	}

	private View buildRow(MenuItem item, int position) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(dp(16), dp(12), dp(24), dp(12));
		StateListDrawable rowBackground = new StateListDrawable();
		rowBackground.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(PRESSED_COLOR));
		rowBackground.addState(new int[0], new ColorDrawable(0));
		row.setBackground(rowBackground);
		row.setClickable(true);
		row.setOnClickListener(new RowClickListener(item, position));

		ImageView icon = new ImageView(context);
		icon.setImageDrawable(item.getIcon());
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		row.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));

		TextView title = new TextView(context);
		title.setText(item.getTitle());
		title.setTextColor(TEXT_COLOR);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		title.setSingleLine(true);
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		titleParams.leftMargin = dp(16);
		row.addView(title, titleParams);
		return row;
	}

	private int dp(int value) {
		return Math.round(value * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Closes the menu, then reports the row's item and position.
	 */
	private class RowClickListener implements View.OnClickListener {

		private final MenuItem item;
		private final int position;

		RowClickListener(MenuItem item, int position) {
			this.item = item;
			this.position = position;
		}

		@Override
		public void onClick(View view) {
			popupWindow.dismiss();
			if (listener != null) {
				listener.onMenuItemClick(item, position);
			}
		}
	}
}
