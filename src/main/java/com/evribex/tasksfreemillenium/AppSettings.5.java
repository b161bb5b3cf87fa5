package com.evribex.tasksfreemillenium;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.evribex.tasksfreemillenium.helper.WrapGridLayoutManager;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Tasks tab fragment.
 */
public class AppSettings extends Fragment {

    private EditText bodyInput;

    /**
     * Shared scroll and selection state kept across fragment instances; -1 in the index fields
     * means no item.
     */
    public static class AlarmStateHolder {
        static int scrollOffset;
        static int scrollPosition;
        static int selectedIndex = -1;
        static int lastIndex = -1;
        static int dragIndex = -1;
        static int anchorIndex;
        static int dropIndex = -1;
    }

    private Context context;
    private Activity activity;
    private TaskAdapter adapter;
    private int editTaskId;
    private ColorStateList colorStateList;
    private List<TaskItem> taskItems;
    private WrapGridLayoutManager gridLayoutManager;
    private RecyclerView recyclerView;
    private Drawable iconDrawable;
    private Animation slideAnimation;
    private float scaleFactor;

    private boolean showPassedTasks;
    private boolean showTodayTasks;
    private boolean showTomorrowTasks;
    private boolean showWeekTasks;
    private boolean showLaterTasks;
    private boolean is24HourFormat;
    private boolean firstLoad = true;
    private boolean firstResume = true;
    private boolean monthFirst = false;
    private static ArrayList<HashMap<String, Object>> laterTasks;
    private static ArrayList<HashMap<String, Object>> passedTasks;
    private static ArrayList<HashMap<String, Object>> todayTasks;
    private static ArrayList<HashMap<String, Object>> tomorrowTasks;
    private static ArrayList<HashMap<String, Object>> weekTasks;


    /**
     * One row of the grouped list. type 0 is a group header and 1 is a task. For tasks, groupIndex
     * holds the row's Tid and position holds the group number: 0 passed, 1 today, 2 tomorrow, 3
     * week, 4 later. Headers use position the same way.
     */
    private static class TaskItem {
        final int type;      // 0 en-tête, 1 tâche
        final int groupIndex;
        final int position;
        final String title;
        final HashMap<String, Object> data;
        /**
         * Non-null only for a collapsed group. Its tasks are kept here instead of in the flat
         * list.
         */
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
     * index 0 is the notification receiver and index 1 is the alarm receiver. Both use request
     * code -id, and the snooze broadcast uses +id. A PendingIntent matches only with the same
     * component, request code and kind (broadcast or activity), so these must match how the
     * reminders were scheduled.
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


    private void showKeyboardForSearch(final DialogInterface dialog){
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(bodyInput, InputMethodManager.SHOW_IMPLICIT);
        }catch(Exception e){}
    }

    /**
     * Loads on the calling thread and touches the dialog and views only on the UI thread.
     */
    private void reloadTasksOnUi() {
        loadTasks();
        activity.runOnUiThread(() -> dismissDialogAndReset());
    }

    /**
     * Rebuilds the adapter from taskItems. If a task id is waiting to be edited, opens its editor
     * once.
     */
    private void applyAdapterAndScroll() {

        if (taskItems != null) {

            adapter = new TaskAdapter(taskItems);
            recyclerView.setAdapter(adapter);

            try {
                // editTaskId is reset to 0 afterwards so the editor does not open again on the
                // next rebuild.
                if (editTaskId > 0) {
                    // Reset
                    AlarmStateHolder.anchorIndex = 0;
                    int total = adapter.items.size();

                    int id_pos_err = findPositionById(editTaskId, total);
                    int taskPosition = adapter.items.get(id_pos_err).position;

                    int getTaskid_position_err = findTaskPosition(editTaskId);
                    if (getTaskid_position_err > -1){
                        int date_err_remove = -1;
                        openTaskEditor(getTaskid_position_err, id_pos_err, taskPosition, date_err_remove);
                    }
                    // Reset
                    editTaskId = 0;
                }
            }catch(Exception e){}
        }
    }


