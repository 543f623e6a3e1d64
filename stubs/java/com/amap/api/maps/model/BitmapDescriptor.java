// Stand-in for the AMap (Gaode) maps SDK's BitmapDescriptor: a marker icon (nothing is drawn).
package com.amap.api.maps.model;

public class BitmapDescriptor {

	final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
