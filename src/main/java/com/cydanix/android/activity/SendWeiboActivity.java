package com.cydanix.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.cydanix.android.R;
import com.cydanix.android.func.Func;
import com.cydanix.android.sdk.Weibo;
import com.cydanix.android.unit.BaseActivity;
import com.cydanix.android.widget.TitleBar;
import com.umeng.analytics.MobclickAgent;

/**
 * 编辑并发送分享微博
 */
public class SendWeiboActivity extends BaseActivity implements View.OnClickListener {

	private TitleBar titleBar;
	private EditText text;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_weibo);
		MobclickAgent.onError(this);
		titleBar = (TitleBar) findViewById(R.id.sendweibo_titlebar);
		titleBar.setLeftButton("取消", this);
		titleBar.setRightButton("发送", this);
		titleBar.setMiddleText("分享到微博");
		text = (EditText) findViewById(R.id.sendweibo_text);
		text.setText(getIntent().getStringExtra("shareText"));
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
		if (v.getId() == R.id.titlebar_left_button) {
			finish();
			return;
		}
		Weibo.sendWeibo(text.getText().toString(), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				Func.toast(SendWeiboActivity.this, "分享成功");
				finish();
			}

			@Override
			public void onFailure(Throwable error, String content) {
				Func.toast(SendWeiboActivity.this, "分享失败");
			}
		});
	}
}
