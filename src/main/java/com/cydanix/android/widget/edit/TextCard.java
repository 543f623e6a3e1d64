/*
 * Shows the post's text as a card that opens TextActivity when tapped, passing any current text
 * and request code 130 to the SendActivity. setText fills the label. Once the label has been laid
 * out, the card can grow past the fixed card height if the text needs more than four lines. There
 * is no remove icon, so the remove methods are empty and long clicks are not consumed.
 */
package com.cydanix.android.widget.edit;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydanix.android.R;
import com.cydanix.android.activity.SendActivity;
import com.cydanix.android.activity.TextActivity;
import com.cydanix.android.storage.Conf;

public class TextCard extends RelativeLayout implements CardInterface {
    private TextView text;
    private RelativeLayout rootLayout;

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

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.widget_edit_textcard, this);
        rootLayout = (RelativeLayout) findViewById(R.id.textcard_rootlayout);
        RelativeLayout.LayoutParams rootLP = (RelativeLayout.LayoutParams) rootLayout.getLayoutParams();
        rootLP.height = Conf.cardHeight;
        rootLayout.setLayoutParams(rootLP);
        rootLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(),TextActivity.class);
                // An empty label sends no text extra.
                if(text.getText().length()!=0){
                    intent.putExtra("text",text.getText());
                }
                ((SendActivity) getContext()).startActivityForResult(intent,130);

            }
        });
        // text is assigned after the listener is set. The listener reads it only on a click, and
        // by then this line has run.
        text = (TextView) findViewById(R.id.textcard_text);
    }

    public void setText(final String t) {
        this.text.setText(t);
        // getLineCount is only meaningful after layout, so the check is posted to run once the new
        // text has been measured.
        text.post(new Runnable() {
            @Override
            public void run() {
                // For example, five lines switch the height to WRAP_CONTENT, while four or fewer
                // keep Conf.cardHeight.
                if (text.getLineCount() > 4) {
                    RelativeLayout.LayoutParams rootLP = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    rootLayout.setLayoutParams(rootLP);
                }
            }
        });
    }
    public String getText(){
        return this.text.getText().toString();
    }

    public int getTextCount(){
        return this.text.getText().length();
    }
    @Override
    public int getType() {
        return CardInterface.TYPE_TEXT;
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    public void setRemoveListener(OnClickListener l) {
    }

    @Override
    public void removeRemove() {
    }
}
