/*
 * Shows one named location on an AMap map. The launching intent supplies a "location" array
 * (latitude, longitude) and a "name" for the title. initViews reads these and sets up the map with
 * its zoom and my-location buttons turned off. onPostCreate then drops a fixed marker there and
 * moves the camera to it over one second.
 */
package com.cydanix.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.cydanix.android.R;
import com.cydanix.android.func.Func;
import com.umeng.analytics.MobclickAgent;

public class ViewMapActivity extends FragmentActivity {

	private Fragment fragment;
	private AMap amap;
	private LatLng location;
	private ImageButton back;
	private TextView text;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_map);
		MobclickAgent.onError(this);
		initViews();
	}

	private void initViews() {
		back = (ImageButton) findViewById(R.id.map_show_back);
		text = (TextView) findViewById(R.id.map_show_text);
		
		fragment = getSupportFragmentManager().findFragmentById(R.id.map_show_map);
		// Takes the map from the layout's SupportMapFragment; initViews needs it before the map
		// settings are applied.
		if (amap == null)
			amap = ((SupportMapFragment) fragment).getMap();
		// The intent must carry this array with at least two entries: index 0 is latitude and
		// index 1 is longitude, matching LatLng's argument order.
		double[] locationArray = getIntent().getDoubleArrayExtra("location");
		Func.log("Location: " + locationArray[0] + ", " + locationArray[1]);
		location = new LatLng(locationArray[0], locationArray[1]);
		text.setText(getIntent().getStringExtra("name"));
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		amap.setMapType(AMap.MAP_TYPE_NORMAL);
		amap.getUiSettings().setZoomControlsEnabled(false);
		amap.getUiSettings().setMyLocationButtonEnabled(false);
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
	
	/**
	 * Runs after onCreate, so amap and location are already set by initViews.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		amap.addMarker(new MarkerOptions().position(location).icon(BitmapDescriptorFactory.defaultMarker(0)).draggable(false));
		// Keeps the map's current zoom and only re-centres it, animating over 1000 ms with no
		// completion callback.
		amap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, amap.getCameraPosition().zoom), 1000, null);
	}
}
