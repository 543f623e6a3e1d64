/*
 * Image button that flips a flash on/off flag when tapped and shows the matching icon. Taps and
 * direct setFlash calls go through the same path, so the registered listener hears both.
 */
package com.cydanix.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.cydanix.android.R;

public class ToggleFlashView extends ImageView {

	private boolean isOn = false;
	private OnToggleListener listener = null;

	public ToggleFlashView(final Context context) {
		super(context);
		init();
	}

	public ToggleFlashView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setImageResource(R.drawable.scan_flash_off);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setFlash(!isOn);
			}
		});
	}

	/**
	 * 设置开关状态
	 * 
	 * @param on
	 *        是否打开
	 */
	public void setFlash(boolean on) {
		isOn = on;

		// The listener is told before the icon changes, and it fires even when the state is set to
		// its current value.
		if (listener != null) {
			listener.onToggle(on);
		}
		if (isOn) {
			setImageResource(R.drawable.scan_flash_on);
		}
		else {
			setImageResource(R.drawable.scan_flash_off);
		}
	}

	/**
	 * Only one listener is kept: a new one replaces the old, and null stops notifications.
	 */
	public void setOnToggleListener(OnToggleListener listener) {
		this.listener = listener;
	}

}
