/*
 * A card showing a logo from a file, a name and a slogan, which opens a link in a viewer app when
 * tapped. The layout is inflated at construction, and parse fills in all four values at once.
 */
package com.cydanix.android.widget.show;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydanix.android.R;

public class IntroCard extends RelativeLayout {

	private RelativeLayout rootLayout;
	private ImageView logo;
	private TextView name, slogon;
	
	public IntroCard(Context context) {
		super(context);
		init();
	}

	public IntroCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public IntroCard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
		LayoutInflater.from(getContext()).inflate(R.layout.widget_show_introcard, this);
		rootLayout = (RelativeLayout)findViewById(R.id.introcard_show_rootlayout);
		logo = (ImageView)findViewById(R.id.introcard_show_logo);
		name = (TextView)findViewById(R.id.introcard_show_name);
		slogon = (TextView)findViewById(R.id.introcard_show_slogon);
	}
	
	public void parse(String path, String name, String slogon, final String url){
		// The logo is decoded from the given file path at full size.
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		logo.setImageBitmap(bitmap);
		this.name.setText(name);
		this.slogon.setText(slogon);
		// Each call replaces the listener, so the latest url is the one opened.
		rootLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				getContext().startActivity(intent);
			}
		});
	}
}
