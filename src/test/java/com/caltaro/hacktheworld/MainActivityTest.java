/*
 * Drives the settings screen under Robolectric through the preferences file "HACKTHEWORLD", which
 * the tests write before start and read back through MainActivity's static getters. Most tests go
 * through startAfterFirstRun so the first-run info dialog stays away; the rest cover that dialog,
 * the camera permission flow, the rating dialog shown on return from the camera, and store links
 * checked against GameLinks.
 */
package com.caltaro.hacktheworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.caltaro.hacktheworld.promo.GameLinks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	private SharedPreferences settings() {
		// The file name and keys such as "LETTERS_MODE" must match what MainActivity reads, or the
		// stored values go unseen.
		return app.getSharedPreferences("HACKTHEWORLD", Context.MODE_PRIVATE);
	}

	/** Starts the settings screen after the first run, so the info dialog stays away. */
	private ActivityController<MainActivity> startAfterFirstRun() {
		// Recording the first run before building is what keeps the info dialog from showing;
		// idling then runs anything setup posted to the main looper.
		MainActivity.markNotFirstTime(app);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	@Test
	public void settingsShowStoredValuesAndStoreEachChange() {
		// No bold value is stored, so the bold box starts unchecked; letters mode 0 leaves the
		// custom text field enabled.
		settings().edit().putInt("LETTERS_MODE", 0).putInt("TEXT_FACE", 2).putInt("TEXT_SIZE", 3)
				.putBoolean("TEXT_ITALIC", true).putString("CUSTOM_TEXT", "matrix").commit();
		MainActivity activity = startAfterFirstRun().get();

		Spinner mode = activity.findViewById(R.id.spinner_letters_mode);
		Spinner face = activity.findViewById(R.id.spinner_font_face);
		Spinner size = activity.findViewById(R.id.spinner_font_size);
		EditText text = activity.findViewById(R.id.et_customtext);
		CheckBox bold = activity.findViewById(R.id.cb_fontbold);
		CheckBox italic = activity.findViewById(R.id.cb_fontitalic);
		assertEquals(0, mode.getSelectedItemPosition());
		assertEquals(2, face.getSelectedItemPosition());
		assertEquals(3, size.getSelectedItemPosition());
		assertFalse(bold.isChecked());
		assertTrue(italic.isChecked());
		assertEquals("matrix", text.getText().toString());
		assertTrue(text.isEnabled());

		mode.setSelection(2);
		face.setSelection(1);
		size.setSelection(0);
		// Spinner selections reach their listeners through the main looper, so it is idled before
		// reading; checkbox changes are reported at once.
		shadowOf(Looper.getMainLooper()).idle();
		bold.setChecked(true);
		italic.setChecked(false);

		assertEquals(2, MainActivity.getLettersMode(app));
		assertEquals(1, MainActivity.getTextFace(app));
		assertEquals(0, MainActivity.getTextSize(app));
		assertTrue(MainActivity.isTextBold(app));
		assertFalse(MainActivity.isTextItalic(app));
		// Letters mode 2 disables the custom text field, unlike mode 0 above.
		assertFalse(text.isEnabled());
	}

	@Test
	public void infoDialogShowsOnFirstRunAndFromInfoButton() {
		// Nothing marks the first run here, so the info dialog shows at once.
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(info);
		assertEquals(app.getString(R.string.info), shadowOf(info).getMessage().toString());
		info.dismiss();
		ShadowAlertDialog.reset();

		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The first start recorded the first run, so a second start shows no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		second.onClickInfo(null);
		// The info button goes through showDialog with id 4.
		assertEquals(Integer.valueOf(4), shadowOf(second).getLastShownDialogId());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void startWithCameraPermissionStoresTextAndOpensCamera() {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		settings().edit().putInt("LETTERS_MODE", 0).commit();
		MainActivity activity = startAfterFirstRun().get();
		((EditText) activity.findViewById(R.id.et_customtext)).setText("hello");

		// With the camera permission already granted, the press stores the typed text and starts
		// CameraActivity without asking.
		activity.onClick_Start(null);

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("hello", MainActivity.getCustomText(app));
	}

	@Test
	public void deniedCameraPermissionOffersToAskAgain() {
		MainActivity activity = startAfterFirstRun().get();

		// Without the permission, the press requests CAMERA with code 10001 instead of starting
		// the camera.
		activity.onClick_Start(null);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
		assertEquals(10001, request.requestCode);

		activity.onRequestPermissionsResult(10001, new String[] {Manifest.permission.CAMERA},
				new int[] {PackageManager.PERMISSION_DENIED});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.permission_msg), shadowOf(dialog).getMessage().toString());

		// The positive button repeats the request as a new request object with the same code.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
		assertEquals(10001, shadowOf(activity).getLastRequestedPermission().requestCode);
	}

	@Test
	public void returnFromCameraAsksForRatingAndOpensStorePage() {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		ActivityController<MainActivity> controller = startAfterFirstRun();
		MainActivity activity = controller.get();
		activity.onClick_Start(null);
		shadowOf(activity).getNextStartedActivity();
		// Coming back from the camera shows the rating dialog, id 1.
		controller.pause().stop().restart().start().resume();

		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(rate);
		assertEquals(Integer.valueOf(1), shadowOf(activity).getLastShownDialogId());
		rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Accepting marks the app rated and opens this app's market page.
		assertTrue(MainActivity.isRated(app));
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.caltaro.hacktheworld", store.getDataString());

		// Where no store app answers the market link, the web page opens instead.
		shadowOf(app).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(GameLinks.getWebLink(418)));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "org.example.browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
		// The same rating button is pressed again, now taking the web fallback.
		rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void otherGameTileOpensItsStorePage() {
		MainActivity activity = startAfterFirstRun().get();

		activity.findViewById(R.id.iv_othergames3).performClick();

		// The tile is expected to open the store link of game 3.
		assertEquals(GameLinks.getStoreLink(3), shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
