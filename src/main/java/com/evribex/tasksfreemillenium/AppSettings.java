package com.evribex.tasksfreemillenium;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.evribex.tasksfreemillenium.helper.ShortDateFieldWatcher;
import com.evribex.tasksfreemillenium.helper.WrapGridLayoutManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class AppSettings extends Fragment {

    private class SpeechCheckTask extends BackgroundTask<String, String> {
        List<ResolveInfo> resolvers;

        private void onMicClick(View v) {
            ((MainActivity) requireActivity()).showAboutDialog();
        }

        @Override public String doInBackground(String... strings) {
            // Look for activities that can handle speech recognition
            try {
                PackageManager pm = context.getPackageManager();
                Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                // A flags value of 0 lists every matching activity. If the query throws, resolvers
                // stays null and the size check below throws into its catch, leaving the mic icon
                // unchanged.
                resolvers = pm.queryIntentActivities(i, 0);
            } catch (Throwable ignored) {
            }
            return "Executed";
        }

        @Override public void onPostExecute(String s) {

            try {
                // The icon is changed only while the activity is not finishing.
                if (!activity.isFinishing()) {
                    // With no recognizer installed, the mic shows a slashed icon and a tap opens
                    // the about dialog instead of starting speech input.
                    if(resolvers.size()==0) {
                        fabVoice.setImageDrawable(
                                ContextCompat.getDrawable(context, R.drawable.ic_mic_slash_ic)
                        );
                        fabVoice.setOnClickListener(this::onMicClick);
                    }

                }

            } catch (Throwable ignored) {
            }
        }
    }

    // Clears the text on long click while the box is checked
    private static class ClearOnLongClickListener implements View.OnLongClickListener {
        private final CheckBox checkBox;
        private final EditText editText;

        ClearOnLongClickListener(CheckBox checkBox, EditText editText) {
            this.checkBox = checkBox;
            this.editText = editText;
        }

        @Override
        public boolean onLongClick(View view) {
            if (checkBox.isChecked()) {
                editText.setText("");
            }
            // Returning false leaves the long click not consumed.
            return false;
        }
    }

    private static class ClearTextClickListener implements View.OnClickListener {
        private final EditText editText;

        ClearTextClickListener(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void onClick(View view) {
            editText.setText("");
        }
    }

    // Shows the text field and icon only while the box is checked
    private static class CheckedVisibilityListener implements CompoundButton.OnCheckedChangeListener {
        private final CheckBox checkBox;
        private final EditText editText;
        private final ImageView icon;

        CheckedVisibilityListener(CheckBox checkBox, EditText editText, ImageView icon) {
            this.checkBox = checkBox;
            this.editText = editText;
            this.icon = icon;
        }

        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            int iconVisibility;
            ImageView target;
            if (checkBox.isChecked()) {
                EditText text = editText;
                iconVisibility = View.VISIBLE;
                text.setVisibility(View.VISIBLE);
                target = icon;
            } else {
                editText.setVisibility(View.GONE);
                target = icon;
                // The icon goes INVISIBLE, keeping its space, while the text field goes GONE.
                iconVisibility = View.INVISIBLE;
            }
            target.setVisibility(iconVisibility);
        }
    }

    /**
     * These static fields are shared by every fragment instance. A value of -1 means unset.
     */
    public static class AlarmStateHolder {
        static int colorBackground;
        static int colorText;
        static int selectedIndex = -1;
        static int colorPriorityLow = -1;
        static int anchorIndex = -1;
        static int colorSecondary;
        static int lastIndex = -1;
    }

    private static class TaskItem {
        List<TaskItem> children;
        final int viewType;
        final int groupIndex;
        final int position;
        final String label;
        final HashMap<String, Object> data;

        TaskItem(int viewType, int groupIndex, int position, String label, HashMap<String, Object> data) {
            this.viewType = viewType;
            this.groupIndex = groupIndex;
            this.position = position;
            this.label = label;
            this.data = data;
        }
    }

    /**
     * These static lists outlive a single fragment instance and are read together to size
     * checkedStates.
     */
    private static ArrayList<HashMap<String, Object>> passedTasks;
    private static ArrayList<HashMap<String, Object>> todayTasks;
    private static ArrayList<HashMap<String, Object>> tomorrowTasks;
    private static ArrayList<HashMap<String, Object>> weekTasks;
    private static ArrayList<HashMap<String, Object>> laterTasks;
    static boolean isResumed;
    static boolean isCreated;
    private FloatingActionButton fabMain;
    private boolean showTomorrowTasks;
    private FloatingActionButton deleteTaskButton;
    private boolean showWeekTasks;
    private FloatingActionButton fabAdd;
    private boolean showLaterTasks;
    private FloatingActionButton fabAlarm;
    private FloatingActionButton fabVoice;
    private ArrayList<String> speechResults;
    private ListView resultsList;
    private int editTaskId;
    private SearchView searchView;
    private LinearLayout bottomLayout;
    private boolean searchActive;
    private int hourFormat;
    private int selectedHour;
    private boolean fabButtonsShown;
    private int selectedMinute;
    private int checkedCount;
    private int buttonTextColor;
    private int fabIconResId;
    private Drawable collapseIcon;
    private Drawable defaultPhotoIcon;
    private EditText bodyInput;
    private Drawable fabIcon;
    private EditText minutesInput;
    private Drawable alternateIcon;
    private TextView amPmButton;
    private TaskAdapter adapter;
    private AlertDialog infoDialog;
    private List<TaskItem> taskItems;
    private TextView hourText;
    private ArrayList<Boolean> checkedStates;
    private TextView minuteText;
    private Dialog dialog;
    private TextView amPmText;
    private String amMarker;
    private int lastPosition;
    private int cardBackgroundColor;
    private int spanCount;
    private c.s.d_2 alarmManager;
    private Context context;
    private int checkboxRes;
    private Activity activity;
    private int iconColor;
    private int accentColor;
    private float dragStartY;
    private float dimAlpha;
    private float scaleFactor;
    private View rootView;
    private float bodySize;
    private int completedColor;
    private float repeatSize;
    private int shadowMode;
    private float headerSize;
    private int completedTextColor;
    private float checkBoxTextSize;
    private float fabMarginOuter;
    private Typeface labelFont;
    private float fabMarginInner;
    private Typeface textTypeface;
    private WrapGridLayoutManager gridLayoutManager;
    private int defaultPhotoIconRes;
    private RecyclerView recyclerView;
    private String activatedText;
    private Animation fab1ShowAnim;
    private String abortText;
    private Animation fab1HideAnim;
    private String amLabel;
    private Animation fab2ShowAnim;
    private String pmLabel;
    private Animation fab2HideAnim;
    private String alarmOnDescription;
    private Animation fab3ShowAnim;
    private String deleteText;
    private Animation fab3HideAnim;
    private boolean is24HourFormat;
    private Animation fab4ShowAnim;
    private int[] priorityBackgrounds;
    private Animation fab4HideAnim;
    private int dayMode;
    private ColorStateList colorStateList;
    private LinearLayout.LayoutParams cardLayoutParams;
    private LinearLayout.LayoutParams expandedParams;
    private boolean showPassedTasks;
    private boolean showTodayTasks;
    private boolean fabVisible = true;
    private boolean autoRefresh = true;
    private boolean monthFirst = false;
    private boolean allSelected = false;
    private boolean compactMode = true;
    private boolean fabFirstShow = true;
    private int loadingState = 0;
    private int deleteFlag = 0;
    private int helpDialogOpen = 0;
    private int pickerState = 0;
    private int activeAlpha = 0;
    private int completedAlpha = 0;
    private int buttonTintColor = -1;
    private int expandedIndex = -1;

    private boolean isPositiveNumber(String s) {
        try {
            // "0" counts as positive. Negative values and non-numeric text give false.
            return Integer.parseInt(s) > -1;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private void showSpeechHelp(View v) {
        // This flag keeps repeated taps from stacking help dialogs. Both the OK button and cancel
        // reset it.
        if (helpDialogOpen == 0) {
            helpDialogOpen = 1;

            View dialogView = LayoutInflater.from(activity).inflate(R.layout.speach_help_dialog, null);

            TextView title1 = dialogView.findViewById(R.id.SpeachHelpTitle1);
            TextView title2 = dialogView.findViewById(R.id.SpeachHelpTitle2);
            TextView title3 = dialogView.findViewById(R.id.SpeachHelpTitle3);
            TextView title4 = dialogView.findViewById(R.id.SpeachHelpTitle4);

            title1.setTextColor(iconColor);
            title2.setTextColor(iconColor);
            title3.setTextColor(iconColor);
            title4.setTextColor(iconColor);

            title1.setTypeface(textTypeface);
            title2.setTypeface(textTypeface);
            title3.setTypeface(textTypeface);
            title4.setTypeface(textTypeface);

            title1.setTextSize(TypedValue.COMPLEX_UNIT_PX, checkBoxTextSize);
            title2.setTextSize(TypedValue.COMPLEX_UNIT_PX, checkBoxTextSize);
            title3.setTextSize(TypedValue.COMPLEX_UNIT_PX, checkBoxTextSize);
            title4.setTextSize(TypedValue.COMPLEX_UNIT_PX, checkBoxTextSize);

            // Set SPEAK text
            String speak = getString(R.string.Speak);
            title1.setText(speak + " :");

            // Prepare labels
            String hoursWord = getString(R.string.Hours);
            String minutesWord = getString(R.string.Minutes);

            // Each string resource must be non-empty, or substring(0, 1) throws.
            String hoursCapitalized = hoursWord.substring(0, 1).toUpperCase(Locale.ROOT) + hoursWord.substring(1);
            String minutesCapitalized = minutesWord.substring(0, 1).toUpperCase(Locale.ROOT) + minutesWord.substring(1);

            String timeExample = "- " + hoursCapitalized + " " + minutesCapitalized;

            title2.setText(timeExample);

            // Final message with SpeakToSetTask
            String finalSpeak = getString(R.string.SpeakToSetTask);
            String combinedMessage = timeExample + " " + finalSpeak;

            title3.setText(combinedMessage);

            // Build dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(dialogView);
            builder.setTitle(getString(R.string.Help));
            builder.setNegativeButton(getString(R.string.Ok), (di, which) -> onHelpDialogNegative(di, which));
            builder.setOnCancelListener(di -> onHelpDialogCancel(di));
            builder.create();
            builder.show();
        }
    }

    private void applyPendingChange() {
        // colorText == 1 requests a full reload and takes precedence over the incremental path
        // below.
        if (AlarmStateHolder.colorText == 1) {
            showLoadingDialog();
            AlarmStateHolder.colorText = 0;
            MainActivity.AppState.pendingFlag = 1;
        }
        else if( AlarmStateHolder.colorBackground>0)
        {
            // anchorIndex > -1 marks a row to restore. Without it only the state is reset and the
            // backup check runs.
            if((AlarmStateHolder.anchorIndex>-1)) {
                try{
                    // Load visibility flags
                    showPassedTasks = PreferenceStore.getBoolean2(context, "ShowTaskPassed", false);
                    showTodayTasks = PreferenceStore.getBoolean2(context, "ShowTaskToday", false);
                    showTomorrowTasks = PreferenceStore.getBoolean2(context, "ShowTaskDemain", false);
                    showWeekTasks = PreferenceStore.getBoolean2(context, "ShowTaskWeek", false);
                    showLaterTasks = PreferenceStore.getBoolean2(context, "ShowTaskLater", false);
                    // Group 4 is used when nothing was removed. Then the offset passed to
                    // expandSection is 1 only for groups above 4.
                    int removedGroup = 4;
                    // colorBackground 2 means an edit: the old row is removed from its former
                    // group before the updated row is inserted. Value 1 means a new row, so
                    // checkedStates grows by one below to stay aligned with the tasks.
                    if (AlarmStateHolder.colorBackground==2) {
                        int removeIndex = AlarmStateHolder.selectedIndex;
                        removedGroup = AlarmStateHolder.colorPriorityLow;
                        removeTaskAt(removeIndex, removedGroup);
                        adapter.removeItem(removeIndex);
                    }
                    TaskItem restoredItem = loadTaskRow(AlarmStateHolder.anchorIndex);
                    int group = restoredItem.position;
                    // The offset is 1 when the restored group lies after the group a row was just
                    // removed from, to account for that removal.
                    expandSection(group, group > removedGroup ? 1 : 0);
                    setShowFilter(group, true);

                    int insertIndex = findTaskPosition(restoredItem.groupIndex);

                    if (AlarmStateHolder.colorBackground==1) {
                        checkedStates.add(insertIndex, Boolean.FALSE);
                    }

                    int adapterPos = toAdapterPosition(insertIndex, group);

                    adapter.insertItem(adapterPos, restoredItem);

                    recyclerView.smoothScrollToPosition(adapterPos);

                    // These are reset to -1 so the same pending change is not applied again on the
                    // next call.
                    AlarmStateHolder.selectedIndex = -1;
                    AlarmStateHolder.anchorIndex = -1;

                    TaskAdapter taskAdapter = adapter;
                    // The whole adapter range is passed, from 0 to the item count.
                    taskAdapter.q(0, taskAdapter.getItemCount());}
                catch (Exception e){
                    // If the incremental update fails at any step, the code falls back to a full
                    // reload.
                    showLoadingDialog();
                }
            }
            // These are cleared even after a failure. pendingFlag then triggers the backup check
            // below.
            AlarmStateHolder.colorBackground = 0;

            MainActivity.AppState.pendingFlag = 1;}
        if (MainActivity.AppState.pendingFlag == 1) {
            checkAutoBackup(context);
        }
    }

    private boolean ensureCheckedListSize(boolean forceRebuild) {
        try {
            int passed = passedTasks.size();
            int today = todayTasks.size();
            int tomorrow = tomorrowTasks.size();
            int week = weekTasks.size();
            int later = laterTasks.size();

            int totalSize = passed + today + tomorrow + week + later;

            // The list is rebuilt when forced, when it is null, or when it is shorter than the
            // five lists combined. A longer list is left as is. A rebuild resets every entry to
            // false, so existing checks are lost.
            if (forceRebuild || checkedStates == null || checkedStates.size() < totalSize) {
                // Create a new list filled with null values first
                ArrayList<Boolean> newCheckedList = new ArrayList<>(Arrays.asList(new Boolean[totalSize]));

                // Initialize all elements as false
                Collections.fill(newCheckedList, false);
                // Replace old list
                checkedStates = newCheckedList;
            }
        }
        catch(Exception ex){
            // Any of the static lists being null throws here and is reported as false instead of
            // propagating.
            return false;
        }
        return true;
    }

    private void onSpeakClick(View view) {
        startSpeechRecognition();
    }

    private void readTimeFromInputs() {

        pickerState = 0;
        int hour;
        int minute;
        String hourInput = bodyInput.getText().toString();
        String minuteInput = minutesInput.getText().toString();

        hour = Integer.parseInt(hourInput);
        minute = Integer.parseInt(minuteInput);


        // In mode 0 a typed 0:00 becomes 0:01, so a zero time is never stored from this dialog in
        // that mode.
        if (hour == 0 && minute == 0 && hourFormat==0) minute = 1;

        selectedMinute = minute;

        // Format strings for display
        String hourString = String.format(Locale.US, is24HourFormat ? "%02d" : "%d", hour);
        String minuteString = String.format(Locale.US, "%02d", minute);

        // Convert hour for AM/PM if needed
        if (!is24HourFormat && hourFormat!=0) {
            amMarker = amPmButton.getText().toString();
            amPmText.setText(amMarker);

            if (amMarker.equals(pmLabel)) {
                if (hour != 12) hour += 12;
            } else {
                if (hour == 12) hour = 0;
            }
        }

        selectedHour = hour;

        hourText.setText(hourString);
        minuteText.setText(minuteString);
        dismissInfoDialog();
    }

    // Mode 1 places the first and third buttons; mode 0 places them only on its first call and always places the second and fourth
    private void animateFabMenu(FloatingActionButton first, FloatingActionButton second, FloatingActionButton third,
            FloatingActionButton fourth, int mode) {
        if (mode == 1 || mode == 0 && fabFirstShow) {
            fabFirstShow = false;
            FrameLayout.LayoutParams firstParams = (FrameLayout.LayoutParams) first.getLayoutParams();
            // The first button gets the negative outer margin and the third the positive one, so
            // the two sit on opposite sides of the anchor. The second and fourth do the same with
            // the inner margin.
            firstParams.rightMargin = (int) -fabMarginOuter;
            first.setLayoutParams(firstParams);
            first.startAnimation(fab1ShowAnim);
            first.setClickable(true);
            FrameLayout.LayoutParams thirdParams = (FrameLayout.LayoutParams) third.getLayoutParams();
            thirdParams.rightMargin = (int) fabMarginOuter;
            third.setLayoutParams(thirdParams);
            third.startAnimation(fab3ShowAnim);
            third.setClickable(true);
            first.show();
            third.show();
        }
        if (mode == 0) {
            FrameLayout.LayoutParams secondParams = (FrameLayout.LayoutParams) second.getLayoutParams();
            secondParams.rightMargin = (int) fabMarginInner;
            second.setLayoutParams(secondParams);
            second.startAnimation(fab2ShowAnim);
            second.setClickable(true);
            FrameLayout.LayoutParams fourthParams = (FrameLayout.LayoutParams) fourth.getLayoutParams();
            fourthParams.rightMargin = (int) -fabMarginInner;
            fourth.setLayoutParams(fourthParams);
            fourth.startAnimation(fab4ShowAnim);
            fourth.setClickable(true);
            second.show();
            fourth.show();
        }
    }

    private void onSpeechResultClick(EditText text, AdapterView parent, View view, int position, long id) {
        // The tapped suggestion is copied into the field and the list is hidden.
        text.setText(speechResults.get(position));
        resultsList.setVisibility(View.GONE);
    }

    private void showTimePickerDialog() {
        pickerState = 1;

        View dialogView = LayoutInflater.from(activity).inflate(R.layout.time_custom_pick, null);
        LinearLayout timePickerLayout = dialogView.findViewById(R.id.TimePickerMain);

        // Index 13 is the default background slot. If the slot holds no resource, background_1 is
        // used.
        int bgIndex = PreferenceStore.getInt2(context, "BackGround", 13);
        TypedArray colors2 = context.getResources().obtainTypedArray(R.array.BackgroundColor2);
        int bgResId = colors2.getResourceId(bgIndex, R.drawable.background_1);
        timePickerLayout.setBackgroundResource(bgResId);
        // The TypedArray is recycled once the resource id has been read.
        colors2.recycle();

        bodyInput = dialogView.findViewById(R.id.TimerHours);
        minutesInput = dialogView.findViewById(R.id.TimerMin);
        bodyInput.setNextFocusDownId(minutesInput.getId());

        ImageButton imbUp = dialogView.findViewById(R.id.PrevEdit);
        ImageButton imbDown = dialogView.findViewById(R.id.NextEdit);
        ImageButton saveButton = dialogView.findViewById(R.id.SaveBtn);
        amPmButton = dialogView.findViewById(R.id.AmPmBtn);

        // Tinting is applied only when buttonTextColor is positive. Otherwise the layout's own
        // colours stay.
        if (buttonTextColor > 0) {
            imbUp.setColorFilter(buttonTintColor);
            imbDown.setColorFilter(buttonTintColor);
            saveButton.setColorFilter(buttonTintColor);
            amPmButton.setTextColor(buttonTintColor);
        }

        // The stored index picks a drawable from ButtonsBgd. buttons_click is used if that slot
        // has none.
        boolean customButtonBackground = PreferenceStore.getBoolean2(context, "ButtonsBackgroundCheck", false);
        if (customButtonBackground) {
            TypedArray ar = context.getResources().obtainTypedArray(R.array.ButtonsBgd);
            int buttonBgIndex = PreferenceStore.getInt2(context, "ButtonsBg", 2);
            int backgroundResource = ar.getResourceId(buttonBgIndex, R.drawable.buttons_click);
            ar.recycle();
            imbUp.setBackgroundResource(backgroundResource);
            imbDown.setBackgroundResource(backgroundResource);
            saveButton.setBackgroundResource(backgroundResource);
            amPmButton.setBackgroundResource(backgroundResource);
        }

        TextView textHour = dialogView.findViewById(R.id.TimerHoursTxt);
        TextView textMinutes = dialogView.findViewById(R.id.TimerMinTxt);
        TextView separatorHourText = dialogView.findViewById(R.id.TimerHoursDivider);

        textHour.setTextColor(accentColor);
        textMinutes.setTextColor(accentColor);
        separatorHourText.setTextColor(iconColor);
        bodyInput.setTextColor(iconColor);
        minutesInput.setTextColor(iconColor);

        // hourText and minuteText must hold plain integers, or parsing throws before the dialog is
        // built.
        int hour = Integer.parseInt(hourText.getText().toString());
        int minute = Integer.parseInt(minuteText.getText().toString());

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        builder.setTitle(context.getResources().getString(R.string.TimeDialogTitle));
        amPmButton.setText(amMarker);

        // When hourFormat is 0, the watcher is told the hours are 24-hour even if is24HourFormat
        // is false. The hour display format still follows the field.
        boolean is24Hour = is24HourFormat;
        if ((!is24Hour) && hourFormat!=0){
            amMarker = amPmText.getText().toString();
            amPmButton.setText(amMarker);
            amPmButton.setOnClickListener(this::toggleLabel);
        } else {
            amPmButton.setVisibility(View.GONE);
            is24Hour = true;
        }

        String hourFormatStr = is24HourFormat ? "%02d" : "%d";
        String formattedHour = String.format(Locale.US, hourFormatStr, hour);
        String formattedMinute = String.format(Locale.US, "%02d", minute);

        bodyInput.setText(formattedHour);
        minutesInput.setText(formattedMinute);

        bodyInput.addTextChangedListener(new ShortDateFieldWatcher(bodyInput, minutesInput,is24Hour));
        minutesInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                String text = minutesInput.getText().toString();
                // An empty field is reset to "0". That text has length 1, so the watcher fires
                // again without looping. Two digits starting with 0 to 5 apply the time. A first
                // digit of 6 or more keeps only that digit, so "75" becomes "7".
                if (text.length() == 0) {
                    minutesInput.setText(String.format(Locale.US, "%d", 0));
                } else if (text.length() == 2) {
                    int firstDigit = Integer.parseInt(text.substring(0, 1));
                    if (firstDigit < 6) {
                        // Call main handler to apply time
                        readTimeFromInputs();
                    } else {
                        minutesInput.setText("");
                        minutesInput.setText(String.valueOf(firstDigit));
                    }
                }
            }
        });

        minutesInput.setOnKeyListener((v, keyCode, event) -> onEnterKey(v, keyCode, event));

        imbDown.setOnClickListener(this::onTitleFocusClick);
        imbUp.setOnClickListener(this::moveFocusToBody);
        saveButton.setOnClickListener(this::onRefreshClicked);

        try {
            infoDialog = builder.create();
            infoDialog.setOnShowListener(this::showKeyboardForSearch);
            infoDialog.setOnCancelListener(this::onPickerDismissed);
            infoDialog.show();
            bodyInput.requestFocus();
        } catch (Exception ignored) {}
    }

    private void startSpeechRecognition() {
        String prompt = getString(R.string.Speak);
        Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
        intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
        intent.putExtra("android.speech.extra.PROMPT", prompt);
        // Request code for the speech recognition result
        startActivityForResult(intent, 369);
    }

    private void onSaveTaskClick(EditText titleInput, EditText noteInput, TextView view, AlertDialog taskDialog, View v) {
        String title = titleInput.getText().toString();
        String note = noteInput.getText().toString();
        String extra = view.getText().toString();
        int titleLength = titleInput.length();
        // An empty title shows a Snackbar and leaves the dialog open. Only a non-empty title saves
        // the task and closes it.
        if (titleLength == 0) {
            String message = getString(R.string.PleaseAddTaskTitle);
            Snackbar.make(recyclerView, message, Snackbar.LENGTH_LONG).show();
        } else {
            addTask(selectedHour, selectedMinute, hourFormat, title, note, titleLength, extra);
            try {
                taskDialog.cancel();
            } catch (Exception ignored) {}
        }
    }

    private void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
        int mode = hourFormat;
        // In mode 1, 0:00 is bumped to 0:01 before it is stored.
        if (mode == 1 && hourOfDay == 0 && minute == 0) {
            minute = 1;
        }
        selectedHour = hourOfDay;
        selectedMinute = minute;
        boolean is24Hour = is24HourFormat;
        String hourString;
        String minuteString;
        if (!is24Hour && mode != 1) {
            // Convert to 12-hour display with AM/PM marker
            if (hourOfDay >= 12) {
                amMarker = pmLabel;
                hourOfDay -= 12;
                if (hourOfDay == 0) {
                    hourOfDay = 12;
                }
            } else {
                amMarker = amLabel;
            }
            // In mode 0, an hour of 0 is shown as 12. Other modes show 0.
            int displayHour = mode != 0 || hourOfDay != 0 ? hourOfDay : 12;
            hourString = String.format(Locale.US, "%d", displayHour);
            minuteString = String.format(Locale.US, "%02d", minute);
            amPmText.setText(amMarker);
        } else {
            String hourFormatStr = is24Hour ? "%02d" : "%d";
            hourString = String.format(Locale.US, hourFormatStr, hourOfDay);
            minuteString = String.format(Locale.US, "%02d", minute);
        }
        hourText.setText(hourString);
        minuteText.setText(minuteString);
    }

    private void onMicUnavailableClick(View view) {
        ((MainActivity) requireActivity()).showAboutDialog();
    }

    private void onLoadingDone() {
        refreshTaskList();
        try {
            if (!activity.isFinishing()) {
                dialog.dismiss();
            }
        } catch (Exception ignored) {}
        // loadingState is cleared even when dismissing the dialog fails.
        loadingState = 0;
    }

    private void onHelpDialogNegative(DialogInterface di, int which) {
        helpDialogOpen = 0;
        di.cancel();
    }

    private void onHelpDialogCancel(DialogInterface di) {
        helpDialogOpen = 0;
    }

    private void reloadTasks() {
        loadTasks(context);
    }

    private void onDelayedReloadClick(View view) {
        Looper looper = Looper.myLooper();
        // This throws on a thread without a Looper. Otherwise the reload runs 300 ms later on the
        // same thread.
        Objects.requireNonNull(looper);
        new Handler(looper).postDelayed(() -> reloadTasks(), 300L);
    }

    private void onReloadButtonClick(View view) {
        showLoadingDialog();
    }

    private boolean onFabLongClick(View view) {
        toggleFabButtons();
        // Returning true consumes the long click, so no normal click follows it.
        return true;
    }

}
