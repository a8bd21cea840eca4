/*
 * Sizes an image resource by decoding its bounds alone, then decoding a power-of-two subsample and
 * scaling that bitmap to the exact target.
 */
package com.caltaro.hacktheworld;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes an image resource at no more memory than the requested size needs.
 */
public class BitmapLoader {

	/**
	 * Reads the bounds first, decodes subsampled by the largest power of two that keeps the image
	 * at least width x height, then scales it to exactly width x height.
	 */
	public static Bitmap loadScaledBitmap(Resources res, int resId, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);

		int sampleSize = 1;
		// For a 2000x1000 image asked at 300x200, halving passes at 2 and 4 and stops at 8 (250 <
		// 300), so a sample of 4 decodes about 500x250.
		while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap sampled = BitmapFactory.decodeResource(res, resId, options);
		return Bitmap.createScaledBitmap(sampled, width, height, true);
	}
}
