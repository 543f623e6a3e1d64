// Stand-in for the AMap (Gaode) maps SDK's map object: keeps camera, markers, location source and
// settings, and draws nothing.
package com.amap.api.maps;

import android.location.Location;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;

public class AMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public interface CancelableCallback {
	}

	private final UiSettings uiSettings = new UiSettings();
	private final ArrayList<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private CameraPosition cameraPosition = new CameraPosition(null, 10);
	private LocationSource locationSource;
	private Location myLocation;
	private int mapType = MAP_TYPE_NORMAL;

	public void setLocationSource(LocationSource source) {
		locationSource = source;
	}

	// Turning the location layer on starts the source, which reports back to the layer.
	public void setMyLocationEnabled(boolean enabled) {
		if (enabled && locationSource != null) {
			locationSource.activate(new LocationSource.OnLocationChangedListener() {
				@Override
				public void onLocationChanged(Location location) {
					myLocation = location;
				}
			});
		}
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void animateCamera(CameraUpdate update) {
		cameraPosition = update.position;
	}

	/**
	 * Duration and callback are ignored; the SDK animates and reports to the callback.
	 */
	public void animateCamera(CameraUpdate update, long durationMs, CancelableCallback callback) {
		cameraPosition = update.position;
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void addMarker(MarkerOptions options) {
		markers.add(options);
	}
}
