/*
 * Drives the main scanning screen. It opens the camera and starts a ZXing decode loop once a
 * preview surface exists, and it also decodes codes from images picked from the gallery. Each
 * decoded text is routed in order: card links go to a backend check, other http(s) links get a
 * confirmation dialog, and anything else is shown as plain text. hasSurface and handler tie the
 * surface callbacks to the onResume/onPause cycle. Most dismissals, failures and cancels call
 * restartPreviewAfterDelay, which puts the screen back into scanning.
 */
package com.cydanix.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.android.InactivityTimer;
import com.google.zxing.client.android.ScanActivityHandler;
import com.google.zxing.client.android.ViewfinderView;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.cydanix.android.R;
import com.cydanix.android.func.Func;
import com.cydanix.android.func.FuncFile;
import com.cydanix.android.func.FuncImg;
import com.cydanix.android.func.FuncInt;
import com.cydanix.android.func.FuncNet;
import com.cydanix.android.func.FuncStr;
import com.cydanix.android.sdk.Cydanix;
import com.cydanix.android.storage.Card;
import com.cydanix.android.widget.OnToggleListener;
import com.cydanix.android.widget.ToggleFlashView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanActivity extends Activity implements
		SurfaceHolder.Callback, View.OnClickListener {

	private CameraManager cameraManager;
	private ScanActivityHandler handler;
	private ViewfinderView viewfinderView;
	/**
	 * True while the preview surface exists. onResume uses it to choose between starting the
	 * camera at once and waiting for surfaceCreated.
	 */
	private boolean hasSurface;
	private Collection<BarcodeFormat> decodeFormats;
	private Map<DecodeHintType, ?> decodeHints;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	/**
	 * A decode result that arrived before the handler existed. decodeOrStoreSavedBitmap forwards
	 * it once the handler is built.
	 */
	private Result savedResultToShow;
	/**
	 * Live-scan results are acted on only while this is true. Otherwise handleDecode just restarts
	 * the preview.
	 */
	private boolean decoding = true;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private DrawerLayout drawerLayout;
	private ImageButton menu, album;
	private ToggleFlashView flash;
	private TextView menuMailBox, menuScan, menuPurchase;
	private ProgressDialog dialog;
	/**
	 * Delay before scanning resumes after a dismissed dialog, a failure or an ignored result.
	 */
	private static final long BULK_MODE_SCAN_DELAY_MS = 1000L;
	
	/**
	 * Counts taps on the menu logo. It is reset on each resume.
	 */
	private int hitTimes;
	/**
	 * One-element array so the anonymous cancel listener and response handler can share a mutable
	 * flag. processCard replaces it on each call.
	 */
	private boolean[] canceled;
	
	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getHandler() {
		return handler;
	}

	public CameraManager getCameraManager() {
		return cameraManager;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the helper classes' context before any later call here can use them.
		Func.setContext(this);
		FuncInt.setContext(this);
		Cydanix.getWeiboToken();
		checkUpdate();
		keepScreenOn();
		// The layout must be set before initViews runs, because initViews looks up views by id.
		setContentView(R.layout.activity_scan);
		
		MobclickAgent.onError(this);
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);

		initViews();
	}

	@SuppressLint("HandlerLeak")
	private void checkUpdate() {
		Cydanix.getUpdate(new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				try {
					int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
					if (response.getInt("version_code") > versionCode) {
						final String url = response.getString("url");
						Func.showDialog(ScanActivity.this, "发现新版本 " + response.optString("version_name"),
								response.optString("description"), new Handler() {

									@Override
									public void handleMessage(Message msg) {
										startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
									}
								}, null);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 160 is the request code the album button passes to startActivityForResult.
		if (requestCode == 160 && resultCode == RESULT_OK) {
			// The second argument is true, so an image with no readable code shows the not-found
			// dialog instead of being routed.
			manageResult(decodeAlbumImage(data.getData()), true);
		}
	}

	/** Decodes a code in the picked image, null when there is none. */
	private Result decodeAlbumImage(Uri uri) {
		String path = FuncImg.getPathFromUri(this, uri);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// BitmapFactory keeps every inSampleSize-th pixel in each dimension. A value of 2 turns a
		// 4000x3000 photo into about 2000x1500, which bounds the size of the pixel array below.
		options.inSampleSize = FuncImg.calculInSampleSize(FuncImg.getBitmapWidthHeight(path), 1024, 1024);
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		// One ARGB int per pixel. A 1024x768 bitmap needs 786,432 entries.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		try {
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(width, height, pixels))));
		} catch (NotFoundException e) {
			return null;
		}
	}

	@Override
	protected void onResume() {
		
		MobclickAgent.onResume(this);
		
		super.onResume();

		// A new CameraManager is built on every resume, because onPause closes the driver of the
		// old one.
		cameraManager = new CameraManager(getApplication());

		viewfinderView = (ViewfinderView) findViewById(R.id.scan_viewfinder);
		viewfinderView.setCameraManager(cameraManager);

		// Cleared so initCamera builds a fresh decode handler for the new camera.
		handler = null;

		resetStatusView();

		surfaceView = (SurfaceView) findViewById(R.id.scan_surfaceview);
		surfaceHolder = surfaceView.getHolder();

		// If the surface survived the pause, the camera can start now. Otherwise surfaceCreated
		// starts it later.
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
			// Older platform versions need the push-buffer type for camera preview on a
			// SurfaceView.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		inactivityTimer.onResume();

		decodeFormats = null;
		characterSet = null;
		
		hitTimes = 0;
	}

	@Override
	protected void onPause() {
		
		MobclickAgent.onPause(this);
		
		if (handler != null) {
			// Stops the decode loop before the camera driver is closed below, so nothing decodes
			// from a closed camera.
			handler.quitSynchronously();
			handler = null;
		}
		inactivityTimer.onPause();
		cameraManager.closeDriver();

		// When a surface exists, the callback stays registered so that surfaceDestroyed can still
		// clear hasSurface.
		if (!hasSurface) {
			surfaceHolder.removeCallback(this);
		}

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		super.onDestroy();
	}

	/**
	 * With no handler, it stores the given result, null included, in place of any earlier one.
	 * With a handler, it sends the pending result as decode_succeeded and clears it. initCamera
	 * passes nulls, which only replays a stored result.
	 */
	private void decodeOrStoreSavedBitmap(Bitmap bitmap, Result result) {
		if (handler == null) {
			savedResultToShow = result;
		} else {
			if (result != null) {
				savedResultToShow = result;
			}
			if (savedResultToShow != null) {
				Message message = Message.obtain(handler,
						R.id.decode_succeeded, savedResultToShow);
				handler.sendMessage(message);
			}
			savedResultToShow = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (holder == null) {
			Func.log("*** WARNING *** surfaceCreated() gave us a null surface!");
		}
		// Guards against a second start if surfaceCreated fires after onResume has already started
		// the camera.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	/**
	 * Called with each decoded frame. A non-null barcode bitmap marks a live camera result.
	 * Anything else, or any result while decoding is false, only re-arms scanning after the delay.
	 */
	public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
		inactivityTimer.onActivity();
		boolean fromLiveScan = barcode != null;
		if (fromLiveScan && decoding) {
			manageResult(rawResult, false);
		} else {
			restartPreviewAfterDelay(BULK_MODE_SCAN_DELAY_MS);
		}
	}

	@SuppressLint("HandlerLeak")
	private void manageResult(final Result result, boolean fromGallery) {
		// Only gallery picks can reach this with a null result. Dismissing the dialog turns
		// decoding back on and resumes scanning.
		if (fromGallery && result == null) {

			final Dialog dialog = new Dialog(this,
					android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(R.layout.widget_qrcode_notfound);
			
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					
					decoding = true;
			    	restartPreviewAfterDelay(BULK_MODE_SCAN_DELAY_MS);
				}
			});
			
			Button backButton = (Button) dialog.findViewById(R.id.qrcodenotfound_back);
			backButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.show();

		} else {
			// The card pattern is tested first and captures a 20-character id after the card URL
			// prefix. The URL pattern catches every other http or https link, and the final branch
			// takes any remaining text.
			Pattern pattern = Pattern
					.compile("http://cards.example/r/([0-9|a-z|A-Z]{20})");
			Pattern httpPattern = Pattern
					.compile("(http|https)://[0-9A-Za-z:/[-]_#[?][=][.][&]]*");
			Matcher matcher = pattern.matcher(result.getText());
			if(matcher.find()){
				String id = matcher.group(1);
				processCard(id);
			} else if(httpPattern.matcher(result.getText()).find()){
				
				// On confirm, the scanned text is opened as a URI. On cancel, scanning restarts
				// instead.
				Handler confirmhandler = new Handler() {

					@Override
					public void handleMessage(Message msg) {
						
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(result.getText()));
						startActivity(intent);
						
					}

				};
				Handler cancelHandler = new Handler(){

					@Override
					public void handleMessage(Message msg) {
						
						restartPreviewAfterDelay(BULK_MODE_SCAN_DELAY_MS);
					}
					
				};
				Func.showDialog(this, "是否打开此链接", result.getText(), confirmhandler, cancelHandler);
				Func.DebugShowInToast(this, result.getText());
			} else {
				
				Intent intent = new Intent(this, ShowScanText.class);
				intent.putExtra("scantext", result.getText());
				startActivity(intent);
			}

		}
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		// A null holder is a caller error, so it throws instead of returning.
		if (surfaceHolder == null) {
			throw new IllegalStateException("No SurfaceHolder provided");
		}
		// A late surface callback can arrive while the camera is already open. Opening it again is
		// skipped.
		if (cameraManager.isOpen()) {
			Func.log("initCamera() while already open -- late SurfaceView callback?");
			return;
		}
		try {
			cameraManager.openDriver(surfaceHolder);
			// The handler is created only once per resume, after the driver opened.
			if (handler == null) {
				handler = new ScanActivityHandler(this, decodeFormats,
						decodeHints, characterSet, cameraManager);
			}
			decodeOrStoreSavedBitmap(null, null);
		} catch (IOException ioe) {
			Func.log(ioe.getMessage());
		} catch (RuntimeException e) {
			e.printStackTrace();
			Func.toast(this, "初始化相机失败");
			Func.log("Unexpected error initializing camera " + e.getMessage());
		}
	}

	public void restartPreviewAfterDelay(long delayMS) {
		if (handler != null) {
			// With no handler, no restart is queued, but the viewfinder is still made visible.
			handler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
		}
		resetStatusView();
	}

	private void resetStatusView() {
		viewfinderView.setVisibility(View.VISIBLE);
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	private void keepScreenOn() {
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void initViews() {
		drawerLayout = (DrawerLayout) findViewById(R.id.scan_rootlayout);
		menu = (ImageButton) findViewById(R.id.scan_menu);
		menu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				drawerLayout.openDrawer(Gravity.LEFT);

			}
		});
		album = (ImageButton) findViewById(R.id.scan_album);
		album.setOnClickListener(this);
		flash = (ToggleFlashView) findViewById(R.id.scan_flash);

		flash.setOnToggleListener(new OnToggleListener() {

			@Override
			public void onToggle(boolean enabled) {
				// The flash toggle drives the camera torch directly, so it assumes cameraManager
				// was set in onResume.
				cameraManager.setTorch(enabled);
			}
		});

		menuMailBox = (TextView) findViewById(R.id.scanmenu_mailbox);
		menuScan = (TextView) findViewById(R.id.scanmenu_scan);
		menuPurchase = (TextView) findViewById(R.id.scanmenu_purchase);
		menuMailBox.setOnClickListener(this);
		menuScan.setOnClickListener(this);
		menuPurchase.setOnClickListener(this);
		
		// tapping the logo four times opens a fixed card
		findViewById(R.id.scanmenu_logo).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				hitTimes++;
				// Fires only on exactly the fourth tap. Further taps do nothing until onResume
				// resets the count.
				if(hitTimes == 4){
					processCard("nVyEHF0V46pWKVGflpZz");
				}
			}
		});
		
	}

	/**
	 * Shows a cancelable progress dialog while the backend checks the card id, then routes on the
	 * reply. A used card opens its content screen or its public URL. An unused card prepares a
	 * local sent folder and opens SendActivity.
	 */
	private void processCard(final String id) {
		Func.log("cardId: " + id);
		canceled = new boolean[]{false};
		dialog = ProgressDialog.show(this, "请稍候...", "正在解析二维码", true, true, new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialogInterface) {
				canceled[0] = true;
				restartPreviewAfterDelay(BULK_MODE_SCAN_DELAY_MS);
			}
		});
		canceled[0] = false;
		Cydanix.check(id, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				try {
					// The user cancelled the progress dialog, so the reply is dropped and the
					// preview has already been restarted.
					if(canceled[0]){
						super.onSuccess(response);
						return;
					}
					if (response.getString("message").equals(
							"OK")) {
						// The id and the ad JSON are stored in static Card fields, which the
						// activities started below read.
						Card.id = id;
						Card.adJsonObject = response.optJSONObject("ad");
						Func.run_flow("ScanActivity check set adJsonObject:"+Card.adJsonObject);
						if (response.getBoolean("used")) {
							Card.check = response;
							Card.card = null;
							if (response.getString("type").equals(
									"personal")) {
								// A burned card shows a notice instead of content. Dismissing it
								// resumes scanning.
								if (Card.isBurned()) {
									final Dialog dialog = new Dialog(
											ScanActivity.this,
											android.R.style.Theme_Translucent_NoTitleBar);
									dialog.setContentView(R.layout.widget_cardburned);
									dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
										@Override
										public void onDismiss(DialogInterface dialog) {
											restartPreviewAfterDelay(BULK_MODE_SCAN_DELAY_MS);
										}
									});
									Button backButton = (Button) dialog
											.findViewById(R.id.cardburned_ok);
									backButton
											.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													dialog.dismiss();
												}
											});

									dialog.show();
								} else if (Card.isAdCard()) {
									// This handler is passed to the download helper. When it
									// handles a message, it opens the content screen and closes
									// the progress dialog.
									@SuppressLint("HandlerLeak") Handler handler = new Handler() {

										@Override
										public void handleMessage(Message msg) {
											// The checks run in a fixed order: time limit, then
											// question, then read-once, with download as the
											// fallback. A card with both a time limit and a
											// question goes to TimeLimitActivity.
											if (Card.hasTimeLimit()) {
												startActivity(new Intent(
														ScanActivity.this,
														TimeLimitActivity.class));
											} else if (Card.hasQuestion()) {
												startActivity(new Intent(
														ScanActivity.this,
														QuestionActivity.class));
											} else if (Card.isReadOnce()) {
												startActivity(new Intent(
														ScanActivity.this,
														ReadOnceActivity.class));
											} else {
												startActivity(new Intent(
														ScanActivity.this,
														DownloadActivity.class));
											}
											dialog.dismiss();
										}
									};
									try {
										FuncFile.getFile("/Cydanix/mailbox/received/"
												+ Card.id + "/list");
										FuncNet.downloadFile(
												new URL(
														Card.getAdDownlaodImageUrlString()),
												FuncFile.getFileAbsolutePathString("/Cydanix/mailbox/received/"
														+ Card.id
														+ "/"
														+ FuncStr
																.getUrlFileName(Card
																		.getAdDownlaodImageUrlString())),
												handler);
									} catch (IOException e) {
										e.printStackTrace();
									}

								} else {
									if (Card.hasTimeLimit()) {
										startActivity(new Intent(
												ScanActivity.this,
												TimeLimitActivity.class));
									} else if (Card.hasQuestion()) {
										startActivity(new Intent(
												ScanActivity.this,
												QuestionActivity.class));
									} else if (Card.isReadOnce()) {
										startActivity(new Intent(
												ScanActivity.this,
												ReadOnceActivity.class));
									} else {
										startActivity(new Intent(
												ScanActivity.this,
												DownloadActivity.class));
									}
									dialog.dismiss();
								}
							} else if (response.getString("type")
									.equals("public")) {
								Intent intent = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse(response.getString("url")));
								startActivity(intent);
								dialog.dismiss();
							}
						} else {

							File file = FuncFile
									.getFile("/Cydanix/mailbox/sended/" + Card.id
											+ "/list");
							// Empties the card's sent folder before a fresh list file is created
							// in it.
							File category = file.getParentFile();
							FuncFile.deleteAllFiles(category);
							try {
								file.createNewFile();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							if (Card.isAdCard()) {

								try {
									// The upload ad image is fetched with no handler, so
									// SendActivity starts without waiting for it.
									FuncNet.downloadFile(
											new URL(Card
													.getAdUplaodImageUrlString()),
											FuncFile.getFileAbsolutePathString("/Cydanix/mailbox/sended/"
													+ Card.id
													+ "/"
													+ FuncStr
															.getUrlFileName(Card
																	.getAdUplaodImageUrlString())),
											null);
								} catch (MalformedURLException e) {
									e.printStackTrace();
								}
								
							}
							JSONArray allowUtility = response.getJSONArray("utility_allowed");
							// Maps allowed utility names to numeric codes. For example,
							// ["password","readonce"] adds 1 and 3, and unknown names are skipped.
							for(int i=0; i<allowUtility.length(); i++){
								if(allowUtility.getString(i).equals("password")){
									Card.allowUtility.add(1);
								} else if(allowUtility.getString(i).equals("timemachine")){
									Card.allowUtility.add(2);
								} else if(allowUtility.getString(i).equals("readonce")){
									Card.allowUtility.add(3);
								}
							}
							startActivity(new Intent(ScanActivity.this,
									SendActivity.class));
						}
						// Dismisses the progress dialog field, not the burned-card dialog, which
						// is a local with the same name.
						dialog.dismiss();
					} else if (response.getString("message").equals(
							"Not Found")) {
						Func.toast(ScanActivity.this, "卡片不存在");
						restartPreviewAfterDelay(BULK_MODE_SCAN_DELAY_MS);
						dialog.dismiss();
					}
					super.onSuccess(response);
				} catch (JSONException e) {
					// A missing or mistyped field lands here, which resumes scanning and closes
					// the progress dialog.
					e.printStackTrace();
					restartPreviewAfterDelay(BULK_MODE_SCAN_DELAY_MS);
					dialog.dismiss();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// Network or server failure: the content is logged and scanning resumes.
				Func.log(content);
				restartPreviewAfterDelay(BULK_MODE_SCAN_DELAY_MS);
				dialog.dismiss();
				super.onFailure(error, content);
			}

		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.scan_menu:
			drawerLayout.openDrawer(Gravity.LEFT);
			break;
		case R.id.scan_album:
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, 160);
			break;
		case R.id.scanmenu_mailbox:
			startActivity(new Intent(this, MailBoxActivity.class));
			break;
		// The scan item does nothing, since this screen already scans.
		case R.id.scanmenu_scan:

			break;
		case R.id.scanmenu_purchase:
			// Opens a fixed product page in the browser.
			Intent it = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://item.taobao.com/item.htm?spm=a1z10.3.w1017-2082781935.13.RBBQAt&id=22217352088&"));
			startActivity(it);
			break;
		default:
			break;
		}
	}
}
