/*
 * Shows a map snapshot with a title as a fixed-height card. Callers supply the bitmap and the
 * title, and the image is center-cropped to fill the card. Long clicks on the card show its remove
 * icon and long clicks on the icon hide it. Each change adjusts SendActivity's isRemoveStateCount
 * so it tracks how many remove icons are showing. The icon's click action comes from
 * setRemoveListener.
 */
package com.cydanix.android.widget.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydanix.android.R;
import com.cydanix.android.activity.SendActivity;
import com.cydanix.android.storage.Conf;

public class MapCard extends RelativeLayout implements CardInterface {
    private ImageView        image;
    private TextView         title;
    private ImageView        remove;
    private RelativeLayout   rootLayout;
    public MapCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    public MapCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public MapCard(Context context) {
        super(context);
        init();
    }

    private void init(){
        LayoutInflater.from(getContext()).inflate(R.layout.widget_edit_mapcard, this);
        image = (ImageView)findViewById(R.id.mapcard_image);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        title = (TextView)findViewById(R.id.mapcard_title);
        rootLayout = (RelativeLayout)findViewById(R.id.mapcard_rootlayout);
        // Replaces the layout's height with the shared card height so this card lines up with the
        // others.
        RelativeLayout.LayoutParams rootLP = (RelativeLayout.LayoutParams)rootLayout.getLayoutParams();
        rootLP.height = Conf.cardHeight;
        rootLayout.setLayoutParams(rootLP);
        remove = (ImageView)findViewById(R.id.mapcard_remove);
        rootLayout.setOnLongClickListener(this);
        remove.setOnLongClickListener(this);
    }

    public void setMapImage(Bitmap bitmap){
        image.setImageBitmap(bitmap);
    }

    public void setTitle(String title){
        this.title.setText(title);
    }
    @Override
    public int getType() {
        return CardInterface.TYPE_MAP;
    }
    @Override
    public void setRemoveListener(OnClickListener arg0) {
        remove.setOnClickListener(arg0);
    }
    @Override
    public void removeRemove() {
        // Hides the icon without changing isRemoveStateCount.
        this.remove.setVisibility(View.GONE);
    }
    @Override
    public boolean onLongClick(View view) {
        // The Context must be a SendActivity. A long click on the icon decrements the count once,
        // and a long click on the card increments it only if the icon was hidden.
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
