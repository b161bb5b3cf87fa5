/*
 * Screen that creates a new task or edits an existing one as an alarm, a notification or a note,
 * stores it in the Taches table and schedules its broadcast with AlarmManager. onCreate applies
 * the background theme before inflating the layout, builds the colour gallery and calls initViews.
 * initViews loads styles, reads saved preferences (TaskId -1) or the caller's extras, wires
 * listeners and ends with applyState to fill the form. Fields such as taskHour, taskMinute,
 * amPmValue and timeCheckState carry the time between the text views, both time pickers, voice
 * input and saveTask, which reads the shown text back. Picker and speech results return through
 * onActivityResult by request code.
 */
package com.evribex.tasksfreemillenium;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BaseBundle;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.android.play.core.splitcompat.SplitCompat;
import com.evribex.tasksfreemillenium.helper.DateFieldWatcher;
import com.evribex.tasksfreemillenium.helper.ShortDateFieldWatcher;
import com.evribex.tasksfreemillenium.helper.ThreeFieldDatePicker;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import us.feras.ecogallery.EcoGallery;
import us.feras.ecogallery.EcoGalleryAdapterView;

/**
 * The form's values live in fields so lifecycle callbacks, pickers and saveTask can share them.
 * Codes used throughout: timeCheckState 1 means a fixed date and time and 0 a delay from now;
 * NotifOrAlarm 0 is a notification, 1 an alarm, 2 a note; vibrateCheck packs the vibrate and read
 * boxes into 0 to 3 (see setVibrateState); ringtoneType 1 goes with a checked ringtone box and 2
 * with a chosen music file.
 */
public class AddTaskActivity extends AppCompatActivity {


  /*
      Variable definition.
   */

    private boolean isEnglishUs = false; // US used a particular date format Month/Day/Year.
    /**
     * repeatSpinner picks the repeat kind; repeatNumberSpinner holds counts 1 to 99 and is shown
     * only for kinds that take a count, not for kinds 0, 4, 5 or 6.
     */
    private Spinner repeatSpinner, repeatNumberSpinner;
    private Typeface textTypeface;
    /**
     * backgroundIndex is read from the BackGround preference in onCreate, before initViews uses it
     * to pick backgroundRes; initViews then rereads the same preference to pick backgroundRes2 for
     * the custom time dialog.
     */
    private int backgroundIndex, buttonTextColorIndex, backgroundRes, backgroundRes2;
    private EditText titleInput, bodyInput;
    private int titleColor, textColor, buttonTextColor;
    private float baseTextSize, titleSize;
    private EditText hoursInput, minutesInput;
    /**
     * taskHour and taskMinute hold display text: minutes as two digits, hours padded to two digits
     * only on the 24-hour clock in date mode and without a leading zero otherwise.
     */
    private String taskHour, taskMinute, taskDay, taskMonth, taskYear, amPmValue, taskTitle, taskBody;
    private int timeCheckState, NotifOrAlarm, soundCheck, vibrateCheck;
    private CheckedTextView ringtoneCheck, soundCheckBox, vibrateCheckBox, readCheckBox;
    private RadioButton alarmRadio, notifRadio, noteRadio;
    private LinearLayout dateLayout, timeLayout, alarmNotifLayout, optionsNotifLayout, ringtoneOptionsLayout;
    private ImageView speechButton, voiceButton, modifyButton;
    /**
     * is24Hour comes from the TimeFormat preference (default true), not from the device setting,
     * and each hour conversion in this class branches on it.
     */
    private boolean timePickerStateFlag, is24Hour, ringtoneChecked, buttonsBackgroundCheck;
    private EditText dayInput, monthInput, yearInput;
    private String abortLabel, selectMusicLabel, selectRingtoneLabel, pleaseAddTitleMessage;
    private String noteText, ringtonePath, ringtoneTitle, noSupportMessage, alarmAtTimeLabel, alarmInTimeLabel;
    private String amLabel, pmLabel, speakWarning;
    private String ringtoneUri = null;
    private Button cancelButton, addButton;
    private ImageView configIcon, copyTextButton;
    /**
     * repeatNumberPosition is the stored count position; the repeat listener applies it once and
     * then sets it to -1 so later changes of kind keep the user's count. pendingRepeatPosition
     * starts at 0 and is handled the same way.
     */
    private int repeatPosition, pendingRepeatPosition, repeatNumberPosition, priority;
    /**
     * Item id of the current repeat kind, kept up to date by the spinner listener; saveTask turns
     * it into the repeat length in seconds.
     */
    private int repeatIndex = 0;
    /**
     * taskId is -1 for a new task; taskMonthNum is zero-based, 0 being the first month; a
     * savedDayOfWeek other than 8 replaces dayOfWeek when a new task is set up.
     */
    private int taskId, taskMonthNum, savedDayOfWeek, galleryItemBackground;
    /**
     * Set to 1 while the custom time dialog is open, so showTimePicker does not open a second one;
     * reset to 0 on save or cancel.
     */
    private int dialogState = 0;
    /**
     * Filled once from ThemeUtils.getScreenSize; itemSize is a tenth of it and sizes the gallery
     * circles.
     */
    private int galleryWidth = 0;
    private int itemSize = 100;
    private boolean isNewTask, isLollipop;
    /**
     * Makes checkLocale do its lookup only once per instance.
     */
    private boolean firstRun = true;
    private TextView separatorText, alarmHourText, alarmMinuteText, amPmText, spaceBeforeRemindText;
    private TextView configTitleText, dateTitleText, spaceBeforeTimeText, alarmAtOrInButton, amPmButton, ringtoneLabel;
    /**
     * Read from the caller's extras when editing and handed back through
     * AppSettings.AlarmStateHolder after saving.
     */
    private int firstPosition, taskKind;
    private AlertDialog timeDialog;
    private int dayOfWeek, ringtoneType;
    private RelativeLayout mainLayout;
    /**
     * String arrays from resources; daysOfWeek is indexed directly by Calendar.DAY_OF_WEEK (1 to
     * 7). colorNames holds the 13 gallery colours, indexed by priority.
     */
    private String[] daysOfWeek, curDaysOfWeek, monthsOfYear, colorNames, fontNames;
    private WallpaperManager wallpaperManager;
    private Drawable wallpaperDrawable;
    private Calendar calendar;
    /**
     * Created lazily by initTintList and shared by every spinner adapter.
     */
    private ColorStateList tintList = null;

