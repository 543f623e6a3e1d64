/*
 * Static holders for the chosen map place: latitude, longitude and name, all kept as strings.
 */
package com.cydanix.android.storage;

public class Storage {
	/**
	 * 地图服务的变量
	 */
	public static class Map {
		/**
		 * 纬度
		 */
		public static String latitude;
		/**
		 * 经度
		 */
		public static String longitude;

		/**
		 * 地点的名字
		 */
		public static String name;
	}
}
