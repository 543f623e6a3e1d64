package com.cydanix.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.slidinglayer.SlidingLayer;
import com.cydanix.android.R;
import com.cydanix.android.func.Func;
import com.cydanix.android.func.FuncFile;
import com.cydanix.android.func.FuncImg;
import com.cydanix.android.func.FuncInt;
import com.cydanix.android.func.FuncStr;
import com.cydanix.android.func.FuncVideo;
import com.cydanix.android.sdk.Map;
import com.cydanix.android.storage.Card;
import com.cydanix.android.storage.Conf;
import com.cydanix.android.storage.List;
import com.cydanix.android.storage.Storage;
import com.cydanix.android.unit.BaseActivity;
import com.cydanix.android.widget.CardItem;
import com.cydanix.android.widget.TitleBar;
import com.cydanix.android.widget.edit.AddCard;
import com.cydanix.android.widget.edit.AudioCard;
import com.cydanix.android.widget.edit.CardInterface;
import com.cydanix.android.widget.edit.MapCard;
import com.cydanix.android.widget.edit.PictureCard;
import com.cydanix.android.widget.edit.TextCard;
import com.cydanix.android.widget.edit.VideoCard;
import com.cydanix.android.widget.edit.WeiboCard;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SendActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private SlidingLayer slidingLayer;
	private Animation flyInAnimation, flyOutAnimation, shake;
	private AddCard addCard;

	private TitleBar titlebar;

	private GridView gridView;
	private BaseAdapter gridViewAdapter;
	private ArrayList<CardItem> cardItems;
	private CardItem picCardItem, backgroundCardItem, audioCardItem,
			videoCardItem, mapCardItem, weiboCardItem;
	private Drawable currentBackground;

	private AudioCard audioCard = null;

	private RelativeLayout rootLayout;
	private ScrollView scrollView;
	private LinearLayout contentLayout;
	private TextCard title;

	private ArrayList<PictureCard> picCards;

	public File category;

	public long currentCameraPictureId;

	public int picCount = 0;
	public int isRemoveStateCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send);

		MobclickAgent.onError(this);

		if (Card.id != null) {
			List.init(Card.id);
		}else{
			Func.toast(this, "传入参数错误");
			System.exit(0);
			return;
		}
		initFiles();

		showDialog();

		initViews();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		setBackground();

		super.onPostCreate(savedInstanceState);
	}

	private void setBackground() {
		List.setBackground(Conf.BACKGROUND_ID);
		currentBackground = getResources().getDrawable(
				Conf.getBackgroundResource());
		rootLayout.setBackgroundResource(Conf.getBackgroundResource());
	}

	private void initFiles() {
		File folder = FuncFile
				.getFile("/Cydanix/mailbox/sended/" + Card.id + "/list");
		category = folder.getParentFile();
	}

	private void initViews() {
		flyInAnimation = AnimationUtils.loadAnimation(this,
				R.anim.push_from_right);
		flyOutAnimation = AnimationUtils.loadAnimation(this,
				R.anim.push_to_right);
		shake = AnimationUtils.loadAnimation(this, R.anim.shake);

		rootLayout = (RelativeLayout) findViewById(R.id.send_rootlayout);
		titlebar = (TitleBar) findViewById(R.id.send_titlebar);

		cardItems = new ArrayList<CardItem>();
		initCardItems();
		picCards = new ArrayList<PictureCard>(6);
		title = new TextCard(this);
		addCard = new AddCard(this);
		addCard.setAddOnClickListener(this);

		scrollView = (ScrollView) findViewById(R.id.send_scrollview);

		contentLayout = (LinearLayout) findViewById(R.id.send_content);

		gridView = (GridView) findViewById(R.id.send_gridview);
		gridView.setNumColumns(3);
		gridViewAdapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return cardItems.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return cardItems.get(position);
			}

			@Override
			public int getCount() {
				return cardItems.size();
			}
		};
		gridView.setAdapter(gridViewAdapter);
		gridView.setOverScrollMode(GridView.OVER_SCROLL_NEVER);
		gridView.setOnItemClickListener(this);

		titlebar.setMiddleText("添加内容");
		titlebar.setLeftButton("取消", this);
		titlebar.setRightButton("下一步", this);

		slidingLayer = (SlidingLayer) findViewById(R.id.send_drawer);
		slidingLayer.setCloseOnTapEnabled(true);
		slidingLayer.setSlidingEnabled(true);
		slidingLayer.setStickTo(-5);
	}

	private void initCardItems() {
		picCardItem = new CardItem(this);
		mapCardItem = new CardItem(this);
		audioCardItem = new CardItem(this);
		videoCardItem = new CardItem(this);
		backgroundCardItem = new CardItem(this);
		weiboCardItem = new CardItem(this);

		initCardItem(picCardItem, "图片", R.drawable.piccard_background,
				CardItem.TYPE_PICTURE);
		initCardItem(mapCardItem, "我的位置", R.drawable.mapcard_background,
				CardItem.TYPE_MAP);
		initCardItem(audioCardItem, "录音", R.drawable.audiocard_background,
				CardItem.TYPE_AUDIO);
		initCardItem(videoCardItem, "视频", R.drawable.videocard_background,
				CardItem.TYPE_VIDEO);
		initCardItem(backgroundCardItem, "壁纸",
				R.drawable.backgroundcard_background, CardItem.TYPE_THEME);
		initCardItem(weiboCardItem, "我的微博",
				R.drawable.weibocard_background, CardItem.TYPE_WEIBO);

		/* init cardItems */
		cardItems.add(picCardItem);
		cardItems.add(audioCardItem);
		cardItems.add(videoCardItem);
		cardItems.add(mapCardItem);
		cardItems.add(weiboCardItem);
		cardItems.add(backgroundCardItem);
	}

	private void initCardItem(CardItem cardItem, String name, int iconResource,
			int type) {
		cardItem.setName(name);
		cardItem.setIcon(iconResource);
		cardItem.TYPE = type;
		cardItem.setLayoutParams(new AbsListView.LayoutParams(
				FuncInt.screenWidth / 3, FuncInt.dp(110)));
	}

	private void setPictureCardRemoveListener(final PictureCard pictureCard) {
		pictureCard.setRemoveListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RemoveAllPicture(pictureCard);
			}
		});
	}

	public void RemoveAllPicture(final PictureCard pictureCard) {
		int count = pictureCard.getPicCount();
		picCount -= count;

		pictureCard.startAnimation(flyOutAnimation);
		contentLayout.removeView(pictureCard);
		Func.log("Remove PictureCard " + picCards.size());

		List.removePictureCard(picCards.size());
		picCards.remove(pictureCard);

		if (!picCardItem.isAvailabled()) {
			picCardItem.setAvailabled(true,
					R.drawable.piccard_background);
		}
	}

	private void processPictureCard(PictureCard pictureCard, String fileName) {
		picCards.add(pictureCard);
		List.addPictureCard(fileName, picCards.size());
		pictureCard.setIndex(picCards.size());
		setPictureCardRemoveListener(pictureCard);
		contentLayout.addView(pictureCard, contentLayout.getChildCount() - 1);
		pictureCard.startAnimation(flyInAnimation);
		picCount++;
		checkAndHideAddMorePic();
	}

	private void showOnActivityResultError() {
		Func.toast(this, "你选择的文件不存在！");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 100 is the gallery pick started from the picture item's chooser; a new
		// PictureCard is only created while fewer than 6 pictures exist in total across all
		// picture cards.
		if (requestCode == 100 && resultCode == RESULT_OK) {
			if (picCount < 6) {
				if(data == null){
					showOnActivityResultError();
					return;
				}

				if(data.getData() == null){
					showOnActivityResultError();
					return;
				}

				Uri picUri = data.getData();
				String _path = FuncImg.getPathFromUri(this, picUri);
				if (_path == null) {
					Func.toast(this, "图片不存在!");
					return;
				}

				File desFile = new File(_path);
				if (!desFile.exists()) {
					Func.toast(this, "请选择本地图片!");
					return;
				}

				PictureCard pictureCard = new PictureCard(this);
				pictureCard.addPicture(picUri);
				// The saved copy is named by the md5 of the source file name plus ".jpg", so
				// picking two files with the same name maps both to one file in the category
				// folder.
				File saveFile = new File(category, FuncStr.md5(desFile
						.getName()) + ".jpg");

				Func.DebugShowInToast(this, FuncImg.getPathFromUri(this, picUri));
				// The copy runs in the background while the card and list entry are added at once,
				// so the list can name a file whose copy has not finished yet.
				new CopyToPathTask().execute(desFile, saveFile);

				// The list entry takes the saved file name, not the source path, because the list
				// refers to files inside the category folder.
				processPictureCard(pictureCard, saveFile.getName());
			}
		} else if (requestCode == 101 && resultCode == RESULT_OK) {
			// Request 101 is the camera capture; the picture was written to
			// category/<currentCameraPictureId>.jpg, the file path passed as EXTRA_OUTPUT in
			// onItemClick.
			if (picCount < 6) {
				PictureCard pictureCard = new PictureCard(this);
				pictureCard.addPicture(category.getAbsolutePath() + "/"
						+ currentCameraPictureId + ".jpg");

				processPictureCard(pictureCard, currentCameraPictureId + ".jpg");
			}
		}

		// 200-601: add a picture to existing picture card n (x00 gallery, x01 camera)
		switch (requestCode) {
		// Request 170 comes from ExitMenuActivity: result 2000 clears every card and rebuilds the
		// title and add button, and 3000 closes the activity.
		case 170:
			if (resultCode == 2000) {
				// Every card item becomes selectable again; the background item (type 1) is left
				// unchanged, since setCardItemAvailable has no case for it.
				for (int i = 0; i < cardItems.size(); i++) {
					setCardItemAvailable(cardItems.get(i));
				}
				contentLayout.removeAllViews();
				contentLayout.addView(title);
				title.setText("");
				title.startAnimation(flyInAnimation);
				contentLayout.addView(addCard);
				addCard.startAnimation(flyInAnimation);
				// The list is rebuilt from Card.id and the current background is reapplied so the
				// stored list matches the emptied screen.
				List.init(Card.id);
				List.setBackground(Conf.BACKGROUND_ID);
				picCount = 0;
				picCards.clear();
				audioCard = null;
				break;
			}
			if (resultCode == 3000) {
				finish();
			}
			break;

		// Request codes n00 and n01 add a picture to the existing picture card n-1 from the
		// gallery or the camera; for example, 300 adds a gallery picture to picCards index 1.
		case 200:
			if (resultCode == RESULT_OK) {
				if (picCount < 6) {
					Uri uri = data.getData();
					addPicIntoExistListFromGallery(1, uri);
				}
			}
			break;

		case 201:
			if (resultCode == RESULT_OK && picCount < 6) {
				addPicIntoExistListFromCamera(1);
			}
			break;

		case 300:
			if (resultCode == RESULT_OK) {
				if (picCount < 6) {
					Uri uri = data.getData();
					addPicIntoExistListFromGallery(2, uri);
				}
			}
			break;

		case 301:
			if (resultCode == RESULT_OK && picCount < 6) {
				addPicIntoExistListFromCamera(2);
			}
			break;

		case 400:
			if (resultCode == RESULT_OK) {
				if (picCount < 6) {
					Uri uri = data.getData();
					addPicIntoExistListFromGallery(3, uri);
				}
			}
			break;

		case 401:
			if (resultCode == RESULT_OK && picCount < 6) {
				addPicIntoExistListFromCamera(3);
			}
			break;

		case 500:
			if (resultCode == RESULT_OK) {
				if (picCount < 6) {
					Uri uri = data.getData();
					addPicIntoExistListFromGallery(4, uri);
				}
			}
			break;

		case 501:
			if (resultCode == RESULT_OK && picCount < 6) {
				addPicIntoExistListFromCamera(4);
			}
			break;

		case 600:
			if (resultCode == RESULT_OK) {
				if (picCount < 6) {
					Uri uri = data.getData();
					addPicIntoExistListFromGallery(5, uri);
				}
			}
			break;

		case 601:
			if (resultCode == RESULT_OK && picCount < 6) {
				addPicIntoExistListFromCamera(5);
			}
			break;
		}

		// Each of the other card results pairs a request code with its own custom result code; for
		// example, the map card needs request 700 with result 1000.
		if (requestCode == 700 && resultCode == 1000) {
			final MapCard mapCard = new MapCard(this);
			mapCard.setTitle(Storage.Map.name);
			// The static map is requested at the screen width minus 30dp and the card height minus
			// 10dp; for example, a 720px screen at 2x density gives a 660px wide image.
			new Map().getStaticMapImage(
					Storage.Map.longitude + "," + Storage.Map.latitude,
					FuncInt.screenWidth - FuncInt.dp(30),
					Conf.cardHeight - FuncInt.dp(10),
					new BinaryHttpResponseHandler() {
						@Override
						public void onSuccess(byte[] imageData) {
							try {
								// A null body makes imageData.length throw, which is caught here
								// so a failed download only shows a toast.
								Bitmap bmp = BitmapFactory.decodeByteArray(
										imageData, 0, imageData.length);
								mapCard.setMapImage(bmp);
							} catch (NullPointerException e) {
								e.printStackTrace();
								Func.toast(SendActivity.this, "下载地图失败");
							}
							super.onSuccess(imageData);
						}
					});
			processCardInterface(mapCard, mapCardItem,
					R.drawable.mapcard_background,
					R.drawable.add_icon_map_pressed);
		} else if (requestCode == 900 && resultCode == 4000) {
			audioCard = new AudioCard(this);
			// The duration extra defaults to 0, so a missing value shows as "0'".
			audioCard.setTime(data.getIntExtra("time", 0) + "'");

			try {
				audioCard.setAudio(data.getStringExtra("path"));
			} catch (IOException e) {
				Func.toast(this, "音频错误");
				finish();
				e.printStackTrace();
				return;
			}

			List.addAudioCard(new File(data.getStringExtra("path")).getName());
			processCardInterface(audioCard, audioCardItem,
					R.drawable.audiocard_background,
					R.drawable.add_icon_audio_pressed);
		} else if (requestCode == 110 && resultCode == RESULT_OK) {
			if(data == null){
				showOnActivityResultError();
				return;
			}
			if(data.getData() == null){
				showOnActivityResultError();
				return;
			}

			Uri videoUri = data.getData();

			// Every video is moved to the fixed name video.mp4 in the category folder, so only one
			// video exists per card set.
			String saveUri = new File(category, "video.mp4").getAbsolutePath();
			FuncFile.ReNamefile(
					FuncVideo.getPathFromUriWithUri(SendActivity.this, videoUri),
					saveUri);
			List.addVideoCard(new File(saveUri).getName());
			VideoCard videoCard = new VideoCard(this);
			Bitmap thummbnail = ThumbnailUtils.createVideoThumbnail(saveUri,
					MediaStore.Images.Thumbnails.MINI_KIND);
			// The current audio card, possibly null, goes to the video card along with the video.
			videoCard.setVideoUri(Uri.fromFile(new File(saveUri)), audioCard);
			videoCard.setThummbnail(thummbnail);
			processCardInterface(videoCard, videoCardItem,
					R.drawable.videocard_background,
					R.drawable.add_icon_video_pressed);
		} else if (requestCode == 120 && resultCode == 5000) {
			// The background fades over 500 ms from the previous drawable to the newly chosen one,
			// and the new layer then becomes currentBackground so the next change fades from it.
			TransitionDrawable drawable = new TransitionDrawable(
					new Drawable[] {
							currentBackground,
							getResources().getDrawable(
									Conf.getBackgroundResource()) });
			rootLayout.setBackgroundDrawable(drawable);
			drawable.startTransition(500);

			currentBackground = drawable.getDrawable(1);
		} else if (requestCode == 130 && resultCode == 6000) {
			String text = data.getStringExtra("text");
			title.setText(text);
			List.setTextCard(text);
		} else if (requestCode == 150 && resultCode == 7000) {
			String name = data.getStringExtra("name");
			WeiboCard weiboCard = new WeiboCard(this);
			weiboCard.setName(name);
			processCardInterface(weiboCard, weiboCardItem,
					R.drawable.weibocard_background,
					R.drawable.add_icon_weibo_pressed);
		}

		// The sliding drawer is closed after every result, including cancelled or unmatched ones.
		slidingLayer.closeLayer(true);
	}

	private void addPicIntoExistListFromGallery(int cardPosition, Uri uri) {
		String _path = FuncImg.getPathFromUri(this, uri);
		if (_path == null) {
			Func.toast(this, "图片不存在!");
			return;
		}
		// cardPosition counts from 1 and picCards from 0, hence the minus 1.
		picCards.get(cardPosition - 1).addPicture(uri);

		File desFile = new File(_path);
		File saveFile = new File(category, FuncStr.md5(desFile.getName())
				+ ".jpg");
		new CopyToPathTask().execute(desFile, saveFile);

		List.addPictureToExistCard(cardPosition, saveFile.getName());
		picCount++;

		checkAndHideAddMorePic();
	}

	private void addPicIntoExistListFromCamera(int cardPosition) {
		picCards.get(cardPosition - 1).addPicture(
				category.getAbsolutePath() + "/" + currentCameraPictureId
						+ ".jpg");
		List.addPictureToExistCard(cardPosition, currentCameraPictureId
				+ ".jpg");

		picCount++;

		checkAndHideAddMorePic();
	}

	private void setCardItemAvailable(CardItem cardItem) {
		switch (cardItem.TYPE) {
		// The TYPE values match initCardItem: 2 video, 3 audio, 6 map, 7 weibo, 4 picture.
		case CardItem.TYPE_VIDEO:
			cardItem.setAvailabled(true,
					R.drawable.videocard_background);
			break;
		case CardItem.TYPE_AUDIO:
			cardItem.setAvailabled(true,
					R.drawable.audiocard_background);
			break;
		case CardItem.TYPE_MAP:
			cardItem.setAvailabled(true,
					R.drawable.mapcard_background);
			break;
		case CardItem.TYPE_WEIBO:
			cardItem.setAvailabled(true,
					R.drawable.weibocard_background);
			break;
		case CardItem.TYPE_PICTURE:
			cardItem.setAvailabled(true,
					R.drawable.piccard_background);
			break;
		}
	}

	private void processCardInterface(final CardInterface card,
			final CardItem cardItem, final int cardAvailableDrawable,
			final int cardUnavailableDrawable) {
		card.setRemoveListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isRemoveStateCount--;
				((View) card).startAnimation(flyOutAnimation);
				contentLayout.removeView((View) card);
				removeCardInList(card);

				cardItem.setAvailabled(true, cardAvailableDrawable);
			}
		});
		// Cards are inserted before the last child, so the add-card button stays at the bottom of
		// the content layout.
		contentLayout.addView((View) card, contentLayout.getChildCount() - 1);
		((View) card).startAnimation(flyInAnimation);

		cardItem.setAvailabled(false, cardUnavailableDrawable);

		// The scroll is posted so it runs after layout has measured the new card; scrolling right
		// away would stop short of it.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	private void removeCardInList(CardInterface card) {
		// These type codes come from the card classes and differ from the CardItem TYPE values and
		// from the request codes.
		switch (card.getType()) {
		case CardInterface.TYPE_MAP:
			List.removeMapCard();
			break;
		case CardInterface.TYPE_AUDIO:
			List.removeAudioCard();
			break;
		case CardInterface.TYPE_VIDEO:
			List.removeVideoCard();
			break;
		case CardInterface.TYPE_WEIBO:
			List.removeWeiboCard();
			break;
		}
	}

	private void checkAndHideAddMorePic() {
		// Once one picture exists, the picture item is disabled, and further pictures are added
		// through the picture cards themselves.
		if (picCount > 0) {
			picCardItem.setAvailabled(false,
					R.drawable.add_icon_photo_pressed);
		}

		// When the 6-picture limit is reached, every picture card's add-more button is removed.
		if (picCount == 6) {
			// remove all add_more_button
			for (int i = 0; i < picCards.size(); i++) {
				picCards.get(i).removeAddMore();
			}
		}
	}

	/**
	 * Handles the back and menu keys.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (slidingLayer.isOpened()) {
				slidingLayer.closeLayer(true);
			} else {
				slidingLayer.openLayer(true);
			}
			ret = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (slidingLayer.isOpened()) {
				slidingLayer.closeLayer(true);
			} else {
				// Back first closes the drawer, then clears remove mode on every child, and only
				// after that opens the exit menu through the left title button.
				if(isRemoveStateCount != 0){
					for(int i = 0; i < contentLayout.getChildCount(); i++){
						// This cast assumes every child of contentLayout implements CardInterface.
						CardInterface card = (CardInterface)contentLayout.getChildAt(i);
						card.removeRemove();
					}
					isRemoveStateCount = 0;
				}else{
					titlebar.getLeftButton().performClick();
				}
			}
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	private void showDialog() {
		final Dialog dialog = new Dialog(this,
				android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.widget_scaninit);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The title, the title card and the add button are only put into contentLayout
				// when the intro dialog is dismissed, so the content stays empty until then.
				titlebar.setVisibility(View.VISIBLE);
				titlebar.startAnimation(new AlphaAnimation(0, 1) {
					{
						setDuration(500);
						setFillEnabled(true);
					}
				});
				contentLayout.addView(title);
				title.startAnimation(flyInAnimation);
				contentLayout.addView(addCard);
				addCard.startAnimation(flyInAnimation);
			}
		});

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back on the intro dialog closes the whole activity; returning false still lets
				// the dialog handle the key itself.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					finish();
				}
				return false;
			}
		});

		Button okButton = (Button) dialog.findViewById(R.id.send_initok);
		ImageButton closeButton = (ImageButton) dialog
				.findViewById(R.id.send_initclose);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});

		dialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.addcard_image:
			if (!slidingLayer.isOpened()) {
				slidingLayer.openLayer(true);
			}
			break;

		case R.id.titlebar_left_button:
			Intent exit = new Intent(this, ExitMenuActivity.class);
			exit.putExtra("remove", "清空并重新添加卡片");
			startActivityForResult(exit, 170);
			break;

		case R.id.titlebar_right_button:
			// Next is refused while the title text is empty: the view scrolls to the top and the
			// title shakes.
			if(title.getTextCount() == 0){
				Func.toast(this, "难道您对Ta没什么想说的话吗？");
				scrollView.scrollTo(0, 0);
				title.startAnimation(shake);
				break;
			}
			Intent settingIntent = new Intent(SendActivity.this,
					SendSettingActivity.class);
			startActivity(settingIntent);
			break;
		}
		if (v == title) {
			if (slidingLayer.isOpened()) {
				slidingLayer.closeLayer(true);
			}
		}
	}

	private void callRecorder(){
		// Recording is limited to 30 seconds, and quality 0 asks for low quality.
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
		startActivityForResult(intent, 110);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		CardItem cardItem = (CardItem) view;
		// Items that are disabled because their card already exists ignore taps.
		if (cardItem.isAvailabled()) {
			switch (cardItem.TYPE) {
			case CardItem.TYPE_PICTURE:
				String[] items = { "拍照获取图片", "图库获取图片" };
				new AlertDialog.Builder(this).setTitle("选择方式")
						.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0:
									Intent takePhotoIntent = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);
									// The timestamp names the camera output file; request 101 and
									// the n01 requests rebuild the same path from it.
									currentCameraPictureId = System
											.currentTimeMillis();
									File out = new File(category,
											currentCameraPictureId + ".jpg");
									Uri uri = Uri.fromFile(out);
									takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
									startActivityForResult(takePhotoIntent, 101);
									break;
								case 1:
									Intent choosePhotoIntent = new Intent(Intent.ACTION_PICK,
											MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
									startActivityForResult(choosePhotoIntent, 100);
									break;

								}
							}
						}).show();
				break;
			case CardItem.TYPE_MAP:
				Intent mapIntent = new Intent(this, MapActivity.class);
				startActivityForResult(mapIntent, 700);
				break;
			case CardItem.TYPE_AUDIO:
				Intent audioIntent = new Intent(this, AudioRecordActivity.class);
				startActivityForResult(audioIntent, 900);
				break;
			case CardItem.TYPE_VIDEO:
				callRecorder();
				break;
			case CardItem.TYPE_THEME:
				Intent backgroundIntent = new Intent(this,
						BackgroundActivity.class);
				backgroundIntent.putExtra("path", category.getAbsolutePath());
				startActivityForResult(backgroundIntent, 120);
				break;
			case CardItem.TYPE_TEXT:
				Intent textIntent = new Intent(this, TextActivity.class);
				startActivityForResult(textIntent, 130);
				break;
			case CardItem.TYPE_WEIBO:
				Intent weiboIntent = new Intent(this,
						WeiboLoginActivity.class);
				startActivityForResult(weiboIntent, 150);
				break;
			}
		}

	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);

		// An audio card left paused resumes playing when the activity comes back to the
		// foreground.
		if (audioCard != null) {
			if (audioCard.isPause()) {
				audioCard.toggle();
			}
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	/**
	 * Copies params[0] to params[1] off the UI thread; any copy result is ignored.
	 */
	private class CopyToPathTask extends AsyncTask<File, Void, Void> {
		@Override
		protected void onPreExecute() {
			Func.log("Start to copy");
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(File... params) {
			FuncFile.copyFile(params[0], params[1]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Func.log("Copy finished");
			super.onPostExecute(result);
		}
	}

}
