/*
 * Handles the voice assistant's create-note action without showing any screen. onCreate checks the
 * action and reads the title and body extras. createNote turns them into a task record stamped
 * with the current date and time and the user's default ring, repeat and notification settings,
 * then inserts it through AlarmDatabaseHelper. After a successful insert,
 * AppSettings.AlarmStateHolder is set from TaskRecord.currentIndex. The activity finishes at the
 * end of onCreate whether or not a note was stored.
 */
package com.evribex.tasksfreemillenium;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class GoogleNowActivity extends AppCompatActivity {

    /////////////////////////////////
    //  GOOGLE (OK GOOGLE NOW)     //
    /////////////////////////////////
    private void createNote(Context context, String notificationTitle, String eventText) {
        // Every date and time part below comes from this single Calendar snapshot, so day, hour
        // and minute agree with each other.
        Calendar taskCalendarObj = Calendar.getInstance();
        String strAutoDelete = String.valueOf(0);
        int monthDay = taskCalendarObj.get(Calendar.DATE);
        int taskHour = taskCalendarObj.get(Calendar.HOUR_OF_DAY);
        int taskMinute = taskCalendarObj.get(Calendar.MINUTE);
        int weekDay = taskCalendarObj.get(Calendar.DAY_OF_WEEK);

        // Check for save H:M in 24h or 12h...
        boolean timeFormat = PreferenceStore.getBoolean2(context, "TimeFormat", true);
        String timeSet24 = "%02d";
        // When the 12-hour preference is chosen (false), the hour loses its zero padding, so 9
        // becomes "9" rather than "09"; the value itself is still HOUR_OF_DAY, from 0 to 23.
        if (timeFormat == false) { timeSet24 = "%d"; }

        String txtHour = String.format(Locale.US, timeSet24, taskHour);
        String txtMinute = String.format(Locale.US, "%02d", taskMinute);
        String.valueOf(monthDay);
        PreferenceStore.getString2(context, "TaskHour", txtHour);
        PreferenceStore.getString2(context, "TaskMinute", txtMinute);

        // Getting Ring URI of Task...
        int ringType = PreferenceStore.getInt2(context, "TaskRingType", 1);
        // The ring path defaults to null and the title to an empty string; both are stored as they
        // are.
        String taskRingPath = PreferenceStore.getString2(context, "TaskRingPath", null);
        String taskRingTitle = PreferenceStore.getString2(context, "TaskRingTitle", "");

        // Repeat, sound & vibrate settings...
        int prefSound = PreferenceStore.getInt2(context, "SpinnerRepeat", 0);
        // Each of these preferences defaults to 0 and goes into the record as a decimal string.
        int prefVibrate = PreferenceStore.getInt2(context, "SpinnerRepeatNumb", 0);
        int prefNotificationLED = PreferenceStore.getInt2(context, "SoundCheckBox", 0);
        int prefNotificationForeground = PreferenceStore.getInt2(context, "VibrateCheckBox", 0);

        String isWeekly = String.valueOf(2);
        String noteGroup = String.valueOf(1);
        String weekHour = String.valueOf(taskHour);
        String weekMinute = String.valueOf(taskMinute);
        String[] monthsArray = getResources().getStringArray(R.array.MonthsOFYear);
        String showTime = String.valueOf(prefVibrate);
        String alarmRepeatTypeStr = String.valueOf(prefSound);

        // formatDateTime yields "MM d HH mm yyyy", for example "03 5 14 07" followed by the year,
        // so splitting on spaces gives the month, day, hour and minute at indices 0 to 3.
        String taskTimeInMillis = formatDateTime(taskCalendarObj.getTimeInMillis());
        String[] stringParts = taskTimeInMillis.split(" ");

        // The month arrives zero-padded as "03", and parseInt turns it into 3.
        int numberMonth = Integer.parseInt(stringParts[0]);
        // The stored month is the zero-based index, a dash, then the name; month 3 becomes "2-"
        // plus monthsArray[2], so the array needs at least 12 entries.
        String MonthName = numberMonth - 1 + "-" + monthsArray[numberMonth - 1];
        String noteName = stringParts[1];
        String noteName2 = stringParts[2];
        String noteName3 = stringParts[3];

        String[] daysArray = getResources().getStringArray(R.array.DaysOFWeek);
        // DAY_OF_WEEK runs from 1 to 7 and is used as the index directly, so DaysOFWeek must have
        // at least 8 entries or Saturday (7) throws.
        String weekDayName = daysArray[weekDay];

        // Note Total Values...
        String notificationText = "";
        String[] stringPairs = null;
        // With a title, the title is the first text and the body the second; without one, the body
        // moves to the first text and the second is empty.
        if (notificationTitle != null) stringPairs = new String[]{notificationTitle, eventText};
        else stringPairs = new String[]{eventText, notificationText};

        String strCompletedDateTime = String.valueOf(0);

        String openActivityPackageName = "";

        // Adding note to database...
        TaskRecord dataTasksDB = new TaskRecord(stringPairs[0], stringPairs[1], isWeekly, noteGroup, weekHour, weekMinute, strCompletedDateTime, MonthName, noteName, weekDayName, noteName2, noteName3, String.valueOf(prefNotificationLED), String.valueOf(prefNotificationForeground), strAutoDelete, openActivityPackageName, alarmRepeatTypeStr, showTime, showTime, taskRingPath, taskRingTitle, String.valueOf(ringType), 0, 6, 0L);

        // The record is built positionally from the values above, so reordering its constructor
        // arguments would store the strings in the wrong fields without any error.
        AlarmDatabaseHelper myDatabaseValues = new AlarmDatabaseHelper(context);
        myDatabaseValues.insertTask(dataTasksDB);

    }


    ///////////////////////////////////////
    //      DATETIME FORMATTING          //
    ///////////////////////////////////////
    private String formatDateTime(long timeInMillis) {
        // SimpleDateFormat here uses the default locale; the pattern places the month first, which
        // is what createNote's split relies on.
        SimpleDateFormat dateFormat2 = new SimpleDateFormat("MM d HH mm yyyy");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        return dateFormat2.format(calendar.getTime());
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent1 = getIntent();

        // A missing intent or action skips straight to finish, so the activity closes without
        // doing anything.
        if (intent1 != null) {

            String action = intent1.getAction();

            if (action != null) {

                // Applying & Updating new language code of application...
                LocaleContextWrapper.updateLocaleConfig(this);

                // Only the create-note action on KitKat or later is handled; any other action just
                // reaches finish.
                if ("com.google.android.gms.actions.CREATE_NOTE".equals(action) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                    if (intent1.hasExtra(Intent.EXTRA_TEXT)) {

                        String taskName = null;

                        try {
                            // If reading the name extra throws, taskName stays null and the note
                            // is titled from the body alone.
                            taskName = intent1.getStringExtra("com.google.android.gms.actions.extra.NAME");
                        } catch (Exception e) { }

                        String noteBody = intent1.getStringExtra(Intent.EXTRA_TEXT);

                        // At least one of the title and the body must be non-empty; when both are
                        // null or empty, nothing is stored.
                        if ((taskName != null && taskName.length() > 0) || (noteBody != null && noteBody.length() > 0)) {

                            try {
                                // createNote reads month and day names from this activity's
                                // resources after the locale update above; any exception there
                                // skips the state updates but still reaches finish.
                                createNote(getApplicationContext(), taskName, noteBody);
                                AppSettings.AlarmStateHolder.colorBackground = 1;
                                AppSettings.AlarmStateHolder.anchorIndex = TaskRecord.currentIndex;
                            } catch (Exception e) { }
                        }
                    }
                }
            }
        }

        finish();
    }
}
