/*
 * Shows the tasks stored in the Taches table as a grid of cards in five date groups: passed,
 * today, tomorrow, this week and later. Each group has a header that can collapse it, and the
 * screen lets the user toggle, activate, edit, select, search, delete and create tasks, new ones
 * by speech and a time picker. loadTasks reads the sorted rows off the UI thread, files each
 * task's map into a static per-group list and builds taskItems, the flat header-and-card list that
 * TaskAdapter renders; a collapsed header keeps its cards in its children list. Every query read
 * by position uses the same sort, so a row index found by findTaskPosition is also the index into
 * checkedStates and, minus the earlier group sizes, into a group list. Pending work arrives
 * through AlarmStateHolder's static fields and the TaskEditID intent extra, which onResume and
 * applyPendingChange turn into a reload, a single-row insert or an opened editor.
 */
package com.evribex.tasksfreemillenium;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.KeyEvent;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.transition.Fade;
import androidx.transition.TransitionManager;
import com.evribex.tasksfreemillenium.helper.ShortDateFieldWatcher;
import com.evribex.tasksfreemillenium.helper.WrapGridLayoutManager;
import com.github.zagum.switchicon.SwitchIconView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class AppSettings extends Fragment {

    /**
     * Checks, through the BackgroundTask callbacks, whether any installed activity answers
     * ACTION_RECOGNIZE_SPEECH. When none does, onPostExecute swaps the voice button's icon and
     * click handler, so a press opens the activity's about dialog instead of starting recognition.
     * The resolvers field carries the query result from doInBackground to onPostExecute.
     */
    private class SpeechCheckTask extends BackgroundTask<String, String> {
        List<ResolveInfo> resolvers;

        private void onMicClick(View v) {
            ((MainActivity) requireActivity()).showAboutDialog();
        }

        @Override public String doInBackground(String... strings) {
            // Look for activities that can handle speech recognition
            try {
                // If the query throws, resolvers stays null; the size check in onPostExecute then
                // throws inside its own try and the voice button is left as it was.
                PackageManager pm = context.getPackageManager();
                Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                resolvers = pm.queryIntentActivities(i, 0);
            } catch (Throwable ignored) {
            }
            // The returned string only completes the callback; onPostExecute reads resolvers, not
            // this value.
            return "Executed";
        }

        @Override public void onPostExecute(String s) {

            try {
                // Nothing is touched once the activity is finishing, since the button belongs to
                // its views.
                if (!activity.isFinishing()) {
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
            // Returning false leaves the long press unconsumed, so the view's own long-press
            // handling still runs after the text is cleared.
            return false;
        }
    }

    /**
     * Empties its EditText on every click with no condition, unlike the long-click listeners,
     * which first require the check box to be ticked.
     */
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
                // The icon becomes INVISIBLE rather than GONE, so it keeps its space in the layout
                // while the text field collapses.
                iconVisibility = View.INVISIBLE;
            }
            target.setVisibility(iconVisibility);
        }
    }

    /**
     * Static hand-off fields read by applyPendingChange and onResume. colorText set to 1 asks for
     * a full reload. colorBackground 1 inserts the row whose Tid is in anchorIndex; 2 first
     * removes the adapter row at selectedIndex, which belongs to group colorPriorityLow, then
     * inserts. colorSecondary holds a Tid to open in the editor on resume, and a lastIndex above
     * -1 clears the selection on resume. The -1 defaults mean nothing is pending.
     */
    public static class AlarmStateHolder {
        static int colorBackground;
        static int colorText;
        static int selectedIndex = -1;
        static int colorPriorityLow = -1;
        static int anchorIndex = -1;
        static int colorSecondary;
        static int lastIndex = -1;
        static int scrollOffset;
        static int scrollPosition;
        static int dragIndex = -1;
        static int dropIndex = -1;
        static int restoredIndex;
    }

    /**
     * One row of the adapter list. For a task, groupIndex holds the row's Tid and position its
     * date group, 0 passed up to 4 later; a header carries groupIndex 0, a title and null data.
     * children is null while a header is expanded and holds that header's cards while it is
     * collapsed, so a null test doubles as the expanded flag.
     */
    private static class TaskItem {
        final int type;      // 0 en-tête, 1 tâche
        final int groupIndex;
        final int position;
        final String title;
        /**
         * The same map object that sits in the task's static group list. The binder reads keys
         * such as task, taskTime, TaskState, TaskActivate and Search from it, so a change made
         * through either reference shows in both.
         */
        final HashMap<String, Object> data;
        List<TaskItem> children;

        TaskItem(int type, int groupIndex, int position, String title, HashMap<String, Object> data) {
            this.type = type;
            this.groupIndex = groupIndex;
            this.position = position;
            this.title = title;
            this.data = data;
        }
    }


    /**
     * The five static group lists hold one map per task. Laid end to end, passed then today,
     * tomorrow, week and later, they follow the cursor's row order. A global row index minus the
     * sizes of the earlier lists therefore gives the index inside a group, and every insert or
     * removal must keep that alignment with checkedStates.
     */
    private static ArrayList<HashMap<String, Object>> passedTasks;
    private static ArrayList<HashMap<String, Object>> todayTasks;
    private static ArrayList<HashMap<String, Object>> tomorrowTasks;
    private static ArrayList<HashMap<String, Object>> weekTasks;
    private static ArrayList<HashMap<String, Object>> laterTasks;
    /**
     * Static flags for whether a fragment of this class is resumed and has built its view; they
     * are set in onResume, onPause, onCreateView and onDestroy.
     */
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
    /**
     * Alternatives returned by the dialog's microphone request; they are listed in resultsList,
     * and a tap copies the chosen one into the task title.
     */
    private ArrayList<String> speechResults;
    private ListView resultsList;
    /**
     * Tid to open in the editor, taken in onResume from the TaskEditID extra or from
     * AlarmStateHolder.colorSecondary. applyAdapterAndScroll opens it after a load and sets it
     * back to 0.
     */
    private int editTaskId;
    private SearchView searchView;
    private LinearLayout bottomLayout;
    private boolean searchActive;
    /**
     * Mode passed to scheduleTask: 0 treats the picked hour and minute as a delay from now, 1 as a
     * clock time on the date in the dialog's date text. The pickers also use it to decide when to
     * convert between 12-hour and 24-hour forms.
     */
    private int hourFormat;
    /**
     * Time last accepted from a picker, kept on the 24-hour scale and passed to scheduleTask when
     * the spoken task is saved.
     */
    private int selectedHour;
    /**
     * Cached copy of the TaskFabButtonsShow preference. Most methods reread the preference before
     * use, because toggleFabButtons and the scroll listener act on the stored value.
     */
    private boolean fabButtonsShown;
    private int selectedMinute;
    /**
     * Number of true entries in checkedStates after the last check box change; its steps from 0 to
     * 1 and from 1 to 0 decide when the delete and select-all buttons appear and disappear.
     */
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
    /**
     * Header and card rows in display order. loadTasks builds a new list each time and
     * applyAdapterAndScroll wraps it in a new adapter, so while a load runs the adapter still
     * shows the previous list.
     */
    private List<TaskItem> taskItems;
    private TextView hourText;
    /**
     * One flag per task in global row order. ensureCheckedListSize sizes it, deleteTask and
     * undoDelete remove and reinsert single entries, and loadTasks(Context) deletes every row
     * whose flag is true.
     */
    private ArrayList<Boolean> checkedStates;
    private TextView minuteText;
    /**
     * Loading dialog, created on first use and reused for every later reload.
     */
    private Dialog dialog;
    private TextView amPmText;
    /**
     * AM or PM label currently shown for the picked time; it is compared with pmLabel to convert a
     * displayed hour to 24-hour form.
     */
    private String amMarker;
    /**
     * Column count for landscape rotations, the counterpart of dayMode; both are computed once in
     * onCreateView.
     */
    private int lastPosition;
    private int cardBackgroundColor;
    /**
     * Current column count, copied from dayMode or lastPosition on each rotation check.
     * toggleTaskState uses it to rebind the cards around a changed one.
     */
    private int spanCount;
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
    private int completedTextColor = Color.WHITE;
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
    /**
     * Card backgrounds indexed by the TaskPriority value; the binder uses checkboxRes instead for
     * priority 6.
     */
    private int[] priorityBackgrounds;
    private Animation fab4HideAnim;
    private int dayMode;
    private ColorStateList colorStateList;
    /**
     * Normal card layout with small margins; cards hidden by search get expandedParams instead and
     * get this one back when the query clears.
     */
    private LinearLayout.LayoutParams cardLayoutParams;
    /**
     * Height set to 0 in onCreateView, so a card given these params takes no space; this is how
     * search hides a non-matching card.
     */
    private LinearLayout.LayoutParams expandedParams;
    private boolean showPassedTasks;
    private boolean showTodayTasks;
    /**
     * True while the delete and select-all pair is not out for a selection: animateFabs sets it
     * when hiding that pair and onCheckChanged clears it before showing it. The scroll listener,
     * hideFabs and showFabButtons only move that pair while it is false.
     */
    private boolean fabVisible = true;
    private boolean autoRefresh = true;
    /**
     * Set by detectUsLocale before each date label is built; true puts the month name before the
     * day and a comma before the year.
     */
    private boolean monthFirst = false;
    /**
     * Selection mode flag; while it is true the binder shows every card's check box.
     */
    private boolean allSelected = false;
    private boolean compactMode = true;
    /**
     * Lets animateFabMenu's mode 0 place the first and third buttons only on its first call.
     */
    private boolean fabFirstShow = true;
    /**
     * 1 while a background load runs, so showLoadingDialog ignores further requests until
     * onLoadingDone resets it.
     */
    private int loadingState = 0;
    private int deleteFlag = 0;
    /**
     * Guard so only one help dialog is open at a time; both of the dialog's exits reset it to 0.
     */
    private int helpDialogOpen = 0;
    /**
     * 1 while the custom time dialog is open, so showTimePicker does not open a second one;
     * accepting a time or cancelling resets it.
     */
    private int pickerState = 0;
    /**
     * Filled lazily by the binder: 255 for active cards, 155 for inactive ones.
     */
    private int activeAlpha = 0;
    private int completedAlpha = 0;
    private int buttonTintColor = -1;
    private int expandedIndex = -1;
    private Animation animation;
    private Animation slideAnimation;
    private Drawable iconDrawable;
    private int columnWidth;
    private Drawable drawable;
    private boolean firstLoad = true;
    private boolean firstResume = true;
    private int currentMode;
    private Animation fabOpenAnim;
    private Animation fabCloseAnim;
    private Animation rotateForwardAnim;
    private Animation rotateBackwardAnim;
    private boolean isEditMode = false;
    private String disabledText;
    private int activeBackgroundColor;
    private Drawable fabIconSecondary;
    private float sizeSmall;
    private float textSize;
    /**
     * True until the first check box change, which then also looks at whether the delete button
     * still sits at its resting margin.
     */
    private boolean firstCheck = true;
    private boolean editMode = false;
    private int currentIndex;
    private Drawable rowBackground;
    /**
     * Key under which a task map stores its TaskState number; the binder picks the card icon from
     * it and onModifyClick the editor transition.
     */
    private static final String PHOTO = "photo";
    private LinearLayout mainLayout;
    private boolean listLoaded;
    private Fade cardTransition;
    private float density;
    private int savedPosition;
    private int savedOffset;
    private float touchX;
    private float touchY;
    private WrapGridLayoutManager layoutManager;
    private String alarmOffDescription;
    private ColorStateList fabTint;
    private boolean firstStart = true;
    private boolean scrollEnabled = true;
    private boolean isMoving = false;
    private boolean animateChanges = true;


    /**
     * Returns true for any text that parses as an int of 0 or more, so "0" and "00" pass; negative
     * numbers, empty text and words return false.
     */
    private boolean isPositiveNumber(String s) {
        try {
            return Integer.parseInt(s) > -1;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Builds the help dialog for spoken tasks. helpDialogOpen stays 1 until the Ok button or a
     * cancel resets it, so repeated taps on the help icon do not stack dialogs.
     */
    private void showSpeechHelp(View v) {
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

            // Only the first character is upper-cased, using Locale.ROOT so the result does not
            // depend on the device language; for example "hours" becomes "Hours".
            String hoursCapitalized = hoursWord.substring(0, 1).toUpperCase(Locale.ROOT) + hoursWord.substring(1);
            String minutesCapitalized = minutesWord.substring(0, 1).toUpperCase(Locale.ROOT) + minutesWord.substring(1);

            // The sample follows the spoken form that onActivityResult parses: the hour, then the
            // minute, then the task text.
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

    /**
     * Applies what AlarmStateHolder asks for after scheduleTask or another screen changed the
     * table. colorText 1 reloads everything in the background. Otherwise, when colorBackground is
     * set and anchorIndex holds a Tid, that single row is read with loadTaskRow and inserted at
     * its sorted place after expanding its group; any failure falls back to the full reload. Both
     * paths set pendingFlag so checkAutoBackup can request a backup.
     */
    private void applyPendingChange() {
        if (AlarmStateHolder.colorText == 1) {
            showLoadingDialog();
            AlarmStateHolder.colorText = 0;
            MainActivity.AppState.pendingFlag = 1;
        }
        else if( AlarmStateHolder.colorBackground>0)
        {
            if((AlarmStateHolder.anchorIndex>-1)) {
                try{
                    // Load visibility flags
                    showPassedTasks = PreferenceStore.getBoolean2(context, "ShowTaskPassed", false);
                    showTodayTasks = PreferenceStore.getBoolean2(context, "ShowTaskToday", false);
                    showTomorrowTasks = PreferenceStore.getBoolean2(context, "ShowTaskDemain", false);
                    showWeekTasks = PreferenceStore.getBoolean2(context, "ShowTaskWeek", false);
                    showLaterTasks = PreferenceStore.getBoolean2(context, "ShowTaskLater", false);
                    // Starts at 4, the last group, so for a plain insert no group compares greater
                    // and expandSection gets no offset.
                    int removedGroup = 4;
                    if (AlarmStateHolder.colorBackground==2) {
                        // selectedIndex is an adapter position; removeTaskAt(int, int) turns it
                        // into an index inside group colorPriorityLow by subtracting the headers
                        // and the visible rows above it, and then the adapter row itself is
                        // removed.
                        int removeIndex = AlarmStateHolder.selectedIndex;
                        removedGroup = AlarmStateHolder.colorPriorityLow;
                        removeTaskAt(removeIndex, removedGroup);
                        adapter.removeItem(removeIndex);
                    }
                    // loadTaskRow also inserts the row's map into its static group list, at the
                    // index that matches its cursor row.
                    TaskItem restoredItem = loadTaskRow(AlarmStateHolder.anchorIndex);
                    int group = restoredItem.position;
                    // expandSection uses header positions saved at the last bind. When the removed
                    // row sat in an earlier group than the target, the target header has moved up
                    // by one, hence the offset 1; for example a row removed from today and
                    // reinserted into week finds the week header saved at 9 now at 8.
                    expandSection(group, group > removedGroup ? 1 : 0);
                    setShowFilter(group, true);

                    // The row's global index in the sorted table, which is also its index in
                    // checkedStates.
                    int insertIndex = findTaskPosition(restoredItem.groupIndex);

                    if (AlarmStateHolder.colorBackground==1) {
                        // A new task gets a fresh unchecked flag so checkedStates stays aligned
                        // with the group lists; an edited task that was removed and reinserted
                        // keeps the entry it already had.
                        checkedStates.add(insertIndex, Boolean.FALSE);
                    }

                    // Turns the global index into an adapter position: one header per group up to
                    // and including this one, minus the rows of collapsed earlier groups. For
                    // example index 4 in group 1 with four passed rows collapsed gives 4 + 2 - 4 =
                    // 2.
                    int adapterPos = toAdapterPosition2(insertIndex, group);

                    adapter.addItem(adapterPos, restoredItem);

                    recyclerView.smoothScrollToPosition(adapterPos);

                    AlarmStateHolder.selectedIndex = -1;
                    AlarmStateHolder.anchorIndex = -1;

                    TaskAdapter taskAdapter = adapter;
                    // Every row after the insertion has a new position, so all rows are rebound to
                    // refresh header counts and the check box mapping.
                    taskAdapter.notifyItemRangeChanged(0, taskAdapter.getItemCount());}
                catch (Exception e){
                    showLoadingDialog();
                }
            }
            AlarmStateHolder.colorBackground = 0;

            MainActivity.AppState.pendingFlag = 1;}
        if (MainActivity.AppState.pendingFlag == 1) {
            checkAutoBackup(context);
        }
    }

    /**
     * Makes checkedStates at least as long as the five group lists together. A rebuild, when
     * forced or when the list is null or too short, replaces it with all false, so any selection
     * is lost; a list that is long enough is kept as it is. Returns false only when reading a
     * group size throws, as before the lists exist.
     */
    private boolean ensureCheckedListSize(boolean forceRebuild) {
        try {
            int passed = passedTasks.size();
            int today = todayTasks.size();
            int tomorrow = tomorrowTasks.size();
            int week = weekTasks.size();
            int later = laterTasks.size();

            int totalSize = passed + today + tomorrow + week + later;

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
            return false;
        }
        return true;
    }

    private void onSpeakClick(View view) {
        startSpeechRecognition();
    }

    /**
     * Accepts the custom time dialog's two fields: parses them, stores selectedHour on the 24-hour
     * scale and selectedMinute, writes the display texts and closes the dialog. Text that does not
     * parse throws NumberFormatException out of this method.
     */
    private void readTimeFromInputs() {

        // Cleared first so showTimePicker can open the custom dialog again later.
        pickerState = 0;
        int hour;
        int minute;
        String hourInput = bodyInput.getText().toString();
        String minuteInput = minutesInput.getText().toString();

        hour = Integer.parseInt(hourInput);
        minute = Integer.parseInt(minuteInput);


        // In mode 0 the time is a delay from now, so 0:00 is moved to 0:01 and the reminder is not
        // set for the current instant.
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
            // The first and third buttons slide out to opposite sides, -fabMarginOuter and
            // +fabMarginOuter, while animateFabs returns every margin to 0; onCheckChanged tests
            // for a 0 margin to tell that the delete button is at rest.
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

    /**
     * Copies the picked alternative into the task title and hides the list until the next
     * microphone result.
     */
    private void onSpeechResultClick(EditText text, AdapterView parent, View view, int position, long id) {
        text.setText(speechResults.get(position));
        resultsList.setVisibility(View.GONE);
    }

    /**
     * Opens the custom hour-and-minute dialog used when the TimePickerState preference is off. It
     * styles the dialog from the background, button and text-colour preferences, fills the fields
     * from the current display texts and wires them so that two valid minute digits, the Enter key
     * or the save button all call readTimeFromInputs. pickerState stays 1 until the time is
     * accepted or the dialog is cancelled.
     */
    private void showTimePickerDialog() {
        pickerState = 1;

        View dialogView = LayoutInflater.from(activity).inflate(R.layout.time_custom_pick, null);
        LinearLayout timePickerLayout = dialogView.findViewById(R.id.TimePickerMain);

        // BackGround is an index into the BackgroundColor2 resource array; getResourceId falls
        // back to background_1 when that slot holds no resource, and recycle releases the
        // TypedArray.
        int bgIndex = PreferenceStore.getInt2(context, "BackGround", 13);
        TypedArray colors2 = context.getResources().obtainTypedArray(R.array.BackgroundColor2);
        int bgResId = colors2.getResourceId(bgIndex, R.drawable.background_1);
        timePickerLayout.setBackgroundResource(bgResId);
        colors2.recycle();

        bodyInput = dialogView.findViewById(R.id.TimerHours);
        minutesInput = dialogView.findViewById(R.id.TimerMin);
        bodyInput.setNextFocusDownId(minutesInput.getId());

        ImageButton imbUp = dialogView.findViewById(R.id.PrevEdit);
        ImageButton imbDown = dialogView.findViewById(R.id.NextEdit);
        ImageButton saveButton = dialogView.findViewById(R.id.SaveBtn);
        amPmButton = dialogView.findViewById(R.id.AmPmBtn);

        // BtnTextColor index 0 means no custom tint, so only a positive index recolours the dialog
        // buttons.
        if (buttonTextColor > 0) {
            imbUp.setColorFilter(buttonTintColor);
            imbDown.setColorFilter(buttonTintColor);
            saveButton.setColorFilter(buttonTintColor);
            amPmButton.setTextColor(buttonTintColor);
        }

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

        // The current display texts are parsed back, so they must hold plain digits, as onTimeSet
        // and readTimeFromInputs write them.
        int hour = Integer.parseInt(hourText.getText().toString());
        int minute = Integer.parseInt(minuteText.getText().toString());

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        builder.setTitle(context.getResources().getString(R.string.TimeDialogTitle));
        amPmButton.setText(amMarker);

        boolean is24Hour = is24HourFormat;
        // The AM/PM button is offered only in 12-hour display with hourFormat other than 0;
        // otherwise it is hidden and the hour field's watcher is told to treat hours as 24-hour.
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
                // An emptied field is refilled with 0, so later parsing always sees a number.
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

        // Enter is acted on only at key up, so one press accepts the time once.
        minutesInput.setOnKeyListener((v, keyCode, event) -> onEnterKey(v, keyCode, event));

        // The arrow buttons only move focus between the hour and minute fields.
        imbDown.setOnClickListener(this::onTitleFocusClick);
        imbUp.setOnClickListener(this::moveFocusToBody);
        saveButton.setOnClickListener(this::onRefreshClicked);

        try {
            infoDialog = builder.create();
            // The keyboard is requested from the show listener, once the dialog's window exists.
            infoDialog.setOnShowListener(this::showKeyboardForSearch);
            infoDialog.setOnCancelListener(this::onPickerDismissed);
            infoDialog.show();
            bodyInput.requestFocus();
        } catch (Exception ignored) {}
    }

    /**
     * Starts recognition from the spoken-task dialog's microphone with request code 369.
     * onActivityResult lists those results for the user to pick a title instead of parsing a time,
     * which keeps them apart from the 387 request of the voice button.
     */
    private void startSpeechRecognition() {
        String prompt = getString(R.string.Speak);
        Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
        intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
        intent.putExtra("android.speech.extra.PROMPT", prompt);
        // Request code for the speech recognition result
        startActivityForResult(intent, 369);
    }

    /**
     * Saves the spoken-task dialog. An empty title only shows a Snackbar and keeps the dialog
     * open; otherwise scheduleTask gets the picked time, the title length as its nonzero check and
     * the dialog's date text, and the dialog is then cancelled.
     */
    private void onSaveTaskClick(EditText titleInput, EditText noteInput, TextView view, AlertDialog taskDialog, View v) {
        String title = titleInput.getText().toString();
        String note = noteInput.getText().toString();
        String extra = view.getText().toString();
        int titleLength = titleInput.length();
        if (titleLength == 0) {
            String message = getString(R.string.PleaseAddTaskTitle);
            Snackbar.make(recyclerView, message, Snackbar.LENGTH_LONG).show();
        } else {
            scheduleTask(selectedHour, selectedMinute, hourFormat, title, note, titleLength, extra);
            try {
                taskDialog.cancel();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Takes a time from the system picker, or the first fill from showSpeakDialog with a null
     * picker, stores it as selectedHour and selectedMinute in 24-hour form and writes the display.
     * In mode 1 a picked 0:00 becomes 0:01. In 12-hour display outside mode 1 the hour is shown on
     * the 12-hour scale with a marker: 13 gives 1 PM and 12 gives 12 PM, while an hour of 0 shows
     * as 12 AM in mode 0 and as 0 otherwise.
     */
    private void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
        int mode = hourFormat;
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

    /**
     * Runs on the UI thread after the background load: installs the new list, closes the loading
     * dialog unless the activity is finishing, then clears loadingState so the next reload can
     * start.
     */
    private void onLoadingDone() {
        applyAdapterAndScroll();
        try {
            if (!activity.isFinishing()) {
                dialog.dismiss();
            }
        } catch (Exception ignored) {}
        loadingState = 0;
    }

    /**
     * Both dialog exits reset helpDialogOpen so the help icon works again.
     */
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

    /**
     * Snackbar actions run on the UI thread, so Looper.myLooper is the main looper here;
     * loadTasks(Context), which deletes the checked rows, runs 300 ms after the action on that
     * looper.
     */
    private void onDelayedReloadClick(View view) {
        Looper looper = Looper.myLooper();
        Objects.requireNonNull(looper);
        new Handler(looper).postDelayed(() -> reloadTasks(), 300L);
    }

    /**
     * The reload icon rereads the whole table through the loading dialog's background thread.
     */
    private void onReloadButtonClick(View view) {
        showLoadingDialog();
    }

    /**
     * Long-pressing the add button toggles the extra button menu; returning true consumes the
     * press so no click follows.
     */
    private boolean onFabLongClick(View view) {
        toggleFabButtons();
        return true;
    }


    /**
     * Asks the activity for a backup when the AutoBackupCheckState preference is on and
     * pendingFlag marks a change, then clears the flag whether or not a backup was requested.
     * Callers set pendingFlag to 1 just before calling this. An exception, such as requireActivity
     * on a detached fragment, is swallowed and leaves the flag set.
     */
    private void checkAutoBackup(Context context) {
        try{
            boolean autoBackupCheckState =
                    PreferenceStore.getBoolean2(
                            context,
                            "AutoBackupCheckState",
                            false);
            if(autoBackupCheckState && MainActivity.appState.pendingFlag == 1){
                ((MainActivity)requireActivity()).onAutoBackupRequested();
            }
            MainActivity.appState.pendingFlag = 0;
        }catch(Exception ignored){
        }
    }
    /**
     * openTaskEditor passes a row's Tid under the same TaskId key; here no row is given.
     */
    private void openAddTask(View view) {
        Intent intent = new Intent(context, AddTaskActivity.class);
        intent.putExtra("TaskId", -1);
        startActivity(intent);
    }
    /**
     * Finds the row with Tid tid, builds its display map as loadTasks does, inserts the map into
     * the matching static group list and returns a task row for the adapter, or null when the
     * query fails or no row matches. The index inside the group list is the cursor row index minus
     * the sizes of the earlier lists, which is only right while those lists already hold every
     * earlier row.
     */
    private TaskItem loadTaskRow(int tid) {
        SQLiteOpenHelper helper = new AlarmDatabaseHelper(context);
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is 0-based, matching the number stored before the dash in DateMonth,
        // which scheduleTask writes as monthNow + "-" + the month name.
        int year = calendar.get(Calendar.YEAR), month = calendar.get(Calendar.MONTH), day = calendar.get(Calendar.DATE) ;
        String[] columns = new String[]{
                "Tid", "TaskTitle", "TaskBody", "TaskState",
                "DateYear", "DateMonth", "DateDay",
                "DateHour", "DateMinute", "InTimeHour", "InTimeMinute",
                "DateDayOfWeek", "TaskRepeat", "RepeatNumber",
                "TaskStrike", "TaskPriority", "AlarmOrNotif"
        };
        // 0+DateMonth makes SQLite compare the leading number of the "number-name" text, so month
        // 10 sorts after month 9. Every query in this class that is read by position uses this
        // order, so their row indexes agree.
        String sort = "DateYear ASC, 0+DateMonth ASC, 0+DateDay ASC, 0+DateHour ASC, 0+DateMinute ASC, TaskTitle COLLATE NOCASE ASC";
        Cursor cursor = null;
        // The same order without the title collation, used only when the first query throws.
        String fallbackSort = "DateYear ASC, 0+DateMonth ASC, 0+DateDay ASC, 0+DateHour ASC, 0+DateMinute ASC";
        try {
            cursor = helper.getWritableDatabase().query("Taches", columns, null, null, null, null, sort, null);
        } catch (Exception ex) {
            try {
                cursor = helper.getWritableDatabase().query("Taches", columns, null, null, null, null, fallbackSort, null);
            } catch (Exception ignored) {
            }
        }
        // helper is closed here because the finally below is not reached on this path.
        if (cursor == null) {
            helper.close();
            return null;
        }
        TaskItem taskItem = null;
        try {
            int rowCount = cursor.getCount();
            for (int i = 0; i < rowCount; i++) {
                cursor.moveToPosition(i);
                // Rows are scanned in sorted order, so i is the row's global index when the Tid
                // matches.
                if (cursor.getInt(0) == tid) {
                    HashMap<String, Object> taskTodayList = new HashMap<>();
                    int taskId = cursor.getInt(0);
                    String taskTitle = cursor.getString(1);
                    String taskBodyTxt = cursor.getString(2);
                    String taskState = cursor.getString(3);
                    int taskStateInt = Integer.parseInt(taskState);
                    int taskIsActive = cursor.getInt(14);
                    int taskPriority = cursor.getInt(15);
                    int dyear = Integer.parseInt(cursor.getString(4));
                    // DateMonth holds "number-name": md[0] is the 0-based month and md[1], when
                    // present, the month name used in the date label.
                    String[] md = cursor.getString(5).split("-");
                    int dmonth = Integer.parseInt(md[0]), dday = Integer.parseInt(cursor.getString(6));
                    String rep = cursor.getString(12);
                    int alrt = Integer.parseInt(cursor.getString(16));
                    String tm = cursor.getString(7);
                    // The hour is zero-padded only in 24-hour mode; the minute column is appended
                    // as stored.
                    String fmt24 = is24HourFormat ? "%02d" : "%d";
                    String time = String.format(Locale.US, fmt24, Integer.parseInt(tm)) + ":" + cursor.getString(8);
                    // 0 when the task's year is a leap year, else 1
                    int notLeap;
                    // 1 when the task's year is a leap year, else 0
                    int leap;
                    notLeap = dyear % 400 == 0 || dyear % 4 == 0 && dyear % 100 != 0 ? 0 : 1;
                    leap = dyear % 400 == 0 || dyear % 4 == 0 && dyear % 100 != 0 ? 1 : 0;
                    // The tests run in a fixed order: today, then any earlier date as passed, then
                    // tomorrow, then the next-week window, and everything else as later.
                    if (dyear == year && dmonth == month && dday == day) {
                        taskTodayList.put("TaskActivate", taskIsActive);
                        taskTodayList.put("task", taskTitle);
                        taskTodayList.put("taskDay", "");
                        taskTodayList.put("taskTime", time);
                        taskTodayList.put("taskRepeat", rep);
                        taskTodayList.put("taskBodyTxt", taskBodyTxt);
                        taskTodayList.put("TaskPriority", taskPriority);
                        taskTodayList.put("photo", taskStateInt);
                        taskTodayList.put("TaskState", taskState);
                        taskTodayList.put("TaskType", 1);
                        taskTodayList.put("AlarmOrNotif", alrt);
                        taskTodayList.put("Search", 0);
                        // Within todayTasks the index is the global row index minus the passed
                        // rows before it.
                        int index = i - passedTasks.size();
                        todayTasks.add(index, taskTodayList);
                        taskItem = new TaskItem(1, taskId, 1, "", taskTodayList);
                    }
                    else {
                        // An earlier year, an earlier month of this year or an earlier day of this
                        // month counts as passed.
                        if (dyear < year || dyear == year && dmonth < month ||
                                dyear == year && dmonth == month && dday < day) {
                            String dayess = cursor.getString(11) + " " + time;
                            String calendarDateYear;
                            if (md.length == 2) {
                                calendarDateYear = md[1];
                            } else {
                                calendarDateYear = "";
                            }
                            // Refreshes monthFirst; for day 7 of month name M in year Y the label
                            // is "7 M Y", or "M 7, Y" when monthFirst is set.
                            detectUsLocale();
                            String dateToSend = dday + " " + calendarDateYear;
                            if (monthFirst) {
                                dateToSend = calendarDateYear + " " + dday;
                                dateToSend = dateToSend + ", " + dyear;
                            } else {
                                dateToSend = dateToSend + " " + dyear;
                            }
                            taskTodayList.put("TaskActivate", taskIsActive);
                            taskTodayList.put("task", taskTitle);
                            taskTodayList.put("taskDay", dateToSend);
                            taskTodayList.put("taskTime", dayess);
                            taskTodayList.put("taskRepeat", rep);
                            taskTodayList.put("taskBodyTxt", taskBodyTxt);
                            taskTodayList.put("TaskPriority", taskPriority);
                            taskTodayList.put("photo", taskStateInt);
                            taskTodayList.put("TaskState", taskState);
                            taskTodayList.put("TaskType", 0);
                            taskTodayList.put("AlarmOrNotif", alrt);
                            taskTodayList.put("Search", 0);
                            // Passed rows come first in the sort, so the global index i is already
                            // the index inside passedTasks.
                            passedTasks.add(i, taskTodayList);
                            taskItem = new TaskItem(1, taskId, 0, "", taskTodayList);
                        }
                        else if (dyear == year && dmonth == month && dday == day + 1 ||
                                dyear == year && dmonth == 1 && month == 0 && dday == 1 && day == 31 ||
                                notLeap != 0 && dyear == year && dmonth == 2 && month == 1 && dday == 1 && day == 28 ||
                                leap != 0 && dyear == year && dmonth == 2 && month == 1 && dday == 1 && day == 29 ||
                                dyear == year && dmonth == 3 && month == 2 && dday == 1 && day == 31 ||
                                dyear == year && dmonth == 4 && month == 3 && dday == 1 && day == 30 ||
                                dyear == year && dmonth == 5 && month == 4 && dday == 1 && day == 31 ||
                                dyear == year && dmonth == 6 && month == 5 && dday == 1 && day == 30 ||
                                dyear == year && dmonth == 7 && month == 6 && dday == 1 && day == 31 ||
                                dyear == year && dmonth == 8 && month == 7 && dday == 1 && day == 31 ||
                                dyear == year && dmonth == 9 && month == 8 && dday == 1 && day == 30 ||
                                dyear == year && dmonth == 10 && month == 9 && dday == 1 && day == 31 ||
                                dyear == year && dmonth == 11 && month == 10 && dday == 1 && day == 30 ||
                                dyear == year + 1 && dmonth == 0 && month == 11 && dday == 1 && day == 31) {
                            // Tomorrow is the next day in the same month, or day 1 of the next
                            // month when today is the month's last day: 31 for months 0, 2, 4, 6,
                            // 7, 9 and 11 (11 rolling into month 0 of next year), 30 for months 3,
                            // 5, 8 and 10, and 28 or 29 for month 1, depending on the leap status
                            // of the task's year.
                            taskTodayList.put("TaskActivate", taskIsActive);
                            taskTodayList.put("task", taskTitle);
                            taskTodayList.put("taskDay", "");
                            taskTodayList.put("taskTime", time);
                            taskTodayList.put("taskRepeat", rep);
                            taskTodayList.put("taskBodyTxt", taskBodyTxt);
                            taskTodayList.put("TaskPriority", taskPriority);
                            taskTodayList.put("photo", taskStateInt);
                            taskTodayList.put("TaskState", taskState);
                            taskTodayList.put("TaskType", 2);
                            taskTodayList.put("AlarmOrNotif", alrt);
                            taskTodayList.put("Search", 0);
                            int index = i - passedTasks.size() - todayTasks.size();
                            tomorrowTasks.add(index, taskTodayList);
                            taskItem = new TaskItem(1, taskId, 2, "", taskTodayList);
                        }
                        else if (dyear == year && dmonth == month && dday > day + 1 && dday < day + 8 ||
                                dyear == year && dmonth == 1 && month == 0 && dday > 1 && dday < 8 - (31 - day) && day > 24 ||
                                notLeap != 0 && dyear == year && dmonth == 2 && month == 1 && dday > 1 && dday < 8 - (28 - day) && day > 21 && day <= 28 ||
                                leap != 0 && dyear == year && dmonth == 2 && month == 1 && dday > 1 && dday < 8 - (29 - day) && day > 22 && day <= 29 ||
                                dyear == year && dmonth == 3 && month == 2 && dday > 1 && dday < 8 - (31 - day) && day > 24 ||
                                dyear == year && dmonth == 4 && month == 3 && dday > 1 && dday < 8 - (30 - day) && day > 23 && day <= 30 ||
                                dyear == year && dmonth == 5 && month == 4 && dday > 1 && dday < 8 - (31 - day) && day > 24 ||
                                dyear == year && dmonth == 6 && month == 5 && dday > 1 && dday < 8 - (30 - day) && day > 23 && day <= 30 ||
                                dyear == year && dmonth == 7 && month == 6 && dday > 1 && dday < 8 - (31 - day) && day > 24 ||
                                dyear == year && dmonth == 8 && month == 7 && dday > 1 && dday < 8 - (31 - day) && day > 24 ||
                                dyear == year && dmonth == 9 && month == 8 && dday > 1 && dday < 8 - (30 - day) && day > 23 && day <= 30 ||
                                dyear == year && dmonth == 10 && month == 9 && dday > 1 && dday < 8 - (31 - day) && day > 24 ||
                                dyear == year && dmonth == 11 && month == 10 && dday > 1 && dday < 8 - (30 - day) && day > 23 && day <= 30 ||
                                dyear == year + 1 && dmonth == 0 && month == 11 && dday > 1 && dday < 8 - (31 - day) && day > 24) {
                            // This week covers 2 to 7 days ahead. Across a month end the task's
                            // day must be above 1 and below 8 minus the days left in the current
                            // month; on day 28 of a 31-day month the next month's days 2 to 4
                            // qualify, which are 5 to 7 days ahead, while its day 1 is tomorrow.
                            String dayOfWeek = cursor.getString(11);
                            taskTodayList.put("TaskActivate", taskIsActive);
                            taskTodayList.put("task", taskTitle);
                            taskTodayList.put("taskDay", dayOfWeek);
                            taskTodayList.put("taskTime", time);
                            taskTodayList.put("taskRepeat", rep);
                            taskTodayList.put("taskBodyTxt", taskBodyTxt);
                            taskTodayList.put("TaskPriority", taskPriority);
                            taskTodayList.put("photo", taskStateInt);
                            taskTodayList.put("TaskState", taskState);
                            taskTodayList.put("TaskType", 3);
                            taskTodayList.put("AlarmOrNotif", alrt);
                            taskTodayList.put("Search", 0);
                            int index = i - passedTasks.size() - todayTasks.size() - tomorrowTasks.size();
                            weekTasks.add(index, taskTodayList);
                            taskItem = new TaskItem(1, taskId, 3, "", taskTodayList);
                        }
                        else {
                            // Later rows get a full date label, built the same way as for passed
                            // rows.
                            String dayess = cursor.getString(11) + " " + time;
                            String calendarDateYear;
                            if (md.length == 2) {
                                calendarDateYear = md[1];
                            } else {
                                calendarDateYear = "";
                            }
                            detectUsLocale();
                            String dateToSend = dday + " " + calendarDateYear;
                            if (monthFirst) {
                                dateToSend = calendarDateYear + " " + dday;
                                dateToSend = dateToSend + ", " + dyear;
                            } else {
                                dateToSend = dateToSend + " " + dyear;
                            }
                            taskTodayList.put("TaskActivate", taskIsActive);
                            taskTodayList.put("task", taskTitle);
                            taskTodayList.put("taskDay", dateToSend);
                            taskTodayList.put("taskTime", dayess);
                            taskTodayList.put("taskRepeat", rep);
                            taskTodayList.put("taskBodyTxt", taskBodyTxt);
                            taskTodayList.put("TaskPriority", taskPriority);
                            taskTodayList.put("photo", taskStateInt);
                            taskTodayList.put("TaskState", taskState);
                            taskTodayList.put("TaskType", 4);
                            taskTodayList.put("AlarmOrNotif", alrt);
                            taskTodayList.put("Search", 0);
                            // Subtracting every earlier list works because, in sort order, all
                            // passed, today, tomorrow and week rows come before a later row.
                            int index = i - passedTasks.size() - todayTasks.size() - tomorrowTasks.size() - weekTasks.size();
                            laterTasks.add(index, taskTodayList);
                            taskItem = new TaskItem(1, taskId, 4, "", taskTodayList);
                        }
                    }
                    // A Tid matches at most one row, so the scan stops at the first hit.
                    break;
                }
            }
        } finally {
            helper.close();
            cursor.close();
        }
        return taskItem;
    }

    /**
     * Deletes every task whose checkedStates flag is true; this is the bulk delete behind the
     * delete button's Snackbar. It walks the sorted table in step with checkedStates, removes each
     * hit from its group list, the table and the adapter, and cancels its reminder when the task
     * is active. A checked task in a collapsed group is skipped. Afterwards the selection is reset
     * to all false and, without the menu preference, the delete and select-all buttons are hidden.
     */
    private void loadTasks(Context context) {

        // The flags are reread because header taps change them through setShowFilter.
        showPassedTasks = PreferenceStore.getBoolean2(context, "ShowTaskPassed", false);
        showTodayTasks = PreferenceStore.getBoolean2(context, "ShowTaskToday", false);
        showTomorrowTasks = PreferenceStore.getBoolean2(context, "ShowTaskDemain", false);
        showWeekTasks = PreferenceStore.getBoolean2(context, "ShowTaskWeek", false);
        showLaterTasks = PreferenceStore.getBoolean2(context, "ShowTaskLater", false);

        final SQLiteOpenHelper taskHelper1 = new AlarmDatabaseHelper(context);
        final String[] COLUMNS_TASKE = {"Tid","TaskTitle", "TaskStrike","AlarmOrNotif", "DateYear",
                "DateMonth", "DateDay", "DateHour", "DateMinute"};
        String ORDER_BY_TASKE;

        ORDER_BY_TASKE = "DateYear ASC, 0+DateMonth ASC, 0+DateDay ASC, 0+DateHour ASC, 0+DateMinute ASC, TaskTitle" +
                " COLLATE NOCASE ASC";

        Cursor c = null;
        try {
            c = taskHelper1.getWritableDatabase().query("Taches", COLUMNS_TASKE, null, null, null, null, ORDER_BY_TASKE, null);
        } catch (Exception e) {
            try {
                c = taskHelper1.getWritableDatabase().query("Taches", COLUMNS_TASKE, null, null, null, null, "DateYear ASC, 0+DateMonth" +
                        " ASC, 0+DateDay ASC, 0+DateHour ASC, 0+DateMinute ASC", null);

            } catch (Exception ex) {}
        }


        try {
            if (c != null) {
                int l = c.getCount();
                if ( l > 0) {
                    // rows not deleted yet; shifts the cursor row back onto the shrinking task lists
                    int remaining = l;
                    for (int i = 0; i < l; i++) {

                        // checkedStates is indexed in the same sorted row order as this cursor.
                        if (checkedStates.get(i) == false) continue;

                        c.moveToPosition(i);
                        // position is i minus the rows already deleted, since every removal
                        // shortens the group lists. With five rows and rows 1 and 3 checked, row 1
                        // is removed at position 1, remaining drops to 4, and row 3 is then found
                        // at 3 - 5 + 4 = 2.
                        int position = i - l + remaining;

                        String rowIdText = c.getString(0);
                        int RowId = Integer.parseInt(rowIdText);
                        int strike = Integer.parseInt(c.getString(2));
                        int typeAlarm = Integer.parseInt(c.getString(3));

                        int groupIndex = 0;
                        boolean needDelete = false;

                        // The position is walked down the five lists in order, subtracting each
                        // size, to find the group and the index inside it.
                        if (position < passedTasks.size()) {
                            if (showPassedTasks) {
                                passedTasks.remove(position);
                                needDelete = true;
                            }
                        } else {
                            int p = position - passedTasks.size();
                            if (p < todayTasks.size()) {
                                groupIndex = 1;
                                if (showTodayTasks) {
                                    todayTasks.remove(p);
                                    needDelete = true;
                                }
                            } else {
                                p = p - todayTasks.size();
                                if (p < tomorrowTasks.size()) {
                                    groupIndex = 2;
                                    if (showTomorrowTasks) {
                                        tomorrowTasks.remove(p);
                                        needDelete = true;
                                    }
                                } else {
                                    p = p - tomorrowTasks.size();
                                    if (p < weekTasks.size()) {
                                        groupIndex = 3;
                                        if (showWeekTasks) {
                                            weekTasks.remove(p);
                                            needDelete = true;
                                        }
                                    } else {
                                        p = p - weekTasks.size();
                                        if (p < laterTasks.size()) {
                                            groupIndex = 4;
                                            if (showLaterTasks) {
                                                laterTasks.remove(p);
                                                needDelete = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Rows in collapsed groups stay in the table and in the lists.
                        if (!needDelete) continue;

                        final String[] whereArgs = new String[]{rowIdText};
                        taskHelper1.getWritableDatabase().delete("Taches", "Tid=?", whereArgs);

                        expandSection(groupIndex, 0);
                        setShowFilter(groupIndex, true);

                        // position + groupIndex + 1 counts one header per group up to this one;
                        // toCategoryIndex then subtracts the rows of collapsed earlier groups to
                        // get the adapter position. Example: global position 5 in group 2 with the
                        // passed group collapsed holding 3 rows gives 5 + 2 + 1 - 3 = 5.
                        int position1 = toCategoryIndex(position + groupIndex + 1, groupIndex);
                        try {
                            adapter.items.remove(position1);
                        }
                        catch (Exception ex){}
                        try {
                            adapter.notifyItemRemoved(position1);
                        } catch (Exception ex){}

                        // TaskStrike 0 marks an active task, the only kind with a pending reminder
                        // to cancel.
                        if (strike == 0 ){
                            cancelReminder((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE), (AlarmManager) context.getSystemService(Context.ALARM_SERVICE),
                                    typeAlarm, RowId);
                        }

                        remaining--;
                    }

                    // The deleted rows are gone from the lists, so the selection is rebuilt as all
                    // false with the new total.
                    ensureCheckedListSize(true);
                    fabButtonsShown = PreferenceStore.getBoolean2(context, "TaskFabButtonsShow", false);
                    if (!fabButtonsShown) {
                        // Without the menu preference, the delete and select-all pair is hidden
                        // now that nothing is checked.
                        checkedCount = 0;
                        animateFabs(deleteTaskButton, fabVoice, fabAlarm, fabAdd, 1);
                    }
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                }
            }
        } finally {
            taskHelper1.close();
            if (c != null) {c.close();}

            // Set in finally, so the backup check also runs when no row was deleted.
            MainActivity.AppState.pendingFlag = 1;
            checkAutoBackup(context);
        }
    }

    /**
     * Removes one task from the screen and the lists at once, offers Undo in a Snackbar, and
     * deletes the table row 2950 ms later unless Undo cancels it. index is the global row index,
     * position the adapter position and groupIndex the date group, which callers take from
     * TaskItem.position. The guards return early on any out-of-range argument or before
     * checkedStates exists.
     */
    private void deleteTask(Context context, int index, int position, int groupIndex, List<TaskItem> items) {

        if (items == null) return;
        if ( position >= items.size()) return;
        if ( position == -1) return;
        if ( index == -1 ) return;
        if (checkedStates == null) return;
        if ( index >= checkedStates.size()) return;

        Looper myLooper = Looper.myLooper();
        Objects.requireNonNull(myLooper);
        // A new Handler for each delete, so undoDelete's removeCallbacksAndMessages(null) cancels
        // only this delete's pending database call.
        Handler handlerUndo = new Handler(myLooper);
        TaskItem item = items.get(position);
        Object taskObj = item.data.get("task");
        Objects.requireNonNull(taskObj);
        final String valueToDelete = taskObj.toString();

        int p = 0;
        boolean isCheckedDel = false;
        if ( position < items.size()) {
            items.remove(position);
            // Each case subtracts the sizes of the earlier lists from the global index; when the
            // result is out of range the group's last entry is dropped instead.
            switch (groupIndex) {
                case 0:
                    try {
                        passedTasks.remove(index);
                    } catch (Exception ex) {
                        if (passedTasks.size() > 0) {
                            passedTasks.remove(passedTasks.size() - 1);
                        }
                    }
                    break;
                case 1:
                    p = index - passedTasks.size();
                    try {
                        todayTasks.remove(p);
                    } catch (Exception ex) {
                        if (todayTasks.size() > 0) {
                            todayTasks.remove(todayTasks.size() - 1);
                        }
                    }
                    break;
                case 2:
                    p = index -  passedTasks.size() - todayTasks.size();
                    try {
                        tomorrowTasks.remove(p);
                    } catch (Exception ex) {
                        if (tomorrowTasks.size() > 0) {
                            tomorrowTasks.remove(tomorrowTasks.size() - 1);
                        }
                    }
                    break;
                case 3:
                    p = index - passedTasks.size() - todayTasks.size() - tomorrowTasks.size();
                    try {
                        weekTasks.remove(p);
                    } catch (Exception ex) {
                        if (weekTasks.size() > 0) {
                            weekTasks.remove(weekTasks.size() - 1);
                        }
                    }
                    break;
                case 4:
                    p = index - passedTasks.size() - todayTasks.size() - tomorrowTasks.size() - weekTasks.size();
                    try {
                        laterTasks.remove(p);
                    } catch (Exception ex) {
                        if (laterTasks.size() > 0) {
                            laterTasks.remove(laterTasks.size() - 1);
                        }
                    }
                    break;
            }
        }

        // The removed flag is kept so Undo can restore the selection as it was.
        try {
            isCheckedDel = checkedStates.get(index);
        } catch (Exception ex) {}
        // Removing the flag keeps checkedStates aligned with the now shorter lists.
        checkedStates.remove(index);

        adapter.notifyItemRemoved(position);
        // Every row after the removed one has moved, so the whole range is rebound for the check
        // box mapping.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());

        final boolean finalIsCheckedDel = isCheckedDel;

        Snackbar.make(recyclerView, valueToDelete + " " + getString(R.string.Deleted), 0)
                .setDuration(3000)
                .setActionTextColor(Color.parseColor("#388E3C"))
                .setAction(getString(R.string.Undo), (view) -> undoDelete(handlerUndo, items, position, item, index,
                        finalIsCheckedDel, groupIndex, valueToDelete, view))
                .show();

        // 2950 ms is just inside the Snackbar's 3000 ms, and item.groupIndex is the Tid, so the
        // row is found by id even if sort positions changed in the meantime.
        handlerUndo.postDelayed(() -> {
            deleteTaskById(context, item.groupIndex);
        }, 2950);

    }


    /**
     * Shows or hides the search bar and stores the choice under ShowTaskSearch, which onCreateView
     * reads to start with the bar hidden or shown.
     */
    private void toggleSearchBar(View view) {
        // toggle visibility
        if (bottomLayout.getVisibility() == View.VISIBLE) {
            bottomLayout.setVisibility(View.GONE);
            searchActive = false;
        } else {
            bottomLayout.setVisibility(View.VISIBLE);
            searchActive = true;
        }
        PreferenceStore.putBoolean2(context, "ShowTaskSearch", searchActive);
    }


    /**
     * Starts a full reload: shows the non-cancelable loading dialog and runs loadTasks on a new
     * thread, which hands back to the UI thread through onLoadingDone. loadingState blocks a
     * second reload until the first has finished.
     */
    private void showLoadingDialog() {
        if (loadingState == 0) {
            loadingState = 1;

            if ( dialog == null){
                AppCompatDialog builder = new AppCompatDialog(activity, R.style.progress_dialog);
                builder.setContentView(R.layout.loading_dialog);
                builder.setCancelable(false);
                dialog =  builder;
            }
            try {
                dialog.show();
            } catch (Exception ex) {}

            Thread thread = new Thread(() -> reloadTasksOnUi());
            thread.start();
        }
    }

    /**
     * Opens the editor, without a shared-element transition, for the card whose Tid is
     * originalIndex, then clears colorSecondary so onResume does not reopen it. Any lookup
     * failure, such as an empty adapter, is swallowed and leaves colorSecondary as it was.
     */
    private void removeTaskAt(int originalIndex) {
        try {
            if ( adapter == null) return;
            if ( adapter.items == null) return;
            int position = findPositionById(originalIndex, adapter.items.size());
            int groupIndex = adapter.items.get(position).position;

            openTaskEditor(findTaskPosition(originalIndex), position, groupIndex, -1);
            AlarmStateHolder.colorSecondary =0;
        } catch (Exception ex) {}
    }

    private void expandSearchView(View view) {
        searchView.setIconified(false);
    }

    /**
     * Closes the custom time dialog if it is showing; errors from a window that is already gone
     * are ignored.
     */
    private void dismissInfoDialog() {
        try {
            if ((infoDialog != null) && infoDialog.isShowing()) {
                infoDialog.dismiss();
            }
        } catch (Exception ex){}
    }

    /**
     * Turns a position counted as if every group were expanded into an adapter position by
     * subtracting the rows of each collapsed group before group position (0 to 4); that group's
     * own rows are never subtracted. toAdapterPosition is the inverse.
     */
    private int toCategoryIndex(int adapterIndex, int position) {
        if ((!showPassedTasks) && (position> 0)) adapterIndex = adapterIndex - passedTasks.size();
        if ((!showTodayTasks) && (position> 1)) adapterIndex = adapterIndex - todayTasks.size();
        if ((!showTomorrowTasks) && (position> 2)) adapterIndex = adapterIndex - tomorrowTasks.size();
        if ((!showWeekTasks) && (position > 3)) adapterIndex = adapterIndex - weekTasks.size();
        return adapterIndex;
    }

    /**
     * Adds back the rows of collapsed groups before the given group, turning an adapter position
     * into one counted with every group expanded. Example: with four passed rows collapsed, a
     * today card at adapter position 2 becomes 6.
     */
    private int toAdapterPosition(int originalATask, int position) {
        if ((!showPassedTasks) && (position> 0)) originalATask = originalATask + passedTasks.size();
        if ((!showTodayTasks) && (position> 1)) originalATask = originalATask + todayTasks.size();
        if ((!showTomorrowTasks) && (position> 2)) originalATask = originalATask + tomorrowTasks.size();
        if ((!showWeekTasks) && (position > 3)) originalATask = originalATask + weekTasks.size();
        return originalATask;
    }

    /**
     * Flips a task's TaskState between 0 and 1, the flag that shows or hides the card's details
     * and picks its icon. It reads the row at global index index, writes the new value to the
     * table and to the card's map, stores the map back in its group list and rebinds the card. Any
     * exception is swallowed after the helper and cursor are closed.
     */
    private void toggleTaskState(int index, int position, int groupIndex, List<TaskItem> items){
        if (items == null) return;
        if ( position >= items.size()) return;
        if ( position == -1) return;
        if ( index == -1 ) return;

        final SQLiteOpenHelper taskHelper = new AlarmDatabaseHelper(context);
        final String[] COLUMNS_TASKE1 = {"Tid", "TaskTitle", "TaskBody", "TaskState", "DateYear",
                "DateMonth", "DateDay", "DateHour", "DateMinute"};
        String ORDER_BY_TASKE1;

        ORDER_BY_TASKE1 = "DateYear ASC, 0+DateMonth ASC, 0+DateDay ASC, 0+DateHour ASC, 0+DateMinute ASC, TaskTitle" +
                " COLLATE NOCASE ASC";

        Cursor curseur = null;
        try {
            curseur = taskHelper.getWritableDatabase().query("Taches", COLUMNS_TASKE1, null, null, null, null, ORDER_BY_TASKE1, null);
        } catch (Exception e) {
            try {
                curseur = taskHelper.getWritableDatabase().query("Taches", COLUMNS_TASKE1, null, null, null, null, "DateYear ASC, 0+DateMonth" +
                        " ASC, 0+DateDay ASC, 0+DateHour ASC, 0+DateMinute ASC", null);
            } catch (Exception ex) {}
        }
        try {

            if (curseur != null){
                int k = curseur.getCount();

                if (k > 0) {
                    // index is the global row index from findTaskPosition, valid in this same sort
                    // order.
                    curseur.moveToPosition(index);
                    final String RowId = curseur.getString(0);
                    int strike = Integer.parseInt(curseur.getString(3));
                    String st = String.valueOf(strike);

                    HashMap<String,Object> souvenirs = new HashMap<>();

                    if (strike == 0) {
                        strike = 1;
                    }else {
                        strike = 0;
                    }
                    st = String.valueOf(strike);

                    // photo holds the number and TaskState the text form; the binder reads both.
                    items.get(position).data.put("photo", strike);
                    items.get(position).data.put("TaskState",st);
                    souvenirs = items.get(position).data;

                    ContentValues values = new ContentValues();
                    values.put("TaskState", st);
                    taskHelper.getWritableDatabase().update("Taches", values, "Tid=?",new String[]{RowId});

                    // A group index out of range appends the map instead of replacing one, so the
                    // list does not throw.
                    if (index > -1) {
                        if (groupIndex == 0) {
                            if (index < passedTasks.size()) {
                                passedTasks.set(index, souvenirs);
                            }else {
                                passedTasks.add(souvenirs);
                            }
                        }
                        if (groupIndex == 1){
                            index = index -passedTasks.size ();
                            if (index >= 0 && index < todayTasks.size()) {
                                todayTasks.set(index, souvenirs);
                            }else {
                                todayTasks.add(souvenirs);
                            }
                        }
                        if (groupIndex == 2){
                            index = index -passedTasks.size () - todayTasks.size();
                            if (index >= 0 && index < tomorrowTasks.size()) {
                                tomorrowTasks.set(index, souvenirs);
                            }else {
                                tomorrowTasks.add(souvenirs);
                            }
                        }
                        if (groupIndex == 3){
                            index = index - passedTasks.size () - todayTasks.size() - tomorrowTasks.size();
                            if (index >= 0 && index < weekTasks.size()) {
                                weekTasks.set(index, souvenirs);
                            }else {
                                weekTasks.add(souvenirs);
                            }
                        }
                        if (groupIndex == 4){
                            index = index - passedTasks.size () - todayTasks.size() - tomorrowTasks.size() - weekTasks.size();
                            if (index >= 0 && index < laterTasks.size()) {
                                laterTasks.set(index, souvenirs);
                            }else {
                                laterTasks.add(souvenirs);
                            }
                        }

                        try {
                            adapter.notifyItemChanged(position);
                            // The cards around it may share its grid row, so spanCount cards on
                            // each side are rebound too; spanCount 2 and position 5 rebind
                            // positions 4 to 7.
                            if (spanCount > 1) {
                                index = position - (spanCount - 1);
                                if (index < 0) { index = 0;}
                                adapter.notifyItemRangeChanged(index, spanCount * 2);
                            }
                        } catch (Throwable t) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }finally {
            taskHelper.close();
            if (curseur != null) {curseur.close();}
        }
    }



    /**
     * Drives the select-all button in three steps. The first press enters selection mode and
     * rebinds with payload 0, so every card shows its check box. Later presses check every task
     * when any is unchecked (payload 1, card content untouched), or else clear all, hide the
     * delete pair unless the menu preference is on, leave selection mode and rebind with payload
     * 3. Nothing happens when every group is collapsed or only the five headers exist.
     */
    private void toggleSelectAll(View view) {
        if (!showPassedTasks && !showTodayTasks && !showTomorrowTasks && !showWeekTasks && !showLaterTasks) {
            return;
        }

        if (checkedStates == null) {
            if (!ensureCheckedListSize(true)) return;
        }

        int totalCount =0;
        try {
            totalCount = adapter.getItemCount();
        } catch (Exception ex) {}
        // Five rows means only the five headers are present.
        if (totalCount == 5) {
            return;
        }

        String toggleStrike;
        // 4: selection mode turned on, 1: every task checked, 2: every task unchecked
        int selectionState;

        if (allSelected == false) {
            toggleStrike = "0";
            selectionState = 4;
        }else {
            toggleStrike = "1";
            selectionState = 0;
        }


        if (allSelected) {
            int checkedTasksCount = 0;
            for (boolean checked : checkedStates) {
                if (checked) checkedTasksCount++;
            }

            if (checkedTasksCount < checkedStates.size()) {
                for (int i = 0; i < checkedStates.size(); i++) {
                    checkedStates.set(i, true);
                }
                selectionState = 1;
            } else {
                for (int i = 0; i < checkedStates.size(); i++) {
                    checkedStates.set(i, false);
                }

                if (!fabButtonsShown) {
                    fabVisible = true;
                    animateFabs(deleteTaskButton, fabVoice, fabAlarm, fabAdd, 1);
                }

                selectionState = 2;
            }
        }

        try {
            String str = toggleStrike;
            if (selectionState == 2) str = "3";
            // The payload string reaches onBindViewHolder: 1 rebinds only the check box, while 0,
            // 1 and 3 all skip header rebinding.
            adapter.notifyItemRangeChanged(0, totalCount , str);
        } catch (Exception ex) {
            try {
                adapter.notifyDataSetChanged();
            } catch (Exception ex2) {}
        }

        if (selectionState == 4) {
            allSelected = true;
        } else {
            if (selectionState == 2) {
                allSelected = false;
            }
        }
    }

    private static class NoOpCancelListener implements DialogInterface.OnCancelListener
    {
        @Override
        public void onCancel(DialogInterface dialog) {}
    }

    /**
     * Shows the text field and image while the check box is ticked; on untick the field leaves the
     * layout, but the image, made INVISIBLE, keeps its space.
     */
    private static class VisibilityToggleListener implements CompoundButton.OnCheckedChangeListener {
        private final CheckBox checkBox;
        private final EditText editText;
        private final ImageView imageView;

        VisibilityToggleListener(CheckBox checkBox, EditText editText, ImageView imageView) {
            this.checkBox = checkBox;
            this.editText = editText;
            this.imageView = imageView;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (checkBox.isChecked()) {
                editText.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);
            } else {
                editText.setVisibility(View.GONE);
                imageView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Flips the AM/PM button between the device's two labels; any text other than the AM label
     * becomes AM.
     */
    private void toggleLabel(View view) {
        amMarker = amPmButton.getText().toString();
        if (amMarker.equals(amLabel)) {
            amMarker = pmLabel;
        } else {
            amMarker = amLabel;
        }
        amPmButton.setText(amMarker);
    }

    /**
     * Stores a spoken task and schedules its reminder. The hour and minute are a delay from now in
     * mode 0, or a clock time on the d/M/yyyy date in dateString in mode 1. It reads sound,
     * vibration, ringtone, action and repeat preferences, builds the repeat label and interval,
     * inserts the row, looks up the new Tid and, for a notification (0) or alarm (1), sets a
     * broadcast with request code -Tid. Finally applyPendingChange puts the row on screen. Any
     * throwable is rethrown unchanged.
     */
    private void scheduleTask(int hour, int minute, int mode, String title, String body, int selectedDays, String dateString) {
        try {
            // selectedDays receives the title length from onSaveTaskClick, so 0 means no title was
            // entered.
            if (selectedDays != 0) {
                String timeHour = String.valueOf(hour);
                String timeMinute = String.valueOf(minute);

                StringBuilder sb = new StringBuilder();
                // Pads the minute to two digits, so 5 becomes "05".
                if (minute < 10) {
                    sb.append("0");
                    sb.append(minute);
                    timeMinute = sb.toString();
                }

                AlarmDatabaseHelper dbHelper = new AlarmDatabaseHelper(AppSettings.this.context);

                String[] months = AppSettings.this.getResources().getStringArray(R.array.MonthsOFYear);
                String[] curDays = AppSettings.this.getResources().getStringArray(R.array.CurDaysOFWeek);
                String[] days = AppSettings.this.getResources().getStringArray(R.array.DaysOFWeek);

                Calendar now = Calendar.getInstance();
                int yearNow = now.get(Calendar.YEAR);
                int monthNow = now.get(Calendar.MONTH);
                int dayNow = now.get(Calendar.DAY_OF_MONTH);
                int dayWeekNow = now.get(Calendar.DAY_OF_WEEK);
                int hourNow = now.get(Calendar.HOUR_OF_DAY);
                int minuteNow = now.get(Calendar.MINUTE);
                int secondNow = now.get(Calendar.SECOND);

                String currentMonth = months[monthNow];

                int soundStatus = PreferenceStore.getInt2(AppSettings.this.context, "SoundCheckBox", 0);

                boolean vibrateEnabled = PreferenceStore.getInt2(AppSettings.this.context, "VibrateCheckBox", 0) == 1;

                boolean voicePref = PreferenceStore.getBoolean2(AppSettings.this.context, "ReadTask", false);
                int voiceVibrate;
                // voiceVibrate is 1 for vibrate only, 2 for reading aloud and vibrating, 3 for
                // reading aloud only and 0 for neither.
                if (!voicePref && vibrateEnabled) {
                    voiceVibrate = 1;
                } else if (voicePref && vibrateEnabled) {
                    voiceVibrate = 2;
                } else if (voicePref) {
                    voiceVibrate = 3;
                } else {
                    voiceVibrate = 0;
                }

                String newDate = String.valueOf(yearNow);
                String monthName = String.valueOf(currentMonth);
                String timeMinuteDate = String.valueOf(dayNow);

                int selectedAction = PreferenceStore.getInt2(AppSettings.this.context, "AlarmOrNotif", 0);
                String radioAlarmRingtone = PreferenceStore.getString2(AppSettings.this.context, "TaskRingPath", null);
                String ringName = PreferenceStore.getString2(AppSettings.this.context, "TaskRingTitle", null);
                int ringTypeValue = PreferenceStore.getInt2(AppSettings.this.context, "TaskRingType", 1);
                int repeatType = PreferenceStore.getInt2(AppSettings.this.context, "SpinnerRepeat", 0);
                int repeatNumb = PreferenceStore.getInt2(AppSettings.this.context, "SpinnerRepeatNumb", 0);

                String taskSoundCase = String.valueOf(soundStatus);
                String taskVibrateCase = String.valueOf(voiceVibrate);

                // In mode 0 the picked values form an offset in milliseconds; 1 h 30 min gives
                // 5,400,000.
                long millisecBetweenFromKitkatOn = (hour * 60 * 60 * 1000) + (minute * 60 * 1000);
                // Milliseconds since midnight now, plus one second; added to the offset it shows
                // whether the due time falls on a later day. At 23:00:00 with 1 h 30 min,
                // 82,801,000 + 5,400,000 = 88,201,000, which is above the 86,400,000 of one day.
                long millisecToBetweenFromKitkatOn = (hourNow * 60 * 60 * 1000) + (minuteNow * 60 * 1000 + secondNow * 1000 + 1000);
                long millisecBetweenFrom = millisecToBetweenFromKitkatOn + millisecBetweenFromKitkatOn;

                int minutes_middle_step = minuteNow + minute;
                int hours_middle_step = hourNow + hour;

                if (minutes_middle_step >= 60) {
                    minutes_middle_step = minutes_middle_step % 60;
                    hours_middle_step += 1;
                }
                String Day = days[dayWeekNow - 1];
                if (hours_middle_step >= 24) {
                    hours_middle_step = hours_middle_step % 24;
                    dayNow = dayNow + 1;
                    // Both branches below set Day again; past midnight the relative branch takes
                    // the next day's name from curDays.
                    if (dayWeekNow < 7) {
                        Day = days[dayWeekNow];
                    } else {
                        Day = days[0];
                    }
                }

                String newSaveActionType = String.valueOf(selectedAction);
                String newDateString = String.valueOf(0);
                String saveMonthDate;
                String hourDate;
                String delDate;

                if (mode == 1) {
                    // Date given as day/month/year
                    try {
                        String[] dateTime = dateString.split("/");
                        timeMinuteDate = dateTime[0];
                        // The month in the text is 1-based and is stored 0-based, so month 3 gives
                        // monthNow 2.
                        monthNow = Integer.parseInt(dateTime[1]) - 1;
                        monthName = months[monthNow];
                        newDate = dateTime[2];

                        try {
                            Calendar c = Calendar.getInstance();
                            c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(timeMinuteDate));
                            c.set(Calendar.MONTH, monthNow);
                            c.set(Calendar.YEAR, Integer.parseInt(newDate));
                            // The weekday is recomputed for the given date; if the date parts fail
                            // to parse, today's weekday stays.
                            dayWeekNow = c.get(Calendar.DAY_OF_WEEK);
                        } catch (Exception dateGenerator) {
                        }
                    } catch (Exception dateParse) {
                    }

                    newDateString = String.valueOf(1);
                    // Stored as "number-name", the form loadTasks and loadTaskRow split on the
                    // dash.
                    saveMonthDate = monthNow + "-" + monthName;
                    // DaysOFWeek has an empty entry at 0, so dayWeekNow (1..7) gives the date's
                    // weekday here, the same as the relative branch.
                    Day = days[dayWeekNow];
                    hourDate = String.format(Locale.US, is24HourFormat ? "%02d" : "%d", hour);
                    delDate = timeMinute;
                    timeHour = null;
                    timeMinute = null;
                } else {
                    // Fields are "MM d HH mm yyyy" of the due time
                    String[] dateTime = formatDateTime(System.currentTimeMillis() + millisecBetweenFromKitkatOn).split(" ");

                    Day = days[dayWeekNow];
                    // Past midnight the day label is the next day's, taken from curDays.
                    if (millisecBetweenFrom >= 24 * 60 * 60 * 1000) {
                        if (dayWeekNow == 7) {
                            Day = curDays[0];
                        } else {
                            Day = curDays[dayWeekNow];
                        }
                    }
                    // formatDateTime writes the month 1-based, so one is subtracted before
                    // indexing the month names and storing it.
                    int monthEm = Integer.parseInt(dateTime[0]);
                    monthEm = monthEm - 1;
                    saveMonthDate = monthEm + "-" + months[monthEm];
                    timeMinuteDate = dateTime[1];
                    hourDate = dateTime[2];
                    delDate = dateTime[3];
                    newDate = dateTime[4];
                }

                String vibrateCheckBox = String.valueOf(0);

                String SpinnerText = getString(R.string.EveryMin);
                String SpinnerText1 = getString(R.string.EveryH);
                String SpinnerText2 = getString(R.string.EveryDay);
                String SpinnerText3 = getString(R.string.EveryWorkDay);
                String SpinnerText4 = getString(R.string.EveryWeekEnd);
                String SpinnerText5 = getString(R.string.EveryWeek);
                String SpinnerText6 = getString(R.string.EveryMonth);
                String SpinnerText7 = getString(R.string.EveryYear);

                // repeatNumb is a 0-based spinner index, so the repeat count is one more: index 2
                // means every 3 units.
                int RepeatStatusLength = repeatNumb + 1;
                String saveRepeatNumb = String.valueOf(repeatNumb);
                String RepeatNoStatus = String.valueOf(repeatType);
                String RepeatCategory = String.valueOf(0);

                // Builds the repeat label. A count above 1 reads as an EveryFor text plus the
                // count and the unit, e.g. type 2 with count 3 gives the EveryForMin text, " 3 "
                // and the Hours text; a count of 1 uses the single every-unit string. Types 4 to 6
                // ignore the count, and any other type, 0 included, leaves the label empty.
                switch (repeatType) {
                    case 1:
                        if (RepeatStatusLength > 1) {
                            SpinnerText = getString(R.string.EveryForMin);
                            String middleString = getString(R.string.Minutes);
                            SpinnerText = SpinnerText + " " + RepeatStatusLength + " " + middleString;
                        }
                        break;
                    case 2:
                        if (RepeatStatusLength > 1) {
                            SpinnerText = getString(R.string.EveryForMin);
                            String middleString = getString(R.string.Hours);
                            SpinnerText = SpinnerText + " " + RepeatStatusLength + " " + middleString;
                        } else {
                            SpinnerText = SpinnerText1;
                        }
                        break;
                    case 3:
                        if (RepeatStatusLength > 1) {
                            SpinnerText = getString(R.string.EveryForDay);
                            String middleString = getString(R.string.Days);
                            SpinnerText = SpinnerText + " " + RepeatStatusLength + " " + middleString;
                        } else {
                            SpinnerText = SpinnerText2;
                        }
                        break;
                    case 4:
                        SpinnerText = SpinnerText3;
                        break;
                    case 5:
                        SpinnerText = SpinnerText4;
                        break;
                    case 6:
                        SpinnerText = SpinnerText5;
                        break;
                    case 7:
                        if (RepeatStatusLength > 1) {
                            SpinnerText = getString(R.string.EveryForDay);
                            String middleString = getString(R.string.Months);
                            SpinnerText = SpinnerText + " " + RepeatStatusLength + " " + middleString;
                        } else {
                            SpinnerText = SpinnerText6;
                        }
                        break;
                    case 8:
                        if (RepeatStatusLength > 1) {
                            SpinnerText = getString(R.string.EveryForDay);
                            String middleString = getString(R.string.Ans);
                            SpinnerText = SpinnerText + " " + RepeatStatusLength + " " + middleString;
                        } else {
                            SpinnerText = SpinnerText7;
                        }
                        break;
                    default:
                        SpinnerText = "";
                        break;
                }
                // Repeat interval in seconds
                long RepeatStatus = 0;
                // Interval in seconds: count × 60 for minutes, × 3,600 for hours, × 86,400 for the
                // day-based types 3 to 5, a fixed 604,800 for weekly, and 30 or 365 days per count
                // for months and years; 3 hours gives 10,800.
                if (repeatType != 0) {
                    switch (repeatType) {
                        case 1:
                            RepeatStatus = RepeatStatusLength * 60;
                            break;
                        case 2:
                            RepeatStatus = (RepeatStatusLength * 60) * 60;
                            break;
                        case 3:
                        case 4:
                        case 5:
                            RepeatStatus = ((RepeatStatusLength * 60) * 60) * 24;
                            break;
                        case 6:
                            RepeatStatus = 604800L;
                            break;
                        case 7:
                            RepeatStatus = ((((RepeatStatusLength * 60) * 60) * 24) * 30);
                            break;
                        case 8:
                            RepeatStatus = ((((RepeatStatusLength * 60) * 60) * 24) * 365);
                            break;
                    }
                }

                // A note (action 2) is stored with year 0, which loadTasks files under the passed
                // group, the one whose header reads Done + Notes; no reminder is set for it below.
                if (selectedAction == 2) {
                    newDate = String.valueOf(0);
                }

                String hourFormat = (is24HourFormat && mode == 1) ? "%02d" : "%d";
                String timeHourDate = String.format(Locale.US, hourFormat, Integer.parseInt(hourDate));
                Objects.requireNonNull(timeHour);
                timeHour = String.format(Locale.US, "%d", Integer.parseInt(timeHour));

                String ringType = String.valueOf(ringTypeValue);

                // 6 is the priority the binder draws with the plain checkbox background.
                int taskPriority = 6;

                dbHelper.insertTask(new TaskRecord(
                        title, body, newSaveActionType, newDateString, timeHour, timeMinute,
                        newDate, saveMonthDate, timeMinuteDate, Day, timeHourDate, delDate,
                        taskSoundCase, taskVibrateCase, vibrateCheckBox, SpinnerText,
                        RepeatNoStatus, RepeatCategory, saveRepeatNumb,
                        radioAlarmRingtone, ringName, ringType, 0, taskPriority, 0L
                ));

                String[] fields = new String[]{
                        "Tid"
                };
                Cursor cursor;

                try {
                    cursor = dbHelper.getWritableDatabase().query(
                            "Taches", fields,
                            null, null, null,
                            null, null, null);
                } catch (SQLiteException e) {
                    try {
                        dbHelper = new AlarmDatabaseHelper(activity);
                        cursor = dbHelper.getWritableDatabase().query("Taches", fields, null, null, null, null, null, null);
                    } catch (SQLiteException allex) {
                        Toast.makeText(AppSettings.this.context, "Error(SQLiteException)! Can't activate the task!", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                        cursor = null;
                    }
                }

                try {
                    if (cursor != null) {
                        // The newly inserted task is the last row
                        cursor.moveToLast();
                        int taskId = cursor.getInt(0);
                        // Actions 0 and 1 need a reminder: 1 goes to the alarm receiver with
                        // ringtone extras, 0 to the notification receiver.
                        if (selectedAction < 2) {
                            Intent foregroundServiceIntent;
                            if (selectedAction == 1) {
                                foregroundServiceIntent = new Intent(AppSettings.this.context, TasksAlarmsReceiver.class);
                                foregroundServiceIntent.putExtra("TaskRingtone", radioAlarmRingtone);
                                foregroundServiceIntent.putExtra("TaskRingType", ringType);
                            } else {
                                foregroundServiceIntent = new Intent(AppSettings.this.context, TasksNotificationsReceiver.class);
                            }
                            int ringState = radioAlarmRingtone != null ? 1 : 0;
                            // The negative Tid is used as request code and TaskID extra, the same
                            // key cancelReminder builds to cancel it.
                            int id = -taskId;
                            foregroundServiceIntent.putExtra("TaskID", id);
                            foregroundServiceIntent.putExtra("RingState", ringState);
                            foregroundServiceIntent.putExtra("TaskTitle", title);
                            foregroundServiceIntent.putExtra("TaskBody", body);
                            foregroundServiceIntent.putExtra("Repeat", repeatType);
                            foregroundServiceIntent.putExtra("AlarmOrNotif", selectedAction);
                            foregroundServiceIntent.putExtra("SoundCheckCase", soundStatus);
                            foregroundServiceIntent.putExtra("VibrateCheckCase", voiceVibrate);
                            foregroundServiceIntent.putExtra("RepeatSeconds", RepeatStatus);

                            foregroundServiceIntent.putExtra("FirstTime", 1);

                            foregroundServiceIntent.putExtra("TaskPriority", taskPriority);

                            foregroundServiceIntent.putExtra("TaskHourNum", Integer.parseInt(timeHourDate));
                            foregroundServiceIntent.putExtra("TaskMinuteNum", Integer.parseInt(delDate));

                            foregroundServiceIntent.putExtra("TaskNewRepeat", 10);

                            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                                    AppSettings.this.context,
                                    id,
                                    foregroundServiceIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                            AlarmManager alarmManager = (AlarmManager) AppSettings.this.context.getSystemService(
                                    Context.ALARM_SERVICE);

                            if (mode == 1) {
                                Calendar calendar = Calendar.getInstance();
                                int yearSaveA = Integer.parseInt(newDate);
                                calendar.set(Calendar.YEAR, yearSaveA);
                                calendar.set(Calendar.MONTH, monthNow);
                                calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(timeMinuteDate));
                                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeHourDate));
                                calendar.set(Calendar.MINUTE, Integer.parseInt(delDate));
                                calendar.set(Calendar.SECOND, 0);
                                calendar.set(Calendar.MILLISECOND, calendar.get(Calendar.MILLISECOND));
                                scheduleAlarm(alarmManager, calendar.getTimeInMillis(), pendingIntent, taskId);

                            } else {

                                // Mode 0: the trigger time is now plus the offset computed above.
                                scheduleAlarm(alarmManager, millisecBetweenFromKitkatOn + System.currentTimeMillis(), pendingIntent, taskId);
                            }
                        }

                        // Hands the new Tid to applyPendingChange, which reads it back with
                        // loadTaskRow and inserts it at its sorted place.
                        AlarmStateHolder.colorBackground = 1;
                        AlarmStateHolder.anchorIndex = taskId;
                        applyPendingChange();
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    dbHelper.close();
                    MainActivity.AppState.pendingFlag = 1;
                    checkAutoBackup(AppSettings.this.context);
                }
            } else {
                Snackbar aSnackbar;
                String titleTaskRequired = getString(R.string.PleaseAddTaskTitle);

                aSnackbar = Snackbar.make(recyclerView, titleTaskRequired, Snackbar.LENGTH_LONG);
                aSnackbar.show();
            }
        } catch (Throwable thrown) {throw sneakyThrow(thrown);}

    }

    private void onFabClick(View view) {
        startSpeech();
    }

    /**
     * Scans the adapter rows for the card whose TaskItem.groupIndex equals the Tid; when none of
     * the first size rows matches, 0, the first header, is returned.
     */
    private int findPositionById(int id, int size) {
        int pos = 0;
        for (int i = 0; i < size; i++) {
            if (adapter.items.get(i).groupIndex == id) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    /**
     * Removes the entry behind adapter position pos of group type from its group list. It
     * subtracts the type + 1 headers up to and including the group, then the visible rows of each
     * earlier expanded group. Example: group 1, pos 6, two passed rows visible gives 6 - 2 - 2 =
     * 2, the third today entry.
     */
    private void removeTaskAt(int pos, int type) {
        int adjusted = pos - (type + 1);
        if (type == 0) {
            passedTasks.remove(adjusted);
        } else if (type > 0) {
            if (showPassedTasks) {
                adjusted -= passedTasks.size();
            }
            if (type == 1) {
                todayTasks.remove(adjusted);
            } else if (type > 1) {
                if (showTodayTasks) {
                    adjusted -= todayTasks.size();
                }
                if (type == 2) {
                    tomorrowTasks.remove(adjusted);
                } else if (type > 2) {
                    if (showTomorrowTasks) {
                        adjusted -= tomorrowTasks.size();
                    }
                    if (type == 3) {
                        weekTasks.remove(adjusted);
                    } else if (type > 3) {
                        if (showWeekTasks) {
                            adjusted -= weekTasks.size();
                        }
                        if (type == 4) {
                            laterTasks.remove(adjusted);
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps a global row index in group group to its adapter position: adds one header per group up
     * to this one and subtracts the rows of collapsed earlier groups. Example: index 7 in group 2
     * with today collapsed holding 3 rows gives 7 + 3 - 3 = 7.
     */
    private int toAdapterPosition2(int selectedDay, int group) {
        int position = selectedDay + group + 1;
        if (group > 0 && !showPassedTasks) {
            position -= passedTasks.size();
        }
        if (group > 1 && !showTodayTasks) {
            position -= todayTasks.size();
        }
        if (group > 2 && !showTomorrowTasks) {
            position -= tomorrowTasks.size();
        }
        return (group > 3 && !showWeekTasks) ? position - weekTasks.size() : position;
    }

    /**
     * Zeroes the row's TaskSnoozeTimeMillis only when the stored value is later than the given
     * current time.
     */
    private void clearSnooze(AlarmDatabaseHelper taskDatabaseHelper, int snoozeAlarm, long rescheduleAlarmTaskCurrent, long reminderTime) {
        if (reminderTime > rescheduleAlarmTaskCurrent) {
            ContentValues contentValues1 = new ContentValues();
            contentValues1.put("TaskSnoozeTimeMillis", 0L);
            taskDatabaseHelper.getWritableDatabase().update("Taches", contentValues1, "Tid=?", new String[]{String.valueOf(snoozeAlarm)});
        }
    }

    /**
     * Formats a timestamp as space-separated fields: two-digit month, day, 24-hour hour, minute
     * and year, e.g. "03 7 14 05" followed by the year. scheduleTask splits the text on spaces, so
     * the spaces around the day and before the year are the separators.
     */
    private String formatDateTime(long timeInMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeInMillis);
        Date date = c.getTime();
        SimpleDateFormat dateFormatCur = new SimpleDateFormat("MM");
        SimpleDateFormat dateFormatNew = new SimpleDateFormat(" d ", Locale.US);
        SimpleDateFormat dateFormatNew1 = new SimpleDateFormat("HH mm", Locale.US);
        SimpleDateFormat dateFormatNew2 = new SimpleDateFormat(" yyyy", Locale.US);
        return dateFormatCur.format(date) +
                dateFormatNew.format(date) +
                dateFormatNew1.format(date) +
                dateFormatNew2.format(date);
    }

    /**
     * Hides the buttons animateFabMenu shows and returns their margins to 0. Mode 1 hides the
     * first and third arguments, the delete and select-all pair in every call here; mode 0 hides
     * the second and fourth, and the first and third too while fabVisible is false. Hiding the
     * pair sets fabVisible.
     */
    private void animateFabs(FloatingActionButton searchButton, FloatingActionButton themesButton,
                     FloatingActionButton reorderButtonCur, FloatingActionButton deleteButton,
                     int mode) {
        if (mode == 1 || (mode == 0 && !fabVisible)) {
            fabVisible = true;
            FrameLayout.LayoutParams fabSearchParams = (FrameLayout.LayoutParams) searchButton.getLayoutParams();
            fabSearchParams.rightMargin = (0);
            searchButton.setLayoutParams(fabSearchParams);
            searchButton.startAnimation(fab1HideAnim);
            searchButton.setClickable(false);

            FrameLayout.LayoutParams fabReorderParams = (FrameLayout.LayoutParams) reorderButtonCur.getLayoutParams();
            fabReorderParams.rightMargin = (0);
            reorderButtonCur.setLayoutParams(fabReorderParams);
            reorderButtonCur.startAnimation(fab3HideAnim);
            reorderButtonCur.setClickable(false);

            searchButton.hide();
            reorderButtonCur.hide();
        }
        if (mode == 0) {
            FrameLayout.LayoutParams fabThemesParams = (FrameLayout.LayoutParams) themesButton.getLayoutParams();
            fabThemesParams.rightMargin = (0);
            themesButton.setLayoutParams(fabThemesParams);
            themesButton.startAnimation(fab2HideAnim);
            themesButton.setClickable(false);

            FrameLayout.LayoutParams fabDeleteParams = (FrameLayout.LayoutParams) deleteButton.getLayoutParams();
            fabDeleteParams.rightMargin = (0);
            deleteButton.setLayoutParams(fabDeleteParams);
            deleteButton.startAnimation(fab4HideAnim);
            deleteButton.setClickable(false);

            themesButton.hide();
            deleteButton.hide();

        }
    }

    /**
     * Cancels everything that may be pending for task id. For a notification (0) or alarm (1) it
     * cancels the notification and the broadcast with request code -id; it then cancels the snooze
     * broadcast with +id, and for those two types the TaskAlarm activity intent with -id.
     * PendingIntent matching ignores extras, so an intent naming only the target class finds the
     * one scheduled with all its extras.
     */
    private void cancelReminder(NotificationManager mNM, AlarmManager am, int index, int id) {

        if (index ==0){

            Intent notificationIntent = new Intent(context, TasksNotificationsReceiver.class);

            // Cancel
            mNM.cancel(-id);
            PendingIntent pi3 = PendingIntent.getBroadcast(context, -id, notificationIntent, 0);
            am.cancel(pi3);

        }else if (index ==1){
            mNM.cancel(-id);
            Intent notificationIntent = new Intent(context, TasksAlarmsReceiver.class);
            PendingIntent pi1=PendingIntent.getBroadcast(context, -id, notificationIntent, 0);
            am.cancel(pi1);
        }
        // Cancel snooze if exists
        Intent ii1 = new Intent(context, TasksSnoozeReceiver.class);
        PendingIntent pii1 =PendingIntent.getBroadcast(context, id, ii1, 0);
        am.cancel(pii1);
        // Cancel alarm if exists
        if (index < 2){
            Intent myIntent1 = new Intent(context, TaskAlarm.class);
            PendingIntent ppi1 = PendingIntent.getActivity(context, -id, myIntent1, 0);
            am.cancel(ppi1);
        }
    }


    /**
     * Show listener of the custom time dialog; it asks for the soft keyboard on the hours field,
     * and SHOW_IMPLICIT lets the system decline.
     */
    private void showKeyboardForSearch(final DialogInterface dialog){
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(bodyInput, InputMethodManager.SHOW_IMPLICIT);
        }catch(Exception e){}
    }

    /**
     * Body of the loading thread: the table is read here, off the UI thread, and only the adapter
     * swap in onLoadingDone goes back to the UI thread, where views may be touched.
     */
    private void reloadTasksOnUi() {
        loadTasks();
        activity.runOnUiThread(() -> onLoadingDone());
    }

    /**
     * Installs the freshly built taskItems, then opens the editor when editTaskId holds a Tid, as
     * after tapping the show intent that scheduleAlarm attaches to an alarm.
     */
    private void applyAdapterAndScroll() {

        if (taskItems != null) {

            // A new adapter is needed because loadTasks replaced taskItems with a new list object.
            adapter = new TaskAdapter(taskItems);
            recyclerView.setAdapter(adapter);

            try {
                if (editTaskId > 0) {
                    // Reset
                    AlarmStateHolder.anchorIndex = 0;
                    int total = adapter.items.size();

                    int id_pos_err = findPositionById(editTaskId, total);
                    int taskPosition = adapter.items.get(id_pos_err).position;

                    int getTaskid_position_err = findTaskPosition(editTaskId);
                    if (getTaskid_position_err > -1){
                        int date_err_remove = -1;
                        // -1 opens the editor without a transition animation.
                        openTaskEditor(getTaskid_position_err, id_pos_err, taskPosition, date_err_remove);
                    }
                    // Reset
                    editTaskId = 0;
                }
            }catch(Exception e){}
        }
    }

    /**
     * Loads tasks from DB into lists.
     */
    private void loadTasks() {
        // Builds the whole display from the table. Each sorted row is classified as in
        // loadTaskRow, its map appended to its group list, and its card added to taskItems when
        // the group is expanded or to the header's children when collapsed. Because rows arrive in
        // date order, the cards land grouped, and the four later headers are inserted between them
        // after the loop.
        String txt_passed_tasks = getString(R.string.Done) + " + " + getString(R.string.Notes);
        String txt_today_tasks = getString(R.string.Today);
        String txt_tomorrow_tasks = getString(R.string.Tomorrow);
        String txt_week_tasks = getString(R.string.ThisWeek);
        String txt_later_tasks = getString(R.string.Later);

        // Reset
        taskItems = new ArrayList<>();

        // Headers

        TaskItem passedHeader = new TaskItem(0, 0, 0, txt_passed_tasks, null);
        // A collapsed group gets an empty children list; the card loop checks the same flags to
        // choose where each card goes.
        showPassedTasks = PreferenceStore.getBoolean2(context, "ShowTaskPassed", false);

        if (!showPassedTasks) {
            // Initialize children
            passedHeader.children = new ArrayList<>();
        }
        // Put header
        taskItems.add(passedHeader);

        TaskItem todayHeader = new TaskItem(0, 0, 1, txt_today_tasks, null);

        showTodayTasks = PreferenceStore.getBoolean2(context, "ShowTaskToday", false);

        if (!showTodayTasks) {
            // Initialize children
            todayHeader.children = new ArrayList<>();
        }


        // Tomorrow
        TaskItem tomorrowHeader = new TaskItem(0, 0, 2, txt_tomorrow_tasks, null);
        showTomorrowTasks = PreferenceStore.getBoolean2(context, "ShowTaskDemain", false);
        if (!showTomorrowTasks) {
            // Initialize children
            tomorrowHeader.children = new ArrayList<>();
        }

        // Week
        TaskItem weekHeader = new TaskItem(0, 0, 3, txt_week_tasks, null);
        showWeekTasks = PreferenceStore.getBoolean2(context, "ShowTaskWeek", false);
        if (!showWeekTasks) {
            // Initialize children
            weekHeader.children = new ArrayList<>();
        }

        // Later
        TaskItem laterHeader = new TaskItem(0, 0, 4, txt_later_tasks, null);
        showLaterTasks = PreferenceStore.getBoolean2(context, "ShowTaskLater", false);
        if (!showLaterTasks) {
            // Initialize children
            laterHeader.children = new ArrayList<>();
        }

        // Data
        SQLiteOpenHelper myController = new AlarmDatabaseHelper(context);
        int position;
        Cursor c = null;

        Calendar calendrier = Calendar.getInstance();
        // Year
        int year_task1 = 0;
        // Month
        int month_task2 = 0;
        // Day
        int day_task3 = 0;
        // Hour
        String Tache_Heure_Format = "";
        //Minute
        String Tache_Min_Format = "";
        // Task Title
        String Texttache = "";
        // Task Body
        String TextBodytache = "";
        // Task State
        String Etat = "";
        int State_Tache = 0;
        // Repeat task ?
        String Repeatache = "";
        int ActivateTask = 0;
        int TaskPriority = 0;
        int AlarmOrNotif = 2;

        String day_task_of_Week = "";
        int day_task_of_Year = 0;

        int Halfyear = 0;
        int isyearbissextile = 0;
        // Year
        int year_now = calendrier.get(Calendar.YEAR);
        // Month
        int month_now = calendrier.get(Calendar.MONTH);
        // Day
        int today_now = calendrier.get(Calendar.DAY_OF_MONTH);

        String once = getString(R.string.Once);

        String[] colonnes = {"Tid", "TaskTitle", "TaskBody", "TaskState", "DateYear", "DateMonth",
                "DateDay", "DateHour", "DateMinute", "InTimeHour", "InTimeMinute", "DateDayOfWeek",
                "TaskRepeat", "RepeatNumber", "TaskStrike", "TaskPriority", "AlarmOrNotif"};

        try {
            c = myController.getWritableDatabase().query("Taches", colonnes, null, null, null, null,
                    "DateYear ASC, 0+DateMonth ASC, 0+DateDay ASC, 0+DateHour ASC, 0+DateMinute ASC, TaskTitle COLLATE NOCASE ASC", null);
        }catch(Exception ignored){
            try {
                c = myController.getWritableDatabase().query("Taches", colonnes, null, null, null,
                        null, "DateYear ASC, 0+DateMonth ASC, 0+DateDay ASC, 0+DateHour ASC, 0+DateMinute ASC", null);
            }catch(Exception ignored2){}
        }

        try {

            if(c != null) {

                position = c.getCount();

                // Clear all
                if (todayTasks.size() != 0) {
                    // The static lists are cleared only once a cursor exists, so a failed query
                    // leaves the previous content in place.
                    todayTasks.clear();
                }
                if (passedTasks.size() != 0) {
                    passedTasks.clear();
                }
                if (tomorrowTasks.size() != 0) {
                    tomorrowTasks.clear();
                }
                if (weekTasks.size() != 0) {
                    weekTasks.clear();
                }
                if (laterTasks.size() != 0) {
                    laterTasks.clear();
                }

                // Fetch data to hashmaps for each item (task)
                for (int i = 0; i < position; i++) {

                    HashMap<String, Object> mettreListe1 = new HashMap<>();
                    HashMap<String, Object> mettreListe2 = new HashMap<>();
                    HashMap<String, Object> mettreListe3 = new HashMap<>();
                    HashMap<String, Object> mettreListe4 = new HashMap<>();
                    HashMap<String, Object> mettreListe5 = new HashMap<>();

                    c.moveToPosition(i);

                    int colIndex = c.getInt(0);

                    Texttache = c.getString(1);
                    TextBodytache = c.getString(2);
                    Etat = c.getString(3);
                    State_Tache = Integer.parseInt(Etat);

                    year_task1 = Integer.parseInt(c.getString(4));

                    String[] first_line = c.getString(5).split("-");

                    month_task2 = Integer.parseInt(first_line[0]);
                    day_task3 = Integer.parseInt(c.getString(6));


                    Repeatache = c.getString(12);
                    // The Once repeat text is blanked so the card shows no repeat label or icon.
                    if (Repeatache.equals(once)) {
                        Repeatache = "";
                    }

                    ActivateTask = c.getInt(14);  // On-Off task
                    TaskPriority = c.getInt(15);
                    AlarmOrNotif = Integer.parseInt(c.getString(16));
                    Tache_Heure_Format = c.getString(7);
                    int itemHour = Integer.parseInt(Tache_Heure_Format);
                    // Year leap calculation
                    Halfyear = 0;
                    isyearbissextile = 0;
                    // isyearbissextile is set to 1 when the task's year is not a leap year and
                    // Halfyear to 1 when it is; they choose the 28-day or 29-day February cases
                    // below.
                    if  (((year_task1 % 400 != 0) && ((year_task1 % 4 != 0) || (year_task1 % 100 == 0))))  isyearbissextile = 1;
                    if ((year_task1 % 400 == 0) || ((year_task1 % 4 == 0) && (year_task1 % 100 != 0)))  Halfyear = 1;

                    if (!is24HourFormat) {  //Use 12hours, AM/PM format
                        Tache_Heure_Format = String.format(Locale.US, "%d", itemHour);

                    } else {                //Use 24hours military format
                        Tache_Heure_Format = String.format(Locale.US, "%02d", itemHour);

                    }
                    Tache_Min_Format = c.getString(8);
                    Tache_Heure_Format = Tache_Heure_Format + ":" + Tache_Min_Format;


                    // Same year, month and day as today.
                    if (year_task1 == year_now && month_task2 == month_now && day_task3 == today_now ) {

                        // Find which parts
                        {
                            mettreListe1.put("TaskActivate", ActivateTask);
                            mettreListe1.put("task", Texttache);
                            mettreListe1.put("taskDay", "");
                            mettreListe1.put("taskTime", Tache_Heure_Format);
                            mettreListe1.put("taskRepeat", Repeatache);
                            mettreListe1.put("taskBodyTxt", TextBodytache);
                            mettreListe1.put("TaskPriority", TaskPriority);
                            mettreListe1.put("photo", State_Tache);
                            mettreListe1.put("TaskState", Etat);
                            mettreListe1.put("TaskType", 1);
                            mettreListe1.put("AlarmOrNotif", AlarmOrNotif);
                            mettreListe1.put("Search", 0);
                            todayTasks.add(mettreListe1);
                            TaskItem taskItem = new TaskItem(1, colIndex, 1, "", mettreListe1);

                            if (showTodayTasks) {
                                taskItems.add(taskItem);
                            } else {
                                // Add to header chidren
                                todayHeader.children.add(taskItem);
                            }

                        }

                    } else if (year_task1 >= year_now && (year_task1 != year_now || month_task2 >= month_now)
                            && (year_task1 != year_now || month_task2 != month_now || day_task3 >= today_now)) {


                        // Not earlier than today: each tomorrow case is negated here, so a row
                        // matching none of them goes on to the week or later test, and the rest
                        // fall to the tomorrow branch.
                        if (!(year_task1 == year_now && month_task2 == month_now && day_task3 == today_now + 1) &&
                                !(year_task1 == year_now && month_task2 == 1 && month_now == 0 &&   day_task3 == 1  && today_now == 31)  && // January to February
                                !(isyearbissextile != 0 && year_task1 == year_now && month_task2 == 2 && month_now == 1 && day_task3 == 1 && today_now == 28)  && // Feb to march
                                !(Halfyear ==1 && year_task1 == year_now && month_task2 == 2 && month_now == 1 &&   day_task3 == 1 && today_now == 29) && // either Feb to MARCH 29 days only leap years
                                !(year_task1 == year_now && month_task2 == 3 && month_now == 2 && day_task3 == 1 && today_now == 31) &&  // March to April
                                !(year_task1 == year_now && month_task2 == 4 && month_now == 3 && day_task3 == 1 && today_now == 30) &&  // April to May
                                !(year_task1 == year_now && month_task2 == 5 && month_now == 4 && day_task3 == 1 && today_now == 31) &&  // May to June
                                !(year_task1 == year_now && month_task2 == 6 && month_now == 5 && day_task3 == 1 && today_now == 30) &&  // June to July
                                !(year_task1 == year_now && month_task2 == 7 && month_now == 6 && day_task3 == 1 && today_now == 31) &&  // July to August
                                !(year_task1 == year_now && month_task2 == 8 && month_now == 7 && day_task3 == 1 && today_now == 31) &&  // August to September
                                !(year_task1 == year_now && month_task2 == 9 && month_now == 8 && day_task3 == 1 && today_now == 30) &&  // September to near October
                                !(year_task1 == year_now && month_task2 == 10 && month_now == 9 && day_task3 == 1 && today_now == 31) &&  // October to November
                                !(year_task1 == year_now && month_task2 == 11 && month_now == 10 && day_task3 == 1 && today_now == 30) &&  // November to near December
                                !(year_task1 == year_now +1 && month_task2 == 0 && month_now == 11 && day_task3 == 1 && today_now == 31))
                        { //    December to near January next year)

                            // Find which parts - text day of week
                            if ((year_task1 == year_now && month_task2 == month_now && day_task3 > today_now + 1
                                    && day_task3 < today_now + 8)
                                    ||
                                    (year_task1 == year_now && month_task2 == 1 && month_now == 0 &&
                                    day_task3 > 1  && day_task3 < 8 - (31-today_now)  &&
                                    today_now > 24)  // January to February, only on last days
                                    ||
                                    (isyearbissextile != 0 && year_task1 == year_now && month_task2 == 2 && month_now == 1 &&
                                    day_task3 > 1  && day_task3 < 8 -(28-today_now) &&
                                    today_now > 21  && today_now <= 28)  // Feb to March
                                    ||
                                    (Halfyear ==1 && year_task1 == year_now && month_task2 == 2 &&
                                    month_now == 1 && day_task3 > 1  && day_task3 < 8-(29-today_now)  &&
                                    today_now > 22  && today_now <= 29)  // February OK, days not exceed 7 for left days
                                    ||
                                    (year_task1 == year_now && month_task2 == 3 &&
                                    month_now == 2 && day_task3 > 1  && day_task3 < 8-(31-today_now) &&
                                    today_now > 24)   // March to April
                                    ||
                                    (year_task1 == year_now && month_task2 == 4 && month_now == 3
                                            && day_task3 > 1  && day_task3 < 8-(30-today_now) &&
                                    today_now > 23 && today_now <= 30) // Possible
                                    ||
                                    (year_task1 == year_now && month_task2 == 5 && month_now == 4
                                            && day_task3 > 1  && day_task3 < 8-(31-today_now) &&
                                    today_now > 24)  // Possible
                                    ||
                                    (year_task1 == year_now && month_task2 == 6 && month_now == 5
                                            && day_task3 > 1  && day_task3 < 8-(30-today_now) &&
                                    today_now > 23 && today_now <= 30)  // June to July Possible
                                    ||
                                    (year_task1 == year_now && month_task2 == 7 && month_now == 6 &&
                                            day_task3 > 1 && day_task3 < 8-(31-today_now) && today_now > 24) // July to August Possible
                                    ||
                                    (year_task1 == year_now && month_task2 == 8 &&
                                            month_now == 7 && day_task3 > 1 && day_task3 < 8-(31-today_now) && today_now > 24)  // August to september Possible
                                    ||
                                    (year_task1 == year_now && month_task2 == 9 && month_now == 8 &&
                                            day_task3 > 1  && day_task3 < 8-(30-today_now) &&
                                            today_now > 23 && today_now <= 30)   // September to near October - 30 days case
                                    ||
                                    (year_task1 == year_now && month_task2 == 10 &&
                                            month_now == 9 && day_task3 > 1  && day_task3 < 8-(31-today_now) &&
                                            today_now > 24)  // October to November
                                    ||
                                    (year_task1 == year_now && month_task2 == 11 &&
                                    month_now == 10 && day_task3 > 1  && day_task3 < 8-(30-today_now) &&
                                            today_now > 23 && today_now <= 30)  // November to near December - 30 days case
                                    ||
                                    (year_task1 == year_now +1 && month_task2 == 0 && // Near December - 31 days case, compare to next year
                                            month_now == 11 && day_task3 > 1  && day_task3 < 8-(31-today_now) &&
                                            today_now > 24)

                            ) {


                                // Week rows show the stored day-of-week name instead of a date.
                                day_task_of_Week = c.getString(11);

                                mettreListe3.put("TaskActivate", ActivateTask);
                                mettreListe3.put("task", Texttache);
                                mettreListe3.put("taskDay", day_task_of_Week);
                                mettreListe3.put("taskTime", Tache_Heure_Format);
                                mettreListe3.put("taskRepeat", Repeatache);
                                mettreListe3.put("taskBodyTxt", TextBodytache);
                                mettreListe3.put("TaskPriority", TaskPriority);
                                mettreListe3.put("photo", State_Tache);
                                mettreListe3.put("TaskState", Etat);
                                mettreListe3.put("TaskType", 3);
                                mettreListe3.put("AlarmOrNotif", AlarmOrNotif);
                                mettreListe3.put("Search", 0);
                                weekTasks.add(mettreListe3);
                                TaskItem taskItem = new TaskItem(1, colIndex, 3, "", mettreListe3);

                                if (showWeekTasks) {
                                    taskItems.add(taskItem);
                                } else {
                                    // Add to header chidren
                                    weekHeader.children.add(taskItem);
                                }

                            }
                            else {             // Later formatted dates

                                // Format day of week
                                day_task_of_Week = c.getString(11);
                                day_task_of_Year = day_task3;

                                String DatevalForSql = day_task_of_Week + " " + Tache_Heure_Format;

                                // The month name after the dash, or empty when DateMonth has no
                                // dash.
                                String AM_PM_txt = "";
                                if (first_line.length ==2) {
                                    String[] first_line_details = first_line;
                                    AM_PM_txt = first_line_details[1];

                                }

                                // Ok format
                                String itemDay = day_task_of_Year + " " + AM_PM_txt;
                                detectUsLocale();
                                String between;
                                if (monthFirst) {
                                    itemDay = AM_PM_txt + " " + day_task_of_Year;
                                    between = ", ";
                                } else {
                                    between = " ";
                                }

                                // Day 7 of month name M in year Y gives "7 M Y", or "M 7, Y" when
                                // monthFirst is set.
                                itemDay = itemDay + between + year_task1;
                                mettreListe5.put("TaskActivate", ActivateTask);
                                mettreListe5.put("task", Texttache);
                                mettreListe5.put("taskDay", itemDay);
                                mettreListe5.put("taskTime", DatevalForSql);
                                mettreListe5.put("taskRepeat", Repeatache);
                                mettreListe5.put("taskBodyTxt", TextBodytache);
                                mettreListe5.put("TaskPriority", TaskPriority);
                                mettreListe5.put("photo", State_Tache);
                                mettreListe5.put("TaskState", Etat);
                                mettreListe5.put("TaskType", 4);
                                mettreListe5.put("AlarmOrNotif", AlarmOrNotif);
                                mettreListe5.put("Search", 0);
                                laterTasks.add(mettreListe5);
                                TaskItem taskItem = new TaskItem(1, colIndex, 4, "", mettreListe5);

                                if (showLaterTasks) {
                                    taskItems.add(taskItem);
                                } else {
                                    // Add to header chidren
                                    laterHeader.children.add(taskItem);
                                }

                            }
                        } else {
                            // Tomorrow tasks
                            {
                                mettreListe4.put("TaskActivate", ActivateTask);
                                mettreListe4.put("task", Texttache);
                                mettreListe4.put("taskDay", "");
                                mettreListe4.put("taskTime", Tache_Heure_Format);
                                mettreListe4.put("taskRepeat", Repeatache);
                                mettreListe4.put("taskBodyTxt", TextBodytache);
                                mettreListe4.put("TaskPriority", TaskPriority);
                                mettreListe4.put("photo", State_Tache);
                                mettreListe4.put("TaskState", Etat);
                                mettreListe4.put("TaskType", 2);
                                mettreListe4.put("AlarmOrNotif", AlarmOrNotif);
                                mettreListe4.put("Search", 0);
                                tomorrowTasks.add(mettreListe4);

                                TaskItem taskItem = new TaskItem(1, colIndex, 2, "", mettreListe4);

                                if (showTomorrowTasks) {
                                    taskItems.add(taskItem);
                                } else {
                                    // Add to header children
                                    tomorrowHeader.children.add(taskItem);
                                }


                            }

                        }


                    } else {

                        // Passed tasks

                        String daypassedtask = c.getString(11);

                        String DatevalForSql2 = daypassedtask + " " + Tache_Heure_Format;
                        String AM_PM_txt2 = "";

                        String[] first_line_details2 = first_line;

                        if (first_line_details2.length ==2) {
                            AM_PM_txt2 = first_line_details2[1];
                        }
                        // Ok format
                        String itemDay2 = day_task3 + " " + AM_PM_txt2;
                        detectUsLocale();
                        String between2;
                        if (monthFirst) {
                            itemDay2 = AM_PM_txt2 + " " + day_task3;
                            between2 = ", ";
                        } else {
                            between2 = " ";
                        }

                        mettreListe2.put("TaskActivate", ActivateTask);
                        mettreListe2.put("task", Texttache);
                        mettreListe2.put("taskBodyTxt", TextBodytache);
                        mettreListe2.put("taskDay", itemDay2 + between2 + year_task1);
                        mettreListe2.put("taskTime", DatevalForSql2);
                        mettreListe2.put("taskRepeat", Repeatache);
                        mettreListe2.put("TaskPriority", TaskPriority);
                        mettreListe2.put("photo", State_Tache);
                        mettreListe2.put("TaskState", Etat);
                        mettreListe2.put("TaskType", 0);
                        mettreListe2.put("AlarmOrNotif", AlarmOrNotif);
                        mettreListe2.put("Search", 0);
                        passedTasks.add(mettreListe2);
                        TaskItem taskItem = new TaskItem(1, colIndex, 0, "", mettreListe2);

                        // If showPassedTasks is true - Add to main group, otherwise put in header
                        List<TaskItem> target = showPassedTasks ? taskItems : taskItems.get(0).children;
                        target.add(taskItem);

                    }
                }

                // Assemble headers and tasks
                int insertPos = passedTasks.size() + 1;
                // Headers go in after the loop. The today header goes after the passed header and
                // the passed cards actually in taskItems; each later header moves on by the
                // previous group's size plus its header, minus that group's children when it is
                // collapsed. Example: 2 passed shown and 3 today collapsed put today's header at 3
                // and tomorrow's at 3 + 3 + 1 - 3 = 4.
                if (!showPassedTasks){
                    insertPos = insertPos - passedHeader.children.size();
                }
                taskItems.add(insertPos, todayHeader);
                insertPos += todayTasks.size() + 1;

                if (!showTodayTasks) {
                    insertPos -= todayHeader.children.size();
                }

                taskItems.add(insertPos, tomorrowHeader);
                insertPos += tomorrowTasks.size() + 1;

                if (!showTomorrowTasks) {
                    insertPos -= tomorrowHeader.children.size();
                }

                taskItems.add(insertPos, weekHeader);
                insertPos += weekTasks.size() + 1;

                if (!showWeekTasks){
                    insertPos = insertPos - weekHeader.children.size();
                }

                taskItems.add(insertPos, laterHeader);

                // Grows checkedStates to the new total but keeps an existing list that is already
                // long enough.
                ensureCheckedListSize(false);
            }

        }finally {

            myController.close();
            if (c != null) {
                c.close();
            }
        }

    }

    private void onRefreshClicked(View view) {

        readTimeFromInputs();
    }

    private void onNewTaskClicked(View view) {
        showTimePicker();

    }

    private static class CancelClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    }

    /**
     * Opens either the system TimePickerDialog or, when the TimePickerState preference is off, the
     * custom dialog, the latter only if it is not already open. The system picker starts at the
     * shown time converted to 24-hour form, and its callback is onTimeSet.
     */
    private void showTimePicker() {
        boolean showTimePicker = PreferenceStore.getBoolean2(context, "TimePickerState", true);
        if (showTimePicker) {
            boolean is24clockToUse = this.is24HourFormat;
            // Mode 1 uses the 24-hour picker even when the display is 12-hour.
            if (!is24HourFormat)
                if (this.hourFormat == 1)
                    is24clockToUse = true;
            // The initial 0:05 is replaced by updateTime just below.
            TimePickerDialog picker = new TimePickerDialog(this.activity, (view, hourOfDay, minute) -> onTimeSet(view, hourOfDay, minute), 0, 5, is24clockToUse);

            int hour = Integer.parseInt(hourText.getText().toString());
            int minute = Integer.parseInt(minuteText.getText().toString());
            if (!is24HourFormat) {
                // In mode 0 with a 12-hour display the shown hour is converted with amMarker: 7 PM
                // gives 19 and 12 AM gives 0.
                if (this.hourFormat == 0) {
                    String amPm = amMarker;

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
            if (pickerState == 0)
                showTimePickerDialog();
        }
    }

    private void onPickerDismissed(DialogInterface dialog) {
        pickerState = 0;
    }

    /**
     * Picks the grid's column count by display rotation: 90 or 270 degrees use lastPosition, 0 or
     * 180 use dayMode. onResume calls it too, so a rotation made while paused is applied.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            WindowManager window = (WindowManager) context.getSystemService(Activity.WINDOW_SERVICE);
            int displayOrientation = ThemeUtils.getDisplayRotation(window, activity);
            switch (displayOrientation) {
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

    /**
     * Starts speech capture for a new task with request code 387, whose result onActivityResult
     * parses into a time and title. When no recogniser activity exists, the voice button switches
     * to an alert icon whose tap opens the about dialog, and that dialog is shown at once. Returns
     * false only before the fragment has a context.
     */
    boolean startSpeech() {
        if (context == null)
            return false;

        String prompt = getString(R.string.SpeakHourMinute) + " (+ " + getString(R.string.SpeakToSetTask) + ")";
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
            startActivityForResult(intent, 387);
        } catch (ActivityNotFoundException anfe) {
            fabVoice.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.app_alert_notif));
            fabVoice.setOnClickListener(AppSettings.this::onMicUnavailableClick);
            ((MainActivity) requireActivity()).showAboutDialog();
        }
        return true;
    }

    /**
     * Toggles the four-button menu and stores the choice under TaskFabButtonsShow; closing calls
     * animateFabs in mode 0 and opening calls animateFabMenu in mode 0.
     */
    boolean toggleFabButtons() {
        if (context == null)
            return false;
        fabButtonsShown = PreferenceStore.getBoolean2(context, "TaskFabButtonsShow", false);
        if (fabButtonsShown) {
            boolean fabNotShown = false;
            // With tasks checked, fabVisible is set true so animateFabs hides only the voice and
            // search buttons and leaves delete and select-all for the selection; the earlier value
            // is put back after the call.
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
            // Opening with tasks checked marks the pair as out for the selection (fabVisible
            // false); with nothing checked fabVisible is set true.
            if (checkedCount > 0) {
                fabShown = fabVisible;
                fabVisible = false;
            }
            fabButtonsShown = true;
            PreferenceStore.putBoolean2(context, "TaskFabButtonsShow", true);
            if (checkedCount == 0)
                fabVisible = fabShown;
            animateFabMenu(deleteTaskButton, fabVoice, fabAlarm, fabAdd, 0);
        }
        return true;
    }

    /**
     * Hides the add button and whichever extras are out: all four when the menu preference is on,
     * otherwise the delete and select-all pair only while a selection has it out (fabVisible
     * false). Returns false only before the fragment has a context.
     */
    boolean hideFabs() {
        if (context == null)
            return false;
        if (fabMain != null) {
            fabMain.hide();
            fabButtonsShown = PreferenceStore.getBoolean2(context, "TaskFabButtonsShow", false);
            if (!fabButtonsShown) {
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

        // 387 comes from startSpeech. Each alternative is tried in turn, and the first that yields
        // a valid hour opens showSpeakDialog with that time and the remaining words as the title;
        // the minute stays 0 when none is read.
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
                speechText = speechText.replace(":", " ");
                String[] words = speechText.split(" ");
                int totalWords = words.length;
                String timeText;
                // Text made only of spaces splits into no words and is read as hour 07.
                if (totalWords == 0)
                    timeText = "07";
                else if (totalWords == 1)
                    timeText = words[0];
                else {
                    String hourText = words[0], minuteText = "00";
                    int position = 2;
                    int hourLength = hourText.length();
                    // A first word of 3 or 4 characters is read as joined digits: "730" gives hour
                    // 7 and minute 30 with the title from the second word, "1145" gives 11 and 45.
                    // A shorter first word takes the minute from the second word, as in "7 30 buy
                    // milk"; a longer one is tried as the hour alone.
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
                        default -> timeText = hourText;
                    }

                    // When the minute word is not a number it starts the title instead: "7 buy
                    // milk" gives hour 7, minute 0 and title "buy milk".
                    isTrue = isPositiveNumber(minuteText);

                    if (isTrue) {
                        int minuteInt = Integer.parseInt(minuteText);
                        // A minute of 60 or more is ignored and the previous value kept.
                        if (minuteInt < 60)
                            minute = minuteInt;
                    } else
                        position = 1;

                    if (totalWords > position) {
                        message = new StringBuilder(words[position]);
                        for (int b = position + 1; b < totalWords; b++)
                            message.append(" ").append(words[b]);
                    }
                }

                isTrue = isPositiveNumber(timeText);

                if (isTrue) {
                    int numberVal = Integer.parseInt(timeText);
                    if (numberVal < 24) {
                        hour = numberVal;
                        isTrue = true;
                    } else {
                        // A two-digit value of 24 or more is split into a one-digit hour and
                        // minute, so "45" becomes 4:05.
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
                    // The warning is shown only after the last alternative fails.
                    if (index == (size - 1)) {
                        String warning = getString(R.string.SpeakWarning);
                        Snackbar.make(recyclerView, warning, Snackbar.LENGTH_LONG).show();
                    }
                }
            }

        } else   {
            // 369 comes from the dialog's microphone: the alternatives are listed for the user to
            // pick a title.
            if (requestCode == 369 && resultCode == Activity.RESULT_OK) {
                speechResults = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                resultsList.setVisibility(View.VISIBLE);
                ArrayAdapter<String> speechDetailsAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, speechResults);
                resultsList.setAdapter(speechDetailsAdapter);
            }
        }
    }

    @Override
    public void onDestroy() {
        buttonTextColor = 0;
        fabVisible = true;
        isCreated = false;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
    }

    /**
     * Applies pending work whenever the fragment returns: the column count for the current
     * rotation, a selection reset when lastIndex is set, the editor request from the TaskEditID
     * extra or colorSecondary, and finally applyPendingChange.
     */
    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        onConfigurationChanged(context.getResources().getConfiguration());
        if(AlarmStateHolder.lastIndex > -1){


            ensureCheckedListSize(true);
            checkedCount = 0;
            allSelected = false;

            AlarmStateHolder.lastIndex = -1;
        }
        try {
            // The extra is removed after reading so the same intent does not reopen the editor on
            // the next resume.
            editTaskId = activity.getIntent().getIntExtra("TaskEditID", 0);
            if(editTaskId > 0) {
                try {
                    activity.getIntent().removeExtra("TaskEditID");
                } catch (Exception ignored){}
            }
        } catch (Exception e) {
            editTaskId = 0;
        }

        // The intent extra wins; colorSecondary is used only when no extra was present.
        if(AlarmStateHolder.colorSecondary > 0 && editTaskId==0){
            editTaskId = AlarmStateHolder.colorSecondary;
        }
        if(editTaskId > 0) {
            // When the adapter is still empty, as before the first load finishes, removeTaskAt
            // fails inside its try and editTaskId stays set, so applyAdapterAndScroll opens the
            // editor once loading ends.
            removeTaskAt(editTaskId);
        }

        applyPendingChange();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
        } catch (Throwable ignored) {}
    }

    /**
     * Builds the view once and caches it in rootView; a later call detaches the cached view from
     * its old parent and returns it without setting anything up again. The first call reads
     * display metrics and preferences into the sizes, fonts and colours the view holders use,
     * wires the buttons, search and scroll listeners, creates the empty static lists and adapter,
     * and starts the first background load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        if (null == container)
            return null;

        if(this.rootView == null){
            this.rootView = inflater.inflate(
                    R.layout.task_fragment,
                    container, false);



            super.onCreate(savedInstanceState);
            isCreated = true;


            activity = getActivity();
            Objects.requireNonNull(activity);
            context = activity.getApplicationContext();



            compactMode = isLollipopOrNewer();


            // 265 dp per column in pixels; at density 2 this is 530, so a 1080 × 2160 screen fits
            // 2 columns across its short side and 4 across its long one.
            float tempValue = 265 * context.getResources().getDisplayMetrics().density;
            int width = ThemeUtils.getScreenSize(activity,false);
            int height = ThemeUtils.getScreenSize(activity,true);

            float min = (width > height) ? height / 10 : width / 10;
            dragStartY = 1.8f * min;
            scaleFactor = 3.6f * min;

            this.dayMode = (int) (width / tempValue);
            lastPosition = (int) (height / tempValue);
            // dayMode ends as the count across the shorter side (portrait) and lastPosition as the
            // count across the longer side (landscape).
            if (dayMode > lastPosition) {
                this.dayMode = lastPosition;
                lastPosition = (int) (width / tempValue);
            }

            // One column fewer when more than 2 would fit in portrait or more than 3 in landscape;
            // the example above becomes 2 and 3.
            if (dayMode > 2)
                this.dayMode -= 1;

            if (lastPosition > 3)
                lastPosition -= 1;

            is24HourFormat = PreferenceStore.getBoolean2(context,"TimeFormat", true);

            // The default locale's AM and PM labels, compared with the displayed marker in the
            // pickers.
            String[] ampmStrings = new DateFormatSymbols().getAmPmStrings();
            this.amLabel = ampmStrings[0];
            this.pmLabel = ampmStrings[1];
            this.abortText = this.getString(R.string.Abort);
            this.deleteText = this.getString(R.string.Delete);
            this.activatedText = this.getString(R.string.Activated);
            this.disabledText = this.getString(R.string.Disabled);


            fab1ShowAnim = AnimationUtils.loadAnimation(this.context, R.anim.fab1_show);
            fab1HideAnim = AnimationUtils.loadAnimation(this.context, R.anim.fab1_hide);
            fab2ShowAnim = AnimationUtils.loadAnimation(this.context, R.anim.fab2_show);
            fab2HideAnim = AnimationUtils.loadAnimation(this.context, R.anim.fab2_hide);
            fab3ShowAnim = AnimationUtils.loadAnimation(this.context, R.anim.fab3_show);
            fab3HideAnim = AnimationUtils.loadAnimation(this.context, R.anim.fab3_hide);
            fab4ShowAnim = AnimationUtils.loadAnimation(this.context, R.anim.fab4_show);
            fab4HideAnim = AnimationUtils.loadAnimation(this.context, R.anim.fab4_hide);


            this.fabIconResId = 2131231069;
            this.fabIcon = ContextCompat.getDrawable(this.context,fabIconResId);
            this.fabIconSecondary = ContextCompat.getDrawable(this.context,fabIconResId);
            defaultPhotoIconRes = 2131230951;
            defaultPhotoIcon = ContextCompat.getDrawable(this.context,defaultPhotoIconRes);
            collapseIcon = ContextCompat.getDrawable(this.context,defaultPhotoIconRes);
            priorityBackgrounds = new int[]{R.drawable.layout_task_bg1, R.drawable.layout_task_bg2,
                    R.drawable.layout_task_bg3, R.drawable.layout_task_bg4, R.drawable.layout_task_bg5,
                    R.drawable.layout_task_bg6, R.drawable.layout_task_bg1, R.drawable.layout_task_bg7,
                    R.drawable.layout_task_bg8, R.drawable.layout_task_bg9, R.drawable.layout_task_bg10,
                    R.drawable.layout_task_bg11, R.drawable.layout_task_bg12
            };

            this.checkboxRes = R.drawable.layout_checkbox2;
            // -1 is MATCH_PARENT and -2 WRAP_CONTENT; cards get 5 dp side margins and 3 dp
            // vertical margins.
            cardLayoutParams = new LinearLayout.LayoutParams(-1, -2);
            expandedParams = new LinearLayout.LayoutParams(-1, -2);



            int cardPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.0F, context.getResources().getDisplayMetrics());
            int lClickIndex = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0F, context.getResources().getDisplayMetrics());
            cardLayoutParams.setMargins(lClickIndex, cardPadding, lClickIndex, cardPadding);

            expandedParams.height = 0;
            PreferenceStore.getInt2(this.context,"TitlesColor", 20);
            int titleSizeIndex = PreferenceStore.getInt2(this.context,"TitlesSize", 6);
            int bodySizeIndex = PreferenceStore.getInt2(this.context,"TextSize", 3);
            // TextSizes maps the size preference indexes to dimension resources: checkBoxTextSize
            // comes from the TextSize index and textSize from the TitlesSize index.
            TypedArray textSizeArray = this.context.getResources().obtainTypedArray(R.array.TextSizes);
            int smallTextSizeRes = textSizeArray.getResourceId(bodySizeIndex, R.dimen.text_size5);
            this.checkBoxTextSize = this.context.getResources().getDimension(smallTextSizeRes);
            int mediumTextSizeRes = textSizeArray.getResourceId(titleSizeIndex, R.dimen.text_size6);
            textSizeArray.recycle();
            this.textSize = this.context.getResources().getDimension(mediumTextSizeRes);
            int titleFontIndex = PreferenceStore.getInt2(this.context,"TitlesFont", 1);
            int bodyFontIndex = PreferenceStore.getInt2(this.context,"TextFont", 1);
            String[] fontNames = this.context.getResources().getStringArray(R.array.TextFontArray);
            this.labelFont = ThemeUtils.loadFont(titleFontIndex, this.context, fontNames);
            this.textTypeface = ThemeUtils.loadFont(bodyFontIndex, this.context, fontNames);
            this.shadowMode = PreferenceStore.getInt2(this.context,"TextColor", 0);
            int titleColorIndex = PreferenceStore.getInt2(this.context,"TitlesColor", 20);
            this.buttonTextColor = PreferenceStore.getInt2(this.context,"BtnTextColor", 0);
            // TextColors gives iconColor from the TextColor index, accentColor from TitlesColor
            // and buttonTintColor from BtnTextColor. shadowMode is that same TextColor index; the
            // view holders add text shadows for indexes 1 and 3 and tint icons for any index above
            // 0.
            TypedArray colorArray = this.context.getResources().obtainTypedArray(R.array.TextColors);
            int bodyColorRes = colorArray.getResourceId(this.shadowMode, R.color.TitlesColors);
            int titleColorRes = colorArray.getResourceId(titleColorIndex, R.color.TitlesColors);
            int buttonColorRes = colorArray.getResourceId(this.buttonTextColor, R.color.TitlesColors);
            this.iconColor = ContextCompat.getColor(this.context,bodyColorRes);
            this.accentColor = ContextCompat.getColor(this.context,titleColorRes);
            this.buttonTintColor = ContextCompat.getColor(this.context,buttonColorRes);
            colorArray.recycle();
            this.activeBackgroundColor = ContextCompat.getColor(this.context,R.color.Transparent);
            int bgIdx = PreferenceStore.getInt2(this.context,"BackGround", 13);

            // Background index 8 gets the black card colour; every other index gets the default
            // card colour.
            int bgRes = bgIdx == 8 ? R.color.CardBgBlack : R.color.CardBackground;
            this.cardBackgroundColor = ContextCompat.getColor(this.context,bgRes);

            // Semi-transparent variants of the text colors
            try {
                // Keeps the RGB bits and sets alpha 0x9b (155), so 0xFF336699 becomes 0x9B336699.
                this.completedColor = (this.iconColor & 0xffffff) | 0x9b000000;
            } catch (Exception e) {
                this.completedColor = this.iconColor;
            }
            try {
                this.completedTextColor = (this.accentColor & 0xffffff) | 0x9b000000;
            } catch (Exception e) {
                this.completedTextColor = this.accentColor;
            }
            try {
                // mutate gives each drawable its own state, so the tint does not spread to other
                // users of the same resource.
                DrawableCompat.setTint(this.fabIconSecondary.mutate(),
                        this.accentColor);


                DrawableCompat.setTint(this.collapseIcon.mutate(),
                        this.accentColor);
            } catch (Exception e) {

            }

            float smallSize = this.checkBoxTextSize;
            // Card text sizes are fixed ratios of the body size; dimAlpha is used as the title
            // size.
            this.dimAlpha = smallSize * 1.15f;
            this.bodySize = smallSize * 1.1f;
            this.sizeSmall = smallSize * 0.7f;
            this.repeatSize = smallSize * 0.66f;
            this.headerSize = textSize * 0.96f;

            // When the screen fits more than 1 portrait or 2 landscape columns, both counts are
            // pinned to 1 and 2 and the card texts are enlarged instead.
            if(this.dayMode > 1 || this.lastPosition > 2){
                this.dayMode = 1;
                this.lastPosition = 2;
                this.dimAlpha = smallSize * 1.2f;
                this.sizeSmall = smallSize * 0.86f;
                this.repeatSize = smallSize * 0.80f;
                this.headerSize = this.textSize * 1.1f;
            }

            // Starts with the portrait count; onResume's rotation check sets the right one.
            this.spanCount = this.dayMode;
            RecyclerView recycler_view = rootView.findViewById(R.id.TaskRecyclerview);
            recyclerView = recycler_view;
            fabMain = rootView.findViewById(R.id.AddTaskBtn); // Add (Show menu)
            fabAlarm = rootView.findViewById(R.id.SelTaskBtn); // Select All
            deleteTaskButton = rootView.findViewById(R.id.DelTaskBtn); // Delete
            fabAdd = rootView.findViewById(R.id.SearchBtn); // Search
            fabVoice = rootView.findViewById(R.id.VoiceTaskBtn); // Voice to Text

            this.applyFabTint();


            WrapGridLayoutManager grid = new WrapGridLayoutManager(this.context, dayMode, RecyclerView.VERTICAL, false);
            this.gridLayoutManager = grid;
            // Non-task rows take the full width
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (adapter != null) {
                        int viewType = adapter.getItemViewType(position);
                        return (viewType != 0) ? 1 : gridLayoutManager.getSpanCount();
                    }
                    return 1;
                }
            });
            recycler_view.setLayoutManager(grid);

            // Adds and removals animate for 600 ms; change animations are off, so rebinding with
            // payloads does not cross-fade the cards.
            RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
            animator.setAddDuration(600L);
            animator.setRemoveDuration(600L);
            recycler_view.setItemAnimator(animator);

            RecyclerView.ItemAnimator itemAnimator = recycler_view.getItemAnimator();

            Objects.requireNonNull(itemAnimator);
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);


            // The listener receives the buttons as select-all, search, voice, delete, then add.
            recycler_view.addOnScrollListener(new FabScrollListener(this.context,fabAlarm,fabAdd,fabVoice,deleteTaskButton,fabMain));

            bottomLayout = rootView.findViewById(R.id.SearchLayout); // Search bar

            // searchView
            this.searchView = rootView.findViewById(R.id.TaskSearch);
            ImageView loadTaskBtn = rootView.findViewById(R.id.TaskUpdate);
            loadTaskBtn.setOnClickListener(view -> onReloadButtonClick(view));



            // Set Color
            try {

                // search_src_text is the EditText inside the support SearchView; when the lookup
                // finds nothing the styling is skipped.
                EditText et = this.searchView.findViewById(R.id.search_src_text);
                if (et != null) {
                    et.setTextColor(this.accentColor);
                    et.setHintTextColor(this.accentColor);
                    et.setTypeface(this.labelFont);
                    et.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.headerSize);
                }
            } catch (Exception ignored) {

            }

            // Apply
            if (this.buttonTextColor > 0) {
                fabMain.setColorFilter(this.buttonTintColor);
                fabAlarm.setColorFilter(this.buttonTintColor);
                deleteTaskButton.setColorFilter(this.buttonTintColor);
                fabAdd.setColorFilter(this.buttonTintColor);
                fabVoice.setColorFilter(this.buttonTintColor);
                loadTaskBtn.setColorFilter(this.buttonTintColor);

                // Search icon
                ImageView browseHintView = this.searchView.findViewById(R.id.search_button);
                browseHintView.setColorFilter(this.buttonTintColor);
            }


            fabMain.setOnLongClickListener(view -> onFabLongClick(view)); // Add
            fabMain.setOnClickListener(view -> openAddTask(view)); // Add
            fabAdd.setOnClickListener(view -> toggleSearchBar(view));


            searchView.setOnClickListener(view -> expandSearchView(view));

            this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String op) {

                    // Lower-cased with Locale.ROOT, as the titles are below, so matching ignores
                    // case the same way in every device language.
                    String term = op.toLowerCase(Locale.ROOT);
                    // Only filter for queries longer than one character
                    if (term.length() > 1) {

                        try {

                            // Expand Groups
                            int group1Size = passedTasks.size();
                            int group2Size = todayTasks.size();
                            int group3Size = tomorrowTasks.size();
                            int group4Size = weekTasks.size();
                            int group5Size = laterTasks.size();

                            // Search must see every card, so each collapsed non-empty group is
                            // expanded first. Header positions are counted as if all earlier
                            // groups were expanded, which holds because they are expanded in this
                            // same order; an empty group still moves the position on by its
                            // header.
                            int i = 0;
                            if (group1Size > 0) {
                                if (!showPassedTasks) {
                                    adapter.expandGroup(i);
                                }
                            }
                            i += group1Size + 1;
                            if (group2Size > 0) {
                                if (!showTodayTasks) {
                                    adapter.expandGroup(i);
                                }
                            }
                            i += group2Size + 1;
                            if (group3Size > 0) {
                                if (!showTomorrowTasks) {
                                    adapter.expandGroup(i);
                                }
                            }
                            i += group3Size + 1;
                            if (group4Size > 0) {
                                if (!showWeekTasks) {
                                    adapter.expandGroup(i);
                                }
                            }
                            i += group4Size + 1;
                            if (group5Size > 0) {
                                if (!showLaterTasks) {
                                    adapter.expandGroup(i);
                                }
                            }

                        } finally {


                        // Marks every row: a match gets Search 0 and TaskState 1, so its details
                        // open; a miss gets Search 1, which the binder turns into a zero-height
                        // card. Header rows have no data, so their text is empty and the put
                        // throws inside the try.
                        int i = 0;
                        int itemCount = adapter.getItemCount();
                        for (int index = 0; index < itemCount; index++) {
                            String title = adapter.getItemText(i).toLowerCase(Locale.ROOT);
                            if (title.length() > 1 && title.contains(term)) {
                                try {
                                    adapter.items.get(i).data.put("Search", 0);
                                    adapter.items.get(i).data.put("TaskState", String.valueOf(1));
                                } catch (Exception ignored) {
                                }
                            } else {
                                try {
                                    adapter.items.get(i).data.put("Search", 1);
                                } catch (Exception ignored) {
                                }
                            }
                            i += 1;
                        }
                        }
                    }
                    // Runs for every query, so with one character or less the rows are rebound and
                    // the binder restores full height to cards marked earlier.
                    try {
                        adapter.refreshItems();
                    } catch (Exception ignored){
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String sub) {
                    // false leaves the submit to the SearchView's default handling; filtering
                    // already happens as the text changes.
                    return false;
                }
            });


            fabAlarm.setOnClickListener(view -> toggleSelectAll(view));
            deleteTaskButton.setOnClickListener(view -> onDeleteClicked(view));
            fabVoice.setOnClickListener(view -> onFabClick(view));


            try {
                new AppSettings.SpeechCheckTask().execute(new String[]{""});
            } catch (Throwable ignored) {
            }

            // ArrayLists
            laterTasks = new ArrayList<>();
            passedTasks = new ArrayList<>();
            todayTasks = new ArrayList<>();
            tomorrowTasks = new ArrayList<>();
            weekTasks = new ArrayList<>();

            // An empty adapter is installed at once; onLoadingDone replaces it when the first load
            // ends.
            this.taskItems = new ArrayList<>();
            this.adapter = new TaskAdapter(this.taskItems);
            recyclerView.setAdapter(this.adapter);

            showLoadingDialog();

            fabButtonsShown = PreferenceStore.getBoolean2(this.context,"TaskFabButtonsShow", false);
            searchActive = PreferenceStore.getBoolean2(this.context,"ShowTaskSearch", false);

            if (!searchActive) {
                bottomLayout.setVisibility(View.GONE);
            }

            // Restores the button menu: all four extras when the preference is on, or only the
            // delete and select-all pair while tasks are checked.
            if (fabButtonsShown) {
                animateFabMenu(deleteTaskButton,
                        fabVoice, fabAlarm,
                        fabAdd, 0);
            } else if (checkedCount > 0) {
                animateFabMenu(deleteTaskButton,
                        fabVoice, fabAlarm,
                        fabAdd, 1);
            }


        } else{
            // A cached view still attached to its former container must be detached before it is
            // returned.
            try {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }catch (Exception ignored){
            }
        }


        return rootView;

    }

    /**
     * Appends the source text to the target with a space; in showSpeakDialog the title "milk"
     * appended to the note "buy" gives "buy milk". An empty source changes nothing.
     */
    private static class AppendTextClickListener implements View.OnClickListener {
        private final EditText sourceEdit;
        private final EditText targetEdit;

        AppendTextClickListener(EditText sourceEdit, EditText targetEdit) {
            this.sourceEdit = sourceEdit;
            this.targetEdit = targetEdit;
        }

        @Override
        public void onClick(View v) {
            String voice = this.sourceEdit.getText().toString();
            if (voice.length() > 0) {
                this.targetEdit.setText(this.targetEdit.getText().toString() + " " + voice);
            }

        }
    }

    /**
     * Adapter over the shared header-and-card list; items is the list object passed in, and the
     * outer class edits it directly as well. Header binds record each group header's adapter
     * position in scrollState, typeTomorrow, typeUpcoming, spanCount and typePast, for groups 0 to
     * 4 in that order, which expandSection reads.
     */
    public class TaskAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final List<TaskItem> items;
        int scrollState = 0;
        int spanCount = 3;
        AppSettings getAppSettings() {
            return AppSettings.this;
        }
        int typeTomorrow=1;
        int typeUpcoming=2;
        int typePast=4;

        TaskAdapter(List<TaskItem> items){this.items=items;}

        /**
         * Collapses or expands a header. Collapsing moves every card after the header into its
         * children list and stores the group as hidden; expanding puts them back after the header,
         * scrolls to them and stores the group as shown.
         */
        private void toggleGroup(TaskItem item, HeaderViewHolder vh, View view) {
            if (item.children == null) {
                item.children = new ArrayList<>();
                int startIndex = items.indexOf(vh.task);
                int removed = 0;
                int i = startIndex + 1;
                // Stops at the next header (type 0) or at the end of the list.
                while (i < items.size() && items.get(i).type == 1) {
                    TaskItem child = items.remove(i);
                    item.children.add(child);
                    removed++;
                }
                int removeStart = startIndex + 1;
                notifyItemRangeRemoved(removeStart, removed);
                vh.detailsImage.setImageDrawable(collapseIcon);
                setShowFilter(vh.task.position, false);
            } else {
                int insertPos = items.indexOf(vh.task) + 1;
                int startIndex = insertPos;
                for (TaskItem child : item.children) {
                    items.add(insertPos, child);
                    insertPos++;
                }
                notifyItemRangeInserted(startIndex, insertPos - startIndex);
                recyclerView.smoothScrollToPosition(startIndex);
                vh.detailsImage.setImageDrawable(fabIconSecondary);
                item.children = null;
                setShowFilter(vh.task.position, true);
            }
        }

        public void addItem(int pos, TaskItem item) {
            items.add(pos, item);
            notifyItemInserted(pos);
        }

        /**
         * Inserts a collapsed header's children after it and marks the group shown. On an already
         * expanded group the null children throw inside the try and nothing changes.
         */
        void expandGroup(int pos) {
            try {
                TaskItem item = items.get(pos);
                int insertPos = pos + 1;
                for (TaskItem child : item.children) {
                    items.add(insertPos, child);
                    insertPos++;
                }
                item.children = null;
                setShowFilter(item.position, true);
                notifyDataSetChanged();
            } catch (Exception e) {
            }
        }

        void refreshItems() {
            notifyDataSetChanged();
        }

        public void removeItem(int pos) {
            items.remove(pos);
            notifyItemRemoved(pos);
        }

        /**
         * Title and body joined by a space, used for search matching; headers and rows with
         * missing values give an empty string.
         */
        String getItemText(int pos) {
            String text = "";
            try {
                HashMap<String, Object> data = items.get(pos).data;
                if (data != null) {
                    text = data.get("task").toString() + " " + data.get("taskBodyTxt").toString();
                }
            } catch (Exception e) {
            }
            return text;
        }

        @Override
        public int getItemCount(){return items!=null?items.size():0;}

        /**
         * A failed lookup reports 0, the header type.
         */
        @Override
        public int getItemViewType(int pos){
            try{return items.get(pos).type;}catch(Exception e){return 0;}
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
            LayoutInflater inflater=LayoutInflater.from(activity);
            if(viewType==0){
                View headerView=inflater.inflate(R.layout.task_header,parent,false);
                return new HeaderViewHolder(headerView);
            }else{
                View view=inflater.inflate(R.layout.task_card,parent,false);
                return new TaskViewHolder(view);
            }
        }

        /**
         * Left empty: RecyclerView calls the payload overload below for every bind, and that
         * overload does all the work.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder,int position){}

        /**
         * Payloads from toggleSelectAll limit the work: headers skip rebinding for 0, 1 and 3, and
         * cards rebind only their check box for 1.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
            // The live adapter position is preferred; during a pending layout it can be
            // NO_POSITION, and the layout position is used then.
            int dynamicPos = holder.getAdapterPosition();
            if (dynamicPos == RecyclerView.NO_POSITION) dynamicPos = holder.getLayoutPosition();
            if (dynamicPos < 0) return;
            final TaskItem item = items.get(dynamicPos);

            if (item.type == 0) {
                if (!payloads.contains("0") && !payloads.contains("3") && !payloads.contains("1")) {
                    final HeaderViewHolder vh = (HeaderViewHolder) holder;
                    vh.task = item;
                    vh.headerTitle.setText(item.title);
                    int listSize;
                    int groupPos = dynamicPos;
                    // Records this header's adapter position for expandSection and takes its count
                    // from the group's static list, so collapsed cards are counted too.
                    switch (item.position) {
                        case 0: listSize = passedTasks.size(); scrollState = groupPos; break;
                        case 1: listSize = todayTasks.size(); typeTomorrow = groupPos; break;
                        case 2: listSize = tomorrowTasks.size(); typeUpcoming = groupPos; break;
                        case 3: listSize = weekTasks.size(); spanCount = groupPos; break;
                        case 4: listSize = laterTasks.size(); typePast = groupPos; break;
                        default: listSize = 0; break;
                    }
                    Drawable icon = item.children == null ? fabIconSecondary : collapseIcon;
                    vh.detailsImage.setImageDrawable(icon);
                    String countText = "(" + listSize + ")";
                    vh.numberView.setText(countText);
                    // An empty group cannot be toggled and always shows the collapsed icon.
                    if (listSize == 0) {
                        vh.headerLayout.setEnabled(false);
                        vh.detailsImage.setImageDrawable(collapseIcon);
                    } else {
                        vh.headerLayout.setEnabled(true);
                        vh.headerLayout.setOnClickListener(v -> toggleGroup(item, vh, v));
                    }
                }
            } else if (item.type == 1) {
                if (item.data == null) return;
                TaskViewHolder holder1 = (TaskViewHolder) holder;
                // Check boxes show only in selection mode, and leaving it unchecks them.
                // setChecked fires onCheckChanged when the value changes, which writes the same
                // value into checkedStates and recounts the selection.
                if (allSelected) {
                    holder1.checkBox.setVisibility(View.VISIBLE);
                } else {
                    holder1.checkBox.setVisibility(View.GONE);
                    holder1.checkBox.setChecked(false);
                }
                // childIndex is the card's global row index: the adapter position with collapsed
                // earlier groups added back, minus the headers up to its own. With four passed
                // rows collapsed, a today card at position 2 gives 2 + 4 - 1 - 1 = 4.
                int adjusted = toAdapterPosition(dynamicPos, item.position);
                int childIndex = adjusted - item.position - 1;
                if (checkedStates != null && childIndex < checkedStates.size()) {
                    try {
                        holder1.checkBox.setChecked(checkedStates.get(childIndex));
                    }catch (Exception e){
                        holder1.checkBox.setChecked(false);
                    }
                } else {
                    holder1.checkBox.setChecked(false);
                }
                if (!payloads.contains("1")) {
                    try {
                        // photo holds the TaskState number; 1 selects the fabIconResId drawable,
                        // anything else the default one.
                        if ((Integer) item.data.get("photo") == 1) {
                            fabIcon = ContextCompat.getDrawable(context, fabIconResId);
                            holder1.photoView.setImageDrawable(fabIcon);
                        }else{
                            defaultPhotoIcon = ContextCompat.getDrawable(context, defaultPhotoIconRes);
                            holder1.photoView.setImageDrawable(defaultPhotoIcon);
                        }
                    }catch (Exception e){
                        holder1.photoView.setImageDrawable(defaultPhotoIcon);
                    }

                    try {
                        int state = (Integer) item.data.get("TaskActivate");

                        try {
                            // TaskActivate 0 is an active task: normal colours, no strike-through
                            // and full alpha. Any other value draws the card struck through with
                            // the 155-alpha colours on a transparent background.
                            if (state == 0) {
                                if (activeAlpha == 0) {
                                    activeAlpha = 255;
                                }
                                holder1.titleView.setPaintFlags(holder1.titleView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                                holder1.timeView.setTextColor(iconColor);
                                holder1.titleView.setTextColor(accentColor);
                                holder1.bodyView.setTextColor(accentColor);
                                holder1.alarmIcon.setImageAlpha(activeAlpha);
                                holder1.notifIcon.setImageAlpha(activeAlpha);
                                holder1.noteIcon.setImageAlpha(activeAlpha);
                                holder1.repeatIcon.setImageAlpha(activeAlpha);
                                holder1.photoView.setImageAlpha(activeAlpha);
                                holder1.deleteButton.setImageAlpha(activeAlpha);
                                holder1.modifyButton.setImageAlpha(activeAlpha);
                                holder1.repeatView.setTextColor(accentColor);
                                holder1.mainLayout.setBackgroundColor(cardBackgroundColor);
                                holder1.activateSwitch.setContentDescription(alarmOffDescription);
                            } else {
                                if (completedAlpha == 0) {
                                    completedAlpha = 155;
                                }
                                holder1.titleView.setPaintFlags(holder1.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                holder1.timeView.setTextColor(completedColor);
                                holder1.alarmIcon.setColorFilter(completedColor);
                                holder1.notifIcon.setColorFilter(completedColor);
                                holder1.noteIcon.setColorFilter(completedColor);

                                holder1.titleView.setTextColor(completedTextColor);
                                holder1.bodyView.setTextColor(completedTextColor);
                                holder1.alarmIcon.setImageAlpha(completedAlpha);
                                holder1.notifIcon.setImageAlpha(completedAlpha);
                                holder1.noteIcon.setImageAlpha(completedAlpha);
                                holder1.repeatIcon.setImageAlpha(completedAlpha);
                                holder1.photoView.setImageAlpha(completedAlpha);
                                holder1.deleteButton.setImageAlpha(completedAlpha);
                                holder1.modifyButton.setImageAlpha(completedAlpha);
                                holder1.repeatView.setTextColor(completedTextColor);
                                holder1.mainLayout.setBackgroundColor(activeBackgroundColor);
                                holder1.activateSwitch.setContentDescription(alarmOnDescription);
                            }
                        }catch (Throwable t){

                        }

                        holder1.activateSwitch.setIconEnabled(state == 0, false);
                    }catch (Exception e){
                        holder1.activateSwitch.setIconEnabled(false, false);
                    }
                    // Priority 6, the value scheduleTask stores, uses the plain background; other
                    // values index priorityBackgrounds.
                    int priority = (Integer) item.data.get("TaskPriority");
                    if (priority == 6) {
                        holder1.taskCard.setBackgroundResource(checkboxRes);
                    }else{
                        holder1.taskCard.setBackgroundResource(priorityBackgrounds[priority]);
                    }
                    holder1.titleView.setText(item.data.get("task").toString());
                    String taskDesc = item.data.get("taskBodyTxt").toString();
                    holder1.bodyView.setText(taskDesc);
                    if (taskDesc.length() > 0){
                        holder1.bodyView.setVisibility(View.VISIBLE);
                    }else{
                        holder1.bodyView.setVisibility(View.GONE);
                    }
                    // TaskState 1 opens the details section with a short fade; the Fade is built
                    // once and reused.
                    int isExpanded = Integer.parseInt(item.data.get("TaskState").toString());
                    if (isExpanded == 0) {
                        holder1.detailsLayout.setVisibility(View.GONE);
                    } else {
                        if (cardTransition == null) {
                            cardTransition = new Fade(Fade.IN);
                            cardTransition.setStartDelay(100);
                            cardTransition.setDuration(100);
                        }
                        TransitionManager.beginDelayedTransition(holder1.detailsLayout, cardTransition);
                        holder1.detailsLayout.setVisibility(View.VISIBLE);
                    }
                    // taskTime is "H:mm", or for passed and later rows a day name followed by the
                    // time; in 12-hour display the hour is converted below.
                    String time = item.data.get("taskTime").toString();
                    String color = item.data.get("taskDay").toString();
                    if(!is24HourFormat){
                        String day = "";
                        String[] split = time.split(" ");
                        if(split.length > 1) {
                            day = split[0];
                            time = split[1];
                        }
                        // The first two characters are tried as the hour. A one-digit hour such as
                        // "7:05" fails the parse and falls back to one character, leaving ":05" as
                        // the minute part; "17:05" shows as 5:05 PM and "0:30" as 12:30 AM.
                        String hour = time.substring(0, 2);
                        String minute = time.substring(2);
                        int hourInt;
                        try {
                            hourInt = Integer.parseInt(hour);
                        }catch (Exception e){
                            hour = time.substring(0, 1);
                            hourInt = Integer.parseInt(hour);
                            minute = time.substring(1);
                        }
                        String amOrPm = amLabel;
                        if (hourInt == 0) {
                            hour = "12";
                        } else if (hourInt >= 12) {
                            amOrPm = pmLabel;
                            if (hourInt > 12) {
                                hourInt -= 12;
                            }
                            hour = String.valueOf(hourInt);
                        }
                        // A day prefix ends up followed by two spaces, since a space is always
                        // added before the hour.
                        time = (day.length() > 0 ? day + " " : day) + " " + String.format(Locale.US, "%d", Integer.parseInt(hour)) + minute + " " + amOrPm;
                    }
                    // The date label and time are joined with three spaces; today and tomorrow
                    // rows have an empty date label.
                    color = (color.length() > 0 ? color + "   " : color) + time;
                    holder1.timeView.setText(color);
                    holder1.timeView.setSelected(true);
                    String repeatMode = "";
                    try {
                        repeatMode = item.data.get("taskRepeat").toString();
                    }catch (Exception ignore){

                    }

                    holder1.repeatView.setText(repeatMode);
                    if (repeatMode.length() == 0) {
                        holder1.repeatIcon.setVisibility(View.GONE);
                    } else {
                        holder1.repeatIcon.setVisibility(View.VISIBLE);
                    }
                    // Passed rows hide the activation switch.
                    if(item.position == 0){
                        holder1.activateSwitch.setVisibility(View.GONE);
                    }else{
                        holder1.activateSwitch.setVisibility(View.VISIBLE);
                    }

                    // AlarmOrNotif picks the icon: 0 notification, 1 alarm, anything else a note,
                    // whose time line shows the body text instead.
                    try {
                        int type = Integer.parseInt(item.data.get("AlarmOrNotif").toString());
                        switch (type) {
                            case 0:
                                holder1.alarmIcon.setVisibility(View.GONE);
                                holder1.noteIcon.setVisibility(View.GONE);
                                holder1.notifIcon.setVisibility(View.VISIBLE);
                                holder1.timeView.setVisibility(View.VISIBLE);
                                holder1.repeatView.setVisibility(View.VISIBLE);
                                break;
                            case 1:
                                holder1.notifIcon.setVisibility(View.GONE);
                                holder1.noteIcon.setVisibility(View.GONE);
                                holder1.alarmIcon.setVisibility(View.VISIBLE);
                                holder1.repeatView.setVisibility(View.VISIBLE);
                                break;
                            default:
                                holder1.alarmIcon.setVisibility(View.GONE);
                                holder1.notifIcon.setVisibility(View.GONE);
                                holder1.repeatIcon.setVisibility(View.GONE);
                                holder1.repeatView.setVisibility(View.INVISIBLE);
                                holder1.noteIcon.setVisibility(View.VISIBLE);
                                holder1.timeView.setText(taskDesc);
                                break;
                        }
                    }catch (Exception e){

                    }

                    // Search 1 with an active query of more than one character collapses the card
                    // to zero height; otherwise the card keeps its normal size.
                    try {
                        int search = (Integer) item.data.get("Search");
                        if (search == 1) {
                            if (searchView.getQuery().toString().length() > 1) {
                                holder1.taskCard.setLayoutParams(expandedParams);
                            } else {
                                holder1.taskCard.setLayoutParams(cardLayoutParams);
                            }
                        } else {
                            holder1.taskCard.setLayoutParams(cardLayoutParams);
                        }
                    }catch (Exception e){

                    }
                }
            }
        }
    /**
     * Holds one card's views and styles them once from the fonts, sizes and colours prepared in
     * onCreateView; the click handlers resolve the card's current row at click time.
     */
    private class TaskViewHolder extends RecyclerView.ViewHolder {
            final CardView taskCard;
            final LinearLayout mainLayout;
            final ImageView photoView;
            final LinearLayout detailsLayout;
            final ImageView alarmIcon, notifIcon, noteIcon;
            final ImageView deleteButton, modifyButton;
            final SwitchIconView activateSwitch;
            final ImageView repeatIcon;
            final TextView titleView, bodyView, timeView, repeatView;
            final CheckBox checkBox;


            @SuppressLint("NewApi")
            TaskViewHolder(View itemView) {
                super(itemView);

                taskCard = itemView.findViewById(R.id.TaskCardView);
                mainLayout = itemView.findViewById(R.id.TaskLayMain);
                photoView = itemView.findViewById(R.id.photo);
                detailsLayout = itemView.findViewById(R.id.Taskdetails);

                alarmIcon = itemView.findViewById(R.id.TaskAlarmIcon);
                notifIcon = itemView.findViewById(R.id.TaskNotifIcon);
                noteIcon = itemView.findViewById(R.id.TaskNoteIcon);

                deleteButton = itemView.findViewById(R.id.btnTaskDel);
                modifyButton = itemView.findViewById(R.id.btnTaskModify);
                activateSwitch = itemView.findViewById(R.id.TaskActivate);
                repeatIcon = itemView.findViewById(R.id.RepeatIcon);

                titleView = itemView.findViewById(R.id.Task);
                bodyView = itemView.findViewById(R.id.TaskBody);
                timeView = itemView.findViewById(R.id.TaskTime);
                repeatView = itemView.findViewById(R.id.TaskRepeat);

                checkBox = itemView.findViewById(R.id.TaskCheckBox);

                titleView.setTypeface(textTypeface);
                bodyView.setTypeface(textTypeface);
                timeView.setTypeface(labelFont);
                repeatView.setTypeface(textTypeface);

                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimAlpha);
                bodyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodySize);
                timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeSmall);
                repeatView.setTextSize(TypedValue.COMPLEX_UNIT_PX, repeatSize);


                // TextColor indexes 1 and 3 add a 1-pixel shadow in the title colour; any index
                // above 0 also tints the icons and, on Lollipop and later, the check box.
                if (shadowMode == 1 || shadowMode == 3) {
                    titleView.setShadowLayer(1, accentColor, 0, 0);
                    bodyView.setShadowLayer(1, accentColor, 0, 0);
                    timeView.setShadowLayer(1, accentColor, 0, 0);
                    repeatView.setShadowLayer(1, accentColor, 0, 0);
                }
                if (shadowMode > 0) {
                    try {
                        photoView.setColorFilter(iconColor);
                        deleteButton.setColorFilter(iconColor);
                        modifyButton.setColorFilter(iconColor);
                        if (compactMode) {
                            if (colorStateList == null) {
                                colorStateList = ThemeUtils.createCheckedColorStateList(iconColor, iconColor);
                            }
                            checkBox.setButtonTintList(colorStateList);
                        }
                    } catch (Exception ignored) {
                    }
                }
                final int iconTint = iconColor;
                alarmIcon.setColorFilter(iconTint);
                notifIcon.setColorFilter(iconTint);
                noteIcon.setColorFilter(iconTint);
                repeatIcon.setColorFilter(accentColor);

                modifyButton.setOnClickListener(v -> onModifyClick(v));
                photoView.setOnClickListener(v -> onPhotoClick(v));
                activateSwitch.setOnClickListener(v -> onActivateClick(v));
                deleteButton.setOnClickListener(v -> onDeleteClick(v));

                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onCheckChanged(buttonView, isChecked));
            }

            /**
             * Falls back to the layout position while the adapter position is unknown, as during a
             * pending update.
             */
            private int getItemPosition() {
                final int itemAdapterPosition = getAdapterPosition();

                return itemAdapterPosition == RecyclerView.NO_POSITION
                        ? getLayoutPosition()
                        : itemAdapterPosition;
            }

            /**
             * Opens the editor for this card. The transition mode is -1 (none) when the TaskState
             * number cannot be read, 0 (title only) when it is 0 or the body is empty, and 1
             * (title and body) otherwise. The button is disabled for one second so a double tap
             * cannot open two editors.
             */
            private void onModifyClick(View v) {
                int res = -1;
                int position = getItemPosition();
                if (position != RecyclerView.NO_POSITION && items != null && position < items.size()) {
                    TaskItem task = items.get(position);
                    int itemIndex = task.position;
                    int taskPos = findTaskPosition(task.groupIndex);
                    if (taskPos > -1) {
                        try {
                            //noinspection ConstantConditions
                            res = (int) task.data.get(PHOTO);
                            //noinspection ConstantConditions
                            if (task.data.get("taskBodyTxt").toString().isEmpty()) {
                                res = 0;
                            }
                        } catch (Exception ignored) {
                        }
                        modifyButton.setEnabled(false);
                        openTaskEditor(taskPos, position, itemIndex, res);
                        modifyButton.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                modifyButton.setEnabled(true);
                            }
                        }, 1000);
                    }
                }
            }

            /**
             * Tapping the icon toggles the card's details through TaskState.
             */
            private void onPhotoClick(View v) {
                int position = getItemPosition();
                if (position != RecyclerView.NO_POSITION && items != null && position < items.size()) {
                    TaskItem task = items.get(position);
                    int itemIndex = task.position;
                    int taskPos = findTaskPosition(task.groupIndex);
                    if (taskPos > -1) {
                        getAppSettings().toggleTaskState(taskPos, position, itemIndex, items);
                    }
                }
            }

            /**
             * Tapping the switch animates it, then refreshTaskAt flips the task between active and
             * inactive and reschedules or cancels its reminder. Unless the SoundMute preference is
             * on, the activity's maybeShowInterstitial is called afterwards.
             */
            private void onActivateClick(View v) {
                int position = getItemPosition();
                if (position != RecyclerView.NO_POSITION && items != null && position < items.size()) {
                    TaskItem task = items.get(position);
                    int itemIndex = task.position;
                    int taskPos = findTaskPosition(task.groupIndex);
                    if (taskPos > -1) {
                        try {
                            activateSwitch.switchState(true);
                            getAppSettings().refreshTaskAt(taskPos, position, itemIndex, items);
                        } catch (Exception ignored) {
                        }
                    }
                    if (!PreferenceStore.getBoolean2(context, "SoundMute", false)) {
                        try {
                           ((MainActivity) requireActivity()).maybeShowInterstitial(context, 0);

                        } catch (Exception ignored) {
                        }
                    }
                }
            }

            /**
             * Deletes this card with undo; the date group comes from TaskItem.position.
             */
            private void onDeleteClick(View v) {
                int position = getItemPosition();
                if (position != RecyclerView.NO_POSITION && items != null && position < items.size()) {
                    TaskItem task = items.get(position);
                    int itemIndex = task.position;
                    int taskPos = findTaskPosition(task.groupIndex);
                    if (taskPos > -1) {
                        deleteTask(context, taskPos, position, itemIndex, items);
                    }
                }
            }

            /**
             * Keeps checkedStates and checkedCount in step with the check boxes, and shows or
             * hides the delete and select-all pair when a selection starts or ends, unless the
             * menu preference already keeps all buttons out.
             */
            private void onCheckChanged(CompoundButton buttonView, boolean isChecked) {
                int position = getItemPosition();
                if (position != RecyclerView.NO_POSITION && items != null && position < items.size()) {
                    TaskItem task = items.get(position);
                    int taskPos = findTaskPosition(task.groupIndex);
                    if (taskPos != -1 && checkedStates != null && taskPos < checkedStates.size()) {
                        checkedStates.set(taskPos, isChecked);

                        fabButtonsShown = PreferenceStore.getBoolean2(context, "TaskFabButtonsShow", false);
                        int checkedTotal = 0;
                        for (Boolean state : checkedStates) {
                            if (state) {
                                checkedTotal++;
                            }
                        }
                        // 1: the first task got checked, 2: the last checked task got unchecked
                        int action = 0;
                        if (checkedTotal > checkedCount && checkedCount == 0) {
                            action = 1;
                        }
                        if (checkedTotal < checkedCount && checkedCount == 1) {
                            action = 2;
                        }
                        // On the very first change, a check while others are already counted also
                        // shows the pair if the delete button still sits at margin 0, where
                        // animateFabs leaves it.
                        if (firstCheck) {
                            if (isChecked && checkedCount > 0) {
                                try {
                                    if (((FrameLayout.LayoutParams) deleteTaskButton.getLayoutParams()).rightMargin == 0) {
                                        action = 1;
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                            firstCheck = false;
                        }
                        checkedCount = checkedTotal;

                        if (action == 1 && !fabButtonsShown) {
                            // Skipped while the select-all button is already on screen, so
                            // repeated checks do not restart the animation.
                            if (fabAlarm != null && !fabAlarm.isShown()) {
                                fabVisible = false;
                                showFabButtons();
                                animateFabMenu(deleteTaskButton, fabVoice, fabAlarm, fabAdd, 1);
                            }
                        } else if (action == 2 && !fabButtonsShown) {
                            fabVisible = true;
                            animateFabs(deleteTaskButton, fabVoice, fabAlarm, fabAdd, 1);
                        }
                    }
                }
            }

        }

        /**
         * Header row views, styled once with the title colour, font and size; task is set on each
         * bind, and toggleGroup uses it to find the header's current position.
         */
        private class HeaderViewHolder extends RecyclerView.ViewHolder {

            final LinearLayout headerLayout;
            final ImageView detailsImage;
            final TextView headerTitle;
            final TextView numberView;
            TaskItem task;

            HeaderViewHolder(View itemView) {
                super(itemView);
                headerLayout = itemView.findViewById(R.id.HeaderLayout);
                detailsImage = itemView.findViewById(R.id.TaskDetailsImg);
                headerTitle = itemView.findViewById(R.id.TaskHeaderTitle);
                numberView = itemView.findViewById(R.id.TaskNumber);

                headerTitle.setTextColor(accentColor);
                detailsImage.setColorFilter(accentColor);
                numberView.setTextColor(accentColor);

                headerTitle.setTypeface(labelFont);
                numberView.setTypeface(labelFont);

                headerTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerSize);
                numberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerSize);

            }
        }
    }

    /**
     * Same behaviour as ClearOnLongClickListener: clears the text only while the box is checked
     * and leaves the long press unconsumed.
     */
    private static class ClearTextLongClickListener implements View.OnLongClickListener {

        private final CheckBox checkBox;
        private final EditText editText;

        ClearTextLongClickListener(CheckBox checkBox, EditText editText) {
            this.checkBox = checkBox;
            this.editText = editText;
        }

        @Override
        public boolean onLongClick(View view) {
            if (checkBox.isChecked()) {
                editText.setText("");
            }
            return false;
        }

    }

    /**
     * Hides the floating buttons on a downward scroll and shows them on an upward one; the isShown
     * test on the first button makes each direction act once until it reverses. With the menu
     * preference on all four extras move, otherwise only the first and fourth (select-all and
     * delete) and only while a selection has them out; the last button, add, always follows.
     */
    private class FabScrollListener extends RecyclerView.OnScrollListener {
        final Context context;
        boolean fabsPrefOn;
        final FloatingActionButton primaryFab, secondaryFab, tertiaryFab, quaternaryFab, extraFab;

        FabScrollListener(Context context, FloatingActionButton primaryFab, FloatingActionButton secondaryFab,
                          FloatingActionButton tertiaryFab, FloatingActionButton quaternaryFab,
                          FloatingActionButton extraFab) {
            this.context = context;
            this.primaryFab = primaryFab;
            this.secondaryFab = secondaryFab;
            this.tertiaryFab = tertiaryFab;
            this.quaternaryFab = quaternaryFab;
            this.extraFab = extraFab;
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            if (dy > 0 && primaryFab.isShown()) {
                // The preference is reread on each change so a toggle made in the meantime
                // applies.
                if (fabsPrefOn = PreferenceStore.getBoolean2(context, "TaskFabButtonsShow", false)) {
                    primaryFab.hide();
                    secondaryFab.hide();
                    tertiaryFab.hide();
                    quaternaryFab.hide();
                } else if (!fabVisible) {
                    primaryFab.hide();
                    quaternaryFab.hide();
                }
                extraFab.hide();

            } else if (dy < 0 && !primaryFab.isShown()) {
                if (fabsPrefOn = PreferenceStore.getBoolean2(context, "TaskFabButtonsShow", false)) {
                    primaryFab.show();
                    secondaryFab.show();
                    tertiaryFab.show();
                    quaternaryFab.show();
                } else if (!fabVisible) {
                    primaryFab.show();
                    quaternaryFab.show();
                }
                extraFab.show();
            }
        }
    }


    /**
     * Flips a task between active (TaskStrike 0) and inactive and keeps its reminder in step.
     * Deactivating cancels every pending intent and clears a pending snooze; activating cancels,
     * rebuilds the broadcast from the stored row and schedules it, moving a past repeating time
     * forward to its next occurrence. The new state goes into the card's map, the table and the
     * group list, then the card is rebound. taskIndex is the global row index, removeIndex the
     * adapter position and kind the date group.
     */
    private void refreshTaskAt(int taskIndex, int removeIndex, int kind, List<TaskItem> taskItems) {
        if(taskItems != null && removeIndex < taskItems.size() && removeIndex != -1 && taskIndex != -1){
            AlarmDatabaseHelper dbHelper = new AlarmDatabaseHelper(context);
            String[] nomsColonnes = {"Tid", "TaskTitle", "TaskBody", "TaskState", "DateYear", "DateMonth", "DateDay", "DateHour", "DateMinute", "InTimeHour", "InTimeMinute", "DateDayOfWeek", "TaskRepeat", "RepeatNumber", "TaskStrike", "AlarmOrNotif", "Repeating", "TaskSoundCheck", "TaskVibrateCheck", "TaskRingPath", "TaskRingType", "TaskPriority","TaskSnoozeTimeMillis"};

            Cursor cursor = null;
            try {
                cursor = dbHelper.getWritableDatabase().query("Taches", nomsColonnes, null, null, null,
                        null, "DateYear ASC, 0+DateMonth ASC, 0+DateDay ASC, 0+DateHour ASC, 0+DateMinute ASC, TaskTitle COLLATE NOCASE ASC", null);
            }catch(Exception ignored){
                try {
                    cursor = dbHelper.getWritableDatabase().query("Taches", nomsColonnes, null, null, null,
                            null, "DateYear ASC, 0+DateMonth ASC, 0+DateDay ASC, 0+DateHour ASC, 0+DateMinute ASC", null);
                }catch(Exception ignored2){}
            }

            try{
                if (cursor != null && cursor.getCount() > 0) {
                    // taskIndex comes from findTaskPosition in this same sort order.
                    cursor.moveToPosition(taskIndex);
                    String taskID = cursor.getString(0);
                    String taskTitle = cursor.getString(1);
                    String taskBody = cursor.getString(2);
                    int taskStrike = cursor.getInt(14);
                    String alarmOrNotification = cursor.getString(15);
                    int taskPriority = cursor.getInt(21);
                    long snoozeMillis = cursor.getLong(22);
                    int typeAlert = Integer.parseInt(alarmOrNotification);
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    int strike;
                    if (taskStrike == 0) {//means it will be deactivated,cancel the alarm
                        cancelReminder(notificationManager, alarmManager, typeAlert, Integer.parseInt(taskID));
                        clearSnooze(dbHelper, Integer.parseInt(taskID), SystemClock.uptimeMillis(), snoozeMillis);
                        strike = 1;
                    } else {//means it will be activated,set the alarm
                        cancelReminder(notificationManager, alarmManager, typeAlert, Integer.parseInt(taskID));

                        int minutes, unixTime;
                        String taskRepeating = cursor.getString(16);
                        String soundCheckCase = cursor.getString(17);
                        String vibrateCheckCase = cursor.getString(18);
                        // Repeating holds "type" or "type count", e.g. "2 3" for every 3 hours;
                        // without a count the count is 1.
                        String[] courant = taskRepeating.split(" ");
                        String fff = String.valueOf(courant[0]);
                        String ffff = String.valueOf(1);
                        if (courant.length == 2) ffff = courant[1];
                        minutes = Integer.parseInt(fff);
                        unixTime = Integer.parseInt(ffff);
                        String taskRingtonePath = cursor.getString(19);
                        String taskRingName = cursor.getString(20);

                        String taskYear = cursor.getString(4);
                        String taskMonth = cursor.getString(5);
                        String taskDay = cursor.getString(6);
                        String taskHour = cursor.getString(7);
                        String taskMinute = cursor.getString(8);
                        // DateMonth is "number-name"; only the 0-based number is used for the
                        // calendar.
                        String[] MM = taskMonth.split("-");
                        String taskMonthNum = MM[0];
                        int Month = Integer.parseInt(taskMonthNum);

                        long repeat_seconds;
                        int newRepeat;
                        Intent notifIntent = new Intent(context, TasksNotificationsReceiver.class);
                        if (typeAlert == 1) {
                            notifIntent = new Intent(context, TasksAlarmsReceiver.class);
                            notifIntent.putExtra("TaskRingtone", taskRingtonePath);
                            notifIntent.putExtra("TaskRingType", taskRingName);
                        }
                        boolean B2 = true;
                        if (taskRingtonePath == null) {
                            B2 = false;
                        }

                        Calendar cal = Calendar.getInstance();
                        final int millis = cal.get(Calendar.MILLISECOND);

                        cal.set(Calendar.YEAR, Integer.parseInt(taskYear));
                        cal.set(Calendar.MONTH, Month);

                        cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(taskDay));
                        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(taskHour));
                        cal.set(Calendar.MINUTE, Integer.parseInt(taskMinute));
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, millis);

                        // Same interval table as scheduleTask, in seconds: "2 3" gives 10,800; 0
                        // or an unknown type means no repeat.
                        switch (minutes) {
                            case 0: {
                                repeat_seconds = 0;
                                break;
                            }
                            case 1: {
                                repeat_seconds = 60 * unixTime;
                                break;
                            }
                            case 2: {
                                repeat_seconds = 60 * unixTime * 60;
                                break;
                            }
                            case 3:
                            case 4:
                            case 5: {
                                repeat_seconds = 60 * 60 * 24 * unixTime;
                                break;
                            }
                            case 6: {
                                repeat_seconds = 60 * 60 * 24 * 7;
                                break;
                            }
                            case 7: {
                                repeat_seconds = 60 * 60 * 24 * 30 * unixTime;
                                break;
                            }
                            case 8: {
                                repeat_seconds = 60 * 60 * 24 * 365 * unixTime;
                                break;
                            }
                            default:
                                repeat_seconds = 0;
                        }

                        newRepeat = 10;
                        int taskIDN = -Integer.parseInt(taskID);

                        notifIntent.putExtra("TaskID", taskIDN);
                        if (!B2) {
                            notifIntent.putExtra("RingState", 0);
                        } else {
                            notifIntent.putExtra("RingState", 1);
                        }

                        notifIntent.putExtra("TaskTitle", taskTitle);
                        notifIntent.putExtra("TaskBody", taskBody);
                        notifIntent.putExtra("Repeat", minutes);
                        notifIntent.putExtra("AlarmOrNotif", typeAlert);
                        int soundValue = Integer.parseInt(soundCheckCase);
                        notifIntent.putExtra("SoundCheckCase", soundValue);
                        int vibrateValue = Integer.parseInt(vibrateCheckCase);
                        notifIntent.putExtra("VibrateCheckCase", vibrateValue);
                        notifIntent.putExtra("RepeatSeconds", repeat_seconds);
                        notifIntent.putExtra("FirstTime", 1);
                        notifIntent.putExtra("TaskPriority", taskPriority);
                        int hour = Integer.parseInt(taskHour);
                        int minute = Integer.parseInt(taskMinute);
                        notifIntent.putExtra("TaskHourNum", hour);
                        notifIntent.putExtra("TaskMinuteNum", minute);
                        notifIntent.putExtra("TaskNewRepeat", newRepeat);

                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), taskIDN, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        long scheduledTime = cal.getTimeInMillis();
                        long now = System.currentTimeMillis();
                        // move a past repeating task forward to its next occurrence
                        if (minutes != 0 && repeat_seconds > 0 && scheduledTime < now) {
                            long difference = now - scheduledTime;
                            long step = repeat_seconds * 1000L;
                            int steps = elapsedIntervals(difference, step) + 1;
                            if (difference % step == 0) {
                                steps -= 1;
                            }
                            scheduledTime += step * steps;
                        }
                        // scheduleAlarm gets the positive Tid for its show intent; the broadcast
                        // itself keeps request code -Tid.
                        scheduleAlarm(alarmManager, scheduledTime, pendingIntent, Integer.parseInt(taskID));
                        strike = 0;
                    }
                    Map<String, Object> triggeredAlarms = new HashMap<>();

                    //fetch the map using the main position
                    triggeredAlarms = taskItems.get(removeIndex).data;

                    //change the status
                    triggeredAlarms.put("TaskActivate", strike);
                    // The same map object just changed; it is stored back into the group list
                    // below.
                    HashMap<String, Object> myTasksLists = taskItems.get(removeIndex).data;

                    //save the new state in the database
                    final String STATE = "Tid" + "=?";
                    ContentValues dataToTransfer = new ContentValues();
                    dataToTransfer.put("TaskStrike", strike);
                    dbHelper.getWritableDatabase().update("Taches", dataToTransfer, STATE, new String[]{taskID});

                    //re-put that map in the list
                    if(taskIndex > -1) {
                        // Each case subtracts earlier group sizes from the global index; an index
                        // out of range appends instead of replacing.
                        switch (kind) {
                            case 0:
                                if (taskIndex < passedTasks.size()) {
                                    passedTasks.set(taskIndex, myTasksLists);
                                } else {
                                    passedTasks.add(myTasksLists);
                                }
                                break;
                            case 1:
                                taskIndex -= passedTasks.size();
                                if (taskIndex >= 0 && taskIndex < todayTasks.size()) {
                                    todayTasks.set(taskIndex, myTasksLists);
                                } else {
                                    todayTasks.add(myTasksLists);
                                }
                                break;
                            case 2:
                                taskIndex = taskIndex - passedTasks.size() - todayTasks.size();
                                if (taskIndex >= 0 && taskIndex < tomorrowTasks.size()) {
                                    tomorrowTasks.set(taskIndex, myTasksLists);
                                } else {
                                    tomorrowTasks.add(myTasksLists);
                                }
                                break;
                            case 3:
                                taskIndex = taskIndex - passedTasks.size() - todayTasks.size() - tomorrowTasks.size();
                                if (taskIndex >= 0 && taskIndex < weekTasks.size()) {
                                    weekTasks.set(taskIndex, myTasksLists);
                                } else {
                                    weekTasks.add(myTasksLists);
                                }
                                break;
                            case 4:
                                taskIndex = taskIndex - passedTasks.size() - todayTasks.size() - tomorrowTasks.size() - weekTasks.size();
                                if (taskIndex >= 0 && taskIndex < laterTasks.size()) {
                                    laterTasks.set(taskIndex, myTasksLists);
                                } else {
                                    laterTasks.add(myTasksLists);
                                }
                                break;
                        }
                        adapter.notifyItemChanged(removeIndex);
                    }
                }
            }finally {
                dbHelper.close();
                if (cursor != null) {
                    cursor.close();
                }
                MainActivity.AppState.pendingFlag = 1;
                checkAutoBackup(context);
            }
        }
    }

    /**
     * Number of whole steps in difference, truncated: 25 minutes over 10-minute steps gives 2. A
     * zero step gives 0 rather than dividing by zero.
     */
    private int elapsedIntervals(long difference, long step) {
        if (step == 0L) return 0;
        long steps = difference / step;
        return (int) steps;
    }

    /**
     * Asks for confirmation before a bulk delete: when any task is checked, a Snackbar's Delete
     * action schedules loadTasks(Context), which deletes all checked tasks. With nothing checked
     * the button does nothing.
     */
    private void onDeleteClicked(View v) {
        if (checkedStates == null) return;
        for (Boolean checked : checkedStates) {
            if (checked) {
                deleteFlag = 1;
                break;
            }
        }
        if (deleteFlag == 1) {
            deleteFlag = 0;
            String title = getString(R.string.DelTaskTitle);
            Snackbar snackbar = Snackbar.make(recyclerView, title, Snackbar.LENGTH_LONG).setDuration(3000).setActionTextColor(Color.parseColor("#D32F2F"));
            snackbar.setAction(deleteText, v12 -> onDelayedReloadClick(v12));
            snackbar.show();
        }
    }

    /**
     * Gates check box tinting, since setButtonTintList needs API 21.
     */
    private boolean isLollipopOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }


    /**
     * Returns the row index of the task with Tid fruitId in the shared sort order, which is also
     * its index into checkedStates and into the concatenated group lists. When no row matches, 0
     * is returned.
     */
    private int findTaskPosition(int fruitId) {
        int resultId = 0;
        int pos = 0;
        int position = 0;
        AlarmDatabaseHelper dbHelper = new AlarmDatabaseHelper(context);
        String[] nomsColonnes = {"Tid", "TaskTitle", "DateYear", "DateMonth", "DateDay", "DateHour", "DateMinute"};
        Cursor cursor = null;
        try {
            cursor = dbHelper.getWritableDatabase().query("Taches", nomsColonnes, null, null, null,
                    null, "DateYear ASC, 0+DateMonth ASC, 0+DateDay ASC, 0+DateHour ASC, 0+DateMinute ASC, TaskTitle COLLATE NOCASE ASC", null);
        }catch(Exception ignored){
            try {
                cursor = dbHelper.getWritableDatabase().query("Taches", nomsColonnes, null, null, null,
                        null, "DateYear ASC, 0+DateMonth ASC, 0+DateDay ASC, 0+DateHour ASC, 0+DateMinute ASC", null);
            }catch(Exception ignored2){}
        }
        try {
            if (cursor != null) {
                int count = cursor.getCount();
                while (pos < count) {
                    cursor.moveToPosition(pos);
                    resultId = cursor.getInt(0);
                    if (resultId == fruitId) {
                        position = pos;
                        break;
                    }
                    pos++;
                }
                // The cursor is closed here only when it exists; the helper is closed in finally
                // either way.
                cursor.close();
            }
        } finally {
            dbHelper.close();
        }
        return position;
    }

    /**
     * Reads every editable column of the row at cursorPosition and starts AddTaskActivity with
     * them as extras, plus the card's adapter position and date group. transitionMode -1 starts it
     * plainly, 0 animates the title into the editor, and 1 the title and body. If the card's
     * holder is not on screen the transition is dropped and the activity starts plainly; an
     * out-of-range position starts nothing.
     */
    private void openTaskEditor(int cursorPosition, int recyclerPosition, int kind, int transitionMode) {
        AlarmDatabaseHelper dbHelper = new AlarmDatabaseHelper(context);
        String[] columnNames = {"Tid","TaskTitle","TaskBody","TaskState","DateYear","DateMonth","DateDay","DateHour","DateMinute","InTimeHour","InTimeMinute","DateDayOfWeek","AlarmOrNotif","InTimeOrDate","TaskSoundCheck","TaskVibrateCheck","Repeating","RepeatNumber","RepeatNumbPosition","TaskRingPath","TaskRingName","TaskRingType","TaskPriority"};
        Cursor cursor = null;
        try {
            cursor = dbHelper.getWritableDatabase().query("Taches", columnNames, null, null, null,
                    null, "DateYear ASC, 0+DateMonth ASC, 0+DateDay ASC, 0+DateHour ASC, 0+DateMinute ASC, TaskTitle COLLATE NOCASE ASC", null);
        }catch(Exception ignored){
            try {
                cursor = dbHelper.getWritableDatabase().query("Taches", columnNames, null, null, null,
                        null, "DateYear ASC, 0+DateMonth ASC, 0+DateDay ASC, 0+DateHour ASC, 0+DateMinute ASC", null);
            }catch(Exception ignored2){}
        }
        String taskDayOfWeekStr;
        try{
            if (cursor != null && cursor.getCount() > 0 && cursorPosition < cursor.getCount()) {
                cursor.moveToPosition(cursorPosition);
                int taskId = cursor.getInt(0);
                String taskTitle = cursor.getString(1);
                String taskBody = cursor.getString(2);
                String taskState = cursor.getString(3);
                String taskYear = cursor.getString(4);
                String taskMonth = cursor.getString(5);
                String taskDay = cursor.getString(6);
                String taskHour = cursor.getString(7);
                String taskMinute = cursor.getString(8);
                String taskInHour = cursor.getString(9);
                String taskInMinute = cursor.getString(10);
                taskDayOfWeekStr = cursor.getString(11);
                String taskAlarmOrNotif = cursor.getString(12);
                String taskInTimeOrDate = cursor.getString(13);
                String taskSoundCheck = cursor.getString(14);
                int soundCheck = Integer.parseInt(taskSoundCheck);
                String taskVibrateCheck = cursor.getString(15);
                int vibrateCheck = Integer.parseInt(taskVibrateCheck);
                String taskRepeating = cursor.getString(16);
                // Only the repeat type before the space is passed on.
                taskRepeating = taskRepeating.split(" ")[0];
                int repeating = Integer.parseInt(taskRepeating);
                String repeatNumbPosition = cursor.getString(18);
                int RepeatNumbPosition = Integer.parseInt(repeatNumbPosition);
                String taskRingtonePath = cursor.getString(19);
                String taskRingtoneName = cursor.getString(20);
                String taskRingType = cursor.getString(21);
                int taskRingtoneType = Integer.parseInt(taskRingType);
                int taskPriorityInt = cursor.getInt(22);
                Intent AddIntent = new Intent(context, AddTaskActivity.class);
                AddIntent.putExtra("TaskId", taskId);
                AddIntent.putExtra("TaskTitle", taskTitle);
                AddIntent.putExtra("TaskBody", taskBody);
                AddIntent.putExtra("TaskState", taskState);
                AddIntent.putExtra("TaskYear", taskYear);
                AddIntent.putExtra("TaskMonth", taskMonth);
                AddIntent.putExtra("TaskDay", taskDay);
                AddIntent.putExtra("TaskDayOfWeekStr", taskDayOfWeekStr);
                AddIntent.putExtra("TaskHour", taskHour);
                AddIntent.putExtra("TaskMinute", taskMinute);
                AddIntent.putExtra("TaskInHour", taskInHour);
                AddIntent.putExtra("TaskInMinute", taskInMinute);
                int alarmOrNotifInt = Integer.parseInt(taskAlarmOrNotif);
                AddIntent.putExtra("NotifOrAlarm", alarmOrNotifInt);
                AddIntent.putExtra("TaskRingType", taskRingtoneType);
                AddIntent.putExtra("TaskRingPath", taskRingtonePath);
                AddIntent.putExtra("TaskRingName", taskRingtoneName);
                AddIntent.putExtra("Repeating", repeating);
                AddIntent.putExtra("RepeatNumbPosition", RepeatNumbPosition);
                AddIntent.putExtra("TaskSoundCheck", soundCheck);
                AddIntent.putExtra("TaskVibrateCheck", vibrateCheck);
                int InTimeOrDate = Integer.parseInt(taskInTimeOrDate);
                AddIntent.putExtra("InTimeOrDate", InTimeOrDate);
                AddIntent.putExtra("TaskPriority", taskPriorityInt);

                AddIntent.putExtra("FirstPosition", recyclerPosition);
                AddIntent.putExtra("MyTaskKind", kind);
                if(transitionMode > -1) {
                    try {
                        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(recyclerPosition);
                        Objects.requireNonNull(holder);
                        View layout = holder.itemView;

                        TextView Task_View = (TextView) layout.findViewById(R.id.Task);
                        TextView TaskBody = (TextView) layout.findViewById(R.id.TaskBody);

                        ActivityOptionsCompat options = transitionMode == 0
                                ? ActivityOptionsCompat.makeSceneTransitionAnimation(activity, Pair.create(Task_View, "task:TaskTitle"))
                                : ActivityOptionsCompat.makeSceneTransitionAnimation(activity, Pair.create(Task_View, "task:TaskTitle"), Pair.create(TaskBody, "task:TaskBody"));
                        // start the new activity
                        startActivity(AddIntent, options.toBundle());
                    }catch(Exception ignored){
                        startActivity(AddIntent);
                    }
                } else {
                    startActivity(AddIntent);
                }
            }
        }
        finally {
            dbHelper.close();
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Shows the dialog for a spoken task: the recognised title, the time display filled through
     * onTimeSet, time texts that open a picker when tapped, a microphone for another try, help,
     * and a button that appends the title to the note. The hour, minute and AM/PM views become the
     * fields the pickers write to, so they belong to the latest dialog.
     */
    private void showSpeakDialog(int hour, int minute, int taskId, String title) {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.speak_task_dialog, null);
        EditText titleInput = dialogView.findViewById(R.id.SpeakTaskTitle);
        EditText noteInput = dialogView.findViewById(R.id.SpeakTaskNote);
        TextView dateText = dialogView.findViewById(R.id.SpeakTaskDate);
        hourText = dialogView.findViewById(R.id.SpeakTaskHour);
        minuteText = dialogView.findViewById(R.id.SpeakTaskMinute);
        amPmText = dialogView.findViewById(R.id.SpeakTaskAmPm);
        resultsList = dialogView.findViewById(R.id.SpeakTaskResults);
        titleInput.setText(title);
        onTimeSet(null, hour, minute);
        hourText.setOnClickListener(this::onNewTaskClicked);
        minuteText.setOnClickListener(this::onNewTaskClicked);
        dialogView.findViewById(R.id.SpeakTaskMic).setOnClickListener(this::onSpeakClick);
        dialogView.findViewById(R.id.SpeakTaskHelp).setOnClickListener(this::showSpeechHelp);
        dialogView.findViewById(R.id.SpeakTaskCopy).setOnClickListener(new AppendTextClickListener(titleInput, noteInput));
        resultsList.setOnItemClickListener((parent, view, position, id) -> onSpeechResultClick(titleInput, parent, view, position, id));
        AlertDialog taskDialog = new AlertDialog.Builder(activity).setView(dialogView).setTitle(R.string.NewTaskTitle).create();
        dialogView.findViewById(R.id.SpeakTaskSave).setOnClickListener(v -> onSaveTaskClick(titleInput, noteInput, dateText, taskDialog, v));
        taskDialog.show();
    }

    private boolean onEnterKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            readTimeFromInputs();
            return true;
        }
        return false;
    }

    private void onTitleFocusClick(View view) {
        minutesInput.requestFocus();
    }

    private void moveFocusToBody(View view) {
        bodyInput.requestFocus();
    }

    /**
     * Sets monthFirst from the locale name reported by ThemeUtils; only names starting with en_US
     * put the month first.
     */
    private void detectUsLocale() {
        monthFirst = ThemeUtils.getLocaleName().startsWith("en_US");
    }

    // Adds the rows of a collapsed group back; offset counts rows removed above its header.
    private void expandSection(int group, int offset) {
        int[] headers = {adapter.scrollState, adapter.typeTomorrow, adapter.typeUpcoming, adapter.spanCount, adapter.typePast};
        adapter.expandGroup(headers[group] - offset);
    }

    /**
     * Sets a group's expanded flag and stores it under the same keys loadTasks and
     * loadTasks(Context) read, so the collapse state survives a reload.
     */
    private void setShowFilter(int group, boolean show) {
        switch (group) {
            case 0: showPassedTasks = show; PreferenceStore.putBoolean2(context, "ShowTaskPassed", show); break;
            case 1: showTodayTasks = show; PreferenceStore.putBoolean2(context, "ShowTaskToday", show); break;
            case 2: showTomorrowTasks = show; PreferenceStore.putBoolean2(context, "ShowTaskDemain", show); break;
            case 3: showWeekTasks = show; PreferenceStore.putBoolean2(context, "ShowTaskWeek", show); break;
            case 4: showLaterTasks = show; PreferenceStore.putBoolean2(context, "ShowTaskLater", show); break;
        }
    }

    /**
     * Reverses deleteTask: the card goes back at its adapter position, its flag into
     * checkedStates, and its map into its group list at the global index minus the earlier group
     * sizes; then all rows rebind.
     */
    private void undoDelete(Handler handler, List<TaskItem> items, int position, TaskItem item, int index,
                            boolean isChecked, int groupIndex, String value, View view) {
        // The delayed database delete is dropped and the row goes back where it was.
        handler.removeCallbacksAndMessages(null);
        items.add(position, item);
        checkedStates.add(index, isChecked);
        int p = index;
        ArrayList<HashMap<String, Object>> list = passedTasks;
        if (groupIndex > 0) { p -= passedTasks.size(); list = todayTasks; }
        if (groupIndex > 1) { p -= todayTasks.size(); list = tomorrowTasks; }
        if (groupIndex > 2) { p -= tomorrowTasks.size(); list = weekTasks; }
        if (groupIndex > 3) { p -= weekTasks.size(); list = laterTasks; }
        list.add(p, item.data);
        adapter.notifyItemInserted(position);
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
    }

    // Deletes the row with this Tid, if it still exists, and cancels its reminder.
    private void deleteTaskById(Context context, int tid) {
        AlarmDatabaseHelper dbHelper = new AlarmDatabaseHelper(context);
        Cursor cursor = dbHelper.getWritableDatabase().query("Taches", new String[]{"TaskStrike", "AlarmOrNotif"},
                "Tid=?", new String[]{String.valueOf(tid)}, null, null, null, null);
        try {
            // A row that is already gone leaves moveToFirst false, and nothing is deleted or
            // cancelled.
            if (cursor.moveToFirst()) {
                dbHelper.getWritableDatabase().delete("Taches", "Tid=?", new String[]{String.valueOf(tid)});
                // Only an active task (TaskStrike 0) has a reminder to cancel; AlarmOrNotif tells
                // cancelReminder which receiver to target.
                if (cursor.getInt(0) == 0) {
                    cancelReminder((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE),
                            (AlarmManager) context.getSystemService(Context.ALARM_SERVICE), Integer.parseInt(cursor.getString(1)), tid);
                }
            }
        } finally {
            cursor.close();
            dbHelper.close();
        }
        MainActivity.AppState.pendingFlag = 1;
        checkAutoBackup(context);
    }

    // Schedule the task with the most precise alarm API the device offers.
    private void scheduleAlarm(AlarmManager alarmManager, long triggerAtMillis, PendingIntent operation, int taskId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The show intent uses a positive request code, so a negative id is flipped. Tapping
            // the system's alarm-clock entry opens MainActivity with TaskEditID, which onResume
            // turns into the editor.
            int reqCode = taskId < 0 ? -taskId : taskId;
            Intent openIntent = new Intent(context, MainActivity.class);
            openIntent.putExtra("TaskEditID", reqCode);
            openIntent.putExtra("StopWatchOpen", 0);
            openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent showIntent = PendingIntent.getActivity(context, reqCode, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // setAlarmClock fires at the exact time and lets the system show it as the next alarm;
            // older API levels fall back to setExact and then set.
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAtMillis, showIntent), operation);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
        }
    }

    /**
     * Gives all five buttons the title colour as background tint; onCreateView calls it right
     * after finding them.
     */
    private void applyFabTint() {
        fabTint = ColorStateList.valueOf(accentColor);
        fabMain.setBackgroundTintList(fabTint);
        fabAlarm.setBackgroundTintList(fabTint);
        deleteTaskButton.setBackgroundTintList(fabTint);
        fabAdd.setBackgroundTintList(fabTint);
        fabVoice.setBackgroundTintList(fabTint);
    }

    // Landscape shows as many columns as fit across the longer side, portrait across the shorter.
    private void applyDisplayMode() {
        spanCount = lastPosition;
        gridLayoutManager.setSpanCount(spanCount);
    }

    /**
     * Portrait counterpart of applyDisplayMode: the column count for the shorter side.
     */
    private void applyDayMode() {
        spanCount = dayMode;
        gridLayoutManager.setSpanCount(spanCount);
    }

    /**
     * Brings back the add button with whichever extras belong: all four when the menu preference
     * is on, otherwise the delete and select-all pair only while a selection has it out. Returns
     * false only before the fragment has a context.
     */
    boolean showFabButtons() {
        if (context == null) {
            return false;
        }
        if (fabMain != null) {
            fabMain.show();
            fabButtonsShown = PreferenceStore.getBoolean2(context, "TaskFabButtonsShow", false);
            if (fabButtonsShown) {
                deleteTaskButton.show();
                fabAdd.show();
                fabAlarm.show();
                fabVoice.show();
            } else if(!fabVisible){
                deleteTaskButton.show();
                fabAlarm.show();
            }
        }

        return true;
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the throwable leaves as itself; callers write throw
        // sneakyThrow(t) only so the compiler sees a throw, since this method never returns.
        throw (T) thrown;
    }

    /**
     * Shared static state under the names the editor and the receivers use: its fields are
     * AlarmStateHolder's, so every writer reaches the one holder the list reads.
     */
    public static class AlarmState extends AlarmStateHolder {
    }

    /**
     * Static instance of the shared holder; its fields are all static, so this object carries no
     * state of its own.
     */
    static AlarmStateHolder alarmState = new AlarmState();
}
