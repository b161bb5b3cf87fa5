package com.evribex.tasksfreemillenium;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.evribex.tasksfreemillenium.helper.WrapGridLayoutManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class AppSettings extends Fragment {
    private RecyclerView recyclerView;
    private LinearLayout bottomLayout;
    private View rootView;
    private Dialog dialog;
    private SearchView searchView;
    private boolean searchActive;
    static boolean isResumed;

    private FloatingActionButton deleteTaskButton, fabVoice, fabAlarm, fabAdd;

    private static ArrayList<HashMap<String,Object>> passedTasks;
    private static ArrayList<HashMap<String,Object>> todayTasks;
    private static ArrayList<HashMap<String,Object>> tomorrowTasks;
    private static ArrayList<HashMap<String,Object>> weekTasks;
    private static ArrayList<HashMap<String,Object>> laterTasks;

    private boolean showPassedTasks, showTodayTasks, showTomorrowTasks, showWeekTasks, showLaterTasks;

    private WrapGridLayoutManager gridLayoutManager;
    private Context context;
    private Activity activity;
    private TaskAdapter adapter;
    private ArrayList<Boolean> checkedStates;
    private androidx.appcompat.app.b_2 infoDialog;

    private boolean monthFirst = false;
    private float scaleFactor;
    private Animation fab4ShowAnim, fab2ShowAnim, slideAnimation;
    private Drawable iconDrawable;
    private ColorStateList colorStateList;
    private int spanCount;
    private int columnWidth;

    private boolean allSelected = false;
    private boolean fabButtonsShown, fabVisible = true;
    private int checkedCount;
    private int loadingState =  0;


    private void loadTasks(Context context) {

        showPassedTasks = PreferenceStore.getBoolean2(context, "ShowTaskPassed", false);
        showTodayTasks = PreferenceStore.getBoolean2(context, "ShowTaskToday", false);
        showTomorrowTasks = PreferenceStore.getBoolean2(context, "ShowTaskDemain", false);
        showWeekTasks = PreferenceStore.getBoolean2(context, "ShowTaskWeek", false);
        showLaterTasks = PreferenceStore.getBoolean2(context, "ShowTaskLater", false);

        final SQLiteOpenHelper taskHelper1 = new TaskDatabaseHelper(context);
        final String[] COLUMNS_TASKE = {"Tid","TaskTitle", "TaskStrike","AlarmOrNotif", "DateYear",
                "DateMonth", "DateDay", "DateHour", "DateMinute"};
        String ORDER_BY_TASKE;

        // The "0+" prefix makes SQLite compare the month, day, hour and minute columns as numbers,
        // so a stored "10" sorts after "9". Rows then follow date order, with titles compared
        // case-insensitively on ties.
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
                // Row i of this cursor is assumed to be entry i of checkedStates, and both to
                // follow the order of the five task lists. The ORDER BY must therefore stay the
                // same as the one used to build those lists.
                int l = c.getCount();
                if ( l > 0) {
                    // rows not deleted yet; shifts the cursor row back onto the shrinking task lists
                    int remaining = l;
                    for (int i = 0; i < l; i++) {

                        // Only checked rows are handled. A row with no checkedStates entry throws
                        // out of the loop, and the finally block still runs.
                        if (checkedStates.get(i) == false) continue;

                        c.moveToPosition(i);
                        // This subtracts the number of rows already removed in this pass (l -
                        // remaining), because each removal shifts the later list entries down by
                        // one. For example, with l = 10 and two rows removed so far (remaining =
                        // 8), cursor row 5 maps to list position 3.
                        int position = i - l + remaining;

                        String rowIdText = c.getString(0);
                        int RowId = Integer.parseInt(rowIdText);
                        int strike = Integer.parseInt(c.getString(2));
                        int typeAlarm = Integer.parseInt(c.getString(3));

                        int groupIndex = 0;
                        boolean needDelete = false;

                        // The flat position is matched against the groups in a fixed order:
                        // passed, today, tomorrow, week, later. Each group's size is subtracted
                        // before moving to the next. With sizes 2 and 3, position 4 becomes p = 2
                        // in todayTasks with groupIndex 1. A position past all five groups keeps
                        // groupIndex 0 and needDelete false.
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

                        // Rows in a group whose show flag is off stay in the list and in the
                        // database, and remaining is not decremented for them.
                        if (!needDelete) continue;

                        final String[] whereArgs = new String[]{rowIdText};
                        // The row is deleted by its Tid, not by cursor position, so the shifting
                        // list indexes do not affect which database row goes.
                        taskHelper1.getWritableDatabase().delete("Taches", "Tid=?", whereArgs);

                        expandSection(groupIndex, 0);
                        setShowFilter(groupIndex, true);

                        // Adding groupIndex + 1 allows for the one extra adapter row before each
                        // group up to and including this one. toCategoryIndex then subtracts the
                        // sizes of the hidden groups. For example, position 4 in group 1 with
                        // every group shown gives adapter index 6.
                        int position1 = toCategoryIndex(position + groupIndex + 1, groupIndex);
                        try {
                            // The adapter row is removed on a best-effort basis. An index out of
                            // range is swallowed so that the database deletion and reminder
                            // cancellation still happen.
                            adapter.items.remove(position1);
                        }
                        catch (Exception ex){}
                        try {
                            adapter.u(position1);
                        } catch (Exception ex){}

                        // Only tasks whose strike value is 0 have their reminder cancelled.
                        if (strike == 0 ){
                            cancelReminder((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE), (AlarmManager) context.getSystemService(Context.ALARM_SERVICE),
                                    typeAlarm, RowId);
                        }

                        remaining--;
                    }

                    // The checked list is rebuilt after the loop, because the task lists have
                    // shrunk and the old flags no longer line up.
                    ensureCheckedListSize(true);
                    fabButtonsShown = PreferenceStore.getBoolean2(context, "TaskFabButtonsShow", false);
                    if (!fabButtonsShown) {
                        checkedCount = 0;
                        animateFabs(deleteTaskButton, fabVoice, fabAlarm, fabAdd, 1);
                    }
                    adapter.q(0, adapter.g());
                }
            }
        } finally {
            taskHelper1.close();
            if (c != null) {c.close();}

            // This runs on every exit, including a null cursor or an exception, so the flag is set
            // and the backup check happens whether or not anything was deleted.
            MainActivity.AppState.pendingFlag = 1;
            checkAutoBackup(context);
        }
    }

    private void deleteTask(Context context, int index, int position, int groupIndex, List<TaskItem> items) {

        // Each guard returns with nothing removed. The list entry, the checked flag and the
        // delayed database delete all depend on index and position being in range.
        if (items == null) return;
        if ( position >= items.size()) return;
        if ( position == -1) return;
        if ( index == -1 ) return;
        if (checkedStates == null) return;
        if ( index >= checkedStates.size()) return;

        Looper myLooper = Looper.myLooper();
        Objects.requireNonNull(myLooper);
        Handler handlerUndo = new Handler(myLooper);
        TaskItem item = items.get(position);
        Object taskObj = item.data.get("task");
        Objects.requireNonNull(taskObj);
        final String valueToDelete = taskObj.toString();

        // Index is a flat index across all five lists. Each case subtracts the sizes of the groups
        // before it, giving an index inside its own group. If that index is out of range, the
        // group's last entry is removed instead, so the list still shrinks by exactly one.
        int p = 0;
        boolean isCheckedDel = false;
        if ( position < items.size()) {
            items.remove(position);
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

        // The checked flag is read before it is removed, so an undo can restore it.
        try {
            isCheckedDel = checkedStates.get(index);
        } catch (Exception ex) {}
        checkedStates.remove(index);

        adapter.u(position);
        adapter.q(0, adapter.g());

        final boolean finalIsCheckedDel = isCheckedDel;

        Snackbar.make(recyclerView, valueToDelete + " " + getString(R.string.Deleted), 0)
                .setDuration(3000)
                .setActionTextColor(Color.parseColor("#388E3C"))
                .setAction(getString(R.string.Undo), (view) -> undoDelete(handlerUndo, items, position, item, index,
                        finalIsCheckedDel, groupIndex, valueToDelete, view))
                .show();

        // The database delete runs 2950 ms later, just under the 3000 ms Snackbar duration, so the
        // Undo action has a window before the row is deleted.
        handlerUndo.postDelayed(() -> {
            deleteTaskAt(context, index);
        }, 2950);

    }


    private void toggleSearchBar(View view) {
        // toggle visibility
        if (bottomLayout.getVisibility() == View.VISIBLE) {
            bottomLayout.setVisibility(View.GONE);
            searchActive = false;
        } else {
            bottomLayout.setVisibility(View.VISIBLE);
            searchActive = true;
        }
        // Stored so the search bar comes back in the same state on the next load.
        PreferenceStore.putBoolean2(context, "ShowTaskSearch", searchActive);
    }


    private void showLoadingDialog() {
        // loadingState works as a one-shot latch. Once it is 1, later calls neither show the
        // dialog nor start another reload thread, because nothing here sets it back to 0.
        if (loadingState == 0) {
            loadingState = 1;

            if ( dialog == null){
                androidx.appcompat.app.g builder = new androidx.appcompat.app.g(activity, R.style.progress_dialog);
                builder.setContentView(R.layout.loading_dialog);
                builder.setCancelable(false);
                dialog =  builder;
            }
            try {
                dialog.show();
            } catch (Exception ex) {}

            // The reload runs on a new thread so the progress dialog can appear first.
            Thread thread = new Thread(() -> reloadTasksOnUi());
            thread.start();
        }
    }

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

    private void dismissInfoDialog() {
        try {
            if ((infoDialog != null) && infoDialog.isShowing()) {
                infoDialog.dismiss();
            }
        } catch (Exception ex){}
    }

    /**
     * This maps a flat task index to an adapter index by taking out the sizes of hidden groups
     * before the given group. toAdapterPosition is its exact inverse, so both must check the same
     * flags and group thresholds.
     */
    private int toCategoryIndex(int adapterIndex, int position) {
        if ((!showPassedTasks) && (position> 0)) adapterIndex = adapterIndex - passedTasks.size();
        if ((!showTodayTasks) && (position> 1)) adapterIndex = adapterIndex - todayTasks.size();
        if ((!showTomorrowTasks) && (position> 2)) adapterIndex = adapterIndex - tomorrowTasks.size();
        if ((!showWeekTasks) && (position > 3)) adapterIndex = adapterIndex - weekTasks.size();
        return adapterIndex;
    }

    private int toAdapterPosition(int originalATask, int position) {
        if ((!showPassedTasks) && (position> 0)) originalATask = originalATask + passedTasks.size();
        if ((!showTodayTasks) && (position> 1)) originalATask = originalATask + todayTasks.size();
        if ((!showTomorrowTasks) && (position> 2)) originalATask = originalATask + tomorrowTasks.size();
        if ((!showWeekTasks) && (position > 3)) originalATask = originalATask + weekTasks.size();
        return originalATask;
    }

    public static class AlarmStateHolder {
        static int colorText;
        static int colorBackground;
        static int selectedIndex =-1;
        static int lastIndex = -1;
        static int anchorIndex = -1;
        static int colorSecondary;
        static int colorPriorityLow=-1;
    }

    private void toggleTaskState(int index, int position, int groupIndex, List<TaskItem> items){
        if (items == null) return;
        if ( position >= items.size()) return;
        if ( position == -1) return;
        if ( index == -1 ) return;

        final SQLiteOpenHelper taskHelper = new TaskDatabaseHelper(context);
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
                    // Index must be a row of the full table in this sort order. It is the same
                    // order as in loadTasks, so the cursor row and the task lists line up.
                    curseur.moveToPosition(index);
                    final String RowId = curseur.getString(0);
                    int strike = Integer.parseInt(curseur.getString(3));
                    String st = String.valueOf(strike);

                    HashMap<String,Object> souvenirs = new HashMap<>();

                    // The task state flips between 0 and 1. The new value goes into the row's
                    // "photo" and "TaskState" entries and into the database, so all three agree.
                    if (strike == 0) {
                        strike = 1;
                    }else {
                        strike = 0;
                    }
                    st = String.valueOf(strike);

                    items.get(position).data.put("photo", strike);
                    items.get(position).data.put("TaskState",st);
                    souvenirs = items.get(position).data;

                    ContentValues values = new ContentValues();
                    values.put("TaskState", st);
                    taskHelper.getWritableDatabase().update("Taches", values, "Tid=?",new String[]{RowId});

                    if (index > -1) {
                        // If the computed group index falls outside its list, the item is appended
                        // instead of replaced. This keeps the update from throwing.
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
                            adapter.m(position);
                            // In a grid, neighbouring cells in the same row are refreshed as well.
                            // For example, spanCount 3 at position 7 refreshes 6 rows starting at
                            // 5. A start below 0 is clamped to 0.
                            if (spanCount > 1) {
                                index = position - (spanCount - 1);
                                if (index < 0) { index = 0;}
                                adapter.q(index, spanCount * 2);
                            }
                        } catch (Throwable t) {
                            adapter.l();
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



    private void toggleSelectAll(View view) {
        // With every group hidden there is nothing to select, so selection mode is not changed.
        if (!showPassedTasks && !showTodayTasks && !showTomorrowTasks && !showWeekTasks && !showLaterTasks) {
            return;
        }

        if (checkedStates == null) {
            if (!ensureCheckedListSize(true)) return;
        }

        int totalCount =0;
        try {
            totalCount = adapter.g();
        } catch (Exception ex) {}
        // When the adapter holds exactly five rows, the method returns without changing selection.
        if (totalCount == 5) {
            return;
        }

        String toggleStrike;
        // 4: selection mode turned on, 1: every task checked, 2: every task unchecked
        int selectionState;

        // On the first call, selection mode is turned on and no checkbox changes (state 4). After
        // that, each call checks all rows if any are unchecked (state 1), or unchecks all rows and
        // leaves selection mode (state 2).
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
            // State 2 sends "3" to the adapter instead of the strike text, so leaving selection
            // mode can be told apart from checking or unchecking.
            if (selectionState == 2) str = "3";
            adapter.r(0, totalCount , str);
        } catch (Exception ex) {
            try {
                adapter.l();
            } catch (Exception ex2) {}
        }

        if (selectionState == 4) {
            allSelected = true;
        } else {
            // After state 1, allSelected stays true, so the next call can uncheck everything.
            if (selectionState == 2) {
                allSelected = false;
            }
        }
    }



    private static class TaskItem {
        final int type;
        final int groupIndex;
        final int position;


        final String title;
        final HashMap<String, Object>  data;
        List <TaskItem> children;

        TaskItem(int type, int position, int groupIndex, String title, HashMap<String, Object> data) {
            this.type = type;
            this.groupIndex = position;
            this.position = groupIndex;
            this.title = title;
            this.data = data;
        }
    }

    private class SpeechCheckTask extends BackgroundTask<String, String> {
        List<ResolveInfo> activities;
        @Override
        public String doInBackground(String... params) {
            try {
                PackageManager pm = context.getPackageManager();
                activities = pm.queryIntentActivities(
                        new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
            } catch (Throwable t) {}
            return "Executed";
        }

        @Override
        public void onPostExecute(String result) {
            try {
                // Nothing is touched once the activity is finishing, because its views may already
                // be gone.
                if (activity.isFinishing()) return;
                // When no speech recognizer is installed, the voice button gets a different icon
                // and opens the about dialog instead.
                if (activities.size() == 0) {
                    fabVoice.setImageDrawable(c.h.d.a.e(context, R.drawable.ic_notification_important));
                    fabVoice.setOnClickListener(v -> {
                        onMicClick(v);
                    });
                }
            } catch (Throwable t) {}
        }

        private void onMicClick(View v) {
            ((MainActivity)requireActivity()).showAboutDialog();
        }
    }

    private static class NoOpCancelListener implements DialogInterface.OnCancelListener
    {
        @Override
        public void onCancel(DialogInterface dialog) {}
    }

    private static class CancelClickListener implements DialogInterface.OnClickListener
    {
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    }


    private static class ClearTextLongClickListener implements View.OnLongClickListener {
        private final EditText filterTxt;
        private final CheckBox filterBox;

        ClearTextLongClickListener(CheckBox filterBox, EditText filterTxt) {
            this.filterBox = filterBox;
            this.filterTxt = filterTxt;
        }

        @Override
        public boolean onLongClick(View v){
            if (filterBox.isChecked()) {
                filterTxt.setText("");
            }
            // Returning false leaves the long click unconsumed, so other long-click handling still
            // runs.
            return false;
        }
    }

    private static class VisibilityToggleListener implements CompoundButton.OnCheckedChangeListener
    {
        private final EditText filterTxt;
        private final CheckBox filterBox;
        private final ImageView clearTxt;

        VisibilityToggleListener(CheckBox filterBox, EditText filterTxt, ImageView clearTxt) {
            this.filterBox = filterBox;
            this.filterTxt = filterTxt;
            this.clearTxt = clearTxt;
        }

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (filterBox.isChecked()) {
                filterTxt.setVisibility(View.VISIBLE);
                clearTxt.setVisibility(View.VISIBLE);
            } else {
                filterTxt.setVisibility(View.GONE);
                // INVISIBLE, unlike GONE, keeps the clear icon's space so the layout does not
                // shift.
                clearTxt.setVisibility(View.INVISIBLE);
            }
        }
    }
}
