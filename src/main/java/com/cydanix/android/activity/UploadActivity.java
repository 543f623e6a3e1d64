/*
 * Sends the current card. onCreate requests the upload tokens asynchronously and starts
 * UploadThread. That thread writes the limit settings into a JSON schema and compresses the user's
 * pictures. It then spins until both token flags are set and uploads each media file in turn with
 * blocking Qiniu calls, filling the schema's widgets with the returned keys. Finally it posts the
 * schema to the server and opens the success or failure screen. Progress runs on a 0–1000 scale:
 * 0–100 for compression and 100–1000 for uploaded bytes. Worker-thread updates reach the views
 * only through handler posts, and accelerometer readings tilt the progress bar.
 */
package com.cydanix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.cydanix.android.R;
import com.cydanix.android.func.Func;
import com.cydanix.android.func.FuncImg;
import com.cydanix.android.func.FuncStr;
import com.cydanix.android.sdk.Qiniu;
import com.cydanix.android.sdk.Cydanix;
import com.cydanix.android.sql.CardDataSource;
import com.cydanix.android.storage.Card;
import com.cydanix.android.storage.Conf;
import com.cydanix.android.storage.List;
import com.cydanix.android.unit.BaseActivity;
import com.cydanix.android.widget.GravityProgressBar;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传过程页
 */
public class UploadActivity extends BaseActivity implements SensorEventListener {

	private String qiniuToken = null; // 七牛上传token
	/**
	 * Only video uploads use this token, so that the server side can transcode them.
	 */
	private String qiniuTokenWithTransCode = null;

	/**
	 * Written by the HTTP callbacks and polled by the upload thread's wait loop, so volatile keeps
	 * the new value visible across threads.
	 */
	private volatile boolean upTokenReady = false; // token获取是否完毕
	/**
	 * Set directly to true when there is no video card, so the wait loop only needs the plain
	 * token.
	 */
	private volatile boolean transcodeTokenReady = false;

	private JSONObject schema; // 需要上传的Schema
	/**
	 * Holds the last text card's content and is stored locally as the sent card's name; it stays
	 * null if there is no text card.
	 */
	private String cardName;

	private UploadThread uploadThread;

	private RelativeLayout rootLayout; // 背景

	private GravityProgressBar gravityProgressBar; // 进度条
	private TextView progress; // 进度条上的文字

	private SensorManager sensorManager;
	private Sensor sensor;
	private PowerManager.WakeLock wl;
	private Handler handler;

	/**
	 * The day stamp is taken once, when the activity is constructed, so every file key from this
	 * screen shares the same date prefix.
	 */
	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMdd", Locale.CHINA);
	String date = simpleDateFormat.format(new Date());

