/*
 * Microphone button whose white circle grows out behind the icon when enabled and shrinks away
 * when disabled. setEnable sets the target state and invalidates. onDraw moves the radius one step
 * per frame and keeps invalidating until it settles, so the animation lives entirely inside
 * onDraw. Both icons are decoded once in init and drawn at a fixed 15dp offset.
 */
package com.cydanix.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.cydanix.android.R;
import com.cydanix.android.func.FuncInt;

public class VoiceView extends View {

	private Paint paint;// 画笔
	private Bitmap bitmap1;// 默认图
	private Bitmap bitmap2;// 按下时的图
	private int radius = 0;
	private boolean enabled = false;
	/**
	 * Resting circle radius while enabled.
	 */
	private int standard = FuncInt.dp(50);

	public VoiceView(Context context) {
		super(context);
		init();
	}

	public VoiceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public VoiceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Enabling restarts the growth from zero even if a shrink was midway; disabling keeps the
	 * current radius so the circle shrinks from there.
	 */
	public void setEnable(boolean enable) {
		enabled = enable;
		if (enabled) {
			this.radius = 0;
		}
		invalidate();
	}

	public boolean getEnabled() {
		return enabled;
	}

	private void init() {
		paint = new Paint();
		paint.setAntiAlias(true);// 去除锯齿
		paint.setColor(Color.parseColor("#FFFFFF"));
		
		bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.sound_icon_mic);// 默认按钮
		bitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.sound_icon_mic_pressed);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The circle is drawn before the icon so the icon lies on top; it is centred at 60dp on
		// both axes.
		canvas.drawCircle(FuncInt.dp(60), FuncInt.dp(60), radius, paint);
		if (enabled) {
			canvas.drawBitmap(bitmap2, FuncInt.dp(15), FuncInt.dp(15), paint);// 按下时的图
			// It grows by 7dp a frame and can overshoot the resting radius, then shrinks back 1dp
			// at a time, stopping at the resting radius.
			if (radius < standard) {
				// At a density of 1 the radius goes 0, 7, ..., 49, 56, then back down through 55
				// to 50, where neither branch runs and the redraws stop.
				radius += FuncInt.dp(7);
				invalidate();
			}
			else if (radius > standard) {
				radius = Math.max(radius - FuncInt.dp(1), standard);
				invalidate();
			}
		}
		else {
			if (radius > 0) {
				// Shrinks 5dp a frame and can pass below zero, as in 3 to -2; the next frame then
				// takes the else branch and resets to 0.
				radius -= FuncInt.dp(5);
				canvas.drawBitmap(bitmap2, FuncInt.dp(15), FuncInt.dp(15), paint);// 按下时的图
				invalidate();
			}
			else {
				// Clamps any negative leftover to zero and shows the default icon; nothing
				// invalidates here, so the animation ends.
				radius = 0;
				canvas.drawCircle(FuncInt.dp(60), FuncInt.dp(60), radius, paint);
				canvas.drawBitmap(bitmap1, FuncInt.dp(15), FuncInt.dp(15), paint);// 默认图
			}
		}

		super.onDraw(canvas);
	}
}
