// Stand-in for the AMap (Gaode) location SDK's LocationProviderProxy: provider names.
package com.amap.api.location;

public class LocationProviderProxy {

	public static final String AMapNetwork = "lbs";
}
