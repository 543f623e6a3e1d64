/*
 * Downloads every file of the current card into its received mailbox folder while showing a
 * circular progress bar, then opens WatchActivity. If no card data is loaded yet, it first fetches
 * the card info from the server under a cancelable dialog. The download runs on a background
 * thread that reports progress through a main-looper Handler. The shared canceled flag stops any
 * posted callback from opening WatchActivity after the user backs out, an error occurs or the
 * screen is destroyed.
 */
package com.cydanix.android.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.ImageView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.cydanix.android.R;
import com.cydanix.android.func.Func;
import com.cydanix.android.func.FuncFile;
import com.cydanix.android.func.FuncNet;
import com.cydanix.android.func.FuncStr;
import com.cydanix.android.sdk.Cydanix;
import com.cydanix.android.storage.Card;
import com.cydanix.android.unit.BaseActivity;
import com.cydanix.android.widget.CircleProgressBar;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @className: DownloadActivity
 * @description: (界面DownloadActivity)
 */
public class DownloadActivity extends BaseActivity {
	/******************************************************************************
	 * VARIABLES
	 *****************************************************************************/
	private File catalog;

	/**
	 * Both sizes are reset by getDownloadSize; downloadedSize grows on the download thread as
	 * bytes arrive.
	 */
	private long downloadedSize = 0;// 已下载大小
	private long totalSize = 0;// 需下载大小

	/**
	 * Set by cancel, network error and onDestroy; checked by the main-thread callbacks before they
	 * move on.
	 */
	private boolean canceled = false;// 是否已退出

	private PowerManager.WakeLock wl;// 唤醒锁，实现屏幕常亮

	/**
	 * Bound to the main looper so the download thread can touch views and start activities through
	 * it.
	 */
	private Handler handler;
	/**
	 * Assigned only when the card data was already loaded, so onDestroy can interrupt that thread.
	 */
	private DownloadThread downloadThread;
	// Shows the network error and closes, so no later progress opens WatchActivity; the download
	// thread posts it through handler, as a toast needs the main thread.
	private final Runnable networkError = new Runnable() {

		@Override
		public void run() {
			Func.toast(DownloadActivity.this, "网络错误");
			canceled = true;
			finish();
		}
	};
	// 1. 界面
	private CircleProgressBar circleProgressBar;

