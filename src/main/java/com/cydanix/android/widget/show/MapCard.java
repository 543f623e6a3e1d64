/*
 * A card of height Conf.cardHeight that shows a map image and a line of text, each set through its
 * own setter.
 */
package com.cydanix.android.widget.show;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydanix.android.R;
import com.cydanix.android.storage.Conf;

public class MapCard extends RelativeLayout {

	private ImageView image;
	private TextView text;
	private RelativeLayout rootLayout;
	
	public MapCard(Context context) {
		super(context);
		init();
	}

	public MapCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MapCard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
		LayoutInflater.from(getContext()).inflate(R.layout.widget_show_mapcard, this);
		image = (ImageView)findViewById(R.id.mapcard_show_image);
		text = (TextView)findViewById(R.id.mapcard_show_text);
		rootLayout = (RelativeLayout)findViewById(R.id.mapcard_show_rootlayout);
		// Fixed height set from Conf.cardHeight, the same height as AudioCard, whatever the
		// content.
		LayoutParams lp = (LayoutParams)rootLayout.getLayoutParams();
		lp.height = Conf.cardHeight;
		rootLayout.setLayoutParams(lp);
	}
	
	public void setImage(Bitmap bitmap){
		image.setImageBitmap(bitmap);
	}
	
	public void setText(String value){
		text.setText(value);
	}
}
