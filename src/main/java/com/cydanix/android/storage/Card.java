package com.cydanix.android.storage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.cydanix.android.activity.ViewMapActivity;
import com.cydanix.android.func.FuncFile;
import com.cydanix.android.func.FuncInt;
import com.cydanix.android.func.FuncNet;
import com.cydanix.android.func.FuncStr;
import com.cydanix.android.sdk.Map;
import com.cydanix.android.widget.show.AdCard;
import com.cydanix.android.widget.show.AudioCard;
import com.cydanix.android.widget.show.ContactCard;
import com.cydanix.android.widget.show.IntroCard;
import com.cydanix.android.widget.show.MapCard;
import com.cydanix.android.widget.show.PictureCard;
import com.cydanix.android.widget.show.SlideCard;
import com.cydanix.android.widget.show.TextCard;
import com.cydanix.android.widget.show.VideoCard;
import com.cydanix.android.widget.show.WeiboCard;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 正在读取或写入的贴贴，各界面通过静态字段传递
 */
public class Card {

	public static String id;
	/** Cydanix.check 的回复 */
	public static JSONObject check;
	/** Cydanix.getCardInfo 的回复 */
	public static JSONObject card;
	public static JSONObject adJsonObject;
	/** 1 密码, 2 时间门锁, 3 阅后即焚 */
	public static ArrayList<Integer> allowUtility = new ArrayList<Integer>();
	/** 接收卡片的文件夹 /Cydanix/mailbox/received/<id> */
	public static File catalog;

	public interface OnGetSizeListener {
		void onFinish(long size);
	}

	public static String getCardId() {
		return id;
	}

	public static boolean hasTimeLimit() {
		return getTimeStampLimit() > System.currentTimeMillis() / 1000;
	}

	public static long getTimeStampLimit() {
		return check.optLong("date_allow_open");
	}

	public static boolean hasQuestion() {
		return !check.isNull("password_hint");
	}

	public static String getQuestion() {
		if (check.optString("password_hint_type").equals("built-in"))
			return Question.questions[Integer.parseInt(check.optString("password_hint"))];
		return check.optString("password_hint");
	}

	public static boolean isReadOnce() {
		return check.has("destroyed");
	}

	public static boolean isBurned() {
		return check.optBoolean("destroyed");
	}

	public static boolean isAdCard() {
		return adJsonObject != null;
	}

	public static String getAdDownlaodImageUrlString() {
		return adJsonObject.optString("download_image");
	}

	public static String getAdUplaodImageUrlString() {
		return adJsonObject.optString("upload_image");
	}

	public static String getWeiboMsgString() {
		return adJsonObject.optString("weibo_msg");
	}

	public static int getWidgetCount() throws JSONException {
		return card.getJSONArray("widgets").length();
	}

	public static String getWidgetType(int i) throws JSONException {
		return getWidget(i).getString("type");
	}

	public static JSONObject getWidget(int i) throws JSONException {
		return card.getJSONArray("widgets").getJSONObject(i);
	}

	private static boolean isCustomBackground() {
		return card.optString("bg_type").equals("custom");
	}

	public static ArrayList<String> getDownloadList() {
		ArrayList<String> list = new ArrayList<String>();
		if (isCustomBackground())
			list.add(card.optString("bg_url"));
		JSONArray widgets = card.optJSONArray("widgets");
		for (int i = 0; widgets != null && i < widgets.length(); i++) {
			JSONObject widget = widgets.optJSONObject(i);
			String type = widget.optString("type");
			if (type.equals("album") || type.equals("slide")) {
				JSONArray urls = widget.optJSONArray("photo_urls");
				for (int j = 0; j < urls.length(); j++)
					list.add(urls.optString(j));
			} else if (type.equals("video")) {
				list.add(widget.optString("video_url"));
			} else if (type.equals("audio")) {
				list.add(widget.optString("audio_url"));
			} else if (type.equals("intro")) {
				list.add(widget.optString("logo_url"));
			} else if (type.equals("ad")) {
				list.add(widget.optString("image_url"));
			}
		}
		return list;
	}

