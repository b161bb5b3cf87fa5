package com.evribex.tasksfreemillenium;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AppSettings extends Fragment {

    private FloatingActionButton fabMain;
    private FloatingActionButton fabAlarm;
    private FloatingActionButton deleteTaskButton;
    private FloatingActionButton fabAdd;
    private FloatingActionButton fabVoice;

    private boolean is24HourFormat;
    private int hourFormat;
    private View rootView;

    private TextView hourText;
    private TextView minuteText;
    private String amMarker;
    private String pmLabel;

    private RecyclerView recyclerView;
    private ListView resultsList;

    private Context context;
    private Activity activity;
    private int currentMode;
    private int checkedCount;
    private boolean fabButtonsShown;

    private Animation fabOpenAnim;
    private Animation fabCloseAnim;
    private Animation rotateForwardAnim;
    private Animation rotateBackwardAnim;

    private boolean isEditMode = false;
    private boolean fabVisible = true;
    private int pickerState = 0;

    private ArrayList<String> speechResults;


    private static class ClearTextLongClickListener implements View.OnLongClickListener {

        private final CheckBox checkBox;
        private final EditText editText;

        ClearTextLongClickListener(CheckBox checkBox, EditText editText) {
            this.checkBox = checkBox;
            this.editText = editText;
        }

        @Override
        public boolean onLongClick(View v) {
            boolean isChecked = checkBox.isChecked();
            // The text is cleared only while the checkbox is checked.
            if (isChecked)
                editText.setText("");
            // Returning false leaves the long click unconsumed, so other long-click handling still
            // runs after the text is cleared.
            return false;
        }
    }

    private static class CancelClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    }

    private class SpeechCheckTask extends BackgroundTask<String, String> {
        List<ResolveInfo> resolvers;

        private void onMicClick(View v) {
            ((MainActivity) requireActivity()).showAboutDialog();
        }

        @Override
        public String doInBackground(String... strings) {
            try {
                Intent in = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                PackageManager pm = context.getPackageManager();
                resolvers = pm.queryIntentActivities(in, 0);
            } catch (Throwable ignored) {
            }
            // The result string is not used; onPostExecute reads the resolvers field instead.
            return "Executed";
        }
        @Override
        public void onPostExecute(String result) {
            try {
                // An empty resolver list means no speech recognizer is installed, so the voice
                // button is switched to an alert icon that opens the about dialog.
                if (!activity.isFinishing() && resolvers.size() == 0) {
                    fabVoice.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.app_alert_notif));
                    fabVoice.setOnClickListener(this::onMicClick);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    private void showTimePicker() {
        boolean showTimePicker = PreferenceStore.getBoolean2(context, "TimePickerState", true);
        if (showTimePicker) {
            boolean is24clockToUse = this.is24HourFormat;
            // The picker also uses the 24-hour clock when the stored format is 1, even if the
            // system uses a 12-hour clock.
            if (!is24HourFormat)
                if (this.hourFormat == 1)
                    is24clockToUse = true;
            // The picker starts at 0:05, and updateTime below replaces this with the time shown on
            // screen.
            TimePickerDialog picker = new TimePickerDialog(this.activity, (view, hourOfDay, minute) -> onTimeChanged(view, hourOfDay, minute), 0, 5, is24clockToUse);

            // The hour and minute fields must hold plain integers here, or parseInt throws.
            int hour = Integer.parseInt(hourText.getText().toString());
            int minute = Integer.parseInt(minuteText.getText().toString());
            if (!is24HourFormat) {
                if (this.hourFormat == 0) {
                    String amPm = amMarker;

                    // This maps the 12-hour display into the picker's 24-hour values: 3 PM becomes
                    // 15, 12 PM stays 12, and 12 AM becomes 0.
                    if (amPm.equals(pmLabel)) {
                        if (hour != 12)
                            hour += 12;
                    } else {
                        if (hour == 12)
                            hour = 0;
                    }
                }
            }
            try {
                picker.updateTime(hour, minute);
            } catch (Exception ignored) {
            }
            try {
                picker.show();
            } catch (Exception ignored) {
            }
        } else {
            // pickerState stays nonzero while the other dialog is open, which stops a second one
            // from opening; onPickerDismissed resets it to 0.
            if (pickerState == 0)
                showTimePickerDialog();
        }
    }

    private void onPickerDismissed(DialogInterface dialog) {
        pickerState = 0;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            WindowManager window = (WindowManager) context.getSystemService(Activity.WINDOW_SERVICE);
            int displayOrientation = ThemeUtils.getDisplayRotation(window, activity);
            switch (displayOrientation) {
                // Landscape rotations use the display layout, and portrait rotations use the day
                // layout.
                case Surface.ROTATION_90, Surface.ROTATION_270 -> applyDisplayMode();
                case Surface.ROTATION_0, Surface.ROTATION_180 -> applyDayMode();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);
        } catch (Throwable ignored) {
        }
    }

    boolean startSpeech() {
        // Returns false when the fragment has no context yet, so callers can tell the action was
        // not handled.
        if (context == null)
            return false;

        String prompt = getString(R.string.SpeakHourMinute) + " (+ " + getString(R.string.SpeakToSetTask) + ")";
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
            // Request code 387 is matched in onActivityResult to parse a time from the speech.
            startActivityForResult(intent, 387);
        } catch (ActivityNotFoundException anfe) {
            // If no recognizer activity exists, the voice button is switched to the alert icon and
            // help action, so later taps do not try to start speech again.
            fabVoice.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.app_alert_notif));
            fabVoice.setOnClickListener(AppSettings.this::onHelpClick);
            ((MainActivity) requireActivity()).showAboutDialog();
        }
        return true;
    }

    boolean toggleFabButtons() {
        if (context == null)
            return false;
        fabButtonsShown = PreferenceStore.getBoolean2(context, "TaskFabButtonsShow", false);
        if (fabButtonsShown) {
            boolean fabNotShown = false;
            // While tasks are checked, fabVisible is saved first, then forced for the animation,
            // then restored from the saved value afterwards.
            if (checkedCount > 0) {
                fabNotShown = fabVisible;
                fabVisible = true;
            }
            fabButtonsShown = false;
            PreferenceStore.putBoolean2(context, "TaskFabButtonsShow", false);
            animateFabs(deleteTaskButton, fabVoice, fabAlarm, fabAdd, 0);
            fabVisible = fabNotShown;
        } else {
            boolean fabShown = true;
            if (checkedCount > 0) {
                fabShown = fabVisible;
                fabVisible = false;
            }
            fabButtonsShown = true;
            PreferenceStore.putBoolean2(context, "TaskFabButtonsShow", true);
            // fabVisible is restored here only when nothing is checked; otherwise it stays false.
            if (checkedCount == 0)
                fabVisible = fabShown;
            animateFabMenu(deleteTaskButton, fabVoice, fabAlarm, fabAdd, 0);
        }
        return true;
    }

    boolean hideFabs() {
        if (context == null)
            return false;
        if (fabMain != null) {
            fabMain.hide();
            // The stored menu state decides which buttons are hidden, so this read must come
            // before the branch.
            fabButtonsShown = PreferenceStore.getBoolean2(context, "TaskFabButtonsShow", false);
            if (!fabButtonsShown) {
                // With the menu collapsed and fabVisible set, only the main button is hidden.
                if (fabVisible)
                    return true;
                deleteTaskButton.hide();
                fabAlarm.hide();
            } else {
                deleteTaskButton.hide();
                fabAdd.hide();
                fabAlarm.hide();
                fabVoice.hide();
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 387 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> wordsList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            Objects.requireNonNull(wordsList);
            int size = wordsList.size();
            boolean isTrue;
            int hour = 8;
            int minute = 0;
            StringBuilder message = new StringBuilder();
            // Each result is read as "hour [minute] [task text]"; the first one with a valid hour is used.
            for (int index = 0; index < size; index++) {
                String speechText = wordsList.get(index);
                // A colon is turned into a space so that "7:30" splits like "7 30".
                speechText = speechText.replace(":", " ");
                String[] words = speechText.split(" ");
                int totalWords = words.length;
                String timeText;
                if (totalWords == 0)
                    timeText = "07";
                else if (totalWords == 1)
                    timeText = words[0];
                else {
                    String hourText = words[0], minuteText = "00";
                    int position = 2;
                    int hourLength = hourText.length();
                    // The first word's length decides its shape: 3 digits such as "730" give hour
                    // "7" and minute "30", 4 digits such as "1045" give hour "10" and minute "45",
                    // and the task text then starts at word 1. Up to 2 characters are the hour
                    // alone, with the minute in word 1 and the text from word 2.
                    switch (hourLength) {
                        case 3 -> {
                            timeText = hourText.substring(0, 1);
                            position = 1;
                            minuteText = hourText.substring(1);
                        }
                        case 4 -> {
                            timeText = hourText.substring(0, 2);
                            position = 1;
                            minuteText = hourText.substring(2);
                        }
                        case 0, 1, 2 -> {
                            timeText = hourText;
                            position = 2;
                            minuteText = words[1];
                        }
                        // A first word of 5 or more characters is kept whole as the hour text; it
                        // then fails the hour checks below unless it is a number under 24.
                        default -> timeText = hourText;
                    }

                    // A minute of 60 or more is ignored, so the minute keeps its earlier value,
                    // which starts at 0.
                    isTrue = isPositiveNumber(minuteText);

                    if (isTrue) {
                        int minuteInt = Integer.parseInt(minuteText);
                        if (minuteInt < 60)
                            minute = minuteInt;
                    } else
                        position = 1;

                    // The message is rebuilt only when words remain after the time, so a result
                    // with no extra words keeps any text set by an earlier result.
                    if (totalWords > position) {
                        message = new StringBuilder(words[position]);
                        for (int b = position + 1; b < totalWords; b++)
                            message.append(" ").append(words[b]);
                    }
                }

                isTrue = isPositiveNumber(timeText);

                // A two-digit value of 24 or more is read as one hour digit and one minute digit,
                // so "45" becomes 4:05.
                if (isTrue) {
                    int numberVal = Integer.parseInt(timeText);
                    if (numberVal < 24) {
                        hour = numberVal;
                        isTrue = true;
                    } else {
                        if (timeText.length() == 2) {
                            String one = timeText.substring(0, 1);
                            String two = timeText.substring(1);
                            hour = Integer.parseInt(one);
                            minute = Integer.parseInt(two);
                            isTrue = true;
                        } else
                            isTrue = false;
                    }
                }

                if (isTrue) {
                    showSpeakDialog(hour, minute, -1, message.toString());
                    break;
                } else {
                    // The warning is shown only once, after the last result has also failed.
                    if (index == (size - 1)) {
                        String warning = getString(R.string.SpeakWarning);
                        Snackbar.make(recyclerView, warning, Snackbar.LENGTH_LONG).show();
                    }
                }
            }

        } else   {
            // This result fills the list with every recognized phrase instead of parsing a time.
            if (requestCode == 369 && resultCode == Activity.RESULT_OK) {
                speechResults = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                resultsList.setVisibility(View.VISIBLE);
                ArrayAdapter<String> speechDetailsAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, speechResults);
                resultsList.setAdapter(speechDetailsAdapter);
            }
        }
    }

}
