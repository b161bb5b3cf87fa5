/*
 * Edits the default settings for new tasks: title and body, a time given as a clock time or as a
 * delay, the reminder kind, the sound, ring duration, vibration, snooze, repeat, volume and
 * several flags. onCreate loads each value through PreferenceStore, styles the views and attaches
 * listeners. Most listeners store their change at once, while title, body and time are stored by
 * saveTaskFields on back. Shared fields (timeMode, timeFormat24, hourValue, minuteValue,
 * currentAmPm) tie the picker, dialog, voice and save paths together. Pickers and speech input
 * return through onActivityResult by request code, and integer flags stop any one kind of dialog
 * from opening twice.
 */
package com.evribex.tasksfreemillenium;

import android.Manifest;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.play.core.splitcompat.SplitCompat;
import com.evribex.tasksfreemillenium.helper.ShortDateFieldWatcher;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Every view is kept in a field so that the listener helpers can reach it. The fields are filled
 * by initializeFields and onCreate, so no helper that touches a view may run before those two have
 * finished.
 */
public class TaskDefaultProfile extends AppCompatActivity {

	private EditText titleEdit, bodyEdit;
	/**
	 * Reassigned each time showCustomTimePicker inflates a dialog, so updateTimeFromInput,
	 * onNextField and onPrevField work on the pair from the most recent dialog. showQuickTimerPick
	 * declares locals with the same names that shadow these fields.
	 */
	private EditText hoursEdit, minutesEdit;

	/**
	 * AM/PM toggle inside the custom time dialog, separate from amPmText on the main screen.
	 * updateTimeFromInput copies its label across when the dialog's time is applied.
	 */
	private TextView timeAmPmText;
	/**
	 * The main-screen time display. Its text is treated as the current value: showTimePicker,
	 * showCustomTimePicker, toggleTimeMode and saveTaskFields all parse the hour and minute back
	 * out of these views.
	 */
	private TextView alarmHourText, alarmMinuteText, amPmText, timeSeparatorText, alarmAtOrInBtn;
	private TextView ringHourText, ringHourLabel, ringMinuteText, ringMinuteLabel, ringSecondText,
			ringSecondLabel;
	private TextView snoozeHourLabel, snoozeMinuteLabel, snoozeHourText, snoozeMinuteText;
	private TextView vibrDurationText;

	private TextView ringDurationText, snoozeDurationText, alarmVolumeText, spaceTimeText,
			spaceRemindText, titleDateText, configTitle, volumeText;

	private LinearLayout ringDurationLayout, timeLayout, snoozeLayout, vibrLayout, volumeLayout,
			notifOptionsLayout, ringtoneOptionsLayout, alarmNotifLayout;

	private CheckedTextView volumeUpCheck, soundCheck, vibrateCheck, forceSoundCheck, ringtoneCheck,
			readTaskCheck, autoDeleteCheck;

	private RadioButton notifRadio, alarmRadio, noteRadio;

	private ImageView voiceAlarmBtn, speechBtn, copyTextBtn, alarmDurationHelpBtn, forceSndHelpBtn;
	private TextView ringtoneText;
	private TextView volumeField;

	private Spinner vibrDurationSpinner, repeatNumberSpinner, repeatSpinner;
	/**
	 * ringDurationPos holds a total in milliseconds, as computed by setRingDuration and read by
	 * showDuration. vibrDurationPos is a position in the vibration-duration spinner.
	 */
	private int ringDurationPos, vibrDurationPos;
	/**
	 * The snooze length shown on screen; saveSnoozeValues never leaves both at zero.
	 */
	private int snoozeHour, snoozeMinute;
	/**
	 * Written as 0 or 1 by toggleRingtoneMode, as 1 after a system ringtone pick and as 2 after a
	 * music pick. onCreate treats only 1 as ringtone mode.
	 */
	private int ringtoneType = 0;
	/**
	 * ringtonePath may hold a content URI string or one of the plain strings "0", "1" and "2" that
	 * launchSoundPicker checks. ringtoneUri is set only by the system ringtone picker result, so
	 * it is null after every restart.
	 */
	private String ringtonePath = null, ringtoneTitle = null, ringtoneUri = null;


	/**
	 * hourValue and minuteValue are the time strings behind the display; alarmVolumeValue is the
	 * bare percentage number without the " %" suffix.
	 */
	private String hourValue, minuteValue, currentAmPm, alarmVolumeValue;

	private String inTimeLabel, atTimeLabel, amLabel, pmLabel, okLabel, abortLabel, noSupportMsg;

	private String speakWarning;

	private String helpSndText, forceSndHelpText, forceSndHelpText2;

	private String[] fontNames, alarmDurations;

	private String selectMusicText, selectRingtoneText;

	private WallpaperManager wallpaperManager;
	private Typeface textTypeface;
	private float textSize, titleSize;
	private ColorStateList tintList = null;
	/**
	 * timeFormat24 selects 24-hour display. useRingtone mirrors the ringtone check box, which
	 * chooses between the system ringtone list and music.
	 */
	private boolean buttonsBgEnabled, timePickerEnabled, useRingtone, timeFormat24;

	/**
	 * A btnTextColorIdx above 0 turns on the button colour filters; btnColor, titlesColor and
	 * textColor are resolved colour ints, not indexes.
	 */
	private int btnTextColorIdx, btnColor, titlesColor, textColor;
	/**
	 * repeatNumberPos is set to -1 once the repeat spinner listener has reapplied the stored
	 * count. timeMode is 1 for a clock time and 0 for a delay.
	 */
	private int repeatNumberPos, repeatType, timeMode;
	/**
	 * Each flag is 1 while its dialog is up and is reset by that dialog's button or cancel
	 * handler. quickDialogOpen is shared by the quick timer and the sound help dialog, so only one
	 * of the two can be open at a time.
	 */
	private int quickDialogOpen = 0, timePickerOpen = 0, volumeDialogOpen = 0, helpDialogOpen = 0;
	/**
	 * Background drawable for every dialog built here, taken from BackgroundColor2 at the same
	 * index as the screen background.
	 */
	private int dialogBgRes;

	/**
	 * The custom time dialog, kept so that dismissTimeDialog can close it after a value is
	 * applied.
	 */
	private AlertDialog timeDialog;
	private LinearLayout helpLayout;
	private TextView helpTitle;
	private View helpView, volumeView;

	/**
	 * With activate true, the platform TimePickerDialog is used. Otherwise the custom dialog
	 * opens, but only when none is already showing.
	 */
	private void showTimePicker(boolean activate) {
		if (activate) {
			boolean is24h = timeFormat24;
			// A delay is always picked on a 24-hour clock, even when the user prefers 12-hour
			// display, so hour values from 0 to 23 come straight through.
			if (!timeFormat24 && timeMode == 0)
				is24h = true;

			// The starting 0:05 is replaced by updateTime below with the time parsed from the
			// display.
			TimePickerDialog tPicker = new TimePickerDialog(
					this,
					(view, hourOfDay, minute) -> onTimeSet(view, hourOfDay, minute),
					0,
					5,
					is24h);

			String hourText = alarmHourText.getText().toString();
			int alarmHour = Integer.parseInt(hourText);

			String minuteStr;
			// Keeps only the first two characters of the minute text. Text shorter than two
			// characters makes substring throw, and then the whole text is used, e.g. "5" is
			// parsed as 5.
			try {
				minuteStr = alarmMinuteText.getText().toString().substring(0, 2);
			} catch (Exception e) {
				minuteStr = alarmMinuteText.getText().toString();
			}
			int alarmMinute = Integer.parseInt(minuteStr);

			// Converts the 12-hour display back to 24 hours for the picker: "3" with PM gives 15,
			// "12" with AM gives 0, and "12" with PM stays 12.
			if (!timeFormat24 && timeMode == 1) {
				currentAmPm = amPmText.getText().toString();
				if (currentAmPm.equals(pmLabel)) {
					if (alarmHour != 12)
						alarmHour = alarmHour + 12;
				} else if (alarmHour == 12) {
					alarmHour = 0;
				}
			}

			try {
				tPicker.updateTime(alarmHour, alarmMinute);
			} catch (Exception ignored) {
			}
			try {
				tPicker.show();
			} catch (Exception ignored) {
			}

		} else if (timePickerOpen == 0)
			showCustomTimePicker();
	}

	private void toggleRingtoneMode(View view) {
		// The check box is read before updateRingtoneCheck rewrites it, so the mode flips: if it
		// was checked, useRingtone becomes false.
		useRingtone = !ringtoneCheck.isChecked();
		updateRingtoneCheck();
		ringtoneType = useRingtone ? 1 : 0;
		PreferenceStore.putInt2(getApplicationContext(), "TaskRingType", ringtoneType);
	}

