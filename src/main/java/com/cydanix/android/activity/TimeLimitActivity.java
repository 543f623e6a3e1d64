/*
 * Shows the card's time-limit moment as a local date-time string and closes when the back button
 * is pressed. Lifecycle and error events are also reported to the analytics agent.
 */
package com.cydanix.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cydanix.android.R;
import com.cydanix.android.storage.Card;
import com.cydanix.android.unit.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时光机页
 */
public class TimeLimitActivity extends BaseActivity {

	private Button back;
	private TextView time;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timelimit);
		MobclickAgent.onError(this);
		initViews();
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

	/**
	 * 初始化UI元素
	 */
	private void initViews() {
		back = (Button) findViewById(R.id.timelimit_back);
		time = (TextView) findViewById(R.id.timelimit_time);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss");
		// The stored limit is read as seconds since the epoch. The 1000L factor widens it to long
		// before scaling to milliseconds, so a value like 1700000000 cannot overflow int on the
		// way.
		Date date = new Date(Card.getTimeStampLimit() * 1000L);
		time.setText(simpleDateFormat.format(date));
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
