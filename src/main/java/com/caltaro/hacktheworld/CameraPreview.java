/*
 * Shows the camera's live preview on a SurfaceView and keeps one byte buffer, sized to a preview
 * frame, queued with the camera for frame callbacks. When the surface is created it picks white
 * balance, scene and focus modes from those the camera lists, chooses a preview size from the
 * screen's pixel count, and starts the preview. configurePreviewBuffer then reads back the size
 * and format the camera actually uses and allocates the buffer. surfaceChanged re-runs that step
 * and surfaceDestroyed drops the buffer. queueCallbackBuffer hands the same array back to the
 * camera.
 */
package com.caltaro.hacktheworld;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Build;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private int previewWidth;
	private int previewHeight;

	/**
	 * Holds one preview frame; null until the first configure and again after the surface is
	 * destroyed.
	 */
	public byte[] previewBuffer = null;

	private Context context;

	private SurfaceHolder holder;
	private Camera camera;

	public CameraPreview(Context context, Camera camera) {
		super(context);
		this.context = context;
		this.camera = camera;

		holder = getHolder();
		holder.addCallback(this);
		// Push-buffer surfaces let older platform versions draw camera frames directly; later
		// versions set this type themselves.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public int getCameraPreviewWidth() {
		return previewWidth;
	}

	public int getCameraPreviewHeight() {
		return previewHeight;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	@SuppressWarnings("deprecation")
	public void surfaceCreated(SurfaceHolder holder) {
		Camera.Parameters parameters = camera.getParameters();

		List<String> supportedWhiteBalance = parameters.getSupportedWhiteBalance();
		if (supportedWhiteBalance != null) {
			// Prefers "shade" over "auto" and keeps the camera default when neither is listed.
			if (supportedWhiteBalance.contains("shade"))
				parameters.setWhiteBalance("shade");
			else if (supportedWhiteBalance.contains("auto"))
				parameters.setWhiteBalance("auto");
		}

		List<String> supportedSceneModes = parameters.getSupportedSceneModes();
		if (supportedSceneModes != null) {
			if (supportedSceneModes.contains("auto"))
				parameters.setSceneMode("auto");
		}

		List<String> supportedFocusModes = parameters.getSupportedFocusModes();
		// Continuous video focus is only offered from GINGERBREAD on; older devices fall back to
		// "auto" alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			if (supportedFocusModes.contains("continuous-video"))
				parameters.setFocusMode("continuous-video");
			else if (supportedFocusModes.contains("auto"))
				parameters.setFocusMode("auto");
		} else {
			if (supportedFocusModes.contains("auto"))
				parameters.setFocusMode("auto");
		}

		int targetWidth = 0;
		int targetHeight = 0;
		android.graphics.Point size;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Display.getSize needs HONEYCOMB_MR2, so older versions use the deprecated width and
		// height getters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			size = new android.graphics.Point();
			display.getSize(size);
			targetWidth = size.x;
			targetHeight = size.y;
		} else {
			targetWidth = display.getWidth();
			targetHeight = display.getHeight();
		}

		// determine the best preview resolution under the constraints
		int optimalPreviewPixels = targetWidth * targetHeight;
		// The pixel budget shrinks as screens grow: 1080x1920 is 2,073,600 and becomes 414,720;
		// 720x1280 is 921,600 and halves to 460,800; 480x800 is 384,000 and becomes 326,400.
		if (optimalPreviewPixels > 2000000)
			optimalPreviewPixels = (int) (optimalPreviewPixels * 0.2);
		else if (optimalPreviewPixels > 1000000)
			optimalPreviewPixels = (int) (optimalPreviewPixels * 0.4);
		else if (optimalPreviewPixels > 400000)
			optimalPreviewPixels = optimalPreviewPixels / 2;
		else
			optimalPreviewPixels = (int) (optimalPreviewPixels * 0.85);
		
		List<Size> availablePreviewSizes = parameters.getSupportedPreviewSizes();
		DebugLog.log("cameraPreview available=");

		Size optimalPreviewSize = null;
		Size lowestPreviewSize = null;
		for (Size size2 : availablePreviewSizes) {
			DebugLog.log("w=" + size2.width + " h=" + size2.height);
			// Keeps the largest listed size within the budget, for example 640x480 (307,200)
			// rather than 800x600 (480,000) under a budget of 460,800.
			if (size2.width * size2.height <= optimalPreviewPixels) {
				if (optimalPreviewSize == null || optimalPreviewSize.width * optimalPreviewSize.height < size2.width * size2.height)
					optimalPreviewSize = size2;
			}

			// Tracks the smallest listed size on every pass as the fallback.
			if (lowestPreviewSize == null || lowestPreviewSize.width * lowestPreviewSize.height > size2.width * size2.height)
				lowestPreviewSize = size2;
		}
		// Used when every listed size is over the budget.
		if (optimalPreviewSize == null)
			optimalPreviewSize = lowestPreviewSize;
		DebugLog.log("Best res=" + optimalPreviewSize.width + "x" + optimalPreviewSize.height);

		parameters.setPreviewSize(optimalPreviewSize.width, optimalPreviewSize.height);
		// Parameters must be applied before the preview starts so the chosen size takes effect.
		camera.setParameters(parameters);

		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			// Runs after startPreview so the buffer matches the size and format the camera
			// reports, not the requested ones.
			configurePreviewBuffer();
		} catch (IOException e) {
			// If setPreviewDisplay throws, the preview is not started and no buffer is allocated.
			DebugLog.log("Error setting camera preview: " + e.getMessage());
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Dropping the buffer forces configurePreviewBuffer to allocate and queue a fresh one,
		// even at the same size.
		previewBuffer = null;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		configurePreviewBuffer();
	}

	@SuppressWarnings("deprecation")
	private void configurePreviewBuffer() {
		Parameters parameters = camera.getParameters();
		Size size = parameters.getPreviewSize();
		// Reallocates only when the preview size changes or the buffer was dropped with the
		// surface, so a surfaceChanged right after surfaceCreated queues no second buffer.
		if (size.width != previewWidth || size.height != previewHeight || previewBuffer == null) {
			previewWidth = size.width;
			previewHeight = size.height;
			DebugLog.log("cameraPreview actual w=" + previewWidth + " h=" + previewHeight);

			// Bytes are pixels times bits per pixel over 8; with NV21 at 12 bits, 640x480 gives
			// 307,200 x 1.5 = 460,800 bytes.
			previewBuffer = new byte[(int) (previewWidth * previewHeight * (ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8.0f))];
			queueCallbackBuffer();
		}
	}

	public void queueCallbackBuffer() {
		// Does nothing before the first configure or after the surface is gone.
		if (camera != null && previewBuffer != null)
			camera.addCallbackBuffer(previewBuffer);
	}
}
