/*
 * Each instance owns its own AsyncHttpClient and makes two map requests: a static map image
 * centred on and marked at the same location, and the nearest place from the Weibo API, authorised
 * with Conf.ACCESS_TOKEN, which Cydanix.getWeiboToken sets.
 */
package com.cydanix.android.sdk;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.cydanix.android.func.Func;
import com.cydanix.android.storage.Conf;

import org.json.JSONException;
import org.json.JSONObject;

public class Map {
	private AsyncHttpClient client;
	public Map() {
		client = new AsyncHttpClient();
	}

	public void getStaticMapImage(String loc, int width, int height,
			BinaryHttpResponseHandler responseHandler) {
		// loc is inserted unescaped as both centre and marker; zoom and scale are fixed.
		String mapImageUrl = "http://api.map.baidu.com/staticimage?center="
				+ loc + "&width=" + width + "&height=" + height
				+ "&zoom=16&scale=1&markers=" + loc + "&markerStyles=l";
		Func.log("下载静态地图图片"+mapImageUrl);
		client.get(mapImageUrl, responseHandler);
	}

	public void getPOI(String lat, String lon,
			final JsonHttpResponseHandler responseHandler) {
		// count=1 limits the reply to at most one place.
		String reqUrl = "https://api.weibo.com/2/place/nearby/pois.json?access_token="
				+ Conf.ACCESS_TOKEN
				+ "&lat="
				+ lat
				+ "&long="
				+ lon
				+ "&count=1";
		client.get(reqUrl, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					// Only the "pois" array is passed on; a reply without it becomes a failure
					// carrying the whole response text.
					responseHandler.onSuccess(response.getJSONArray("pois"));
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
}
