/*
 * Settings screen that keeps the text display options in shared preferences and launches the
 * camera screen. onCreate loads each stored value into its spinner, text field or checkbox, and
 * each change is written straight back. The static getters let other code read the same values
 * through any Context. Start asks for the camera permission on Android 6 and later, saves the
 * typed text, sets cameraLaunched and opens CameraActivity. A resume after that launch may show
 * the rating dialog; any other resume shows the info dialog once on first run. Dialogs are built
 * in onCreateDialog by numeric id.
 */
package com.caltaro.hacktheworld;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Spinner;

import com.caltaro.hacktheworld.promo.GameLinks;
import com.caltaro.hacktheworld.promo.StoreLinker;

public class MainActivity extends Activity {

	/**
	 * The activity itself, used as the Context inside the rating dialog's click listener.
	 */
	Context appContext;
	private Spinner letterModeSpinner;
	private Spinner fontFaceSpinner;
	private Spinner fontSizeSpinner;
	private EditText customTextInput;

	private StoreLinker storeLinker;
	/**
	 * Starts at zero, so the first rating check in this instance passes the five-minute gap; it is
	 * not persisted, so it resets when the activity is recreated.
	 */
	private long lastDialogTime = 0;
	private boolean resumed = false;
	
	/**
	 * Set by startCamera and cleared by the next onResume, so the rating check runs once per
	 * camera launch.
	 */
	boolean cameraLaunched = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		appContext = this;
		
		storeLinker = StoreLinker.getInstance(this);

		int mode = getLettersMode(this);
		customTextInput = (EditText) findViewById(R.id.et_customtext);
		customTextInput.setText(getCustomText(this));
		// Custom text is editable only in mode 0; the stored mode defaults to 1, so the field
		// starts disabled on a fresh install.
		customTextInput.setEnabled(mode == 0);

		letterModeSpinner = (Spinner) findViewById(R.id.spinner_letters_mode);
		ArrayAdapter<CharSequence> modeAdapter = ArrayAdapter.createFromResource(this, R.array.letters_mode, R.layout.spinner_item);
		modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		letterModeSpinner.setAdapter(modeAdapter);
		letterModeSpinner.setSelection(mode);

		letterModeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				saveLettersMode(position);
				// Keeps the field's enabled state in step with the mode, using the same rule as
				// onCreate.
				customTextInput.setEnabled(position == 0);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		fontFaceSpinner = (Spinner) findViewById(R.id.spinner_font_face);
		ArrayAdapter<CharSequence> fontAdapter = ArrayAdapter.createFromResource(this, R.array.font_face, R.layout.spinner_item);
		fontAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fontFaceSpinner.setAdapter(fontAdapter);
		fontFaceSpinner.setSelection(getTextFace(this));
		fontFaceSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				saveTextFace(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		fontSizeSpinner = (Spinner) findViewById(R.id.spinner_font_size);
		ArrayAdapter<CharSequence> sizeAdapter = ArrayAdapter.createFromResource(this, R.array.font_size, R.layout.spinner_item);
		sizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fontSizeSpinner.setAdapter(sizeAdapter);
		fontSizeSpinner.setSelection(getTextSize(this));
		fontSizeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				saveTextSize(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		CheckBox boldCheckBox = (CheckBox) findViewById(R.id.cb_fontbold);
		boldCheckBox.setChecked(isTextBold(this));
		boldCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				saveTextBold(isChecked);
			}
		});
		CheckBox italicCheckBox = (CheckBox) findViewById(R.id.cb_fontitalic);
		italicCheckBox.setChecked(isTextItalic(this));
		italicCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				saveTextItalic(isChecked);
			}
		});
		
		GameLinks.setupOtherGames(this, new int[] {R.id.iv_othergames1, R.id.iv_othergames2, R.id.iv_othergames3, R.id.iv_othergames4, R.id.iv_othergames5, R.id.iv_othergames6});

	}

	@Override
	protected void onResume() {
		super.onResume();

		resumed = true;

		GameLinks.refreshOtherGames(this);

		// The flag is cleared first, so a later resume without a new launch goes to the first-run
		// branch instead.
		if (cameraLaunched) {
			cameraLaunched = false;
			if (!isRated(this)) {
				// 300000 ms is five minutes between rating prompts.
				if ((System.currentTimeMillis() - lastDialogTime) > 300000) {
					lastDialogTime = System.currentTimeMillis();
					showDialog(1);
				}
			}
		} else {
			// Only reachable when not returning from the camera; markNotFirstTime makes the info
			// dialog show on a single resume.
			if (isFirstTime(this)) {
				showDialog(4);
				markNotFirstTime(this);
			}
		}

	}

	@Override
	public void onPause() {
		resumed = false;
		super.onPause();
	}

	public void onClick_Start(View v) {
		// Android 6 (M) grants the camera permission at runtime; earlier versions grant it at
		// install.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			requestCameraPermission();
		} else {
			startCamera();
		}
	}
	
	private void requestCameraPermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			startCamera();
		} else {
			// This request code must match the case in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, 10001);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 10001:
			// An empty result array is treated as a denial and shows dialog 3, whose positive
			// button asks again.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startCamera();
			} else {
				showDialog(3);
			}
			break;
		}
	}

	private void startCamera() {
		// Set before the launch so onResume can tell it is returning from the camera; the text is
		// saved so the stored value matches the field when the camera screen starts.
		cameraLaunched = true;
		saveCustomText(customTextInput.getText().toString());
		startActivity(new Intent(this, CameraActivity.class));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id) {
		case 1:
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.rate_layout, null);
			builder.setTitle(R.string.app_name);
			builder.setIcon(R.mipmap.ic_launcher_round);
			builder.setView(view);
			builder.setPositiveButton(R.string.rate_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					// Marks the app as rated before opening the store, so onResume stops offering
					// the prompt.
					setRated(appContext);
					storeLinker.openStore(MainActivity.this, GameLinks.getStoreLink(418), GameLinks.getWebLink(418));
				}
			});
			// Cancelling leaves the rated flag unset, so the prompt can come back after a later
			// camera launch.
			builder.setNegativeButton(R.string.rate_cancel, null);
			return builder.create();
		case 3:
			builder.setTitle(R.string.permission_title);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.permission_msg);
			builder.setPositiveButton(R.string.permission_again, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					requestCameraPermission();
				}
			});
			builder.setNegativeButton(R.string.permission_cancel, null);
			return builder.create();
		case 4:
			builder.setTitle(R.string.app_name);
			builder.setIcon(R.mipmap.ic_launcher_round);
			builder.setMessage(R.string.info);
			builder.setPositiveButton(R.string.ok, null);
			return builder.create();
		}
		return null;
	}

	public void onClickInfo(View v) {
		showDialog(4);
	}

	/**
	 * Each setting is written with commit, which saves synchronously before returning; the getters
	 * read the same key in the same "HACKTHEWORLD" file.
	 */
	private void saveLettersMode(int value) {
		SharedPreferences prefs = getSharedPreferences("HACKTHEWORLD", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("LETTERS_MODE", value);
		ed.commit();
	}

	public static final int getLettersMode(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("HACKTHEWORLD", Context.MODE_PRIVATE);
		// Defaults to mode 1 when nothing is stored.
		return prefs.getInt("LETTERS_MODE", 1);
	}

	private void saveTextFace(int value) {
		SharedPreferences prefs = getSharedPreferences("HACKTHEWORLD", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("TEXT_FACE", value);
		ed.commit();
	}

	public static final int getTextFace(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("HACKTHEWORLD", Context.MODE_PRIVATE);
		return prefs.getInt("TEXT_FACE", 0);
	}

	private void saveTextSize(int value) {
		SharedPreferences prefs = getSharedPreferences("HACKTHEWORLD", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("TEXT_SIZE", value);
		ed.commit();
	}

	public static final int getTextSize(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("HACKTHEWORLD", Context.MODE_PRIVATE);
		return prefs.getInt("TEXT_SIZE", 0);
	}

	private void saveTextBold(boolean value) {
		SharedPreferences prefs = getSharedPreferences("HACKTHEWORLD", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("TEXT_BOLD", value);
		ed.commit();
	}

	public static final boolean isTextBold(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("HACKTHEWORLD", Context.MODE_PRIVATE);
		return prefs.getBoolean("TEXT_BOLD", false);
	}

	private void saveTextItalic(boolean value) {
		SharedPreferences prefs = getSharedPreferences("HACKTHEWORLD", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("TEXT_ITALIC", value);
		ed.commit();
	}

	public static final boolean isTextItalic(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("HACKTHEWORLD", Context.MODE_PRIVATE);
		return prefs.getBoolean("TEXT_ITALIC", false);
	}

	private void saveCustomText(String value) {
		SharedPreferences prefs = getSharedPreferences("HACKTHEWORLD", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("CUSTOM_TEXT", value);
		ed.commit();
	}

	public static final String getCustomText(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("HACKTHEWORLD", Context.MODE_PRIVATE);
		// Falls back to the app name until custom text is saved.
		return prefs.getString("CUSTOM_TEXT", context.getResources().getString(R.string.app_name));
	}

	public static void setRated(Context context) {
		// The rating and first-run flags live in a separate "RATED_SHARE" file from the display
		// settings.
		SharedPreferences prefs = context.getSharedPreferences("RATED_SHARE", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("RATEDED", true);
		ed.commit();
	}

	public static boolean isRated(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("RATED_SHARE", Context.MODE_PRIVATE);
		return prefs.getBoolean("RATEDED", false);
	}

	public static void markNotFirstTime(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("RATED_SHARE", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("HackeTheWorld.firstTime", false);
		ed.commit();
	}

	public static boolean isFirstTime(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("RATED_SHARE", Context.MODE_PRIVATE);
		// Stays true until markNotFirstTime stores false.
		return prefs.getBoolean("HackeTheWorld.firstTime", true);
	}

}
