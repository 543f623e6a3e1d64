package com.cydanix.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.cydanix.android.R;
import com.cydanix.android.unit.BaseActivity;
import com.cydanix.android.widget.TitleBar;
import com.umeng.analytics.MobclickAgent;

/**
 * 编辑文字卡片，确定后以6000返回文字
 */
public class TextActivity extends BaseActivity implements View.OnClickListener {

	private TitleBar titleBar;
	private EditText text;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text);
		MobclickAgent.onError(this);
		titleBar = (TitleBar) findViewById(R.id.text_titlebar);
		titleBar.setLeftButton("取消", this);
		titleBar.setRightButton("确定", this);
		titleBar.setMiddleText("文字");
		text = (EditText) findViewById(R.id.text_edit);
		// TextCard passes a CharSequence, not a String.
		if (getIntent().hasExtra("text")) {
			text.setText(getIntent().getCharSequenceExtra("text"));
			text.setSelection(text.length());
		}
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.titlebar_right_button) {
			Intent intent = new Intent();
			intent.putExtra("text", text.getText().toString());
			setResult(6000, intent);
		}
		finish();
	}
}
