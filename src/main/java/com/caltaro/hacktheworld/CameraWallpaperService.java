/*
 * Live wallpaper that shows a fixed drawable. Once onSurfaceChanged gives the surface size, the
 * engine loads the drawable scaled through BitmapLoader and draws it at the top-left corner. It
 * redraws whenever the wallpaper becomes visible. bitmapLock keeps a draw from reading the bitmap
 * while it is being replaced. Destroying the surface drops the bitmap, so the next size change
 * loads it again.
 */
package com.caltaro.hacktheworld;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class CameraWallpaperService extends WallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new WallpaperEngine();
	}


	private class WallpaperEngine extends Engine {
		private Bitmap wallpaperBitmap;
		private int surfaceWidth, surfaceHeight;
		private Paint strokePaint;
		private int loadToken;
		private Object bitmapLock=new Object();

		public WallpaperEngine() {
			strokePaint=new Paint();
			strokePaint.setAntiAlias(true);
			strokePaint.setColor(Color.WHITE);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeJoin(Paint.Join.ROUND);
			strokePaint.setStrokeWidth(10f);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			if(visible){
				drawBitmapToSurface();
			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			wallpaperBitmap=null;
			System.gc();
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder,
				int format, int width, int height) {
			surfaceWidth=width;
			surfaceHeight=height;

			// Only loads when no bitmap is held, so later size changes keep the bitmap scaled to
			// the earlier size.
			if(wallpaperBitmap==null){
				loadWallpaper(loadToken);
			}
			super.onSurfaceChanged(holder, format, width, height);
		}

		private void drawBitmapToSurface() {
			SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
			    // lockCanvas can return null when the surface is not ready; the finally block
			    // posts only a canvas that was actually locked.
			    c = holder.lockCanvas();
			    synchronized (bitmapLock) {
			    	if (c != null && wallpaperBitmap!=null) {
				    	c.drawBitmap(wallpaperBitmap, 0, 0, strokePaint);
				    }
				}
			} finally {
			    if (c != null) holder.unlockCanvasAndPost(c);
			}

		}

		private void loadWallpaper(int token) {
			synchronized (bitmapLock) {
				DebugLog.e("Loading bitmap w="+surfaceWidth+" h="+surfaceHeight);
				wallpaperBitmap=BitmapLoader.loadScaledBitmap(getResources(), R.drawable.wall, surfaceWidth, surfaceHeight);
			}
			drawBitmapToSurface();
		}
	}

}
