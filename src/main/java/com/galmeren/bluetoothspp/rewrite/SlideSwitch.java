package com.galmeren.bluetoothspp.rewrite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * On/off switch drawn as a rounded track with a round knob: green with the knob on the right
 * when on, grey with the knob on the left when off. A click flips it and tells the listener.
 */
public class SlideSwitch extends View {

	private static final int TRACK_ON_COLOR = 0xFF4CAF50;
	private static final int TRACK_OFF_COLOR = 0xFFBDBDBD;
	private static final int KNOB_COLOR = 0xFFFFFFFF;
	private static final int KNOB_BORDER_COLOR = 0x33000000;
	/** Size used for wrap_content, in dp. */
	private static final int DEFAULT_WIDTH_DP = 52;
	private static final int DEFAULT_HEIGHT_DP = 28;

	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint knobBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF trackRect = new RectF();

	private boolean on;
	private OnSwitchChangedListener listener;

	public SlideSwitch(Context context) {
		super(context);
		init();
	}

	public SlideSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		knobPaint.setColor(KNOB_COLOR);
		knobBorderPaint.setColor(KNOB_BORDER_COLOR);
		knobBorderPaint.setStyle(Paint.Style.STROKE);
		knobBorderPaint.setStrokeWidth(dp(1));
		// The view's own touch handling turns a tap into performClick.
		setClickable(true);
		setFocusable(true);
	}

	/**
	 * Shows the given state and redraws, without calling the listener.
	 */
	public void setStatus(boolean on) {
		this.on = on;
		invalidate();
	}

	public void setOnSwitchChangedListener(OnSwitchChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * Flips the state, redraws and reports 1 (now on) or 0 (now off) to the listener.
	 */
	@Override
	public boolean performClick() {
		super.performClick();
		on = !on;
		invalidate();
		if (listener != null) {
			listener.onSwitchChanged(this, on ? 1 : 0);
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = resolveSize(dp(DEFAULT_WIDTH_DP) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int height = resolveSize(dp(DEFAULT_HEIGHT_DP) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float right = getWidth() - getPaddingRight();
		float bottom = getHeight() - getPaddingBottom();
		if (right <= left || bottom <= top) {
			return;
		}

		float radius = (bottom - top) / 2f;
		trackRect.set(left, top, right, bottom);
		trackPaint.setColor(on ? TRACK_ON_COLOR : TRACK_OFF_COLOR);
		canvas.drawRoundRect(trackRect, radius, radius, trackPaint);

		float inset = Math.max(2f, radius / 8f);
		float knobRadius = radius - inset;
		float knobX = on ? right - radius : left + radius;
		float knobY = top + radius;
		canvas.drawCircle(knobX, knobY, knobRadius, knobPaint);
		canvas.drawCircle(knobX, knobY, knobRadius, knobBorderPaint);
	}

	private int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}
}
