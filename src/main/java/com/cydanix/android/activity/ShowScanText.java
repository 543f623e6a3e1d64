package com.cydanix.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cydanix.android.R;
import com.cydanix.android.unit.BaseActivity;
import com.cydanix.android.widget.TitleBar;
import com.umeng.analytics.MobclickAgent;

/**
 * 显示扫描到的普通文字
 */
public class ShowScanText extends BaseActivity implements View.OnClickListener {

	private TitleBar titleBar;
	private TextView text;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_scan_text);
		MobclickAgent.onError(this);
		titleBar = (TitleBar) findViewById(R.id.showscantext_titlebar);
		titleBar.setLeftButton("返回", this);
		titleBar.setMiddleText("扫描结果");
		titleBar.getRightButton().setVisibility(View.INVISIBLE);
		text = (TextView) findViewById(R.id.showscantext_text);
		text.setText(getIntent().getStringExtra("scantext"));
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
		finish();
	}
}
