package com.evribex.tasksfreemillenium;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.snackbar.Snackbar;
import com.evribex.tasksfreemillenium.helper.WrapGridLayoutManager;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TaskListFragment extends Fragment {

    private WrapGridLayoutManager gridLayoutManager;
    private RecyclerView recyclerView;

    private Context context;
    private Activity activity;

    private float dimAlpha;
    private float scaleFactor;

    private String deleteText;

    private int deleteFlag = 0;

    /**
     * The group lists are static, so they are shared by every instance of this fragment and
     * outlive any one of them.
     */
    private static ArrayList<HashMap<String, Object>> passedTasks;

    private static ArrayList<HashMap<String, Object>> todayTasks;

    private static ArrayList<HashMap<String, Object>> tomorrowTasks;

    private static ArrayList<HashMap<String, Object>> weekTasks;

    private static ArrayList<HashMap<String, Object>> laterTasks;

    private TaskAdapter adapter;

    private Drawable iconDrawable;
    private ColorStateList colorStateList;
    private ArrayList<Boolean> checkedStates;

    private Animation slideAnimation;
    private float dragStartY;

    /**
     * Looks for an installed speech recognizer off the main thread and, if none exists, turns the
     * voice button into a menu opener.
     */
    private class SpeechCheckTask extends BackgroundTask<String, String> {

        List<ResolveInfo> resolvers;

        private void onMicClick(View view) {
            ((MainActivity) requireActivity()).openMenu();
        }

        @Override
        public String doInBackground(String... params) {
            try {
                PackageManager pm = context.getPackageManager();
                Intent recognizeIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                // If this query throws, resolvers stays null, and the catch in onPostExecute then
                // skips changing the button.
                resolvers= pm.queryIntentActivities(recognizeIntent, 0);
            }catch(Throwable ignored){}
            return "Executed";
        }

        @Override
        public void onPostExecute(String result) {
            try {
                // The views are only touched while the activity is still alive.
                if (!activity.isFinishing()) {
                    // no speech recognizer installed: the button opens the menu instead
                    if (resolvers.size() == 0) {
                        fabVoice.setImageDrawable(ContextCompat.getDrawable(context, 2131230956));
                        fabVoice.setOnClickListener(view -> onMicClick(view));
                    }
                }
            }catch(Throwable ignored){}
        }
    }

    /**
     * Shows the text field and image when the box is checked. Hiding uses GONE for the field but
     * INVISIBLE for the image, so the image keeps its space.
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
        public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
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
     * Appends the source text to the target, preceded by a space; an empty source leaves the
     * target unchanged.
     */
    private static class AppendTextClickListener implements View.OnClickListener {

        private final EditText sourceEdit;
        private final EditText targetEdit;

        AppendTextClickListener(EditText sourceEdit, EditText targetEdit) {
            this.sourceEdit = sourceEdit;
            this.targetEdit = targetEdit;
        }

        @Override
        public void onClick(View arg0) {
            String label = sourceEdit.getText().toString();
            if (label.length() > 0) {
                String bodyText = targetEdit.getText().toString();
                String updatedBody = bodyText + " " + label;
                targetEdit.setText(updatedBody);
            }
        }
    }

    /**
     * A row in the list; children is the only mutable field.
     */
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

    private void refreshTaskAt(int taskIndex, int removeIndex, int kind, List<TaskItem> taskItems) {
        // Does nothing unless both indexes are set and removeIndex is inside taskItems.
        if(taskItems != null && removeIndex < taskItems.size() && removeIndex != -1 && taskIndex != -1){
            AlarmDatabaseHelper dbHelper = new AlarmDatabaseHelper(context);
            String[] nomsColonnes = {"Tid", "TaskTitle", "TaskBody", "TaskState", "DateYear", "DateMonth", "DateDay", "DateHour", "DateMinute", "InTimeHour", "InTimeMinute", "DateDayOfWeek", "TaskRepeat", "RepeatNumber", "TaskStrike", "AlarmOrNotif", "Repeating", "TaskSoundCheck", "TaskVibrateCheck", "TaskRingPath", "TaskRingType", "TaskPriority","TaskSnoozeTimeMillis"};

            Cursor cursor = null;
            // The sort order must match the one used to build the task lists, because taskIndex is
            // a row position in this cursor and is also split into the per-group lists further
            // down.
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
                    cursor.moveToPosition(taskIndex);
                    String taskID = cursor.getString(0);
                    String taskTitle = cursor.getString(1);
                    String taskBody = cursor.getString(2);
                    int taskStrike = cursor.getInt(14);
                    String alarmOrNotification = cursor.getString(15);
                    int taskPriority = cursor.getInt(21);
                    long snoozeMillis = cursor.getLong(22);
                    // AlarmOrNotif is stored as text. The value 1 selects the alarm receiver, and
                    // anything else uses the notification receiver.
                    int typeAlert = Integer.parseInt(alarmOrNotification);
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    int strike;
                    // TaskStrike toggles: a stored 0 becomes 1 with its reminder cancelled, and
                    // any other value becomes 0 with the reminder rescheduled.
                    if (taskStrike == 0) {//means it will be deactivated,cancel the alarm
                        cancelReminder(notificationManager, alarmManager, typeAlert, Integer.parseInt(taskID));
                        clearSnooze(dbHelper, Integer.parseInt(taskID), SystemClock.uptimeMillis(), snoozeMillis);
                        strike = 1;
                    } else {//means it will be activated,set the alarm
                        // The old reminder is cancelled first so that rescheduling never leaves a
                        // second one pending for the same task.
                        cancelReminder(notificationManager, alarmManager, typeAlert, Integer.parseInt(taskID));

                        int minutes, unixTime;
                        String taskRepeating = cursor.getString(16);
                        String soundCheckCase = cursor.getString(17);
                        String vibrateCheckCase = cursor.getString(18);
                        // Repeating holds a unit code and an optional count separated by a space,
                        // such as "2 3"; without a count the count is 1.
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
                        // Only the part of the month before any "-" is used as the number passed
                        // to Calendar.MONTH.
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
                        // A null ringtone path sends RingState 0, and any path sends 1.
                        boolean B2 = true;
                        if (taskRingtonePath == null) {
                            B2 = false;
                        }

                        Calendar cal = Calendar.getInstance();
                        // The current millisecond is kept rather than zeroed, so the trigger time
                        // is not a whole second.
                        final int millis = cal.get(Calendar.MILLISECOND);

                        cal.set(Calendar.YEAR, Integer.parseInt(taskYear));
                        cal.set(Calendar.MONTH, Month);

                        cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(taskDay));
                        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(taskHour));
                        cal.set(Calendar.MINUTE, Integer.parseInt(taskMinute));
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, millis);

                        // Seconds between repeats. For example "2 3" gives 60 * 3 * 60 = 10800
                        // seconds. Codes 3 to 5 all count in days, 6 is always one week whatever
                        // the count, and unknown codes mean no repeat.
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
                                // These products are int before being widened to long, so they
                                // stay exact only while the result fits in an int. For months that
                                // means a count up to 828; for years, a count up to 68.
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
                        // The negated task ID is both the broadcast request code and the TaskID
                        // extra, so the same task always maps to the same PendingIntent.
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

                        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching
                        // PendingIntent instead of keeping the old ones.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), taskIDN, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        long scheduledTime = cal.getTimeInMillis();
                        long now = System.currentTimeMillis();
                        // move a past repeating task forward to its next occurrence
                        if (minutes != 0 && repeat_seconds > 0 && scheduledTime < now) {
                            long difference = now - scheduledTime;
                            long step = repeat_seconds * 1000L;
                            // For example, a trigger 250 s in the past with a 100 s step gives 2 +
                            // 1 = 3 steps, so the trigger moves to 50 s ahead. A difference of
                            // exactly 200 s gives 2 steps, landing on the current time.
                            int steps = elapsedIntervals(difference, step) + 1;
                            if (difference % step == 0) {
                                steps -= 1;
                            }
                            scheduledTime += step * steps;
                        }
                        scheduleAlarm(alarmManager, scheduledTime, pendingIntent, Integer.parseInt(taskID));
                        strike = 0;
                    }
                    Map<String, Object> triggeredAlarms = new HashMap<>();

                    //fetch the map using the main position
                    triggeredAlarms = taskItems.get(removeIndex).data;

                    //change the status
                    triggeredAlarms.put("TaskActivate", strike);
                    HashMap<String, Object> myTasksLists = taskItems.get(removeIndex).data;

                    //save the new state in the database
                    final String STATE = "Tid" + "=?";
                    ContentValues dataToTransfer = new ContentValues();
                    dataToTransfer.put("TaskStrike", strike);
                    dbHelper.getWritableDatabase().update("Taches", dataToTransfer, STATE, new String[]{taskID});

                    //re-put that map in the list
                    if(taskIndex > -1) {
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
                        adapter.m(removeIndex);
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
     * Returns 0 for a zero step, which keeps the division defined; the caller only uses it with a
     * positive step.
     */
    private int elapsedIntervals(long difference, long step) {
        if (step == 0L) return 0;
        long steps = difference / step;
        return (int) steps;
    }

    /**
     * Shows the delete confirmation only if at least one item is checked. The flag is reset before
     * the snackbar shows, so the next click checks again.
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
            snackbar.setAction(deleteText, v12 -> onRefreshClick(v12));
            snackbar.show();
        }
    }

    private boolean isLollipopOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }


    /**
     * Returns the cursor row position of the task with this Tid, using the same ordering as the
     * list. An unknown Tid gives 0, which is indistinguishable from the first row.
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
                cursor.close();
            }
        } finally {
            dbHelper.close();
        }
        return position;
    }

    /**
     * Opens the editor for the row at cursorPosition. The column indexes here follow this method's
     * own column array, not the one in refreshTaskAt. A cursorPosition past the end does nothing.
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
                // A negative transitionMode starts with no shared element transition. Mode 0
                // shares only the title, and any other mode shares the title and body.
                if(transitionMode > -1) {
                    try {
                        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(recyclerPosition);
                        // A row scrolled off screen has no view holder; the exception falls
                        // through to a plain start without animation.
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
}
