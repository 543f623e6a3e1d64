/*
 * Builds the tile the user taps to add a new card. It inflates its layout, sets the root height to
 * Conf.cardHeight as the other cards do, and passes taps on its image to a listener set from
 * outside. It reports TYPE_ADD and has no remove icon, so both remove methods do nothing.
 */
package com.cydanix.android.widget.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cydanix.android.R;
import com.cydanix.android.storage.Conf;

public class AddCard extends RelativeLayout implements CardInterface {
	private ImageView add;
	private RelativeLayout rootLayout;
	public AddCard(Context context) {
		super(context);
		init();
	}

	public AddCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AddCard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
    
	private void init(){
		LayoutInflater.from(getContext()).inflate(R.layout.widget_edit_addcard, this);
		rootLayout = (RelativeLayout)findViewById(R.id.addcard_rootlayout);
		RelativeLayout.LayoutParams rootLP = (RelativeLayout.LayoutParams)rootLayout.getLayoutParams();
		rootLP.height = Conf.cardHeight;
		rootLayout.setLayoutParams(rootLP);
		
		add = (ImageView)findViewById(R.id.addcard_image);
		
	}
    
	public void setAddOnClickListener(OnClickListener l){
		add.setOnClickListener(l);
	}

	@Override
	public int getType() {
		return CardInterface.TYPE_ADD;
	}

	@Override
	public void setRemoveListener(OnClickListener l) {
		
	}
	@Override
	public void removeRemove() {
		
	}

	/**
	 * Returning false leaves the long click unconsumed, and no view in this class registers this
	 * listener.
	 */
	@Override
	public boolean onLongClick(View v) {
		return false;
	}
	
	
}
