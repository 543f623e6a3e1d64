/*
 * Compound tile that inflates its own layout and exposes the icon, the label and an availability
 * flag for the caller to set. Both constructors run init, which must finish before setIcon,
 * setName or setAvailabled, since those write to the views it looks up.
 */
package com.cydanix.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydanix.android.R;

public class CardItem extends RelativeLayout {
    public static final int TYPE_THEME = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_AUDIO = 3;
    public static final int TYPE_PICTURE = 4;
    public static final int TYPE_TEXT = 5;
    public static final int TYPE_MAP = 6;
    public static final int TYPE_WEIBO = 7;
    /**
     * Public, mutable slot for one of the TYPE_ constants above; nothing here assigns or reads it.
     */
    public int TYPE;
    private ImageView icon;
    private TextView name;
    private boolean mAvailabled = true;

    public CardItem(Context context) {
        super(context);
        init();
    }

    public CardItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    // 该项是否可用
    public boolean isAvailabled() {
        return mAvailabled;
    }

    /**
     * Changing availability also swaps the icon, so callers pass the image that matches the new
     * state; the flag is only recorded and is not applied to clicks or enabled state.
     */
    public void setAvailabled(boolean availabled, int iconRes) {
        mAvailabled = availabled;
        icon.setImageResource(iconRes);
    }

    public void setIcon(int resId) {
        icon.setImageResource(resId);
    }

    public void setName(String name) {
        this.name.setText(name);
    }

    private void init() {
        // Inflating with this as root attaches the layout's children directly, which is why
        // findViewById finds them right after.
        LayoutInflater.from(getContext()).inflate(R.layout.widget_carditem,
                this);

        icon = (ImageView) findViewById(R.id.carditem_icon);
        name = (TextView) findViewById(R.id.carditem_name);
    }

}
