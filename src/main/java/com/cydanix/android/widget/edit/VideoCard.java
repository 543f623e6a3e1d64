/*
 * Shows a video as a card: a progress bar until setThummbnail supplies the preview, then a play
 * button that opens the video in an external viewer. setVideoUri wires up that button and first
 * pauses a given audio card so the two do not play together. Long clicks on the card or its remove
 * icon show or hide the icon and adjust SendActivity's isRemoveStateCount as the other cards do.
 */
package com.cydanix.android.widget.edit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.cydanix.android.R;
import com.cydanix.android.activity.SendActivity;

public class VideoCard extends RelativeLayout implements CardInterface {
    private ImageView thumbnail;
    private ImageView play;
    private ProgressBar progressBar;
    private RelativeLayout rootLayout;
    private ImageView remove;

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

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.widget_edit_videocard, this);
        thumbnail = (ImageView)findViewById(R.id.videocard_thumbnail);
        play = (ImageView)findViewById(R.id.videocard_play);
        progressBar = (ProgressBar)findViewById(R.id.videocard_progressbar);
        rootLayout = (RelativeLayout)findViewById(R.id.videocard_rootlayout);
        remove = (ImageView)findViewById(R.id.videocard_remove);
        rootLayout.setOnLongClickListener(this);
        remove.setOnLongClickListener(this);
    }

    /**
     * Switches from the loading state to the ready state: the spinner is hidden and the play
     * button shown.
     */
    public void setThummbnail(Bitmap bitmap){
        this.thumbnail.setImageBitmap(bitmap);
        this.progressBar.setVisibility(View.GONE);
        play.setVisibility(View.VISIBLE);
    }

    public void setVideoUri(final Uri uri,final AudioCard audioCard){
        play.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "video/*");
                // toggle flips the audio card's pause flag and pauses its player through the
                // label's click handler.
                if(audioCard != null && audioCard.isPlaying()) audioCard.toggle();
                VideoCard.this.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public int getType() {
        return CardInterface.TYPE_VIDEO;
    }


    @Override
    public void setRemoveListener(OnClickListener l) {
        remove.setOnClickListener(l);
    }

    @Override
    public void removeRemove() {
        remove.setVisibility(View.GONE);
    }

    /**
     * The Context must be a SendActivity. The counter rises only when a hidden icon is shown, and
     * falls when the icon itself is long-clicked.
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
}
