/*
 * List row for a mailbox entry that inflates its layout, shows a name and a date, and carries a
 * card id for the caller to read back.
 */
package com.cydanix.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydanix.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 信箱列表项
 */
public class MailboxListItem extends RelativeLayout {

	private TextView name;
	private TextView time;

	public MailboxListItem(Context context) {
		super(context);
		init();
	}

	public MailboxListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MailboxListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(
				R.layout.widget_mailbox_listitem, this);
		name = (TextView) findViewById(R.id.mailbox_listitem_name);
		time = (TextView) findViewById(R.id.mailbox_listitem_time);
	}

	public void setName(String str) {
		name.setText(str);
	}

	/**
	 * Takes seconds since the epoch and multiplies by 1000, because Date expects milliseconds;
	 * 86400 shows the day after the epoch in the device's time zone, as year, month and day with
	 * Chinese markers.
	 */
	public void setTime(long unixTime) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
		time.setText(sdf.format(new Date(unixTime * 1000)));
	}
	

	/**
	 * Only stored and returned; no view shows it.
	 */
	private String mCardId;

	public String getCardId() {
		return mCardId;
	}

	public void setCardId(String id) {
		this.mCardId = id;
	}
}
