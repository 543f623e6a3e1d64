// Stands in for the camera driver of ZXing's Barcode Scanner app, code that no registry serves.
package com.google.zxing.client.android.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;

public final class CameraManager {

	private final Context context;
	private Camera camera;
	private boolean previewing;
	private Rect framingRectInPreview;

	public CameraManager(Context context) {
		this.context = context;
	}

	public synchronized boolean isOpen() {
		return camera != null;
	}

	public synchronized void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("No camera");
			}
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				camera.setDisplayOrientation(90);
			}
		}
		camera.setPreviewDisplay(holder);
	}

	public synchronized void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
			previewing = false;
			framingRectInPreview = null;
		}
	}

	public synchronized void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public synchronized void stopPreview() {
		if (camera != null && previewing) {
			camera.stopPreview();
			previewing = false;
		}
	}

	/** Sends the next preview frame to handler as message (obj the bytes, arg1 width, arg2 height). */
	public synchronized void requestPreviewFrame(final Handler handler, final int message) {
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					Camera.Size size = camera.getParameters().getPreviewSize();
					handler.obtainMessage(message, size.width, size.height, data).sendToTarget();
				}
			});
		}
	}

	/** The centred square of the screen where the code is to be held. */
	public synchronized Rect getFramingRect() {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return centredSquare(metrics.widthPixels, metrics.heightPixels);
	}

	/** The same square in preview frame coordinates. */
	public synchronized Rect getFramingRectInPreview() {
		if (framingRectInPreview == null && camera != null) {
			Camera.Size size = camera.getParameters().getPreviewSize();
			// ZXing scales the screen frame into preview coordinates, but this builds its own
			// square from the preview size.
			framingRectInPreview = centredSquare(size.width, size.height);
		}
		return framingRectInPreview;
	}

	public synchronized void setTorch(boolean on) {
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH
					: Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(parameters);
		}
	}

	private static Rect centredSquare(int width, int height) {
		// ZXing takes 5/8 of each screen side within fixed bounds, but this is an unbounded square
		// of 5/8 of the shorter side: 1080x1920 gives side 675 at (202, 622).
		int side = Math.min(width, height) * 5 / 8;
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		return new Rect(left, top, left + side, top + side);
	}
}