	public static void getTotalDownloadSize(OnGetSizeListener listener) throws IOException {
		long size = 0;
		for (String url : getDownloadList())
			size += FuncNet.getFileSize(url);
		listener.onFinish(size);
	}

	/** 已下载文件的本地路径 */
	private static String getPath(String url) {
		catalog = FuncFile.getFile("/Cydanix/mailbox/received/" + id);
		return new File(catalog, FuncStr.getUrlFileName(url)).getAbsolutePath();
	}

	private static String[] getPaths(JSONArray urls) throws JSONException {
		String[] paths = new String[urls.length()];
		for (int i = 0; i < paths.length; i++)
			paths[i] = getPath(urls.getString(i));
		return paths;
	}

	public static Bitmap getBackground(Context context) {
		if (isCustomBackground())
			return BitmapFactory.decodeFile(getPath(card.optString("bg_url")));
		return BitmapFactory.decodeResource(context.getResources(), Conf.BACKGROUNDS[card.optInt("bg_url")]);
	}

	public static View getTextCard(Context context, int i) throws JSONException {
		TextCard textCard = new TextCard(context);
		textCard.setText(getWidget(i).getString("text"));
		return textCard;
	}

	public static View getPictureCard(Context context, int i) throws JSONException {
		PictureCard pictureCard = new PictureCard(context);
		pictureCard.setPic(getPaths(getWidget(i).getJSONArray("photo_urls")));
		return pictureCard;
	}

	public static View getSlideCard(Context context, int i) throws JSONException {
		SlideCard slideCard = new SlideCard(context);
		slideCard.setPic(getPaths(getWidget(i).getJSONArray("photo_urls")));
		return slideCard;
	}

	public static View getMapCard(final Context context, int i) throws JSONException {
		JSONObject widget = getWidget(i);
		final MapCard mapCard = new MapCard(context);
		final String label = widget.getString("label");
		final double[] location = { widget.getDouble("latitude"), widget.getDouble("longitude") };
		mapCard.setText(label);
		new Map().getStaticMapImage(
				widget.getString("longitude") + "," + widget.getString("latitude"),
				FuncInt.screenWidth - FuncInt.dp(30),
				Conf.cardHeight - FuncInt.dp(10),
				new BinaryHttpResponseHandler() {
					@Override
					public void onSuccess(byte[] imageData) {
						mapCard.setImage(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
						super.onSuccess(imageData);
					}
				});
		mapCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ViewMapActivity.class);
				intent.putExtra("location", location);
				intent.putExtra("name", label);
				context.startActivity(intent);
			}
		});
		return mapCard;
	}

	public static View getAudioCard(Context context, int i) throws JSONException, IOException {
		JSONObject widget = getWidget(i);
		AudioCard audioCard = new AudioCard(context);
		audioCard.setAudio(getPath(widget.getString("audio_url")), widget.optBoolean("autoplay"));
		return audioCard;
	}

	public static View getVideoCard(Context context, int i, AudioCard audioCard) throws JSONException {
		VideoCard videoCard = new VideoCard(context);
		videoCard.setVideo(getPath(getWidget(i).getString("video_url")), audioCard);
		return videoCard;
	}

	public static View getWeiboCard(Context context, int i) throws JSONException {
		WeiboCard weiboCard = new WeiboCard(context);
		weiboCard.setName(getWidget(i).getString("screen_name"));
		return weiboCard;
	}

	public static View getContactCard(Context context, int i, AudioCard audioCard) throws JSONException {
		ContactCard contactCard = new ContactCard(context);
		contactCard.parseContactData(getWidget(i).getJSONArray("contacts"), audioCard);
		return contactCard;
	}

	public static View getIntroCard(Context context, int i) throws JSONException {
		JSONObject widget = getWidget(i);
		IntroCard introCard = new IntroCard(context);
		introCard.parse(getPath(widget.getString("logo_url")), widget.getString("name"),
				widget.getString("slogon"), widget.getString("url"));
		return introCard;
	}

	public static View getAdCard(Context context, int i) throws JSONException {
		JSONObject widget = getWidget(i);
		AdCard adCard = new AdCard(context);
		adCard.setData(widget.getString("wording"), getPath(widget.getString("image_url")), widget.getString("url"));
		return adCard;
	}
}
