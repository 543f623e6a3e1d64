package com.cydanix.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydanix.android.R;

/**
 * 界面顶部标题栏：左按钮、中间文字、右按钮
 */
public class TitleBar extends RelativeLayout {

	private Button leftButton;
	private Button rightButton;
	private TextView middleText;

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.widget_titlebar, this);
		leftButton = (Button) findViewById(R.id.titlebar_left_button);
		rightButton = (Button) findViewById(R.id.titlebar_right_button);
		middleText = (TextView) findViewById(R.id.titlebar_middle_text);
	}

	public void setLeftButton(String text, OnClickListener l) {
		leftButton.setText(text);
		leftButton.setOnClickListener(l);
	}

	public void setRightButton(String text, OnClickListener l) {
		rightButton.setText(text);
		rightButton.setOnClickListener(l);
	}

	public void setMiddleText(String text) {
		middleText.setText(text);
	}

	public Button getLeftButton() {
		return leftButton;
	}

	public Button getRightButton() {
		return rightButton;
	}
}
