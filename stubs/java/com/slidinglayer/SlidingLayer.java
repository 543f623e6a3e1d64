// Stand-in for the SlidingLayer library's drawer view: hidden when closed, shown when opened, with
// no sliding animation. With close-on-tap, a tap on the layer outside its content closes it.
package com.slidinglayer;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class SlidingLayer extends FrameLayout {

	private boolean closeOnTapEnabled;
	private boolean slidingEnabled;
	private int stickTo;

	public SlidingLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(GONE);
	}

	public void openLayer(boolean smoothAnim) {
		setVisibility(VISIBLE);
	}

	public void closeLayer(boolean smoothAnim) {
		setVisibility(GONE);
	}

	public boolean isOpened() {
		return getVisibility() == VISIBLE;
	}

	public void setCloseOnTapEnabled(boolean enabled) {
		closeOnTapEnabled = enabled;
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	public void setStickTo(int stickTo) {
		this.stickTo = stickTo;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (closeOnTapEnabled && event.getAction() == MotionEvent.ACTION_UP) {
			Rect content = new Rect();
			getChildAt(0).getHitRect(content);
			if (!content.contains((int) event.getX(), (int) event.getY())) {
				closeLayer(true);
			}
		}
		return true;
	}
}
