/*
 * Rings a task alarm from a foreground service. onStartCommand reads the task extras, saves stream
 * volumes, may loosen the interruption filter and, for kind 0 tasks, listens for calls and plays a
 * ringtone or random song through one shared MediaPlayer at a fixed or rising volume while
 * vibrating; it can also speak the time and task. On API 29 and up a custom alarm notification
 * with snooze, edit and dismiss buttons replaces the placeholder shown at creation. When the ring
 * duration ends, a snooze broadcast is scheduled with AlarmManager, volumes are restored and the
 * service stops. All playback failures share one retry budget that walks fallback sounds, then
 * vibrates.
 */
package com.evribex.tasksfreemillenium;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

/**
 * Implements MediaPlayer.OnErrorListener so that asynchronous player errors reach onError, which
 * spends the same retry budget as the synchronous failures in startPlayback and playRingtone.
 */
public class TaskNotifService extends Service implements MediaPlayer.OnErrorListener {


    /**
     * Static and package-visible; it is true from onCreate until the end of onDestroy, so other
     * classes can tell whether an alarm service instance is alive.
     */
    static boolean isRunning = false;
    /**
     * Stream whose volume the service changes; -1 until startPlayback picks STREAM_ALARM or
     * STREAM_MUSIC. setAlarmVolume and the resume path in onPhoneStateChanged both write to
     * whichever stream was picked.
     */
    private int audioStream = -1;
    /**
     * Set only when the ringtone extra is a single character: 0 picks a bundled ringtone, 1 a
     * random system ringtone or alarm, and 2 a random song. A value of 2 also lets startPlayback
     * switch to a new song each time one finishes.
     */
    private int ringType;
    private String ringtonePath;
    private Uri ringtoneUri;
    /**
     * Static, so it is shared by every instance of the service; stopAlarm releases it on a
     * background thread and sets it back to null.
     */
    private static MediaPlayer alarmPlayer;
    /**
     * 0 while the alarm is active and -1 once stopAlarm has run; onPrepared and onError both check
     * for a value above -1, so callbacks that arrive after a stop do nothing.
     */
    private int playbackState = 0;
    private String alarmVolumeValue;
    private Vibrator vibrator;
    private Handler mainHandler;
    /**
     * The repeating {delay, on, off} pattern built by startVibrationAlarm; pulseVibration reuses
     * it when the alarm resumes after a call.
     */
    private long[] vibrationPattern;

    /**
     * Total vibration time in ms, computed as (preference position + 1) minutes; the default
     * position 4 gives 5 minutes, which is 300000 ms.
     */
    private long vibrationDurationMs;
    private int taskId;
    private TextToSpeech tts;
    private String taskTitle;
    private String taskBody;

    /**
     * Failure budget shared by startPlayback, playRingtone and onError. Starting at 3, the first
     * failure leaves 2 and retries with the system default chain, the second leaves 1 and retries
     * with the bundled ringtone, the third leaves 0 and retries the default chain again; a fourth
     * failure shows an error notification and vibrates instead.
     */
    private int retryCount = 3;
    /**
     * From the "VibrateCheckCase" extra: values 1 and 2 turn on vibration in startPlayback, and
     * values 2 and 3 turn on text to speech.
     */
    private int vibrateCheckCase;
    /**
     * Parsed as an int in startPlayback, where "2" selects the music stream when no headset is
     * reported; a null value is treated as 1.
     */
    private String ringTypeName;

    /**
     * Base step of the volume ramp in ms; the step that sets level i fires after i *
     * intensityFactor * intensityIntervalMs.
     */
    private int intensityIntervalMs;
    /**
     * Ramp multiplier: 2 on the alarm stream and 1 on the music stream.
     */
    private int intensityFactor;
    private boolean increasingVolume;
    /**
     * Starting level of the ramp: 1% of the stream maximum, rounded, and never below 1.
     */
    private int normalVolume;
    /**
     * Final level: the configured percentage of the stream maximum, rounded, and never below 1.
     */
    private int targetVolume;
    /**
     * Filter that was in force before the service changed it; the receiver updates it when the
     * user picks another filter, and restoreInterruptionFilter puts it back.
     */
    private int interruptionFilter;
    /**
     * Filter the service set itself; the receiver ignores broadcasts that report this value, so
     * the service's own change is never saved as the filter to restore.
     */
    private int appliedInterruptionFilter;
    private BroadcastReceiver interruptionReceiver;
    /**
     * All three handlers bind to the looper of the thread that constructs the service;
     * Objects.requireNonNull makes construction throw if that thread has none. stopAlarm clears
     * snoozeHandler, stopVibration clears vibrationHandler and cancelVolumeRamp clears
     * volumeRampHandler.
     */
    private final Handler snoozeHandler = new Handler(Objects.requireNonNull(Looper.myLooper()));
    private final Handler vibrationHandler = new Handler(Objects.requireNonNull(Looper.myLooper()));

    /**
     * Set once enableDoNotDisturb has changed the filter; startPlayback then forces a rising
     * volume, and onDestroy restores the filter.
     */
    private  boolean dndEnabled = false;
    private final Handler volumeRampHandler = new Handler(Objects.requireNonNull(Looper.myLooper()));

    /**
     * Set when a changed filter forced a rising volume that the user had not chosen; the ramp step
     * then drops to 500 ms.
     */
    private boolean forceMaxIntensity = false;
    private TelephonyManager telephonyManager;
    private CallStateListener phoneStateListener;
    /**
     * True when the alarm starts while a call is off-hook. onPrepared starts the player, pauses it
     * at once and clears the flag, so later call-state changes control playback.
     */
    private boolean callInProgress;
    /**
     * Id of the placeholder foreground notification shown in onCreate; showAlarmNotification
     * cancels it after the alarm notification becomes the foreground one.
     */
    private final int notifID = 9269;
    /**
     * After the first pass of enableDoNotDisturb this is true, so later passes run only while a
     * headset is reported.
     */
    private boolean policyAccessChanged = false;
    private int snoozeHours;
    private int snoozeMinutes;
    /**
     * Cursor row of the last song picked, used by pickRandomSong to avoid picking it again.
     */
    private int lastSongPosition;
    /**
     * The first call-state callback after registration is skipped, so the state reported right
     * away does not pause or resume the alarm.
     */
    private boolean ignoreNextPause = true;
    /**
     * When this preference is false, isHeadsetConnected always returns false, so the alarm behaves
     * as if no headset were present.
     */
    private  boolean speakersSound;
    private SimpleDateFormat timeFormat;
    private AudioFocusRequest audioFocusRequest;
    /**
     * Overlay frame handed to ThemeUtils; it stays set only when showOverlay returns false, and
     * onDestroy passes it to removeOverlay.
     */
    private ViewGroup notifFrame;
    /**
     * The three saved volumes use -1 to mean "not read"; restoreVolumes skips any stream still at
     * -1.
     */
    private  int savedMusicVolume = -1;
    private int savedAlarmVolume = -1;
    private int savedSystemVolume = -1;
    private boolean headsetConnected;
    /**
     * Cleared on the first vibration while the volume rises, so the escalating waveform plays at
     * most once.
     */
    private boolean firstVibration = true;

    private String speechTimePrefix;