    /**
     * Checks in the background whether any activity handles the speech-recognition intent. The
     * voice button changes on the UI thread only when the list is empty.
     */
    private class SpeechCheckTask extends BackgroundTask<String, String> {

        List<ResolveInfo> activities;

        private void onAboutClicked(View view) {
            ((MainActivity) requireActivity()).showAboutDialog();
        }

        @Override
        public String doInBackground(String... params) {

            try {

                PackageManager pm = context.getPackageManager();
                // An empty result means no speech recognizer is installed.
                Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
                activities = pm.queryIntentActivities(intent, 0);

            } catch (Throwable ignored){}

            return "Executed";
        }
        @Override
        public void onPostExecute(String result) {

            try{
                // Skipped while the activity is finishing so no views are changed after teardown.
                if(!activity.isFinishing()) {
                    if (activities.size() == 0) {
                        fabVoice.setImageDrawable(ContextCompat.getDrawable(context, 2131230956));
                        fabVoice.setOnClickListener((View view) -> onAboutClicked(view));
                    }
                }
            }catch(Throwable ignored){}
        }
    }


    /**
     * Loads tasks from DB into lists.
     */
    private void loadTasks() {
        String txt_passed_tasks = getString(R.string.Done) + " + " + getString(R.string.Notes);
        String txt_today_tasks = getString(R.string.Today);
        String txt_tomorrow_tasks = getString(R.string.Tomorrow);
        String txt_week_tasks = getString(R.string.ThisWeek);
        String txt_later_tasks = getString(R.string.Later);

        // Reset
        taskItems = new ArrayList<>();

        // Headers

        TaskItem passedHeader = new TaskItem(0, 0, 0, txt_passed_tasks, null);
        showPassedTasks = PreferenceStore.getBoolean2(context, "ShowTaskPassed", false);

        // A false preference means the group is collapsed. Its tasks go into children instead of
        // the flat list.
        if (!showPassedTasks) {
            // Initialize children
            passedHeader.children = new ArrayList<>();
        }
        // Put header
        taskItems.add(passedHeader);

        // Not added yet. Its index depends on how many passed rows end up in the flat list.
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
        SQLiteOpenHelper myController = new TaskDatabaseHelper(context);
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
        // 2 is only the starting value. Each row overwrites it from column 16.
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

        // Column order matters. The loop reads these by index: 0 Tid, 1 title, 3 state, 4 year, 5
        // month, 6 day, 7 hour, 8 minute, 11 day-of-week text, 12 repeat, 14 strike, 15 priority,
        // 16 alarm-or-notif.
        String[] colonnes = {"Tid", "TaskTitle", "TaskBody", "TaskState", "DateYear", "DateMonth",
                "DateDay", "DateHour", "DateMinute", "InTimeHour", "InTimeMinute", "DateDayOfWeek",
                "TaskRepeat", "RepeatNumber", "TaskStrike", "TaskPriority", "AlarmOrNotif"};

        try {
            // The 0+ prefix forces numeric sorting of text columns, so "10" sorts after "9". Date
            // order keeps each group contiguous in the output: passed, then today, tomorrow, week,
            // later. The header insertion below relies on that.
            c = myController.getWritableDatabase().query("Taches", colonnes, null, null, null, null,
                    "DateYear ASC, 0+DateMonth ASC, 0+DateDay ASC, 0+DateHour ASC, 0+DateMinute ASC, TaskTitle COLLATE NOCASE ASC", null);
        }catch(Exception ignored){
            // Same query without the COLLATE clause, used when the first one throws. Titles then
            // sort case-sensitively.
            try {
                c = myController.getWritableDatabase().query("Taches", colonnes, null, null, null,
                        null, "DateYear ASC, 0+DateMonth ASC, 0+DateDay ASC, 0+DateHour ASC, 0+DateMinute ASC", null);
            }catch(Exception ignored2){}
        }

        try {

            // With a null cursor nothing is cleared or added, and taskItems holds only the passed
            // header.
            if(c != null) {

                position = c.getCount();

                // Clear all
                if (todayTasks.size() != 0) {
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

                    // For tasks this Tid is stored as TaskItem.groupIndex.
                    int colIndex = c.getInt(0);

                    Texttache = c.getString(1);
                    TextBodytache = c.getString(2);
                    Etat = c.getString(3);
                    State_Tache = Integer.parseInt(Etat);

                    year_task1 = Integer.parseInt(c.getString(4));

                    // DateMonth is stored as "<month number>-<text>". The number is compared with
                    // Calendar.MONTH, so it is zero-based, for example 0 for January. The text
                    // part is shown beside the day in the passed and later labels.
                    String[] first_line = c.getString(5).split("-");

                    month_task2 = Integer.parseInt(first_line[0]);
                    day_task3 = Integer.parseInt(c.getString(6));


                    Repeatache = c.getString(12);
                    // A repeat value equal to the localized "Once" string is shown as blank.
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
                    // Set to 1 when the year is not a leap year, for example 2023 or 1900.
                    if  (((year_task1 % 400 != 0) && ((year_task1 % 4 != 0) || (year_task1 % 100 == 0))))  isyearbissextile = 1;
                    // Set to 1 for a leap year, for example 2024 or 2000.
                    if ((year_task1 % 400 == 0) || ((year_task1 % 4 == 0) && (year_task1 % 100 != 0)))  Halfyear = 1;

                    // 12-hour mode prints the hour unpadded ("7"). 24-hour mode pads it to two
                    // digits ("07"). The minute is appended as stored.
                    if (!is24HourFormat) {  //Use 12hours, AM/PM format
                        Tache_Heure_Format = String.format(Locale.US, "%d", itemHour);

                    } else {                //Use 24hours military format
                        Tache_Heure_Format = String.format(Locale.US, "%02d", itemHour);

                    }
                    Tache_Min_Format = c.getString(8);
                    Tache_Heure_Format = Tache_Heure_Format + ":" + Tache_Min_Format;


                    // Today: exact match of year, zero-based month and day with the device
                    // calendar.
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


                        // Any date not before today that matches one of these "tomorrow" cases
                        // goes to the final else branch, the tomorrow group. The cases are the
                        // next day in the same month, day 1 after each month's last day, and
                        // January 1 after December 31. February ends on day 28 when
                        // isyearbissextile is 1 and on day 29 when Halfyear is 1.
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

                                // Filled from the text part of DateMonth only when the split gave
                                // exactly two parts. Otherwise it stays empty.
                                String AM_PM_txt = "";
                                if (first_line.length ==2) {
                                    String[] first_line_details = first_line;
                                    AM_PM_txt = first_line_details[1];

                                }

                                // Ok format
                                String itemDay = day_task_of_Year + " " + AM_PM_txt;
                                // Refreshes monthFirst before each label is built.
                                detectUsLocale();
                                String between;
                                // With monthFirst the order is "<text> <day>, <year>". Otherwise
                                // it is "<day> <text> <year>".
                                if (monthFirst) {
                                    itemDay = AM_PM_txt + " " + day_task_of_Year;
                                    between = ", ";
                                } else {
                                    between = " ";
                                }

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
                                // Every row is also added to its static group list, even when it
                                // sits in a header's children. The insert positions below count
                                // these lists.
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
                if (!showPassedTasks){
                    insertPos = insertPos - passedHeader.children.size();
                }
                taskItems.add(insertPos, todayHeader);
                // Each step adds the group's row count plus its header, and subtracts the rows
                // held in children when the group is collapsed.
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

                // Later rows are already at the end of the list, so this header lands just before
                // them.
                taskItems.add(insertPos, laterHeader);

                ensureCheckedListSize(false);
            }

        }finally {

            // Runs even when a row fails to parse. The rows added before the failure remain in
            // taskItems.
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


}
