/*
 * Carries one task row as immutable values: the constructor takes all twenty-five in a fixed
 * order, and each getter returns its field unchanged. Twenty-two are text, even hours and flags,
 * and only strike, priority and snooze time are numeric. The static currentIndex is shared by
 * every instance, and constructing a record leaves it as it was.
 */
package com.evribex.tasksfreemillenium;

/**
 * One row of the Taches table, in the column order of AlarmDatabaseHelper.insertTask.
 */
class TaskRecord {

    /**
     * Tid of the row that insertTask added last.
     */
    static int currentIndex;

    private final String taskTitle;
    private final String taskBody;
    private final String alarmOrNotif;
    private final String inTimeOrDate;
    private final String inTimeHour;
    private final String inTimeMinute;
    /**
     * As the Taches rows read in AddTaskTest show, the year is kept as text, and a note with no
     * date has "0".
     */
    private final String dateYear;
    /**
     * The stored month begins with the zero-based Calendar month and a dash, so March begins with
     * "2-".
     */
    private final String dateMonth;
    private final String dateDay;
    /**
     * A short day name such as Sun or Tue for the due day, which moves to the next day when a
     * delay crosses midnight.
     */
    private final String dateDayOfWeek;
    /**
     * The hour is zero-padded text, for example "08" for eight in the morning.
     */
    private final String dateHour;
    private final String dateMinute;
    private final String taskSoundCheck;
    /**
     * A ticked vibrate box is stored as "2".
     */
    private final String taskVibrateCheck;
    private final String taskState;
    private final String taskRepeat;
    /**
     * Repeat type and count separated by a space: type 3 with a count of 2 is "3 2".
     */
    private final String repeating;
    private final String repeatNumber;
    private final String repeatNumbPosition;
    /**
     * For a sound from the system picker, the picked content URI as a string, with ring type "1".
     */
    private final String taskRingPath;
    private final String taskRingName;
    private final String taskRingType;
    /**
     * 1 marks a struck task, such as a one-off whose time had passed when it was saved.
     */
    private final int taskStrike;
    /**
     * Priority as picked in the editor's colour gallery: 3 for gallery position 3, and 6 for an
     * assistant note.
     */
    private final int taskPriority;
    /**
     * Wall-clock milliseconds of a pending snooze, 0 when there is none.
     */
    private final long taskSnoozeTimeMillis;

    /**
     * All but three parameters are Strings, so two swapped text arguments still compile; keep the
     * order of the fields above.
     */
    TaskRecord(String taskTitle, String taskBody, String alarmOrNotif, String inTimeOrDate, String inTimeHour, String inTimeMinute, String dateYear, String dateMonth, String dateDay, String dateDayOfWeek, String dateHour, String dateMinute, String taskSoundCheck, String taskVibrateCheck, String taskState, String taskRepeat, String repeating, String repeatNumber, String repeatNumbPosition, String taskRingPath, String taskRingName, String taskRingType, int taskStrike, int taskPriority, long taskSnoozeTimeMillis) {
        this.taskTitle = taskTitle;
        this.taskBody = taskBody;
        this.alarmOrNotif = alarmOrNotif;
        this.inTimeOrDate = inTimeOrDate;
        this.inTimeHour = inTimeHour;
        this.inTimeMinute = inTimeMinute;
        this.dateYear = dateYear;
        this.dateMonth = dateMonth;
        this.dateDay = dateDay;
        this.dateDayOfWeek = dateDayOfWeek;
        this.dateHour = dateHour;
        this.dateMinute = dateMinute;
        this.taskSoundCheck = taskSoundCheck;
        this.taskVibrateCheck = taskVibrateCheck;
        this.taskState = taskState;
        this.taskRepeat = taskRepeat;
        this.repeating = repeating;
        this.repeatNumber = repeatNumber;
        this.repeatNumbPosition = repeatNumbPosition;
        this.taskRingPath = taskRingPath;
        this.taskRingName = taskRingName;
        this.taskRingType = taskRingType;
        this.taskStrike = taskStrike;
        this.taskPriority = taskPriority;
        this.taskSnoozeTimeMillis = taskSnoozeTimeMillis;
    }

    String getTaskTitle() {
        return taskTitle;
    }

    String getTaskBody() {
        return taskBody;
    }

    String getAlarmOrNotif() {
        return alarmOrNotif;
    }

    String getInTimeOrDate() {
        return inTimeOrDate;
    }

    String getInTimeHour() {
        return inTimeHour;
    }

    String getInTimeMinute() {
        return inTimeMinute;
    }

    String getDateYear() {
        return dateYear;
    }

    String getDateMonth() {
        return dateMonth;
    }

    String getDateDay() {
        return dateDay;
    }

    String getDateDayOfWeek() {
        return dateDayOfWeek;
    }

    String getDateHour() {
        return dateHour;
    }

    String getDateMinute() {
        return dateMinute;
    }

    String getTaskSoundCheck() {
        return taskSoundCheck;
    }

    String getTaskVibrateCheck() {
        return taskVibrateCheck;
    }

    String getTaskState() {
        return taskState;
    }

    String getTaskRepeat() {
        return taskRepeat;
    }

    String getRepeating() {
        return repeating;
    }

    String getRepeatNumber() {
        return repeatNumber;
    }

    String getRepeatNumbPosition() {
        return repeatNumbPosition;
    }

    String getTaskRingPath() {
        return taskRingPath;
    }

    String getTaskRingName() {
        return taskRingName;
    }

    String getTaskRingType() {
        return taskRingType;
    }

    int getTaskStrike() {
        return taskStrike;
    }

    int getTaskPriority() {
        return taskPriority;
    }

    long getTaskSnoozeTimeMillis() {
        return taskSnoozeTimeMillis;
    }
}
