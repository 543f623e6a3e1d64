/*
 * Runs Weibo OAuth sign-in inside a WebView. It loads the authorization page, watches page starts
 * for a redirect to the service's callback host, takes the authorization code from that redirect
 * and exchanges it for an access token. What follows depends on the launching intent: with a
 * sendWeibo extra it opens the posting screen with share text, and otherwise it fetches the user's
 * screen name, adds a weibo card and returns the name to the caller with result code 7000. A
 * cancelable progress dialog sets a shared canceled flag that keeps the network callbacks from
 * navigating.
 */
package com.cydanix.android.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.cydanix.android.R;
import com.cydanix.android.func.Func;
import com.cydanix.android.sdk.Weibo;
import com.cydanix.android.storage.Card;
import com.cydanix.android.storage.List;
import com.cydanix.android.unit.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboLoginActivity extends BaseActivity{
	private ProgressBar waiting;
	/**
	 * Reset at each callback redirect and set by the progress dialog's cancel listener. The
	 * callbacks check it before dismissing, starting or finishing.
	 */
	private boolean canceled = false;
	private WebView webView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weibologin);
		MobclickAgent.onError(this);
		
		//设置动画
		overridePendingTransition(R.anim.push_bottom_in,R.anim.darken_narrow);	
		
		initViews();
	}
	
	@Override
	protected void onResume () {
		MobclickAgent.onResume(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
	
	private void initViews() {
		webView = (WebView) findViewById(R.id.weibologin_webview);
		
		//启用javascrip
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		waiting = (ProgressBar) findViewById(R.id.weibologin_waiting);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String urlStr, Bitmap favicon) {
				// 不记录查询参数，其中可能含有授权码
				Func.log("Load url: " + urlStr.split("\\?")[0]);
				waiting.setVisibility(ProgressBar.VISIBLE);
				// Only redirects to this host are treated as the callback. Every other page loads
				// normally under the spinner.
				if (urlStr.startsWith("http://www.cardservice.example")) {
					canceled = false;
					final Uri uri = Uri.parse(urlStr);
					// Null if the redirect has no code parameter, e.g. when the user denied access.
					String code = uri.getQueryParameter("code");
					if (code == null) {
						Func.toast(WeiboLoginActivity.this, "授权失败");
						finish();
						return;
					}
					Func.log("Code received");
					
					// The callback page is never shown, so the spinner gives way to the dialog,
					// which reports progress.
					waiting.setVisibility(ProgressBar.GONE);
					
					final ProgressDialog dialog = new ProgressDialog(WeiboLoginActivity.this);
					dialog.setMessage("正在授权中...");
					dialog.setCancelable(true);
					dialog.show();
					// Cancelling with back fires this listener. The dialog closes, but the screen
					// stays on the blank page.
					dialog.setOnCancelListener(new OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface d) {
							canceled = true;
						}
					});
					
					// The token exchange is asynchronous, so both handlers run after this method
					// has returned and the web view has been sent to a blank page.
					Weibo.getAccessToken(code, new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(String resp) {
							// On the sendWeibo path, an ad card's own message takes priority over
							// the caller's shareText.
							if ( getIntent().hasExtra("sendWeibo") ) {
								Intent i = new Intent(WeiboLoginActivity.this, SendWeiboActivity.class);
								if ( Card.isAdCard() ) {
									i.putExtra("shareText", Card.getWeiboMsgString());
								} else if ( getIntent().hasExtra("shareText") ) {
									i.putExtra("shareText", getIntent().getStringExtra("shareText"));
								}
								
								if ( !canceled ) {
									dialog.dismiss();
									startActivity(i);
									finish();
								}
							} else {
								dialog.setMessage("正在获取用户信息");
								//获取用户信息
								Weibo.getUserInfo(new JsonHttpResponseHandler() {

									@Override
									public void onSuccess(JSONObject res) {
										Func.log(res.toString());
										try {
											final String name = res.getString("screen_name");
											//加入详细的微博card
											List.addWeiboCard(name);
	
											//返回值为微博用户的name
											Intent intent = new Intent();
											intent.putExtra("name", name);
	
											// When canceled, no result is set and the screen stays
											// open.
											if ( !canceled ) {
												WeiboLoginActivity.this.setResult(7000, intent);
												dialog.dismiss();
												WeiboLoginActivity.this.finish();
											}
	
										} catch (JSONException e) {
											e.printStackTrace();
											Func.toast(WeiboLoginActivity.this, "信息错误");
											dialog.dismiss();
											finish();
										}
										super.onSuccess(res);
									}

									@Override
									public void onFailure(Throwable error, String err) {
										Func.log(err);
										if ( !canceled ) {
											Func.toast(WeiboLoginActivity.this, "获取用户信息失败，请重试或联系客服人员");
											dialog.dismiss();
											finish();
										}
										super.onFailure(error, err);
									}

								});
							}
							super.onSuccess(resp);
						}

						@Override
						public void onFailure (Throwable error, String err) {
							if ( !canceled ) {
								// The handler's error string is shown to the user as it is.
								Func.toast(WeiboLoginActivity.this, err);
								dialog.dismiss();
								finish();
							}
							super.onFailure(error, err);
						}

					});

					// Replaces the callback page with a blank one. about:blank does not match the
					// callback host, so this block does not run again.
					view.loadUrl("about:blank");
				}
				super.onPageStarted(view, urlStr, favicon);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs for every finished page, including the blank one, so the spinner never
				// stays up.
				waiting.setVisibility(ProgressBar.GONE);
				super.onPageFinished(view, url);
			}
		});
		
		//加载授权页面url
		webView.loadUrl(Weibo.getAuthUrl());
	}
	
	/**
	 * Every exit, including those from the network callbacks, plays the closing animation that
	 * mirrors the one set in onCreate.
	 */
	@Override
	public void finish() {
		super.finish();
		//设置动画
		overridePendingTransition(R.anim.brighten_enlarge, R.anim.push_bottom_out); 
	}
}
