/*
 * A card in the message editor that shows a name in a box one fifth of the screen width tall, with
 * a remove icon that long presses reveal and hide. Its Context must be a SendActivity, because
 * every long press that changes the icon adjusts that activity's isRemoveStateCount. Long-pressing
 * the card raises the count once and shows the icon, and long-pressing the icon lowers it and
 * hides it again. The click on the icon is supplied by the caller through setRemoveListener.
 */
package com.cydanix.android.widget.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydanix.android.R;
import com.cydanix.android.activity.SendActivity;
import com.cydanix.android.func.FuncInt;

public class WeiboCard extends RelativeLayout implements CardInterface {

	private TextView name;
	private ImageView remove;
	private RelativeLayout rootLayout;
	
	public WeiboCard(Context context) {
		super(context);
		init();
	}

	public WeiboCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WeiboCard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init(){
		LayoutInflater.from(getContext()).inflate(R.layout.widget_edit_weibocard, this);
		name = (TextView)findViewById(R.id.weibocard_edit_text);
		remove = (ImageView)findViewById(R.id.weibocard_remove);
		
		rootLayout = (RelativeLayout)findViewById(R.id.weibocard_edit_rootlayout);
		LayoutParams lp = (LayoutParams)rootLayout.getLayoutParams();
		// Height is a fifth of the screen width, e.g. a 1080 px wide screen gives 216 px.
		lp.height = FuncInt.screenWidth / 5;
		rootLayout.setLayoutParams(lp);
		
		remove.setOnLongClickListener(this);
		rootLayout.setOnLongClickListener(this);
	}
	
	public void setName(String value){
		name.setText(value);
	}

	@Override
	public int getType() {
		return CardInterface.TYPE_WEIBO;
	}

	@Override
	public void setRemoveListener(OnClickListener listener) {
		remove.setOnClickListener(listener);
	}

	@Override
	public void removeRemove() {
		remove.setVisibility(View.GONE);
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning true consumes the long press, so no ordinary click fires after it on the same
		// view.
		if(v.equals(rootLayout)){
			// Counting only when the icon is not yet visible keeps repeated long presses on one
			// card from raising the count more than once.
			if(remove.getVisibility() != View.VISIBLE)
				((SendActivity)getContext()).isRemoveStateCount++;
			remove.setVisibility(View.VISIBLE);
		}
		else if(v.equals(remove)){
			((SendActivity)getContext()).isRemoveStateCount--;
			remove.setVisibility(View.GONE);
		}
		return true;
	}

}
