package com.cydanix.android.func;

import android.content.Context;
import android.util.DisplayMetrics;

import com.cydanix.android.storage.Conf;

/**
 * 屏幕尺寸和dp换算
 */
public class FuncInt {
	private static Context context;
	public static int screenWidth;
	public static int screenHeight;
	public static int statusBarHeight;
	public static int windowHeight;

	public static void setContext(Context cx) {
		context = cx;
		DisplayMetrics dm = cx.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		int id = cx.getResources().getIdentifier("status_bar_height", "dimen", "android");
		statusBarHeight = id > 0 ? cx.getResources().getDimensionPixelSize(id) : 0;
		windowHeight = screenHeight - statusBarHeight;
		Conf.cardHeight = screenWidth / 2;
	}

	public static int dp(double dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5);
	}
}
