/*
 * A card with a text button that plays an audio file and shows its length in whole seconds.
 * setAudio must be called before the button does anything, since it loads the file and installs
 * the click, prepared and completion listeners. Tapping toggles play and pause and swaps the
 * button icon, and finishing playback restores the play icon. The player is released when the card
 * leaves the window, and a later setAudio creates a new one.
 */
package com.cydanix.android.widget.show;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydanix.android.R;
import com.cydanix.android.storage.Conf;

import java.io.IOException;

public class AudioCard extends RelativeLayout {

	private TextView mPlay;
	private MediaPlayer mMediaPlayer = null;
	private RelativeLayout rootLayout;
	/**
	 * Flipped only by toggle, so direct taps on the button do not change it.
	 */
	private boolean mPause = false;
	
	public AudioCard(Context context) {
		super(context);
		init();
	}

	public AudioCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AudioCard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
		LayoutInflater.from(getContext()).inflate(R.layout.widget_show_audiocard, this);
		rootLayout = (RelativeLayout)findViewById(R.id.audiocard_show_rootlayout);
		LayoutParams lp = (LayoutParams)rootLayout.getLayoutParams();
		lp.height = Conf.cardHeight;
		rootLayout.setLayoutParams(lp);
		mPlay = (TextView)findViewById(R.id.audiocard_show_play);
		mMediaPlayer = new MediaPlayer();
	}
	
	public void setAudio(String path, final boolean autoPlay) throws IOException {
		// Null after the view was detached, so a new player is built for reuse.
		if(mMediaPlayer == null)
			mMediaPlayer = new MediaPlayer();
		// reset returns a reused player to the idle state so a new data source can be set.
		mMediaPlayer.reset();
		mMediaPlayer.setDataSource(path);
		mMediaPlayer.prepare();
		// prepare is synchronous, so the duration is known here; e.g. 12500 ms divides to 12 and
		// shows as 12'.
		int time = mMediaPlayer.getDuration() / 1000;
		mPlay.setText(time+"'");
		

		// When the player reports it is prepared and autoPlay is set, this shows the duration,
		// starts playback and shows the pause icon.
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (autoPlay) {
					mPlay.setText(mp.getDuration() / 1000 + "'");
					mp.start();
					mPlay.setCompoundDrawablesWithIntrinsicBounds(R.drawable.card_sound_pause, 0, 0, 0);
				}
			}
		});

		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				mPlay.setCompoundDrawablesWithIntrinsicBounds(R.drawable.card_sound_play, 0, 0, 0);
			}
		});
		
		mPlay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mMediaPlayer.isPlaying()){
					//MediaPlayer播放器的控制——暂停播放
					mMediaPlayer.pause();
					//改变控件背景图标
					mPlay.setCompoundDrawablesWithIntrinsicBounds(R.drawable.card_sound_play, 0, 0, 0);

				}else{
					mMediaPlayer.start();
					mPlay.setCompoundDrawablesWithIntrinsicBounds(R.drawable.card_sound_pause, 0, 0, 0);
					
				}
				
			}
		});
	}
	
	public boolean isPause(){
		return mPause;
	}
	
	public boolean isPlaying(){
		return mMediaPlayer.isPlaying();
	}
	
	/**
	 * Flips the pause flag and then simulates a tap, so the player takes the same pause or start
	 * path as a real tap.
	 */
	public void toggle(){
		mPause = !mPause;
		mPlay.performClick();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mMediaPlayer.release();
		mMediaPlayer = null;
	}
}
