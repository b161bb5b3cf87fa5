package com.evribex.tasksfreemillenium;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.evribex.tasksfreemillenium.helper.WrapGridLayoutManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class AppSettings extends Fragment {

    private Context context;
    private boolean is24HourFormat;

    private static ArrayList<HashMap<String, Object>> passedTasks;
    private static ArrayList<HashMap<String, Object>> todayTasks;
    private static ArrayList<HashMap<String, Object>> tomorrowTasks;
    private static ArrayList<HashMap<String, Object>> weekTasks;
    private static ArrayList<HashMap<String, Object>> laterTasks;
    private boolean showPassedTasks;
    private boolean showTodayTasks;
    private boolean showTomorrowTasks;
    private boolean showWeekTasks;

    private FloatingActionButton deleteTaskButton;
    private FloatingActionButton fabAlarm;
    private boolean fabVisible = true;

    private Animation fab1ShowAnim;
    private Animation fab1HideAnim;

    private Animation fab2HideAnim;
    private Animation fab3HideAnim;
    private Animation fab4HideAnim;

    private RecyclerView recyclerView;

    private TextView amPmButton;
    private Drawable drawable;
    private String amMarker;
    private String amLabel;
    private String pmLabel;

    private WrapGridLayoutManager gridLayoutManager;
    private TaskAdapter adapter;
    private Activity activity;

    /**
     * Shows the text field and icon while the box is checked; when unchecked the text is removed
     * from layout but the icon keeps its space.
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

    public static class AlarmStateHolder {
        static int colorBackground;
        static int colorText;
        static int selectedIndex = -1;
        static int colorPriorityLow = -1;
        static int anchorIndex = -1;
        static int colorSecondary;
        static int lastIndex = -1;
    }

    /**
     * Flips the button text between the AM and PM labels; any other text becomes the AM label.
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

    private void scheduleTask(int hour, int minute, int mode, String title, String body, int selectedDays, String dateString) {
        try {
            // selectedDays of 0 means no title was given; then only a snackbar is shown and
            // nothing is stored.
            if (selectedDays != 0) {
                String timeHour = String.valueOf(hour);
                String timeMinute = String.valueOf(minute);

                StringBuilder sb = new StringBuilder();
                // Pads single-digit minutes so 5 becomes "05"; hours are left unpadded here.
                if (minute < 10) {
                    sb.append("0");
                    sb.append(minute);
                    timeMinute = sb.toString();
                }

                TaskDatabaseHelper dbHelper = new TaskDatabaseHelper(AppSettings.this.context);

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
                // Packs two flags into one code: 0 neither, 1 vibrate only, 2 voice and vibrate, 3
                // voice only.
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

                // Both values are computed in int, so the products must stay below 2^31; with hour
                // < 24 the largest is 23*3600000 + 59*60000 = 86,340,000, well within range.
                long millisecBetweenFromKitkatOn = (hour * 60 * 60 * 1000) + (minute * 60 * 1000);
                // Time of day now plus one second, in milliseconds; e.g. 10:15:30 gives 36,000,000
                // + 900,000 + 30,000 + 1,000 = 36,931,000.
                long millisecToBetweenFromKitkatOn = (hourNow * 60 * 60 * 1000) + (minuteNow * 60 * 1000 + secondNow * 1000 + 1000);
                // Sum of elapsed day time and the offset; reaching 86,400,000 means the due time
                // falls on a later day, which is what the check before the relative-mode day name
                // relies on.
                long millisecBetweenFrom = millisecToBetweenFromKitkatOn + millisecBetweenFromKitkatOn;

                int minutes_middle_step = minuteNow + minute;
                int hours_middle_step = hourNow + hour;

                // Carry from minutes into hours and then into the day; e.g. 23:50 plus 0:20 gives
                // 00:10 on the next weekday.
                if (minutes_middle_step >= 60) {
                    minutes_middle_step = minutes_middle_step % 60;
                    hours_middle_step += 1;
                }
                String Day = days[dayWeekNow - 1];
                if (hours_middle_step >= 24) {
                    hours_middle_step = hours_middle_step % 24;
                    dayNow = dayNow + 1;
                    // Calendar.DAY_OF_WEEK is 1..7, so days[dayWeekNow] is the following day and
                    // day 7 wraps to index 0.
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
                        // Expects "d/M/yyyy"; a malformed string is swallowed and the current date
                        // values stay in use.
                        String[] dateTime = dateString.split("/");
                        timeMinuteDate = dateTime[0];
                        monthNow = Integer.parseInt(dateTime[1]) - 1;
                        monthName = months[monthNow];
                        newDate = dateTime[2];

                        try {
                            Calendar c = Calendar.getInstance();
                            c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(timeMinuteDate));
                            c.set(Calendar.MONTH, monthNow);
                            c.set(Calendar.YEAR, Integer.parseInt(newDate));
                            dayWeekNow = c.get(Calendar.DAY_OF_WEEK);
                        } catch (Exception dateGenerator) {
                        }
                    } catch (Exception dateParse) {
                    }

                    newDateString = String.valueOf(1);
                    saveMonthDate = monthNow + "-" + monthName;
                    // dayWeekNow is 1..7, so days[] is indexed one past the date's weekday here,
                    // the same as the relative branch.
                    Day = days[dayWeekNow];
                    hourDate = String.format(Locale.US, is24HourFormat ? "%02d" : "%d", hour);
                    delDate = timeMinute;
                    timeHour = null;
                    timeMinute = null;
                } else {
                    // Fields are "MM d HH mm yyyy" of the due time
                    String[] dateTime = formatDateTime(System.currentTimeMillis() + millisecBetweenFromKitkatOn).split(" ");

                    Day = days[dayWeekNow];
                    // Past midnight the day label is taken from curDays instead of days; index 1
                    // is used when today is day 7.
                    if (millisecBetweenFrom >= 24 * 60 * 60 * 1000) {
                        if (dayWeekNow == 7) {
                            Day = curDays[1];
                        } else {
                            Day = curDays[dayWeekNow];
                        }
                    }
                    // formatDateTime yields a 1-based month ("01".."12"), while months[] and
                    // Calendar.MONTH are 0-based, hence the minus one.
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

                // The stored count is zero-based: repeatNumb 0 means every 1 unit, repeatNumb 4
                // every 5 units.
                int RepeatStatusLength = repeatNumb + 1;
                String saveRepeatNumb = String.valueOf(repeatNumb);
                String RepeatNoStatus = String.valueOf(repeatType);
                String RepeatCategory = String.valueOf(0);

                // The label is built from repeatType: 0 or unknown gives "", 4 to 6 ignore the
                // count, and the others add the count only when it is above 1.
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
                if (repeatType != 0) {
                    switch (repeatType) {
                        case 1:
                            // RepeatStatusLength is int, so these products are int before widening
                            // to long; the year case overflows once RepeatStatusLength exceeds 68
                            // (69*31,536,000 > 2^31-1).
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
                            // A month is counted as 30 days and a year as 365, so repeats drift
                            // from calendar months and leap years.
                            RepeatStatus = ((((RepeatStatusLength * 60) * 60) * 24) * 30);
                            break;
                        case 8:
                            RepeatStatus = ((((RepeatStatusLength * 60) * 60) * 24) * 365);
                            break;
                    }
                }

                // For action 2 the year field is stored as "0" in place of a real year.
                if (selectedAction == 2) {
                    newDate = String.valueOf(0);
                }

                // Zero-padded hours are used only for absolute dates on a 24-hour clock.
                String hourFormat = (is24HourFormat && mode == 1) ? "%02d" : "%d";
                String timeHourDate = String.format(Locale.US, hourFormat, Integer.parseInt(hourDate));
                // In mode 1 timeHour was set to null, so this throws there; the exception is
                // passed on by the outer rethrow and no task is inserted.
                Objects.requireNonNull(timeHour);
                timeHour = String.format(Locale.US, "%d", Integer.parseInt(timeHour));

                String ringType = String.valueOf(ringTypeValue);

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
                    // On a database error the helper is rebuilt once from the activity; if that
                    // also fails the user is told and no alarm is set.
                    try {
                        dbHelper = new TaskDatabaseHelper(activity);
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
                        // Only actions 0 and 1 get an alarm; action 2 stores the task with year
                        // "0" and schedules nothing.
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
                            // The negated id is both the extra and the PendingIntent request code,
                            // so rescheduling the same task replaces its alarm under
                            // FLAG_UPDATE_CURRENT.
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
                                // Keeps the current millisecond, so the trigger time carries the
                                // sub-second part of now.
                                calendar.set(Calendar.MILLISECOND, calendar.get(Calendar.MILLISECOND));
                                scheduleAlarm(alarmManager, calendar.getTimeInMillis(), pendingIntent, taskId);

                            } else {

                                scheduleAlarm(alarmManager, millisecBetweenFromKitkatOn + System.currentTimeMillis(), pendingIntent, taskId);
                            }
                        }

                        // Marks the new task for highlighting in the list before the pending
                        // change is applied.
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
        } catch (Throwable thrown) {throw rethrow(thrown);}

    }

    private void onFabClick(View view) {
        startSpeech();
    }

    /**
     * Checks off the main thread whether any activity handles speech recognition, then swaps the
     * mic button to show the about dialog if none does.
     */
    private class SpeechCheckTask extends BackgroundTask<String, String> {
        List<ResolveInfo> resolvers;

        @Override
        public String doInBackground(String... strings) {
            try {
                PackageManager pm = context.getPackageManager();
                Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                resolvers = pm.queryIntentActivities(speech, 0);
            } catch (Throwable t) {
            }
            return "Executed";
        }

        @Override
        public void onPostExecute(String result) {
            try {
                if (!activity.isFinishing()) {
                    // No speech recognizer installed
                    if (resolvers.size() == 0) {
                        fabVoice.setImageDrawable(ContextCompat.getDrawable(context, 2131230956));
                        fabVoice.setOnClickListener(this::onMicClick);
                    }
                }
            } catch (Throwable t) {
            }
        }

        private void onMicClick(View view) {
            MainActivity act = (MainActivity) requireActivity();
            act.showAboutDialog();
        }
    }

    private static class TaskItem {
        final int type;
        final int groupIndex;
        final int position;
        final String title;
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
     * Returns the first item whose groupIndex matches id, or 0 when none matches within size.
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
     * pos counts one header row per group up to and including this one; hidden-group checks
     * subtract the earlier lists' sizes to reach the index in the group's own list.
     */
    private void removeTaskAt(int pos, int type) {
        // Subtracts the headers of groups 0..type, e.g. the first today task at pos 2 + passed
        // size maps to index 0.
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
     * Maps an index in a group's list to an adapter position: add one header per group, then
     * remove the earlier groups that are not shown.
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

    private void clearSnooze(TaskDatabaseHelper taskDatabaseHelper, int snoozeAlarm, long rescheduleAlarmTaskCurrent, long reminderTime) {
        // The stored snooze time is cleared only when the reminder falls after the current
        // reschedule time.
        if (reminderTime > rescheduleAlarmTaskCurrent) {
            ContentValues contentValues1 = new ContentValues();
            contentValues1.put("TaskSnoozeTimeMillis", 0L);
            taskDatabaseHelper.getWritableDatabase().update("Taches", contentValues1, "Tid=?", new String[]{String.valueOf(snoozeAlarm)});
        }
    }

    /**
     * Output is "MM d HH mm yyyy" separated by single spaces, e.g. "03 7 09 05 2024"; callers
     * split on " " and expect five fields.
     */
    private String formatDateTime(long timeInMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeInMillis);
        Date date = c.getTime();
        // This format uses the default locale, unlike the others, so its digits follow the device
        // locale.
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
     * mode 1 hides search and reorder; mode 0 also hides themes and delete, and hides search and
     * reorder only when fabVisible is false.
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

}
