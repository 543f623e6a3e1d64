/*
 * Runs the OAuth2 authorization-code flow against the Weibo API. getAuthUrl builds the login page
 * URL; the code from its redirect goes to getAccessToken, which stores the token and uid in static
 * fields. sendWeibo and getUserInfo send those fields, so they need a successful getAccessToken
 * first. The state lasts only as long as the process.
 */
package com.cydanix.android.sdk;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cydanix.android.func.Func;
import com.cydanix.android.storage.Conf;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新浪微博接口 https://api.weibo.com/2/
 * 
 */
public class Weibo {
	private static AsyncHttpClient mClient = new AsyncHttpClient();
	private static String mAccessToken = null;
	private static String mUid;

	/**
	 * 获取授权URL
	 * 
	 */
	public static String getAuthUrl() {
		// The redirect_uri must match the one sent in getAccessToken, and both use the same
		// literal.
		return "https://api.weibo.com/oauth2/authorize?client_id="
				+ Conf.WEIBO_CLIENT_ID
				+ "&response_type=code&display=mobile&redirect_uri=http://www.cardservice.example";
	}

	/**
	 * 判断是否已登陆
	 * 
	 */
	public static boolean isLogined() {
		// Checks only that a token was stored; there is no expiry check.
		if (mAccessToken != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取微博授权码
	 * 
	 */
	public static void getAccessToken(String code,
			final AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("client_id", Conf.WEIBO_CLIENT_ID);
		params.put("client_secret", Conf.WEIBO_CLIENT_SECRET);
		params.put("grant_type", "authorization_code");
		params.put("code", code);
		params.put("redirect_uri", "http://www.cardservice.example");
		mClient.post("https://api.weibo.com/oauth2/access_token", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						Func.log(response.toString());
						try {
							// The token is stored before the uid is read, so a reply without "uid"
							// keeps the token but still reports failure.
							mAccessToken = response.getString("access_token");
							mUid = response.getString("uid");
							// The caller gets a fixed success text, not the reply JSON.
							responseHandler.onSuccess("授权成功");
						} catch (JSONException e) {
							e.printStackTrace();
							responseHandler.onFailure(e, "授权失败");
						}
					}

					@Override
					public void onFailure(Throwable error, JSONObject errorResponse) {
						// JSON error bodies are turned into text and routed to the String
						// overload.
						onFailure(error, String.valueOf(errorResponse));
					}

					@Override
					public void onFailure(Throwable error, String content) {
						Func.log(content);
						// The caller always gets a fixed failure text; the server's content is
						// only logged.
						responseHandler.onFailure(error, "授权失败");
						super.onFailure(error, content);
					}
				});
	}

	/**
	 * 发送微博
	 * 
	 */
	public static void sendWeibo(String statusString,
			final AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("access_token", mAccessToken);
		params.put("status", statusString);
		mClient.post("https://api.weibo.com/2/statuses/update.json", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						Func.log(response.toString());
						// Success carries an empty string, and the posted status JSON is not
						// passed on.
						responseHandler.onSuccess("");
						super.onSuccess(response);
					}

					@Override
					public void onFailure(Throwable error, JSONObject errorResponse) {
						onFailure(error, String.valueOf(errorResponse));
					}

					@Override
					public void onFailure(Throwable error, String content) {
						responseHandler.onFailure(error, content);
						super.onFailure(error, content);
					}
				});
	}

	/**
	 * 获取用户信息
	 * 
	 */
	public static void getUserInfo(final JsonHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("access_token", mAccessToken);
		params.put("uid", mUid);
		// The caller's handler receives the raw user JSON directly.
		mClient.get("https://api.weibo.com/2/users/show.json", params, responseHandler);
	}
}
