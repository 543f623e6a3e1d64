/*
 * MediaStore and camera helpers: they turn a content Uri into a file path, fetch a small video
 * thumbnail using the id at the end of a Uri, and pick a 640x480 or 720x480 size from the sizes a
 * camera supports.
 */
package com.cydanix.android.func;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.List;

public class FuncVideo {
	private static String[] filePathColumn = { MediaStore.Images.Media.DATA };

	/**
	 * 从uri中获取视频path
	 */
	public static String getPathFromUriWithUri(Context mContext, Uri uri) {
		String path = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = mContext.getContentResolver().query(uri, proj, null,
				null, null);
		// An empty query result leaves the path null.
		if (cursor.moveToFirst()) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			path = cursor.getString(column_index);
		}
		cursor.close();
		return path;
	}

	/**
	 * 获取视频缩略图
	 */
	public static Bitmap getVideoThumbnail(Context mContext, Uri uri) {
		ContentResolver cr = mContext.getContentResolver();
		// parseId reads the last path segment as the row id, e.g. ".../video/media/42" gives 42.
		long id = ContentUris.parseId(uri);
		return MediaStore.Video.Thumbnails.getThumbnail(cr, id,
				MediaStore.Video.Thumbnails.MINI_KIND, null);
	}
	
	/**
	 * 获取摄像头支持分辨率
	 */
	@SuppressLint("NewApi")
	public static int[] getSupportVideoResolution(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		// Android returns null here when video and preview share the same size list, so the
		// preview sizes are used instead.
		List<Camera.Size> size = parameters.getSupportedVideoSizes();
		if (size == null) {
			size = parameters.getSupportedPreviewSizes();
		}
		int[] resolution = new int[2];
		// The result is {width, height} and stays {0, 0} when no size matches; when both 640 and
		// 720 widths exist, whichever comes later in the list wins.
		for (Camera.Size s : size) {
			if (s.height == 480 && (s.width == 640 || s.width == 720)) {
				resolution[1] = s.height;
				if (s.width == 640) {
					resolution[0] = s.width ;
				} else if(s.width == 720){
					resolution[0] = s.width ;
				}
			}
		}
		return resolution;
	}
}
