// Stand-in for the AMap (Gaode) maps SDK's UiSettings: keeps the switches, shows no controls.
package com.amap.api.maps;

public class UiSettings {

	boolean zoomControlsEnabled = true;
	boolean myLocationButtonEnabled;

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}
}
