package com.galmeren.bluetoothspp.rewrite;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Container holding a single pager page as its first child.
 */
public class PagerItemWrapper extends FrameLayout {

	public PagerItemWrapper(Context context) {
		super(context);
	}
}
