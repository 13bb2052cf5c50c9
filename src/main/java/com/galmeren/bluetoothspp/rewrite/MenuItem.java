package com.galmeren.bluetoothspp.rewrite;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One entry of a {@link PopupMenu}: a title and an icon resource.
 */
public class MenuItem {

	private final Context context;
	private final String title;
	private final int iconRes;

	public MenuItem(Context context, String title, int iconRes) {
		this.context = context;
		this.title = title;
		this.iconRes = iconRes;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Loads the icon each time it is asked for. Returns null when no icon resource was given.
	 */
	public Drawable getIcon() {
		if (iconRes == 0) {
			return null;
		}
		return context.getDrawable(iconRes);
	}
}
