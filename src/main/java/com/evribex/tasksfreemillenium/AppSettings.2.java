package com.evribex.tasksfreemillenium;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.View;
import android.view.animation.Animation;
import androidx.fragment.app.Fragment;
import com.evribex.tasksfreemillenium.helper.WrapGridLayoutManager;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AppSettings extends Fragment {

    private Context context;
    private Activity activity;

    private WrapGridLayoutManager gridLayoutManager;
    private Animation animation;
    private boolean is24HourFormat;
    private boolean monthFirst = false;
    private static ArrayList<HashMap<String, Object>>
            passedTasks;
    private static ArrayList<HashMap<String, Object>>
            todayTasks;
    private static ArrayList<HashMap<String, Object>>
            tomorrowTasks;
    private static ArrayList<HashMap<String, Object>>
            weekTasks;
    private static ArrayList<HashMap<String, Object>>
            laterTasks;
    /**
     * A row's type and position pair with its bucket: position 0 = passed, 1 = today, 2 =
     * tomorrow, 3 = week, 4 = later, matching the TaskType values stored in data.
     */
    private static class TaskItem {
        final int type;
        final int taskId;
        final String title;
        final int position;
        final HashMap<String, Object> data;
        List<TaskItem> children;

        TaskItem(int type, int taskId, int position, String title, HashMap<String, Object> data) {
            this.type = type; this.taskId = taskId; this.position = position;  this.title = title; this.data = data;
        }
    }

    private void checkAutoBackup(Context context) {
        try{
            boolean autoBackupCheckState =
                    PreferenceStore.getBoolean2(
                            context,
                            "AutoBackupCheckState",
                            false);
            // A backup is requested only when the preference is on and the pending flag equals
            // exactly 1. The flag is cleared afterwards either way, so a request fires at most
            // once per set.
            if(autoBackupCheckState && MainActivity.appState.pendingFlag == 1){
                ((MainActivity)requireActivity()).onAutoBackupRequested();
            }
            // The flag is reset even when auto backup is off, so a later enable does not trigger a
            // stale request. If an earlier line throws, the catch skips this reset.
            MainActivity.appState.pendingFlag = 0;
        }catch(Exception ignored){
        }
    }
    private void openAddTask(View view) {
        Intent intent = new Intent(context, AddTaskActivity.class);
        // A TaskId of -1 opens AddTaskActivity for a new task rather than an existing row.
        intent.putExtra("TaskId", -1);
        startActivity(intent);
    }
    /**
     * Looks up the row with this id, classifies it into one of the five static buckets, inserts it
     * at its sorted position, and returns its item. Returns null when the query fails or no row
     * matches. The static lists must already be populated consistently with the same sort order.
     */
    private TaskItem loadTaskRow(int tid) {
        SQLiteOpenHelper helper = new TaskDatabaseHelper(context);
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR), month = calendar.get(Calendar.MONTH), day = calendar.get(Calendar.DATE) ;
        String[] columns = new String[]{
                "Tid", "TaskTitle", "TaskBody", "TaskState",
                "DateYear", "DateMonth", "DateDay",
                "DateHour", "DateMinute", "InTimeHour", "InTimeMinute",
                "DateDayOfWeek", "TaskRepeat", "RepeatNumber",
                "TaskStrike", "TaskPriority", "AlarmOrNotif"
        };
        // The sort must match the bucket order: passed, today, tomorrow, week, later. The
        // insertion indexes below are derived from the cursor position under this ordering. The
        // "0+" prefix makes SQLite compare the text columns numerically, so "10" sorts after "9".
        String sort = "DateYear ASC, 0+DateMonth ASC, 0+DateDay ASC, 0+DateHour ASC, 0+DateMinute ASC, TaskTitle COLLATE NOCASE ASC";
        Cursor cursor = null;
        // Used only when the first query throws. It keeps the same date order and drops the
        // case-insensitive title tie-break.
        String fallbackSort = "DateYear ASC, 0+DateMonth ASC, 0+DateDay ASC, 0+DateHour ASC, 0+DateMinute ASC";
        try {
            cursor = helper.getWritableDatabase().query("Taches", columns, null, null, null, null, sort, null);
        } catch (Exception ex) {
            try {
                cursor = helper.getWritableDatabase().query("Taches", columns, null, null, null, null, fallbackSort, null);
            } catch (Exception ignored) {
            }
        }
        // Both queries failed. The helper is closed here because the finally block below is never
        // reached on this path.
        if (cursor == null) {
            helper.close();
            return null;
        }
        TaskItem taskItem = null;
        try {
            int rowCount = cursor.getCount();
            // Scans every row in sorted order until the wanted id is found. The position i is kept
            // because the bucket insertion indexes depend on it.
            for (int i = 0; i < rowCount; i++) {
                cursor.moveToPosition(i);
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
                    // DateMonth holds the month number first, optionally followed by "-" and a
                    // second part. The number is compared directly with Calendar.MONTH, so it is
                    // zero-based (0 = January).
                    String[] md = cursor.getString(5).split("-");
                    int dmonth = Integer.parseInt(md[0]), dday = Integer.parseInt(cursor.getString(6));
                    String rep = cursor.getString(12);
                    int alrt = Integer.parseInt(cursor.getString(16));
                    String tm = cursor.getString(7);
                    // With the 24-hour setting the hour is zero-padded (7 becomes "07"); otherwise
                    // it is left bare ("7"). The minute column is appended unchanged.
                    String fmt24 = is24HourFormat ? "%02d" : "%d";
                    String time = String.format(Locale.US, fmt24, Integer.parseInt(tm)) + ":" + cursor.getString(8);
                    // 0 when the task's year is a leap year, else 1
                    int notLeap;
                    // 1 when the task's year is a leap year, else 0
                    int leap;
                    // This uses the Gregorian rule: divisible by 400, or by 4 but not by 100. For
                    // example, 2000 and 2024 are leap years and 1900 is not. The two flags are
                    // always opposite to each other.
                    notLeap = dyear % 400 == 0 || dyear % 4 == 0 && dyear % 100 != 0 ? 0 : 1;
                    leap = dyear % 400 == 0 || dyear % 4 == 0 && dyear % 100 != 0 ? 1 : 0;
                    // Today is an exact match on year, zero-based month and day against the device
                    // calendar.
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
                        // Rows arrive sorted by date, so every earlier row sits in the passed
                        // bucket and row i's place in the today list is i minus that bucket's
                        // size. This only holds while the sort order and the bucket order stay
                        // aligned.
                        int index = i - passedTasks.size();
                        todayTasks.add(index, taskTodayList);
                        taskItem = new TaskItem(1, taskId, 1, "", taskTodayList);
                    }
                    else {
                        // The passed bucket holds anything strictly before today: an earlier year,
                        // an earlier month this year, or an earlier day this month.
                        if (dyear < year || dyear == year && dmonth < month ||
                                dyear == year && dmonth == month && dday < day) {
                            String dayess = cursor.getString(11) + " " + time;
                            String calendarDateYear;
                            // When DateMonth has no second part, the date label is built with an
                            // empty string in its place.
                            if (md.length == 2) {
                                calendarDateYear = md[1];
                            } else {
                                calendarDateYear = "";
                            }
                            // This refreshes monthFirst so the label order follows the current
                            // locale before the date text is built.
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
                            // Passed rows are first in the sort order, so the cursor position i is
                            // the index into passedTasks.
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
                            // Passed and today rows precede tomorrow rows in the sort order, so
                            // both bucket sizes are subtracted from i.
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
                            // Week rows show only the weekday name, unlike the passed and later
                            // rows, which show a full date.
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
                            String dayess = cursor.getString(11) + " " + time;
                            String calendarDateYear;
                            if (md.length == 2) {
                                calendarDateYear = md[1];
                            } else {
                                calendarDateYear = "";
                            }
                            detectUsLocale();
                            String dateToSend = dday + " " + calendarDateYear;
                            // In month-first locales the label reads "part day, year"; otherwise
                            // it reads "day part year".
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
                            // This bucket is last in the sort order, so all four earlier bucket
                            // sizes are subtracted from the cursor position.
                            int index = i - passedTasks.size() - todayTasks.size() - tomorrowTasks.size() - weekTasks.size();
                            laterTasks.add(index, taskTodayList);
                            taskItem = new TaskItem(1, taskId, 4, "", taskTodayList);
                        }
                    }
                    // Ids are treated as unique, so the scan stops at the first match. If the id
                    // is absent, the method returns null.
                    break;
                }
            }
        } finally {
            // The cursor is non-null here because the null case returned earlier. Both the helper
            // and the cursor are closed even if parsing throws, for example on a non-numeric
            // TaskState.
            helper.close();
            cursor.close();
        }
        return taskItem;
    }

}
