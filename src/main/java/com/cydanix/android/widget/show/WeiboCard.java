package com.cydanix.android.widget.show;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydanix.android.R;

/**
 * Shows the Weibo screen name of a received card.
 */
public class WeiboCard extends RelativeLayout {

	private TextView name;

	public WeiboCard(Context context) {
		super(context);
		init();
	}

	private void init(){
		LayoutInflater.from(getContext()).inflate(R.layout.widget_show_weibocard, this);
		name = (TextView)findViewById(R.id.weibocard_show_text);
	}

	public void setName(String value){
		name.setText("@" + value);
	}
}
