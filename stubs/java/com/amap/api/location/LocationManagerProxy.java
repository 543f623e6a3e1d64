// Stand-in for the AMap (Gaode) location SDK's LocationManagerProxy: hands requests on to Android's
// LocationManager and reports each fix as an AMapLocation.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;

public class LocationManagerProxy {

	private static LocationManagerProxy instance;

	private final Context context;
	private final LocationManager locationManager;
	private final ArrayList<LocationListener> listeners = new ArrayList<LocationListener>();
	private boolean gpsEnable;
	private boolean destroyed;

	private LocationManagerProxy(Context context) {
		this.context = context;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	// One instance per application, until destory().
	public static LocationManagerProxy getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new LocationManagerProxy(context.getApplicationContext());
		}
		return instance;
	}

	public void setGpsEnable(boolean enable) {
		gpsEnable = enable;
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance,
			AMapLocationListener listener) {
		if (destroyed) {
			return; // a destroyed proxy gives no fixes
		}
		// AMap locates through its own network positioning service. This stub maps that provider
		// name to Android's network provider instead, and passes any other name to LocationManager
		// unchanged.
		request(LocationProviderProxy.AMapNetwork.equals(provider) ? LocationManager.NETWORK_PROVIDER : provider,
				minTime, minDistance, listener);
		if (gpsEnable) {
			request(LocationManager.GPS_PROVIDER, minTime, minDistance, listener);
		}
	}

	private void request(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		LocationListener forward = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(new AMapLocation(location));
			}
		};
		listeners.add(forward);
		locationManager.requestLocationUpdates(provider, minTime, minDistance, forward);
	}

	public void destory() {
		destroyed = true;
		for (LocationListener forward : listeners) {
			locationManager.removeUpdates(forward);
		}
		listeners.clear();
		if (instance == this) {
			instance = null;
		}
	}
}
