package com.cydanix.android.storage;

import com.cydanix.android.R;

/**
 * 全局设置
 */
public class Conf {
	public static int BACKGROUND_ID = 0;
	public static int[] BACKGROUNDS = { R.drawable.background_0, R.drawable.background_1,
			R.drawable.background_2, R.drawable.background_3 };

	/** 固定高度卡片的高度(px)，由FuncInt.setContext设置 */
	public static int cardHeight;

	public static String ACCESS_TOKEN;
	public static String WEIBO_CLIENT_ID = "2000000000";
	public static String WEIBO_CLIENT_SECRET = "stand-in-secret";

	public static int getBackgroundResource() {
		return BACKGROUNDS[BACKGROUND_ID];
	}
}
