/*
 * Shown after a send fails, with two choices. Return goes back to the existing ScanActivity,
 * clearing the screens above it. Resend opens UploadActivity. Both finish this screen, and the
 * back key behaves exactly like the return button.
 */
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

public class SendFailActivity extends BaseActivity implements View.OnClickListener{
	
	private Button returnButton, retryButton;
	private RelativeLayout rootLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sendfail);
		MobclickAgent.onError(this);
		initViews();
	}

	private void initViews() {
		rootLayout = (RelativeLayout) findViewById(R.id.sendfail_rootlayout);
		// The background comes from the app configuration rather than the layout.
		rootLayout.setBackgroundResource(Conf.getBackgroundResource());
		returnButton = (Button) findViewById(R.id.sendfail_return);
		retryButton = (Button) findViewById(R.id.sendfail_resend);
		returnButton.setOnClickListener(this);
		retryButton.setOnClickListener(this);
		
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
		switch (v.getId()) {
		case R.id.sendfail_return:
			Intent intent = new Intent(SendFailActivity.this, ScanActivity.class);
			// CLEAR_TOP reuses an existing ScanActivity in the task and removes every screen above
			// it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			break;
		case R.id.sendfail_resend:
			startActivity(new Intent(SendFailActivity.this, UploadActivity.class));
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			
			// Back is sent through the return button so both paths share one exit. Returning true
			// stops the default finish.
			returnButton.performClick();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
