package com.cydanix.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.cydanix.android.R;
import com.cydanix.android.storage.Conf;
import com.cydanix.android.unit.BaseActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * 发送成功页，返回扫描界面
 */
public class SendSuccessActivity extends BaseActivity implements View.OnClickListener {

	private Button returnButton;
	private RelativeLayout rootLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_success);
		MobclickAgent.onError(this);
		rootLayout = (RelativeLayout) findViewById(R.id.sendsuccess_rootlayout);
		rootLayout.setBackgroundResource(Conf.getBackgroundResource());
		returnButton = (Button) findViewById(R.id.sendsuccess_return);
		returnButton.setOnClickListener(this);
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
		Intent intent = new Intent(SendSuccessActivity.this, ScanActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnButton.performClick();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
