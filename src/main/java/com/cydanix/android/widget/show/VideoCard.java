/*
 * Shows a video file's thumbnail with a play button that opens the file in an external player
 * through ACTION_VIEW. setVideo must run first: it builds the thumbnail, stores the path and the
 * linked AudioCard, and wires the button. playVideo pauses that audio card if it is playing, then
 * starts the activity.
 */
package com.cydanix.android.widget.show;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore.Video.Thumbnails;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cydanix.android.R;

import java.io.File;

public class VideoCard extends RelativeLayout{
	private ImageView thumbnail, play;
	private String path;
	/**
	 * May be null, in which case playVideo skips the audio check.
	 */
	private AudioCard audioCard;
	public VideoCard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public VideoCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public VideoCard(Context context) {
		super(context);
		init();
	}

	private void init(){
		LayoutInflater.from(getContext()).inflate(R.layout.widget_show_videocard, this);
		thumbnail = (ImageView) findViewById(R.id.videocard_show_thumbnail);
		play = (ImageView) findViewById(R.id.videocard_show_play);
	}
	
	public void setVideo(String pathString, AudioCard audio){
		// Returns null if no frame can be extracted, which leaves the ImageView empty.
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(pathString, Thumbnails.MINI_KIND);
		thumbnail.setImageBitmap(bitmap);
		path = pathString;
		audioCard = audio;
		// Only the play icon responds to taps, not the thumbnail.
		play.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				playVideo();
			}
		});
	}

	public void playVideo() {
		// path stays null until setVideo has run.
		File file = new File(path);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The wildcard type lets the system offer any app that handles video.
		intent.setDataAndType(Uri.fromFile(file), "video/*");
		// Pause any playing audio before handing off to the video player
		if (audioCard != null && audioCard.isPlaying()) {
			// toggle acts as pause here, because it is only reached while isPlaying reports true.
			audioCard.toggle();
		}
		getContext().startActivity(intent);
	}
	
}