	private ImageView activity_download_background;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);

		initFiles();

		/* 友盟错误模块 */
		MobclickAgent.onError(this);

		initViews();
		
	}

	private void initViews() {
		/* 1. 界面 */
		activity_download_background = (ImageView) findViewById(R.id.activity_download_background);

		// For ad cards a locally stored image for this card, if present, is shown on a black
		// background during the download.
		if (Card.isAdCard()) {

			String filePath = FuncFile.getFileAbsolutePathString("/Cydanix/mailbox/received/"
					+ Card.id
					+ "/"
					+ FuncStr.getUrlFileName(Card.getAdDownlaodImageUrlString()));

			File file = new File(filePath);

			if (!file.exists()) {
				Func.DebugShowInToast(this, "file not exists!");
			} else {
				Bitmap bitmap = BitmapFactory.decodeFile(filePath);
				activity_download_background.setImageBitmap(bitmap);
				activity_download_background.setBackgroundColor(Color.BLACK);
				Func.DebugShowInToast(this, "file  exists!");
			}
		}

		circleProgressBar = (CircleProgressBar) findViewById(R.id.download_circleprogressbar);
		/* 2. Handler */
		handler = new Handler(Looper.getMainLooper());

		// Without card data the file list cannot be built, so the card info is fetched first and
		// the download starts only on an OK message.
		if (Card.card == null) {
			// Cancelling the dialog sets canceled, so a response that arrives later is ignored.
			final ProgressDialog dialog = ProgressDialog.show(this, "请稍候...",
					"正在下载卡片信息", true, true, new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							canceled = true;
							finish();
						}
					});
			dialog.show();
			Cydanix.getCardInfo(Card.getCardId(), null,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONObject response) {
							Func.log(response.toString());
							dialog.dismiss();
							if (!canceled) {
								try {
									// Any message other than OK, or a missing field, closes the
									// screen with an error toast.
									if (response.getString("message").equals(
											"OK")) {
										Card.card = response;
										new DownloadThread().start();
									} else {
										Func.toast(DownloadActivity.this, "卡片信息错误");
										DownloadActivity.this.finish();
									}
								} catch (JSONException e) {
									Func.toast(DownloadActivity.this, "卡片信息错误");
									DownloadActivity.this.finish();
									e.printStackTrace();
								}
							}
							super.onSuccess(response);
						}

						@Override
						public void onFailure(Throwable error) {
							dialog.dismiss();
							if (!canceled) {
								networkError.run();
							}
							super.onFailure(error);
						}
					});
		} else {
			downloadThread = new DownloadThread();
			downloadThread.start();
		}
	}

	@Override
	protected void onResume() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A new lock is made on each resume and released in onPause, keeping the screen on while
		// downloading in front.
		wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
				"CydaNixPostCard");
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

	/**
	 * catalog is the folder the downloads are written to; the list file is created only when the
	 * exists check finds that folder missing.
	 */
	private void initFiles() {
		File file = FuncFile.getFile("/Cydanix/mailbox/received/"
				+ Card.id + "/list");
		catalog = file.getParentFile();
		if (!catalog.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				Func.toast(DownloadActivity.this, "创建文件失败");
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取当前需下载大小，并赋值给全局变量totalSize
	 * @return false when the size could not be fetched; the error is then shown and the screen closed
	 */
	private boolean getDownloadSize() {
		/* 获取当前总大小 */
		downloadedSize = 0;
		totalSize = 0;

		try {
			// totalSize holds whatever the listener set before this call returned; an IOException
			// posts the network error instead.
			Card.getTotalDownloadSize(new Card.OnGetSizeListener() {

				@Override
				public void onFinish(long size) {
					totalSize = size;
				}
			});
		} catch (IOException e) {
			handler.post(networkError);
			e.printStackTrace();
			return false;
		}
		Func.log("Size: " + totalSize);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Setting canceled first stops posted callbacks from starting WatchActivity after the
		// screen is gone.
		canceled = true;
		if (downloadThread != null) {
			downloadThread.interrupt();
			downloadThread = null;
		}
		super.onDestroy();
	}

	private class DownloadThread extends Thread {
		@Override
		public void run() {
			// Without totalSize the progress division would throw, so nothing is downloaded.
			if (!getDownloadSize()) {
				return;
			}
			// The list is read after the size so both come from the same card data.
			ArrayList<String> tempList = Card.getDownloadList();

			// With nothing to download the bar is filled and WatchActivity opened directly.
			if (tempList.size() == 0) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						circleProgressBar.setProgress(100);
						if (!canceled) {
							startActivity(new Intent(DownloadActivity.this,
									WatchActivity.class));
							finish();
						}
					}
				});

			} else {
				for (int i = 0; i < tempList.size(); i++) {
					try {
						FuncNet.downloadFileWithProgress(tempList.get(i),
								catalog, new FuncNet.OnProgressListener() {
									@Override
									public void onProgress(int byteUploaded) {
										downloadedSize += byteUploaded;
										// Progress is the percentage of all bytes, for example
										// 3,000 of 12,000 bytes gives 25; the multiply comes first
										// so integer division does not drop it to zero.
										final int progress = (int) (downloadedSize
												* 100 / totalSize);
										handler.post(new Runnable() {

											@Override
											public void run() {
												circleProgressBar
														.setProgress(progress);
												// The watch screen opens once all bytes are counted,
												// unless the user has left or an error closed the
												// screen.
												if (progress >= 100
														&& !canceled) {
													startActivity(new Intent(
															DownloadActivity.this,
															WatchActivity.class));
													finish();
												}
											}
										});
									}
								});
					} catch (IOException e) {
						// The remaining files are still downloaded.
						handler.post(networkError);
						e.printStackTrace();
					}
				}
			}
			super.run();
		}

	}
}
