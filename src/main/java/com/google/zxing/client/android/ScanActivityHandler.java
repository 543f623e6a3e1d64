/*
 * Runs a barcode scan loop across two threads. The camera hands a preview frame to a decode
 * thread, which crops it to the framing rectangle, tries a ZXing decode and posts success or
 * failure back to this handler on the activity's main looper. A failure asks for the next frame. A
 * success hands the result, a thumbnail and its scale factor to the activity, and the loop then
 * waits for a restart message. The state field decides whether a restart may request a frame, and
 * quitSynchronously stops the preview and ends the decode thread.
 */
package com.google.zxing.client.android;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cydanix.android.R;
import com.cydanix.android.activity.ScanActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Runs the live scan of ScanActivity: preview frames go to a decode thread, results come back here.
 */
public final class ScanActivityHandler extends Handler {

	public static final String BARCODE_BITMAP = "barcode_bitmap";
	public static final String BARCODE_SCALED_FACTOR = "barcode_scaled_factor";

	/**
	 * PREVIEW means a frame request is outstanding, SUCCESS means the last decode found a code,
	 * and DONE means the handler has quit.
	 */
	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	private final ScanActivity activity;
	private final CameraManager cameraManager;
	private final DecodeThread decodeThread;
	private State state;

	public ScanActivityHandler(ScanActivity activity,
			Collection<BarcodeFormat> decodeFormats,
			Map<DecodeHintType, ?> baseHints, String characterSet,
			CameraManager cameraManager) {
		// Binding to the main looper makes every result message from the decode thread run on the
		// UI thread, where the activity may be touched.
		super(activity.getMainLooper());
		this.activity = activity;
		this.cameraManager = cameraManager;
		// Hints are copied into a fresh EnumMap, so baseHints is never changed, and later puts
		// override the same keys in it.
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		if (baseHints != null) {
			hints.putAll(baseHints);
		}
		// An empty format collection is left out rather than passed as an empty restriction.
		if (decodeFormats != null && !decodeFormats.isEmpty()) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		}
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		decodeThread = new DecodeThread(hints);
		decodeThread.start();
		// Starting in SUCCESS is what lets the restartPreviewAndDecode call below pass its guard
		// and request the first frame.
		state = State.SUCCESS;
		cameraManager.startPreview();
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == R.id.restart_preview) {
			restartPreviewAndDecode();
		} else if (message.what == R.id.decode_succeeded) {
			state = State.SUCCESS;
			Bundle bundle = message.getData();
			activity.handleDecode((Result) message.obj,
					(Bitmap) bundle.getParcelable(BARCODE_BITMAP),
					bundle.getFloat(BARCODE_SCALED_FACTOR, 1.0f));
		} else if (message.what == R.id.decode_failed) {
			// After a failure a new frame is requested at once, with no state check, so only
			// quitSynchronously's removeMessages stops this cycle.
			state = State.PREVIEW;
			cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
		}
	}

	public void quitSynchronously() {
		// DONE makes later restart messages do nothing.
		state = State.DONE;
		cameraManager.stopPreview();
		Message.obtain(decodeThread.getHandler(), R.id.quit).sendToTarget();
		try {
			// Waits at most 500 ms for the decode thread's looper to quit; an interrupt just ends
			// the wait.
			decodeThread.join(500L);
		} catch (InterruptedException e) {
		}
		// Result messages already queued are dropped so the activity gets no decode callback after
		// quitting.
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
	}

	private void restartPreviewAndDecode() {
		// Only acts after a success, so a restart that arrives while a frame is pending does not
		// add a second request.
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
			cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
			activity.drawViewfinder();
		}
	}

	private final class DecodeThread extends Thread {

		private final MultiFormatReader reader = new MultiFormatReader();
		/**
		 * Released in run() once the handler exists, so getHandler cannot return null to the main
		 * thread, which asks for it right after start().
		 */
		private final CountDownLatch ready = new CountDownLatch(1);
		private Handler handler;

		DecodeThread(Map<DecodeHintType, Object> hints) {
			reader.setHints(hints);
		}

		Handler getHandler() {
			try {
				ready.await();
			} catch (InterruptedException e) {
			}
			return handler;
		}

		@Override
		public void run() {
			Looper.prepare();
			handler = new Handler(Looper.myLooper()) {
				@Override
				public void handleMessage(Message message) {
					if (message.what == R.id.decode) {
						decode((byte[]) message.obj, message.arg1, message.arg2);
					} else if (message.what == R.id.quit) {
						Looper.myLooper().quit();
					}
				}
			};
			ready.countDown();
			Looper.loop();
		}

		private void decode(byte[] data, int width, int height) {
			// Only the part of the frame inside the framing rectangle, in preview coordinates, is
			// passed to the reader.
			Rect rect = activity.getCameraManager().getFramingRectInPreview();
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
					width, height, rect.left, rect.top, rect.width(), rect.height(), false);
			Result result = null;
			try {
				result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			} catch (ReaderException e) {
			} finally {
				// Reset after every attempt, found or not, so state from one frame does not carry
				// into the next.
				reader.reset();
			}
			if (result == null) {
				// obtainMessage here resolves to the enclosing ScanActivityHandler, so results are
				// queued on the main looper.
				obtainMessage(R.id.decode_failed).sendToTarget();
				return;
			}
			Message message = obtainMessage(R.id.decode_succeeded, result);
			int thumbWidth = source.getThumbnailWidth();
			Bundle bundle = new Bundle();
			bundle.putParcelable(BARCODE_BITMAP, Bitmap.createBitmap(source.renderThumbnail(), 0,
					thumbWidth, thumbWidth, source.getThumbnailHeight(), Bitmap.Config.ARGB_8888));
			// Thumbnail width over crop width: for example a 400-pixel crop with a 200-pixel
			// thumbnail gives 0.5.
			bundle.putFloat(BARCODE_SCALED_FACTOR, (float) thumbWidth / source.getWidth());
			message.setData(bundle);
			message.sendToTarget();
		}
	}
}