	private boolean onEnterKeyPressed(View v, int keyCode, KeyEvent event) {
		// Acts only on ACTION_DOWN, so one Enter press applies the time once instead of again on
		// key up. Other keys return false and reach the field as normal.
		if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
			updateTimeFromInput();
			return true;
		} else
			return false;
	}

	/**
	 * Splits a millisecond total into two-digit hours, minutes and seconds, e.g. 300000 ms gives
	 * 300 s, shown as 00 05 00. Hours are not wrapped at 24, and values of 100 or more simply
	 * print wider.
	 */
	private void showDuration(int timeInMilliSec) {
		int div = 1000;
		String hour, minute, second;

		int seconds = timeInMilliSec / div;
		int hr = seconds / 3600;
		int min = (seconds % 3600) / 60;
		int scd = seconds % 60;
		hour = String.format(Locale.US, "%02d", hr);
		minute = String.format(Locale.US, "%02d", min);
		second = String.format(Locale.US, "%02d", scd);
		ringHourText.setText(hour);
		ringMinuteText.setText(minute);
		ringSecondText.setText(second);
	}

	/**
	 * The inverse of showDuration: it shows the three parts and stores their sum in milliseconds,
	 * e.g. 1 h 2 min 3 s gives 3723 s, stored as 3723000.
	 */
	private void setRingDuration(int hour, int mins, int sec) {
		int div = 1000;
		String hourStr, minuteStr, secondStr;

		hourStr = String.format(Locale.US, "%02d", hour);
		minuteStr = String.format(Locale.US, "%02d", mins);
		secondStr = String.format(Locale.US, "%02d", sec);
		hour *= 3600;
		mins *= 60;
		int divTotal = hour + mins + sec;
		divTotal *= div;
		ringDurationPos = divTotal;
		PreferenceStore.putInt2(getApplicationContext(), "TaskRingDurationPosition", ringDurationPos);

		ringHourText.setText(hourStr);
		ringMinuteText.setText(minuteStr);
		ringSecondText.setText(secondStr);
	}

	/**
	 * Long-click handler for the sound text. Every path returns true, which consumes the long
	 * click so the plain click handler does not also fire.
	 */
	private boolean pickRingtone(View view) {
		boolean coeff = ensurePermission(Manifest.permission.READ_EXTERNAL_STORAGE);
		// When the storage permission is missing, it is only requested here. A grant in
		// onRequestPermissionsResult then opens launchSoundPicker, not the system picker below.
		if (!coeff)
			return true;

		String uriStr;
		useRingtone = ringtoneCheck.isChecked();
		if (useRingtone) {
			try {
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				// TYPE_RINGTONE and TYPE_ALARM are bit flags, so their sum asks the picker to list
				// both ringtones and alarm sounds.
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
						(RingtoneManager.TYPE_RINGTONE + RingtoneManager.TYPE_ALARM));

				// Preselects the last ringtone chosen through this picker, or nothing when
				// ringtoneUri is still null.
				uriStr = ringtoneUri;
				Uri uri = null;
				if (uriStr != null)
					uri = Uri.parse(uriStr);

				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);

				startActivityForResult(intent, 185);
				return true;

			} catch (ActivityNotFoundException e) {
				Toast.makeText(getApplicationContext(), "No Ringtone Picker found! Please"
						+ " upgrade your system or install one.", Toast.LENGTH_LONG).show();
				return true;
			}

		} else {
			int cod = 581;
			try {
				Intent soundintent = new Intent();
				soundintent.setAction(Intent.ACTION_PICK);
				soundintent.setDataAndType(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/audio");
				Intent chooser = Intent.createChooser(soundintent, "Ringtone");
				startActivityForResult(chooser, cod);
			} catch (ActivityNotFoundException e) {
				try {
					Intent soundintent = new Intent();
					soundintent.setAction(Intent.ACTION_GET_CONTENT);
					soundintent.setType("audio/*");
					Intent chooser = Intent.createChooser(soundintent, "Music");
					startActivityForResult(chooser, cod);
				} catch (ActivityNotFoundException f) {
					Toast.makeText(getApplicationContext(), "No Music Picker found! Please"
							+ " upgrade your system.", Toast.LENGTH_LONG).show();
				}
			}
			return true;
		}
	}

	// moves to the minutes field, or applies the time when already there
	private void onNextField(View keyBtn) {
		if (!minutesEdit.isFocused())
			minutesEdit.requestFocus();
		else
			updateTimeFromInput();
	}

	/**
	 * The index selects an entry in the ButtonsBgd array, falling back to buttons_click when the
	 * entry has no resource. Each TypedArray is recycled right after it is read, as the resource
	 * API requires.
	 */
	private void applyButtonBackground(int index) {
		if (buttonsBgEnabled) {
			int bgRes;
			TypedArray taButton = getResources().obtainTypedArray(R.array.ButtonsBgd);
			bgRes = taButton.getResourceId(index, R.drawable.buttons_click);
			taButton.recycle();
			ringDurationLayout.setBackgroundResource(bgRes);
			vibrDurationSpinner.setBackgroundResource(bgRes);
			ringtoneText.setBackgroundResource(bgRes);
			timeLayout.setBackgroundResource(bgRes);
			alarmAtOrInBtn.setBackgroundResource(bgRes);
			volumeText.setBackgroundResource(bgRes);
			snoozeLayout.setBackgroundResource(bgRes);
			repeatSpinner.setBackgroundResource(bgRes);
			repeatNumberSpinner.setBackgroundResource(bgRes);
			// The title and body containers are looked up by id here; any failure while styling
			// them or clearing their padding is swallowed so the rest of the styling still runs.
			try {
				RelativeLayout layoutTitle = findViewById(R.id.TaskTitleTxtLay);
				RelativeLayout layoutBody = findViewById(R.id.TaskBodyTxtLay);
				layoutTitle.setBackgroundResource(bgRes);
				layoutBody.setBackgroundResource(bgRes);
				layoutTitle.setPadding(0, 0, 0, 0);
				layoutBody.setPadding(0, 0, 0, 0);
				repeatSpinner.setPadding(0, 0, 0, 0);
				repeatNumberSpinner.setPadding(0, 0, 0, 0);
				vibrDurationSpinner.setPadding(0, 0, 0, 0);
			} catch (Exception ignored) {
			}
			// Round icon buttons take their drawable from a parallel array with the same index,
			// falling back to circular_click.
			TypedArray taCircularBtn = getResources().obtainTypedArray(R.array.CircularButtonsBgd);
			bgRes = taCircularBtn.getResourceId(index, R.drawable.circular_click);
			taCircularBtn.recycle();
			speechBtn.setBackgroundResource(bgRes);
			copyTextBtn.setBackgroundResource(bgRes);
			voiceAlarmBtn.setBackgroundResource(bgRes);
		}
	}

	private void setHelpIconsVisible(boolean activate) {
		// GONE, not INVISIBLE, so the hidden icons give their space back to the layout.
		int vis = activate ? View.VISIBLE : View.GONE;
		alarmDurationHelpBtn.setVisibility(vis);
		forceSndHelpBtn.setVisibility(vis);
	}

	/**
	 * Plain-click handler: it opens the in-app SoundPickerActivity only when the permission is
	 * already held; otherwise the grant callback opens it later.
	 */
	private void chooseSound(View view) {
		boolean ret = ensurePermission(Manifest.permission.READ_EXTERNAL_STORAGE);
		if (ret)
			launchSoundPicker();
	}

	private void onPrevField(View keyBtn) {
		// Only moves back from minutes to hours; when hours already has focus nothing happens.
		if (minutesEdit.isFocused())
			hoursEdit.requestFocus();
	}

	/**
	 * Shows a title and body of help text in a full-width dialog. helpDialogOpen stops a second
	 * copy and is cleared by both the OK button and cancel.
	 */
	private void showHelpDialog(String title, String txtHelp) {
		if (helpDialogOpen == 0) {
			helpDialogOpen = 1;
			AlertDialog helpDialog;
			View helpViewDialog = LayoutInflater.from(TaskDefaultProfile.this)
					.inflate(R.layout.params_help_dialogs, null);
			// These locals shadow the fields of the same names, so this dialog leaves the fields
			// used by showTaskSoundHelp unchanged.
			LinearLayout helpLayout = helpViewDialog.findViewById(R.id.ParamsMainLayoutHelp);
			helpLayout.setBackgroundResource(dialogBgRes);
			TextView helpTitle = helpViewDialog.findViewById(R.id.ParamsHelpTitle);
			TextView helpTitle2 = helpViewDialog.findViewById(R.id.ParamsHelpTitle2);
			helpTitle.setText(title);
			helpTitle2.setText(txtHelp);
			helpTitle.setTextColor(titlesColor);
			helpTitle2.setTextColor(titlesColor);
			helpTitle.setTypeface(textTypeface);
			helpTitle2.setTypeface(textTypeface);
			helpTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			helpTitle2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

			AlertDialog.Builder builderHelp =
					new AlertDialog.Builder(TaskDefaultProfile.this);
			builderHelp.setView(helpViewDialog);
			builderHelp.setTitle(getString(R.string.Help));
			builderHelp.setNegativeButton(okLabel,
					(dialog, which) -> onHelpNegative(dialog, which));

			builderHelp.setOnCancelListener(dialog -> onHelpCancel(dialog));

			helpDialog = builderHelp.create();
			helpDialog.show();
			// The window layout is set after show(), and it widens the dialog to the full screen
			// width; a failure keeps the default width.
			try {
				Objects.requireNonNull(helpDialog.getWindow()).setLayout(WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.WRAP_CONTENT);
			} catch (Exception ignored) {
			}
		}
	}


	private void showKeyboard(DialogInterface dialog) {
		try {
			InputMethodManager keyboard = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			// The flag 1 is InputMethodManager.SHOW_IMPLICIT; the dialog's show listener calls
			// this so the keyboard opens for the hours field.
			keyboard.showSoftInput(hoursEdit, 1);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Accepts any text Integer.parseInt reads as zero or more, e.g. "07" and "0" give true, while
	 * "-3", "abc" and "" give false.
	 */
	private boolean isNonNegativeInt(String s) {
		boolean ret = false;
		try {
			int numb = Integer.parseInt(s);
			if (numb > -1)
				ret = true;
		} catch (NumberFormatException e) {
			ret = false;
		}
		return ret;
	}

	private void toggleVolumeUp(View view) {
		// A CheckedTextView does not toggle itself on click, so this handler and the other toggle
		// handlers flip the state by hand before storing it.
		boolean tst = volumeUpCheck.isChecked();
		if (tst) {
			volumeUpCheck.setChecked(false);
			tst = false;
		} else {
			volumeUpCheck.setChecked(true);
			tst = true;
		}
		PreferenceStore.putBoolean2(getApplicationContext(), "IncreasingVolume", tst);
	}

	private void onSaveClick(View keyBtn) {
		updateTimeFromInput();
	}

	private void onRingDurationClick(View view) {
		showQuickTimerPick(1);
	}

	/**
	 * Next button of the quick timer: hours move to minutes, minutes move to seconds, and seconds
	 * apply the values and close the dialog.
	 */
	private void onTimerNextClick(EditText hoursEdit, EditText minutesEdit,
								  EditText secondsEdit, int alarmDur, AlertDialog dialog, View the_id) {
		if (!secondsEdit.isFocused()) {
			if (hoursEdit.isFocused())
				minutesEdit.requestFocus();
			else
				secondsEdit.requestFocus();
		} else {
			applyTimerValues(hoursEdit, minutesEdit, secondsEdit,
					alarmDur);
			try {
				dialog.cancel();
			} catch (Exception ignored) {
			}
		}
	}

	private void onSnoozeClick(View view) {
		showQuickTimerPick(2);
	}

	private void onVolumeDialogCancel(DialogInterface dialog) {
		volumeDialogOpen = 0;
	}

	private void onTimerSaveClick(EditText hoursEdit, EditText minutesEdit,
								  EditText secondsEdit, int alarmDur, AlertDialog dialog, View the_id) {
		applyTimerValues(hoursEdit, minutesEdit, secondsEdit,
				alarmDur);
		try {
			dialog.cancel();
		} catch (Exception ignored) {
		}
	}

	private void onTimeDialogDismissed(DialogInterface dialog) {
		timePickerOpen = 0;
	}

	private boolean onTimerEnterKey(EditText hoursEdit, EditText minutesEdit,
									EditText secondsEdit, int alarmDur, AlertDialog dialog, View v, int keyCode,
									KeyEvent event) {
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
			// Clears the flag before cancel; the cancel listener clears it again and hides the
			// keyboard.
			quickDialogOpen = 0;
			applyTimerValues(hoursEdit, minutesEdit, secondsEdit,
					alarmDur);
			try {
				dialog.cancel();
			} catch (Exception ignored) {
			}
			return true;
		} else
			return false;
	}

	/**
	 * Undoes the ALWAYS_VISIBLE soft-input mode set when the quick timer opened, so the keyboard
	 * does not stay up on the main screen.
	 */
	private void onTimerDialogCancel(DialogInterface dialog) {
		quickDialogOpen = 0;
		try {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Uses the field copies of the help views and the shared quickDialogOpen flag, which the OK
	 * button and cancel both clear.
	 */
	private void showTaskSoundHelp(View view) {
		if (quickDialogOpen == 0) {
			quickDialogOpen = 1;
			AlertDialog taskSoundHelpDialog;
			helpView = LayoutInflater.from(TaskDefaultProfile.this)
					.inflate(R.layout.params_help_dialogs, null);
			helpLayout = helpView.findViewById(R.id.ParamsMainLayoutHelp);
			helpLayout.setBackgroundResource(dialogBgRes);
			helpTitle = helpView.findViewById(R.id.ParamsHelpTitle);
			helpSndText = getString(R.string.HelpTaskSnd);
			helpTitle.setText(helpSndText);
			helpTitle.setTextColor(titlesColor);
			helpTitle.setTypeface(textTypeface);
			helpTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

			AlertDialog.Builder builderHelpTaskSound =
					new AlertDialog.Builder(TaskDefaultProfile.this);
			builderHelpTaskSound.setView(helpView);
			builderHelpTaskSound.setTitle(getString(R.string.Help));
			builderHelpTaskSound
					.setNegativeButton(okLabel,
							(dialog, which) -> onSoundHelpNegative(dialog, which));

			builderHelpTaskSound.setOnCancelListener(dialog -> onSoundHelpCancel(dialog));

			taskSoundHelpDialog = builderHelpTaskSound.create();
			taskSoundHelpDialog.show();
			try {
				Objects.requireNonNull(taskSoundHelpDialog.getWindow())
						.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
								WindowManager.LayoutParams.WRAP_CONTENT);
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Passes the current choice to SoundPickerActivity as an AlarmType code. In ringtone mode the
	 * path "0" gives 6, "1" gives 7, a path containing "/raw/ringtone_" gives 5, and anything else
	 * gives 0. In music mode the code is 1, or 8 when the path is "2". The result returns under
	 * request code 46767.
	 */
	private void launchSoundPicker() {
		useRingtone = ringtoneCheck.isChecked();
		String path = ringtonePath;
		int currentType = 0;
		if (useRingtone) {
			if (path != null) {
				if (path.equals("0"))
					currentType = 6;
				else if (path.equals("1"))
					currentType = 7;
				else
					currentType = path.contains("/raw/ringtone_") ? 5 : 0;

			}
		} else {
			currentType = 1;
			if (path != null && path.equals("2")) {
				currentType = 8;
			}
		}
		Intent intent = new Intent(getApplicationContext(), SoundPickerActivity.class);
		intent.putExtra("AlarmRingTitle", ringtoneTitle);
		intent.putExtra("AlarmRingPath", path);
		intent.putExtra("AlarmType", currentType);
		intent.putExtra("IsAlarmClock", 0);
		// CLEAR_TOP with SINGLE_TOP reuses an existing SoundPickerActivity on top of the stack
		// instead of stacking a second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, 46767);
	}

	private void updateTimeFromInput() {
		// Cleared here because dismiss() below does not fire the dialog's cancel listener, which
		// is the other place this flag is reset.
		timePickerOpen = 0;

		String hourStr = hoursEdit.getText().toString();
		String minuteStr = minutesEdit.getText().toString();

		int hr = Integer.parseInt(hourStr);
		int min = Integer.parseInt(minuteStr);

		// A delay of 0:00 becomes 0:01, so a relative time is never zero.
		if (hr == 0 && min == 0 && timeMode == 0)
			min++;

		// Only a 24-hour clock time is zero-padded, e.g. hour 7 shows as "07" there and as "7" in
		// every other case.
		String hourFormat = (timeFormat24 && timeMode == 1) ? "%02d" : "%d";
		hourStr = String.format(Locale.US, hourFormat, hr);
		minuteValue = String.format(Locale.US, "%02d", min);
		alarmHourText.setText(hourStr);
		// In 12-hour clock mode, the dialog's AM/PM label is copied to the main screen together
		// with the minutes.
		if (timeFormat24 || timeMode == 0)
			alarmMinuteText.setText(minuteValue);
		else {
			currentAmPm = timeAmPmText.getText().toString();
			alarmMinuteText.setText(minuteValue);
			amPmText.setText(currentAmPm);
		}

		dismissTimeDialog();
	}

	private void toggleForceSound(View view) {
		boolean tst = forceSoundCheck.isChecked();
		tst = !tst;
		forceSoundCheck.setChecked(tst);
		PreferenceStore.putBoolean2(getApplicationContext(), "TaskForceSound", tst);
	}

	private void updateRingtoneCheck() {
		try {

			// The check box state and its label both follow useRingtone, so the caller must set
			// that field first.
			String text = useRingtone ? selectRingtoneText : selectMusicText;
			ringtoneCheck.setChecked(useRingtone);
			ringtoneCheck.setText(text);

		} catch (Exception ignored) {
		}
	}

	private void showConfirmDialog(String str, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(TaskDefaultProfile.this);
		String activate = getString(R.string.Activate);
		builder.setMessage(str).setPositiveButton(activate, listener)
				.setNegativeButton(abortLabel, null);
		AlertDialog confirmPermissionDialog = builder.create();
		confirmPermissionDialog.show();
	}

	private void showForceSndHelp(View view) {
		forceSndHelpText = getString(R.string.ParamsTxtHelpTasksForceSnd);
		forceSndHelpText2 = getString(R.string.ParamsTxtHelpTasksForceSnd2);
		showHelpDialog(forceSndHelpText, forceSndHelpText2);
	}

	/**
	 * Builds the custom hour and minute dialog. The timePickerOpen flag set here is cleared by
	 * cancel or by updateTimeFromInput.
	 */
	private void showCustomTimePicker() {
		timePickerOpen = 1;
		LinearLayout timePickerLayout;
		ImageButton nxtBtn, prevBtn, saveBtn;
		View TimeView = LayoutInflater.from(TaskDefaultProfile.this)
				.inflate(R.layout.time_custom_pick, null);
		timePickerLayout = TimeView.findViewById(R.id.TimePickerMain);
		timePickerLayout.setBackgroundResource(dialogBgRes);
		hoursEdit = TimeView.findViewById(R.id.TimerHours);
		minutesEdit = TimeView.findViewById(R.id.TimerMin);

		hoursEdit.setNextFocusDownId(minutesEdit.getId());
		prevBtn = TimeView.findViewById(R.id.PrevEdit);
		nxtBtn = TimeView.findViewById(R.id.NextEdit);
		saveBtn = TimeView.findViewById(R.id.SaveBtn);
		timeAmPmText = TimeView.findViewById(R.id.AmPmBtn);
		if (btnTextColorIdx > 0) {
			prevBtn.setColorFilter(btnColor);
			nxtBtn.setColorFilter(btnColor);
			saveBtn.setColorFilter(btnColor);
			timeAmPmText.setTextColor(btnColor);
		}
		// Reads the button background settings from PreferenceStore again rather than from
		// buttonsBgEnabled, with the same default index 2 used by initializeFields.
		boolean buttonsBg = PreferenceStore.getBoolean2(getApplicationContext(),
				"ButtonsBackgroundCheck", false);
		if (buttonsBg) {
			TypedArray taButton = getResources().obtainTypedArray(R.array.ButtonsBgd);
			int IndexBg = PreferenceStore.getInt2(getApplicationContext(), "ButtonsBg", 2);
			int bgRes = taButton.getResourceId(IndexBg, R.drawable.buttons_click);
			taButton.recycle();
			prevBtn.setBackgroundResource(bgRes);
			nxtBtn.setBackgroundResource(bgRes);
			saveBtn.setBackgroundResource(bgRes);
			timeAmPmText.setBackgroundResource(bgRes);
		}

		TextView timerHoursTxt = TimeView.findViewById(R.id.TimerHoursTxt);
		TextView timerMinTxt = TimeView.findViewById(R.id.TimerMinTxt);
		TextView timerHrsDivider = TimeView.findViewById(R.id.TimerHoursDivider);
		timerHoursTxt.setTextColor(textColor);
		timerMinTxt.setTextColor(textColor);
		timerHrsDivider.setTextColor(titlesColor);
		hoursEdit.setTextColor(titlesColor);
		minutesEdit.setTextColor(titlesColor);

		// The dialog starts from the displayed time; as in showTimePicker, only the first two
		// minute characters are used when there are at least two.
		String hourStr2 = alarmHourText.getText().toString();
		int hr = Integer.parseInt(hourStr2);
		String minuteStr2;
		try {
			minuteStr2 = alarmMinuteText.getText().toString().substring(0, 2);
		} catch (Exception e) {
			minuteStr2 = alarmMinuteText.getText().toString();
		}
		int min = Integer.parseInt(minuteStr2);

		AlertDialog.Builder builderTimePick =
				new AlertDialog.Builder(TaskDefaultProfile.this);
		builderTimePick.setView(TimeView);
		String title;
		if (timeMode == 0)
			title = getString(R.string.InTimeDialogTitle);
		else
			title = getString(R.string.TimeDialogTitle);
		builderTimePick.setTitle(title);

		timeAmPmText.setText(currentAmPm);
		boolean am = true;
		// am is true for a 24-hour clock or a delay, and false only for a 12-hour clock time,
		// where the dialog's AM/PM toggle stays visible and clickable.
		if (timeFormat24 || timeMode == 0) {
			timeAmPmText.setVisibility(View.GONE);
		} else {
			am = false;
			currentAmPm = amPmText.getText().toString();
			timeAmPmText.setText(currentAmPm);
			timeAmPmText.setOnClickListener(view -> toggleAmPmLabel(view));
		}

		String hourFormat = (timeFormat24 && timeMode == 1) ? "%02d" : "%d";
		hourStr2 = String.format(Locale.US, hourFormat, hr);
		minuteValue = String.format(Locale.US, "%02d", min);

		// The fields are filled before the text watchers are attached, so the prefilled two-digit
		// minutes do not trigger the watcher and close the dialog at once.
		hoursEdit.setText(hourStr2);
		minutesEdit.setText(minuteValue);

		hoursEdit.addTextChangedListener(new ShortDateFieldWatcher(hoursEdit, minutesEdit, am));
		minutesEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				int digits;
				String newDigit2;
				String digit2Str = minutesEdit.getText().toString();
				int length = digit2Str.length();
				// Two digits with a first digit of 0 to 5 apply the time and close the dialog,
				// e.g. "45". With a higher first digit, e.g. "75", the field is reset to "7". An
				// emptied field is refilled with "0", so updateTimeFromInput never sees blank
				// minutes.
				if (length == 2) {
					digits = Integer.parseInt(digit2Str.substring(0, 1));
					if (digits < 6) {
						updateTimeFromInput();
					} else {
						minutesEdit.setText("");
						newDigit2 = String.valueOf(digits);
						minutesEdit.setText(newDigit2);
					}
				} else if (length == 0) {
					digits = Integer.parseInt("0");
					newDigit2 = String.format(Locale.US, "%d", digits);
					minutesEdit.setText(newDigit2);
				}
			}
		});

		//user behavior when ENTER is pressed
		minutesEdit.setOnKeyListener((v, keyCode, event) -> onEnterKeyPressed(v, keyCode, event));

		nxtBtn.setOnClickListener(view -> onNextField(view));
		prevBtn.setOnClickListener(view -> onPrevField(view));
		saveBtn.setOnClickListener(view -> onSaveClick(view));

		try {
			// The show listener raises the keyboard; cancel, by back or by touching outside, only
			// clears timePickerOpen without applying the typed time.
			timeDialog = builderTimePick.create();
			timeDialog.setOnShowListener(dialog -> showKeyboard(dialog));

			timeDialog.setOnCancelListener(dialog -> onTimeDialogDismissed(dialog));

			timeDialog.show();
			hoursEdit.requestFocus();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Request code 490 returns one free-form result, which onActivityResult puts into the title
	 * field.
	 */
	private void startSpeechRecognition() {
		String prompt = getString(R.string.SpeakNow);
		int cod = 490;
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
		startActivityForResult(intent, cod);
	}

	/**
	 * Switches between clock time (timeMode 1) and delay (timeMode 0) and keeps the displayed hour
	 * number. For example, "3" in a 12-hour clock view becomes a 3-hour delay, and a 15-hour delay
	 * becomes 3 PM on a 12-hour clock.
	 */
	private void toggleTimeMode(View view) {
		int hour;
		String hourText = alarmHourText.getText().toString();
		hour = Integer.parseInt(hourText);
		if (timeMode == 1) {
			String minuteStr = alarmMinuteText.getText().toString().substring(0, 2);
			int calcMins = Integer.parseInt(minuteStr);

			alarmAtOrInBtn.setText(inTimeLabel);
			alarmAtOrInBtn.setSelected(true);

			int minute = calcMins;
			if (hour == 0 && minute == 0)
				alarmMinuteText.setText(String.format(Locale.US, "%02d", 1));
			if (!timeFormat24)
				alarmMinuteText.setText(minuteStr);

			int vis = View.GONE;
			amPmText.setVisibility(vis);

			timeMode = 0;
		} else {
			alarmAtOrInBtn.setText(atTimeLabel);
			alarmAtOrInBtn.setSelected(true);
			if (!timeFormat24) {
				int vis = View.VISIBLE;
				amPmText.setVisibility(vis);
				// Hours of 12 or more take the PM label and those over 12 lose 12; an hour of 0
				// takes AM, and hours 1 to 11 keep whatever label currentAmPm already held.
				if (hour == 0) {
					currentAmPm = amLabel;
				} else if (hour >= 12) {
					currentAmPm = pmLabel;
					if (hour > 12)
						hour = hour - 12;
				}
				amPmText.setText(currentAmPm);
			}

			timeMode = 1;
		}
		String hourFormat = (timeFormat24 && timeMode == 1) ? "%02d" : "%d";
		hourText = String.format(Locale.US, hourFormat, hour);
		alarmHourText.setText(hourText);

		// Only the mode is stored here; the time itself is stored by saveTaskFields.
		PreferenceStore.putInt2(getApplicationContext(), "TaskTimeCheckState", timeMode);
	}

	/**
	 * formatHour runs before amPmText is set because in 12-hour clock mode it rewrites
	 * currentAmPm, which the next lines display.
	 */
	private void updateTimeViews() {
		//format and display time
		setFormattedTime(alarmHourText, hourValue);
		alarmMinuteText.setText(minuteValue);
		amPmText.setText(currentAmPm);

		if (timeMode == 1) {
			alarmAtOrInBtn.setText(atTimeLabel);
			if (!timeFormat24)
				amPmText.setVisibility(View.VISIBLE);
		} else {
			alarmAtOrInBtn.setText(inTimeLabel);
			amPmText.setVisibility(View.GONE);
		}
		alarmAtOrInBtn.setSelected(true);
	}

	private void toggleReadTask(View view) {
		boolean tst = readTaskCheck.isChecked();
		tst = !tst;
		readTaskCheck.setChecked(tst);
		PreferenceStore.putBoolean2(getApplicationContext(), "ReadTask", tst);
	}

	private void setFormattedTime(TextView textView, String hourValue) {
		textView.setText(formatHour(hourValue));
	}

	private void dismissTimeDialog() {
		try {
			if (timeDialog != null && timeDialog.isShowing()) {
				timeDialog.dismiss();
			}
		} catch (Exception e) {
			// ignora eccezioni improbabili
		}
	}

	private void toggleAutoDelete(View view) {
		boolean tst = autoDeleteCheck.isChecked();
		tst = !tst;
		autoDeleteCheck.setChecked(tst);
		PreferenceStore.putBoolean2(getApplicationContext(), "AutoDeleteTaskState", tst);
	}

	private void initTintList() {
		// Built once and then shared by every spinner adapter.
		if (tintList == null)
			tintList = ThemeUtils.createCheckedColorStateList(titlesColor, btnColor);
	}

	private ArrayAdapter<String> createSpinnerAdapter(String[] data) {
		initTintList();
		// The list item is drawn at 110% of the body text size, in the same colours and typeface
		// as the other option texts.
		ArrayAdapter<String> adapter = new StyledSpinnerAdapter(
				this, R.layout.spinner_item, data,
				titlesColor, btnColor, textTypeface, textSize * 1.10f, tintList
		);
		adapter.setDropDownViewResource(R.layout.single_choice_list);
		return adapter;
	}

	private void toggleVibrate(View view) {
		boolean tst = vibrateCheck.isChecked();
		tst = !tst;
		vibrateCheck.setChecked(tst);
		int vibr;
		int vis;
		// The vibration duration row is shown only while vibration is on; the setting is stored as
		// 1 or 0, not as a boolean.
		if (tst) {
			vis = View.VISIBLE;
			vibr = 1;
		} else {
			vis = View.GONE;
			vibr = 0;
		}
		vibrLayout.setVisibility(vis);
		PreferenceStore.putInt2(getApplicationContext(), "VibrateCheckBox", vibr);
	}

	/**
	 * For a 12-hour clock time, converts a 24-hour value for display and sets currentAmPm as a
	 * side effect: "0" gives "12" AM, "15" gives "3" PM, "12" stays "12" PM, and "9" stays "9"
	 * with the label untouched. A 24-hour clock time is then zero-padded, e.g. "7" gives "07".
	 */
	private String formatHour(String hourValue) {
		String formattedHour;
		String hourStr = hourValue;
		int hour = Integer.parseInt(hourStr);
		if (!timeFormat24 && timeMode != 0) {
			if (hour == 0) {
				currentAmPm = amLabel;
				hourStr = "12";
			} else if (hour >= 12) {
				currentAmPm = pmLabel;
				if (hour > 12)
					hour = hour - 12;
				hourStr = String.format(Locale.US, "%02d", hour);
			}
		}

		String hourFormat = (timeFormat24 && timeMode == 1) ? "%02d" : "%d";
		formattedHour = String.format(Locale.US, hourFormat, Integer.parseInt(hourStr));
		return formattedHour;
	}

	//user behavior when time is selected
	private void onTimePickerClick(View view) {
		Context context = getApplicationContext();
		// The TimePickerState setting, true by default, selects the platform picker; false selects
		// the custom dialog.
		boolean activate = PreferenceStore.getBoolean2(context, "TimePickerState", true);
		timePickerEnabled = activate;
		showTimePicker(activate);
	}

	private void toggleSound(View view) {
		boolean tst = soundCheck.isChecked();
		tst = !tst;
		soundCheck.setChecked(tst);
		// Stored as 1 or 0 under SoundCheckBox, which onCreate reads back as an int.
		int sound = tst ? 1 : 0;
		PreferenceStore.putInt2(getApplicationContext(), "SoundCheckBox", sound);
	}

	/**
	 * The seek bar starts from alarmVolumeValue, or from the layout's default text when that is
	 * null. Moving it only updates the number shown; the value is committed by OK.
	 */
	private void showVolumeDialog(View view) {
		if (volumeDialogOpen == 0) {
			volumeDialogOpen = 1;
			volumeView = LayoutInflater.from(TaskDefaultProfile.this)
					.inflate(R.layout.addalarm_volume_dialog, null);
			volumeLayout = volumeView.findViewById(R.id.VolumeMainLayout);
			volumeLayout.setBackgroundResource(dialogBgRes);
			volumeField = volumeView.findViewById(R.id.AlarmVolume);
			TextView volumeSuffix = volumeView.findViewById(R.id.AlarmVolumeSuffix);
			volumeField.setTextColor(btnColor);
			volumeSuffix.setTextColor(btnColor);
			volumeField.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			volumeSuffix.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			volumeField.setTypeface(textTypeface);
			volumeSuffix.setTypeface(textTypeface);

			SeekBar volumeBar = volumeView.findViewById(R.id.VolumeSeekBar);
			String volume;
			if (alarmVolumeValue != null) {
				volumeField.setText(alarmVolumeValue);
				volume = alarmVolumeValue;
			} else
				volume = volumeField.getText().toString();
			volumeBar.setProgress(Integer.parseInt(volume));
			volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					volumeField.setText(String.valueOf(progress));
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			AlertDialog.Builder builderVolume = new AlertDialog.Builder(TaskDefaultProfile.this);
			builderVolume.setView(volumeView);
			builderVolume.setTitle(getString(R.string.TimeDialogVolume));
			builderVolume.setPositiveButton(okLabel,
					(dialog, which) -> onVolumeOk(dialog, which));
			builderVolume.setNegativeButton(abortLabel,
					(dialog, which) -> onVolumeCancel(dialog, which));
			builderVolume.setOnCancelListener(dialog -> onVolumeDialogCancel(dialog));
			builderVolume.create();
			builderVolume.show();
		}
	}

	/**
	 * alarmDur 1 edits the ring duration in hours, minutes and seconds. alarmDur 2 edits the
	 * snooze: the hours field is hidden, and the minutes and seconds fields are relabelled as
	 * hours and minutes.
	 */
	private void showQuickTimerPick(int alarmDur) {
		if (quickDialogOpen == 0) {
			quickDialogOpen = 1;
			AlertDialog dialog;

			LinearLayout timerForm;
			View timerview = LayoutInflater.from(TaskDefaultProfile.this)
					.inflate(R.layout.timer_quick_pick, null);
			timerForm = timerview.findViewById(R.id.TimerTimePick);
			timerForm.setBackgroundResource(dialogBgRes);

			EditText hoursEdit, minutesEdit, secondsEdit;
			hoursEdit = timerview.findViewById(R.id.TimerHours);
			minutesEdit = timerview.findViewById(R.id.TimerMin);
			secondsEdit = timerview.findViewById(R.id.TimerSec);

			TextView hrTxt = timerview.findViewById(R.id.TimerTimeTxtHr),
					minTxt = timerview.findViewById(R.id.TimerTimeTxtMin),
					secTxt = timerview.findViewById(R.id.TimerTimeTxtSec);

			ImageButton prevBtn, nextBtn, saveBtn;
			prevBtn = timerview.findViewById(R.id.PrevEdit);
			nextBtn = timerview.findViewById(R.id.NextEdit);
			saveBtn = timerview.findViewById(R.id.SaveBtn);
			if (btnTextColorIdx > 0) {
				prevBtn.setColorFilter(btnColor);
				nextBtn.setColorFilter(btnColor);
				saveBtn.setColorFilter(btnColor);
			}

			TextView hrDivider = timerview.findViewById(R.id.TimerHoursDivider),
					minDivider = timerview.findViewById(R.id.TimerMinutesDivider);
			hrTxt.setTextColor(textColor);
			minTxt.setTextColor(textColor);
			secTxt.setTextColor(textColor);
			hrDivider.setTextColor(titlesColor);
			minDivider.setTextColor(titlesColor);
			hoursEdit.setTextColor(titlesColor);
			minutesEdit.setTextColor(titlesColor);
			secondsEdit.setTextColor(titlesColor);

			//setting interface
			AlertDialog.Builder builder = new AlertDialog.Builder(TaskDefaultProfile.this);
			builder.setView(timerview);
			String title = getString(R.string.AlarmRingDuration);
			if (alarmDur == 2) {
				String snT = getString(R.string.TaskRemindInHour);
				String snM = getString(R.string.TaskRemindInMinutes);
				minTxt.setText(snT);
				secTxt.setText(snM);

				int vis = View.GONE;
				hoursEdit.setVisibility(vis);
				hrDivider.setVisibility(vis);
				hrTxt.setVisibility(vis);

				title = getString(R.string.AlarmSnooze);
				// Drops the last two characters of the snooze label before using it as the title.
				title = title.substring(0, title.length() - 2);
			}

			builder.setTitle(title);

			minutesEdit.setNextFocusDownId(secondsEdit.getId());
			// Input starts in the minutes field, which is the first visible field in both modes.
			minutesEdit.requestFocus();

			builder.setOnCancelListener(dialogInterface -> onTimerDialogCancel(dialogInterface));

			dialog = builder.create();

			//outputing each character responds to automatic switching to the next part of the field
			hoursEdit.addTextChangedListener(new AutoAdvanceWatcher(hoursEdit, minutesEdit));
			// In snooze mode, that field holds hours, so any first digit passes; in ring-duration
			// mode, it holds minutes, so only a first digit of 0 to 5 moves on.
			minutesEdit.addTextChangedListener(new RangeLimitWatcher(minutesEdit, secondsEdit, alarmDur));

			secondsEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
										  int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s,
											  int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					String digit2Str = secondsEdit.getText().toString();
					int length = digit2Str.length();
					// Two digits with a first digit below 6 apply the values and close the dialog,
					// e.g. "30". "80" is cut back to "8" so the user can type again. In snooze
					// mode this field holds minutes, so the same 0 to 59 limit applies.
					if (length == 2) {
						int digits = Integer.parseInt(digit2Str.substring(0, 1));
						if (digits < 6) {
							applyTimerValues(hoursEdit, minutesEdit, secondsEdit,
									alarmDur);
							try {
								dialog.cancel();
							} catch (Exception ignored) {
							}
						} else {
							secondsEdit.setText("");
							digit2Str = String.valueOf(digits);
							secondsEdit.setText(digit2Str);
						}
					}
				}
			});

			//when pressing Enter (done) has the same behavior as OK
			secondsEdit.setOnKeyListener(
					(v, keyCode, event) -> onTimerEnterKey(hoursEdit, minutesEdit, secondsEdit,
							alarmDur, dialog, v, keyCode, event));

			saveBtn.setOnClickListener(view -> onTimerSaveClick(hoursEdit, minutesEdit, secondsEdit,
					alarmDur, dialog, view));

			prevBtn.setOnClickListener(
					new FocusNavClickListener(alarmDur, secondsEdit, minutesEdit, hoursEdit));

			nextBtn.setOnClickListener(view -> onTimerNextClick(hoursEdit, minutesEdit, secondsEdit,
					alarmDur, dialog, view));

			try {
				// The keyboard is forced visible while the dialog is up; onTimerDialogCancel sets
				// it back to hidden.
				Objects.requireNonNull(dialog.getWindow()).setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				dialog.show();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Empty fields count as 0, e.g. "", "2" and "30" give 0 h 2 min 30 s, stored as 150000 ms.
	 * When all three are 0, nothing is stored and the previous duration stays.
	 */
	private void saveTimerValues(EditText hoursEdit, EditText minutesEdit,
								 EditText secondsEdit) {
		int hour;
		int min;
		int sec;
		String hourStr = hoursEdit.getText().toString();
		String minuteStr = minutesEdit.getText().toString();
		String secondStr = secondsEdit.getText().toString();

		if (hourStr.length() > 0)
			hour = Integer.parseInt(hourStr);
		else
			hour = 0;
		if (minuteStr.length() > 0)
			min = Integer.parseInt(minuteStr);
		else
			min = 0;
		if (secondStr.length() > 0)
			sec = Integer.parseInt(secondStr);
		else
			sec = 0;

		if (hour != 0 || min != 0 || sec != 0)
			setRingDuration(hour, min, sec);
	}

	// ring duration uses all three fields, snooze only the last two (hours and minutes)
	private void applyTimerValues(EditText hoursEdit, EditText minutesEdit,
								  EditText secondsEdit, int alarmDur) {
		if (alarmDur == 1)
			saveTimerValues(hoursEdit, minutesEdit, secondsEdit);
		else
			saveSnoozeValues(minutesEdit, secondsEdit);
	}

	/**
	 * Called with the dialog's minutes and seconds fields, which in snooze mode carry hours and
	 * minutes. A snooze of 0:00 becomes 5 minutes, the same default onCreate uses.
	 */
	private void saveSnoozeValues(EditText hoursEdit, EditText minutesEdit) {
		String hourStr = hoursEdit.getText().toString();
		String minuteStr = minutesEdit.getText().toString();
		snoozeHour = 0;
		snoozeMinute = 0;
		if (hourStr.length() > 0)
			snoozeHour = Integer.parseInt(hourStr);
		if (minuteStr.length() > 0)
			snoozeMinute = Integer.parseInt(minuteStr);
		if (snoozeHour == 0 && snoozeMinute == 0)
			snoozeMinute = 5;
		PreferenceStore.putInt2(getApplicationContext(), "TaskSnoozeHour", snoozeHour);
		PreferenceStore.putInt2(getApplicationContext(), "TaskSnoozeMinute", snoozeMinute);
		String hourText = String.format(Locale.US, "%02d", snoozeHour);
		String minuteText = String.format(Locale.US, "%02d", snoozeMinute);
		snoozeHourText.setText(hourText);
		snoozeMinuteText.setText(minuteText);
	}

	private void onVolumeOk(DialogInterface dialog, int idDialogBtn) {
		volumeDialogOpen = 0;
		// The bare number is stored and kept in alarmVolumeValue, while the main screen shows it
		// with " %" appended.
		String value = alarmVolumeValue = volumeField.getText().toString();
		value = value + " %";
		volumeText.setText(value);
		PreferenceStore.putString2(getApplicationContext(), "AlarmVolValue", alarmVolumeValue);
	}

	/**
	 * Runs on both check and uncheck. Checking hides every option group and stores 2 under
	 * AlarmOrNotif; unchecking only brings back the group that the note choice hid.
	 */
	private void onNoteChecked(CompoundButton buttonView, boolean isChecked) {
		if (noteRadio.isChecked()) {
			notifOptionsLayout.setVisibility(View.GONE);
			ringtoneOptionsLayout.setVisibility(View.GONE);
			int vis = View.GONE;
			alarmNotifLayout.setVisibility(vis);
			PreferenceStore.putInt2(getApplicationContext(), "AlarmOrNotif", 2);
		} else
			alarmNotifLayout.setVisibility(View.VISIBLE);
	}

	private void applyHeaderStyles(int titleColorIdx, Typeface titlesTypeface) {
		int color = textColor;
		spaceTimeText.setTextColor(color);
		titleDateText.setTextColor(color);
		spaceRemindText.setTextColor(color);
		configTitle.setTextColor(color);

		spaceTimeText.setTypeface(titlesTypeface);
		spaceRemindText.setTypeface(titlesTypeface);
		titleDateText.setTypeface(titlesTypeface);
		configTitle.setTypeface(titlesTypeface);

		// Section headers are drawn at 90% of the title size, and the configuration title at 110%
		// of the body text size.
		float sizeHdr = titleSize * 0.90f;
		spaceTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeHdr);
		spaceRemindText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeHdr);
		titleDateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeHdr);
		configTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 1.10f);
		// Only title colour indexes 1 and 3 add a 2-pixel unoffset shadow in TitlesColors.
		if (titleColorIdx == 1 || titleColorIdx == 3) {
			configTitle.setShadowLayer(2, ContextCompat.getColor(getApplicationContext(),
							R.color.TitlesColors), 0,
					0);
		}
	}


	private boolean ensurePermission(String permission) {
		boolean ret = true;
		// Runtime permission checks exist only from API 23; below that the method always reports
		// the permission as held.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				ret = false;
				// The same request code 7849 is matched in onRequestPermissionsResult.
				int REQUEST_CODE = 7849;
				requestPermissions(new String[]{permission}, REQUEST_CODE);

			}
		}
		return ret;
	}

	private boolean onBodyTouch(View v, MotionEvent event) {
		try {
			if (v.getId() == R.id.TaskBody) {
				// While a finger is on the body field, the parent may not intercept the touch, so
				// the body's own text scrolls. The hold is released on ACTION_UP, and returning
				// false lets the field handle the touch as normal.
				bodyEdit.getParent()
						.requestDisallowInterceptTouchEvent(true);

				final int action = event.getAction();
				switch (action & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:
						bodyEdit.getParent()
								.requestDisallowInterceptTouchEvent(false);
						break;
				}
			}
		} catch (Exception ignored) {
		}
		return false;
	}

	private void onVolumeCancel(DialogInterface dialog, int idDialogBtn) {
		volumeDialogOpen = 0;
		dialog.cancel();
	}

	/**
	 * Opens this app's system details page so the user can grant the permission by hand;
	 * onActivityResult has no branch for this request code.
	 */
	private void openAppSettings(DialogInterface dialogInterface, int idDialogInterface) {
		int REQUEST_PERMISSION = 7849;
		Uri uri = Uri.parse("package:" + getPackageName());
		Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
		settings.addCategory(Intent.CATEGORY_DEFAULT);
		settings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivityForResult(settings, REQUEST_PERMISSION);
	}

	private void onHelpNegative(DialogInterface dialog, int id) {
		helpDialogOpen = 0;
		dialog.cancel();
	}

	private void onNotifChecked(CompoundButton buttonView, boolean isChecked) {
		// Acts only when this button becomes checked: the notification options show, the sound and
		// vibration controls hide, and 0 is stored under AlarmOrNotif.
		if (notifRadio.isChecked()) {
			int vis = View.VISIBLE;
			notifOptionsLayout.setVisibility(vis);
			ringtoneOptionsLayout.setVisibility(View.GONE);
			vibrateCheck.setVisibility(View.GONE);
			vibrLayout.setVisibility(View.GONE);

			PreferenceStore.putInt2(getApplicationContext(), "AlarmOrNotif", 0);
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Applichiamo la lingua salvata
		try {
			// Any failure while wrapping the context falls back to the plain context, so
			// super.attachBaseContext is always called exactly once.
			super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(newBase));
		} catch (Throwable t) {
			super.attachBaseContext(newBase);
		}
		// SplitCompat per dynamic features (defensive: non crashare se SplitCompat fallisce)
		try {
			// SplitCompat is installed only when a language other than the default index 0 is
			// stored; a failure is swallowed.
			if (PreferenceStore.getInt2(newBase, "PrefLanguage", 0) > 0) {
				SplitCompat.install(this);
			}
		} catch (final Throwable ignored) {
		}
	}

	private void applyTextStyles(Typeface textTypeface) {
		int color = titlesColor;
		vibrateCheck.setTextColor(color);
		soundCheck.setTextColor(color);
		notifRadio.setTextColor(color);
		alarmRadio.setTextColor(color);
		noteRadio.setTextColor(color);
		alarmVolumeText.setTextColor(color);
		volumeUpCheck.setTextColor(color);
		forceSoundCheck.setTextColor(color);
		readTaskCheck.setTextColor(color);
		autoDeleteCheck.setTextColor(color);
		ringDurationText.setTextColor(color);
		vibrDurationText.setTextColor(color);
		snoozeDurationText.setTextColor(color);

		color = textColor;
		titleEdit.setTextColor(color);
		bodyEdit.setTextColor(color);
		ringtoneCheck.setTextColor(titlesColor);

		// Hint colours reuse a colour's RGB at alpha 0xa0 (160 of 255), e.g. 0xFF112233 becomes
		// 0xA0112233. The title hint derives from textColor and the body hint from titlesColor.
		int alpha = 0xa0;
		try {
			color = (alpha << 24) | (textColor & 0xffffff);
		} catch (Exception ignored) {
			color = textColor;
		}
		int color2;
		try {
			color2 = (alpha << 24) | (titlesColor & 0xffffff);
		} catch (Exception ignored) {
			color2 = titlesColor;
		}
		titleEdit.setHintTextColor(color);
		bodyEdit.setHintTextColor(color2);

		vibrateCheck.setTypeface(textTypeface);
		soundCheck.setTypeface(textTypeface);
		notifRadio.setTypeface(textTypeface);
		alarmRadio.setTypeface(textTypeface);
		noteRadio.setTypeface(textTypeface);
		alarmVolumeText.setTypeface(textTypeface);
		volumeUpCheck.setTypeface(textTypeface);
		forceSoundCheck.setTypeface(textTypeface);
		readTaskCheck.setTypeface(textTypeface);
		autoDeleteCheck.setTypeface(textTypeface);
		ringDurationText.setTypeface(textTypeface);
		vibrDurationText.setTypeface(textTypeface);
		snoozeDurationText.setTypeface(textTypeface);

		titleEdit.setTypeface(textTypeface);
		bodyEdit.setTypeface(textTypeface);
		ringtoneCheck.setTypeface(textTypeface);

		// Option labels are drawn at 110% of the text size; the title and body fields use the
		// plain size.
		float sizeTmp = textSize * 1.10f;
		vibrateCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeTmp);
		soundCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeTmp);
		notifRadio.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeTmp);
		alarmRadio.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeTmp);
		noteRadio.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeTmp);
		alarmVolumeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeTmp);
		volumeUpCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeTmp);
		forceSoundCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeTmp);
		readTaskCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeTmp);
		autoDeleteCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeTmp);
		ringDurationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeTmp);
		vibrDurationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeTmp);
		snoozeDurationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeTmp);
		ringtoneCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeTmp);

		titleEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		bodyEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}

	private void applyTitleStyles(Typeface typeface) {
		alarmHourText.setTextColor(btnColor);
		alarmMinuteText.setTextColor(btnColor);
		alarmAtOrInBtn.setTextColor(btnColor);
		amPmText.setTextColor(btnColor);
		timeSeparatorText.setTextColor(btnColor);
		ringtoneText.setTextColor(textColor);
		ringtoneText.setHintTextColor(btnColor);
		volumeText.setTextColor(btnColor);
		ringHourText.setTextColor(btnColor);
		ringHourLabel.setTextColor(btnColor);
		ringMinuteText.setTextColor(btnColor);
		ringMinuteLabel.setTextColor(btnColor);
		ringSecondText.setTextColor(btnColor);
		ringSecondLabel.setTextColor(btnColor);
		snoozeHourLabel.setTextColor(btnColor);
		snoozeMinuteLabel.setTextColor(btnColor);
		snoozeHourText.setTextColor(btnColor);
		snoozeMinuteText.setTextColor(btnColor);
		alarmHourText.setTypeface(typeface);
		alarmMinuteText.setTypeface(typeface);
		alarmAtOrInBtn.setTypeface(typeface);
		amPmText.setTypeface(typeface);
		timeSeparatorText.setTypeface(typeface);
		ringtoneText.setTypeface(typeface);
		volumeText.setTypeface(typeface);
		ringHourText.setTypeface(typeface);
		ringHourLabel.setTypeface(typeface);
		ringMinuteText.setTypeface(typeface);
		ringMinuteLabel.setTypeface(typeface);
		ringSecondText.setTypeface(typeface);
		ringSecondLabel.setTypeface(typeface);
		snoozeHourLabel.setTypeface(typeface);
		snoozeMinuteLabel.setTypeface(typeface);
		snoozeHourText.setTypeface(typeface);
		snoozeMinuteText.setTypeface(typeface);

		// The time digits and the at/in button are drawn at 130% of the text size and the snooze
		// labels at 85%; below, values use 110% and the ring-duration unit labels use 70%.
		float size = textSize * 1.3f;
		float size2 = textSize * 0.85f;
		alarmHourText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		alarmMinuteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		alarmAtOrInBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		amPmText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		timeSeparatorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		snoozeHourLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, size2);
		snoozeMinuteLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, size2);

		size = textSize * 1.10f;
		volumeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		ringHourText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		ringMinuteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		ringSecondText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		snoozeHourText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		snoozeMinuteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		ringtoneText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

		size2 = textSize * 0.7f;

		ringSecondLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, size2);
		ringMinuteLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, size2);
		ringHourLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, size2);
	}

	/**
	 * Stores title, body and time. The same hour and minute go under both the clock-time and delay
	 * keys, so onCreate finds them whichever mode it reloads.
	 */
	private void saveTaskFields() {
		int val2;

		String title = titleEdit.getText().toString();
		String body = bodyEdit.getText().toString();
		PreferenceStore.putString2(getApplicationContext(), "TaskTitle", title);
		PreferenceStore.putString2(getApplicationContext(), "TaskBody", body);

		hourValue = alarmHourText.getText().toString();
		minuteValue = alarmMinuteText.getText().toString();

		// In 12-hour clock mode the display is turned back into 24 hours, e.g. "3" with PM gives
		// "15" and "12" with AM gives "0".
		if (!timeFormat24 && timeMode == 1) {
			currentAmPm = amPmText.getText().toString();
			val2 = Integer.parseInt(hourValue);
			if (currentAmPm.equals(pmLabel)) {
				if (val2 != 12)
					hourValue = String.valueOf(val2 + 12);
			} else if (val2 == 12) {
				hourValue = "0";
			}
		}

		// A 24-hour preference stores the hour zero-padded ("07"), and a 12-hour preference stores
		// it plain ("7").
		String hourFormatStr = timeFormat24 ? "%02d" : "%d";
		val2 = Integer.parseInt(hourValue);
		hourValue = String.format(Locale.US, hourFormatStr, val2);
		PreferenceStore.putString2(getApplicationContext(), "TaskHour", hourValue);
		PreferenceStore.putString2(getApplicationContext(), "TaskMinute", minuteValue);
		PreferenceStore.putString2(getApplicationContext(), "TaskInHour", hourValue);
		PreferenceStore.putString2(getApplicationContext(), "TaskInMinute", minuteValue);
	}

	@Override
	public void onBackPressed() {
		try {
			// Saving runs first and any failure in it is swallowed, so leaving the screen is never
			// blocked.
			saveTaskFields();
		} catch (Exception ignored) {
		}

		try {
			super.onBackPressed();
		} catch (Exception e) {
			// If the normal back handling throws, the activity is closed directly; the exit
			// animation is applied in both cases.
			finish();
		}

		overridePendingTransition(R.anim.enter_anim2, R.anim.leave_anim2);
	}

	private void onSpeechClick(View view) {
		startSpeechRecognition();
	}

	private void copyTitleToBody(View view) {
		// Appends the title to the body after one space, e.g. body "a" and title "b" give "a b",
		// and an empty body gives " b". An empty title changes nothing.
		String titleText = titleEdit.getText().toString();
		int len = titleText.length();
		if (len > 0) {
			String bodyText = bodyEdit.getText().toString();
			bodyText += " " + titleText;
			bodyEdit.setText(bodyText);
		}
	}

	private void toggleAmPmLabel(View view) {
		// Any label other than the AM text switches to AM.
		if (timeAmPmText.getText().toString().equals(amLabel)) {
			timeAmPmText.setText(pmLabel);
		} else {
			timeAmPmText.setText(amLabel);
		}
	}

	/**
	 * Request code 651 returns possibly several recognised phrases, since no result limit is set;
	 * onActivityResult tries them in order.
	 */
	private void startTimeSpeech() {
		int cod = 651;
		String toSpeak = getString(R.string.SpeakHourMinute) + " (+ "
				+ getString(R.string.SpeakToSetTask) + ")";
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, toSpeak);
		startActivityForResult(intent, cod);
	}

	private void applyTheme(int colorIndex) {
		// The stored index 13, which is also the default in onCreate, leaves the theme untouched;
		// other indexes apply the style for index + 1 before the content view is inflated.
		if (colorIndex != 13) {
			int res;
			try {
				res = ThemeUtils.getItemBackgroundStyle(colorIndex + 1);
				getTheme().applyStyle(res, true);
			} catch (Exception ignored) {
			}
		}
	}

	private void checkSpeechAvailable() {
		try {
			Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			// With no activity able to handle speech recognition, both voice buttons are disabled
			// and hidden, and the title field takes the body's left margin so the two line up.
			List<ResolveInfo> activities = getPackageManager().queryIntentActivities(speechIntent, 0);
			int size = activities.size();
			if (size == 0) {
				//no speech service
				voiceAlarmBtn.setEnabled(false);
				int vis = View.GONE;
				voiceAlarmBtn.setVisibility(vis);
				speechBtn.setEnabled(false);
				speechBtn.setVisibility(vis);
				ViewGroup.MarginLayoutParams llp = (ViewGroup.MarginLayoutParams) titleEdit.getLayoutParams();
				int margin = ((ViewGroup.MarginLayoutParams) bodyEdit.getLayoutParams()).leftMargin;
				llp.leftMargin = margin;
			}
		} catch (Exception ignored) {
		}
	}

	private void onHelpCancel(DialogInterface dialog) {
		helpDialogOpen = 0;
	}

	private void onVoiceAlarmClick(View view) {
		startTimeSpeech();
	}

	private void onSoundHelpCancel(DialogInterface dialog) {
		quickDialogOpen = 0;
	}

	private void onAlarmChecked(CompoundButton buttonView, boolean isChecked) {
		// On check, the sound options and the vibrate box show, the vibration row returns only if
		// vibration is already on, and 1 is stored under AlarmOrNotif.
		if (alarmRadio.isChecked()) {
			notifOptionsLayout.setVisibility(View.GONE);
			int vis = View.VISIBLE;
			ringtoneOptionsLayout.setVisibility(vis);
			vibrateCheck.setVisibility(vis);
			if (vibrateCheck.isChecked())
				vibrLayout.setVisibility(vis);
			PreferenceStore.putInt2(getApplicationContext(), "AlarmOrNotif", 1);
		}
	}

	private void onSoundHelpNegative(DialogInterface dialog, int id) {
		quickDialogOpen = 0;
		dialog.cancel();
	}

	/**
	 * Each branch needs RESULT_OK and matches one request code: 185 system ringtone, 581 music,
	 * 46767 in-app sound picker, 490 spoken title, 651 spoken time and title.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String pickedTitle = "";
		super.onActivityResult(requestCode, resultCode, data);
		Uri uri;
		String uriStr;
		String alarmName;

		if (requestCode == 185 && resultCode == Activity.RESULT_OK) {
			uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			// A null URI means no sound was picked, and the current sound stays unchanged.
			if (uri == null)
				return;
			uriStr = uri.toString();
			ringtoneUri = uriStr;
			String[] temp = uriStr.split("/");
			Ringtone sound = RingtoneManager.getRingtone(getApplicationContext(), uri);
			// The last URI segment is the fallback name, used when no Ringtone object is returned
			// or its title lookup fails.
			alarmName = temp[temp.length - 1];
			if (sound != null) {
				try {
					alarmName = sound.getTitle(getApplicationContext());
				} catch (Exception ignored) {
				}
			}
			ringtoneText.setText(alarmName);
			ringtoneText.setSelected(true);
			ringtonePath = uriStr;
			ringtoneTitle = alarmName;
			ringtoneType = 1;
			useRingtone = true;

			updateRingtoneCheck();
			PreferenceStore.putString2(getApplicationContext(), "TaskRingTitle", ringtoneTitle);
			PreferenceStore.putString2(getApplicationContext(), "TaskRingPath", ringtonePath);
			PreferenceStore.putInt2(getApplicationContext(), "TaskRingType", ringtoneType);
			return;
		} else if (requestCode == 581 && resultCode == Activity.RESULT_OK) {
			int TYPE_MUSIC = 2;
			uri = null;
			Ringtone sound;
			try {
				uri = data.getData();
			} catch (Exception ignored) {
			}
			sound = null;
			if (uri != null) {
				sound = RingtoneManager.getRingtone(getApplicationContext(), uri);
			}
			// The title defaults to the "select music" text; if no Ringtone can be built from the
			// URI, a toast appears and nothing is changed.
			pickedTitle = selectMusicText;
			if (sound != null) {
				try {
					pickedTitle = sound.getTitle(getApplicationContext());
				} catch (Exception ignored) {
				}
			} else
				Toast.makeText(getApplicationContext(), noSupportMsg, Toast.LENGTH_LONG).show();

			if (uri == null || sound == null) {
				return;
			}
			uriStr = uri.toString();
			ringtoneText.setText(pickedTitle);
			ringtoneText.setSelected(true);
			ringtonePath = uriStr;
			ringtoneTitle = pickedTitle;
			ringtoneType = TYPE_MUSIC;
			useRingtone = false;

			updateRingtoneCheck();
			PreferenceStore.putString2(getApplicationContext(), "TaskRingTitle", ringtoneTitle);
			PreferenceStore.putString2(getApplicationContext(), "TaskRingPath", ringtonePath);
			PreferenceStore.putInt2(getApplicationContext(), "TaskRingType", ringtoneType);
			return;
		} else if (requestCode == 46767 && resultCode == Activity.RESULT_OK) {
			try {
				// The picker returns title, path and type. Types 1 and 8 are stored as music
				// (ringtoneType 2) and every other type as a ringtone (1). A failure while reading
				// the extras shows a toast and stores nothing.
				ringtoneTitle = data.getExtras().getString("AlarmRingTitle");
				ringtonePath = data.getExtras().getString("AlarmRingPath");
				int returnType = data.getExtras().getInt("AlarmType");
				try {
					ringtoneText.setText(ringtoneTitle);
					ringtoneText.setSelected(true);
					ringtoneType = 1;
					useRingtone = true;
					if (returnType == 1 || returnType == 8) {
						ringtoneType = 2;
						useRingtone = false;
					}
					updateRingtoneCheck();
				} catch (Exception ignored) {
				}
				PreferenceStore.putString2(getApplicationContext(), "TaskRingTitle", ringtoneTitle);
				PreferenceStore.putString2(getApplicationContext(), "TaskRingPath", ringtonePath);
				PreferenceStore.putInt2(getApplicationContext(), "TaskRingType", ringtoneType);
			} catch (Exception e) {
				String errGenMsg = "Error!";
				Toast.makeText(getApplicationContext(),
						errGenMsg + e.toString(),
						Toast.LENGTH_LONG).show();
			}
			return;

		} else if (requestCode == 490 && resultCode == Activity.RESULT_OK) {
			// create array list for the result
			ArrayList<String> voiceInText =
					data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

			// set the result to text view
			titleEdit.setText("");
			// requireNonNull throws if the result carries no list; otherwise the first phrase
			// replaces the title.
			titleEdit.append(Objects.requireNonNull(voiceInText).get(0));
			return;
		} else if (requestCode == 651 && resultCode == Activity.RESULT_OK) {
			// create array list for the result
			ArrayList<String> timeSpoken =
					data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			int sz = Objects.requireNonNull(timeSpoken).size();
			// Any part the speech does not supply keeps the value currently held in hourValue and
			// minuteValue.
			int hour = Integer.parseInt(hourValue);
			int min = Integer.parseInt(minuteValue);
			StringBuilder title = new StringBuilder();

			for (int u = 0; u < sz; u++) {
				// ":" is treated as a space, so "7:30 buy milk" becomes the words 7, 30, buy and
				// milk.
				String[] arrSpeech = timeSpoken.get(u).replace(":", " ").split(" ");
				int words = arrSpeech.length;
				String hourStr2;
				// A phrase of only spaces splits into no words and falls back to the literal hour
				// "07".
				if (words == 0) {
					hourStr2 = "07";
				} else if (words == 1) {
					// A single word is taken as the hour at minute 0, e.g. "7" gives 7:00.
					hourStr2 = arrSpeech[0];
					min = 0;
				} else {
					String first = arrSpeech[0];
					int len = first.length();
					String minuteStr2;
					int j;
					// A first word of three digits splits as h:mm ("730" gives 7:30) and four
					// digits as hh:mm ("1945" gives 19:45); the title then starts at the second
					// word. Longer first words are used whole as the hour.
					if (len > 2) {
						if (len == 3) {
							hourStr2 = first.substring(0, 1);
							minuteStr2 = first.substring(1);
							j = 1;
						} else if (len == 4) {
							hourStr2 = first.substring(0, 2);
							minuteStr2 = first.substring(2);
							j = 1;
						} else {
							minuteStr2 = "00";
							hourStr2 = first;
							j = 2;
						}
					} else {
						// A short first word is the hour and the second word is the minutes, so
						// the title starts at the third word, e.g. "7 30 buy milk" gives 7:30 and
						// "buy milk".
						minuteStr2 = arrSpeech[1];
						hourStr2 = first;
						j = 2;
					}

					if (isNonNegativeInt(minuteStr2)) {
						int numb = Integer.parseInt(minuteStr2);
						if (numb < 60)
							min = numb;
					} else {
						j = 1;
					}

					// the words after the time become the task title
					if (words > j) {
						title = new StringBuilder(arrSpeech[j]);
						while (++j < words) {
							title.append(" ");
							title.append(arrSpeech[j]);
						}
					}
				}

				int voical = 0;
				if (isNonNegativeInt(hourStr2)) {
					int numb = Integer.parseInt(hourStr2);
					// Hours from 0 to 23 are taken directly. A two-digit value from 24 to 99 is
					// read as one digit of hours and one of minutes, e.g. "45" gives 4:05.
					// Anything else rejects this phrase.
					if (numb < 24) {
						hour = numb;
						voical = 1;
					} else if (hourStr2.length() == 2) {
						hour = Integer.parseInt(hourStr2.substring(0, 1));
						min = Integer.parseInt(hourStr2.substring(1));
						voical = 1;
					}
				}

				if (voical == 1) {
					if (hour < 0)
						hour = -hour;
					if (min < 0)
						min = -min;

					// hourValue keeps the 24-hour form formatted here, while the 12-hour
					// conversion below changes only what is displayed.
					String hourFormat = (timeFormat24 && timeMode == 1) ? "%02d" : "%d";
					String hourText = String.format(Locale.US, hourFormat, hour);
					String minuteText = String.format(Locale.US, "%02d", min);
					String itm = title.toString();
					try {
						// Capitalises the first letter of the title; an empty title makes
						// substring throw and stays as it is.
						itm = itm.substring(0, 1).toUpperCase(Locale.ROOT)
								+ itm.substring(1);
					} catch (Exception ignored) {
					}
					titleEdit.setText("");
					titleEdit.append(itm);

					if (timeFormat24 || timeMode == 0) {
						if (hour == 0 && min == 0 && timeMode == 0) {
							min++;
							minuteText = String.format(Locale.US, "%02d", min);
						}
					} else {
						// 12-hour display: 0 shows as 12 AM, 12 as 12 PM and 15 as 3 PM.
						currentAmPm = amLabel;
						if (hour == 0)
							hour = 12;
						else if (hour >= 12) {
							currentAmPm = pmLabel;
							if (hour > 12)
								hour = hour - 12;
						}
						amPmText.setText(currentAmPm);
					}
					hourValue = hourText;
					minuteValue = minuteText;

					if (hour >= 0) {
						String hourStr = String.format(Locale.US, hourFormat, hour);
						alarmHourText.setText(hourStr);
					}
					alarmMinuteText.setText(minuteValue);
					// The first phrase that yields a valid hour wins; the warning toast appears
					// only after the last phrase has also failed.
					return;
				}
				if (u == sz - 1) {
					if (speakWarning == null)
						speakWarning = getString(R.string.SpeakWarning);
					Toast.makeText(getApplicationContext(), speakWarning, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Must run after onCreate has resolved the colours, text sizes and textTypeface, because the
	 * style helpers called at its end read them. It also sets timeFormat24 and the AM/PM labels
	 * that updateTimeViews later relies on.
	 */
	private void initializeFields(int titleColorIdx, Typeface titlesTypeface) {
		titleEdit = findViewById(R.id.TaskTitle);
		bodyEdit = findViewById(R.id.TaskBody);

		String titleText = PreferenceStore.getString2(getApplicationContext(), "TaskTitle", "");
		String bodyText = PreferenceStore.getString2(getApplicationContext(), "TaskBody", "");
		titleEdit.setText(titleText);
		bodyEdit.setText(bodyText);

		speechBtn = findViewById(R.id.SpeachBtn);
		copyTextBtn = findViewById(R.id.CopyTextBtn);

		alarmDurationHelpBtn = findViewById(R.id.AlarmDuratHelpBtn);
		forceSndHelpBtn = findViewById(R.id.TaskForceSndHelpBtn);

		boolean showHelpbtn = PreferenceStore.getBoolean2(getApplicationContext(),
				"ShowHelpState", true);
		// Swallows the NullPointerException raised when either help icon is missing from the
		// layout.
		try {
			setHelpIconsVisible(showHelpbtn);
		} catch (NullPointerException ignored) {
		}

		timeFormat24 = PreferenceStore.getBoolean2(getApplicationContext(),
				"TimeFormat", true);

		// AM and PM labels come from the default locale's DateFormatSymbols, index 0 being AM and
		// index 1 PM; the current label starts as AM.
		String[] amPmStrings = new DateFormatSymbols().getAmPmStrings();
		amLabel = amPmStrings[0];
		pmLabel = amPmStrings[1];
		currentAmPm = amLabel;

		okLabel = getString(R.string.Ok);
		abortLabel = getString(R.string.Abort);
		atTimeLabel = getString(R.string.AlarmAtTime);
		inTimeLabel = getString(R.string.AlarmInTime);
		selectMusicText = getString(R.string.SelectMusic);
		selectRingtoneText = getString(R.string.SelectRingtone);
		noSupportMsg = getString(R.string.NoSupport);
		alarmDurations = getResources().getStringArray(R.array.AlarmDuration);

		ringtoneText = findViewById(R.id.TaskSelectRingtone);
		ringtoneCheck = findViewById(R.id.RingtoneCheck);

		ringDurationLayout = findViewById(R.id.AlarmSelRingDurLay);
		ringHourText = findViewById(R.id.AlarmRingDurHour);
		ringHourLabel = findViewById(R.id.AlarmRingDurHourTxt);

		ringMinuteText = findViewById(R.id.AlarmRingDurMin);
		ringMinuteLabel = findViewById(R.id.AlarmRingDurMinTxt);

		ringSecondText = findViewById(R.id.AlarmRingDurSec);
		ringSecondLabel = findViewById(R.id.AlarmRingDurSecTxt);

		vibrDurationSpinner = findViewById(R.id.TaskSelectVibrDuration);
		volumeText = findViewById(R.id.AlarmSelectRingVolume);
		soundCheck = findViewById(R.id.SoundCheckBoxTask);
		volumeUpCheck = findViewById(R.id.checkBoxVolumeUp);

		vibrateCheck = findViewById(R.id.VibrateCheckBoxTask);

		notifRadio = findViewById(R.id.radioNotif);
		alarmRadio = findViewById(R.id.radioAlarm);
		noteRadio = findViewById(R.id.radioNote);

		alarmNotifLayout = findViewById(R.id.TaskAlarmNotif);

		titleDateText = findViewById(R.id.TitleDateTask);
		spaceTimeText = findViewById(R.id.SpaceBeforeTimeTask);
		spaceRemindText = findViewById(R.id.SpaceBeforeRmindTask);

		alarmVolumeText = findViewById(R.id.AlarmRingVolume);
		forceSoundCheck = findViewById(R.id.CheckTaskForceSnd);
		readTaskCheck = findViewById(R.id.CheckReadTask);
		autoDeleteCheck = findViewById(R.id.CheckAutoDelete);

		ringDurationText = findViewById(R.id.TaskRingDuration);
		vibrDurationText = findViewById(R.id.TaskVibrDuration);

		configTitle = findViewById(R.id.TaskConfigTitle);

		snoozeDurationText = findViewById(R.id.SnoozeDurTxt);

		snoozeHourLabel = findViewById(R.id.SnoozeDurHrTxt);
		snoozeMinuteLabel = findViewById(R.id.SnoozeDurMinTxt);
		snoozeHourText = findViewById(R.id.SnoozeDurHr);
		snoozeMinuteText = findViewById(R.id.SnoozeDurMin);

		snoozeLayout = findViewById(R.id.SnoozeSelRingDurLay);
		vibrLayout = findViewById(R.id.TaskVibrDurLay);

		alarmHourText = findViewById(R.id.AlarmTimeHour);
		alarmMinuteText = findViewById(R.id.AlarmTimeMinutes);
		amPmText = findViewById(R.id.AmPmTxt);
		timeSeparatorText = findViewById(R.id.AlarmTimeSeparator);
		alarmAtOrInBtn = findViewById(R.id.AlarmAtOrInBtn);

		timeLayout = findViewById(R.id.AlarmTimeLayout);
		repeatSpinner = findViewById(R.id.SpinnerRepeat);
		repeatNumberSpinner = findViewById(R.id.SpinnerRepeatNumber);
		voiceAlarmBtn = findViewById(R.id.SetVoiceAlarm);
		if (btnTextColorIdx > 0) {
			speechBtn.setColorFilter(btnColor);
			copyTextBtn.setColorFilter(btnColor);
			voiceAlarmBtn.setColorFilter(btnColor);

			alarmDurationHelpBtn.setColorFilter(btnColor);
			forceSndHelpBtn.setColorFilter(btnColor);

		}
		voiceAlarmBtn.setOnClickListener(view -> onVoiceAlarmClick(view));
		ringtoneCheck.setOnClickListener(view -> toggleRingtoneMode(view));
		alarmAtOrInBtn.setOnClickListener(view -> toggleTimeMode(view));

		bodyEdit.setOnTouchListener((v, event) -> onBodyTouch(v, event));
		// Uses stored button background index 2 when none is set; applyButtonBackground does
		// nothing unless buttonsBgEnabled was already read in onCreate.
		applyButtonBackground(PreferenceStore.getInt2(getApplicationContext(), "ButtonsBg", 2));

		applyHeaderStyles(titleColorIdx, titlesTypeface);
		applyTextStyles(textTypeface);
		applyTitleStyles(textTypeface);

		// Checks for a speech recognizer.
		checkSpeechAvailable();

		//there is Speech
		speechBtn.setOnClickListener(view -> onSpeechClick(view));
		copyTextBtn.setOnClickListener(view -> copyTitleToBody(view));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// With the FullScreenState setting on, the light status bar is set before super.onCreate,
		// and the system bars are hidden only after setContentView.
		boolean light = PreferenceStore.getBoolean2(getApplicationContext(), "FullScreenState",		false);
		if (light) ThemeUtils.setLightStatusBar(getWindow(), true);
		super.onCreate(savedInstanceState);

		int colorIdx = PreferenceStore.getInt2(getApplicationContext(), "BackGround", 13);

		// Applied before setContentView so that the style affects the inflated views.
		applyTheme(colorIdx);

		// Aggiorna la configurazione della lingua
		LocaleContextWrapper.updateLocaleConfig(this);

		overridePendingTransition(R.anim.enter_anim, R.anim.leave_anim);

		setContentView(R.layout.task_default_profile);

		// full screen
		if (light) ThemeUtils.hideSystemBars(getWindow());

		Context context = getApplicationContext();

		RelativeLayout background = findViewById(R.id.MainlayoutAddTasks);

		int titleColorIdx = PreferenceStore.getInt2(context, "TitlesColor", 20);
		int titlesizeIdx = PreferenceStore.getInt2(context, "TitlesSize", 6);
		int textSizeIndex = PreferenceStore.getInt2(context, "TextSize", 3);
		TypedArray taTextSize = getResources().obtainTypedArray(R.array.TextSizes);

		// Indexes into the TextSizes array, falling back to text_size5 for the body and text_size6
		// for titles when an entry has no resource.
		int resid = taTextSize.getResourceId(textSizeIndex, R.dimen.text_size5);
		textSize = getResources().getDimension(resid);
		resid = taTextSize.getResourceId(titlesizeIdx, R.dimen.text_size6);
		titleSize = getResources().getDimension(resid);
		taTextSize.recycle();

		TypedArray taTextColor = getResources().obtainTypedArray(R.array.TextColors);

		int colorIndex2 = PreferenceStore.getInt2(context, "TitlesColor", 20);
		int textColorIdx = PreferenceStore.getInt2(context, "TextColor", 0);
		btnTextColorIdx = PreferenceStore.getInt2(context, "BtnTextColor", 0);
		int btnTxtColor, titleColor, textClr;

		resid = taTextColor.getResourceId(btnTextColorIdx, R.color.TitlesColors);
		btnTxtColor = ContextCompat.getColor(context, resid);

		// titlesColor ends up with the colour at the TextColor setting index, and textColor with
		// the colour at the TitlesColor index.
		resid = taTextColor.getResourceId(textColorIdx, R.color.TitlesColors);
		titleColor = ContextCompat.getColor(context, resid);

		resid = taTextColor.getResourceId(colorIndex2, R.color.TitlesColors);
		textClr = ContextCompat.getColor(context, resid);

		btnColor = btnTxtColor;
		titlesColor = titleColor;
		textColor = textClr;
		taTextColor.recycle();

		buttonsBgEnabled = PreferenceStore.getBoolean2(getApplicationContext(), "ButtonsBackgroundCheck", false);

		TypedArray taBackColor = getResources().obtainTypedArray(R.array.BackgroundColor);
		// The last BackgroundColor entry means the system wallpaper. Its drawable is set on the
		// root layout, and the manager is then asked to forget its loaded copy; any failure keeps
		// the layout's own background.
		if (colorIdx == taBackColor.length() - 1) {
			taBackColor.recycle();

			wallpaperManager = null;
			Drawable wallPaper;
			//try set wallpaper
			try {
				wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
				wallPaper = wallpaperManager.getDrawable();
				background.setBackground(wallPaper);
			} catch (Throwable ignored) {
			}
			//release the system wall paper when it is no longer needed
			try {
				if (wallpaperManager != null)
					wallpaperManager.forgetLoadedWallpaper();
				wallpaperManager = null;
			} catch (Exception ignored) {
			}
		} else {
			resid = taBackColor.getResourceId(colorIdx, R.drawable.background_1);
			taBackColor.recycle();
			background.setBackgroundResource(resid);
		}

		fontNames = getResources().getStringArray(R.array.TextFontArray);

		int fontIdx = PreferenceStore.getInt2(context, "TitlesFont", 1);
		int textFontIdx = PreferenceStore.getInt2(context, "TextFont", 1);

		Typeface titlesTypeface = ThemeUtils.loadFont(fontIdx, getApplicationContext(), fontNames);
		textTypeface = ThemeUtils.loadFont(textFontIdx, getApplicationContext(), fontNames);

		TypedArray taBackColor2 = getResources().obtainTypedArray(R.array.BackgroundColor2);
		resid = taBackColor2.getResourceId(colorIdx, R.drawable.background_1);
		taBackColor2.recycle();
		dialogBgRes = resid;

		// Everything initializeFields styles depends on the values resolved above, so this call
		// must stay after them.
		initializeFields(titleColorIdx, titlesTypeface);

		Calendar calendar = Calendar.getInstance();
		int hourNow = calendar.get(Calendar.HOUR_OF_DAY);
		int minuteNow = calendar.get(Calendar.MINUTE);

		notifOptionsLayout = findViewById(R.id.OptionsTaskNotif);
		ringtoneOptionsLayout = findViewById(R.id.OptionsTaskRingtone);

		String format;

		// The check-mark and radio tint setters need API 21, and they run only when a non-default
		// text colour is chosen.
		if (textColorIdx > 0 && Build.VERSION.SDK_INT >= 21) {
			int color = titlesColor;
			ColorStateList tintList2 =
					ThemeUtils.createCheckedColorStateList(color, color);
			forceSoundCheck.setCheckMarkTintList(tintList2);
			volumeUpCheck.setCheckMarkTintList(tintList2);
			ringtoneCheck.setCheckMarkTintList(tintList2);
			soundCheck.setCheckMarkTintList(tintList2);
			vibrateCheck.setCheckMarkTintList(tintList2);
			readTaskCheck.setCheckMarkTintList(tintList2);
			autoDeleteCheck.setCheckMarkTintList(tintList2);

			notifRadio.setButtonTintList(tintList2);
			alarmRadio.setButtonTintList(tintList2);
			noteRadio.setButtonTintList(tintList2);
		}
		// AlarmOrNotif 0 selects notification, 1 alarm and any other value note, matching the
		// values stored by the three radio handlers.
		int checkAlarmOrNotif = PreferenceStore.getInt2(context, "AlarmOrNotif", 0);
		if (checkAlarmOrNotif != 0) {
			if (checkAlarmOrNotif == 1) {
				int vis = View.VISIBLE;
				alarmRadio.setChecked(true);
				notifOptionsLayout.setVisibility(View.GONE);
				ringtoneOptionsLayout.setVisibility(vis);
				vibrateCheck.setVisibility(vis);
			} else {
				int vis = View.GONE;
				noteRadio.setChecked(true);
				notifOptionsLayout.setVisibility(vis);
				ringtoneOptionsLayout.setVisibility(vis);
				alarmNotifLayout.setVisibility(vis);
			}
		} else {
			int vis = View.GONE;
			notifRadio.setChecked(true);
			notifOptionsLayout.setVisibility(View.VISIBLE);
			ringtoneOptionsLayout.setVisibility(vis);
			vibrateCheck.setVisibility(vis);
			vibrLayout.setVisibility(vis);
		}
		// Listeners are attached after the stored choice has been checked, so restoring it does
		// not run the handlers or store the value again.
		alarmRadio.setOnCheckedChangeListener(
				(buttonView, isChecked) -> onAlarmChecked(buttonView, isChecked));
		noteRadio.setOnCheckedChangeListener(
				(buttonView, isChecked) -> onNoteChecked(buttonView, isChecked));
		notifRadio.setOnCheckedChangeListener(
				(buttonView, isChecked) -> onNotifChecked(buttonView, isChecked));

		ringtoneType = PreferenceStore.getInt2(getApplicationContext(), "TaskRingType", 1);

		ringtonePath = PreferenceStore.getString2(getApplicationContext(), "TaskRingPath", null);
		ringtoneTitle = PreferenceStore.getString2(getApplicationContext(), "TaskRingTitle", "");

		if (ringtonePath != null) {
			ringtoneText.setText(ringtoneTitle);
			ringtoneText.setSelected(true);
		}

		// With no stored type the default 1 applies, so a fresh install starts in ringtone mode.
		useRingtone = ringtoneType == 1;

		updateRingtoneCheck();
		// A long click opens the system ringtone or music picker; a plain click opens the in-app
		// SoundPickerActivity.
		ringtoneText.setOnLongClickListener(this::pickRingtone);
		ringtoneText.setOnClickListener(v -> chooseSound(v));

		int timeNumbers = 99;

		String hourStr2, minuteStr2;

		timeMode = PreferenceStore.getInt2(getApplicationContext(), "TaskTimeCheckState", 0);
		// A delay defaults to 1 hour 0 minutes and a clock time to the current time; stored
		// strings win over both defaults.
		if (timeMode == 0) {
			hourStr2 = timeFormat24 ? "01" : "1";
			minuteStr2 = "00";
			hourStr2 = PreferenceStore.getString2(getApplicationContext(), "TaskInHour", hourStr2);
			minuteStr2 = PreferenceStore.getString2(getApplicationContext(),
					"TaskInMinute", minuteStr2);
		} else {
			format = timeFormat24 ? "%02d" : "%d";
			hourStr2 = String.format(Locale.US, format, hourNow);
			minuteStr2 = String.format(Locale.US, "%02d", minuteNow);
			hourStr2 = PreferenceStore.getString2(getApplicationContext(), "TaskHour", hourStr2);
			minuteStr2 = PreferenceStore.getString2(getApplicationContext(), "TaskMinute", minuteStr2);
		}
		hourValue = hourStr2;
		minuteValue = minuteStr2;

		updateTimeViews();

		try {
			if (titleEdit.requestFocus()) {
				InputMethodManager keyboard = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(titleEdit, 1);
			}
		} catch (Exception ignored) {
		}

		// Fills entries with "1" to "99": count is incremented inside valueOf, so index 0 holds
		// "1" and index 98 holds "99".
		String[] choiseArray2 = new String[timeNumbers];
		for (int count = 0; count < timeNumbers; ) {
			choiseArray2[count] = String.valueOf(++count);
		}

		ArrayAdapter<String> numbAdapter = createSpinnerAdapter(choiseArray2);
		repeatNumberSpinner.setAdapter(numbAdapter);

		int repeatiCount = PreferenceStore.getInt2(context, "SpinnerRepeat", 0);
		repeatNumberPos = PreferenceStore.getInt2(context, "SpinnerRepeatNumb", 0);

		// Only repeat types 1, 2, 3, 7 and 8 show the count spinner, the same set the selection
		// listener checks.
		if (repeatiCount == 1 || repeatiCount == 2 || repeatiCount == 3
				|| repeatiCount == 7 || repeatiCount == 8) {
			repeatNumberSpinner.setVisibility(View.VISIBLE);
			repeatNumberSpinner.setSelection(repeatNumberPos);
		} else
			repeatNumberSpinner.setVisibility(View.GONE);

		String[] choiseArray = getResources().getStringArray(R.array.TasksRepeat);
		ArrayAdapter<String> typeAdapter = createSpinnerAdapter(choiseArray);
		repeatSpinner.setAdapter(typeAdapter);
		repeatSpinner.setSelection(repeatiCount);

		// repeat number spinner
		repeatSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View v,
									   int position, long id) {
				int vis;
				// For an ArrayAdapter the item id equals the position, so repeatType is the
				// selected index.
				repeatType = (int) repeatSpinner.getSelectedItemId();
				PreferenceStore.putInt2(getApplicationContext(), "SpinnerRepeat", repeatType);
				if (repeatType == 1 || repeatType == 2
						|| repeatType == 3 || repeatType == 7
						|| repeatType == 8) {
					repeatNumberSpinner.setVisibility(View.VISIBLE);
					// The first selection after setup reapplies the stored count once and sets the
					// -1 marker; the count listener then stores new picks and replaces the marker.
					if (repeatNumberPos != -1) {
						repeatNumberSpinner.setSelection(repeatNumberPos,
								true);
						repeatNumberPos = -1;
					}

				} else {
					vis = View.GONE;
					repeatNumberSpinner.setVisibility(vis);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});

		repeatNumberSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
									   View selectedItemView, int position, long id) {
				repeatNumberPos = repeatNumberSpinner.getSelectedItemPosition();
				PreferenceStore.putInt2(getApplicationContext(), "SpinnerRepeatNumb", repeatNumberPos);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});


		//load resume value
		if (PreferenceStore.getInt2(context, "SoundCheckBox", 0) == 1)
			soundCheck.setChecked(true);
		boolean tst = PreferenceStore.getBoolean2(context, "IncreasingVolume", false);
		volumeUpCheck.setChecked(tst);
		volumeUpCheck.setOnClickListener(view -> toggleVolumeUp(view));

		int val = PreferenceStore.getInt2(context, "VibrateCheckBox", 0);
		if (val == 1)
			vibrateCheck.setChecked(true);
		else {
			int vis = View.GONE;
			vibrLayout.setVisibility(vis);
		}
		// Stored values under 1000 are taken as minutes and turned into milliseconds, with 0
		// giving 300000 (5 min) and the default 5 giving 300000 too. The converted value is
		// written back so this happens once.
		ringDurationPos = PreferenceStore.getInt2(context, "TaskRingDurationPosition", 5);
		if (ringDurationPos < 1000) {
			if (ringDurationPos == 0)
				ringDurationPos = 300000;
			else
				ringDurationPos = ringDurationPos * 60 * 1000;
			PreferenceStore.putInt2(context, "TaskRingDurationPosition", ringDurationPos);
		}

		showDuration(ringDurationPos);
		ringDurationLayout.setOnClickListener(this::onRingDurationClick);

		vibrDurationPos = PreferenceStore.getInt2(context, "TaskVibrDuraPosition", 0);

		ArrayAdapter<String> vibrDurAdapter = createSpinnerAdapter(alarmDurations);
		vibrDurationSpinner.setAdapter(vibrDurAdapter);
		vibrDurationSpinner.setSelection(vibrDurationPos);
		vibrDurationSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
									   View selectedItemView, int position, long id) {
				vibrDurationPos = vibrDurationSpinner.getSelectedItemPosition();
				PreferenceStore.putInt2(getApplicationContext(), "TaskVibrDuraPosition", vibrDurationPos);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		//load snooze time
		snoozeHour = PreferenceStore.getInt2(context, "TaskSnoozeHour", 0);
		snoozeMinute = PreferenceStore.getInt2(context, "TaskSnoozeMinute", 5);
		String hourStr = String.format(Locale.US, "%02d", snoozeHour);
		String minuteStr = String.format(Locale.US, "%02d", snoozeMinute);
		snoozeHourText.setText(hourStr);
		snoozeMinuteText.setText(minuteStr);
		snoozeLayout.setOnClickListener(view -> onSnoozeClick(view));

		alarmDurationHelpBtn.setOnClickListener(view -> showTaskSoundHelp(view));
		boolean chk;
		chk = PreferenceStore.getBoolean2(context, "TaskForceSound", true);
		forceSoundCheck.setChecked(chk);
		forceSoundCheck.setOnClickListener(view -> toggleForceSound(view));
		forceSndHelpBtn.setOnClickListener(view -> showForceSndHelp(view));

		chk = PreferenceStore.getBoolean2(context, "ReadTask", false);
		readTaskCheck.setChecked(chk);
		readTaskCheck.setOnClickListener(view -> toggleReadTask(view));

		chk = PreferenceStore.getBoolean2(context, "AutoDeleteTaskState", false);
		autoDeleteCheck.setChecked(chk);
		autoDeleteCheck.setOnClickListener(view -> toggleAutoDelete(view));
		vibrateCheck.setOnClickListener(view -> toggleVibrate(view));

		timeLayout.setOnClickListener(view -> onTimePickerClick(view));

		soundCheck.setOnClickListener(
				view -> toggleSound(view));
		// A missing volume defaults to "50", shown as "50 %".
		alarmVolumeValue = PreferenceStore.getString2(getApplicationContext(),
				"AlarmVolValue", "50");
		if (alarmVolumeValue != null) {
			String vol = alarmVolumeValue + " %";
			volumeText.setText(vol);
		}
		volumeText.setOnClickListener(view -> showVolumeDialog(view));

		//back button
		ImageView backBtn;
		backBtn = findViewById(R.id.btnBack);
		if (btnTextColorIdx > 0)
			backBtn.setColorFilter(btnColor);
		backBtn.setOnClickListener(view -> onBackClick(view));
	}

	@Override
	protected void onDestroy() {
		// Releases the wallpaper copy if onCreate still holds a manager, and drops the string
		// arrays before the activity is destroyed.
		try {
			if (wallpaperManager != null)
				wallpaperManager.forgetLoadedWallpaper();
			wallpaperManager = null;
		} catch (Exception ignored) {
		}

		fontNames = null;
		alarmDurations = null;
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResult) {
		int REQUEST_PERMISSION = 7849;
		// A grant always opens the in-app sound picker, even when the request came from the
		// long-click path. A denial shows a dialog whose Activate button opens the app's settings
		// page.
		if (requestCode == REQUEST_PERMISSION) {
			if ((grantResult.length > 0)
					&& (grantResult[0] == PackageManager.PERMISSION_GRANTED))
				launchSoundPicker();
			else
				showConfirmDialog(getString(R.string.PermissionsWarn),
						(dialog, which) -> openAppSettings(dialog, which));
		} else
			super.onRequestPermissionsResult(requestCode, permissions, grantResult);

	}

	private void onBackClick(View view) {
		onBackPressed();
	}

	/**
	 * Result of the platform picker. A delay of 0:00 becomes 0:01; for a 24-hour clock or a delay
	 * the picked hour is used as is.
	 */
	private void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		if (timeMode == 0 && hourOfDay == 0 && minute == 0)
			minute++;

		String hourFormat = (timeFormat24 && timeMode == 1) ? "%02d" : "%d";

		if (timeFormat24 || timeMode == 0) {
			hourValue = String.format(Locale.US, hourFormat, hourOfDay);
			minuteValue = String.format(Locale.US, "%02d", minute);
		} else {
			// 12-hour clock conversion: 0 becomes 12 AM, 12 stays 12 PM, and 15 becomes 3 PM.
			if (hourOfDay >= 12) {
				currentAmPm = pmLabel;
				hourOfDay -= 12;
				if (hourOfDay == 0)
					hourOfDay = 12;
			} else {
				currentAmPm = amLabel;
			}

			if (timeMode == 1 && hourOfDay == 0)
				hourOfDay = 12;

			hourValue = String.format(Locale.US, hourFormat, hourOfDay);
			minuteValue = String.format(Locale.US, "%02d", minute);
			amPmText.setText(currentAmPm);
		}
		setFormattedTime(alarmHourText, hourValue);
		alarmMinuteText.setText(minuteValue);
	}

	// moves focus to the next field once two digits are typed, or trims an out-of-range first digit
	private static class RangeLimitWatcher implements TextWatcher {
		private final EditText field;
		private final EditText nextField;
		private final int mode;

		RangeLimitWatcher(EditText field, EditText nextField, int mode) {
			this.field = field;
			this.nextField = nextField;
			this.mode = mode;
		}

		@Override
		public void afterTextChanged(Editable editable) {
			String digitsStr = field.getText().toString();
			if (digitsStr.length() == 2) {
				int firstDigit = Integer.parseInt(digitsStr.substring(0, 1));
				// In mode 2 any single digit is below 10, so every two-digit entry moves focus on.
				// In mode 1, e.g. "75" is cut back to "7".
				if (mode == 2 && firstDigit < 10 || mode == 1 && firstDigit < 6) {
					nextField.requestFocus();
				} else {
					field.setText("");
					field.setText(String.valueOf(firstDigit));
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	// moves focus to the next field once two digits are typed
	private static class AutoAdvanceWatcher implements TextWatcher {
		private final EditText field;
		private final EditText nextField;

		AutoAdvanceWatcher(EditText field, EditText nextField) {
			this.field = field;
			this.nextField = nextField;
		}

		@Override
		public void afterTextChanged(Editable editable) {
			// No range check is made, so the hours field accepts any two digits before focus moves
			// on.
			if (field.getText().toString().length() == 2) {
				nextField.requestFocus();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	// moves focus to the previous field of the quick timer dialog
	private static class FocusNavClickListener implements View.OnClickListener {
		private final int mode;
		private final EditText secondsEdit;
		private final EditText minutesEdit;
		private final EditText hoursEdit;

		FocusNavClickListener(int mode, EditText secondsEdit, EditText minutesEdit, EditText hoursEdit) {
			this.mode = mode;
			this.secondsEdit = secondsEdit;
			this.minutesEdit = minutesEdit;
			this.hoursEdit = hoursEdit;
		}

		@Override
		public void onClick(View view) {
			EditText target;
			if (mode == 2) {
				if (!secondsEdit.isFocused()) {
					return;
				}
				target = minutesEdit;
			} else {
				if (hoursEdit.isFocused()) {
					return;
				}
				if (!secondsEdit.isFocused()) {
					target = hoursEdit;
				} else {
					target = minutesEdit;
				}
			}
			target.requestFocus();
		}
	}

}
