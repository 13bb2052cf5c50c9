package com.galmeren.bluetoothspp.rewrite;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

/**
 * ViewPager that animates the two pages involved in a swipe with a {@link TransitionEffect}.
 * The adapter registers each page with setPageObject so the pager can find its view by position.
 */
public class JazzyViewPager extends ViewPager {

	/** Offsets this close to 0 count as settled. */
	private static final float SETTLED_OFFSET = 0.0001f;

	private TransitionEffect effect = TransitionEffect.Standard;
	private final HashMap<Integer, Object> pageObjects = new HashMap<Integer, Object>();

	public JazzyViewPager(Context context) {
		super(context);
	}

	public JazzyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Null means {@link TransitionEffect#Standard}. Any rotation left from the old effect is
	 * cleared.
	 */
	public void setTransitionEffect(TransitionEffect effect) {
		this.effect = (effect != null) ? effect : TransitionEffect.Standard;
		resetPages();
	}

	/**
	 * Remembers the page object of a position, replacing any earlier one.
	 */
	public void setPageObject(Object obj, int position) {
		pageObjects.put(position, obj);
	}

	/**
	 * Returns the page stored for the position as a View, or null when there is none or it is
	 * not a View.
	 */
	public View findPageView(int position) {
		Object obj = pageObjects.get(position);
		if (obj instanceof View) {
			return (View) obj;
		}
		return null;
	}

	/**
	 * position is the left page, position + 1 the right one; offset runs from 0 to 1 as the
	 * right page comes in. ViewPager r7 requires the super call.
	 */
	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		if (offset < SETTLED_OFFSET) {
			resetPages();
		} else if (effect == TransitionEffect.CubeOut) {
			animateCubeOut(findPageView(position), findPageView(position + 1), offset);
		}
		super.onPageScrolled(position, offset, offsetPixels);
	}

	private void animateCubeOut(View left, View right, float offset) {
		if (left != null) {
			left.setPivotX(left.getWidth());
			left.setPivotY(left.getHeight() * 0.5f);
			left.setRotationY(90f * offset);
		}
		if (right != null) {
			right.setPivotX(0f);
			right.setPivotY(right.getHeight() * 0.5f);
			right.setRotationY(-90f * (1f - offset));
		}
	}

	private void resetPages() {
		for (Object obj : pageObjects.values()) {
			if (obj instanceof View) {
				((View) obj).setRotationY(0f);
			}
		}
	}
}
