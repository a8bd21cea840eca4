/*
 * Builds the wallpaper service, takes its engine and reports a 200x120 surface followed by
 * visibility, then reads the engine's private wallpaperBitmap by name to check it was scaled to
 * exactly the surface size and that its centre pixel equals a fixed ARGB value.
 */
package com.caltaro.hacktheworld;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraWallpaperServiceTest {

	@Test
	public void engineLoadsTheWallScaledToTheSurfaceAndDrawsIt() {
		WallpaperService.Engine engine = Robolectric.buildService(CameraWallpaperService.class).create().get().onCreateEngine();

		engine.onSurfaceChanged(engine.getSurfaceHolder(), 1, 200, 120);
		engine.onVisibilityChanged(true);

		Bitmap wall = ReflectionHelpers.getField(engine, "wallpaperBitmap");
		assertEquals(200, wall.getWidth());
		assertEquals(120, wall.getHeight());
		assertEquals(0xFF203090, wall.getPixel(100, 60));
	}
}
