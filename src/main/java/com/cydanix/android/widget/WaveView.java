/*
 * White sine wave across the screen width that scrolls while animating. init fills yAxis with one
 * y value per screen column. Each draw plots the stored curve as line segments, then recomputes
 * yAxis shifted by phase for the next frame. start sets the flag and triggers the first redraw,
 * and draw keeps invalidating itself until stop clears the flag.
 */
package com.cydanix.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.cydanix.android.func.FuncInt;

public class WaveView extends View {

	private Paint paint;// 画笔
	private boolean animate = false;
	/**
	 * One y value per screen column, sized from FuncInt.screenWidth at construction.
	 */
	private int[] yAxis;
	private int phase = 1;
	private int oldX;
	private int oldY;
	private int currentX;

	public WaveView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public WaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WaveView(Context context) {
		super(context);
		init();
	}

	private void init() {
		// 创建等待轴
		yAxis = new int[FuncInt.screenWidth];
		for (int i = 0; i < yAxis.length; i++) {
			// The wave is centred 280dp above the screen bottom, swings 75dp either way and
			// repeats every 180dp of columns; column 45dp, a quarter period, sits at screenHeight
			// - 205dp.
			yAxis[i] = FuncInt.screenHeight - FuncInt.dp(280)
					+ (int) (FuncInt.dp(75) * Math.sin(2 * Math.PI * i / (FuncInt.dp(180))));
		}

		// 创建画笔
		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(FuncInt.dp(2));
		paint.setAntiAlias(true);
	}

	public void start() {
		animate = true;
		invalidate();
	}

	public void stop() {
		animate = false;
	}

	@Override
	public void draw(Canvas canvas) {

		/* 画曲线 */
		currentX = 1;
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(FuncInt.dp(2));
		paint.setAntiAlias(true);
		oldX = currentX;
		currentX++;
		oldY = yAxis[0];
		// Point i is plotted at x = i + 1, starting from (1, yAxis[0]); the loop ends at currentX
		// = length - 1, so the last array entry is not drawn.
		while (currentX < yAxis.length) {
			int currentY = yAxis[currentX - 1];

			canvas.drawLine(oldX, oldY, currentX, currentY, paint);

			oldX = currentX;
			oldY = currentY;

			currentX++;
		}

		super.draw(canvas);

		/* 设置新的等待轴 */
		for (int i = 0; i < yAxis.length; i++) {
			// Rebuilds the curve with each column taking the value of the column phase steps
			// ahead, so the wave appears to move left by one pixel per frame.
			yAxis[i] = FuncInt.screenHeight - FuncInt.dp(280)
					+ (int) (FuncInt.dp(75) * Math.sin(2 * Math.PI * (i + phase) / (FuncInt.dp(180))));
		}
		// The phase advances once per frame, and frames follow only while animate is set.
		phase++;
		if (animate)
			invalidate();

	}

}
