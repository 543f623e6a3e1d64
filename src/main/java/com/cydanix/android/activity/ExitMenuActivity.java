/*
 * Shows a small menu over the recorder that returns its choice as a result code: 2000 for
 * re-record and 3000 for exit. Any other tap, including the cancel button or the background,
 * closes the menu without setting a result, so the caller gets the default cancel code and ignores
 * it.
 */
package com.cydanix.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.cydanix.android.R;
import com.cydanix.android.unit.BaseActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * 
 * @className: ExitMenuActivity
 * @description: (界面ExitMenuActivity)
 */
public class ExitMenuActivity extends BaseActivity implements View.OnClickListener {
	/******************************************************************************
	 * VARIABLES
	 *****************************************************************************/
	// 1. 界面
	private RelativeLayout rootLayout;
	private Button remove;
	private Button exit;
	private Button cancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recordmenu);

		/* 友盟错误模块 */
		MobclickAgent.onError(this);

		initViews();
	}

	private void initViews() {
		/* 界面 */
		/* 1. 根布局 */
		rootLayout = (RelativeLayout) findViewById(R.id.record_menu_rootlayout);
		/* 2. 重新录制 */
		remove = (Button) findViewById(R.id.record_menu_remove);
		/* 3. 退出 */
		exit = (Button) findViewById(R.id.record_menu_exit);
		/* 4. 取消 */
		cancel = (Button) findViewById(R.id.record_menu_cancel);
		/* 公共 */
		rootLayout.setOnClickListener(this);
		// The root layout also listens, so tapping outside the buttons closes the menu like
		// cancel.
		remove.setOnClickListener(this);
		exit.setOnClickListener(this);
		cancel.setOnClickListener(this);

		Intent intent = getIntent();
		// A caller may rename the re-record button through the remove extra; the result code stays
		// 2000.
		if(intent.hasExtra("remove")){
			remove.setText(intent.getStringExtra("remove"));
		}

	}

	@Override
	public void onClick(View v) {
		// Only the re-record and exit buttons set a result; every click still reaches finish
		// below.
		switch (v.getId()) {
		case R.id.record_menu_remove:
			setResult(2000);
			break;
		case R.id.record_menu_exit:
			setResult(3000);
			break;
		default:
			break;
		}
		// Runs for every click, so each tap closes the menu.
		finish();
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
}