    // Schedule the task with the most precise alarm API the device offers.
    private void scheduleAlarm(AlarmManager alarmManager, long seconds, PendingIntent rtc_wakeup, int taskId) {
        // The parameter named seconds carries an epoch time in milliseconds. From API 21
        // setAlarmClock is used, which also hands the system an intent to show the alarm, here one
        // opening MainActivity on this task; API 19 and 20 use setExact, which is not deferred the
        // way set can be; older versions fall back to set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A negative id is made positive: -12 and 12 both become 12, used as the request code
            // and as the TaskEditID extra.
            int reqCode = taskId < 0 ? -taskId : taskId;
            Intent openIntent = new Intent(getApplicationContext(), MainActivity.class);
            openIntent.putExtra("TaskEditID", reqCode);
            openIntent.putExtra("StopWatchOpen", 0);
            openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_UPDATE_CURRENT makes an existing pending intent with the same request code take
            // these new extras instead of keeping the old ones.
            PendingIntent showIntent = PendingIntent.getActivity(getApplicationContext(), reqCode, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager.AlarmClockInfo alarmClock = new AlarmManager.AlarmClockInfo(seconds, showIntent);
            alarmManager.setAlarmClock(alarmClock, rtc_wakeup);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, seconds, rtc_wakeup);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, seconds, rtc_wakeup);
        }
    }


	/*
	  Handler methods.
	 */

    // Switch between an alarm at a given time and an alarm after a delay.
    private void toggleAmPm(View v) {
        // Parses the shown hour; text that is not digits would throw here.
        int pickedHour = Integer.parseInt(alarmHourText.getText().toString());
        // Date mode switches to delay mode: the button label becomes alarmInTimeLabel and the date
        // row and AM/PM label are hidden.
        if (timeCheckState == 1) {
            // Only the first two characters of the minute text are kept, so substring needs at
            // least two characters in the minute view.
            String textMrMin = alarmMinuteText.getText().toString().substring(0, 2);
            int pickedMinute = Integer.parseInt(textMrMin);
            alarmAtOrInButton.setText(alarmInTimeLabel);
            alarmAtOrInButton.setSelected(true);
            // A shown 0:00 would be a zero delay, so the minute is set to 01.
            if ((pickedHour == 0) && (pickedMinute == 0)) {
                alarmMinuteText.setText(String.format(Locale.US, "%02d", 1));
            }
            if (!is24Hour) {
                alarmMinuteText.setText(textMrMin);
            }
            dateLayout.setVisibility(View.GONE);
            amPmText.setVisibility(View.GONE);
            timeCheckState = 0;
        } else {
            // Delay mode switches to date mode. On the 12-hour clock the hour is folded: 0 gives
            // AM, 15 gives 3 PM, 12 stays 12 PM, and 1 to 11 keep the current amPmValue.
            alarmAtOrInButton.setText(alarmAtTimeLabel);
            alarmAtOrInButton.setSelected(true);
            dateLayout.setVisibility(View.VISIBLE);
            if (!is24Hour) {
                amPmText.setVisibility(View.VISIBLE);
                if (pickedHour == 0) {
                    amPmValue = amLabel;
                } else if (pickedHour >= 12) {
                    if (pickedHour > 12) {
                        pickedHour = pickedHour - 12;
                    }
                    amPmValue = pmLabel;
                }
                amPmText.setText(amPmValue);
            }
            timeCheckState = 1;
        }
        // Zero padding applies only to the 24-hour clock in date mode: hour 7 shows as 07 there
        // and as 7 otherwise.
        String formatText;
        if ((is24Hour) && (timeCheckState == 1)) {
            formatText = "%02d";
        } else {
            formatText = "%d";
        }
        String timeText = String.format(Locale.US, formatText, pickedHour);
        alarmHourText.setText(timeText);
    }

    /**
     * Any text that parses to 0 or more counts: "12" and "0" give true, "-3" and "abc" give false.
     */
    private boolean isNonNegativeInt(String number) {
        try {
            return (Integer.parseInt(number) > -1);
        } catch (NumberFormatException x) {
            return false;
        }
    }

    // Allow scrolling in body task EditText.
    private boolean onBodyTouch(View v, MotionEvent ev) {
        // While a finger is on the body field its parent is told not to intercept touches, so a
        // scrolling container does not take over the drag; ACTION_UP hands control back. Returning
        // false lets the EditText still handle the event itself.
        try {
            if (v.getId() == R.id.TaskBody) {
                bodyInput.getParent().requestDisallowInterceptTouchEvent(true);
                switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        bodyInput.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    private void hideSpeechIfUnavailable() {
        try { // Hide speech buttons if no speech recognizer is available.
            Intent checkSpeechAvailable = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            // queryIntentActivities lists the activities able to recognise speech; an empty list
            // hides both microphone buttons and gives the title field the body field's left margin
            // so the two line up.
            List<ResolveInfo> speechList = getPackageManager().queryIntentActivities(checkSpeechAvailable, 0);
            if (speechList.size() == 0) {
                voiceButton.setEnabled(false);
                voiceButton.setVisibility(View.GONE);
                speechButton.setEnabled(false);
                speechButton.setVisibility(View.GONE);
                ViewGroup.MarginLayoutParams titleParams = (ViewGroup.MarginLayoutParams) titleInput.getLayoutParams();
                ViewGroup.MarginLayoutParams bodyParams = (ViewGroup.MarginLayoutParams) bodyInput.getLayoutParams();
                titleParams.leftMargin = bodyParams.leftMargin;
            }
        } catch (Exception speechTextExc) {
        }
    }

    // Speech to text for the task title.
    private void onSpeakClick(View v) {
        startSpeechRecognition();
    }

    // Copy Task's Title in Task's Body.
    private void onCopyTextClick(View v) {
        // The title is appended to the body after one space: body "Buy" and title "milk" give "Buy
        // milk", and an empty body gives " milk". An empty title changes nothing.
        String strCopy = titleInput.getText().toString();
        if (strCopy.length() > 0) {
            strCopy = bodyInput.getText().toString() + " " + strCopy;
            bodyInput.setText(strCopy);
        }
    }

    /**
     * The listener fires both when the alarm radio is checked and when it is unchecked; only the
     * checked case acts, showing ringtone options and the vibrate box and hiding the notification
     * options.
     */
    private void onAlarmChecked(CompoundButton buttonView, boolean isChecked) {
        // Set alarm or notification.
        if (alarmRadio.isChecked()) {
            NotifOrAlarm = 1;
            optionsNotifLayout.setVisibility(View.GONE);
            ringtoneOptionsLayout.setVisibility(View.VISIBLE);
            vibrateCheckBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Counterpart of onAlarmChecked for the notification radio: notification options shown,
     * ringtone options and vibrate box hidden.
     */
    private void onNotifChecked(CompoundButton buttonView, boolean isChecked) {
        if (notifRadio.isChecked()) {
            NotifOrAlarm = 0;
            optionsNotifLayout.setVisibility(View.VISIBLE);
            ringtoneOptionsLayout.setVisibility(View.GONE);
            vibrateCheckBox.setVisibility(View.GONE);
        }
    }

    /**
     * Callback of the system TimePickerDialog, which reports hour 0 to 23. In 12-hour date mode
     * the hour is folded: 15:07 gives 3:07 PM, 12:00 gives 12 PM, 0:30 gives 12:30 AM. Delay mode
     * keeps the 0 to 23 value as a count of hours.
     */
    private void onTimePicked(TimePicker view, int hour, int minute) {
        if (timeCheckState == 0) {
            if ((hour == 0) && (minute == 0)) {
                minute = 1; // A zero delay becomes one minute.
            }
        }
        String formatText;
        if ((is24Hour) && (timeCheckState == 1)) {
            formatText = "%02d";
        } else {
            formatText = "%d";
        }
        if ((!is24Hour) && (timeCheckState != 0)) {
            if (hour >= 12) { // Formatting for 12 hours AM/PM clock.
                amPmValue = pmLabel;
                hour = hour - 12;
                if (hour == 0) {
                    hour = 12;
                }
            } else {
                amPmValue = amLabel;
                if ((timeCheckState == 1) && (hour == 0)) {
                    hour = 12;
                }
            }
            taskHour = String.format(Locale.US, formatText, hour);
            taskMinute = String.format(Locale.US, "%02d", minute);
            amPmText.setText(amPmValue);
        } else {
            taskHour = String.format(Locale.US, formatText, hour);
            taskMinute = String.format(Locale.US, "%02d", minute);
        }
        // setFormattedText runs the hour through formatTimeText, which may reassign amPmValue from
        // the hour text; amPmText was already set above and is not updated again here.
        setFormattedText(alarmHourText, taskHour);
        alarmMinuteText.setText(taskMinute);
        clearFieldFocus();
    }

    /**
     * Clicking gallery item n sets priority n and paints the screen with colorNames[n]; item 6
     * instead shows the device wallpaper when it was loaded, else the theme background resource.
     */
    private void onGalleryItemSelected(EcoGalleryAdapterView<?> parent, View view, int position, long id) {
        priority = position;
        if (priority == 6) {
            if (wallpaperDrawable != null) { // Set wallpaper as background.
                (mainLayout).setBackground(wallpaperDrawable);
            } else {
                (mainLayout).setBackgroundResource(backgroundRes);
            }
        } else {
            (mainLayout).setBackgroundColor(Color.parseColor(colorNames[priority]));
        }
    }

    /**
     * Pushes taskHour, taskMinute and amPmValue into the views. amPmText is written after
     * setFormattedText because formatTimeText can change amPmValue for hour 0 and for hours 12 and
     * above.
     */
    private void refreshFields() {
        // Formatting for AM/PM clock.
        setFormattedText(alarmHourText, taskHour);
        alarmMinuteText.setText(taskMinute);
        amPmText.setText(amPmValue);
        // Hide or show for in time or at time...
        if (timeCheckState == 1) {
            // Date mode shows the date row and, on the 12-hour clock, the AM/PM label; delay mode
            // hides both.
            alarmAtOrInButton.setText(alarmAtTimeLabel);
            dateLayout.setVisibility(View.VISIBLE);
            if (!is24Hour) {
                amPmText.setVisibility(View.VISIBLE);
            }
        } else {
            alarmAtOrInButton.setText(alarmInTimeLabel);
            dateLayout.setVisibility(View.GONE);
            amPmText.setVisibility(View.GONE);
        }
        // A selected single-line TextView can marquee label text that is too long to fit.
        alarmAtOrInButton.setSelected(true);
    }

    private void setFormattedText(TextView textView, String formattedText) {
        textView.setText(formatTimeText(formattedText));
    }

    /**
     * Opens this app's system settings page so the user can grant storage access after refusing
     * it; it uses request code 7849, the same as the permission request, and no onActivityResult
     * branch handles that code.
     */
    private void openAppSettings(DialogInterface dialog, int id) {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(i, 7849);
    }


    /*
	    Utility methods.
	 */

    // Remove the dialog.
    private void dismissTimeDialog() {
        // Dismisses only a dialog that exists and is showing; any exception from dismiss is
        // ignored.
        try {
            if ((timeDialog != null) && (timeDialog.isShowing())) {
                timeDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    // Intent extras as a BaseBundle.
    private BaseBundle getIntentBundle() {
        // Returned as BaseBundle so getIntValue and getStringValue can read it on API 21 and
        // above; it is null when the intent carries no extras.
        return getIntent().getExtras();
    }

    // On click method for AM or PM clock format.
    private void toggleAmPmText(View v) {
        // Flips the AM/PM button text; any text other than amLabel becomes amLabel.
        if ((amPmButton.getText().toString()).equals(amLabel)) {
            amPmButton.setText(pmLabel);
        } else {
            amPmButton.setText(amLabel);
        }
    }

    /**
     * The tint list is built on first use; both spinner adapters reuse it.
     */
    private void initTintList() {
        if (tintList == null) {
            tintList = ThemeUtils.createCheckedColorStateList(textColor, buttonTextColor);
        }
    }

    /**
     * Spinner items use the text typeface at 1.1 times the base size, the text and button colours
     * and the shared tint list; the drop-down list uses the single_choice_list layout.
     */
    private ArrayAdapter<String> createRepeatAdapter(String[] items) {
        initTintList();
        ArrayAdapter<String> adapter = new StyledSpinnerAdapter(this, R.layout.spinner_item, items,
                textColor, buttonTextColor, textTypeface, baseTextSize * 1.1f, tintList);
        adapter.setDropDownViewResource(R.layout.single_choice_list);
        return adapter;
    }

    // Format AM/PM clock format 12 or 24 h.
    private String formatTimeText(String clockText) {
        // Converts a 0 to 23 hour string to its shown form. On the 12-hour clock in date mode "0"
        // gives "12" with AM, "15" gives "3" with PM, "12" gives "12" with PM, and 1 to 11 pass
        // through with amPmValue unchanged. On the 24-hour clock in date mode "7" gives "07"; in
        // delay mode the number is printed unpadded.
        int pickedHour = Integer.parseInt(clockText);
        if ((!is24Hour) && (timeCheckState != 0)) {
            if (pickedHour == 0) {
                clockText = "12";
                amPmValue = amLabel;
            } else if (pickedHour >= 12) {
                amPmValue = pmLabel;
                if (pickedHour > 12) {
                    pickedHour = pickedHour - 12;
                }
                // The padded text is parsed again below, so this leading zero does not survive on
                // the 12-hour clock.
                clockText = String.format(Locale.US, "%02d", pickedHour);
            }
        }
        String formatText;
        if ((is24Hour) && (timeCheckState == 1)) {
            formatText = "%02d";
        } else {
            formatText = "%d";
        }
        return String.format(Locale.US, formatText, Integer.parseInt(clockText));
    }

	// The enter key does the same as the OK button of the dialog.
    private boolean onEnterKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;
        // Only the key-down of Enter saves, so the matching key-up does not save a second time;
        // returning true consumes the event.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            saveTimeSelection();
            handled = true;
        }
        return handled;
    }

    /**
     * Formats an epoch time in milliseconds as five space-separated tokens: two-digit month, day,
     * two-digit hour, two-digit minute and four-digit year, such as "03 5 14 07" followed by the
     * year. saveTask splits the text on spaces and relies on this order.
     */
    private String formatDateTime(long seconds) { // Month, day, hour, minute and year of a time in milliseconds.
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(seconds);
        Date date = instance.getTime();
        SimpleDateFormat month = new SimpleDateFormat("MM");
        SimpleDateFormat day = new SimpleDateFormat(" d ", Locale.US);
        SimpleDateFormat hour = new SimpleDateFormat("HH mm", Locale.US);
        SimpleDateFormat year = new SimpleDateFormat(" yyyy", Locale.US);
        return month.format(date) + day.format(date) + hour.format(date) + year.format(date);
    }

    /**
     * Reads an int from the BaseBundle on API 21 and above and from the Bundle otherwise; the
     * bundle not chosen may be null. A missing key gives 0.
     */
    @SuppressLint("NewApi")
    private int getIntValue(Bundle instance, BaseBundle savedInstance, boolean isLollipopOrAbove, String preferenceKey) {
        if (isLollipopOrAbove)
            return savedInstance.getInt(preferenceKey);
        else
            return instance.getInt(preferenceKey);
    }

    /**
     * The first press moves focus from hours to minutes; a press while minutes already has focus
     * saves the time.
     */
    private void onMinuteClick(View v) {
        if (!(minutesInput.isFocused())) {
            minutesInput.requestFocus();
        } else {
            saveTimeSelection();
        }
    }

    /**
     * String counterpart of getIntValue; a missing key gives null.
     */
    @SuppressLint("NewApi")
    private String getStringValue(Bundle instance, BaseBundle savedInstance, boolean isLollipopOrAbove, String preferenceKey) {
        if (isLollipopOrAbove) {
            return savedInstance.getString(preferenceKey);
        } else {
            return instance.getString(preferenceKey);
        }
    }

    /**
     * Moves focus back to the hour field; does nothing when the hour field already has focus.
     */
    private void onPrevFieldClick(View v) {
        if (minutesInput.isFocused()) {
            hoursInput.requestFocus();
        }
    }

    /**
     * Packs both boxes into one code: neither gives 0, vibrate only 1, vibrate and read 2, read
     * only 3. applyState decodes it the other way: vibrate is checked for 1 or 2, read for 2 or 3.
     */
    private void setVibrateState(boolean vibrateFlag, boolean readFlag) {
        vibrateCheck = 0;
        if (!readFlag) {
            if (vibrateFlag) {
                vibrateCheck = 1;
            }
        } else if (vibrateFlag) {
            vibrateCheck = 2;
        } else
            vibrateCheck = 3;
    }

    /**
     * Removes focus from the title and body fields after a time is chosen or an existing task is
     * opened; failures are ignored.
     */
    private void clearFieldFocus() {
        try {
            titleInput.clearFocus();
            bodyInput.clearFocus();
        } catch (Exception e) {
        }
    }

    /**
     * Handler of the save button in the custom time dialog.
     */
    private void onNextFieldClick(View v) {
        saveTimeSelection();
    }

    /**
     * Only when the language preference is 0, meaning follow the system, does the device locale
     * decide the date order: a locale name starting with en_US sets isEnglishUs. Any chosen
     * language keeps the default false.
     */
    private void checkLocale() {
        if (firstRun) {
            int languageInt = PreferenceStore.getInt2(getApplicationContext(), "PrefLanguage", 0);
            if (languageInt == 0) { // Look for System Locale.
                try {
                    String curLocale = ThemeUtils.getLocaleName();
                    isEnglishUs = curLocale.startsWith("en_US");
                } catch (Throwable appDefExc) {
                }
            }
            firstRun = false;
        }
    }

    /**
     * CheckedTextView does not toggle itself, so the state is flipped here; ringtoneType follows
     * it (1 when checked, 0 when not) and the label switches between ringtone and music wording.
     */
    private void onRingtoneCheckClick(View view) {
        ringtoneChecked = !(ringtoneCheck.isChecked());
        ringtoneType = ringtoneChecked ? 1 : 0;
        updateRingtoneCheck();
    }

    /**
     * Runs when the dialog is shown, at which point the hour field can receive the soft keyboard.
     */
    private void showKeyboardOnDialog(DialogInterface dialog) {
        try {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(hoursInput, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception e) {
        }
    }

    /**
     * Checking the note radio hides the alarm, notification and ringtone rows; unchecking it when
     * another radio is picked shows the alarm/notification row again, and that radio's own
     * listener then picks which options appear.
     */
    private void onSpecialChecked(CompoundButton buttonView, boolean isChecked) {
        if (noteRadio.isChecked()) {
            NotifOrAlarm = 2;
            optionsNotifLayout.setVisibility(View.GONE);
            ringtoneOptionsLayout.setVisibility(View.GONE);
            alarmNotifLayout.setVisibility(View.GONE);
        } else {
            alarmNotifLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancelling the custom dialog clears dialogState so the next tap on the time row can open it
     * again.
     */
    private void onTimeDialogCancel(DialogInterface dialog) {
        dialogState = 0;
    }

    // Long click for custom ringtone by user.
    private boolean onRingtoneLongClick(View v) {
            // Storage read access comes first; when it is missing the request is made and the long
            // click ends here. The grant reaches onRequestPermissionsResult, which opens
            // SoundPickerActivity rather than these pickers. Returning true keeps the ordinary
            // click listener from also firing.
            if (!checkStoragePermission()) {
                return true;
            }
            // With the ringtone box checked the system ringtone picker opens, listing ringtone and
            // alarm sounds with the last picked URI preselected, under code 165; otherwise an
            // audio picker opens under code 544.
            ringtoneChecked = ringtoneCheck.isChecked();
            if (ringtoneChecked) {
                try {
                    Intent intentAndroid = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intentAndroid.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE | RingtoneManager.TYPE_ALARM);
                    intentAndroid.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (ringtoneUri != null) ? Uri.parse(ringtoneUri) : null);
                    startActivityForResult(intentAndroid, 165);
                    return true;
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), "No RingtonePath Picker found! Please upgrade your system or install one.", Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_PICK);
                    intent.setDataAndType(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            "vnd.android.cursor.dir/audio");
                    startActivityForResult(Intent.createChooser(intent, "Ringtone"), 544);
                    return true;
                } catch (ActivityNotFoundException e) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        intent.setType("audio/*");
                        startActivityForResult(Intent.createChooser(intent, "Music"), 544);
                        return true;
                    } catch (ActivityNotFoundException e1) {
                        Toast.makeText(getApplicationContext(),
                                "No Music Picker found! Please upgrade your system.", Toast.LENGTH_LONG).show();
                    }
                }
            }
            return true;
    }

    /**
     * Builds the AlarmType extra for SoundPickerActivity from the box and the stored path:
     * unchecked gives 1, or 8 when the path is "2"; checked gives 0, or 6 for path "0", 7 for "1"
     * and 5 for a path containing /raw/ringtone_. The picker's answer returns under code 46767.
     */
    private void openSoundPicker() {
        ringtoneChecked = ringtoneCheck.isChecked();
        int ThisAlarmType = ringtoneChecked ? 0 : 1;
        if (!ringtoneChecked) {
            if ((ringtonePath != null) && (ringtonePath.equals("2"))) {
                ThisAlarmType = 8;
            }
        } else if (ringtonePath != null) {
            if (ringtonePath.equals("0")) {
                ThisAlarmType = 6;
            } else if (ringtonePath.equals("1")) {
                ThisAlarmType = 7;
            } else if (ringtonePath.contains("/raw/ringtone_")) {
                ThisAlarmType = 5;
            }
        }
        Intent intent2 = new Intent(getApplicationContext(), SoundPickerActivity.class);
        intent2.putExtra("AlarmRingTitle", ringtoneTitle);
        intent2.putExtra("AlarmRingPath", ringtonePath);
        intent2.putExtra("AlarmType", ThisAlarmType);
        intent2.putExtra("IsAlarmClock", 0);
        // SINGLE_TOP and CLEAR_TOP reuse a picker already on the back stack instead of stacking
        // another copy.
        intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent2, 46767);
    }

    /**
     * A short click opens the app's own sound picker once storage access is granted.
     */
    private void onRingtoneClick(View v) {
        if (checkStoragePermission()) {
            openSoundPicker();
        }
    }

    // Save and show time format according to time settings of device.
    private void saveTimeSelection() {
        // Commits the custom dialog's values to the main screen. Both fields are read as integers;
        // in delay mode 0:00 is bumped to one minute.
        dialogState = 0;
        String textinHour = hoursInput.getText().toString();
        String textinMin = minutesInput.getText().toString();
        int myHour = Integer.parseInt(textinHour);
        int myMin = Integer.parseInt(textinMin);
        // A zero delay becomes one minute.
        if (((myHour == 0) && (myMin == 0)) && (timeCheckState == 0)) {
            myMin = 1;
        }
        String formatText;
        if ((is24Hour) && (timeCheckState == 1)) {
            formatText = "%02d";
        } else {
            formatText = "%d";
        }
        textinHour = String.format(Locale.US, formatText, myHour); // Remove leading zero for 12 h clock
        textinMin = String.format(Locale.US, "%02d", myMin);
        // Only alarmHourText and taskMinute are written here; taskHour keeps its old value until
        // saveTask or onSaveInstanceState reads the hour view back.
        alarmHourText.setText(textinHour);
        taskMinute = textinMin;
        // Formatting for AM/PM clock.
        if ((is24Hour) || (timeCheckState == 0)) {
            alarmMinuteText.setText(textinMin);
        } else {
            // On the 12-hour clock in date mode the AM/PM choice comes from the dialog's toggle
            // button.
            amPmValue = amPmButton.getText().toString();
            alarmMinuteText.setText(taskMinute);
            amPmText.setText(amPmValue);
        }
        // The dialog closes only after the views are written, and focus is then taken off the text
        // fields.
        dismissTimeDialog();
        clearFieldFocus();
    }

    /**
     * Shows the check state and picks the label: ringtone wording when checked, music wording when
     * not.
     */
    private void updateRingtoneCheck() {
        try {
            ringtoneCheck.setChecked(ringtoneChecked);
            ringtoneCheck.setText(ringtoneChecked ?
                    selectRingtoneLabel : selectMusicLabel);
        } catch (Exception e) {
        }
    }

    /**
     * The positive button runs the given listener; the negative one closes the dialog with no
     * action.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String activateLabel = getString(R.string.Activate);
        builder.setMessage(message)
                .setPositiveButton(activateLabel, listener)
                .setNegativeButton(abortLabel, null);
        builder.create().show();
    }


    /*
        Views setup methods.
     */

    private void onTimeLayoutClick(View v) {
        // The TimePickerState preference, default true, chooses the system picker over the custom
        // dialog and is read again on every tap.
        timePickerStateFlag = PreferenceStore.getBoolean2(getApplicationContext(), "TimePickerState", true);
        showTimePicker(timePickerStateFlag);
    }

    // Custom time dialog for use when the system's time picker is NOT used.
    private void showCustomTimeDialog() {
        // Builds the custom dialog anew each time and keeps its fields in hoursInput and
        // minutesInput, which the save helpers read. dialogState 1 blocks a second dialog until
        // save or cancel.
        dialogState = 1;
        LayoutInflater li = LayoutInflater.from(this);
        View dialogView = li.inflate(R.layout.time_custom_pick, null);
        LinearLayout mainLayout = (LinearLayout) dialogView.findViewById(R.id.TimePickerMain);
        mainLayout.setBackgroundResource(backgroundRes2);
        hoursInput = (EditText) dialogView.findViewById(R.id.TimerHours);
        minutesInput = (EditText) dialogView.findViewById(R.id.TimerMin);
        hoursInput.setNextFocusDownId(minutesInput.getId());
        ImageButton prevButton = (ImageButton) dialogView.findViewById(R.id.PrevEdit);
        ImageButton nextButton = (ImageButton) dialogView.findViewById(R.id.NextEdit);
        ImageButton saveBtn = (ImageButton) dialogView.findViewById(R.id.SaveBtn);
        amPmButton = (TextView) dialogView.findViewById(R.id.AmPmBtn);
        // Colour index 0 means the default button colour, so tinting is skipped.
        if (buttonTextColorIndex > 0) {
            prevButton.setColorFilter(buttonTextColor);
            nextButton.setColorFilter(buttonTextColor);
            saveBtn.setColorFilter(buttonTextColor);
            amPmButton.setTextColor(buttonTextColor);
        }
        // Same rule as applyButtonBackgrounds: the ButtonsBg style applies only when
        // ButtonsBackgroundCheck is on.
        boolean buttonsBgChecked = PreferenceStore.getBoolean2(getApplicationContext(), "ButtonsBackgroundCheck", false);
        if (buttonsBgChecked) {
            TypedArray circStyles2 = getResources().obtainTypedArray(R.array.ButtonsBgd);
            int backgroundRes = circStyles2.getResourceId(PreferenceStore.getInt2(getApplicationContext(), "ButtonsBg", 2), R.drawable.buttons_click);
            circStyles2.recycle();
            prevButton.setBackgroundResource(backgroundRes);
            nextButton.setBackgroundResource(backgroundRes);
            saveBtn.setBackgroundResource(backgroundRes);
            amPmButton.setBackgroundResource(backgroundRes);
        }
        TextView txtHour = (TextView) dialogView.findViewById(R.id.TimerHoursTxt);
        TextView txtMin = (TextView) dialogView.findViewById(R.id.TimerMinTxt);
        TextView txtSep = (TextView) dialogView.findViewById(R.id.TimerHoursDivider);
        txtHour.setTextColor(titleColor);
        txtMin.setTextColor(titleColor);
        txtSep.setTextColor(textColor);
        hoursInput.setTextColor(textColor);
        minutesInput.setTextColor(textColor);
        // Seeds the fields from the shown time; the minute text is cut to two characters when it
        // has them, and a shorter text is used whole.
        int hour = Integer.parseInt(alarmHourText.getText().toString());
        String min;
        try {
            min = alarmMinuteText.getText().toString().substring(0, 2);
        } catch (Exception e) {
            min = alarmMinuteText.getText().toString();
        }
        int minute = Integer.parseInt(min);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        String timeDialogTitle = getString(R.string.TimeDialogTitle);
        // The title tells which kind of time is being edited, a delay or a time of day.
        if (timeCheckState == 0) {
            timeDialogTitle = getString(R.string.InTimeDialogTitle);
        }
        builder.setTitle(timeDialogTitle);
        amPmButton.setText(amPmValue);
        String formatText;
        if ((is24Hour) && (timeCheckState == 1)) {
            formatText = "%02d";
        } else {
            formatText = "%d";
        }
        boolean use24Hour = is24Hour;
        // On the 12-hour clock in date mode the AM/PM button shows the current label and toggles
        // it on click; otherwise it is hidden and the hour watcher is given use24Hour true.
        if ((!is24Hour) && (timeCheckState != 0)) { // Formatting for 12 hours AM/PM clock.
            amPmValue = amPmText.getText().toString();
            amPmButton.setText(amPmValue);
            amPmButton.setOnClickListener(v -> toggleAmPmText(v));
        } else {
            amPmButton.setVisibility(View.GONE);
            use24Hour = true;
        }
        // Remove leading of 0 for 12 hour format clock.
        String hourText = String.format(Locale.US, formatText, hour);
        taskMinute = String.format(Locale.US, "%02d", minute);
        // Initial text is set before the watchers are attached; setting "05" with the minute
        // watcher in place would count as two digits and save at once.
        hoursInput.setText(hourText);
        minutesInput.setText(taskMinute);
        hoursInput.addTextChangedListener(new ShortDateFieldWatcher(hoursInput, minutesInput, use24Hour));
        minutesInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Empty minutes become "0". Two digits save immediately when the first is 0 to 5,
                // as in "45". When the first digit is 6 to 9 the field is reset to that digit, so
                // typing 7 then 2 leaves "7" and 60 or more cannot be entered. Each setText here
                // re-enters this watcher, where lengths 0 and 1 settle without saving.
                String originator = minutesInput.getText().toString();
                switch (originator.length()) {
                    case 0:
                        minutesInput.setText(String.format(Locale.US, "%d", 0));
                        break;
                    case 2:
                        int first = Integer.parseInt(originator.substring(0, 1)); // First input digit.
                        if (first < 6) { // Avoid invalid minutes value 60 and higher.
                            saveTimeSelection();
                        } else {
                            minutesInput.setText("");
                            minutesInput.setText(String.valueOf(first));
                        }
                        break;
                    default:
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // Enter on the minute field saves, like the save button.
        minutesInput.setOnKeyListener((v, keyCode, event) -> onEnterKey(v, keyCode, event));
        nextButton.setOnClickListener(v -> onMinuteClick(v));
        prevButton.setOnClickListener(v -> onPrevFieldClick(v));
        saveBtn.setOnClickListener(v -> onNextFieldClick(v));
        // Focus goes to the hour field once the dialog is shown so typing starts there.
        try {
            timeDialog = builder.create();
            timeDialog.setOnShowListener(dialog -> showKeyboardOnDialog(dialog));
            timeDialog.setOnCancelListener(dialog -> onTimeDialogCancel(dialog));
            timeDialog.show();
            hoursInput.requestFocus();
        } catch (Exception e) {
        }
    }

    /**
     * Asks for a single free-form result; onActivityResult under code 419 puts it in the title
     * field.
     */
    private void startSpeechRecognition() { // Listen to voice.
        String promptText = getString(R.string.SpeakNow);
        Intent intent2 = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent2.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent2.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        intent2.putExtra(RecognizerIntent.EXTRA_PROMPT, promptText);
        startActivityForResult(intent2, 419);
    }

    /**
     * Toggled by hand, since CheckedTextView keeps its state on click; soundCheck is 1 when
     * checked.
     */
    private void onSoundCheckClick(View v) {
        boolean isChecked = !(soundCheckBox.isChecked());
        soundCheckBox.setChecked(isChecked);
        if (isChecked) {
            soundCheck = 1;
        } else {
            soundCheck = 0;
        }
    }

    /**
     * Prompts for an hour and minute, optionally followed by the title; no result limit is set, so
     * several alternatives may return and onActivityResult under code 671 tries them in order.
     */
    private void startVoiceInput() { // Listen to voice.
        String promptText = getString(R.string.SpeakHourMinute) + " (+ " + getString(R.string.SpeakToSetTask) + ")";
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, promptText);
        startActivityForResult(intent, 671);
    }

    /**
     * Called from onCreate before setContentView, since a theme style applied later does not
     * restyle views already inflated. ThemeUtils maps backgroundIndex + 1 to the style id; a
     * failure keeps the current theme.
     */
    private void applyThemeStyle(int backgroundIndex) {
        // Background 13 keeps the default theme.
        if (backgroundIndex != 13) {
            try {
                int itemBgFix = ThemeUtils.getItemBackgroundStyle(backgroundIndex + 1);
                getTheme().applyStyle(itemBgFix, true);
            } catch (Exception e) {
            }
        }
    }

    // Click the layout to check vibration options.
    private void onVibrateClick(View v) {
        // Flips vibrate and recodes vibrateCheck together with the current read box: read checked
        // and vibrate turned on gives 2.
        boolean isChecked = !(vibrateCheckBox.isChecked());
        boolean readChecked = readCheckBox.isChecked();
        vibrateCheckBox.setChecked(isChecked);
        setVibrateState(isChecked, readChecked);
    }

    /**
     * Renders the loaded fields into the views; called at the end of initViews and again from
     * onRestoreInstanceState. Priority 6 keeps the background initViews already set, wallpaper or
     * theme resource; other priorities paint colorNames[priority].
     */
    private void applyState() {
        if (priority != 6) {
            (mainLayout).setBackgroundColor(Color.parseColor(colorNames[priority]));
        }
        // Checking a radio here also fires its change listener, so the option rows end up as each
        // case sets them. Any NotifOrAlarm other than 0 or 1 counts as a note.
        switch (NotifOrAlarm) {
            case 0:
                notifRadio.setChecked(true);
                optionsNotifLayout.setVisibility(View.VISIBLE);
                ringtoneOptionsLayout.setVisibility(View.GONE);
                vibrateCheckBox.setVisibility(View.GONE);
                break;
            case 1:
                alarmRadio.setChecked(true);
                optionsNotifLayout.setVisibility(View.GONE);
                ringtoneOptionsLayout.setVisibility(View.VISIBLE);
                vibrateCheckBox.setVisibility(View.VISIBLE);
                break;
            default:
                noteRadio.setChecked(true);
                optionsNotifLayout.setVisibility(View.GONE);
                ringtoneOptionsLayout.setVisibility(View.GONE);
                alarmNotifLayout.setVisibility(View.GONE);
        }
        // The ringtone label shows the stored title only when a path is stored; otherwise the
        // layout's hint stays.
        if (ringtonePath != null) {
            ringtoneLabel.setText(ringtoneTitle);
            ringtoneLabel.setSelected(true);
        }
        // ringtoneType 1 checks the ringtone box; 0 and 2 leave it unchecked.
        ringtoneChecked = ringtoneType == 1;
        updateRingtoneCheck();
        titleInput.setText(taskTitle);
        bodyInput.setText(taskBody);
        // Two-digit day and month.
        String taskDayFormatted = String.format(Locale.US, "%02d", Integer.parseInt(taskDay));
        // taskMonthNum is zero-based, so 0 shows as "01" and 11 as "12"; a day of "5" shows as
        // "05".
        String taskMonthNumFormatted = String.format(Locale.US, "%02d", (taskMonthNum + 1));
        dayInput.setText(taskDayFormatted);
        monthInput.setText(taskMonthNumFormatted);
        yearInput.setText(taskYear);
        refreshFields();
        // Automatically display the soft keyboard when add task activity is started
        try {
            // requestFocus returns false when the field cannot take focus, and then no keyboard is
            // requested; errors are ignored.
            if (titleInput.requestFocus()) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(titleInput, InputMethodManager.SHOW_IMPLICIT);
            }
        } catch (Exception e) {
        }
        // Repeat counts from 1 to 99.
        int repeatMinNum = 99;
        // Entry i holds i + 1, so a spinner position equals the count minus one: position 2 is a
        // count of 3. saveTask reads the item text back as the count.
        String[] repeatNumbersArray = new String[repeatMinNum];
        for (int i = 0; i < repeatMinNum; i++) {
            repeatNumbersArray[i] = String.valueOf(i + 1);
        }
        ArrayAdapter<String> repeatNumbers = createRepeatAdapter(repeatNumbersArray);
        repeatNumberSpinner.setAdapter(repeatNumbers);
        // Selecting the repeat kind fires its listener, which shows the count spinner when the
        // kind needs one and applies repeatNumberPosition; until then the count spinner is hidden.
        repeatSpinner.setSelection(repeatPosition);
        repeatNumberSpinner.setVisibility(View.GONE); // Shown once a repeat needs a count.
        // Set up checkboxes.
        soundCheckBox.setChecked(soundCheck == 1);
        // Decodes vibrateCheck as packed by setVibrateState: 1 or 2 checks vibrate, 2 or 3 checks
        // read.
        vibrateCheckBox.setChecked((vibrateCheck == 1) || (vibrateCheck == 2));
        readCheckBox.setChecked((vibrateCheck == 2) || (vibrateCheck == 3));
        // Editing an existing task retitles the screen and relabels the add button.
        if (!isNewTask) {
            String titleModifLabel = getString(R.string.TaskModifTitle);
            String updateLabel = getString(R.string.Update);
            configTitleText.setText(titleModifLabel);
            addButton.setText(updateLabel);
        }
    }

    // Style time picker.
    private void applyTimeTypeface(Typeface myTypeFace) {
        // Time row labels take the button colour and the text typeface at 1.3 times the base size;
        // the two bottom buttons use the title size; the ringtone label uses 1.1 times the base
        // size with the title colour and a button-coloured hint.
        alarmHourText.setTextColor(buttonTextColor);
        alarmMinuteText.setTextColor(buttonTextColor);
        alarmAtOrInButton.setTextColor(buttonTextColor);
        amPmText.setTextColor(buttonTextColor);
        separatorText.setTextColor(buttonTextColor);
        ringtoneLabel.setTextColor(titleColor);
        ringtoneLabel.setHintTextColor(buttonTextColor);
        cancelButton.setTextColor(buttonTextColor);
        addButton.setTextColor(buttonTextColor);
        alarmHourText.setTypeface(myTypeFace);
        alarmMinuteText.setTypeface(myTypeFace);
        alarmAtOrInButton.setTypeface(myTypeFace);
        amPmText.setTypeface(myTypeFace);
        separatorText.setTypeface(myTypeFace);
        ringtoneLabel.setTypeface(myTypeFace);
        cancelButton.setTypeface(myTypeFace);
        addButton.setTypeface(myTypeFace);
        alarmHourText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * 1.3f);
        alarmMinuteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * 1.3f);
        alarmAtOrInButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * 1.3f);
        amPmText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * 1.3f);
        separatorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * 1.3f);
        ringtoneLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * 1.1f);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        addButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
    }

    // Click the layout to check text-to-speech state.
    private void onReadClick(View v) {
        boolean isChecked = !(readCheckBox.isChecked());
        boolean vibrateChecked = vibrateCheckBox.isChecked();
        readCheckBox.setChecked(isChecked);
        setVibrateState(vibrateChecked, isChecked);
    }

    // Style widgets text and checkboxes.
    private void applyBodyTypeface(Typeface myTypeFace) {
        // Text colors.
        vibrateCheckBox.setTextColor(textColor);
        readCheckBox.setTextColor(textColor);
        soundCheckBox.setTextColor(textColor);
        alarmRadio.setTextColor(textColor);
        notifRadio.setTextColor(textColor);
        noteRadio.setTextColor(textColor);
        titleInput.setTextColor(titleColor);
        bodyInput.setTextColor(titleColor);
        ringtoneCheck.setTextColor(textColor);
        dayInput.setTextColor(textColor);
        monthInput.setTextColor(textColor);
        yearInput.setTextColor(textColor);
        // Hints keep the colour's RGB bits and take alpha 0xA0, 160 of 255: a colour of 0xFF336699
        // gives a hint of 0xA0336699.
        int hintColorTitle; // Add some transparency for the hint colors
        try {
            hintColorTitle = ((titleColor & 0xffffff) | 0xA0000000);
        } catch (Exception e) {
            hintColorTitle = titleColor;
        }
        int hintColorBody; // Add some transparency for the hint colors
        try {
            hintColorBody = ((textColor & 0xffffff) | 0xA0000000);
        } catch (Exception e) {
            hintColorBody = textColor;
        }
        titleInput.setHintTextColor(hintColorTitle);
        bodyInput.setHintTextColor(hintColorBody);
        // Set custom fonts.
        vibrateCheckBox.setTypeface(myTypeFace);
        readCheckBox.setTypeface(myTypeFace);
        soundCheckBox.setTypeface(myTypeFace);
        alarmRadio.setTypeface(myTypeFace);
        notifRadio.setTypeface(myTypeFace);
        noteRadio.setTypeface(myTypeFace);
        titleInput.setTypeface(myTypeFace);
        bodyInput.setTypeface(myTypeFace);
        ringtoneCheck.setTypeface(myTypeFace);
        // Set custom font sizes.
        vibrateCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * 1.1f);
        // Check boxes and radios use 1.1 times the base size; the title and body fields use the
        // base size itself.
        readCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * 1.1f);
        soundCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * 1.1f);
        alarmRadio.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * 1.1f);
        notifRadio.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * 1.1f);
        noteRadio.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * 1.1f);
        ringtoneCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * 1.1f);
        titleInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
        bodyInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
    }

    // Style widgets titles.
    private void applyTitleTypeface(Typeface myTypeFace) {
        // Section titles and the config icon take the title colour; three section labels use 0.9
        // times the title size, while configTitleText keeps its layout size.
        configTitleText.setTextColor(titleColor);
        dateTitleText.setTextColor(titleColor);
        spaceBeforeTimeText.setTextColor(titleColor);
        spaceBeforeRemindText.setTextColor(titleColor);
        configIcon.setColorFilter(titleColor);
        spaceBeforeTimeText.setTypeface(myTypeFace); // Text styles.
        dateTitleText.setTypeface(myTypeFace);
        spaceBeforeRemindText.setTypeface(myTypeFace);
        configTitleText.setTypeface(myTypeFace);
        spaceBeforeTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize * 0.9f);
        dateTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize * 0.9f);
        spaceBeforeRemindText.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize * 0.9f);
    }

    /**
     * Runs on the add button with the date captured when initViews set up the listener; those
     * values stay in the stored row only when date parsing stops early. An empty title just shows
     * a toast. Otherwise the method reads the form, works out the target date and time, inserts or
     * updates the row, schedules the broadcast unless the task is a note or already past, and
     * closes the screen.
     */
    private void saveTask(int inputYear, int inputYearMonth, final int inputDay, View view) {
        taskTitle = titleInput.getText().toString();
        if (taskTitle.length() > 0) {
            taskBody = bodyInput.getText().toString();
            AlarmDatabaseHelper tasksDataBase = new AlarmDatabaseHelper(this);
            // Get numbers for checkboxes.
            soundCheck = soundCheckBox.isChecked() ? 1 : 0;
            boolean vibrateFlag = vibrateCheckBox.isChecked();
            boolean readFlag = readCheckBox.isChecked();
            // vibrateCheck is recomputed from the boxes, 0 to 3 as in setVibrateState.
            setVibrateState(vibrateFlag, readFlag);
            String soundCheckText = String.valueOf(soundCheck);
            String vibrateCheckText = String.valueOf(vibrateCheck);
            // Extract time from the displayed fields.
            taskHour = alarmHourText.getText().toString();
            taskMinute = alarmMinuteText.getText().toString();
            // 12-hour date mode turns the shown hour back into 0 to 23: 3 PM gives 15, 12 PM stays
            // 12, 12 AM gives 0, 9 AM stays 9.
            if ((!is24Hour) && (timeCheckState == 1)) {
                amPmValue = amPmText.getText().toString();
                int pickedHour = Integer.parseInt(taskHour);
                if (amPmValue.equals(pmLabel)) {
                    if (pickedHour != 12) {
                        taskHour = String.valueOf(pickedHour + 12);
                    }
                } else {
                    if (pickedHour == 12) {
                        taskHour = "0";
                    }
                }
            }
            // If parsing fails the time falls back to 0 hours and 1 minute.
            int pickedHour = 0;
            int pickedMinute = 1;
            try {
                pickedHour = Integer.parseInt(taskHour);
            } catch (Exception e) {
            }
            try {
                pickedMinute = Integer.parseInt(taskMinute);
            } catch (Exception e) {
            }
            calendar = Calendar.getInstance();
            int myYearMonth = calendar.get(Calendar.MONTH); // Current month MM.
            int myDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK); // Calendar day of week 1-7
            int myHour = calendar.get(Calendar.HOUR_OF_DAY); // Current hours
            int myMinute = calendar.get(Calendar.MINUTE);
            int mySeconds = calendar.get(Calendar.SECOND);
            dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK); // Current day of the week 1-7
            // Delay in milliseconds, used as the offset from now in delay mode: 1 h 30 min gives
            // 5,400,000.
            long numSeconds = pickedHour * 60 * 60 * 1000 + pickedMinute * 60 * 1000;
            // Time of day now, plus one second, plus the delay, in milliseconds; 86,400,000 or
            // more means the delay ends after midnight. At 23:30:10 with a 1 h delay: 84,610,000 +
            // 1,000 + 3,600,000 = 88,211,000, so the next day's name is used.
            long closeCurrentTime = myHour * 60 * 60 * 1000 + myMinute * 60 * 1000 + mySeconds * 1000 + 1000 + numSeconds;
            String dayofWeek = String.valueOf(dayOfWeek); // Current day of the week 1-7
            String taskYear = String.valueOf(inputYear);
            String taskMonth = String.valueOf(inputYearMonth);
            String taskDay = String.valueOf(inputDay);
            String thisHour = String.valueOf(myHour);
            String thisMinute = String.valueOf(myMinute);
            // The radios are looked up again if the fields are null.
            if (alarmRadio == null) {
                alarmRadio = (RadioButton) findViewById(R.id.radioAlarm);
            }
            if (notifRadio == null) {
                notifRadio = (RadioButton) findViewById(R.id.radioNotif);
            }
            int nOrA;
            // Kind code: alarm 1, notification 0, and note 2 when neither is checked. A note
            // forces date mode, and that value stays in timeCheckState after saving.
            if (alarmRadio.isChecked()) {
                nOrA = 1;
            } else if (notifRadio.isChecked()) {
                nOrA = 0;
            } else {
                nOrA = 2;
            }
            String alarmOrNotif = String.valueOf(nOrA);
            if (nOrA == 2) {
                timeCheckState = 1;
            }
            String inTimeOrDate = String.valueOf(1);
            int monthPicked;
            String dateHour;
            String dateMinute;
            // Date mode reads the three date fields. Leaving the labelled block with break keeps
            // whatever taskMonth, taskDay, taskYear and dayofWeek held at that point, starting
            // from the captured date strings and the current weekday number.
            if (timeCheckState == 1) { // Date and time
                dateFields:
                {
                    int yearPicked;
                    int daysOfWeekPicked;
                    // Extract date from edit texts.
                    try {
                        String dayStr = dayInput.getText().toString();
                        String monthStr = monthInput.getText().toString();
                        String yearStr = yearInput.getText().toString();
                        // This local calendar starts at now and shadows the field, which still
                        // holds the current time for the scheduling steps below.
                        Calendar calendar = Calendar.getInstance();
                        int dayPicked = calendar.get(Calendar.DAY_OF_MONTH);
                        monthPicked = calendar.get(Calendar.MONTH);
                        yearPicked = calendar.get(Calendar.YEAR);
                        daysOfWeekPicked = calendar.get(Calendar.DAY_OF_WEEK);
                        // A year of fewer than four characters, empty included, is replaced by the
                        // current year.
                        try {
                            // Validate year.
                            if (yearStr.length() < 4) {
                                yearStr = String.valueOf(yearPicked);
                            }
                        } catch (Exception e) {
                        }
                        if (!dayStr.isEmpty()) {
                            try {
                                dayPicked = Integer.parseInt(dayStr);
                                // The day is clamped to 1 to 31: 0 gives 1, 45 gives 31; text that
                                // is not a number keeps today's day.
                                dayPicked = dayPicked == 0 ? 1 : dayPicked > 31 ? 31 : dayPicked;
                            } catch (Exception e) {
                            }
                        }
                        if (!monthStr.isEmpty()) { // Handle nonexistent month value.
                            try {
                                monthPicked = Integer.parseInt(monthStr);
                                // The month is clamped to 1 to 12 and then made zero-based: "0"
                                // gives 0, "3" gives 2, "13" gives 11.
                                monthPicked = monthPicked == 0 ? 1 : monthPicked > 12 ? 12 : monthPicked;
                                monthPicked = monthPicked - 1;
                            } catch (Exception e) {
                            }
                        }
                        if (!yearStr.isEmpty()) { // Day of week of the picked date.
                            try {
                                yearPicked = Integer.parseInt(yearStr);
                                // Calendar is lenient by default, so day 31 in a 30-day month
                                // rolls into the next month and the weekday is taken from the
                                // rolled date; the same fields are set again on the field calendar
                                // before scheduling.
                                calendar.set(Calendar.DAY_OF_MONTH, dayPicked);
                                calendar.set(Calendar.MONTH, monthPicked);
                                calendar.set(Calendar.YEAR, yearPicked);
                                daysOfWeekPicked = calendar.get(Calendar.DAY_OF_WEEK);
                            } catch (Exception e) {
                            }
                        }
                        taskDay = String.valueOf(dayPicked);
                    } catch (Exception e) {
                        // If reading the fields fails the current month is used and the rest of
                        // the block is skipped.
                        monthPicked = myYearMonth;
                        break dateFields;
                    }
                    try {
                        // Stored as the zero-based index, a dash and the month name, such as "2-"
                        // followed by the third name; initViews splits edited tasks on the dash.
                        taskMonth = monthPicked + "-" + getResources().getStringArray(R.array.MonthsOFYear)[monthPicked];
                    } catch (Exception e) {
                        break dateFields;
                    }
                    try {
                        if (daysOfWeek == null) {
                            daysOfWeek = getResources().getStringArray(R.array.DaysOFWeek);
                        }
                        taskYear = String.valueOf(yearPicked);
                        // DAY_OF_WEEK runs 1 to 7 and indexes the array directly.
                        dayofWeek = daysOfWeek[daysOfWeekPicked];
                    } catch (Exception e) {
                    }
                }
                // In date mode the stored hour and minute are the 0 to 23 values read from the
                // views.
                dateHour = taskHour;
                dateMinute = taskMinute;
            } else { // Display deferred date and time.
                // Delay mode: the target is now plus the delay, and its month, day, hour, minute
                // and year tokens fill the row.
                String dateTimeString = formatDateTime(System.currentTimeMillis() + numSeconds);
                String[] aryDate = dateTimeString.split(" ");
                // Name of the next day when the delay passes midnight.
                String timeRemovedBeforeMidNight = daysOfWeek[myDayOfWeek];
                // When the delay passes midnight the name comes from curDaysOfWeek at index
                // myDayOfWeek, wrapping to index 0 when today is day 7.
                if (closeCurrentTime >= 24 * 60 * 60 * 1000) {
                    if (myDayOfWeek == 7) {
                        timeRemovedBeforeMidNight = curDaysOfWeek[0];
                    } else {
                        timeRemovedBeforeMidNight = curDaysOfWeek[myDayOfWeek];
                    }
                }
                dayofWeek = timeRemovedBeforeMidNight;
                // "03" gives month index 2, the same zero-based month used in date mode.
                monthPicked = Integer.parseInt(aryDate[0]) - 1;
                taskMonth = monthPicked + "-" + monthsOfYear[monthPicked];
                taskDay = aryDate[1];
                dateHour = aryDate[2];
                dateMinute = aryDate[3];
                taskYear = aryDate[4];
            }
            // Titles and repeat.
            String taskState = String.valueOf(0);
            String strRepeat = getString(R.string.EveryMin);
            int repeatCount = 1;
            long repeatLenSec = 0L;
            String repeatNumber = "1";
            String aRepeat = getString(R.string.EveryH);
            String bRepeat = getString(R.string.EveryDay);
            String cRepeat = getString(R.string.EveryWorkDay);
            String dRepeat = getString(R.string.EveryWeekEnd);
            String eRepeat = getString(R.string.EveryWeek);
            String fRepeat = getString(R.string.EveryMonth);
            String gRepeat = getString(R.string.EveryYear);
            String taskRepeatNumbPosition = String.valueOf(0);
            // An ArrayAdapter's item id equals its position, so selected is the repeat kind: 1
            // minutes, 2 hours, 3 days, 4 work days, 5 weekends, 6 weeks, 7 months, 8 years,
            // anything else no repeat.
            int selected = (int) repeatSpinner.getSelectedItemId();
            repeatPosition = repeatSpinner.getSelectedItemPosition();
            String thisRepeatIndex = String.valueOf(selected);
            switch (selected) {
                case 1: // Minute repeat
                    repeatNumber = repeatNumberSpinner.getSelectedItem().toString();
                    repeatCount = Integer.parseInt(repeatNumber);
                    taskRepeatNumbPosition = String.valueOf(repeatNumberSpinner.getSelectedItemPosition());
                    // A count above 1 builds the text from the "every" word, the count and the
                    // unit, such as EveryForMin + " 3 " + Minutes; a count of 1 keeps the
                    // single-unit text.
                    if (repeatCount > 1) {
                        String everyFor = getString(R.string.EveryForMin);
                        String nbMinutes = getString(R.string.Minutes);
                        strRepeat = everyFor + " " + repeatCount + " " + nbMinutes;
                    }
                    break;
                case 2: // Hour repeat
                    repeatNumber = repeatNumberSpinner.getSelectedItem().toString();
                    repeatCount = Integer.parseInt(repeatNumber);
                    taskRepeatNumbPosition = String.valueOf(repeatNumberSpinner.getSelectedItemPosition());
                    if (repeatCount > 1) {
                        String everyFor = getString(R.string.EveryForMin);
                        String nbHours = getString(R.string.Hours);
                        strRepeat = everyFor + " " + repeatCount + " " + nbHours;
                    } else {
                        strRepeat = aRepeat;
                    }
                    break;
                case 3: // Day repeat
                    repeatNumber = repeatNumberSpinner.getSelectedItem().toString();
                    repeatCount = Integer.parseInt(repeatNumber);
                    taskRepeatNumbPosition = String.valueOf(repeatNumberSpinner.getSelectedItemPosition());
                    if (repeatCount > 1) {
                        String everyFor = getString(R.string.EveryForDay);
                        String nbDays = getString(R.string.Days);
                        strRepeat = everyFor + " " + repeatCount + " " + nbDays;
                    } else {
                        strRepeat = bRepeat;
                    }
                    break;
                case 4: // Work day repeat
                    // Work day, weekend and week repeats ignore the count spinner, store count
                    // position 0 and use a count of 1.
                    repeatCount = 1;
                    strRepeat = cRepeat;
                    break;
                case 5: // Week end repeat
                    repeatCount = 1;
                    strRepeat = dRepeat;
                    break;
                case 6: // Week repeat
                    repeatCount = 1;
                    strRepeat = eRepeat;
                    break;
                case 7: // Month repeat
                    repeatNumber = repeatNumberSpinner.getSelectedItem().toString();
                    repeatCount = Integer.parseInt(repeatNumber);
                    taskRepeatNumbPosition = String.valueOf(repeatNumberSpinner.getSelectedItemPosition());
                    if (repeatCount > 1) {
                        String everyFor = getString(R.string.EveryForDay);
                        String nbMonths = getString(R.string.Months);
                        strRepeat = everyFor + " " + repeatCount + " " + nbMonths;
                    } else {
                        strRepeat = fRepeat;
                    }
                    break;
                case 8: // Year repeat
                    repeatNumber = repeatNumberSpinner.getSelectedItem().toString();
                    repeatCount = Integer.parseInt(repeatNumber);
                    taskRepeatNumbPosition = String.valueOf(repeatNumberSpinner.getSelectedItemPosition());
                    if (repeatCount > 1) {
                        String everyFor = getString(R.string.EveryForDay);
                        String nbAns = getString(R.string.Ans);
                        strRepeat = everyFor + " " + repeatCount + " " + nbAns;
                    } else {
                        strRepeat = gRepeat;
                    }
                    break;
                // No repeat stores an empty repeat text.
                default:
                    strRepeat = "";
                    repeatCount = 1;
                    break;
            }
            boolean strike;
            // Only alarms and notifications in date mode can be struck: a target at or before now
            // plus 2 s marks the task done and it is not scheduled. Delay tasks and notes are not
            // struck.
            if ((nOrA < 2) && (timeCheckState == 1)) {
                // The field calendar still holds now; setting each field from year down to second
                // turns it into the target time that scheduleAlarm receives. Milliseconds keep
                // their current value.
                calendar.set(Calendar.YEAR, Integer.parseInt(taskYear));
                calendar.set(Calendar.MONTH, monthPicked);
                calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(taskDay));
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateHour));
                calendar.set(Calendar.MINUTE, Integer.parseInt(dateMinute));
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, calendar.get(Calendar.MILLISECOND));
                strike = calendar.getTimeInMillis() <= (Calendar.getInstance().getTimeInMillis() + 2000);
            } else {
                strike = false;
            }
            // Uses repeatIndex from the spinner listener, which matches selected once the listener
            // has run. Lengths in seconds: 3 hours gives 10,800; 2 months of 30 days gives
            // 5,184,000; a week is 604,800 whatever the count; work days and weekends give one
            // day, 86,400.
            switch (repeatIndex) {
                // Convert to seconds depending of repeating time choice made by user.
                case 0:
                    repeatLenSec = 0;
                    break;
                case 1:
                    repeatLenSec = repeatCount * 60;
                    break;
                case 2:
                    repeatLenSec = repeatCount * 60 * 60;
                    break;
                case 3:
                    repeatLenSec = repeatCount * 60 * 60 * 24;
                    break;
                case 4:
                    repeatLenSec = repeatCount * 60 * 60 * 24;
                    break;
                case 5:
                    repeatLenSec = repeatCount * 60 * 60 * 24;
                    break;
                case 6:
                    repeatLenSec = 604800L;
                    break;
                case 7:
                    repeatLenSec = repeatCount * 60 * 60 * 24 * 30;
                    break;
                case 8:
                    repeatLenSec = repeatCount * 60 * 60 * 24 * 365;
                    break;
            }
            final String ringtonePathFix = ringtonePath != null ? ringtonePath : null;
            final String ringtoneTypeStr = String.valueOf(ringtoneType);
            // Repeating stores the kind and the count text, such as "2 3" for every 3 hours.
            String eventRepeatIntent = thisRepeatIndex + " " + repeatNumber;
            int myPriority = priority;
            if (nOrA == 2) { // Notes keep no year.
                taskYear = String.valueOf(0);
            }
            String formattedTime1;
            String formattedTime2;
            // DateHour gets the padded form on the 24-hour clock in date mode and InTimeHour the
            // unpadded one: "07" yields "07" and "7". In delay mode an hour of "09" from
            // formatDateTime yields "9" for both.
            if ((is24Hour) && (timeCheckState == 1)) {
                formattedTime1 = "%02d";
            } else {
                formattedTime1 = "%d";
            }
            int toDisplayHour = Integer.parseInt(dateHour);
            formattedTime1 = String.format(Locale.US, formattedTime1, toDisplayHour);
            formattedTime2 = String.format(Locale.US, "%d", toDisplayHour); // Remove leading zero for 12 h clock
            if (isNewTask) { // Add the task to the database.
                // Inserts a new row; the id it receives is read back from the query below.
                TaskRecord menuTaskEntry = new TaskRecord(taskTitle, taskBody, alarmOrNotif, inTimeOrDate,
                        formattedTime2, dateMinute, taskYear, taskMonth, taskDay,
                        dayofWeek, formattedTime1, dateMinute, soundCheckText,
                        vibrateCheckText, taskState, strRepeat, eventRepeatIntent, "0",
                        taskRepeatNumbPosition, ringtonePathFix, ringtoneTitle, ringtoneTypeStr, strike ? 1 : 0, myPriority, 0L);
                tasksDataBase.insertTask(menuTaskEntry);
            } else { // Cancel the pending notifications of the task, then update it.
                String taskIdStr = String.valueOf(taskId);
                AlarmManager am2 = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                Intent notifIntent = new Intent(getApplicationContext(), TasksNotificationsReceiver.class);
                // Edit path: the shown notification with id -taskId and pending broadcasts to both
                // receivers under request code -taskId are cancelled, so the old schedule does not
                // fire beside the new one; then the row with Tid equal to taskId is updated.
                nm.cancel(-taskId);
                PendingIntent cancelIntent = PendingIntent.getBroadcast(getApplicationContext(), -taskId, notifIntent, 0);
                am2.cancel(cancelIntent);
                Intent intentAlarm = new Intent(getApplicationContext(), TasksAlarmsReceiver.class);
                am2.cancel(PendingIntent.getBroadcast(getApplicationContext(), -taskId, intentAlarm, 0));
                ContentValues updateValues = new ContentValues();
                updateValues.put("TaskTitle", taskTitle);
                updateValues.put("TaskBody", taskBody);
                updateValues.put("AlarmOrNotif", alarmOrNotif);
                updateValues.put("InTimeOrDate", inTimeOrDate);
                updateValues.put("InTimeHour", formattedTime2);
                updateValues.put("InTimeMinute", dateMinute);
                updateValues.put("DateYear", taskYear);
                updateValues.put("DateMonth", taskMonth);
                updateValues.put("DateDay", taskDay);
                updateValues.put("DateDayOfWeek", dayofWeek);
                updateValues.put("DateHour", formattedTime1);
                updateValues.put("DateMinute", dateMinute); // Time formatting for 12/24 h clock.
                updateValues.put("TaskSoundCheck", soundCheckText); // For sound notifications.
                updateValues.put("TaskVibrateCheck", vibrateCheckText); // For vibration.
                updateValues.put("TaskState", taskState);
                updateValues.put("TaskRepeat", strRepeat);
                updateValues.put("Repeating", eventRepeatIntent);
                updateValues.put("RepeatNumber", "0");
                updateValues.put("RepeatNumbPosition", taskRepeatNumbPosition);
                updateValues.put("TaskRingPath", ringtonePathFix);
                updateValues.put("TaskRingName", ringtoneTitle);
                updateValues.put("TaskRingType", ringtoneTypeStr);
                updateValues.put("TaskStrike", strike ? 1 : 0);
                updateValues.put("TaskPriority", myPriority);
                tasksDataBase.getWritableDatabase().update("Taches", updateValues,
                        "Tid=?", new String[]{taskIdStr});
            }
            // Queries every Tid to find the id to schedule. A failing query is retried once with a
            // new helper; if that also fails a toast is shown and the cursor stays null, so
            // nothing is scheduled and the screen stays open.
            Cursor todoCursor = null;
            String[] state = new String[]{"Tid"};
            try {
                todoCursor = tasksDataBase.getWritableDatabase().query("Taches", state, null, null, null, null, null, null);
            } catch (SQLiteException sqlExc) {
                try {
                    tasksDataBase = new AlarmDatabaseHelper(this);
                    todoCursor = tasksDataBase.getWritableDatabase().query("Taches", state, null, null, null, null, null, null);
                } catch (SQLiteException e) {
                    Toast.makeText(getApplicationContext(), "Error(SQLiteException)! Can't activate the task!", Toast.LENGTH_LONG).show();
                    sqlExc.printStackTrace();
                }
            }
            int repeatNumb = 10;
            try {
                if (todoCursor != null) {
                    // The last row the query returns is taken as the new task's id; when editing,
                    // a positive this.taskId is used instead. This local shadows the field.
                    todoCursor.moveToLast();
                    int taskId = todoCursor.getInt(0);
                    if (!isNewTask) {
                        if (this.taskId > 0) {
                            taskId = this.taskId;
                        }
                    }
                    // Alarms go to TasksAlarmsReceiver with the ringtone extras; notifications and
                    // notes go to TasksNotificationsReceiver.
                    Intent intent1 = new Intent(getApplicationContext(), TasksNotificationsReceiver.class);
                    if (nOrA == 1) {
                        intent1 = new Intent(getApplicationContext(), TasksAlarmsReceiver.class);
                        intent1.putExtra("TaskRingtone", ringtonePathFix);
                        intent1.putExtra("TaskRingType", ringtoneTypeStr);
                    }
                    // RingState is 1 whenever a sound path is stored.
                    boolean deskClock = ringtonePathFix != null;
                    // The negated id serves as notification id and request code, matching the
                    // cancellation in the edit path; scheduleAlarm makes it positive again for
                    // MainActivity.
                    int notifId = -taskId;
                    intent1.putExtra("TaskID", notifId);
                    intent1.putExtra("RingState", deskClock ? 1 : 0);
                    intent1.putExtra("TaskTitle", taskTitle);
                    intent1.putExtra("TaskBody", taskBody);
                    intent1.putExtra("Repeat", selected); // Repeat kind from last selection
                    intent1.putExtra("AlarmOrNotif", nOrA);
                    intent1.putExtra("SoundCheckCase", soundCheck);
                    intent1.putExtra("VibrateCheckCase", vibrateCheck);
                    intent1.putExtra("RepeatSeconds", repeatLenSec);
                    intent1.putExtra("FirstTime", 1);
                    intent1.putExtra("TaskPriority", myPriority);
                    // TaskHourNum is the 0 to 23 hour parsed from the DateHour text.
                    int hourNumForIntent = Integer.parseInt(formattedTime1);
                    int minuteNumForIntent = Integer.parseInt(dateMinute);
                    intent1.putExtra("TaskHourNum", hourNumForIntent);
                    intent1.putExtra("TaskMinuteNum", minuteNumForIntent);
                    intent1.putExtra("TaskNewRepeat", repeatNumb);
                    // FLAG_UPDATE_CURRENT replaces the extras of any earlier broadcast intent with
                    // the same request code.
                    PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(),
                            notifId, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager am1 = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                    // Before scheduling, any pending TaskAlarm activity intent with this request
                    // code is cancelled. Date mode fires at the calendar time; delay mode at now
                    // plus the delay, measured from this moment.
                    if ((nOrA < 2) && (!strike)) {
                        // Notes and expired tasks are not scheduled.
                        Intent intent = new Intent(getApplicationContext(), TaskAlarm.class);
                        PendingIntent pendingIntent2 = PendingIntent.getActivity(getApplicationContext(), notifId, intent, 0);
                        am1.cancel(pendingIntent2);
                        if (timeCheckState == 1) {
                            scheduleAlarm(am1, calendar.getTimeInMillis(), pi, taskId);
                        } else {
                            long seconds1 = System.currentTimeMillis();
                            long setSeconds = seconds1 + numSeconds;

                            scheduleAlarm(am1, setSeconds, pi, taskId);
                        }
                    }
                    // Passes the outcome to other screens through static holder fields:
                    // colorBackground 1 for an added task, 2 for an edited one along with its list
                    // position and kind; anchorIndex gets the task id.
                    try {
                        if (isNewTask) {
                            AppSettings.AlarmStateHolder.colorBackground = 1;
                        } else {
                            AppSettings.AlarmStateHolder.colorBackground = 2;
                            AppSettings.AlarmStateHolder.selectedIndex = firstPosition;
                            AppSettings.AlarmStateHolder.colorPriorityLow = taskKind;
                            taskId = this.taskId;
                        }
                        AppSettings.AlarmStateHolder.anchorIndex = taskId;
                    } catch (Exception e) {
                    }
                    // Closes the screen through onBackPressed, which also flags MainActivity
                    // unless the SoundMute preference is on.
                    onBackPressed();
                }
            } finally {
                // The cursor and the helper are closed whatever happened above, including after
                // onBackPressed.
                if (todoCursor != null) {
                    todoCursor.close();
                }
                tasksDataBase.close();
            }
        } else {
            Toast.makeText(getApplicationContext(), pleaseAddTitleMessage, Toast.LENGTH_LONG).show();
        }
    }

    @TargetApi(23)
    private boolean checkStoragePermission() {
        // On API 23 and above a missing storage read grant triggers the runtime request under code
        // 7849 and returns false, so callers stop; the answer reaches onRequestPermissionsResult.
        // Older versions grant permissions at install and return true.
        if (Build.VERSION.SDK_INT >= 23) {
            int readPermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (readPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        7849);
                return false;
            }
        }
        return true;
    }

    private boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= 21;
    }

    /**
     * Leaves without saving; onBackPressed also sets the MainActivity flag.
     */
    private void onCancelClick(View v) {
        onBackPressed();
    }


    /*
        Main initializing
     */


    private void initViews() {
        // Main setup, called from onCreate after setContentView. The order matters: styles and
        // views first, then the date field order for en_US, then loading state from preferences or
        // extras, then listeners, and applyState last so the radio listeners see the loaded
        // values.
        mainLayout = (RelativeLayout) findViewById(R.id.MainlayoutAddTasks);
        // Load style from preferences.
        int titlesColor = PreferenceStore.getInt2(getApplicationContext(), "TitlesColor", 20);
        int textColorIndex = PreferenceStore.getInt2(getApplicationContext(), "TextColor", 0);
        buttonTextColorIndex = PreferenceStore.getInt2(getApplicationContext(), "BtnTextColor", 0);
        // Preference indexes pick resource ids from the TextColors array; the second argument of
        // getResourceId is the fallback id.
        TypedArray colors = getResources().obtainTypedArray(R.array.TextColors);
        int buttonColor = colors.getResourceId(buttonTextColorIndex, R.color.TitlesColors);
        int myTextColor = colors.getResourceId(textColorIndex, R.color.TitlesColors);
        int myTitleColor = colors.getResourceId(titlesColor, R.color.TitlesColors);
        buttonTextColor = ContextCompat.getColor(getApplicationContext(), buttonColor);
        textColor = ContextCompat.getColor(getApplicationContext(), myTextColor);
        titleColor = ContextCompat.getColor(getApplicationContext(), myTitleColor);
        colors.recycle();
        int titleSizeInt = PreferenceStore.getInt2(getApplicationContext(), "TitlesSize", 6);
        int textSizeInt = PreferenceStore.getInt2(getApplicationContext(), "TextSize", 3);
        // Sizes come from the TextSizes array as pixel dimensions, which is why setTextSize is
        // called with COMPLEX_UNIT_PX.
        TypedArray sizes = getResources().obtainTypedArray(R.array.TextSizes);
        int myTextSize = sizes.getResourceId(textSizeInt, R.dimen.text_size5);
        baseTextSize = getResources().getDimension(myTextSize);
        int myTitleSize = sizes.getResourceId(titleSizeInt, R.dimen.text_size6);
        titleSize = getResources().getDimension(myTitleSize);
        sizes.recycle();
        // Border for buttons is by default removed, (can be put back as default by preference choice).
        buttonsBackgroundCheck = PreferenceStore.getBoolean2(getApplicationContext(), "ButtonsBackgroundCheck", false);
        // Set background based on saved color choice.
        TypedArray myColors = getResources().obtainTypedArray(R.array.BackgroundColor);
        // BackgroundColor2 supplies the custom time dialog's background.
        TypedArray myColors2 = getResources().obtainTypedArray(R.array.BackgroundColor2);
        int backGroundLen = myColors.length() - 1; // Last option uses the device wallpaper.
        backgroundRes = myColors.getResourceId(backgroundIndex, R.drawable.background_1);
        myColors.recycle();
        // The last index shows the device wallpaper; if it cannot be read the layout's own
        // background stays.
        if (backgroundIndex == backGroundLen) { // Background from device.
            try {
                wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
                wallpaperDrawable = wallpaperManager.getDrawable();
                (mainLayout).setBackground(wallpaperDrawable);
            } catch (Throwable appDefExc) {
            }
        } else {
            (mainLayout).setBackgroundResource(backgroundRes);
        }
        // Rereads the preference onCreate already used; backgroundRes2 comes from the second
        // array.
        backgroundIndex = PreferenceStore.getInt2(getApplicationContext(), "BackGround", 13);
        backgroundRes2 = myColors2.getResourceId(backgroundIndex, R.drawable.background_1);
        myColors2.recycle();
        fontNames = getResources().getStringArray(R.array.TextFontArray);
        int titleFontInt = PreferenceStore.getInt2(getApplicationContext(), "TitlesFont", 1);
        int textFontInt = PreferenceStore.getInt2(getApplicationContext(), "TextFont", 1);
        // Fonts are loaded by index from TextFontArray, default index 1 for both titles and text.
        Typeface myTitleTypeface = ThemeUtils.loadFont(titleFontInt, getApplicationContext(), fontNames);
        textTypeface = ThemeUtils.loadFont(textFontInt, getApplicationContext(), fontNames);
        speechButton = (ImageView) findViewById(R.id.SpeachBtn);
        copyTextButton = (ImageView) findViewById(R.id.CopyTextBtn);
        is24Hour = PreferenceStore.getBoolean2(getApplicationContext(), "TimeFormat", true);
        // AM/PM labels come from the default locale, and the AM/PM comparisons in this class test
        // against these two strings.
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] amPmStrings = dfs.getAmPmStrings();
        amLabel = amPmStrings[0];
        pmLabel = amPmStrings[1];
        amPmValue = amLabel;
        alarmAtTimeLabel = getString(R.string.AlarmAtTime);
        alarmInTimeLabel = getString(R.string.AlarmInTime);
        abortLabel = getString(R.string.Abort);
        selectMusicLabel = getString(R.string.SelectMusic);
        selectRingtoneLabel = getString(R.string.SelectRingtone);
        noSupportMessage = getString(R.string.NoSupport);
        pleaseAddTitleMessage = getString(R.string.PleaseAddTaskTitle);
        titleInput = (EditText) findViewById(R.id.TaskTitle);
        bodyInput = (EditText) findViewById(R.id.TaskBody);
        // Transition names pair these fields with views of the same names in a shared-element
        // transition.
        ViewCompat.setTransitionName(titleInput, "task:TaskTitle");
        ViewCompat.setTransitionName(bodyInput, "task:TaskBody");
        cancelButton = (Button) findViewById(R.id.btnCancelTask);
        addButton = (Button) findViewById(R.id.btnAddTask);
        ringtoneLabel = (TextView) findViewById(R.id.TaskSelectRingtone);
        ringtoneCheck = (CheckedTextView) findViewById(R.id.RingtoneCheck);
        soundCheckBox = ((CheckedTextView) findViewById(R.id.SoundCheckBoxTask));
        vibrateCheckBox = ((CheckedTextView) findViewById(R.id.VibrateCheckBoxTask));
        readCheckBox = ((CheckedTextView) findViewById(R.id.CheckReadTask));
        notifRadio = ((RadioButton) findViewById(R.id.radioNotif));
        alarmRadio = ((RadioButton) findViewById(R.id.radioAlarm));
        noteRadio = ((RadioButton) findViewById(R.id.radioNote));
        alarmNotifLayout = (LinearLayout) findViewById(R.id.TaskAlarmNotif);
        dateTitleText = ((TextView) findViewById(R.id.TitleDateTask));
        spaceBeforeTimeText = ((TextView) findViewById(R.id.SpaceBeforeTimeTask));
        spaceBeforeRemindText = ((TextView) findViewById(R.id.SpaceBeforeRmindTask));
        configTitleText = ((TextView) findViewById(R.id.TaskConfigTitle));
        configIcon = ((ImageView) findViewById(R.id.TaskConfigIcon));
        repeatSpinner = (Spinner) findViewById(R.id.SpinnerRepeat);
        repeatNumberSpinner = (Spinner) findViewById(R.id.SpinnerRepeatNumber);
        optionsNotifLayout = (LinearLayout) findViewById(R.id.OptionsTaskNotif);
        ringtoneOptionsLayout = (LinearLayout) findViewById(R.id.OptionsTaskRingtone);
        alarmHourText = ((TextView) findViewById(R.id.AlarmTimeHour));
        alarmMinuteText = ((TextView) findViewById(R.id.AlarmTimeMinutes));
        amPmText = ((TextView) findViewById(R.id.AmPmTxt));
        separatorText = ((TextView) findViewById(R.id.AlarmTimeSeparator));
        alarmAtOrInButton = (TextView) findViewById(R.id.AlarmAtOrInBtn);
        dateLayout = (LinearLayout) findViewById(R.id.AlarmDateLay);
        timeLayout = (LinearLayout) findViewById(R.id.AlarmTimeLayout);
        // Labels of the date fields, swapped for the US order.
        TextView txtDay = (TextView) findViewById(R.id.TimerTimeTxtDay);
        TextView txtMonth = (TextView) findViewById(R.id.TimerTimeTxtMonth);
        // For en_US the two views swap roles: dayInput is bound to DMonthInput and monthInput to
        // DDayInput, and the labels swap text, so the rest of the class keeps using dayInput for
        // the day.
        checkLocale();
        if (isEnglishUs) {
            dayInput = (EditText) findViewById(R.id.DMonthInput);
            monthInput = (EditText) findViewById(R.id.DDayInput);
            String tmpTxtDay = getString(R.string.Day);
            String tmpTxtMonth = getString(R.string.Month);
            txtDay.setText(tmpTxtMonth);
            txtMonth.setText(tmpTxtDay);
        } else {
            dayInput = (EditText) findViewById(R.id.DDayInput);
            monthInput = (EditText) findViewById(R.id.DMonthInput);
        }
        yearInput = (EditText) findViewById(R.id.DYearInput);
        // Each watcher gets a field role number; the day and month roles swap for en_US in step
        // with the view swap, while the year keeps role 3.
        dayInput.addTextChangedListener(new DateFieldWatcher(isEnglishUs ? 2 : 1, dayInput, monthInput, yearInput, isEnglishUs));
        monthInput.addTextChangedListener(new DateFieldWatcher(isEnglishUs ? 1 : 2, dayInput, monthInput, yearInput, isEnglishUs));
        yearInput.addTextChangedListener(new DateFieldWatcher(3, dayInput, monthInput, yearInput, isEnglishUs));
        TextView txtSep1 = (TextView) findViewById(R.id.TimeSeparator1);
        TextView txtSep2 = (TextView) findViewById(R.id.TimeSeparator2);
        txtSep1.setTextColor(textColor);
        txtSep2.setTextColor(textColor);
        txtSep1.setText("-");
        txtSep2.setText("-");
        ringtoneCheck.setOnClickListener(v -> onRingtoneCheckClick(v));
        voiceButton = (ImageView) findViewById(R.id.SetVoiceAlarm);
        voiceButton.setOnClickListener(v -> onVoiceClick(v));
        modifyButton = (ImageView) findViewById(R.id.btnModify);
        if (buttonTextColorIndex > 0) {
            speechButton.setColorFilter(buttonTextColor);
            copyTextButton.setColorFilter(buttonTextColor);
            modifyButton.setColorFilter(buttonTextColor);
            voiceButton.setColorFilter(buttonTextColor);
        }
        // The date picker helper attaches to modifyButton and writes into the three date fields.
        new ThreeFieldDatePicker(this, modifyButton, dayInput, monthInput, yearInput);
        alarmAtOrInButton.setOnClickListener(v -> toggleAmPm(v));
        bodyInput.setOnTouchListener((v, ev) -> onBodyTouch(v, ev));
        applyButtonBackgrounds(PreferenceStore.getInt2(getApplicationContext(), "ButtonsBg", 2));
        TextView txtYear = (TextView) findViewById(R.id.TimerTimeTxtYear);
        txtDay.setTextColor(titleColor);
        txtMonth.setTextColor(titleColor);
        txtYear.setTextColor(titleColor);
        applyTitleTypeface(myTitleTypeface);
        applyBodyTypeface(textTypeface);
        applyTimeTypeface(textTypeface);
        // setCheckMarkTintList and setButtonTintList need API 21; tinting is skipped for text
        // colour index 0, the default.
        if ((textColorIndex > 0) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            ColorStateList colorStateList = ThemeUtils.createCheckedColorStateList(textColor, textColor);
            ringtoneCheck.setCheckMarkTintList(colorStateList);
            soundCheckBox.setCheckMarkTintList(colorStateList);
            vibrateCheckBox.setCheckMarkTintList(colorStateList);
            readCheckBox.setCheckMarkTintList(colorStateList);
            notifRadio.setButtonTintList(colorStateList);
            alarmRadio.setButtonTintList(colorStateList);
            noteRadio.setButtonTintList(colorStateList);
        }
        // The current date and time give the defaults; myYear, myYearMonth and myYearDay are also
        // captured by the add button listener.
        calendar = Calendar.getInstance();
        int myYear = calendar.get(Calendar.YEAR); // Current Year.
        int myYearMonth = calendar.get(Calendar.MONTH); // Current month MM.
        int myYearDay = calendar.get(Calendar.DAY_OF_MONTH); // Current day DD.
        int myHour = calendar.get(Calendar.HOUR_OF_DAY); // Current hours.
        int myMinute = calendar.get(Calendar.MINUTE);
        dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK); // Current Day of the week.
        daysOfWeek = getResources().getStringArray(R.array.DaysOFWeek);
        curDaysOfWeek = getResources().getStringArray(R.array.CurDaysOFWeek);
        monthsOfYear = getResources().getStringArray(R.array.MonthsOFYear);
        taskMonth = monthsOfYear[myYearMonth];
        taskYear = String.valueOf(myYear);
        taskDay = String.valueOf(myYearDay);
        taskHour = String.valueOf(myHour);
        taskMinute = String.valueOf(myMinute);
        // On API 21 and above extras are read as BaseBundle; with no extras the Bundle path is
        // used instead, and getIntValue and getStringValue follow isLollipop to pick the bundle.
        Bundle instanceState = null;
        BaseBundle instance1 = null;
        isLollipop = isLollipopOrLater();
        if (isLollipop) {
            instance1 = getIntentBundle();
        } else {
            instanceState = getIntent().getExtras();
        }
        if (isLollipop && (instance1 == null)) {
            isLollipop = false;
            instanceState = getIntent().getExtras();
        }
        taskId = getIntValue(instanceState, instance1, isLollipop, "TaskId");
        // TaskId -1 means a new task; a missing TaskId extra reads as 0 and takes the edit path.
        isNewTask = taskId == -1;
        // Add alarm.
        if (isNewTask) {
            // New task: the last draft and options come back from preferences.
            taskTitle = PreferenceStore.getString2(getApplicationContext(), "TaskTitle", "");
            taskBody = PreferenceStore.getString2(getApplicationContext(), "TaskBody", "");
            NotifOrAlarm = PreferenceStore.getInt2(getApplicationContext(), "AlarmOrNotif", 0);
            ringtoneType = PreferenceStore.getInt2(getApplicationContext(), "TaskRingType", 1);
            ringtonePath = PreferenceStore.getString2(getApplicationContext(), "TaskRingPath", null);
            ringtoneTitle = PreferenceStore.getString2(getApplicationContext(), "TaskRingTitle", "");
            repeatPosition = PreferenceStore.getInt2(getApplicationContext(), "SpinnerRepeat", 0);
            repeatNumberPosition = PreferenceStore.getInt2(getApplicationContext(), "SpinnerRepeatNumb", 0);
            soundCheck = PreferenceStore.getInt2(getApplicationContext(), "SoundCheckBox", 0);
            int vibrateInt = PreferenceStore.getInt2(getApplicationContext(), "VibrateCheckBox", 0);
            boolean readBoolean = PreferenceStore.getBoolean2(getApplicationContext(), "ReadTask", false);
            setVibrateState(vibrateInt == 1, readBoolean);
            taskMonthNum = myYearMonth;
            timeCheckState = PreferenceStore.getInt2(getApplicationContext(), "TaskTimeCheckState", 0);
            // Any value other than 8 replaces dayOfWeek here; saveTask reads the weekday from the
            // clock again before storing it.
            if (savedDayOfWeek != 8) {
                dayOfWeek = savedDayOfWeek;
            }
            // Delay mode defaults to 1 hour 0 minutes; date mode defaults to the current time.
            if (timeCheckState == 0) {
                taskHour = PreferenceStore.getString2(getApplicationContext(), "TaskInHour", (is24Hour ? "01" : "1"));
                taskMinute = PreferenceStore.getString2(getApplicationContext(), "TaskInMinute", "00");
            } else {
                String firstHour = is24Hour ? "%02d" : "%d";
                String myHourStr = String.format(Locale.US, firstHour, myHour);
                String myMinuteStr = String.format(Locale.US, "%02d", myMinute);
                taskHour = PreferenceStore.getString2(getApplicationContext(), "TaskHour", myHourStr);
                taskMinute = PreferenceStore.getString2(getApplicationContext(), "TaskMinute", myMinuteStr);
            }
            // Priority 6 is the gallery item for the wallpaper or theme background.
            priority = 6;
        } else { // Modify a date and time for an alarm or notification task.
            // Edit: values come from the caller's extras.
            taskTitle = getStringValue(instanceState, instance1, isLollipop, "TaskTitle");
            taskBody = getStringValue(instanceState, instance1, isLollipop, "TaskBody");
            noteText = getStringValue(instanceState, instance1, isLollipop, "TaskState");
            taskYear = getStringValue(instanceState, instance1, isLollipop, "TaskYear");
            // A stored year earlier than the current one is replaced by the current year.
            int dateYear = Integer.parseInt(taskYear);
            if (dateYear < myYear) {
                taskYear = String.valueOf(myYear); // In case the year is before current year.
            }
            // Month is stored as "number-name".
            String strMonth = getStringValue(instanceState, instance1, isLollipop, "TaskMonth");
            // "2-" followed by a name gives taskMonthNum 2 and taskMonth the name; a value without
            // a dash throws.
            String[] monthInfo = strMonth.split("-");
            taskMonthNum = Integer.parseInt(monthInfo[0]);
            taskMonth = monthInfo[1];
            taskDay = getStringValue(instanceState, instance1, isLollipop, "TaskDay");
            // savedDayOfWeek keeps today's weekday number for onSaveInstanceState.
            savedDayOfWeek = dayOfWeek;
            firstPosition = getIntValue(instanceState, instance1, isLollipop, "FirstPosition");
            taskKind = getIntValue(instanceState, instance1, isLollipop, "MyTaskKind");
            NotifOrAlarm = getIntValue(instanceState, instance1, isLollipop, "NotifOrAlarm"); // Retrieve the alarm checkbox state.
            ringtoneType = getIntValue(instanceState, instance1, isLollipop, "TaskRingType");
            ringtonePath = getStringValue(instanceState, instance1, isLollipop, "TaskRingPath");
            ringtoneTitle = getStringValue(instanceState, instance1, isLollipop, "TaskRingName");
            repeatPosition = getIntValue(instanceState, instance1, isLollipop, "Repeating");
            priority = getIntValue(instanceState, instance1, isLollipop, "TaskPriority");
            repeatNumberPosition = getIntValue(instanceState, instance1, isLollipop, "RepeatNumbPosition");
            soundCheck = getIntValue(instanceState, instance1, isLollipop, "TaskSoundCheck");
            vibrateCheck = getIntValue(instanceState, instance1, isLollipop, "TaskVibrateCheck");
            timeCheckState = getIntValue(instanceState, instance1, isLollipop, "InTimeOrDate");
            if (timeCheckState == 0) {
                taskHour = getStringValue(instanceState, instance1, isLollipop, "TaskInHour");
                taskMinute = getStringValue(instanceState, instance1, isLollipop, "TaskInMinute");
                // Missing or empty delay values fall back to the preference defaults "01" and
                // "00".
                if ((taskHour == null) || (taskMinute == null) || (taskHour.length() == 0) || (taskMinute.length() == 0)) {
                    taskHour = PreferenceStore.getString2(getApplicationContext(), "TaskInHour", "01");
                    taskMinute = PreferenceStore.getString2(getApplicationContext(), "TaskInMinute", "00");
                }
            } else {
                taskHour = getStringValue(instanceState, instance1, isLollipop, "TaskHour");
                taskMinute = getStringValue(instanceState, instance1, isLollipop, "TaskMinute");
            }
        }
        // Normalizes both strings: on the 24-hour clock in date mode "7" becomes "07", elsewhere
        // "07" becomes "7"; minutes are padded, "5" to "05".
        String formattedTime1 = (is24Hour && (timeCheckState == 1)) ? "%02d" : "%d";
        taskHour = String.format(Locale.US, formattedTime1, Integer.parseInt(taskHour));
        taskMinute = String.format(Locale.US, "%02d", Integer.parseInt(taskMinute));
        // Checks for a speech recognizer.
        hideSpeechIfUnavailable();
        speechButton.setOnClickListener(v -> onSpeakClick(v));
        copyTextButton.setOnClickListener(v -> onCopyTextClick(v));
        // Each radio's listener shows the option rows for its kind.
        alarmRadio.setOnCheckedChangeListener((buttonView, isChecked) ->
                onAlarmChecked(buttonView, isChecked));
        notifRadio.setOnCheckedChangeListener((buttonView, isChecked) ->
                onNotifChecked(buttonView, isChecked));
        noteRadio.setOnCheckedChangeListener((buttonView, isChecked) ->
                onSpecialChecked(buttonView, isChecked));
        // A long click opens the system pickers, a short click the app's SoundPickerActivity.
        ringtoneLabel.setOnLongClickListener(v -> onRingtoneLongClick(v));
        ringtoneLabel.setOnClickListener(v -> onRingtoneClick(v));
        // Repeat task options.
        String[] repeatingArray = getResources().getStringArray(R.array.TasksRepeat);
        ArrayAdapter<String> repeat = createRepeatAdapter(repeatingArray);
        // Apply the adapter to the spinner
        repeatSpinner.setAdapter(repeat);
        // Add listener for spinner
        repeatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Kinds 0, 4, 5 and 6 take no count, so the count spinner is hidden for them. For
                // the others it is shown, and the stored positions are applied on the first pass
                // only, since both are then set to -1.
                repeatIndex = (int) repeatSpinner.getSelectedItemId();
                repeatPosition = repeatSpinner.getSelectedItemPosition();
                if ((repeatIndex != 0) && (repeatIndex != 4) && (repeatIndex != 5) && (repeatIndex != 6)) {
                    // Show the repeat count spinner.
                    repeatNumberSpinner.setVisibility(View.VISIBLE);
                    if (pendingRepeatPosition != -1) {
                        repeatNumberSpinner.setSelection(pendingRepeatPosition, true);
                        pendingRepeatPosition = -1;
                    }
                    if (repeatNumberPosition != -1) {
                        repeatNumberSpinner.setSelection(repeatNumberPosition, true);
                        repeatNumberPosition = -1;
                    }
                } else { // Hide again for normal repeat options.
                    repeatNumberSpinner.setVisibility(View.GONE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        timeLayout.setOnClickListener(v -> onTimeLayoutClick(v));
        soundCheckBox.setOnClickListener(v -> onSoundCheckClick(v));
        vibrateCheckBox.setOnClickListener(v -> onVibrateClick(v));
        readCheckBox.setOnClickListener(v -> onReadClick(v));
        // The lambda captures the date at setup time; saveTask uses it only as a fallback.
        addButton.setOnClickListener((v) -> saveTask(myYear, myYearMonth, myYearDay, v));
        cancelButton.setOnClickListener(v -> onCancelClick(v));
        // Fill the views from the loaded state.
        applyState();
        // Editing starts with no text field focused.
        if (!isNewTask) {
            clearFieldFocus();
        }
    }

    /**
     * The system picker is shown as 24-hour when is24Hour is set or in delay mode, so delay hours
     * run 0 to 23; it is created at 0:05 and then moved to the shown time. The custom dialog opens
     * only while dialogState is 0.
     */
    private void showTimePicker(boolean isSystemPicker) {
        if (isSystemPicker) { // System default timer picker
            boolean displayHourAsHintFormat = (is24Hour) || (timeCheckState == 0);
            TimePickerDialog picker = new TimePickerDialog(this,
                    (view, hourOfDay, minute) -> onTimePicked(view, hourOfDay, minute), 0, 5, displayHourAsHintFormat);
            int pickedHour = Integer.parseInt(alarmHourText.getText().toString());
            String min;
            try {
                min = alarmMinuteText.getText().toString().substring(0, 2);
            } catch (Exception e) {
                min = alarmMinuteText.getText().toString();
            }
            int pickedMinute = Integer.parseInt(min);
            // On the 12-hour clock the shown hour goes back to 0 to 23 for the picker: 3 PM gives
            // 15, 12 AM gives 0, 12 PM stays 12.
            if (timeCheckState == 1) { // Convert the 12 h display back to 24 h.
                if ((!is24Hour)) {
                    amPmValue = amPmText.getText().toString();
                    if (amPmValue.equals(pmLabel)) {
                        if (pickedHour != 12) {
                            pickedHour = pickedHour + 12;
                        }
                    } else if (pickedHour == 12) {
                        pickedHour = 0;
                    }
                }
            }
            try {
                picker.updateTime(pickedHour, pickedMinute);
            } catch (Exception e) {
            }
            try {
                picker.show();
            } catch (Exception e) {
            }
        } else if (dialogState == 0) {
            showCustomTimeDialog();
        }
    }

    private void onVoiceClick(View v) {
        startVoiceInput(); // Speech recognition.
    }

    // Border for buttons is by default removed, (can be put back as default by preference choice).
    private void applyButtonBackgrounds(int styleInt) {
        // Acts only when ButtonsBackgroundCheck is on; styleInt indexes ButtonsBgd for the
        // rectangular views and CircularButtonsBgd for the round image buttons, each with a
        // default drawable as fallback.
        if (buttonsBackgroundCheck) {
            TypedArray buttStyles = getResources().obtainTypedArray(R.array.ButtonsBgd);
            int backgroundRes = buttStyles.getResourceId(styleInt, R.drawable.buttons_click);
            buttStyles.recycle();
            cancelButton.setBackgroundResource(backgroundRes);
            addButton.setBackgroundResource(backgroundRes);
            ringtoneLabel.setBackgroundResource(backgroundRes);
            timeLayout.setBackgroundResource(backgroundRes);
            alarmAtOrInButton.setBackgroundResource(backgroundRes);
            repeatSpinner.setBackgroundResource(backgroundRes);
            repeatNumberSpinner.setBackgroundResource(backgroundRes);
            try {
                RelativeLayout titleLay = (RelativeLayout) findViewById(R.id.TaskTitleTxtLay);
                RelativeLayout bodyLay = (RelativeLayout) findViewById(R.id.TaskBodyTxtLay);
                titleLay.setBackgroundResource(backgroundRes);
                bodyLay.setBackgroundResource(backgroundRes);
                // Padding is cleared on the title and body wrappers and on both spinners; a
                // failure here still leaves the other views styled.
                titleLay.setPadding(0, 0, 0, 0);
                bodyLay.setPadding(0, 0, 0, 0);
                repeatSpinner.setPadding(0, 0, 0, 0);
                repeatNumberSpinner.setPadding(0, 0, 0, 0);
            } catch (Exception e) {
            }
            // Circular background for the round buttons.
            TypedArray buttonStyles = getResources().obtainTypedArray(R.array.CircularButtonsBgd);
            int btnBgUp = buttonStyles.getResourceId(styleInt, R.drawable.circular_click);
            buttonStyles.recycle();
            modifyButton.setBackgroundResource(btnBgUp);
            speechButton.setBackgroundResource(btnBgUp);
            voiceButton.setBackgroundResource(btnBgUp);
            copyTextButton.setBackgroundResource(btnBgUp);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the app's chosen locale before the activity uses it, using
        // the plain context if that fails. When a language preference is set, SplitCompat.install
        // makes installed split resources available to this activity.
        try {
            super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(base));
        } catch (Throwable appLocExc) {
            super.attachBaseContext(base);
        }
        try {
            int savedLanguage = PreferenceStore.getInt2(base, "PrefLanguage", 0);
            if (savedLanguage > 0) {
                SplitCompat.install(this);
            }
        } catch (Throwable appDefExc) {
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 165 system ringtone picker, 544 audio picker, 46767 SoundPickerActivity,
        // 419 spoken title, 671 spoken time. A result other than RESULT_OK changes nothing.
        if ((requestCode == 165) && (resultCode == RESULT_OK)) { // System ringtone picker.
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                ringtoneUri = uri.toString();
                // The title defaults to the last URI segment, so ".../media/42" gives "42", and is
                // replaced by the ringtone's own title when it can be read.
                String mPath[] = ringtoneUri.split("/");
                Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
                String title = mPath[mPath.length - 1];
                if (ringtone != null) {
                    try {
                        title = ringtone.getTitle(getApplicationContext());
                    } catch (Exception e) {
                    }
                }
                ringtoneLabel.setText(title);
                ringtoneLabel.setSelected(true);
                // A system pick stores the URI as the path, ringtoneType 1 and a checked ringtone
                // box; a null URI returns without changes.
                ringtonePath = ringtoneUri;
                ringtoneTitle = title;
                ringtoneType = 1;
                ringtoneChecked = true;
                updateRingtoneCheck();
            } else {
                return;
            }
        } else if ((requestCode == 544) && (resultCode == RESULT_OK)) { // Audio file picker.
            Uri uri = null;
            try {
                uri = data.getData();
            } catch (Exception e) {
            }
            // Without a readable ringtone for the URI a toast shows noSupportMessage and the
            // previous sound stays; otherwise the music path is stored with ringtoneType 2 and an
            // unchecked box.
            String title = selectMusicLabel;
            Ringtone ringtone = null;
            if (uri != null) {
                ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
            }
            if (ringtone != null) {
                try {
                    title = ringtone.getTitle(getApplicationContext());
                } catch (Exception e) {
                }
            } else {
                Toast.makeText(getApplicationContext(), noSupportMessage, Toast.LENGTH_LONG).show();
            }
            if ((uri != null) && (ringtone != null)) {
                String path = uri.toString();
                ringtoneLabel.setText(title);
                ringtoneLabel.setSelected(true);
                ringtonePath = path;
                ringtoneTitle = title;
                ringtoneType = 2;
                ringtoneChecked = false;
                updateRingtoneCheck();
            } else {
                return;
            }
        } else if ((requestCode == 46767) && (resultCode == RESULT_OK)) {
            int alarmType;
            try {
                ringtoneTitle = data.getExtras().getString("AlarmRingTitle");
                ringtonePath = data.getExtras().getString("AlarmRingPath");
                alarmType = data.getExtras().getInt("AlarmType");
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Error!" + e.toString(), Toast.LENGTH_LONG).show();
                return;
            }
            try {
                ringtoneLabel.setText(ringtoneTitle);
                ringtoneLabel.setSelected(true);
                // AlarmType 1 or 8 from SoundPickerActivity is handled as music, type 2 with the
                // box unchecked; any other value as a ringtone, type 1 with the box checked.
                if ((alarmType == 1) || (alarmType == 8)) {
                    ringtoneType = 2;
                    ringtoneChecked = false;
                } else {
                    ringtoneType = 1;
                    ringtoneChecked = true;
                }
                updateRingtoneCheck();
            } catch (Exception e) {
                return;
            }
        } else if ((requestCode == 419) && (resultCode == RESULT_OK)) {
            // Spoken task title.
            ArrayList<String> result = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            // Clearing and then appending replaces the whole title with the first result.
            titleInput.setText("");
            titleInput.append(result.get(0));
            return;
        } else if ((requestCode == 671) && (resultCode == RESULT_OK)) {
            // Spoken time, optionally followed by the task title.
            ArrayList<String> result = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            // Each alternative is tried in order until one yields an hour; the current taskHour
            // and taskMinute are the starting values.
            int countResult = result.size();
            int hourNumber = Integer.parseInt(taskHour);
            int minuteNumber = Integer.parseInt(taskMinute);
            StringBuilder sbTaskTitle = new StringBuilder();
            for (int i = 0; i < countResult; i++) {
                // Colons become spaces, so "7:30 buy bread" splits into 7, 30, buy and bread.
                String strReceived[] = result.get(i).replace(":", " ").split(" ");
                int count = strReceived.length;
                String strToInt;
                // No tokens, as for a text of only spaces, sets hour 07; a single token is taken
                // as the hour with minute 0.
                if (count == 0) {
                    strToInt = "07";
                } else if (count == 1) {
                    strToInt = strReceived[0];
                    minuteNumber = 0;
                } else {
                    String firstWord = strReceived[0];
                    int strToIntLen = firstWord.length();
                    String foundMinute0;
                    int minuteFix; // Position of the first word of the task title.
                    // A first word of 3 or 4 characters carries both parts: "730" gives 7 and 30,
                    // "1945" gives 19 and 45, and the title starts at the second word. A longer
                    // first word is taken whole as the hour and then fails the hour checks.
                    if (strToIntLen > 2) { // Split hour and minute written as 3 or 4 digits.
                        switch (strToIntLen) {
                            case 3:
                                strToInt = firstWord.substring(0, 1);
                                foundMinute0 = firstWord.substring(1);
                                minuteFix = 1;
                                break;
                            case 4:
                                strToInt = firstWord.substring(0, 2);
                                foundMinute0 = firstWord.substring(2);
                                minuteFix = 1;
                                break;
                            default:
                                strToInt = firstWord;
                                foundMinute0 = "00";
                                minuteFix = 2;
                                break;
                        }
                    } else {
                        // A first word of 1 or 2 characters is the hour and the second word the
                        // minute; the title starts at the third word.
                        foundMinute0 = strReceived[1];
                        strToInt = firstWord;
                        minuteFix = 2;
                    }
                    // A minute of 60 or more is ignored and the earlier minute kept. When the
                    // minute word is not a number the title starts at the second word instead.
                    if (isNonNegativeInt(foundMinute0)) {
                        int minuteSpoken = Integer.parseInt(foundMinute0);
                        if (minuteSpoken < 60) { // Values of 60 and higher are invalid.
                            minuteNumber = minuteSpoken;
                        }
                    } else {
                        minuteFix = 1;
                    }
                    // The words from index minuteFix onward are joined with spaces into the title.
                    if (count > minuteFix) {
                        sbTaskTitle = new StringBuilder(strReceived[minuteFix]);
                        for (int k = minuteFix + 1; k < count; k++) {
                            sbTaskTitle.append(" ");
                            sbTaskTitle.append(strReceived[k]);
                        }
                    }
                }
                boolean isHourInSpeech = false;
                // Hours 0 to 23 are taken as they are; a two-digit value of 24 or more splits into
                // hour and minute, "75" giving 7:05. Anything else leaves isHourInSpeech false and
                // the next alternative is tried.
                if (isNonNegativeInt(strToInt)) {
                    int hourSpoken = Integer.parseInt(strToInt);
                    if (hourSpoken < 24) {
                        hourNumber = hourSpoken;
                        isHourInSpeech = true;
                    } else if (strToInt.length() == 2) {
                        hourNumber = Integer.parseInt(strToInt.substring(0, 1));
                        minuteNumber = Integer.parseInt(strToInt.substring(1));
                        isHourInSpeech = true;
                    }
                }
                if (isHourInSpeech) {
                    if (hourNumber < 0) { // Take only the positive number.
                        hourNumber = -hourNumber;
                    }
                    if (minuteNumber < 0) {
                        minuteNumber = -minuteNumber;
                    }
                    String formatText;
                    if ((is24Hour) && (timeCheckState == 1)) {
                        formatText = "%02d";
                    } else {
                        formatText = "%d";
                    }
                    String hourEntry = String.format(Locale.US, formatText, hourNumber);
                    String minuteEntry = String.format(Locale.US, "%02d", minuteNumber);
                    // The first letter of the title is upper-cased; an empty title makes substring
                    // throw and stays empty.
                    String spokenTitle = sbTaskTitle.toString();
                    try {
                        spokenTitle = spokenTitle.substring(0, 1).toUpperCase(Locale.ROOT) + spokenTitle.substring(1); // Upper case for the beginning
                    } catch (Exception e) {
                    }
                    titleInput.setText("");
                    titleInput.append(spokenTitle);
                    // On the 12-hour clock in date mode hour 0 shows as 12 AM and 19 as 7 PM,
                    // while taskHour keeps the 0 to 23 text formatted above.
                    if ((!is24Hour) && (timeCheckState == 1)) {
                        amPmValue = amLabel;
                        if (hourNumber == 0) {
                            hourNumber = 12;
                        } else if (hourNumber >= 12) {
                            amPmValue = pmLabel;
                            if (hourNumber > 12) {
                                hourNumber = hourNumber - 12;
                            }
                        }
                        amPmText.setText(amPmValue);
                    } else if ((hourNumber == 0) && (minuteNumber == 0) && (timeCheckState == 0)) {
                        minuteEntry = String.valueOf(1); // A zero delay becomes one minute.
                    }
                    taskHour = hourEntry;
                    taskMinute = minuteEntry;
                    if (hourNumber >= 0) {
                        alarmHourText.setText(String.format(Locale.US, formatText, hourNumber));
                    }
                    alarmMinuteText.setText(taskMinute);
                    return;
                }
                // After the last alternative without a usable hour a warning toast is shown; its
                // string is loaded once and kept.
                if (i == (countResult - 1)) { // No result held a time.
                    if (speakWarning == null) {
                        speakWarning = getString(R.string.SpeakWarning);
                    }
                    Toast.makeText(getApplicationContext(), speakWarning, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }


    /*
        Activity callbacks
     */


    @Override
    public void onBackPressed() {
        // Unless the SoundMute preference is on, sets MainActivity.sharedState.pendingDialog to 1
        // for MainActivity to read; then goes back, falling back to finish() if the default
        // handling throws.
        boolean alarmOnlySilent = PreferenceStore.getBoolean2(getApplicationContext(), "SoundMute", false);
        if (!alarmOnlySilent) {
            try {
                MainActivity.sharedState.pendingDialog = 1;
            } catch (Exception e) {
            }
        }
        try {
            super.onBackPressed();
        } catch (Exception e) {
            finish();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order is required: the status bar is set before super.onCreate, the theme style before
        // setContentView, and system bars are hidden once the content exists.
        boolean fullScreenState = PreferenceStore.getBoolean2(getApplicationContext(), "FullScreenState", false);
        if (fullScreenState) {
            ThemeUtils.setLightStatusBar(getWindow(), true);
        }
        super.onCreate(savedInstanceState);
        // Preferences
        backgroundIndex = PreferenceStore.getInt2(getApplicationContext(), "BackGround", 13);
        applyThemeStyle(backgroundIndex); // Style dependent on background options.
        LocaleContextWrapper.updateLocaleConfig(this);
        setContentView(R.layout.addtask);
        if (fullScreenState) {
            ThemeUtils.hideSystemBars(getWindow());
        }
        // Thirteen gallery colours indexed by priority; index 6 is drawn as a translucent circle
        // and selects the wallpaper or theme background.
        colorNames = new String[] {"#424242", "#2E7D32", "#1A237E", "#1565C0",
                "#827717", "#004D40", "#000000", "#AD1457",
                "#4A148C", "#B71C1C", "#E65100", "#4E342E",
                "#212121"};
        final EcoGallery gallery = (EcoGallery) findViewById(R.id.galleryTasks);
        // Item size is a tenth of the size from ThemeUtils.getScreenSize and spacing a tenth of
        // the item: 1080 gives 108 px items and, by integer division, 10 px spacing.
        if (galleryWidth == 0) {
            galleryWidth = ThemeUtils.getScreenSize(this, true);
            itemSize = galleryWidth / 10;
        }
        galleryItemBackground = R.drawable.gallery_items_bg;
        gallery.setAdapter(new GalleryAdapter(this));
        gallery.setSpacing(itemSize / 10);
        gallery.setUnselectedAlpha(0.75f);
        // Only a click sets priority and the background; the selection listener does nothing, so
        // scrolling the gallery changes neither.
        gallery.setOnItemClickListener((parent, view, position, id) ->
                onGalleryItemSelected(parent, view, position, id));
        gallery.setOnItemSelectedListener(new EmptyGalleryItemListener());
        // initViews loads priority, so the gallery is moved to it afterwards.
        initViews();
        gallery.setSelection(priority, true);
    }

    @Override
    protected void onDestroy() {
        // Drops the wallpaper manager's cached bitmap and the references this screen holds.
        try {
            if (wallpaperManager != null) {
                wallpaperManager.forgetLoadedWallpaper();
            }
            wallpaperManager = null;
        } catch (Exception e) {
        }
        wallpaperDrawable = null;
        daysOfWeek = null;
        fontNames = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 7849 comes from checkStoragePermission. A grant opens SoundPickerActivity whichever
        // click asked for it; a refusal offers a dialog leading to the app's settings page.
        if (requestCode == 7849) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                openSoundPicker();
            } else {
                String message = getString(R.string.PermissionsWarn);
                showPermissionDialog(message, (dialog, id) -> openAppSettings(dialog, id));
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so initViews has already filled the screen from preferences or
        // extras; the saved values replace them and applyState renders again. An exception stops
        // the restore at the point where it occurs.
        try {
            super.onRestoreInstanceState(savedInstanceState);
            // Restore UI state from the savedInstanceState.
            amPmValue = savedInstanceState.getString("StartAMorPM");
            taskTitle = savedInstanceState.getString("TaskTitle");
            taskBody = savedInstanceState.getString("TaskBody");
            noteText = savedInstanceState.getString("TaskState");
            taskMonth = savedInstanceState.getString("TaskMonth");
            taskYear = savedInstanceState.getString("TaskYear");
            taskDay = savedInstanceState.getString("TaskDay");
            taskHour = savedInstanceState.getString("TaskHour");
            taskMinute = savedInstanceState.getString("TaskMinute");
            ringtonePath = savedInstanceState.getString("RingtonePath");
            ringtoneTitle = savedInstanceState.getString("RingtoneTitle");
            taskId = savedInstanceState.getInt("TaskID");
            taskMonthNum = savedInstanceState.getInt("TaskMonthNum");
            savedDayOfWeek = savedInstanceState.getInt("TaskDayOfWeek");
            NotifOrAlarm = savedInstanceState.getInt("NotifOrAlarm");
            ringtoneType = savedInstanceState.getInt("RingtoneType");
            repeatPosition = savedInstanceState.getInt("CalendarRepeat");
            priority = savedInstanceState.getInt("PriorityNb");
            repeatNumberPosition = savedInstanceState.getInt("TaskRepeatNumbPosition");
            soundCheck = savedInstanceState.getInt("SoundCheck");
            vibrateCheck = savedInstanceState.getInt("VibrateCheck");
            timeCheckState = savedInstanceState.getInt("AtTimeOrInTimeNum");
            // The saved hour is the shown 12-hour text, so it is brought back to 0 to 23 for
            // refreshFields to fold again: 3 PM gives 15, 12 AM gives 0, 12 PM gives 12.
            if ((!is24Hour) && (timeCheckState == 1)) {
                int restoredHour = Integer.parseInt(taskHour) % 12;
                taskHour = String.valueOf(pmLabel.equals(amPmValue) ? restoredHour + 12 : restoredHour);
            }
            firstPosition = savedInstanceState.getInt("FirstPosition");
            taskKind = savedInstanceState.getInt("MyTaskKind");
            // isNewTask decides whether applyState relabels the screen for editing.
            isNewTask = savedInstanceState.getBoolean("IsAddTask");
            isLollipop = savedInstanceState.getBoolean("IsLollipop");
            applyState();
        } catch (Exception e) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        try {
            super.onSaveInstanceState(savedInstanceState);
        } catch (Throwable appDefExc) {
        }
        // The current view text is copied into the fields first, so the bundle holds what is on
        // screen, including edits not yet saved.
        taskHour = alarmHourText.getText().toString();
        taskMinute = alarmMinuteText.getText().toString();
        amPmValue = amPmText.getText().toString();
        taskTitle = titleInput.getText().toString();
        taskBody = bodyInput.getText().toString();
        repeatNumberPosition = repeatNumberSpinner.getSelectedItemPosition();
        taskDay = dayInput.getText().toString();
        taskMonth = monthInput.getText().toString();
        taskYear = yearInput.getText().toString();
        try {
            // The month field's digits give the zero-based month, "03" giving 2; text that is not
            // a number keeps the previous taskMonthNum. applyState refills the month field from
            // taskMonthNum.
            taskMonthNum = Integer.parseInt(taskMonth) - 1;
        } catch (Exception e) {
        }
        savedInstanceState.putString("StartAMorPM", amPmValue);
        savedInstanceState.putString("TaskTitle", taskTitle);
        savedInstanceState.putString("TaskBody", taskBody);
        savedInstanceState.putString("TaskState", noteText);
        savedInstanceState.putString("TaskMonth", taskMonth);
        savedInstanceState.putInt("TaskMonthNum", taskMonthNum);
        savedInstanceState.putString("TaskYear", taskYear);
        savedInstanceState.putString("TaskDay", taskDay);
        savedInstanceState.putString("TaskHour", taskHour);
        savedInstanceState.putString("TaskMinute", taskMinute);
        savedInstanceState.putString("RingtonePath", ringtonePath);
        savedInstanceState.putString("RingtoneTitle", ringtoneTitle);
        savedInstanceState.putInt("TaskID", taskId);
        savedInstanceState.putInt("TaskDayOfWeek", savedDayOfWeek);
        savedInstanceState.putInt("NotifOrAlarm", NotifOrAlarm);
        savedInstanceState.putInt("RingtoneType", ringtoneType);
        savedInstanceState.putInt("CalendarRepeat", repeatPosition);
        savedInstanceState.putInt("PriorityNb", priority);
        savedInstanceState.putInt("TaskRepeatNumbPosition", repeatNumberPosition);
        savedInstanceState.putInt("SoundCheck", soundCheck);
        savedInstanceState.putInt("VibrateCheck", vibrateCheck);
        savedInstanceState.putInt("AtTimeOrInTimeNum", timeCheckState);
        savedInstanceState.putInt("FirstPosition", firstPosition);
        savedInstanceState.putInt("MyTaskKind", taskKind);
        savedInstanceState.putBoolean("IsAddTask", isNewTask);
        savedInstanceState.putBoolean("IsLollipop", isLollipop);
    }


    /*
        Private classes
     */


    private static class EmptyGalleryItemListener implements EcoGalleryAdapterView.OnItemSelectedListener {
        /**
         * Selection callbacks are left empty; priority changes only through the click listener set
         * in onCreate.
         */
        @Override
        public void onNothingSelected(EcoGalleryAdapterView<?> parent) {
        }
        @Override
        public void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position, long id) {
        }
    }

    /**
     * One circular swatch per colorNames entry; position and item id are both the index, which
     * onGalleryItemSelected uses as priority.
     */
    class GalleryAdapter extends BaseAdapter {
        private final Context mContext;

        GalleryAdapter(Context c) {
            mContext = c;
            // Fills colorNames if the adapter is built before onCreate has assigned them.
            if (colorNames == null) {
                colorNames = new String[] {"#424242", "#2E7D32", "#1A237E", "#1565C0",
                        "#827717", "#004D40", "#000000", "#AD1457",
                        "#4A148C", "#B71C1C", "#E65100", "#4E342E",
                        "#212121"};
            }
        }

        @Override
        public int getCount() {
            return colorNames.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new ImageView is made on every call; convertView is not reused.
            ImageView i = new ImageView(mContext);
            i.setLayoutParams(new EcoGallery.LayoutParams(itemSize, itemSize));
            i.setScaleType(ImageView.ScaleType.FIT_XY);
            i.setBackgroundResource(galleryItemBackground);
            // Create a circle with specified color
            GradientDrawable shape = new GradientDrawable();
            // Position 6 gets a translucent white fill instead of its colour; each swatch gets a 4
            // px translucent white ring and a corner radius of half its size, which rounds the
            // square into a circle.
            shape.setColor(Color.parseColor(position == 6 ? "#40FFFFFF" : colorNames[position]));
            shape.setStroke(4, Color.parseColor("#1AFFFFFF"));
            shape.setCornerRadius(itemSize / 2);
            i.setBackground(shape);
            return i;
        }
    }

}
