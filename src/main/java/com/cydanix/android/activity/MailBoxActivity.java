/*
 * Shows the locally stored received and sent cards as two swipeable list pages, with a grey cursor
 * bar under the two titles that slides to the active page, and opens a card when a row is tapped.
 * Both card lists are read once when the screen is created, and each list gets its own adapter.
 * Title clicks and page swipes both go through the same two animate methods, which keep
 * currentPage in step with the cursor. A tapped row's card id is sent to the remote check call,
 * and the reply is put into the static card storage before the next screen is chosen.
 */
package com.cydanix.android.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.cydanix.android.R;
import com.cydanix.android.func.Func;
import com.cydanix.android.func.FuncInt;
import com.cydanix.android.sdk.Cydanix;
import com.cydanix.android.sql.Card;
import com.cydanix.android.sql.CardDataSource;
import com.cydanix.android.unit.BaseActivity;
import com.cydanix.android.widget.MailboxListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailBoxActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener {
	
	private ImageButton back;
	private TextView titleReceived;
	private TextView titleSended;
	private ViewPager viewPager;
	/**
	 * The order matters: index 0 is the received list and index 1 the sent list, and the pager
	 * positions, the onPageSelected cases and the title clicks all depend on it.
	 */
	private ArrayList<ListView> views;
	private ImageView cursor;
	private ListView sendList;
	private ListView receiveList;
	/**
	 * The page the cursor marks, 0 for received and 1 for sent; the animate methods compare
	 * against it so that selecting the same page again does not replay the slide.
	 */
	private int currentPage = 0;
	private TranslateAnimation animation;
	private ArrayList<Card> receiveCards;
	private ArrayList<Card> sendCards;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_box);
		
		MobclickAgent.onError(this);
		
		initViews();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	//初始化视图
	private void initViews() {
		this.back = (ImageButton) findViewById(R.id.mailbox_back);
		this.titleReceived = (TextView) findViewById(R.id.mailbox_receivetitle);
		this.titleSended = (TextView) findViewById(R.id.mailbox_sendtitle);
		this.viewPager = (ViewPager) findViewById(R.id.mailbox_viewpager);
		this.cursor = (ImageView) findViewById(R.id.mailbox_sendcursor);
		
		this.back.setOnClickListener(this);
		this.titleReceived.setOnClickListener(this);
		this.titleSended.setOnClickListener(this);
		
		this.receiveList = new ListView(this);
		this.receiveList.setOnItemClickListener(this);
		this.receiveList.setDividerHeight(0);
		this.receiveList.setSelector(R.color.transparent);
		this.receiveList.setCacheColorHint(0);
		
		this.sendList = new ListView(this);
		this.sendList.setOnItemClickListener(this);
		this.sendList.setDividerHeight(0);
		this.sendList.setSelector(R.color.transparent);
		this.sendList.setCacheColorHint(0);
		
		this.views = new ArrayList<ListView>();
		this.views.add(this.receiveList);
		this.views.add(this.sendList);
		
		// The adapter adds and removes the two ready-made lists instead of building pages, so
		// isViewFromObject can compare by identity: instantiateItem returns the list view itself.
		this.viewPager.setAdapter(new PagerAdapter() {
			
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
			
			@Override
			public int getCount() {
				return views.size();
			}
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Removes the list that instantiateItem added, so the same ListView can be added
				// again when the pager rebuilds that page; a view can have only one parent.
				container.removeView(views.get(position));
				super.destroyItem(container, position, object);
			}
			
			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(views.get(position));
				return views.get(position);
			}
		});
		this.viewPager.setOnPageChangeListener(this);
		
		// The bar is 80dp wide and 5dp tall, filled with solid grey; its width equals the distance
		// the animate methods move it, so each page step shifts it by exactly one bar width.
		Bitmap bitmap = Bitmap.createBitmap(FuncInt.dp(80), FuncInt.dp(5), Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.parseColor("#c3c5c9"));
		this.cursor.setImageBitmap(bitmap);
		Matrix matrix = new Matrix();
		// A zero offset puts the bar under the received title, which matches the starting
		// currentPage of 0.
		matrix.postTranslate(0, 0);
		this.cursor.setImageMatrix(matrix);
		
		// Both card sets are read once and the source is closed, so cards stored later appear only
		// when this screen is created again.
		CardDataSource dataSource = new CardDataSource(this);
		dataSource.open();
		this.sendCards = dataSource.getCards(Card.Type.SEND);
		this.receiveCards = dataSource.getCards(Card.Type.RECEIVE);
		dataSource.close();
		
		// getView reuses convertView when the list supplies one; the cast holds because these
		// adapters create only MailboxListItem rows.
		this.sendList.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return sendCards.size();
			}

			@Override
			public Object getItem(int position) {
				// getItem returns a newly built row view filled from the card, not the Card
				// object.
				MailboxListItem item = new MailboxListItem(MailBoxActivity.this);
				item.setName(sendCards.get(position).getName());
				item.setTime(sendCards.get(position).getTimestamp());
				item.setCardId(sendCards.get(position).getId());
				return item;
			}

			@Override
			public long getItemId(int position) {
				// The id is the position, so the id that onItemClick receives equals its position.
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				MailboxListItem item = (MailboxListItem) convertView;
				if (item == null) item = new MailboxListItem(MailBoxActivity.this);
				item.setName(sendCards.get(position).getName());
				item.setTime(sendCards.get(position).getTimestamp());
				item.setCardId(sendCards.get(position).getId());
				return item;
			}
		});
		
		this.receiveList.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return receiveCards.size();
			}

			@Override
			public Object getItem(int position) {
				MailboxListItem item = new MailboxListItem(MailBoxActivity.this);
				item.setName(receiveCards.get(position).getName());
				item.setTime(receiveCards.get(position).getTimestamp());
				item.setCardId(receiveCards.get(position).getId());
				return item;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				MailboxListItem item = (MailboxListItem) convertView;
				if (item == null) item = new MailboxListItem(MailBoxActivity.this);
				item.setName(receiveCards.get(position).getName());
				item.setTime(receiveCards.get(position).getTimestamp());
				item.setCardId(receiveCards.get(position).getId());
				return item;
			}
		});
	}
	
	/**
	 * Moves the bar from 80dp back to 0 over 300 ms; setFillAfter keeps it at the end point,
	 * because the animation does not move the view itself.
	 */
	private void animateOnReceived() {
		if (this.currentPage != 0) {
			this.animation = new TranslateAnimation(FuncInt.dp(80), 0, 0, 0);
			this.animation.setFillAfter(true);
			this.animation.setDuration(300);
			this.cursor.startAnimation(this.animation);
			this.currentPage = 0;
		}
	}
	
	private void animateOnSended() {
		if (this.currentPage != 1) {
			// The reverse slide, from 0 to 80dp, which puts the bar under the sent title.
			this.animation = new TranslateAnimation(0, FuncInt.dp(80), 0, 0);
			this.animation.setFillAfter(true);
			this.animation.setDuration(300);
			this.cursor.startAnimation(this.animation);
			this.currentPage = 1;
		}
	}

	@Override
	public void onClick(View v) {
		// A title click animates first and then sets the pager item; setCurrentItem then fires
		// onPageSelected, which calls the same animate method, but the currentPage check turns
		// that second call into a no-op.
		switch (v.getId()) {
		
		case R.id.mailbox_back:
			finish();
			break;
			
		case R.id.mailbox_receivetitle:
			animateOnReceived();
			this.viewPager.setCurrentItem(0);
			break;
			
		case R.id.mailbox_sendtitle:
			animateOnSended();
			this.viewPager.setCurrentItem(1);
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		//do nothing
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		//do nothing
	}

	@Override
	public void onPageSelected(int position) {
		// Swipes arrive here; with two pages, only 0 and 1 can occur.
		switch (position) {
		
		case 0:
			animateOnReceived();
			break;
			
		case 1:
			animateOnSended();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Both lists share this listener, so the parent shows which card list the position indexes
		// into.
		if (parent.equals(this.sendList)) {
			String cardId = this.sendCards.get(position).getId();
			downloadCard(cardId);
		} else if (parent.equals(this.receiveList)) {
			String cardId = this.receiveCards.get(position).getId();
			downloadCard(cardId);
		}
	}
	
	private void downloadCard(final String cardId) {
		// Indeterminate dialog; it is closed on failure, after a parsed reply and after one that
		// cannot be read.
		final ProgressDialog dialog = ProgressDialog.show(this, "请稍候...", "正在解析二维码", true);
		// The reply is handled in onSuccess or onFailure, and each path dismisses the progress
		// dialog.
		Cydanix.check(cardId, new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(JSONObject response) {
				try {
					if (response.getString("message").equals("OK")) {
						// The id is stored statically before any screen opens, so the next
						// activity can read it.
						com.cydanix.android.storage.Card.id = cardId;
						
						// For a used card, the whole reply is kept as check and card is cleared.
						// The gates are then tried in a fixed order: time limit, question, read
						// once, burned. Only a card that matches none of them opens the download
						// screen.
						if (response.getBoolean("used")) {
							com.cydanix.android.storage.Card.check = response;
							com.cydanix.android.storage.Card.card = null;
							
							if (com.cydanix.android.storage.Card.hasTimeLimit()) {
								startActivity(new Intent(MailBoxActivity.this, TimeLimitActivity.class));
								
							} else if (com.cydanix.android.storage.Card.hasQuestion()) {
								startActivity(new Intent(MailBoxActivity.this, QuestionActivity.class));
								
							} else if (com.cydanix.android.storage.Card.isReadOnce()) {
								startActivity(new Intent(MailBoxActivity.this, ReadOnceActivity.class));
								
							} else if (com.cydanix.android.storage.Card.isBurned()) {
								// A burned card opens no screen; a full-screen translucent dialog
								// appears, and its button only closes it.
								final Dialog burnedDialog = new Dialog(MailBoxActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
								burnedDialog.setContentView(R.layout.widget_cardburned);
								burnedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialogInterface) {
									}
								});
								Button backButton = (Button) burnedDialog.findViewById(R.id.cardburned_ok);
								backButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										burnedDialog.dismiss();
									}
								});
								burnedDialog.show();
								
							} else {
								startActivity(new Intent(MailBoxActivity.this, DownloadActivity.class));
							}
						} else {
							// For an unused card, each allowed utility name becomes a code in the
							// shared allowUtility collection: password is 1, timemachine is 2 and
							// readonce is 3. Unknown names are skipped, so ["readonce",
							// "password"] adds 3 and then 1, and then the send screen opens.
							JSONArray allowUtility = response.getJSONArray("utility_allowed");
							for (int i = 0; i < allowUtility.length(); i++) {
								if (allowUtility.getString(i).equals("password")) {
									//允许设置密码
									com.cydanix.android.storage.Card.allowUtility.add(Integer.valueOf(1));
								} else if (allowUtility.getString(i).equals("timemachine")) {
									//允许设置时间门锁
									com.cydanix.android.storage.Card.allowUtility.add(Integer.valueOf(2));
								} else if (allowUtility.getString(i).equals("readonce")) {
									//允许设置阅后即焚
									com.cydanix.android.storage.Card.allowUtility.add(Integer.valueOf(3));
								}
							}
							
							startActivity(new Intent(MailBoxActivity.this, SendActivity.class));
						}
						
					} else if (response.getString("message").equals("Not Found")) {
						// A message other than OK or Not Found produces no toast, but the dialog
						// is still closed below.
						Func.toast(MailBoxActivity.this, "卡片不存在");
					}
					dialog.dismiss();
					super.onSuccess(response);
				} catch (JSONException e) {
					e.printStackTrace();
					Func.toast(MailBoxActivity.this, "解析失败");
					dialog.dismiss();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// On a network or HTTP failure, the response body is logged, an error toast is
				// shown and the dialog is closed.
				Func.log(content);
				Func.toast(MailBoxActivity.this, "解析失败");
				dialog.dismiss();
				super.onFailure(error, content);
			}
		});
	}
}
