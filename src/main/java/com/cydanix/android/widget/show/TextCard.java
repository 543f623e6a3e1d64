/*
 * A card that displays a text string and keeps a minimum height. setText sets the text, then half
 * a second later raises the root layout's height to a third of the screen width if it came out
 * shorter.
 */
package com.cydanix.android.widget.show;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydanix.android.R;
import com.cydanix.android.func.FuncInt;

public class TextCard extends RelativeLayout{
	private TextView text;
	private RelativeLayout rootLayout;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that built
	 * the card.
	 */
	Handler handler = new Handler();
	public TextCard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TextCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TextCard(Context context) {
		super(context);
		init();
	}
	
	private void init(){
		LayoutInflater.from(getContext()).inflate(R.layout.widget_show_textcard, this);
		rootLayout = (RelativeLayout) findViewById(R.id.textcard_show_rootlayout);
		text = (TextView) findViewById(R.id.textcard_show_text);
	}
	
	public int getLineCount(){
		// Returns 0 until the TextView has been laid out.
		return text.getLineCount();
	}
	
	public void setText(String content){
		text.setText(content);
			// After layout, enforce a minimum card height of a third of the screen width
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// For example, on a 1080 px wide screen the floor is 360 px. A 200 px card is
					// raised to 360 px, and a 400 px card is left unchanged.
					LayoutParams lp = (LayoutParams) rootLayout.getLayoutParams();
					if(rootLayout.getHeight() < FuncInt.screenWidth/3){
						lp.height = FuncInt.screenWidth/3;
						rootLayout.setLayoutParams(lp);
					}
				}
			}, 500);
	}
	
}
