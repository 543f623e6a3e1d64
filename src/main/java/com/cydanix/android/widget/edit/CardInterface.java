/*
 * Shared contract for the editor's cards: each reports one TYPE_ constant, may take a remove
 * listener or hide its remove icon, and handles long clicks.
 */
package com.cydanix.android.widget.edit;

import android.view.View;

public interface CardInterface extends View.OnLongClickListener{
	public final static int TYPE_ADD = 100;
	public final static int TYPE_PIC = 200;
	public final static int TYPE_MAP = 300;
	public final static int TYPE_AUDIO = 400;
	public final static int TYPE_VIDEO = 500;
	public final static int TYPE_TEXT = 600;
	public final static int TYPE_WEIBO = 700;
	public int getType();
	public void setRemoveListener(View.OnClickListener l);
	public void removeRemove();
}
