/*
 * Fills the view from the bottom with a half-transparent black rectangle whose level follows
 * progress and which tilts by a given angle. setProgress maps 0..1000 to a pixel height based on
 * FuncInt.windowHeight, setAngle stores the tilt, and both invalidate so that onDraw rebuilds the
 * rectangle.
 */
package com.cydanix.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.cydanix.android.func.FuncInt;

/**
 * 重力进度条
 */
public class GravityProgressBar extends View {

	private Paint paint;
	private double height = 0;
	private double progress = 0;// 进度
	private float angle;

	public GravityProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public GravityProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GravityProgressBar(Context context) {
		super(context);
		init();
	}

	/**
	 * 设置进度条进度
	 * 
	 * @param progress
	 *            0~1000
	 */
	public void setProgress(double progress) {
		// Values outside 0..1000 are ignored, which keeps the previous level. The stored progress
		// is truncated to an int while height keeps the fraction: 500.7 stores 500, but height
		// uses 500.7.
		if (progress >= 0 && progress <= 1000) {
			this.progress = (int)progress;
			this.height = FuncInt.windowHeight * progress / 1000;
			invalidate();
		}
	}

	public double getProgress() {
		return progress;
	}

	private void init() {
		paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setAlpha(128);
		paint.setAntiAlias(true);  // 设置画笔为抗锯齿  
	}

	public void setAngle(float angle) {
		this.angle = angle;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Tilt is scaled by how full the bar is, from no rotation at zero height to the full angle
		// at canvas height, and turns about the canvas centre.
		canvas.rotate((float)(angle * height / canvas.getHeight()), canvas.getWidth() / 2, canvas.getHeight() / 2);
		
		// Extends the rectangle sideways, beyond the canvas, by twice sqrt((w/2)^2 + h^2) plus
		// 100dp, so a rotated fill still reaches both sides; startX is negative and endX mirrors
		// it.
		int startX = (int)((canvas.getWidth() - Math.sqrt(canvas.getWidth() * canvas.getWidth() / 4 + canvas.getHeight() * canvas.getHeight()) * 2 - FuncInt.dp(100)) / 2);
		int startY = (int)(canvas.getHeight() - height);
		int endX = canvas.getWidth() - startX;
		// The bottom likewise reaches far below the canvas so rotation does not expose the lower
		// edge, while the top sits at the fill level measured from the bottom.
		int endY = (int)(canvas.getHeight() + Math.sqrt(canvas.getWidth() * canvas.getWidth() / 4 + canvas.getHeight() * canvas.getHeight()) - height + FuncInt.dp(100));
		canvas.drawRect(startX, startY, endX, endY, paint);

		super.onDraw(canvas);
	}

}
