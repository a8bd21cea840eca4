/*
 * Starts a view intent for the store link and, only when no activity answers it, a second view
 * intent for the web link; callers share one lazily created instance.
 */
package com.caltaro.hacktheworld.promo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a store page, in the store app where one answers the link and on the web otherwise.
 */
public class StoreLinker {

	private static StoreLinker instance;

	public static synchronized StoreLinker getInstance(Context context) {
		if (instance == null) {
			instance = new StoreLinker();
		}
		return instance;
	}

	public void openStore(Activity activity, String storeLink, String webLink) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink)));
		} catch (ActivityNotFoundException e) {
			// An ActivityNotFoundException from this second launch is not caught and reaches the
			// caller.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webLink)));
		}
	}
}
