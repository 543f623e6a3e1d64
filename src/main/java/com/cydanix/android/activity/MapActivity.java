/*
 * Lets the user choose the current position on a map. Each new location fix recenters the camera
 * and starts a nearby points-of-interest lookup, and the first result's address is shown and
 * offered for confirmation. lastLat, lastLon and locationName are shared by the location
 * callbacks, the lookup reply and the confirm button. Confirming copies them into static storage
 * and a list, then returns result code 1000. Updates are requested in activate and stopped in
 * deactivate, which onPause also calls.
 */
package com.cydanix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.LatLng;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.cydanix.android.R;
import com.cydanix.android.func.Func;
import com.cydanix.android.sdk.Map;
import com.cydanix.android.storage.Conf;
import com.cydanix.android.storage.List;
import com.cydanix.android.storage.Storage;
import com.cydanix.android.widget.TitleBar;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;

public class MapActivity extends FragmentActivity implements LocationSource, AMapLocationListener,
View.OnClickListener {
	
	private TextView text;
	private Fragment fragment;
	private AMap amap;
	private Map map;
	private LocationSource.OnLocationChangedListener onLocationChangedListener;
	private LocationManagerProxy locationManagerProxy;
	private JSONArray locations;
	/**
	 * The last fix, held as decimal text; both start empty, so the first fix always passes the
	 * duplicate check.
	 */
	private String lastLat = "";
	private String lastLon = "";
	/**
	 * Stays empty until a lookup succeeds, and the confirm button is hidden until then.
	 */
	private String locationName = "";
	private RelativeLayout rootLayout;
	private TitleBar titleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		overridePendingTransition(R.anim.push_bottom_in, R.anim.darken_narrow);
		
		MobclickAgent.onError(this);
		
		initViews();
		
		// This is only a warning; the screen still opens and waits for fixes.
		if (!isGPSAvailable() && !isNetworkAvailable()) {
			Func.toast(this, "请开启网络定位或GPS定位");
		}
		
	}
	
	//GPS可用
	private boolean isGPSAvailable() {
		LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	//网络可用
	private boolean isNetworkAvailable() {
		LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	//初始化视图
	private void initViews() {
		this.map = new Map();
		this.locations = new JSONArray();
		
		this.rootLayout = (RelativeLayout) findViewById(R.id.map_rootlayout);
		this.rootLayout.setBackgroundResource(Conf.getBackgroundResource());
		
		this.titleBar = (TitleBar) findViewById(R.id.map_titlebar);
		this.titleBar.setLeftButton("取消", this);
		this.titleBar.setRightButton("确定", this);
		this.titleBar.setMiddleText("地图");
		// The button is shown only by showLocation after an address arrives, so confirming cannot
		// store an empty place.
		this.titleBar.getRightButton().setVisibility(View.INVISIBLE);
		
		this.text = (TextView) findViewById(R.id.map_text);
		
		this.fragment = getSupportFragmentManager().findFragmentById(R.id.map_map);
		
		if (this.amap == null) {
			this.amap = ((SupportMapFragment) this.fragment).getMap();
		}
		
		// 设置定位监听
		amap.setLocationSource(this);
		// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		amap.setMyLocationEnabled(true);
		amap.setMapType(AMap.MAP_TYPE_NORMAL);
		amap.getUiSettings().setZoomControlsEnabled(false);
		amap.getUiSettings().setMyLocationButtonEnabled(false);
		
		// Also rebuilt in activate, because deactivate sets this field to null.
		this.locationManagerProxy = LocationManagerProxy.getInstance(this);	
	}
	
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
		deactivate();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Skips the update only if both latitude and longitude text equal the last ones.
		if (lastLat.equals(location.getLatitude() + "") && lastLon.equals(location.getLongitude() + "")) return;
		
		lastLat = location.getLatitude() + "";
		lastLon = location.getLongitude() + "";
		
		// Centers the camera on the new fix at zoom level 15.
		amap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15));
		
		map.getPOI(lastLat, lastLon, new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(JSONArray response) {
				// Each reply replaces the whole stored result array, and the address is read again
				// from its first entry.
				locations = response;
				showLocation();
			}
		});
		
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	private void showLocation() {
		try {
			// Only the first result is used; an empty array or a missing address throws, which
			// shows a toast and closes the screen.
			locationName = locations.getJSONObject(0).getString("address");
			titleBar.getRightButton().setVisibility(View.VISIBLE);
		} catch (JSONException e) {
			e.printStackTrace();
			Func.toast(this, "数据解析错误");
			finish();
		}
		text.setText(locationName);
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		if (onLocationChangedListener != null) {
			// The fix is passed to the map's listener before the duplicate check, so the location
			// dot redraws even when the position has not changed.
			onLocationChangedListener.onLocationChanged(location);
		}
		
		if (lastLat.equals(location.getLatitude() + "") && lastLon.equals(location.getLongitude() + "")) return;
		
		lastLat = location.getLatitude() + "";
		lastLon = location.getLongitude() + "";
		
		amap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15));
		
		map.getPOI(lastLat, lastLon, new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(JSONArray response) {
				locations = response;
				showLocation();
			}
		});
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		this.onLocationChangedListener = listener;
		if (this.locationManagerProxy == null) {
			this.locationManagerProxy = LocationManagerProxy.getInstance(this);
		}
		this.locationManagerProxy.setGpsEnable(true); //设置使用GPS定位
		// Updates come from the network provider, at most about once every 5000 ms or 10 m of
		// movement, and are delivered to the AMapLocation callback.
		locationManagerProxy.requestLocationUpdates(
                LocationProviderProxy.AMapNetwork, 5000, 10, this);
		
	}

	@Override
	public void deactivate() {
		// Called from onPause, so updates stop whenever the screen leaves the foreground; the
		// destroyed proxy is dropped so that the next activate builds a new one.
		if (locationManagerProxy != null) {
			locationManagerProxy.destory();
		}
		locationManagerProxy = null;
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.brighten_enlarge, R.anim.push_bottom_out);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.titlebar_left_button:
			finish();
			break;
			
		// The intent carries no extras; the chosen name and coordinates go into Storage.Map and
		// the list instead, and result code 1000 tells the caller to read them.
		case R.id.titlebar_right_button:
			Intent intent = new Intent();
			Storage.Map.name = locationName;
			Storage.Map.latitude = lastLat;
			Storage.Map.longitude = lastLon;
			List.addMapCard(locationName, lastLat, lastLon);
			setResult(1000, intent);
			finish();
			break;
		}
	}
}
