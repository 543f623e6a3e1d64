package com.cydanix.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.cydanix.android.R;
import com.cydanix.android.unit.BaseActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * 阅后即焚提示页：确定后下载卡片，取消则关闭
 */
public class ReadOnceActivity extends BaseActivity implements View.OnClickListener {

	private Button ok, cancel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_read_once);
		MobclickAgent.onError(this);
		ok = (Button) findViewById(R.id.readonce_ok);
		cancel = (Button) findViewById(R.id.readonce_cancel);
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);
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
		if (v.getId() == R.id.readonce_ok) {
			startActivity(new Intent(this, DownloadActivity.class));
		}
		finish();
	}
}