    /**
     * Goes foreground at once with a placeholder notification on the default channel; on API 29
     * and up, showAlarmNotification later replaces it with the real alarm notification.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;

        startForegroundNotification("Alarm");
    }

    /**
     * Creates the low-importance "millenium_default" channel used by the placeholder and error
     * notifications. Its name joins two string resources, and each one falls back to a hard-coded
     * English word if the lookup throws.
     */
    private void createDefaultChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String string0 = "Task";
            try
            {
                string0 = getString(R.string.SpeakToSetTask);

            }
            catch (Exception e)
            {
            }
            String string1 = "Notification";
            try
            {
                string1 = getString(R.string.TaskNotif);

            }
            catch (Exception e)
            {
            }
            String TaskNotif = string0 + " " + string1;
            String CHANNEL_ID = "millenium_default";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, TaskNotif, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.canShowBadge();
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * With kase 0 this builds the same low-importance default channel as createDefaultChannel; any
     * other value builds the high-importance "millenium_loud" channel named by one string only.
     */
    private void createChannel(Context context, int kase) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String string1 = "Notification";
            try
            {
                string1 = getString(R.string.TaskNotif);

            }
            catch (Exception e)
            {
            }
            if(kase == 0) {
                String string0 = "Task";
                try {
                    string0 = getString(R.string.SpeakToSetTask);

                } catch (Exception e) {
                }
                String TaskNotif = string0 + " " + string1;
                String CHANNEL_ID = "millenium_default";
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, TaskNotif, NotificationManager.IMPORTANCE_LOW);
                notificationChannel.canShowBadge();
                notificationManager.createNotificationChannel(notificationChannel);
            }
            else
            {
                String TaskNotif = string1;
                String CHANNEL_ID = "millenium_loud";
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, TaskNotif, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.canShowBadge();
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }



    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is possible when the system restarts a sticky service; nothing is rung and
        // the service stays sticky.
        if (intent == null)
            return START_STICKY;
        Bundle extras = intent.getExtras();
        boolean useBundle = false;
        BaseBundle extr = null;

        // On API 21 and up the extras are read through a freshly fetched BaseBundle. The Bundle
        // fetched first is cleared, and it is fetched again only if that fresh fetch comes back
        // null.
        if(supportsAudioAttributes()) {
            if (extras != null)
                extras.clear();
            extr = getIntentExtras(intent);
            if (extr == null) {
                extras = intent.getExtras();
                useBundle = false;
            } else
                useBundle = true;
        }
      // Bundle.getInt returns 0 for a missing key, so a missing "TaskID" gives task id 0.
      taskId = getIntExtra(extras, extr, useBundle, "TaskID");
        // A value of 1 starts the alarm and 2 stops it; any other value leaves the service running
        // without doing anything.
        int startPlayer = getIntExtra(extras, extr, useBundle, "StartPlyer");
        if (startPlayer == 1)
        {
            // If the user has blocked the ring channel, no alarm is shown. Instead the app stores
            // a flag to show help later, vibrates the short pattern for 4 s and then stops the
            // service and removes its notification.
            boolean notifEnabled = ThemeUtils.areNotificationsEnabled(getApplicationContext(), "millenium_ring");
            if (!notifEnabled)
            {
                try
                {
                    PreferenceStore.putBoolean2(getApplicationContext(), "ShowNotifHelp", true);

                }
                catch (Exception e)
                {
                }
                startVibrationAlarm(getApplicationContext(), 4000, true);
                snoozeHandler.postDelayed(() -> stopAlarmService(true), 4000);
                return START_NOT_STICKY;
            }
            // Only task kind 0 registers the call listener and schedules the sound; other kinds
            // still get the notification and the snooze timer.
            int iD = getIntExtra(extras, extr, useBundle, "TaskKind");
            int pos = PreferenceStore.getInt2(getApplicationContext(), "TaskVibrDuraPosition", 4);
            pos = pos + 1;
            vibrationDurationMs = 60 * 1000 * pos;
            AudioManager audio = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            // Order matters here: speakersSound must be read before isHeadsetConnected uses it,
            // volumes must be saved before anything changes them, and enableDoNotDisturb needs the
            // headset result.
            speakersSound = PreferenceStore.getBoolean2(getApplicationContext(), "SpeakersSound", true);
            headsetConnected = isHeadsetConnected(audio);
            saveVolumes(audio);
            enableDoNotDisturb();
            if(iD == 0) {
                try {
                    telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                       // If a call is already off-hook, the player will pause as soon as it is
                       // prepared instead of ringing over the call.
                       if(telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
                          callInProgress = true;
                      }
                    phoneStateListener = new CallStateListener();
                    listenForCalls();
                } catch (Exception e) {

                }
            }
            try
            {
                taskTitle = getStringExtra(extras, extr, useBundle, "TaskTitle");
            }
            catch (Exception e)
            {
                // getStringExtra already catches its own exceptions, so this fallback applies only
                // if the exception comes from somewhere else; a null title is turned into an empty
                // string below.
                taskTitle = getString(R.string.NewTaskTitle);
            }
            taskBody = getStringExtra(extras, extr, useBundle, "TaskBody");
            ringTypeName = getStringExtra(extras, extr, useBundle, "TaskRingType");
            if (taskBody == null)
                taskBody = "";
            if (taskTitle == null)
                taskTitle = "";

            boolean TimeFormat = PreferenceStore.getBoolean2(getApplicationContext(), "TimeFormat", true);
            vibrateCheckCase = getIntExtra(extras, extr, useBundle, "VibrateCheckCase");
            boolean isSpeak = false;
            // Cases 2 and 3 speak the current time, title and body once the text-to-speech engine
            // has initialised.
            if(vibrateCheckCase == 2 || vibrateCheckCase == 3 )
                isSpeak = true;

            // The preference defaults to true, which means the 24-hour "HH:mm" format; false gives
            // "h:mm a". The same format is spoken and shown as the notification subtext.
            if (!TimeFormat)
                timeFormat = new SimpleDateFormat("h:mm a");
            else
                timeFormat = new SimpleDateFormat("HH:mm");
        if(isSpeak) {
            speechTimePrefix = getString(R.string.SpeachCurrentTime);
            // Text-to-speech initialisation is asynchronous; speaking happens in the callback, and
            // only if the engine reports SUCCESS.
            tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {

                    speakTime(status);
                }
            });
        }
            int RingState = getIntExtra(extras, extr, useBundle, "RingState");
            // RingState 1 means a ringtone is chosen. Otherwise ringtoneUri stays null, and
            // pickRingtoneUri falls back to the system default alarm.
            if (RingState == 1) {
                ringtonePath = getStringExtra(extras, extr, useBundle, "TaskRingtone");
                if (ringtonePath != null) {
                    try {
                        // A one-character value is a ring type code, not a URI, and is replaced
                        // here by a real path. Any exception in this block leaves ringtonePath as
                        // it was before the exception.
                        if (ringtonePath.length() == 1) {
                            ringType = Integer.parseInt(ringtonePath);
                            Random random = new Random();
                            switch (ringType) {
                                case 0: {
                                    // nextInt(10) + 1 gives a number from 1 to 10, so the path
                                    // names one of ringtone_1 to ringtone_10.
                                    ringtonePath = "android.resource://com.evribex.tasksfreemillenium/raw/ringtone_" + String.valueOf(random.nextInt(10) + 1);
                                    break;
                                }
                                case 1: {
                                    // The bitmask asks for ringtones and alarms together. If the
                                    // cursor is null or empty, ringtonePath keeps the
                                    // one-character code.
                                    int kase = RingtoneManager.TYPE_RINGTONE | RingtoneManager.TYPE_ALARM;
                                    RingtoneManager mRingtonePickerManage =  new RingtoneManager(this);
                                    mRingtonePickerManage.setType(kase);
                                    Cursor mRingtonePickerCursor = null;
                                    try {
                                        mRingtonePickerCursor = mRingtonePickerManage.getCursor();
                                    } catch (Exception e) {

                                    }

                                    if (mRingtonePickerCursor != null) {
                                        int count = mRingtonePickerCursor.getCount();
                                        if (count > 0) {
                                            int randomInt = random.nextInt(count);
                                            int randomInt1 = randomInt;
                                            mRingtonePickerCursor.moveToPosition(randomInt1);
                                            Uri tone = mRingtonePickerManage.getRingtoneUri(randomInt1);
                                            ringtonePath = tone.toString();
                                        }

                                    }

                                    break;
                                }
                                case 2: {

                                    // Passing isRestart true skips the repeat check and leaves
                                    // ringtoneUri alone; the parse just below sets it from the
                                    // chosen path.
                                    pickRandomSong(random, true);
                                    break;
                                }

                            }

                        }
                    } catch (Exception e) {

                    }
                    try {

                        ringtoneUri = Uri.parse(ringtonePath);
                    } catch (Exception e) {
                        ringtoneUri = null;
                    }
                }
            } else {
                ringtoneUri = null;
            }
            alarmVolumeValue = PreferenceStore.getString2(getApplicationContext(), "AlarmVolValue", "50");
        increasingVolume = PreferenceStore.getBoolean2(getApplicationContext(), "IncreasingVolume", false);
            // The sound starts 500 ms later on mainHandler; onDestroy removes that callback if the
            // service ends first.
            if(iD == 0)
            {
                if (mainHandler == null)
                    mainHandler = new Handler(Objects.requireNonNull(Looper.myLooper()));
                mainHandler.postDelayed(() ->
                {
                    startAlarmSound();
                }, 500);

            }
            // The full-screen activity gets the original extras plus the volumes saved before the
            // alarm changed any of them.
            Intent notificationIntent = new Intent(this, TaskAlarm.class);
            notificationIntent.putExtras(Objects.requireNonNull(intent.getExtras()));
            notificationIntent.putExtra("IsFullScreen", 1);
            notificationIntent.putExtra("InitialAlarm", savedAlarmVolume);
            notificationIntent.putExtra("InitialMusic", savedMusicVolume);
            notificationIntent.putExtra("InitialSystem", savedSystemVolume);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The task id is the request code, so each task has its own PendingIntent;
            // FLAG_UPDATE_CURRENT replaces the extras of one that already exists.
            PendingIntent contentIntent =  PendingIntent.getActivity(this, taskId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            snoozeHours = PreferenceStore.getInt2(getApplicationContext(), "TaskSnoozeHour", 0);
            snoozeMinutes = PreferenceStore.getInt2(getApplicationContext(), "TaskSnoozeMinute", 5);
            // This has to run after the snooze preferences and timeFormat are set, because the
            // notification shows both.
            showAlarmNotification(this, notificationIntent, contentIntent, taskId, taskTitle, taskBody);
            // With the defaults of 0 hours and 5 minutes this gives 300 s, or 300000 ms.
            int seconds = (snoozeHours * 3600) + (snoozeMinutes * 60);
            int snoozeDelayMs = seconds * 1000;
            // Values below 1000 are minutes and larger values are taken as milliseconds: the
            // default 5 gives 300000 ms, while 1500 means 1.5 s.
            int duration = PreferenceStore.getInt2(getApplicationContext(), "TaskRingDurationPosition", 5);
            int duaraionMS;
            if(duration < 1000)
                duaraionMS = duration * 60 * 1000;
            else
                duaraionMS = duration;

            // Once the ring duration has passed, the task is snoozed for snoozeDelayMs, unless
            // stopAlarm clears snoozeHandler first.
            postSnooze(intent, snoozeDelayMs,duaraionMS);
        }
        else if (startPlayer == 2) {
            stopAlarmService(true);
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    /**
     * Returns true on API 21 and up, which is the level where onStartCommand reads extras through
     * BaseBundle.
     */
    private boolean supportsAudioAttributes() {
        if (Build.VERSION.SDK_INT >= 21)
            return true;
        else
            return false;
    }

    @TargetApi(21)
    private BaseBundle getIntentExtras(Intent intent) {

       return intent.getExtras();
    }


    /**
     * Index 0 uses ringtoneUri if it is set, and otherwise the system default chain.
     */
    private void startAlarmSound() {

            startPlayback(getApplicationContext(), pickRingtoneUri(0), vibrateCheckCase, ringTypeName, alarmVolumeValue);
    }

    /**
     * Joins the spoken prefix and the current time with a space, for example the prefix followed
     * by "14:05" in 24-hour mode.
     */
    private String formatTimeLabel(){
        Date currentTime = new Date();
        String timeString = timeFormat.format(currentTime);

        return speechTimePrefix + " " + timeString;
    }
    private void speakTime(int status) {
        if(status == TextToSpeech.SUCCESS){

           // Title and body follow the time, each preceded by a full stop and two spaces;
           // QUEUE_FLUSH in speech drops any earlier utterance.
           String textToSpeech = formatTimeLabel() + ".  " + taskTitle + ".  " + taskBody;
            speech(tts,textToSpeech);
        }
    }



    @SuppressLint("NewApi")
    private int getIntExtra(Bundle extras, BaseBundle extr, boolean useBundle, String key) {
        if (useBundle)
            return extr.getInt(key);
        else
            return extras.getInt(key);
    }

    @SuppressLint("NewApi")
    private String getStringExtra(Bundle extras, BaseBundle extr, boolean useBundle, String key) {
        // Any exception returns null; callers replace a null title or body with an empty string.
        try {
            if (useBundle)
                return extr.getString(key);
            else
                return extras.getString(key);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Index 1 prefers the bundled ringtone_3. Otherwise the chosen ringtoneUri is used, or, if it
     * is null, the first non-null of: default alarm, default ringtone, bundled ringtone_3, default
     * notification sound.
     */
    private Uri pickRingtoneUri(int index){
        Uri uriSound = ringtoneUri;

        if (index == 1) {
            uriSound = defaultRingtoneUri();
            if (uriSound != null)
                return uriSound;
        }

        if (uriSound == null) {
            uriSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

            if (uriSound == null) {
                uriSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                if (uriSound == null) {
                    uriSound = defaultRingtoneUri();
                    if (uriSound == null) {
                        uriSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
            }

        }

        return uriSound;
    }


    /**
     * URI of the bundled ringtone_3 raw resource; it is null only if parsing throws.
     */
    private Uri defaultRingtoneUri(){
        Uri uri = null;
        try
        {
            uri = Uri.parse("android.resource://com.evribex.tasksfreemillenium/raw/ringtone_" +
                    "3");
        }
        catch (Exception e)
        {
        }
        return uri;
    }

    /**
     * Runs before any volume change. A stream whose read fails keeps -1, and restoreVolumes then
     * leaves it alone.
     */
    private void saveVolumes(AudioManager audio) {
        try {
            savedMusicVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            savedAlarmVolume = audio.getStreamVolume(AudioManager.STREAM_ALARM);
            savedSystemVolume = audio.getStreamVolume(AudioManager.STREAM_SYSTEM);
        }
        catch ( Exception ignored){

        }
    }

    /**
     * Queries device music sorted by title and picks a random row. With isRestart false it also
     * avoids the last row played and updates ringtoneUri. The path is a content URI built from the
     * row's _ID, or the DATA column when the id is empty.
     */
    private void pickRandomSong(Random r, boolean isRestart) {
        String TITLE = MediaStore.Audio.Media.TITLE;
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String [] projection  = new String[] { TITLE,  MediaStore.Audio.Media.DATA, MediaStore.Audio.Media._ID  };
        try {
            grantUriPermission("com.evribex.tasksfreemillenium", musicUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        catch (Exception e) {

        }
        Cursor cur = null;

        try {
            cur = getApplicationContext().getContentResolver()
                    .query(musicUri, projection, MediaStore.Audio.Media.IS_MUSIC
                            + " != 0", null, TITLE);
        }
        catch (Exception e){

        }

        if (cur != null) {
            try {
                if (cur.getCount() > 0) {
                    // With 5 songs and a last row of 2, up to three draws are tried; if all three
                    // give 2, the row becomes 1. If the last row is 0 and the draws give 0, a new
                    // draw + 1 falls in 1..count, and the clamp below keeps it in range.
                    int rand = r.nextInt(cur.getCount());
                    // Try not to pick the song that was played last time
                    if (!isRestart && lastSongPosition == rand) {
                        rand = r.nextInt(cur.getCount());
                        if (lastSongPosition == rand) {
                            rand = r.nextInt(cur.getCount());
                            if (lastSongPosition == rand) {
                                rand = rand - 1;
                                if (rand < 0)
                                    rand = 0;
                                if (rand == 0) {
                                    if (lastSongPosition == 0) {
                                        rand = r.nextInt(cur.getCount()) + 1;
                                    }
                                }
                            }
                        }
                    }
                    // The clamp matters when the count is 1: the +1 case gives 1, which is clamped
                    // back to 0, so the only song repeats.
                    if (rand >= cur.getCount())
                        rand = cur.getCount() - 1;
                    lastSongPosition = rand;
                    cur.moveToPosition(rand);

                    String id = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media._ID));
                    if (id == null || id.length() <= 0)
                        ringtonePath = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.DATA));
                    else
                        ringtonePath = ("content://media/external/audio/media/" + id);
                }
            }

            finally {
                if (cur != null)
                    cur.close();
            }
        }
        // Used only when ringtonePath is still null, for example when the query failed before any
        // path was ever set.
        if (ringtonePath == null)
            ringtonePath = ("android.resource://com.evribex.tasksfreemillenium/raw/ringtone_3");

        // During a restart the caller parses ringtonePath itself, so ringtoneUri is left untouched
        // here.
        if (!isRestart) {
            try {
                ringtoneUri = Uri.parse(ringtonePath);
            } catch (Exception e) {
                ringtoneUri = null;
            }
        }
    }

    /**
     * Starts playback once prepareAsync finishes, unless stopAlarm has already set playbackState
     * to -1 or released the player.
     */
    private class AlarmPreparedListener implements MediaPlayer.OnPreparedListener
    {
        @Override
        public void onPrepared(MediaPlayer mp) {
           if (alarmPlayer != null && playbackState > -1) {
               try {
                     // Audio focus is requested only when no call is active.
                     if(!callInProgress)
                           requestAudioFocus();


                      alarmPlayer.start();


                  // During a call the player is started and then paused at once, and the ramp is
                  // cancelled. Clearing the flag hands control to onPhoneStateChanged, which
                  // restarts the ramp and the player when the call ends.
                  if(callInProgress) {
                      alarmPlayer.pause();
                      cancelVolumeRamp();
                      callInProgress = false;
                  }
               }
               catch (Exception e)
               {
                   e.printStackTrace();
                   Toast.makeText(getApplicationContext(), "Media Player can't start!",
                                  Toast.LENGTH_LONG).show();
                }
            }
        }
    }



    /**
     * Asks for transient focus. On API 26 and up the request is kept in audioFocusRequest so that
     * abandonAudioFocus can release exactly that request.
     */
    private void requestAudioFocus() {
        try
        {
            AudioManager audioManager =  (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioFocusRequest =  new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .build();
                if (audioFocusRequest != null)
                    audioManager.requestAudioFocus(audioFocusRequest);
            }
            else {
               audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Sets up and prepares the shared player. alarm is the vibrate case, noError is the ring type
     * as text, and volume is a percentage string. Volume and vibration are applied before
     * prepareAsync, and onPrepared starts the sound. A failure retries itself with a fallback URI
     * while the retry budget lasts.
     */
    private void startPlayback(Context context, Uri sound, int alarm, String noError, String volume){

            // The player is created once and reused on retries and restarts; the error listener
            // sends asynchronous failures to onError.
            if (alarmPlayer == null) {
                alarmPlayer = new MediaPlayer();
                alarmPlayer.setOnErrorListener(this);
            }

            // If the percentage text does not parse, 50% is used.
            int volume1 = 50;
            String volumeValue = volume;
            try {

                volume1 = Integer.parseInt(volumeValue );
            } catch (Exception e) {
            }

            audioStream = AudioManager.STREAM_ALARM;
            intensityFactor = 2;
            int kase = 1;
            if(noError != null)
                 kase = Integer.parseInt(noError);
            // When the service changed the interruption filter, a rising volume is forced, using
            // the shortest ramp step.
            if (dndEnabled && increasingVolume == false) {
                increasingVolume = true;
                forceMaxIntensity = true;
            }

            // Without a headset, ring type 2 or a rising volume moves playback to the music stream
            // with ramp factor 1; with a headset it stays on the alarm stream.
            if (!headsetConnected)
                if (kase == 2 || increasingVolume) {
                    audioStream = AudioManager.STREAM_MUSIC;
                    intensityFactor = 1;
                }
            try {
                alarmPlayer.setDataSource(getApplicationContext(), sound);
                AudioManager audioManager =  (AudioManager)  context.getSystemService(Context.AUDIO_SERVICE);
                int ringerMode = audioManager.getRingerMode();
                boolean forceSound = PreferenceStore.getBoolean2(context, "TaskForceSound", true);
                double audioMaxVolume = audioManager.getStreamMaxVolume(audioStream);
                double volumePercent = (double) volume1;
                // Example: a stream maximum of 7 at 50% gives round(3.5) = 4; a result of 0 is
                // raised to 1 so the alarm is never muted.
                targetVolume = (int) Math.round((audioMaxVolume * volumePercent / 100));
                if(targetVolume == 0)
                    targetVolume = 1;
                // Vibration starts here for cases 1 and 2, unless the phone is silent and forcing
                // sound is off; its run time is vibrationDurationMs.
                if (alarm == 1 || alarm == 2) {
                    if(!(ringerMode == AudioManager.RINGER_MODE_SILENT) || forceSound)
                    startVibrationAlarm(context, vibrationDurationMs, false);
                }
                // In silent mode without forced sound, it returns after setting the data source,
                // without changing volume or preparing, so only the notification (and no
                // vibration) remains.
                if(ringerMode == AudioManager.RINGER_MODE_SILENT && forceSound == false)
                    return;
                intensityIntervalMs = 5000; // fallback
                if (increasingVolume == false)
                    try {
                        audioManager.setStreamVolume(audioStream, targetVolume, 0);
                    } catch (Exception ignored) {
                    }
                else {
                    int intensityPosition = PreferenceStore.getInt2(getApplicationContext(), "AlarmIntensityPosition", 2);
                    boolean advancedState = PreferenceStore.getBoolean2(getApplicationContext(), "AdvancedIntensityState", false);
                    if (advancedState) {
                        String intensityMin = PreferenceStore.getString2(getApplicationContext(), "AdvancedIntensityMin", "01");
                        String intensitySec = PreferenceStore.getString2(getApplicationContext(), "AdvancedIntensitySec", "00");
                        int totalSec = (Integer.parseInt(intensityMin) * 60) + Integer.parseInt(intensitySec);
                        // The ramp is spread over the configured time. For example, "01" min and
                        // "00" s gives 60 s; with factor 1 and a target of 15 the step is 60000 /
                        // 15 = 4000 ms, so level i fires at i * 4000 ms and level 15 lands at 60
                        // s.
                        intensityIntervalMs = (totalSec * 1000) / (intensityFactor * targetVolume);

                    } else {
                        // Position 2, the default, keeps the 5000 ms fallback; positions 0, 1, 3
                        // and 4 map to 1, 2, 12 and 20 seconds.
                        if (intensityPosition == 0)
                            intensityIntervalMs = 1000;
                        else if (intensityPosition == 1)
                            intensityIntervalMs = 2000;
                        else if (intensityPosition == 3)
                            intensityIntervalMs = 12000;
                        else if (intensityPosition == 4)
                            intensityIntervalMs = 20000;

                    }
                    if (forceMaxIntensity)
                        intensityIntervalMs = 500;
                    volumePercent = 1;
                    // The ramp starts at 1% of the maximum: with a maximum of 15 that rounds to 0,
                    // which is then raised to 1.
                    normalVolume = (int) Math.round((audioMaxVolume * volumePercent / 100));
                    if(normalVolume == 0)
                        normalVolume = 1;
                    try {
                        audioManager.setStreamVolume(audioStream, normalVolume, 0);
                    } catch (Exception ignored) {

                    }
                    // The ramp timers start now, before the player has been prepared.
                    rampVolume();
                }

                setPlayerStream(alarmPlayer, audioStream);
                    alarmPlayer.setOnPreparedListener(new AlarmPreparedListener());

                // For random songs with song change turned on, finishing a song loads another one;
                // otherwise the sound loops until the service stops it.
                if (PreferenceStore.getBoolean2(getApplicationContext(), "ChangeRandomMusic", false) && ringType == 2) {
                    alarmPlayer.setOnCompletionListener(MediaPlayer -> {
                        onAlarmCompleted(MediaPlayer);
                    });
                } else

                    alarmPlayer.setLooping(true);

                alarmPlayer.prepareAsync();
            } catch (Exception e) {
                // Retries clear the chosen ringtone and recurse with the same arguments. When the
                // budget reaches 1 the bundled ringtone is tried; otherwise the system default
                // chain is used.
                if (retryCount > 0) {
                    ringtoneUri = null;
                    retryCount = retryCount - 1;
                    if (retryCount == 1)
                        kase = 1;
                    else
                        kase = 0;
                    Uri uri = pickRingtoneUri(kase);
                    startPlayback(getApplicationContext(), uri, alarm, noError, volume);
                } else {
                    Intent intent = new Intent(this, MainActivity.class);
                    try {
                        // If posting on the default channel throws, the channel is created and the
                        // post retried; if that also throws, a toast shows the first posting
                        // error. In every case a 10-second vibration follows.
                        showErrorNotification(this, "Media Player not loading error 01! ", e.toString(), "millenium_default", intent, 14088);
                    } catch (Exception r) {
                        createChannel(this, 0);
                        try {
                            showErrorNotification(this, "Media Player not loading error 01! ", e.toString(), "millenium_default", intent, 14088);
                        } catch (Exception f) {

                            Toast.makeText(getApplicationContext(), "Please try to reinstall the App. Error: " + r.toString(), Toast.LENGTH_LONG).show();
                        }

                    }
                    startFallbackVibration();
                }
            }
    }

    /**
     * Below API 21 only the legacy stream type is set. From API 21 the alarm usage carries the
     * chosen legacy stream, so that stream's volume, just set above, governs the sound.
     */
    private void setPlayerStream(MediaPlayer alarmPlayer, int audioStream) {
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            alarmPlayer.setAudioStreamType(audioStream);
        else {
            AudioAttributes aa = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setLegacyStreamType(audioStream)
                    .build();
            alarmPlayer.setAudioAttributes(aa);
        }
    }

    /**
     * Runs after each later song ends; playRingtone picks a song again itself, and the song that
     * plays is the one picked there.
     */
    private void onSongCompleted(MediaPlayer mp){

    Random r = new Random();
        pickRandomSong(r, false);

        playRingtone();
    }

    /**
     * Runs after the first song ends. playRingtone then installs onSongCompleted for every song
     * that follows.
     */
    private void onAlarmCompleted(MediaPlayer mediaPlayer){
        playRingtone();
    }


/**
 * Resets the shared player to idle so a new data source can be set, then loads a freshly picked
 * song. With no player it does a full startPlayback. Failures spend the shared retry budget
 * exactly as startPlayback does.
 */
private void playRingtone(){
    Random r = new Random();

    pickRandomSong(r, false);

    if (alarmPlayer != null) {
        alarmPlayer.reset();

        alarmPlayer.setOnCompletionListener(MediaPlayer -> {
            onSongCompleted(MediaPlayer);
        });
        try {
            Uri uri = pickRingtoneUri(0);
            alarmPlayer.setDataSource(getApplicationContext(), uri);
            alarmPlayer.setOnPreparedListener(new AlarmPreparedListener());
            alarmPlayer.prepareAsync();
            return;
        } catch (Exception e) {

            if (retryCount > 0) {
                ringtoneUri = null;
                retryCount = retryCount - 1;
                int kase = 0;
                if (retryCount == 1)
                    kase = 1;
                Uri uri = pickRingtoneUri(kase);

                startPlayback(getApplicationContext(), uri, vibrateCheckCase, ringTypeName, alarmVolumeValue);
                return;
            } else {
                Intent intent = new Intent(this, MainActivity.class);
                try {
                    showErrorNotification(this, "Media Player not loading error 01! ", e.toString(), "millenium_default", intent, 14088);
                } catch (Exception r1) {
                    createChannel(this, 0);
                    try {
                        showErrorNotification(this, "Media Player not loading error 01! ", e.toString(), "millenium_default", intent, 14088);
                    } catch (Exception f) {

                        Toast.makeText(getApplicationContext(), "Please try to reinstall the App. Error: " + r1.toString(), Toast.LENGTH_LONG).show();
                    }

                }
                startFallbackVibration();
                return;
            }
        }
    } else {
        startPlayback(getApplicationContext(), pickRingtoneUri(0), vibrateCheckCase, ringTypeName, alarmVolumeValue);
        return;
    }
}
    /**
     * The order matters. The call listener and the pending snooze are cancelled first;
     * playbackState becomes -1 so that late prepare or error callbacks are ignored; the player is
     * stopped if playing, then released off the main thread; audio focus is abandoned last.
     */
    private void stopAlarm(){
        stopListeningCalls();
        try {
            snoozeHandler.removeCallbacksAndMessages(null);
        }
        catch (Exception e){

        }

        playbackState = -1;
        try {
            if (alarmPlayer != null) {
                if (alarmPlayer.isPlaying())
                    alarmPlayer.stop();

                new Thread(() -> {
                    try {
                        if (alarmPlayer != null)
                            alarmPlayer.release();
                        // The static field is cleared on the background thread after release, so a
                        // later startPlayback creates a new player.
                        alarmPlayer = null;
                    } catch (Exception ignored) {
                    }
                }).start();


            }
        }
        catch (Exception e)
        {
        }
        abandonAudioFocus();
    }


    /**
     * Writes to audioStream, which may be the music stream rather than the alarm stream. Flag 0
     * changes the volume without showing any volume UI.
     */
    private void setAlarmVolume(int volume){
        try {
            AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(audioStream, volume, 0);
        }
        catch (Exception ignored){

        }
    }



    private void stopListeningCalls() {
        try
        {
            // LISTEN_NONE unregisters the listener. When no listener was ever set up (task kinds
            // other than 0), the call throws and the exception is ignored.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        catch (Exception e)
        {
            
        }
    }

    /**
     * Below API 21 the utterance id goes in a HashMap; from API 21 it goes in both the Bundle and
     * the id argument. Finishing or failing shuts the engine down, so each alarm speaks at most
     * once.
     */
    private void speech(TextToSpeech speech, String message){
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            HashMap<String, String> map = new HashMap<>();
            map.put("utteranceId", "MyTaskNotifId");
            speech.speak(message, TextToSpeech.QUEUE_FLUSH, map);
        }
        else{
            Bundle bundle = new Bundle();

            bundle.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MyTaskNotifId");

           speech.speak(message, TextToSpeech.QUEUE_FLUSH, bundle, "MyTaskNotifId");

        }
        speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {

            @Override
            public void onStart(String utteranceId) {

            }

            @Override
            public void onDone(String utteranceId) {
                stopSpeech();
            }

            @Override
            public void onError(String utteranceId, int errorCode) {
               stopSpeech();
            }

            @Override
            public void onError(String utteranceId) {
                stopSpeech();
            }
        });
    }

    /**
     * Stops and shuts down the engine; after shutdown the engine cannot speak again.
     */
    private void stopSpeech() {
        try {

            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }

        }
        catch (Exception e)
        {

        }
    }

    // Once the ring duration is over, the task is snoozed
    private void postSnooze(Intent intent, final long snoozeDelayMs, long duaraionMS) {
        // Posted on snoozeHandler so that stopAlarm's removeCallbacksAndMessages cancels the
        // snooze when the alarm is dismissed before the duration ends.
        snoozeHandler.postDelayed(() ->{
            scheduleSnooze(intent, snoozeDelayMs);

        }, duaraionMS);
    }


    private void scheduleSnooze(Intent intent, long snoozeDelayMs) {

        Intent snoozeIntent = new Intent(this, TasksSnoozeReceiver.class);

        // The snooze broadcast carries the original extras. Its request code is the negated task
        // id, so each task keeps its own snooze PendingIntent.
        snoozeIntent.putExtras(Objects.requireNonNull(intent.getExtras()));

        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), -taskId,
                snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager =  (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        scheduleAlarm(this, alarmManager, System.currentTimeMillis() + snoozeDelayMs, pendingIntent, taskId);
        String remind = getString(R.string.RemindMeIn);
        // With 0 hours and 5 minutes the toast reads the remind prefix, then "5" and the minutes
        // word; when both values are 0 no toast is shown.
        String dur = "";
        if(snoozeHours > 0) {
            String hour = getString(R.string.Hours);
            dur+=snoozeHours + " " + hour + " ";
        }
        if(snoozeMinutes > 0) {
            String min = getString(R.string.Minutes);
            dur+= snoozeMinutes + " " + min ;
        }

        if(dur.length() > 0){
            Toast.makeText(getApplicationContext(), remind + " " + dur, Toast.LENGTH_LONG).show();
        }
        try
        {
            // Volumes are restored before the service stops, so the user's levels come back after
            // an automatic snooze.
            restoreVolumes(getApplicationContext());

        } catch (Exception ignored) {
        }
        stopAlarmService(true);
    }

    /**
     * From API 21 this uses setAlarmClock with a show intent that opens MainActivity for the task;
     * a negative id is made positive first. API 19 and 20 use setExact, and older versions use
     * set, both as RTC wake-ups.
     */
    private void scheduleAlarm(Context context, AlarmManager alarmManager, long triggerAtMillis, PendingIntent taskAlarmPendingIntent, int AlarmID) {
        int SDK_INT = Build.VERSION.SDK_INT;
        if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(AlarmID < 0)
                AlarmID = - AlarmID;
            Intent popUpIntent = new Intent(context, MainActivity.class);
            popUpIntent.putExtra("TaskEditID", AlarmID);
            popUpIntent.putExtra("StopWatchOpen", 0);
            popUpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent popUpPendingIntent = PendingIntent.getActivity(context, AlarmID,
                    popUpIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.setAlarmClock
                    (new AlarmManager.AlarmClockInfo(triggerAtMillis,
                            popUpPendingIntent),
                            taskAlarmPendingIntent);
        } else if (SDK_INT >= Build.VERSION_CODES.KITKAT)
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, taskAlarmPendingIntent);
        else
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, taskAlarmPendingIntent);
    }

    private void stopAlarmService(boolean cancelNotification){
        stopAlarm();
        // The alarm notification is posted under the negated task id, which is why it is cancelled
        // by that id. Each call in this file passes true, so the service always leaves the
        // foreground and stops itself.
        if (cancelNotification) {
            NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); //Cancel Notification
            notifyManager.cancel(-taskId);
            try {
                stopForeground(true);
            }
            catch (Exception ignored){

            }

            try
            {
                stopSelf();
            }
            catch (Exception e)
            {
            }

        }

    }


    /**
     * On API 26 and up only the stored request is abandoned, and it is then cleared; older
     * versions abandon with a null listener.
     */
    private void abandonAudioFocus() {

        try {
            AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if(audioFocusRequest != null) {
                    audioManager.abandonAudioFocusRequest(audioFocusRequest);
                    audioFocusRequest = null;
                }
            } else {
                audioManager.abandonAudioFocus(null);
            }
        }
        catch (Exception ignored){

        }
    }


    /**
     * Needed as soon as the service is created: the placeholder goes onto the default channel,
     * which is created first on API 26 and up, under id 9269.
     */
    private void startForegroundNotification(String contentText){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try{
                createDefaultChannel(this);
            }
            catch (Exception e){
                try{
                    e.printStackTrace();
                }
                catch (Exception e1){

                }
            }
        }


        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);

        String CHANNEL_ID = "millenium_default";
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);


        notificationBuilder.setSmallIcon(R.drawable.ic_looks_one_black_24dp);
        notificationBuilder.setContentText(contentText);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setGroup(contentText);

        try {
            startForeground(notifID, notificationBuilder.build());
        }
        catch (Exception e){
            try{
                e.printStackTrace();
            }
            catch (Exception e1){

            }


        }

    }

    @Override
    public void onDestroy() {
        // Removes the delayed sound start in case the service ends within the 500 ms delay.
        try {
            if (mainHandler != null)
                mainHandler.removeCallbacksAndMessages(null);
        }
        catch (Exception ignored){

        }

        // The teardown order is: overlay, volume ramp, vibration, playback, filter receiver, then
        // the interruption filter restored 300 ms later through a new handler on the current
        // looper.
        ThemeUtils.removeOverlay(getApplicationContext(), notifFrame);
        cancelVolumeRamp();
        stopVibration();
        stopAlarm();
        if(interruptionReceiver != null)
            unregisterReceiver(interruptionReceiver);


        if (dndEnabled)
            new Handler(Objects.requireNonNull(Looper.myLooper())).postDelayed(this::restoreInterruptionFilter
                    , 300);
        isRunning = false;
        try
        {
            super.onDestroy();
        }
        catch (Exception e)
        {

        }

    }

    /**
     * Posts one timer per level from normalVolume + 1 up to targetVolume; any earlier ramp is
     * cleared first so a resume after a call does not stack timers. Example: normal 1, target 4,
     * factor 2 and a 5000 ms step set levels 2, 3 and 4 at 20, 30 and 40 seconds.
     */
    private void rampVolume() {
        cancelVolumeRamp();
        for (int i = normalVolume + 1; i < targetVolume + 1; i++) {
            final int volume = i;
                volumeRampHandler.postDelayed(() ->{
                    setAlarmVolume(volume);
                }, volume * intensityFactor * intensityIntervalMs);
        }
    }

    private void cancelVolumeRamp() {
        try
                {
            volumeRampHandler.removeCallbacksAndMessages(null);
        }
        catch (Exception ignored){

        }
    }


    /**
     * Stops the motor and drops every pending vibration callback (stop, restart or pulse end), but
     * only if a vibrator was ever obtained.
     */
    private void stopVibration() {
        try {
            if (vibrator != null) {
                vibrator.cancel();
                vibrationHandler.removeCallbacksAndMessages(null);
            }
        }
        catch (Exception ignored){

        }
    }

    /**
     * Each preference position indexes a string array whose value times 100 gives milliseconds: a
     * value of 5 gives 500 ms. A short vibration ignores the preferences and uses 600 ms on and
     * 300 ms off. The pattern repeats until cancelVibrator runs after the given duration.
     */
    private void startVibrationAlarm(Context context, long duration, boolean shortVibration) {

        vibrator = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
        String[] items = getResources().getStringArray(R.array.VibrateParamsSpinner);


        int pos = PreferenceStore.getInt2(context, "VibrationDurationPosition", 4);
        int pausePos = PreferenceStore.getInt2(context, "VibrationPausePosition", 4);

        int vibrationDuration = Integer.parseInt(items[pos]) * 100;
        int alarmPause = Integer.parseInt(items[pausePos]) * 100;
        if(shortVibration)
        {
            vibrationDuration = 600;
            alarmPause = 300;
        }

        vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);

        // The leading 0 is the initial delay, so the pattern begins with vibration.
        vibrationPattern = new long[]{0, vibrationDuration, alarmPause};

        vibratePattern(vibrator, vibrationPattern);

        vibrationHandler.postDelayed(this::cancelVibrator, duration);
    }



    private void vibratePattern(Vibrator vibrator, long[] pattern) {

        // Below API 26 the pattern repeats from index 0 until it is cancelled.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            vibrator.vibrate(pattern, 0);
    }
        else {
            // The escalating pattern is used once, on the first vibration with increasing volume
            boolean useExtendedPattern = false;
            if(firstVibration && increasingVolume) {
                firstVibration = false;
                useExtendedPattern = true;
            }

            // Prepare effect object - either predefined long waveform or the short pattern
            VibrationEffect effect;
            if (useExtendedPattern) {
                try {
                    // The timings add up to 23000 ms of pauses and pulses that lengthen as the
                    // pauses shorten; with repeat -1 the waveform plays once, and the 25-second
                    // restart begins the regular pattern about 2 seconds after it ends.
                    long[] extendedPattern = {0, 100, 4000, 200, 4000,
                            200, 3000, 300, 3000, 300, 2000, 400, 2000, 400,
                            1000, 500, 1000, 600};
                    // Amplitudes grow from weak to full strength, pauses stay silent
                    int[] amplitudes = {0, 50, 0, 50,0,50,0,150, 0,150,0,150, 0,200,0,200,0, 255};
                    if (vibrator.hasAmplitudeControl()) {
                        // Device supports amplitude control - use custom waveform with amplitudes
                        effect = VibrationEffect.createWaveform(extendedPattern, amplitudes, -1);
                    } else {
                        // No amplitude control - just use timings
                        effect = VibrationEffect.createWaveform(extendedPattern, -1);
                    }
                }
                catch (Exception e){
                    effect = null;
                }
                // If building the waveform failed, the first-vibration flag is still consumed and
                // the regular repeating pattern is used instead.
                if (effect != null) {
                    // Switch back to the regular pattern after 25 seconds
                    try {
                        vibrationHandler.postDelayed(() -> {
                            restartVibration(vibrator, pattern);
                        }, 25 * 1000);
                    }
                    catch (Exception e1){

                    }
                }
            } else {

                effect = null;
            }
            // Apply the vibration
          if (useExtendedPattern && effect != null) {
                vibrator.vibrate(effect); // Use extended pattern
            }
            else
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0)); // Use default pattern
        }

    }

    /**
     * Called 25 s after the escalating waveform; since firstVibration is now false, vibratePattern
     * falls back to the repeating pattern.
     */
    private void restartVibration(Vibrator vibrator, long[] pattern) {
        try {
            vibrator.cancel();
            vibratePattern(vibrator, pattern);

        }  catch (Exception e){
        }
    }


    /**
     * Used when a call ends: it restarts the repeating pattern for the full vibrationDurationMs,
     * not just the time that was left.
     */
    private void pulseVibration() {
        try {
            if (vibrator != null) {
                    vibratePattern(vibrator, vibrationPattern);
                    vibrationHandler.postDelayed(this::cancelVibration, vibrationDurationMs);
                }
            } catch (Exception ignored){
        }
    }

    private void cancelVibration() {
        vibrator.cancel();
    }


    /**
     * A fixed 10-second vibration that stands in for sound when no playback attempt succeeds.
     */
    private void startFallbackVibration() {
        if(vibrator == null)
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            vibrator.vibrate(10000);
        } else {
            long milliseconds = 10000;
            VibrationEffect vibe =
                    VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE);

            vibrator.vibrate(vibe);
        }
    }

    /**
     * State 1 pauses the player, the ramp and the vibration; state 2 resumes them. State 0 comes
     * only from a listener that has not mapped any state yet and does nothing.
     */
    private void onPhoneStateChanged(int state) {
        if (ignoreNextPause) {
            ignoreNextPause = false;
            return;
        }
        // Only a player that is already playing is paused; cancelVolumeRamp and stopVibration run
        // whether or not a player exists.
        if (state == 1) {
            try
            {
                if (alarmPlayer != null && alarmPlayer.isPlaying()) {
                    alarmPlayer.pause();
                }
            }
            catch (Exception ignored){

            }
            cancelVolumeRamp();
            stopVibration();
        } else if (state == 2) {
            try
            {
                if (alarmPlayer != null && !alarmPlayer.isPlaying()) {

                    // A rising volume starts over from normalVolume rather than from where it was
                    // when the call began.
                    if (increasingVolume) {
                        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

                        try {
                            audioManager.setStreamVolume(audioStream, normalVolume, 0);
                        } catch (Exception ignored) {
                        }
                        rampVolume();
                    }
                    alarmPlayer.start();
                }

            }
            catch (Exception ignored){

            }
            // Vibration restarts on every state 2 event, including an idle or ringing report that
            // was not preceded by a pause.
            pulseVibration();
        }
    }
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Once playbackState is -1 the error is ignored; otherwise the player is reset and a
        // fallback URI is tried (the bundled ringtone when the budget reaches 1), or it vibrates
        // when the budget is spent or the retry throws.
        if (playbackState > -1) {
            if (retryCount > 0) {
                ringtoneUri = null;
                retryCount = retryCount - 1;
                try {
                    mp.reset();
                    startPlayback(getApplicationContext(), pickRingtoneUri(retryCount == 1 ? 1 : 0), vibrateCheckCase, ringTypeName, alarmVolumeValue);
                } catch (Exception e) {
                    startFallbackVibration();
                }
            } else
                startFallbackVibration();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        return true;
    }


    class CallStateListener extends PhoneStateListener {
        // 1 pauses the alarm during a call, 2 resumes it
        int callState = 0;
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Idle and ringing both map to resume, so an incoming call that is still ringing does
            // not silence the alarm; only an off-hook call pauses it. Any other state keeps the
            // previous value.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                case TelephonyManager.CALL_STATE_RINGING:
                    callState = 2;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    callState = 1;
                    break;
            }

            TaskNotifService.this.onPhoneStateChanged(callState);
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    /**
     * Requires telephonyManager and phoneStateListener to be set first, as onStartCommand does for
     * task kind 0; any exception is ignored and the alarm then runs without call handling.
     */
    private void listenForCalls() {

        try
        {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Returns false when speakers sound is turned off. Below API 23 it checks wired or A2DP
     * output; from API 23 it scans outputs for wired headphones, wired headset, Bluetooth A2DP or
     * SCO. An exception also gives false.
     */
    private boolean isHeadsetConnected(AudioManager audioManager) {
        if(speakersSound == false)
            return false;
        try {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
                return audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn();
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : devices) {
                int type = device.getType();

                switch (type) {
                    case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                    case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                    case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                    case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                        return true;

                }
            }
        }
        catch (Exception e){

        }
        return false;
    }

    /**
     * Each stream is restored only if its volume was read and now differs from the saved value;
     * exceptions per stream, and any Throwable overall, are ignored.
     */
    private void restoreVolumes(Context context) {
        try{
            AudioManager audioManager = (AudioManager) context.getSystemService(AUDIO_SERVICE);


            if (savedMusicVolume > -1)
                try {
                    int value = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    if (savedMusicVolume != value)
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedMusicVolume, 0);
                } catch (Exception ignored) {

                }

                if (savedAlarmVolume > -1)
                    try {
                        int value = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                        if (savedAlarmVolume != value)
                            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, savedAlarmVolume, 0);
                    } catch (Exception ignored) {

                    }

                if (savedSystemVolume > -1)
                    try {
                        int value = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
                        if (savedSystemVolume != value)
                            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, savedSystemVolume, 0);
                    } catch (Exception ignored) {

                    }
        }
        catch (Throwable ignored) {

        }

    }
    private void enableDoNotDisturb() {
        // The first call always runs; later calls run only while a headset is reported.
        if(policyAccessChanged == false || headsetConnected) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                interruptionFilter = notificationManager.getCurrentInterruptionFilter();
                boolean canToggle = false;
                if (interruptionFilter == NotificationManager.INTERRUPTION_FILTER_PRIORITY
                        || interruptionFilter == NotificationManager.INTERRUPTION_FILTER_UNKNOWN) {
                    canToggle = true;
                }
                // Because && binds tighter than ||, the filter changes when it is NONE, PRIORITY
                // or UNKNOWN, or when a headset is reported and the filter is anything but ALL.
                // Policy access must also be granted.
                if (interruptionFilter == NotificationManager.INTERRUPTION_FILTER_NONE || canToggle || headsetConnected && interruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL) {
                    if (notificationManager.isNotificationPolicyAccessGranted()) {
                        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                        int ringerMode = audioManager.getRingerMode();
                        boolean forceSound = PreferenceStore.getBoolean2(getApplicationContext(), "TaskForceSound", true);
                        if (!(ringerMode == AudioManager.RINGER_MODE_SILENT) || forceSound) {
                            // Example: PRIORITY, or any case with a headset, switches to ALL; NONE
                            // without a headset switches to ALARMS only.
                            appliedInterruptionFilter = headsetConnected || canToggle ? NotificationManager.INTERRUPTION_FILTER_ALL : NotificationManager.INTERRUPTION_FILTER_ALARMS;
                            notificationManager.setInterruptionFilter(appliedInterruptionFilter);
                            dndEnabled = true;
                            if (interruptionReceiver == null) {
                                // Keeps interruptionFilter current if the user picks a different
                                // filter while the alarm rings, so onDestroy restores the user's
                                // latest choice.
                                interruptionReceiver = new BroadcastReceiver() {
                                    @Override
                                    public void onReceive(Context context, Intent intent) {
                                        if (intent != null && Objects.equals(intent.getAction(), NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED)) {
                                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                            int currentFilter = notificationManager.getCurrentInterruptionFilter();
                                            if (currentFilter != appliedInterruptionFilter)
                                                interruptionFilter = currentFilter;
                                        }
                                    }
                                };
                            }
                            IntentFilter intentFilter = new IntentFilter();
                            intentFilter.addAction(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED);
                            registerReceiver(interruptionReceiver, intentFilter);

                        }
                    }
                }
                }
                // Marked after the first attempt, even when access was missing or nothing changed;
                // an exception thrown earlier in the block skips this line.
                policyAccessChanged = true;
            }
            catch (Exception ignored){

            }
        }
    }


    @TargetApi(Build.VERSION_CODES.M)
    private void restoreInterruptionFilter() {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.setInterruptionFilter(interruptionFilter);
        }
        catch (Exception ignored){

        }
    }


    /**
     * Posts an auto-cancelling, high-priority alarm-category notification that opens the given
     * intent. It throws if the channel cannot be used, which callers handle by creating the
     * channel and retrying.
     */
    private void showErrorNotification(Context context, String title, String text, String channelId, Intent intent, int notificationId ){


        PendingIntent contentIntent =  PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context, channelId);
        notifyBuilder.setAutoCancel(true);
        notifyBuilder.setSmallIcon(R.drawable.ic_priority_high_black_24dp);
        notifyBuilder.setContentTitle(title);
        notifyBuilder.setContentText(text);

        notifyBuilder.setContentIntent(contentIntent);
        notifyBuilder.setCategory(NotificationCompat.CATEGORY_ALARM);
        notifyBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notifyBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notifyBuilder.setWhen(System.currentTimeMillis());
        NotificationManagerCompat nManagerCompat = NotificationManagerCompat.from(context);
        nManagerCompat.notify(notificationId, notifyBuilder.build());

    }

    /**
     * Does nothing below API 29, where the placeholder notification stays. From API 29 it builds a
     * custom alarm notification with a full-screen intent, applies the theme's background and text
     * colours, and makes it the foreground notification only when ThemeUtils.showOverlay returns
     * true.
     */
    private void showAlarmNotification(Context context, Intent intent, PendingIntent contentIntent, int notificationId, String title, String textContentHour) {
       String notifTitle = "";

        if (Build.VERSION.SDK_INT >= 29) {
            try
            {
                notifTitle = context.getString(R.string.NewTaskTitle) + " : ";

            }
            catch (Exception ignored)
            {
            }
            String channelId = "millenium_ring";
            try
            {
                channelId = createRingChannel(context);
            }
            catch (Exception e)
            {
            }

            boolean TimeFormat = PreferenceStore.getBoolean2(context, "TimeFormat", true);
            String hoursPart = "";
            String minPart;
            // The hours field is zero-padded only in 24-hour mode, while minutes are always two
            // digits: 1 hour and 5 minutes in 24-hour mode give "01" and "05", each followed by
            // its unit word in lower case.
            if (snoozeHours > 0) {
                String hoursText = "%d";
                if (TimeFormat)
                    hoursText = "%02d";
                String hours;
                hours = String.format(Locale.US, hoursText, snoozeHours);
                hoursPart = hours + context.getString(R.string.TaskRemindInHour).toLowerCase(Locale.ROOT);
            }
            if (snoozeMinutes > 0) {
                String minText = "%02d";
                String minutes;
                minutes = String.format(Locale.US, minText, snoozeMinutes);
                minPart = minutes + context.getString(R.string.TaskRemindInMinutes).toLowerCase(Locale.ROOT);
            } else
                minPart = "";

            String SnoozeText = context.getString(R.string.AlarmSnooze);
            if (snoozeHours > 0)
                SnoozeText = SnoozeText + " " + hoursPart;
            if (snoozeMinutes > 0)
                SnoozeText = SnoozeText + " " + minPart;
            Date currentTime = new Date();
            String timeString = timeFormat.format(currentTime);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
            builder.setOngoing(true);
            builder.setTicker(notifTitle + title + ". " + SnoozeText);
            builder.setContentTitle(title);
            builder.setContentText(textContentHour);
            builder.setSubText(timeString);

            builder.setSmallIcon(R.drawable.ic_looks_one_black_24dp);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setCategory(NotificationCompat.CATEGORY_ALARM);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setFullScreenIntent(contentIntent, true);
            builder.setWhen(System.currentTimeMillis());
            builder.setShowWhen(true);



            // All three actions open TaskAlarm with the original extras: the snooze button sends
            // DismissAction 1, the edit button 2 and the dismiss button 3.
            Intent StopIntent = new Intent(context, TaskAlarm.class);
            Intent dismissIntent = new Intent(context, TaskAlarm.class);
            Intent Statetent = new Intent(context, TaskAlarm.class);
            try
            {
                StopIntent.putExtras(Objects.requireNonNull(intent.getExtras()));
                StopIntent.putExtra("DismissAction", 1);
                Statetent.putExtras(Objects.requireNonNull(intent.getExtras()));
                Statetent.putExtra("DismissAction", 2);

                dismissIntent.putExtras(Objects.requireNonNull(intent.getExtras()));
                dismissIntent.putExtra("DismissAction", 3);

                StopIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Statetent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                dismissIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            }
            catch (Exception e)
            {

            }
            PendingIntent pendingIntentSnooze = null;
            try{
                // The offsets 10000, 20000 and 40000 keep the three request codes distinct for a
                // task: task 7 gets 10007, 20007 and 40007, so FLAG_UPDATE_CURRENT does not make
                // one action overwrite another.
                pendingIntentSnooze = PendingIntent.getActivity(context, 10000 + notificationId, StopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            }
            catch (Exception e){

            }
            int mBackgroundRes = -1;
            PendingIntent pendingIntentSt = null;
            try
            {
                pendingIntentSt = PendingIntent.getActivity(context, 20000 + notificationId, Statetent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            catch (Exception e)
            {
            }

            PendingIntent dismissPendingIntent = null;
            try{
                dismissPendingIntent = PendingIntent.getActivity(context, 40000 + notificationId, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            catch (Exception e){

            }
            try
            {
                // A theme position picks the background drawable, with background_1 as the
                // default; if anything fails, mBackgroundRes stays -1 and the layout keeps its own
                // background.
                int backgroundPosition = PreferenceStore.getInt2(context, "BackGround", 13);
                TypedArray themeBackgrounds = context.getResources().obtainTypedArray(R.array.BackgroundColor2);
                int currentBackground = themeBackgrounds.getResourceId(backgroundPosition, R.drawable.background_1);
                themeBackgrounds.recycle();
                mBackgroundRes = currentBackground;

            }
            catch (Exception e)
            {
            }
            RemoteViews notificationLayout = new RemoteViews(context.getPackageName(), R.layout.task_notif);
            try
            {
                int titlesPos = PreferenceStore.getInt2(context, "TitlesColor", 20);
                int textPos = PreferenceStore.getInt2(context, "TextColor", 0);

                TypedArray colors = context.getResources().obtainTypedArray(R.array.TextColors);

                int titleColorId = colors.getResourceId(titlesPos ,R.color.TitlesColors);
                int textColorId = colors.getResourceId(textPos,R.color.TitlesColors);
                colors.recycle();

                int  titleColor = ContextCompat.getColor(context, titleColorId);
                int textColor = ContextCompat.getColor(context, textColorId);
                notificationLayout.setTextColor(R.id.TaskBody, textColor);
                notificationLayout.setTextColor(R.id.TaskTitle, titleColor);
                notificationLayout.setTextColor(R.id.TimeDisplay, titleColor);
                notificationLayout.setTextColor(R.id.btnSnoozeTask, titleColor);
                notificationLayout.setTextColor(R.id.btnEditTask, titleColor);
                notificationLayout.setTextColor(R.id.btnDismissTask, titleColor);
                notificationLayout.setInt(R.id.TaskIcon, "setColorFilter", textColor);

                if (mBackgroundRes != -1) {
                notificationLayout.setInt(R.id.TaskNotifLayout, "setBackgroundResource", mBackgroundRes);

            }
            }
            catch (Exception e)
            {

            }
            String format;
            if(TimeFormat)
                format = "HH:mm";
            else
                format = "h:mm aaa";
            // The 24-hour and 12-hour format properties get the same pattern, so the app's time
            // preference applies whatever the system setting is.
            notificationLayout.setCharSequence(R.id.TimeDisplay,
            "setFormat24Hour", format);
            notificationLayout.setCharSequence(R.id.TimeDisplay,
            "setFormat12Hour", format);

            notificationLayout.setTextViewText(R.id.TaskTitle, title);
            notificationLayout.setTextViewText(R.id.TaskBody, textContentHour);

            notificationLayout.setOnClickPendingIntent(R.id.btnSnoozeTask, pendingIntentSnooze);
            notificationLayout.setOnClickPendingIntent(R.id.btnEditTask, pendingIntentSt);
            notificationLayout.setOnClickPendingIntent(R.id.btnDismissTask, dismissPendingIntent);
            builder.setCustomContentView(notificationLayout);
            builder.setCustomBigContentView(notificationLayout);
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());

            notifFrame = new FrameLayout(context);
            boolean isEnabled = ThemeUtils.showOverlay(context, notifFrame, notificationLayout, true);
            // Only on success is the alarm notification made foreground, under the negated task id
            // that stopAlarmService later cancels, and the placeholder is removed; on failure
            // nothing is posted and notifFrame is kept so onDestroy can remove it.
            if(isEnabled) {
                notifFrame = null;

                startForeground(-notificationId, builder.build());
                try {

                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(notifID);

                }
                catch (Exception ignored)
                {

                }
            }
        }

    }


    /**
     * Creates a high-importance channel with no sound and no vibration, because the service plays
     * both itself; badges and bubbles are allowed and do-not-disturb is not bypassed. It returns
     * "millenium_ring" on every API level.
     */
    private String createRingChannel(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String string0 = "Alarm";
            try
            {
                string0 = context.getString(R.string.TaskAlarm);

            }
            catch (Exception e)
            {
            }
            String CHANNEL_ID = "millenium_ring";
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID,
                    string0, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setSound(null, null);
            mChannel.setShowBadge(true);
            mChannel.setAllowBubbles(true);
            mChannel.setBypassDnd(false);
            mChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mChannel);

        }

        return "millenium_ring";
    }


    /**
     * Ends the vibration window that startVibrationAlarm posts for the given duration.
     */
    private void cancelVibrator() {
        vibrator.cancel();
    }
}
