/*
 * Creates and migrates the SQLite file milleniumalarm.db, which holds six tables: tasks, world
 * clock cities, persons, alarms, timers and timer widgets. It also inserts task and city rows.
 * onCreate and onUpgrade build every table from the same CREATE TABLE methods, so a fresh install
 * and an upgraded one end with the same columns. onUpgrade first adds later columns with ALTER
 * TABLE and then tries CREATE TABLE for each table, ignoring every error. A step that fails
 * because its column or table already exists, or its table is missing, therefore never stops the
 * rest. The insert methods open a writable database, insert one row and close it.
 */
package com.evribex.tasksfreemillenium;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps no state of its own; each table definition comes from a public method that returns a
 * CREATE TABLE string.
 */
class AlarmDatabaseHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper compares version 12 with the version stored in the file. A stored value
     * below 12 triggers onUpgrade, and a missing file triggers onCreate, so raising this number is
     * what makes a new ALTER in onUpgrade run on existing installs.
     */
    public AlarmDatabaseHelper(Context context) {
        super(context, "milleniumalarm.db", null,  12);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // All statements are built first. Each execSQL below sits in its own try, so one failing
        // statement does not keep the later tables from being created.
        String sql = tasksTableSql();
        String taskCreate = worldClockTableSql();
        String persons = personsTableSql();
        String alarms = alarmsTableSql();
        String timers = timersTableSql();
        String timerswidgets = timersWidgetsTableSql();
        try {
            db.execSQL(sql);
        } catch (Exception ignore) { }
        try {
            db.execSQL(taskCreate);
        } catch (Exception ignore) { }
        try {
            db.execSQL(persons);
        } catch (Exception ignore) { }
        try {
            db.execSQL(alarms);
        } catch (Exception ignore) { }
        try {
            db.execSQL(timers);
        } catch (Exception ignore) { }
        try {
            db.execSQL(timerswidgets);
        } catch (Exception ignore) { }

    }



    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There are no per-version branches, so every step below runs on every upgrade, whatever
        // the old version. A step whose column or table is already there throws and is skipped.
        if (oldVersion < newVersion) {
            String alarms;
            // These are the alarm columns added after the first schema. The same names and
            // defaults appear in alarmsTableSql, so a new column must go in both places or fresh
            // and upgraded installs will differ.
            String tableSql = "ALTER TABLE Alarms ADD COLUMN AlarmMode INTEGER DEFAULT 0";
            try { db.execSQL(tableSql); }catch (Exception ignore){}
            tableSql = "ALTER TABLE Alarms ADD COLUMN AlarmMixed TEXT";
            try { db.execSQL(tableSql); }catch (Exception ignore){}
            tableSql = "ALTER TABLE Alarms ADD COLUMN AlarmRunApp TEXT";
            try { db.execSQL(tableSql); }catch (Exception ignore){}
            tableSql = "ALTER TABLE Alarms ADD COLUMN AlarmSnzProgress TEXT";
            try { db.execSQL(tableSql); }catch (Exception ignore){}
            tableSql = "ALTER TABLE Alarms ADD COLUMN AlarmSkipNext TEXT";
            try { db.execSQL(tableSql); }catch (Exception ignore){}
            tableSql = "ALTER TABLE Alarms ADD COLUMN NextAlarmTimeMillis INTEGER DEFAULT 0";
            try { db.execSQL(tableSql); }catch (Exception ignore){}
            tableSql = "ALTER TABLE Alarms ADD COLUMN AlarmRoutines TEXT";
            try { db.execSQL(tableSql); }catch (Exception ignore){}
            tableSql = "ALTER TABLE Alarms ADD COLUMN AlarmDates TEXT";
            try { db.execSQL(tableSql); }catch (Exception ignore){}
            tableSql = "ALTER TABLE Alarms ADD COLUMN AlarmDaysOfMonth TEXT";
            try { db.execSQL(tableSql); }catch (Exception ignore){}
            tableSql = "ALTER TABLE Alarms ADD COLUMN AlarmSnoozeTimeMillis INTEGER DEFAULT 0";
            try { db.execSQL(tableSql); }catch (Exception ignore){}
            // TaskPriority defaults to 6 here and in tasksTableSql, so task rows that existed
            // before the upgrade get 6.
            tableSql = "ALTER TABLE Taches ADD COLUMN TaskStrike INTEGER DEFAULT 0";
            try { db.execSQL(tableSql); }catch (Exception ignore){}
            tableSql = "ALTER TABLE Taches ADD COLUMN TaskPriority INTEGER DEFAULT 6";
            try { db.execSQL(tableSql); }catch (Exception ignore){}
            tableSql = "ALTER TABLE Taches ADD COLUMN TaskSnoozeTimeMillis INTEGER DEFAULT 0";
            try { db.execSQL(tableSql); }catch (Exception ignore){}
            // CREATE TABLE runs after the ALTERs. Where the table was missing, the ALTERs failed
            // and this builds it whole; where it exists, this throws and is ignored.
            tableSql = worldClockTableSql();
            try { db.execSQL(tableSql); }catch (Exception ignore){}
            tableSql = tasksTableSql();
            try { db.execSQL(tableSql); }catch (Exception ignore){}

            // On an install without the timer tables these ALTERs fail, and the CREATE statements
            // below supply the same columns with the same DEFAULT 0.
            tableSql = "ALTER TABLE Timers ADD COLUMN TimerStartTime INTEGER DEFAULT 0";
            try { db.execSQL(tableSql); }catch (Exception ignore){}
            tableSql = "ALTER TABLE TimersWidgets ADD COLUMN TimerWidgetStartTime INTEGER DEFAULT 0";
            try { db.execSQL(tableSql); }catch (Exception ignore){}
            tableSql = "ALTER TABLE Timers ADD COLUMN TimerSnoozeTimeMillis INTEGER DEFAULT 0";
            try { db.execSQL(tableSql); }catch (Exception ignore){}
            tableSql = "ALTER TABLE TimersWidgets ADD COLUMN TimerWidSnoozeTimeMillis INTEGER DEFAULT 0";
            try { db.execSQL(tableSql); }catch (Exception ignore){}

            String timersTable = timersTableSql();
            String timersWidgetsTable = timersWidgetsTableSql();
            // The widgets table is only created when the timers table was created as well
            try {
                db.execSQL(timersTable);
                db.execSQL(timersWidgetsTable);
            } catch (Exception ignore) {
            }

            // ActivBirthday defaults to 1, so persons stored before the upgrade get 1 in that
            // column, while the other added columns start as 0 or null.
            tableSql = "ALTER TABLE Persons ADD COLUMN ActivBirthday INTEGER DEFAULT 1";
            try { db.execSQL(tableSql); }catch (Exception ignore){}
            tableSql = "ALTER TABLE Persons ADD COLUMN MoreInfos TEXT";
            try { db.execSQL(tableSql); }catch (Exception ignore){}
            tableSql = "ALTER TABLE Persons ADD COLUMN ContactInfoState INTEGER DEFAULT 0";
            try { db.execSQL(tableSql); }catch (Exception ignore){}
            tableSql = "ALTER TABLE Persons ADD COLUMN ContactGroup TEXT";
            try { db.execSQL(tableSql); }catch (Exception ignore){}
            tableSql = "ALTER TABLE Persons ADD COLUMN ContactEventName TEXT";
            try { db.execSQL(tableSql); }catch (Exception ignore){}
            tableSql = "ALTER TABLE Persons ADD COLUMN ContactEventDate TEXT";
            try { db.execSQL(tableSql); }catch (Exception ignore){}
            tableSql = "ALTER TABLE Persons ADD COLUMN ContactSnoozeTimeMillis INTEGER DEFAULT 0";
            try { db.execSQL(tableSql); }catch (Exception ignore){}
            String personsTable = personsTableSql();
            try { db.execSQL(personsTable); }catch (Exception ignore){}
            alarms = alarmsTableSql();
            try { db.execSQL(alarms); }catch (Exception ignore){}



        }
    }



    /**
     * Must stay in step with the Timers ALTERs in onUpgrade, where TimerStartTime and
     * TimerSnoozeTimeMillis carry the same DEFAULT 0.
     */
    public String timersTableSql(){
        return "CREATE TABLE Timers(Tmid INTEGER PRIMARY KEY,"
                + "TimerTitle TEXT,"
                + "TimerRun INTEGER,"
                + "TimerTime TEXT,"
                + "TimerRingName TEXT,"
                + "TimerRingPath TEXT,"
                + "TimerRingDuration INTEGER,"
                + "TimerVibrDuration INTEGER,"
                + "TimerRingVolume TEXT,"
                + "TimerSoundCheck INTEGER,"
                + "TimerVibrateCheck INTEGER,"
                + "TimerNotifCheck INTEGER,"
                + "TimerRestartCheck INTEGER,"
                + "TimerRepeatNum INTEGER DEFAULT 0,"
                + "TimerStartTime INTEGER DEFAULT 0,"
                + "TimerSnoozeTimeMillis INTEGER DEFAULT 0)";

    }

    /**
     * TimersWidgets is keyed by TWidmid and adds TimerWidgetColor and TimerWidgetAppID beyond the
     * Timers columns. Its snooze column is named TimerWidSnoozeTimeMillis, the same name the ALTER
     * in onUpgrade uses.
     */
    public String timersWidgetsTableSql(){
        return "CREATE TABLE TimersWidgets(TWidmid INTEGER PRIMARY KEY,"
                + "TimerWidgetTitle TEXT,"
                + "TimerWidgetRun INTEGER,"
                + "TimerWidgetTime TEXT,"
                + "TimerWidgetRingName TEXT,"
                + "TimerWidgetRingPath TEXT,"
                + "TimerWidgetRingDuration INTEGER,"
                + "TimerWidgetVibrDuration INTEGER,"
                + "TimerWidgetRingVolume TEXT,"
                + "TimerWidgetSoundCheck INTEGER,"
                + "TimerWidgetVibrateCheck INTEGER,"
                + "TimerWidgetNotifCheck INTEGER,"
                + "TimerWidgetRestartCheck INTEGER,"
                + "TimerWidgetRepeatNum INTEGER DEFAULT 0,"
                + "TimerWidgetColor INTEGER,"
                + "TimerWidgetAppID INTEGER,"
                + "TimerWidgetStartTime INTEGER DEFAULT 0,"
                + "TimerWidSnoozeTimeMillis INTEGER DEFAULT 0)";

    }

    /**
     * Date parts and check flags are stored as TEXT and the picture as a BLOB. Apart from the key,
     * the INTEGER columns are ones onUpgrade also adds, with the same defaults.
     */
    public String personsTableSql(){
        return "CREATE TABLE Persons("
                + "id INTEGER PRIMARY KEY,"
                + "nom TEXT,"
                + "prenom TEXT,"
                + "DateBirth TEXT,"
                + "Year TEXT,"
                + "Month TEXT,"
                + "Day TEXT,"
                + "Hour TEXT,"
                + "Minute TEXT,"
                + "PhoneNumb TEXT,"
                + "EmailAdress TEXT,"
                + "SoundCheck TEXT,"
                + "VibrateCheck TEXT,"
                + "MonthNum TEXT,"
                + "DayofWeek TEXT,"
                + "ContactPicture BLOB,"
                + "ActivBirthday INTEGER DEFAULT 1,"
                + "MoreInfos TEXT,"
                + "ContactInfoState INTEGER DEFAULT 0,"
                + "ContactGroup TEXT,"
                + "ContactEventName TEXT,"
                + "ContactEventDate TEXT,"
                + "ContactSnoozeTimeMillis INTEGER DEFAULT 0)";
    }



    /**
     * Hour, minute, day and check fields are stored as TEXT. The ten columns from AlarmMode onward
     * are the ones onUpgrade adds to Alarms, in the same order.
     */
    public String alarmsTableSql(){
        return "CREATE TABLE Alarms(Aid INTEGER PRIMARY KEY,"
                + "AlarmLabel TEXT,"
                + "AlarmHour TEXT,"
                + "AlarmMinute TEXT,"
                + "AlarmType TEXT,"
                + "AlarmDays TEXT,"
                + "AlarmDaysNum TEXT,"
                + "AlarmState TEXT,"
                + "AlarmVolume TEXT,"
                + "AlarmPrgressVolCheck TEXT,"
                + "AlarmDuration TEXT,"
                + "AlarmRepteatNumb TEXT,"
                + "AlarmSnoozeTime TEXT,"
                + "AlarmStopMode TEXT,"
                + "AlarmSoundPath TEXT,"
                + "AlarmSoundName TEXT,"
                + "AlarmVibrateCheck TEXT,"
                + "AlarmVibDuration TEXT,"
                + "AtTimeOrInTime TEXT,"
                + "AlarmCalcDifficulty TEXT,"
                + "AlarmMode INTEGER DEFAULT 0,"
                + "AlarmMixed TEXT,"
                + "AlarmRunApp TEXT,"
                + "AlarmSnzProgress TEXT,"
                + "AlarmSkipNext TEXT,"
                + "NextAlarmTimeMillis INTEGER DEFAULT 0,"
                + "AlarmRoutines TEXT,"
                + "AlarmDates TEXT,"
                + "AlarmDaysOfMonth TEXT,"
                + "AlarmSnoozeTimeMillis INTEGER DEFAULT 0)";
    }

    /**
     * WorldClock has no columns added later, so onUpgrade only tries to create it.
     */
    public String worldClockTableSql(){
        return "CREATE TABLE WorldClock("
                + "WCid INTEGER PRIMARY KEY,"
                + "CityID TEXT,"
                + "CityName TEXT,"
                + "CityCountry TEXT)";
    }


    /**
     * The last three columns, TaskStrike, TaskPriority and TaskSnoozeTimeMillis, are the ones
     * onUpgrade adds to Taches.
     */
    public String tasksTableSql(){
        return "CREATE TABLE Taches(Tid INTEGER PRIMARY KEY,"
                + "TaskTitle TEXT,"
                + "TaskBody TEXT,"
                + "AlarmOrNotif TEXT,"
                + "InTimeOrDate TEXT,"
                + "InTimeHour TEXT,"
                + "InTimeMinute TEXT,"
                + "DateYear TEXT,"
                + "DateMonth TEXT,"
                + "DateDay TEXT,"
                + "DateDayOfWeek TEXT,"
                + "DateHour TEXT,"
                + "DateMinute TEXT,"
                + "TaskSoundCheck TEXT,"
                + "TaskVibrateCheck TEXT,"
                + "TaskState TEXT,"
                + "TaskRepeat TEXT,"
                + "Repeating TEXT,"
                + "RepeatNumber TEXT,"
                + "RepeatNumbPosition TEXT,"
                + "TaskRingPath TEXT,"
                + "TaskRingName TEXT,"
                + "TaskRingType TEXT,"
                + "TaskStrike INTEGER DEFAULT 0,"
                + "TaskPriority INTEGER DEFAULT 6,"
                + "TaskSnoozeTimeMillis INTEGER DEFAULT 0)";
    }


    /**
     * Tid is not set, so SQLite assigns the next rowid; TaskRecord.currentIndex keeps the row id
     * that insert returns, or -1 on failure.
     */
    void insertTask(TaskRecord rec){
        // getWritableDatabase opens the file and runs onCreate or onUpgrade first if needed. The
        // connection is closed again after the insert.
        SQLiteDatabase alarmDatabase = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("TaskTitle",rec.getTaskTitle());
        values.put("TaskBody",rec.getTaskBody());
        values.put("AlarmOrNotif",rec.getAlarmOrNotif());
        values.put("InTimeOrDate",rec.getInTimeOrDate());
        values.put("InTimeHour",rec.getInTimeHour());
        values.put("InTimeMinute",rec.getInTimeMinute());
        values.put("DateYear",rec.getDateYear());
        values.put("DateMonth",rec.getDateMonth());
        values.put("DateDay",rec.getDateDay());
        values.put("DateDayOfWeek",rec.getDateDayOfWeek());
        values.put("DateHour",rec.getDateHour());
        values.put("DateMinute",rec.getDateMinute());
        values.put("TaskSoundCheck",rec.getTaskSoundCheck());
        values.put("TaskVibrateCheck",rec.getTaskVibrateCheck());
        values.put("TaskState",rec.getTaskState());
        values.put("TaskRepeat",rec.getTaskRepeat());
        values.put("Repeating",rec.getRepeating());
        values.put("RepeatNumber",rec.getRepeatNumber());
        values.put("RepeatNumbPosition",rec.getRepeatNumbPosition());
        values.put("TaskRingPath",rec.getTaskRingPath());
        values.put("TaskRingName",rec.getTaskRingName());
        values.put("TaskRingType",rec.getTaskRingType());
        values.put("TaskStrike",rec.getTaskStrike());
        values.put("TaskPriority",rec.getTaskPriority());
        values.put("TaskSnoozeTimeMillis",rec.getTaskSnoozeTimeMillis());

        // insert returns a long row id, and the cast keeps it as an int. For example, a new row 42
        // gives 42 and a failed insert gives -1.
        TaskRecord.currentIndex = (int) alarmDatabase.insert("Taches", null, values);
        alarmDatabase.close();
    }


    /**
     * Adds one WorldClock row. WCid is left out so SQLite assigns it, and the returned row id is
     * not kept.
     */
    void insertWorldClockCity(CityRecord rec){
        SQLiteDatabase alarmDatabase = this.getWritableDatabase();
        ContentValues values = new ContentValues();


        values.put("CityID",rec.getCityId());
        values.put("CityName",rec.getCityName());
        values.put("CityCountry",rec.getCityCountry());

        alarmDatabase.insert("WorldClock", null, values);
        alarmDatabase.close();
    }




}
