/*
 * Shows a recorded audio clip as a card whose time label also works as a play/pause button for one
 * MediaPlayer. setAudio loads the file and wires up the label and the completion icon. toggle and
 * isPlaying let other cards, such as a video card, pause the clip. Long clicks on the card or its
 * remove icon show or hide that icon and keep SendActivity's count of visible remove icons in
 * step. The player is released when the view leaves the window.
 */
package com.cydanix.android.widget.edit;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydanix.android.R;
import com.cydanix.android.activity.SendActivity;
import com.cydanix.android.storage.Conf;

import java.io.IOException;

public class AudioCard extends RelativeLayout implements CardInterface{
	private TextView time;
	private RelativeLayout rootLayout;
	private ImageView remove;
	private MediaPlayer mMediaPlayer;
	public AudioCard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public AudioCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AudioCard(Context context) {
		super(context);
		init();
	}
	public void setTime(String time){
		this.time.setText(time);
	}
	private void init(){
		LayoutInflater.from(getContext()).inflate(R.layout.widget_edit_audiocard, this);
		time = (TextView)findViewById(R.id.soundcard_time);
		rootLayout = (RelativeLayout)findViewById(R.id.soundcard_rootlayout);
		mMediaPlayer = new MediaPlayer();
		RelativeLayout.LayoutParams rootLP = (RelativeLayout.LayoutParams)rootLayout.getLayoutParams();
		rootLP.height = Conf.cardHeight;
		rootLayout.setLayoutParams(rootLP);
		remove = (ImageView)findViewById(R.id.soundcard_remove);
		// Both the card and the remove icon send long clicks to onLongClick below, which tells
		// them apart by view.
		rootLayout.setOnLongClickListener(this);
		remove.setOnLongClickListener(this);
	}
	
	@Override
	public void setRemoveListener(OnClickListener arg0) {
		this.remove.setOnClickListener(arg0);
	}
	public void removeRemove() {
		this.remove.setVisibility(View.GONE);
		
	}
	/**
	 * Preparation is synchronous, so the label can start playback as soon as this returns.
	 */
	public void setAudio(String audioPath) throws IOException{
		// MediaPlayer accepts a data source only in its idle state, so this is meant to be called
		// once per card.
		mMediaPlayer.setDataSource(audioPath);
		mMediaPlayer.prepare();
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				time.setCompoundDrawablesWithIntrinsicBounds(R.drawable.card_sound_play, 0, 0, 0);
			}
		});
		time.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mMediaPlayer.isPlaying()){
					mMediaPlayer.pause();
					time.setCompoundDrawablesWithIntrinsicBounds(R.drawable.card_sound_play, 0, 0, 0);
				}else{
					mMediaPlayer.start();
					time.setCompoundDrawablesWithIntrinsicBounds(R.drawable.card_sound_pause, 0, 0, 0);
				}
				
			}
		});
	}
	@Override
	public int getType() {
		return CardInterface.TYPE_AUDIO;
	}
	/**
	 * The Context must be a SendActivity. The counter rises only when the icon was hidden, so
	 * repeated long clicks on the card count once.
	 */
	@Override
	public boolean onLongClick(View view) {
		if(view.equals(rootLayout))
		{
			if(remove.getVisibility() != View.VISIBLE)
				((SendActivity) this.getContext()).isRemoveStateCount++;
			remove.setVisibility(View.VISIBLE);
		}else if(view.equals(remove)){
			((SendActivity) this.getContext()).isRemoveStateCount--;
			remove.setVisibility(View.GONE);
		}
		return true;
	}
	private  boolean mPause = false;
	public boolean isPause(){
		return mPause;
	}
	public boolean isPlaying(){
		return this.mMediaPlayer != null && this.mMediaPlayer.isPlaying();
	}
	/**
	 * Flips mPause and then clicks the label, which pauses a playing clip or otherwise starts it.
	 */
	public void toggle(){
		this.mPause = !this.mPause;
		this.time.performClick();
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mMediaPlayer.release();
		mMediaPlayer = null;
	}
}
