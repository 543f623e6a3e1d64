/*
 * Shows a received card by walking the widgets held in Card's static state, building one view for
 * each recognised widget type and adding them in order to a vertical list inside a scroll view.
 * Text widgets are also saved to local storage as received cards. After the list is built it
 * prepares a share message. The title bar's left button closes the screen, and the right one hands
 * the share message to the posting screen, going through the login screen first when not logged
 * in. The audio widget view is kept so that onResume can restart it and so that video and contact
 * views built later can be given it.
 */
package com.cydanix.android.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.cydanix.android.R;
import com.cydanix.android.func.Func;
import com.cydanix.android.sdk.Cydanix;
import com.cydanix.android.sdk.Weibo;
import com.cydanix.android.sql.CardDataSource;
import com.cydanix.android.storage.Card;
import com.cydanix.android.unit.BaseActivity;
import com.cydanix.android.widget.TitleBar;
import com.cydanix.android.widget.show.AudioCard;
import com.cydanix.android.widget.show.TextCard;
import com.cydanix.android.widget.show.VideoCard;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import org.json.JSONException;

public class WatchActivity extends BaseActivity implements OnClickListener {
	private RelativeLayout rootLayout;
	private LinearLayout list;
	private TitleBar titleBar;
	/**
	 * Set only when an audio widget is met, and the last one wins if there are several. Video and
	 * contact views built before it are given null.
	 */
	private AudioCard audioCard = null;
	private VideoCard videoCard = null;
	private ScrollView watch_scrollview;
	
	/**
	 * Assigned at the end of initViews and passed as the "shareText" extra to whichever screen the
	 * share button opens.
	 */
	private String shareText;
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_watch);
		initViews();
	}
	
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
	
	private void initViews() {
		rootLayout = (RelativeLayout) findViewById(R.id.watch_rootlayout);
		watch_scrollview = (ScrollView) findViewById(R.id.watch_scrollview);
		rootLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), Card.getBackground(this)));
		list = (LinearLayout) findViewById(R.id.watch_list); 
		
		titleBar = (TitleBar) findViewById(R.id.watch_titlebar);
		titleBar.setLeftButton("返回", this);
		titleBar.setRightButton("分享", this);
		titleBar.setMiddleText("贴贴内容");
		
		// Fallback sharer name for shareText. A weibo widget replaces it, and with several weibo
		// widgets the last screen name is used.
		String sharer_weibo_name = "别人";
		
		try {
			//初始化widget
			for ( int i = 0; i < Card.getWidgetCount(); i++ ) {
				if ( Card.getWidgetType(i).equals("text") ) {
					Func.log("add TextCard");
					//向本地存储添加文本卡片
					CardDataSource cardDataSource = new CardDataSource(WatchActivity.this);
					cardDataSource.open();
					try {
						// The time is stored in whole seconds, so 12999 ms is stored as 12.
						cardDataSource.createCard(Card.id, Card.getWidget(i).getString("text"), System.currentTimeMillis() / 1000, com.cydanix.android.sql.Card.Type.RECEIVE);
					} finally {
						cardDataSource.close();
					}
					
					final TextCard textCard = (TextCard) Card.getTextCard(WatchActivity.this, i);
					list.addView(textCard);

					//如果输入的内容多于4行，修改layoutParams中的height属性
					textCard.post(new Runnable() {
						//hack code
						@Override
						public void run() {
							if (textCard.getLineCount() > 4) {
								LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) textCard.getLayoutParams();
								p.height = LinearLayout.LayoutParams.WRAP_CONTENT;
								textCard.setLayoutParams(p);
							}
						}
					});
					
				} else if ( Card.getWidgetType(i).equals("album") ) {
					Func.log("add PictureCard");
					list.addView(Card.getPictureCard(this, i));
					
				} else if ( Card.getWidgetType(i).equals("slide") ) {
					Func.log("add SlideCard");
					list.addView(Card.getSlideCard(this, i));
					
				} else if ( Card.getWidgetType(i).equals("geo") ) {
					Func.log("add MapCard");
					list.addView(Card.getMapCard(this, i));
					
				} else if ( Card.getWidgetType(i).equals("audio") ) {
					Func.log("add AudioCard");
					audioCard = (AudioCard) Card.getAudioCard(this, i);
					// Tapping the audio card switches between playing and paused.
					audioCard.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							audioCard.toggle();
						}
					});
					list.addView(audioCard);
					
				} else if (Card.getWidgetType(i).equals("video")) {
					Func.log("add VideoCard");
					videoCard = (VideoCard) Card.getVideoCard(this, i, audioCard);
					videoCard.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							videoCard.playVideo();
						}
					});
					if (videoCard != null) {
						list.addView(videoCard);
					}
					
				} else if (Card.getWidgetType(i).equals("weibo") ) {
					Func.log("add WeiboCard");
					// The name is wrapped as "@name " so it reads inline where it is spliced into
					// the share text.
					sharer_weibo_name = "@" + Card.getWidget(i).getString("screen_name") + " ";
					list.addView(Card.getWeiboCard(this, i));
					
				} else if (Card.getWidgetType(i).equals("contact") ) {
					Func.log("add ContactCard");
					list.addView(Card.getContactCard(this, i, audioCard));
					
				} else if (Card.getWidgetType(i).equals("intro") ) {
					Func.log("add IntroCard");
					list.addView(Card.getIntroCard(this, i));
					
				} else if (Card.getWidgetType(i).equals("ad") ) {
					Func.log("add adCard");
					list.addView(Card.getAdCard(this, i));
					
				}
				
				//如果阅后即焚
				if (Card.isReadOnce()) {
					Cydanix.setCardRead(Card.id);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Func.toast(this, "数据解析失败，请联系客服");
			finish();
		} catch (IOException e1) {
			e1.printStackTrace();
			Func.toast(this, "本地数据解析失败，请联系客服");
			finish();
		}
		
		// The share link ends with the card id. sharer_weibo_name already carries its own trailing
		// space when it came from a weibo widget.
		shareText = "我正在查看" + sharer_weibo_name + "发给我的#贴贴二维码#，上面有图片、声音和视频哦！>>http://cards.example/r/" + Card.id + " (来自@示例应用)";
		
		//使scrollview滚动到最顶处
		watch_scrollview.post(new Runnable() {
			
			@Override
			public void run() {
				watch_scrollview.fullScroll(ScrollView.FOCUS_UP);		
			}
		});
	}

	@Override
	protected void onResume () {
		MobclickAgent.onResume(this);
		// Only acts when an audio widget was built. A screen without one skips playback handling.
		if ( audioCard != null ) {
			if ( audioCard.isPause() ) {
				//如果阅读时停止audioCard的播放，返回恢复之
				audioCard.toggle();
			}
		}
		
		super.onResume();
	}
	
	@Override
	public void onClick(View v) {
		switch ( v.getId() ) {
		case R.id.titlebar_left_button:
			finish();
			break;
		case R.id.titlebar_right_button:
			// When logged in the message goes straight to posting. Otherwise the login screen gets
			// sendWeibo so that after authorizing it forwards to posting instead of returning a
			// result.
			if ( Weibo.isLogined() ) {
				Intent intent = new Intent(WatchActivity.this, SendWeiboActivity.class);
				intent.putExtra("shareText", shareText);
				startActivity(intent);
			} else {
				Intent intent = new Intent(WatchActivity.this, WeiboLoginActivity.class);
				intent.putExtra("sendWeibo", true);
				intent.putExtra("shareText", shareText);
				startActivity(intent);
			}
			
			break;
		default:
			break;
		}
		
	}
}
