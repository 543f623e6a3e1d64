/*
 * A card that shows an ad image and its wording, and opens a link in a viewer app when tapped. The
 * layout is inflated at construction, and setData fills it in and sets up the tap.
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
import com.cydanix.android.func.Func;

public class AdCard extends RelativeLayout {

	private RelativeLayout rootLayout;
	private ImageView adcard_img;
	private TextView text;
	
	public AdCard(Context context) {
		super(context);
		init();
	}

	public AdCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AdCard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
		LayoutInflater.from(getContext()).inflate(R.layout.widget_show_adcard, this);
		rootLayout = (RelativeLayout)findViewById(R.id.adcard_show_rootlayout);
		text = (TextView)findViewById(R.id.adcard_show_text);
		adcard_img = (ImageView)this.findViewById(R.id.adcard_img);
	}
	
	public void setData(String wordingString, String imgPathString, final String urlString){
		Func.run_flow("AdCard imgPathString:" + imgPathString);
		text.setText(wordingString);
		final Bitmap bitmap = BitmapFactory.decodeFile(imgPathString);
		
		LayoutParams lp = (LayoutParams)adcard_img.getLayoutParams();
		// The image view is as tall as the decoded bitmap in raw pixels, e.g. a 600 px tall file
		// gives a 600 px tall view on any screen density.
		lp.height = bitmap.getHeight();
		adcard_img.setLayoutParams(lp);
		
		adcard_img.setImageBitmap(bitmap);
		
		// The URL is captured as a final local, so each call to setData replaces the earlier
		// listener and its link.
		rootLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(urlString));
				getContext().startActivity(intent);
			}
		});
	}
}
