/*
 * Stand-in for the maker's cross-promotion of its other games. Their catalogue and icons are not
 * part of this project, so each of the six tiles gets a placeholder entry and a solid colour.
 */
package com.caltaro.hacktheworld.promo;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;

public class GameLinks {

	/** Game ids and their packages: 418 is this app, 1 to 6 are the tiles' placeholders. */
	private static final int[] GAME_IDS = {418, 1, 2, 3, 4, 5, 6};
	private static final String[] PACKAGES = {"com.caltaro.hacktheworld", "com.caltaro.placeholder1",
			"com.caltaro.placeholder2", "com.caltaro.placeholder3", "com.caltaro.placeholder4",
			"com.caltaro.placeholder5", "com.caltaro.placeholder6"};
	private static final int[] COLORS = {0xFFE53935, 0xFF1E88E5, 0xFF43A047, 0xFFFDD835, 0xFF8E24AA, 0xFFFB8C00};

	private static int[] tileIds = new int[0];

	private static String getPackage(int gameId) {
		for (int i = 0; i < GAME_IDS.length; i++) {
			if (GAME_IDS[i] == gameId) {
				return PACKAGES[i];
			}
		}
		throw new IllegalArgumentException("Unknown game " + gameId);
	}

	public static String getStoreLink(int gameId) {
		return "market://details?id=" + getPackage(gameId);
	}

	public static String getWebLink(int gameId) {
		return "https://play.google.com/store/apps/details?id=" + getPackage(gameId);
	}

	/** The tile at index i shows game i + 1. */
	public static void setupOtherGames(final Activity activity, int[] viewIds) {
		tileIds = viewIds;
		for (int i = 0; i < viewIds.length; i++) {
			final int gameId = i + 1;
			ImageView tile = (ImageView) activity.findViewById(viewIds[i]);
			tile.setImageDrawable(new android.graphics.drawable.ColorDrawable(COLORS[i % COLORS.length]));
			tile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					StoreLinker.getInstance(activity).openStore(activity, getStoreLink(gameId), getWebLink(gameId));
				}
			});
		}
	}

	/** Hides the tile of a game that is installed by now and shows the others. */
	public static void refreshOtherGames(Activity activity) {
		PackageManager pm = activity.getPackageManager();
		for (int i = 0; i < tileIds.length; i++) {
			View tile = activity.findViewById(tileIds[i]);
			boolean installed;
			try {
				pm.getPackageInfo(getPackage(i + 1), 0);
				installed = true;
			} catch (PackageManager.NameNotFoundException e) {
				installed = false;
			}
			tile.setVisibility(installed ? View.GONE : View.VISIBLE);
		}
	}
}