	private ImageView activity_upload_background;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload);
		MobclickAgent.onError(this);

		// The handler is created in initViews, so it exists before the upload thread first posts
		// to it.
		initViews();
		getQiniuToken(); // 先获取七牛的token
		startToUpload(); // 上传线程等待token就绪后开始上传
	}

	private void startToUpload() {
		uploadThread = new UploadThread();
		uploadThread.start();
	}

	@Override
	protected void onDestroy() {
		// interrupt() ends the token wait; it does not stop the blocking uploads, which never check
		// the flag.
		if (uploadThread != null) {
			uploadThread.interrupt();
		}
		// Matches the registration in initViews.
		sensorManager.unregisterListener(this);
		super.onDestroy();
	}

	/**
	 * 压缩需要上传的图片
	 */
	private void compressImage() {
		// Runs on the upload thread. Each compressed file moves the count into the 0–100 part of
		// the scale; for example, 3 of 4 pictures gives 75, shown as 7%.
		for (int i = 0; i < List.getCardCount(); i++) {
			JSONObject card = List.getCard(i);
			try {
				// 如果是图片卡片的话
				if (card.getString("type").equals("picture")) {
					for (int a = 0; a < card.getJSONArray("content").length(); a++) {
						String name = card.getJSONArray("content").getString(a);
						File file = new File(Environment.getExternalStorageDirectory() + "/Cydanix/mailbox/sended/"
								+ Card.id + "/" + name);
						FuncImg.imgCompress(file);
						uploadThread.picCompressCount++;
						updateProgress(uploadThread.picCompressCount * 100 / uploadThread.picCount);
					}
				} else if (card.getString("type").equals("background")) {
					// 如果是用户提供的背景的话，需要压缩
					if (card.getString("backgroundType").equals("path")) {
						String name = card.getString("content");
						File file = new File(Environment.getExternalStorageDirectory() + "/Cydanix/mailbox/sended/"
								+ Card.id + "/" + name);
						FuncImg.imgCompress(file);
						uploadThread.picCompressCount++;
						updateProgress(uploadThread.picCompressCount * 100 / uploadThread.picCount);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * 获取在七牛上的文件Key
	 * 
	 * @param type
	 *            文件类型
	 * @return
	 */
	private String getFileKey(String type) {
		// The key is "<yyMMdd>/" followed by the first 16 hex characters of the MD5 of the current
		// millisecond, then the extension.
		return date + "/" + FuncStr.md5("" + System.currentTimeMillis()).substring(0, 16) + type;
	}

	/**
	 * 获取七牛上传token
	 */
	private void getQiniuToken() {
		Cydanix.getQiniuToken(new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				qiniuToken = content;
				upTokenReady = true;
				Func.log("Token: " + qiniuToken);
				super.onSuccess(content);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// On failure the ready flag stays false. finish() leads to onDestroy, which
				// interrupts the upload thread's wait loop.
				Func.toast(UploadActivity.this, "获取上传token失败");
				startActivity(new Intent(UploadActivity.this, SendFailActivity.class));
				finish();
				super.onFailure(error, content);
			}
		});
		// A second, transcoding token is needed only when the card list holds a video.
		if (List.hasVideoCard()) {
			Cydanix.getQiniuTokenWithTransCode(new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String content) {
					qiniuTokenWithTransCode = content;
					transcodeTokenReady = true;
					Func.log("TokenWithTransCode: " + qiniuTokenWithTransCode);
					super.onSuccess(content);
				}

				@Override
				public void onFailure(Throwable error, String content) {
					Func.toast(UploadActivity.this, "获取上传token失败");
					startActivity(new Intent(UploadActivity.this, SendFailActivity.class));
					finish();
					super.onFailure(error, content);
				}
			});
		} else
			transcodeTokenReady = true;

	}

	/**
	 * 开始上传
	 * 
	 * @throws IOException
	 * @throws JSONException
	 */
	private void startUploading() throws IOException, JSONException {
		// Called on the upload thread only after both tokens are set; every Qiniu.postFile call
		// below blocks until its file is sent.
		Func.log("卡片总数为" + List.getCardCount());
		// 初始化Schema中的widgets属性为空JSONArray
		schema.put("widgets", new JSONArray());
		// 先找到文本类型的卡片并添加
		for (int i = 0; i < List.getCardCount(); i++) {
			final JSONObject card = List.getCard(i);
			Func.log("先插入文字卡片");
			if (card.getString("type").equals("text")) {
				cardName = card.getString("content");
				// An anonymous JSONObject filled in an instance initializer; a JSONException
				// thrown there propagates out of startUploading.
				schema.getJSONArray("widgets").put(new JSONObject() {
					{
						put("type", "text");
						put("text", card.getString("content"));
					}
				});
			}
		}

		// The remaining widgets follow card order, and uploads run one at a time in that same
		// order.
		for (int i = 0; i < List.getCardCount(); i++) {
			final JSONObject card = List.getCard(i);
			Func.log("处理卡片： " + card.toString());
			// 如果是图片类型的话
			if (card.getString("type").equals("picture")) {
				final JSONArray photos = new JSONArray();
				Func.log("开始上传" + card.getJSONArray("content").length() + "张图片");
				// 顺序上传每一张照片
				for (int a = 0; a < card.getJSONArray("content").length(); a++) {
					String key = getFileKey(".jpg");
					Func.log("File key: " + key);
					// Each response's "key" is kept as the photo's URL entry in the album widget.
					photos.put(Qiniu.postFile(qiniuToken, key, card.getJSONArray("content").getString(a),
							onProgressListener).getString("key"));
				}
				// 更新Schema中的widgets
				schema.getJSONArray("widgets").put(new JSONObject() {
					{
						put("type", "album");
						put("photo_urls", photos);
					}
				});
				// 另外需要检测是否是自定义或者系统提供的背景图
			} else if (card.getString("type").equals("background")) {
				// 判断是否是自定义的背景
				if (card.getString("backgroundType").equals("path")) {
					// 如果是自定义的需要上传到七牛
					schema.put("bg_type", "custom");
					Func.log("开始上传自定义背景图片" + card.getString("content"));
					// 上传到七牛的文件Key
					String key = getFileKey(".jpg");
					Func.log("File key: " + key);
					// 对七牛的接口进行阻塞调用
					JSONObject result = Qiniu.postFile(qiniuToken, key, card.getString("content"), onProgressListener);
					// 更新schema中背景图片URL
					schema.put("bg_url", result.getString("key"));
				} else if (card.getString("backgroundType").equals("id")) {
					// 如果是系统提供的则使用系统提供的背景
					schema.put("bg_type", "built-in");
					// A built-in background sends its integer id in bg_url instead of an uploaded
					// key.
					schema.put("bg_url", card.getInt("content"));
				}

			} else if (card.getString("type").equals("video")) {
				// 去上传视频
				Func.log("开始上传视频" + card.getString("content"));
				String key = getFileKey(".3gp");
				Func.log("File key: " + key);
				// 视频上传时七牛需要转码所以使用不同的token上传
				final JSONObject result = Qiniu.postFile(qiniuTokenWithTransCode, key, card.getString("content"),
						onProgressListener);
				Func.log("UploadVideoResponse: " + result.toString());
				// 更新Schema中的widgets
				schema.getJSONArray("widgets").put(new JSONObject() {
					{
						put("type", "video");
						// The video entry joins the uploaded key and the transcoding persistentId
						// with ";".
						put("video_url", result.getString("key") + ";" + result.getString("persistentId"));
						put("poster", 1);
					}
				});
			} else if (card.getString("type").equals("audio")) {
				// 去上传音频
				Func.log("开始上传音频" + card.getString("content"));
				String key = getFileKey(".mp4");
				Func.log("File key: " + key);
				final JSONObject result = Qiniu.postFile(qiniuToken, key, card.getString("content"), onProgressListener);
				// 更新schema中的widgets
				schema.getJSONArray("widgets").put(new JSONObject() {
					{
						put("type", "audio");
						put("audio_url", result.getString("key"));
						put("autoplay", false);
					}
				});
			} else if (card.getString("type").equals("weibo")) {
				// 如果是微博发布相关信息
				// 更新schema中的widgets
				schema.getJSONArray("widgets").put(new JSONObject() {
					{
						put("type", "weibo");
						put("screen_name", card.getJSONObject("content").getString("name"));
					}
				});
			} else if (card.getString("type").equals("map")) {
				// 如果是地图相关信息
				// 更新schema中的widgets
				schema.getJSONArray("widgets").put(new JSONObject() {
					{
						put("type", "geo");
						put("latitude", card.getJSONObject("content").getString("lat"));
						put("longitude", card.getJSONObject("content").getString("lon"));
						put("label", card.getJSONObject("content").getString("name"));
					}
				});
			}
		}

		Func.log(schema.toString());
		// 上传Schema
		JSONObject result = new JSONObject(Cydanix.uploadCard(schema, Card.id));
		// 更新进度
		updateProgress(1000);
		// 记录已发送的卡片 走向成功页面
		if (result.getString("message").equals("OK")) {
			CardDataSource dataSource = new CardDataSource(this);
			dataSource.open();
			dataSource.createCard(List.list.getString("id"), cardName, System.currentTimeMillis() / 1000,
					com.cydanix.android.sql.Card.Type.SEND);
			dataSource.close();
			startActivity(new Intent(this, SendSuccessActivity.class));
			finish();
		} else {
			uploadFailed();
		}
	}

	/**
	 * 七牛上传监听
	 */
	private Qiniu.OnProgressListener onProgressListener = new Qiniu.OnProgressListener() {

		// One listener is shared by every postFile call, so this byte count accumulates across all
		// files of the card.
		private long bytesUpload = 0;

		@Override
		public void onStatus(int statusCode) {
			handlerResponse(statusCode);
		}

		@Override
		public void onProgress(int byteUploaded) {
			Func.log("Block sended: " + byteUploaded);
			// 获取已上传的字节数
			bytesUpload += byteUploaded;
			// 计算上传总进度
			int progress = (int) (100 + bytesUpload * 900 / uploadThread.totalFileSize);
			updateProgress(progress);
		}

	};

	/**
	 * 错误处理跳转
	 * 
	 * @param status
	 *            错误状态码
	 */
	private void handlerResponse(int status) {
		// Integer division groups codes by hundred: 503 gives 5 and 404 gives 4. Other statuses
		// leave the screen alone.
		if (status / 100 == 5) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Func.toast(UploadActivity.this, "上传服务器发生错误");
					startActivity(new Intent(UploadActivity.this, SendFailActivity.class));
					finish();
				}
			});
		}
		if (status / 100 == 4) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Func.toast(UploadActivity.this, "上传流程发生错误");
					startActivity(new Intent(UploadActivity.this, SendFailActivity.class));
					finish();
				}
			});
		}
	}

	/**
	 * 上传失败跳转；handlerResponse已跳转（页面已结束）时不再跳转
	 */
	private void uploadFailed() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Also skips the jump after a token failure has already finished the page.
				if (!isFinishing()) {
					Func.toast(UploadActivity.this, "上传失败");
					startActivity(new Intent(UploadActivity.this, SendFailActivity.class));
					finish();
				}
			}
		});
	}

	/**
	 * 更新上传进度
	 * 
	 * @param progress
	 *            当前上传总进度
	 */
	private void updateProgress(final int progress) {
		// Posted to the main thread because most callers run on the upload thread. The bar takes
		// the raw 0–1000 value and the text shows value/10, so 555 reads "55%".
		handler.post(new Runnable() {
			@Override
			public void run() {
				gravityProgressBar.setProgress(progress);
				UploadActivity.this.progress.setText((progress / 10) + "%");
			}
		});
	}

	/**
	 * 上传线程
	 */
	private class UploadThread extends Thread {

		/**
		 * Read when the thread object is built in startToUpload; compressImage divides by it.
		 */
		public int picCount = List.getImgCount();
		public int picCompressCount = 0;

		/**
		 * Filled before the token wait loop; the progress listener divides by it.
		 */
		public long totalFileSize = 0;

		@Override
		public void run() {
			// The schema is created on this thread, so startUploading, which runs after it, always
			// finds it.
			schema = new JSONObject();
			try {
				schema.put("theme", 1);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			// 设置限制
			for (int i = 0; i < List.getLimitCount(); i++) {
				JSONObject limit = List.getLimit(i);
				try {
					if (limit.getString("type").equals("question")) {
						if (limit.getString("questionType").equals("id")) {
							schema.put("password_hint_type", "built-in");
							schema.put("password_hint", limit.getInt("content"));
						} else if (limit.getString("questionType").equals("custom")) {
							schema.put("password_hint", limit.getString("content"));
							schema.put("password_hint_type", "custom");
						}
						schema.put("password", limit.getString("answer"));
					} else if (limit.getString("type").equals("readOnce")) {
						schema.put("destroyed", false);
					} else if (limit.getString("type").equals("timeMachine")) {
						schema.put("date_allow_open", limit.getString("content"));
					}
				} catch (JSONException e) {
					Func.sysout("UploadActivity uploadThread JsonException");
					e.printStackTrace();
				}
			}
			// 调用压缩功能
			compressImage();
			// 压缩完成后设置已完成进度为10%
			handler.post(new Runnable() {
				@Override
				public void run() {
					// After compression, progress is pinned at 100 (10%) before any bytes are
					// sent.
					progress.setText("10%");
					gravityProgressBar.setProgress(100);
				}
			});
			// 获取上传数据总数
			totalFileSize = List.getTotalFileSize();
			// 等待两个Token都准备好，页面销毁(interrupt)时结束
			while (!(upTokenReady && transcodeTokenReady)) {
				if (isInterrupted()) {
					return;
				}
			}
			// IO or JSON errors during upload route to uploadFailed, which skips the jump if the
			// page is already finishing.
			try {
				// 开始上传
				startUploading();
			} catch (IOException e) {
				e.printStackTrace();
				uploadFailed();
			} catch (JSONException e) {
				e.printStackTrace();
				uploadFailed();
			}
			super.run();
		}
	}

	/**
	 * 初始化元素
	 */
	private void initViews() {
		rootLayout = (RelativeLayout) findViewById(R.id.upload_rootlayout);
		rootLayout.setBackgroundResource(Conf.getBackgroundResource());
		activity_upload_background = (ImageView) findViewById(R.id.activity_upload_background);

		// For an ad card, the ad image saved in the card's sent folder, when present, replaces the
		// background and is shown over black.
		if (Card.isAdCard()) {
			File file = new File(Environment.getExternalStorageDirectory() + "/Cydanix/mailbox/sended/" + Card.id + "/"
					+ FuncStr.getUrlFileName(Card.getAdUplaodImageUrlString()));
			if (file.exists()) {
				activity_upload_background.setImageBitmap(BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()
						+ "/Cydanix/mailbox/sended/" + Card.id
						+ "/" + FuncStr.getUrlFileName(Card.getAdUplaodImageUrlString())));
				activity_upload_background.setBackgroundColor(Color.BLACK);
			}
		}

		gravityProgressBar = (GravityProgressBar) findViewById(R.id.upload_progress);
		progress = (TextView) findViewById(R.id.upload_text);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// The fastest sensor rate keeps the bar's tilt responsive; onDestroy unregisters the
		// listener.
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
		handler = new Handler();
	}

	/**
	 * A sliding window of the last 10 scaled readings, used to smooth the tilt.
	 */
	private ArrayList<Float> angles = new ArrayList<Float>(10);

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Uses the first accelerometer axis times 10. The list grows to 10 entries, then shifts
		// the oldest reading out for each new one.
		float angle = event.values[0] * 10;
		if (angles.size() == 10) {
			for (int i = 0; i < 9; i++) {
				angles.set(i, angles.get(i + 1));
			}
			angles.set(9, angle);
		} else {
			angles.add(angle);
		}

		float sum = 0.0f;
		for (int i = 0; i < angles.size(); i++) {
			sum += angles.get(i);
		}
		// The average of up to 10 readings; the first event divides by 1.
		float average = sum / angles.size();
		gravityProgressBar.setAngle(average);
	}

	@Override
	protected void onResume() {
		// A dim-screen wake lock is acquired on every resume and released in onPause, which keeps
		// the screen on during the upload.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "CydaNixPostCard");
		wl.acquire();
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		wl.release();
		super.onPause();
	}

}
