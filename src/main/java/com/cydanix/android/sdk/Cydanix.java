/*
 * Calls the card service's HTTP API. Most methods run GET or POST requests asynchronously through
 * one shared AsyncHttpClient and pass the results to caller handlers, often only after the JSON
 * "message" field equals "OK". uploadCard instead blocks on a separate DefaultHttpClient and
 * returns the raw body. getWeiboToken decodes a token into Conf.ACCESS_TOKEN, which Map.getPOI
 * then reads, so it must finish before place lookups can succeed.
 */
package com.cydanix.android.sdk;

import android.util.Base64;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cydanix.android.func.Func;
import com.cydanix.android.storage.Conf;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 贴贴sdk http://api.cardservice.example/v2/
 * 
 */
public class Cydanix {
	/**
	 * One client, created once for the class, serves every static call here; the instance
	 * initializer sets its user agent.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient() {
		{
			setUserAgent("tietiedev");
		}
	};

	/**
	 * 检查卡片
	 * 
	 * @param id
	 *            卡片id
	 * 
	 */
	public static void check(String id,
			final JsonHttpResponseHandler responseHandler) {
		// The id is appended without escaping.
		String requrl = "http://api.cardservice.example/v2/c/" + id + "/check";
		client.get(requrl, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				responseHandler.onSuccess(response);
				// The caller's handler runs before the base class handling.
				super.onSuccess(response);
			}

			@Override
			public void onFailure(Throwable error, JSONObject errorResponse) {
				// JSON error bodies are turned into text (String.valueOf gives "null" for a null
				// body) and routed to the String overload, so callers see failures only in that
				// form.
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
	 * 上报卡片已读
	 */
	public static void setCardRead(String id) {
		// The empty handler ignores the reply, so the caller learns nothing about success or
		// failure.
		String requrl = "http://api.cardservice.example/v2/c/" + id + "/read";
		client.post(requrl, new JsonHttpResponseHandler());
	}

	/**
	 * 卡片原始数据
	 * 
	 */
	public static void getCardInfo(String id, String answer,
			JsonHttpResponseHandler responseHandler) {
		String requrl = "http://api.cardservice.example/v2/c/" + id;
		RequestParams params = null;
		// Without an answer, params stays null and the request is a plain GET with no query.
		if (answer != null) {
			params = new RequestParams("password", answer);
		}
		// Only spaces are escaped, e.g. id "a b" gives ".../c/a%20b"; other characters pass
		// through as they are.
		requrl = requrl.replaceAll(" ", "%20");
		client.get(requrl, params, responseHandler);
	}

	/**
	 * 上传卡片
	 * 
	 */
	public static String uploadCard(JSONObject json, String id) {
		// The request blocks the calling thread, and any failure is printed and gives an empty
		// string.
		String url = "http://api.cardservice.example/v2/c/" + id;
		String responseString = "";
		HttpPost httpRequest = new HttpPost(url);
		try {
			StringEntity entity = new StringEntity(json.toString(),
					"UTF-8");
			entity.setContentType(new BasicHeader("Content-Type",
					"application/json; charset=UTF_8"));
			httpRequest.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			responseString = EntityUtils.toString(httpResponse
					.getEntity());
			Func.log(responseString);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return responseString;
	}

	/**
	 * 请求微博授权码
	 * 
	 */
	public static void getWeiboToken() {
		// On success the decoded token is written to Conf.ACCESS_TOKEN. A reply that is not "OK"
		// leaves the token unchanged, and no caller is notified either way.
		String requrl = "http://api.cardservice.example/v2/weibotoken";
		client.get(requrl, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					// A reply without "message" throws JSONException, which is only printed.
					if (response.getString("message").equals("OK")) {
						// The value is Base64-decoded, read as UTF-8, and then each character is
						// XORed with the key character at position i % 10 of a 10-character key.
						byte[] data = Base64.decode(
								response.getString("weibotoken"),
								Base64.DEFAULT);
						String w = new String(data, Charset.forName("UTF-8"));
						StringBuilder sb = new StringBuilder();
						// 按位异或还原token
						for (int i = 0; i < w.length(); i++)
							sb.append((char) (w.charAt(i) ^ ("XORKEY_XXX"
									.charAt(i % 10))));
						// This static field is shared with Map.getPOI, which sends it as the Weibo
						// access token.
						Conf.ACCESS_TOKEN = sb.toString();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(response);
			}
		});
	}
	
	/**
	 * 请求七牛token
	 * 
	 */
	public static void getQiniuToken(final AsyncHttpResponseHandler responseHandler) {
		String requrl = "http://api.cardservice.example/v2/uptoken";
		client.get(requrl, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					// On "OK", only the "uptoken" string reaches the caller.
					if (response.getString("message").equals("OK")) {
						responseHandler.onSuccess(response.getString("uptoken"));
					} else {
						// A reply that is not "OK" becomes a failure carrying the whole response
						// text.
						responseHandler.onFailure(new JSONException(response.toString()), response.toString());
					}
				} catch (JSONException e) {
					responseHandler.onFailure(e, response.toString());
					e.printStackTrace();
				}
				super.onSuccess(response);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				responseHandler.onFailure(error, content);
				super.onFailure(error, content);
			}
		});
	}
	
	/**
	 * 请求七牛video token
	 * 
	 */
	public static void getQiniuTokenWithTransCode(
			final AsyncHttpResponseHandler responseHandler) {
		// Same flow as getQiniuToken, except the query asks for a video token.
		String requrl = "http://api.cardservice.example/v2/uptoken?type=video";
		client.get(requrl, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					if (response.getString("message").equals("OK")) {
						String uptoken = response.getString("uptoken");
						responseHandler.onSuccess(uptoken);
					} else {
						responseHandler.onFailure(new JSONException(response.toString()), response.toString());
					}
				} catch (JSONException e) {
					responseHandler.onFailure(e, response.toString());
					e.printStackTrace();
				}
				super.onSuccess(response);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				responseHandler.onFailure(error, content);
				super.onFailure(error, content);
			}
		});
	}

	/**
	 * 请求升级信息
	 * 
	 */
	public static void getUpdate(final JsonHttpResponseHandler responseHandler) {
		String requrl = "http://api.cardservice.example/v2/android_updates";
		client.get(requrl, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				Func.run_flow("CydaNix getUpdate onSuccess");
				try {
					// A reply that is not "OK" reaches neither callback, so the caller may wait
					// forever.
					if (response.getString("message").equals("OK")) {
						responseHandler.onSuccess(response);
					}
				} catch (JSONException e) {
					Func.run_flow("CydaNix getUpdate onSuccess JsonException");
					// A reply missing "message" is reported with empty content.
					responseHandler.onFailure(e, "");
					e.printStackTrace();
				}
				super.onSuccess(response);
			}
			@Override
			public void onFailure(Throwable error, String content) {
				Func.run_flow("CydaNix getUpdate onFailure");
				responseHandler.onFailure(error, content);
				super.onFailure(error, content);
			}
		});
	}
	
}
