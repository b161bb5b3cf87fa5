/*
 * A full-screen night clock that shows the time, optional seconds, an AM/PM label, the day and the
 * date over a background drawable or the system wallpaper, with a dimming control, a text colour
 * picker, a battery gauge and spoken time on volume-up. Every clock redraw goes through one
 * broadcast receiver registered in onStart. It listens to the system minute tick and to an
 * app-defined action, which both the per-second Timer and onStart itself send. Brightness is
 * applied as view opacity, and the seek bar, two toggle buttons and the fade animations all share
 * it. When the screen is kept on without keep-time-on, a Handler fades the time block out after
 * the system screen-off timeout, and any touch restarts that countdown.
 */
package com.evribex.tasksfreemillenium;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.play.core.splitcompat.SplitCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import yuku.ambilwarna.AmbilWarnaDialog;

public class NightModeActivity extends AppCompatActivity {

    /**
     * Static flag set true in onResume and false in onPause, so it tells other classes whether an
     * instance of this screen is in the foreground.
     */
    static boolean resumed;

    /**
     * Bound to the looper of the thread that creates the activity; requireNonNull throws if that
     * thread has none. It only ever carries the fade-out task, so clearing all its callbacks
     * removes just that task.
     */
    private final Handler handler = new Handler(Objects.requireNonNull(Looper.myLooper()));
    /**
     * Delay before the time block fades out. onCreate replaces it with the system screen-off
     * timeout, which falls back to 60000 ms when the setting is absent; it stays at this value
     * only if reading the setting throws.
     */
    private long screenTimeout = 120000L;//2 minutes default

    private LinearLayout buttonsBar;
    private LinearLayout overlayLayout;
    private LinearLayout dateDisplayLayout;
    private int brightness;
    private TextView dateDisplay;
    private TextView dayDisplay;
    private TextView timeDisplay;
    private TextView amPmDisplay;
    private Calendar calendar;
    private Timer secondsTimer;
    private ImageButton lightButton;
    private ImageButton brightnessButton;
    private ImageButton settingsButton;
    private ImageButton homeButton;
    private SimpleDateFormat timeFormatter;
    private SimpleDateFormat amPmFormatter;
    private SimpleDateFormat dayOfWeekFormatter;
    private SimpleDateFormat monthFormatter;
    private SimpleDateFormat dayOfMonthFormatter;
    private SeekBar brightnessBar;
    private ImageButton hideBrightnessButton;
    private ImageButton colorPickerButton;
    private ImageButton secondsButton;
    private boolean keepScreenOn;
    private boolean use24HourFormat;
    /**
     * Two-state flags (0 or 1) flipped by toggleBackground and toggleBrightness; showing the
     * buttons bar resets both to 0, so the next press takes their first branch.
     */
    private int layoutToggleState;
    private int brightnessToggleState;
    private BroadcastReceiver timeTickReceiver;
    private WallpaperManager wallpaperManager;
    private Drawable wallpaperDrawable;
    private AnimationSet hideAnimation;
    private AnimationSet showAnimation;
    private ImageButton brightButton;
    private TextView batteryInfoText;
    private TextView batteryDrawText;
    private SeekBar batterySeekBar;
    /**
     * Kept as a field so the same instance can be registered on the application context in onStart
     * and unregistered in onStop.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        Drawable batteryDrawable;
        int scale = 100;
        int level = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Integer percentage with truncation: level 45 of scale 50 gives 90, and level 1 of
            // scale 3 gives 33.
            int chargePer = (level * 100) / scale;

            // Views are looked up again if null, and any exception is swallowed, so a missing view
            // or drawable leaves the gauge unchanged instead of failing the broadcast.
            try {
                if (batteryInfoText == null) {
                    batteryInfoText = findViewById(R.id.BatteryInfo);
                }
                if (batteryDrawText == null) {
                    batteryDrawText = findViewById(R.id.BatteryDraw);
                }
                if (batterySeekBar == null) {
                    batterySeekBar = findViewById(R.id.BatterySeekBar);
                }
                String percText = String.format(Locale.US, "%d", chargePer) + "%";
                batteryInfoText.setText(percText);

                int drawCan;
                // Above 40 shows green, 21 to 40 orange, and 20 or below red; for example 40 is
                // orange and 20 is red.
                if (chargePer > 40) {
                    batteryInfoText.setShadowLayer(1, (float) -0.5, (float) 0.5, Color.GREEN);
                    drawCan = R.drawable.battery_progress;
                } else if (chargePer > 20) {
                    batteryInfoText.setShadowLayer(1, (float) -0.5, (float) 0.5, ContextCompat.getColor(getApplicationContext(), R.color.TextColor13));
                    drawCan = R.drawable.battery_progress_orange;
                } else {
                    batteryInfoText.setShadowLayer(1, (float) -0.5, (float) 0.5, Color.RED);
                    drawCan = R.drawable.battery_progress_red;
                }
                // A new progress drawable is loaded on every update so the bar's colour can switch
                // between the three levels.
                batteryDrawable = ContextCompat.getDrawable(getApplicationContext(), drawCan);
                batterySeekBar.setProgressDrawable(batteryDrawable);
                batterySeekBar.setProgress(chargePer);
            } catch (Exception ignored) {
            }
        }
    };
    /**
     * -1 means no volume captured yet; the first spoken time stores the system stream volume, and
     * onDestroy puts it back whenever this is above -1.
     */
    private int savedVolume = -1;
    private boolean showSeconds;
    private String secondsFormat;
    private TextView secondsDisplay;
    private TextToSpeech tts;
    /**
     * When true, the next gain of window focus only clears this flag and skips re-applying
     * fullscreen.
     */
    private boolean skipNextFocus;
    /**
     * When set, the next updateDateDisplay reads the language preference once and, for preference
     * 0, decides isEnglishUs from the locale name, then clears itself; while false, the stored
     * isEnglishUs is used as is.
     */
    private boolean needsLocaleCheck = false;
    private boolean isEnglishUs = false;
    private int languagePref = -1;
    private SimpleDateFormat speechTimeFormatter;
    private boolean speakTime;
    private int dimColor;
    private int titlesColor;
    private int currentColor;
    private int textColor;
    private boolean showBatteryState;
    private boolean keepTimeOn;
    private float timeTextSize;
    private float amPmTextSize;
    private float secondsTextSize;
    private int frameDrawableRes;
    /**
     * Read from the IsNotWidget extra in onCreate, where it becomes 0 if the extra is missing;
     * when 0, the home button also launches MainActivity after going back.
     */
    private int notWidget = 1;

    /**
     * Returns false below API 24 or when the platform call throws.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private boolean isInMultiWindow() {
        boolean isInMultiWindow = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                isInMultiWindow = isInMultiWindowMode();
            } catch (Exception ignored) {
            }
        }
        return isInMultiWindow;
    }

    /**
     * The dialog starts from the current textColor. Only OK changes anything: it applies the
     * colour to every view and persists it, while cancel keeps the old colour.
     */
    private void showColorPicker(View view) {
        final AmbilWarnaDialog ambilWarnaDialog = new AmbilWarnaDialog(NightModeActivity.this, textColor, false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            public void onCancel(AmbilWarnaDialog dialog) {
            }

            public void onOk(AmbilWarnaDialog dialog, int color) {

                textColor = color;
                applyTextColor(textColor);
                PreferenceStore.putInt2(getApplicationContext(), "NightModeTextColor", textColor);
            }
        });

        // The dialog buttons exist only after show(), so they are restyled afterwards; a styling
        // failure just leaves the default dialog look.
        ambilWarnaDialog.show();
        try {
            final int colBtn = ContextCompat.getColor(getApplicationContext(), R.color.colorFAB);
            ambilWarnaDialog.getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(colBtn);
            ambilWarnaDialog.getDialog().getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(colBtn);
            Objects.requireNonNull(ambilWarnaDialog.getDialog().getWindow()).setBackgroundDrawableResource(R.drawable.background_09);

        } catch (Exception ignored) {
        }
    }

    /**
     * Hiding the bar restores the dim overlay and removes the frame around the date block. Showing
     * it clears the overlay, adds the frame and resets both toggle states.
     */
    private void toggleButtonsBar(View view) {
        if (buttonsBar.isShown()) {
            overlayLayout.setBackgroundColor(dimColor);
            dateDisplayLayout.setBackgroundResource(0);
            buttonsBar.startAnimation(hideAnimation);
            buttonsBar.setVisibility(View.GONE);
        } else {
            overlayLayout.setBackgroundResource(0);
            dateDisplayLayout.setBackgroundResource(frameDrawableRes);
            buttonsBar.startAnimation(showAnimation);
            buttonsBar.setVisibility(View.VISIBLE);
            layoutToggleState = 0;
            brightnessToggleState = 0;
        }
        // Called after the visibility change because the tint it picks depends on whether the bar
        // is now shown.
        applyProgressTint(currentColor);
    }

    private void toggleSeconds(View view) {

        showSeconds = !showSeconds;
        // Persisted first; passing timerCancel true makes hiding stop the running seconds timer.
        PreferenceStore.putBoolean2(getApplicationContext(), "ShowSeconds", showSeconds);
        updateSecondsVisibility(true, showSeconds);
    }

    private void returnToMainScreen(View view) {

        // Going back first runs the shared onBackPressed logic; the launcher-style MainActivity
        // start follows only when the IsNotWidget extra was absent or 0.
        onBackPressed();
        if (notWidget == 0) {

            try {

                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                i.setAction(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                startActivity(i);

            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Alternates between 40 and 100 percent, and the first press after a reset gives 100. It
     * persists the value and moves the seek bar, and moving the bar also runs the bar's listener,
     * which applies and stores it again.
     */
    private void toggleBrightness(LinearLayout mainPrefLayout, View view) {

        if (brightnessToggleState == 1) {
            brightness = 40;
            brightnessToggleState = 0;
        } else {
            brightness = 100;
            brightnessToggleState = 1;
        }
        applyBrightness(mainPrefLayout, dateDisplayLayout, getApplicationContext(), brightness, 1, 1);
    }

    /**
     * State 0 puts the titles colour over the screen and sets both states to 1. State 1 returns to
     * a transparent overlay while the bar is shown, or to the dim colour otherwise.
     */
    private void toggleBackground(LinearLayout mainPrefLayout, View view) {

        int modeBrightness;
        if (layoutToggleState == 1) {
            layoutToggleState = 0;
            brightnessToggleState = 0;
            modeBrightness = 10;
            if (buttonsBar.isShown()) {
                overlayLayout.setBackgroundColor(Color.TRANSPARENT);
            } else {
                overlayLayout.setBackgroundColor(dimColor);
            }

        } else {
            overlayLayout.setBackgroundColor(titlesColor);
            layoutToggleState = 1;
            brightnessToggleState = 1;
            modeBrightness = 100;
        }

        // Both flags are 0, so this call changes neither opacity nor the stored brightness; the
        // visible effect of the toggle is the overlay colour.
        applyBrightness(mainPrefLayout, dateDisplayLayout, getApplicationContext(), modeBrightness, 0, 0);
    }

    /**
     * Each call creates a new Timer whose task broadcasts the update action, so the seconds redraw
     * reuses the clock receiver.
     */
    private void startSecondsTimer() {
        secondsDisplay.setVisibility(View.VISIBLE);
        secondsTimer = new Timer();
        TimeTickTask timeTickTask = new TimeTickTask();
        calendar = Calendar.getInstance();
        int mS = calendar.get(Calendar.MILLISECOND);
        // Aligns the first tick to the next whole second: at 12:00:05.250 the value of mS is 250,
        // giving a 750 ms delay, then a tick every 1000 ms.
        long delay = 1000 - mS % 1000;
        secondsTimer.schedule(timeTickTask, delay, 1000);
    }

    /**
     * Converts a 0 to 100 brightness into view alpha with a floor of 0.1, so 5 becomes 0.1 and 80
     * becomes 0.8. fromSeekBar == 1 pushes the unclamped value into the seek bar, and savePref ==
     * 1 stores it. Opacity changes only when at least one flag is 1.
     */
    private void applyBrightness(LinearLayout mainPrefLayout, LinearLayout dateDisplayLay, Context appContext, int brightness, int savePref, int fromSeekBar) {

        float alpha = (float) (brightness) / 100f;
        if (fromSeekBar == 1) {
            brightnessBar.setProgress(brightness);
        }
        if (alpha < 0.1f) {
            alpha = 0.1f;
        }

        if (savePref == 1 || fromSeekBar == 1) {
            if (savePref == 1) {
                PreferenceStore.putInt2(appContext, "ScreenBrightness", brightness);
            }
            mainPrefLayout.setAlpha(alpha);
            dateDisplayLay.setAlpha(alpha);
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // With no launching intent, notWidget keeps its field default of 1.
        Intent i = getIntent();
        if (i != null) {
            notWidget = i.getIntExtra("IsNotWidget", 0);
        }

        keepScreenOn = PreferenceStore.getBoolean2(getApplicationContext(), "KeepOnState", false);

        Window window = getWindow();

        // Keep-screen-on is applied to the window before any content is set.
        if (keepScreenOn) {
            try {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception ignored) {
            }
        }

        // A null container marks a top-level window. The no-title feature must be requested before
        // content is added, so it is requested here, before super.onCreate, falling back to the
        // plain Window call if the support call throws.
        if (window.getContainer() == null) {
            try {
                supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            } catch (Exception e1) {
                try {
                    window.requestFeature(Window.FEATURE_NO_TITLE);
                } catch (Exception ignored) {
                }
            }
        }

        // Lets the clock appear over the lock screen.
        allowShowWhenLocked(window);

        super.onCreate(savedInstanceState);
        LocaleContextWrapper.updateLocaleConfig(this);
        setContentView(R.layout.night_mode_screen);

        // Preference 1 forces portrait and 2 forces landscape; any other value, including the
        // default 0, leaves orientation unforced.
        int orientation = PreferenceStore.getInt2(getApplicationContext(), "ScreenOrientationPosition", 0);
        if (orientation == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientation == 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        brightness = PreferenceStore.getInt2(getApplicationContext(), "ScreenBrightness", 80);
        layoutToggleState = 0;
        brightnessToggleState = 0;

        // With the background preference on, the index picks a drawable from the BackgroundColor
        // array, and the array's last index means the system wallpaper. With the preference off,
        // the wallpaper is always tried.
        boolean applyBGd = PreferenceStore.getBoolean2(getApplicationContext(), "ApplyBGdState", true);
        wallpaperManager = WallpaperManager.getInstance(getApplicationContext());

        LinearLayout mainPrefLayout = findViewById(R.id.LayoutNightMode);
        overlayLayout = findViewById(R.id.LayoutNightMode2);

        if (applyBGd) {

            TypedArray t = getResources().obtainTypedArray(R.array.BackgroundColor);
            int imgId = PreferenceStore.getInt2(getApplicationContext(), "BackGround", 13);

            // With a 14-entry array, the default index 13 is the last entry and selects the
            // wallpaper. Each branch recycles the TypedArray only after reading from it.
            if (imgId != t.length() - 1 || wallpaperManager == null) {
                int backGroundDrawableId = t.getResourceId(imgId, R.drawable.background_1);
                t.recycle();
                mainPrefLayout.setBackgroundResource(backGroundDrawableId);
            } else {
                t.recycle();
                // Any failure loading the wallpaper leaves the layout's own background in place.
                try {
                    wallpaperDrawable = wallpaperManager.getDrawable();
                    mainPrefLayout.setBackground(wallpaperDrawable);
                } catch (Throwable ignored) {
                }
            }

        } else {
            if (wallpaperManager != null) {
                try {
                    wallpaperDrawable = wallpaperManager.getDrawable();
                    mainPrefLayout.setBackground(wallpaperDrawable);
                } catch (Throwable ignored) {
                }
            }
        }

        use24HourFormat = PreferenceStore.getBoolean2(getApplicationContext(), "TimeFormat", true);
        try {
            // If reading the setting throws, the 2-minute field default stays.
            screenTimeout = (long) Settings.System.getLong(getApplicationContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        } catch (Exception ignored) {
        }

        // The XML animations must be AnimationSets, or the casts throw; they animate the buttons
        // bar, while the 500 ms fades below animate the brightness slider row.
        hideAnimation = (AnimationSet) AnimationUtils.loadAnimation(getApplicationContext(), R.anim.night_anim);
        showAnimation = (AnimationSet) AnimationUtils.loadAnimation(getApplicationContext(), R.anim.night_anim2);
        AlphaAnimation showAnimation2 = new AlphaAnimation(0.0f, 1.0f);
        AlphaAnimation hideAnimation2 = new AlphaAnimation(1.0f, 0.0f);
        showAnimation2.setDuration(500);
        hideAnimation2.setDuration(500);

        buttonsBar = findViewById(R.id.NightBtnsBar);
        dateDisplay = findViewById(R.id.NightDateDisplay);
        dayDisplay = findViewById(R.id.NightDayDisplay);
        timeDisplay = findViewById(R.id.TimeDisplay);
        amPmDisplay = findViewById(R.id.AmPmDisplay);
        secondsDisplay = findViewById(R.id.SecondsDisplay);
        lightButton = findViewById(R.id.LightBtn);
        brightnessButton = findViewById(R.id.BrightnessBtn);
        homeButton = findViewById(R.id.HomeBtn);
        secondsButton = findViewById(R.id.SecondsBtn);
        dateDisplayLayout = findViewById(R.id.NightDateDisplayLay);
        settingsButton = findViewById(R.id.SettingsBtn);
        brightButton = findViewById(R.id.BrightBtn);

        Date now = new Date();
        String pattern;
        // In 12-hour mode a separate default-locale formatter fills the AM/PM label. In 24-hour
        // mode that formatter stays null, which the tick receiver checks, and the label becomes
        // INVISIBLE so the layout keeps its space.
        if (!use24HourFormat) {
            pattern = "h:mm";
            amPmFormatter = new SimpleDateFormat("aaa");
            amPmDisplay.setText(amPmFormatter.format(now));
        } else {
            pattern = "HH:mm";
            amPmDisplay.setVisibility(View.INVISIBLE);
        }
        // Locale.US keeps the clock digits in ASCII whatever the device language.
        timeFormatter = new SimpleDateFormat(pattern, Locale.US);
        String currentTime = timeFormatter.format(now);
        timeDisplay.setText(currentTime);

        final LinearLayout mainPrefLayout2 = findViewById(R.id.MainPrefLayout);
        brightnessBar = findViewById(R.id.BrightnessBar);
        hideBrightnessButton = findViewById(R.id.BrightnessBtn1);
        colorPickerButton = findViewById(R.id.ColorPicker);
        batteryInfoText = findViewById(R.id.BatteryInfo);
        batteryDrawText = findViewById(R.id.BatteryDraw);
        batterySeekBar = findViewById(R.id.BatterySeekBar);
        final LinearLayout sbLayout = findViewById(R.id.BrightnessLay);
        brightnessBar.setMax(100);
        hideBrightnessButton.setOnClickListener(new HideOnClickListener(sbLayout, hideAnimation2));

        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Brightness from the bar has a floor of 20: progress 5 gives 20, so alpha 0.2. It
                // is stored but not written back to the bar, so the listener does not call itself.
                brightness = Math.max(progress, 20);
                applyBrightness(mainPrefLayout2, dateDisplayLayout, getApplicationContext(), brightness, 1, 0);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        //frame
        frameDrawableRes = R.drawable.alarm_display_frame;

        boolean applyAlColor1 = PreferenceStore.getBoolean2(getApplicationContext(), "ApplyColorToAlarmsState", true);
        int alarmTextFontPref = PreferenceStore.getInt2(getApplicationContext(), "TitlesSize", 6);

        TypedArray t2 = getResources().obtainTypedArray(R.array.TextSizes);
        int textId = t2.getResourceId(alarmTextFontPref, R.dimen.text_size6);
        t2.recycle();

        // getDimension returns pixels, and the time, seconds and AM/PM sizes are multiples of it:
        // a 20 px base gives 60, 36 and 24 px.
        float textSize = getResources().getDimension(textId);
        timeTextSize = textSize * 3;
        amPmTextSize = textSize * 1.2f;
        secondsTextSize = textSize * 1.8f;


        int defAlarmTextColor;
        // When applying the alarm colours, the default text colour comes from the TextColors array
        // and the header and clock fonts are loaded; otherwise the fixed night green is used with
        // the layout's fonts. A stored NightModeTextColor overrides either default.
        if (applyAlColor1) {
            int alarmTextColorPref = PreferenceStore.getInt2(getApplicationContext(), "TitlesColor", 20);

            TypedArray t3 = getResources().obtainTypedArray(R.array.TextColors);
            int textColorId = t3.getResourceId(alarmTextColorPref, R.color.TitlesColors);
            t3.recycle();

            defAlarmTextColor = ContextCompat.getColor(getApplicationContext(), textColorId);

            String[] fontArray = getResources().getStringArray(R.array.TextFontArray);
            int alarmHeaderFontPref = PreferenceStore.getInt2(getApplicationContext(), "TitlesFont", 1);
            int alarmTimeFontPref = PreferenceStore.getInt2(getApplicationContext(), "ClockFont", 8);
            Typeface typefaceHeader = ThemeUtils.loadFont(alarmHeaderFontPref, getApplicationContext(), fontArray);
            Typeface typefaceClock = ThemeUtils.loadFont(alarmTimeFontPref, getApplicationContext(), fontArray);

            dayDisplay.setTypeface(typefaceHeader);
            dateDisplay.setTypeface(typefaceHeader);
            timeDisplay.setTypeface(typefaceClock);
            amPmDisplay.setTypeface(typefaceClock);
            secondsDisplay.setTypeface(typefaceClock);
        } else {
            defAlarmTextColor = ContextCompat.getColor(getApplicationContext(), R.color.GreenNightMode);
        }

        textColor = PreferenceStore.getInt2(getApplicationContext(), "NightModeTextColor", defAlarmTextColor);
        applyTextColor(textColor);
        colorPickerButton.setOnClickListener(this::showColorPicker);

        // Weekday and month names use the default locale so they follow the device language; the
        // day number uses Locale.US for ASCII digits.
        dayOfWeekFormatter = new SimpleDateFormat("EEEE");
        monthFormatter = new SimpleDateFormat("MMMM");
        dayOfMonthFormatter = new SimpleDateFormat("d", Locale.US);

        updateDateDisplay(dayDisplay, dateDisplay, now);

        //battery always off at beginning
        batteryInfoText.setVisibility(View.GONE);
        batteryDrawText.setVisibility(View.GONE);
        batterySeekBar.setVisibility(View.GONE);

        showSeconds = PreferenceStore.getBoolean2(getApplicationContext(), "ShowSeconds", false);
        dimColor = ContextCompat.getColor(getApplicationContext(), R.color.TextColor1);
        titlesColor = ContextCompat.getColor(getApplicationContext(), R.color.TitlesColors);
        speakTime = PreferenceStore.getBoolean2(getApplicationContext(), "SpeakTimeNight", true);

        // The speech engine and formatter are created only when spoken time is enabled, and the
        // volume-up handler checks the same flag before using them.
        if (speakTime) {
            if (tts == null) {
                tts = new TextToSpeech(getApplicationContext(), new TtsInitListener());
            }
            speechTimeFormatter = use24HourFormat ? new SimpleDateFormat("HH:mm") : new SimpleDateFormat("h:mm a");
        }

        // Turns the gauge on and registers for battery updates, which arrive at once because the
        // battery broadcast is sticky.
        showBatteryState = PreferenceStore.getBoolean2(getApplicationContext(), "ShowBatteryState", true);
        if (showBatteryState) {
            batteryInfoText.setVisibility(View.VISIBLE);
            batteryDrawText.setVisibility(View.VISIBLE);
            batterySeekBar.setVisibility(View.VISIBLE);
            registerBatteryReceiver(getApplicationContext());
        }

        overlayLayout.setBackgroundColor(dimColor);
        // Moves the seek bar to the stored brightness, and that also runs the bar's listener with
        // its floor of 20.
        applyBrightness(mainPrefLayout2, dateDisplayLayout, getApplicationContext(), brightness, 0, 1);

        buttonsBar.setVisibility(View.GONE);
        float alphaValue = (float) (brightness) / 100f;
        if (alphaValue < 0.1f) {
            alphaValue = 0.1f;
        }
        // The time block starts invisible and fades up to the brightness opacity (at least 0.1)
        // over 2 s after a 300 ms delay.
        dateDisplayLayout.setAlpha(0);
        dateDisplayLayout.animate().alpha(alphaValue).setDuration(2000).setStartDelay(300);

        settingsButton.setOnClickListener(this::toggleButtonsBar);
        brightButton.setOnClickListener(new VisibilityToggleListener(sbLayout, showAnimation2, hideAnimation2));
        secondsButton.setOnClickListener(this::toggleSeconds);
        homeButton.setOnClickListener(this::returnToMainScreen);
        brightnessButton.setOnClickListener(v -> toggleBrightness(mainPrefLayout2, v));
        lightButton.setOnClickListener(v -> toggleBackground(mainPrefLayout2, v));

        keepTimeOn = PreferenceStore.getBoolean2(getApplicationContext(), "KeepTimeOnState", false);

        // The fade-out countdown is armed only when the screen is kept on and keep-time-on is off,
        // matching the check in onUserInteraction.
        if (!keepTimeOn && keepScreenOn) {
            resetScreenTimeout();
        }

        try {
            // Run once at startup so the text sizes match the current rotation without waiting for
            // a change.
            onConfigurationChanged(getResources().getConfiguration());
        } catch (Exception ignored) {
        }
    }

    /**
     * Used in landscape. In multi-window mode the base sizes stay; otherwise the time grows to 4.2
     * times the base text size (3 × 1.4), and the day and date labels to 1.68 times (1.2 × 1.4).
     */
    private void setMultiWindowTextSizes() {

        if (isInMultiWindow()) {
            setDefaultTextSizes();
        } else {
            timeDisplay.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeTextSize * 1.4f);
            secondsDisplay.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondsTextSize * 1.2f);
            amPmDisplay.setTextSize(TypedValue.COMPLEX_UNIT_PX, amPmTextSize * 1.2f);
            dateDisplay.setTextSize(TypedValue.COMPLEX_UNIT_PX, amPmTextSize * 1.4f);
            dayDisplay.setTextSize(TypedValue.COMPLEX_UNIT_PX, amPmTextSize * 1.4f);
        }
    }

    private void setDefaultTextSizes() {

        timeDisplay.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeTextSize);
        secondsDisplay.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondsTextSize);
        amPmDisplay.setTextSize(TypedValue.COMPLEX_UNIT_PX, amPmTextSize);
        dateDisplay.setTextSize(TypedValue.COMPLEX_UNIT_PX, amPmTextSize);
        dayDisplay.setTextSize(TypedValue.COMPLEX_UNIT_PX, amPmTextSize);
    }

    /**
     * Clearing every pending callback before posting means repeated touches move the single
     * fade-out later instead of queuing several.
     */
    private void resetScreenTimeout() {

        try {
            handler.removeCallbacksAndMessages(null);
        } catch (Exception ignored) {
        }
        try {
            handler.postDelayed(new HideDateTask(), screenTimeout);
        } catch (Exception ignored) {
        }
    }

    /**
     * QUEUE_FLUSH drops any utterance still playing, so pressing volume-up quickly speaks only the
     * latest time.
     */
    private void speakText(TextToSpeech textToSpeech, String speechText) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textToSpeech.speak(speechText, TextToSpeech.QUEUE_FLUSH, null, null);
        } else {
            textToSpeech.speak(speechText, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    private void applyTextColor(int color) {
        // A colour of 0 (transparent black as an ARGB int) is ignored and leaves the current
        // colours.
        if (color != 0) {

            try {
                dateDisplay.setTextColor(color);
                dayDisplay.setTextColor(color);
                timeDisplay.setTextColor(color);
                amPmDisplay.setTextColor(color);
                secondsDisplay.setTextColor(color);
                applyProgressTint(color);
                currentColor = color;
                lightButton.setColorFilter(color);
                brightnessButton.setColorFilter(color);
                homeButton.setColorFilter(color);
                secondsButton.setColorFilter(color);
                settingsButton.setColorFilter(color);
                brightButton.setColorFilter(color);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    batterySeekBar.setProgressTintList(ColorStateList.valueOf(color));
                    brightnessBar.setProgressTintList(ColorStateList.valueOf(color));

                }
                hideBrightnessButton.setColorFilter(color);
                colorPickerButton.setColorFilter(color);
            } catch (Exception ignored) {
            }

        }
    }

    /**
     * While the buttons bar is hidden, the battery bar and its label background take the text
     * colour. While it is shown, the tint is cleared so the green, orange or red drawable shows
     * through. Below API 21 nothing changes.
     */
    private void applyProgressTint(int color) {

        try {
            boolean appliedOnLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

            ColorStateList colorStateList = null;

            if (!buttonsBar.isShown()) {
                colorStateList = ColorStateList.valueOf(color);
            }
            if (appliedOnLollipop) {
                batterySeekBar.setProgressTintList(colorStateList);
                batteryDrawText.setBackgroundTintList(colorStateList);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {

            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            // Rotation 90 or 270 gets the landscape sizes, and 0 or 180 the base sizes.
            int rotation = ThemeUtils.getDisplayRotation(wm, this);
            //Set the style according to the current orientation

            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                setMultiWindowTextSizes();
            } else if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                setDefaultTextSizes();
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Only a captured volume of exactly 0 triggers a change: the system stream is raised to 1 with
     * no flags, so no volume UI appears.
     */
    private void restoreVolume(AudioManager audioManager) {

        if (savedVolume == 0) {
            final int soundStream = AudioManager.STREAM_SYSTEM;
            try {
                audioManager.setStreamVolume(soundStream, 1, 0);

            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Fades the time block to fully transparent over 2 s, looking the view up again if the field
     * is null.
     */
    private class HideDateTask implements Runnable {

        @Override
        public void run() {
            if (dateDisplayLayout == null) {
                dateDisplayLayout = findViewById(R.id.NightDateDisplayLay);
            }

            dateDisplayLayout.animate().alpha(0f).setDuration(2 * 1000);
        }
    }

    /**
     * Failures are ignored, leaving the system bars as they are.
     */
    private void applyFullscreen() {
        try {
            Window window = getWindow();
            ThemeUtils.hideSystemBars(window);
            ThemeUtils.setImmersiveMode(window);
        } catch (Exception ignored) {
        }
    }


    private void registerBatteryReceiver(Context appContext) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        try {
            appContext.registerReceiver(batteryReceiver, filter);
        } catch (Exception ignored) {
        }
    }

    /**
     * Labels are upper-cased with Locale.ROOT. An en_US locale gives month-first order, e.g. MARCH
     * 5; any other gives 5 MARCH.
     */
    private void updateDateDisplay(TextView dayDisplay, TextView dateDisplay, Date now) {
        String dayOfWeekLabel = dayOfWeekFormatter.format(now);
        String dayOfMonthLabel = dayOfMonthFormatter.format(now);
        String monthLabel = monthFormatter.format(now);
        dayDisplay.setText(dayOfWeekLabel.toUpperCase(java.util.Locale.ROOT));
        // Default format: DayOfMonth MonthName
        String defaultDateDisplay = dayOfMonthLabel + " " + monthLabel;
        if (needsLocaleCheck) {
            if (languagePref == -1) {
                languagePref = PreferenceStore.getInt2(getApplicationContext(), "PrefLanguage", 0);
            }
            if (languagePref == 0) {
                try {
                    isEnglishUs = ThemeUtils.getLocaleName().startsWith("en_US");
                } catch (Throwable ignored) {
                }
            }
            needsLocaleCheck = false;
        }
        if (isEnglishUs) {
            dateDisplay.setText((monthLabel + " " + dayOfMonthLabel).toUpperCase(java.util.Locale.ROOT));
        } else {
            dateDisplay.setText(defaultDateDisplay.toUpperCase(java.util.Locale.ROOT));
        }
    }


    /**
     * API 27 and later use the activity call; older versions use the window flag.
     */
    private void allowShowWhenLocked(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Immersive mode is re-applied every time focus returns, e.g. after the colour picker
        // closes, since the system bars can come back while focus is elsewhere.
        if (hasFocus) {
            if (skipNextFocus) {
                skipNextFocus = false;
            } else {
                applyFullscreen();
            }

        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // A new receiver is created on every start and unregistered in onStop. The minute tick
        // must be registered at runtime, so it cannot move to a manifest receiver.
        timeTickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String s = intent.getAction();
                Objects.requireNonNull(s);
                // compareTo == 0 is a plain string equality test on the action.
                boolean timeChanged = s.compareTo(Intent.ACTION_TIME_TICK) == 0;
                boolean timeChangedFakeIntent = intent.getAction().compareTo("com.evribex.tasksfreemillenium.updatetime") == 0;
                if (timeChanged || timeChangedFakeIntent) {
                    Date currentDateString = new Date();
                    calendar = Calendar.getInstance();
                    calendar.setTime(currentDateString);
                    // Null in 24-hour mode, where no AM/PM text is set.
                    if (amPmFormatter != null) {
                        amPmDisplay.setText(amPmFormatter.format(currentDateString));
                    }
                    int sec = calendar.get(Calendar.SECOND);
                    // The seconds timer fires this receiver every second, so the minute text and
                    // the date labels are set only when the formatted time differs from what is
                    // shown; a late tick or a stop across midnight still moves them on.
                    String timeText = timeFormatter.format(currentDateString);
                    if (!timeText.contentEquals(timeDisplay.getText())) {
                        timeDisplay.setText(timeText);
                        updateDateDisplay(dayDisplay, dateDisplay, currentDateString);
                    }
                    // Defaults to two digits with a leading zero, so second 7 shows as 07.
                    if (secondsFormat == null) {
                        secondsFormat = "%02d";
                    }
                    secondsDisplay.setText(String.format(Locale.US, secondsFormat, sec));
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction("com.evribex.tasksfreemillenium.updatetime");

        registerReceiver(timeTickReceiver, filter);
        try {
            // Sending the app's own action right away redraws the clock and date now instead of at
            // the next minute tick.
            sendBroadcast(new Intent("com.evribex.tasksfreemillenium.updatetime"));
        } catch (Exception ignored) {
        }

        try {
            // timerCancel is false because onStop has already cancelled the old timer; with
            // seconds on, a new one starts here.
            updateSecondsVisibility(false, showSeconds);
        } catch (Exception ignored) {
        }

        try {
            // The preference is read again on each start, and onStop repeats the same check before
            // unregistering.
            showBatteryState = PreferenceStore.getBoolean2(getApplicationContext(), "ShowBatteryState", true);
            if (showBatteryState) {
                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                getApplicationContext().registerReceiver(batteryReceiver, ifilter);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Showing always starts a new timer. Hiding cancels the existing timer only when timerCancel
     * is true. The label becomes INVISIBLE rather than GONE, so the clock layout does not shift.
     */
    private void updateSecondsVisibility(boolean timerCancel, boolean showSecondsInner) {

        if (showSecondsInner) {
            startSecondsTimer();
        } else {
            if (timerCancel) {
                if (secondsTimer != null) {
                    secondsTimer.cancel();
                }
            }
        }
        int vis;
        if (showSecondsInner) {
            vis = View.VISIBLE;
        } else {
            vis = View.INVISIBLE;
        }
        if (secondsDisplay != null) {
            secondsDisplay.setVisibility(vis);
        }
    }

    @Override
    protected void onDestroy() {

        // Shuts the speech engine down and returns the system stream to the volume captured before
        // the first spoken time.
        try {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
                tts = null;
            }
            if (savedVolume > -1) {
                AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, savedVolume, 0);
            }
        } catch (Exception ignored) {
        }

        try {
            if (wallpaperManager != null) {
                wallpaperManager.forgetLoadedWallpaper();
            }
            wallpaperManager = null;
        } catch (Exception ignored) {
        }
        try {
            // Drops a pending fade-out so it cannot run on a destroyed screen.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception ignored) {
        }

        wallpaperDrawable = null;
        super.onDestroy();
    }

    /**
     * Turns the speakerphone on, captures the system stream volume once, lifts a zero volume to 1,
     * then speaks the resource prefix followed by the time, e.g. the prefix and then 7:05 PM in
     * 12-hour mode.
     */
    private void speakCurrentTime(Context appContext, String timeText) {

        AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(true);
        final int soundStream = AudioManager.STREAM_SYSTEM;
        if (savedVolume == -1) {
            savedVolume = audioManager.getStreamVolume(soundStream);
        }
        restoreVolume(audioManager);

        String finalText = timeText + " " + speechTimeFormatter.format(new Date());
        speakText(tts, finalText);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {

            case KeyEvent.KEYCODE_VOLUME_UP:

                // Returning true consumes the key, so volume-up speaks the time instead of
                // changing the volume; with speech off the key keeps its normal effect.
                if (speakTime) {
                    String timeText = getString(R.string.SpeachCurrentTime);
                    speakCurrentTime(getApplicationContext(), timeText);
                    return true;

                } else {
                    return super.onKeyDown(keyCode, event);
                }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Applies only in keep-on mode without keep-time-on. It restarts the fade-out countdown
        // and, if the block has fully faded to alpha 0, brings it back over 1 s to the brightness
        // opacity (at least 0.1).
        if (keepScreenOn) {
            if (!keepTimeOn) {
                resetScreenTimeout();

                try {
                    if (dateDisplayLayout == null) {
                        dateDisplayLayout = findViewById(R.id.NightDateDisplayLay);
                    }
                    if (dateDisplayLayout.getAlpha() == 0) {
                        float alphaValue = (float) (brightness) / 100f;
                        if (alphaValue < 0.1f) {
                            alphaValue = 0.1f;
                        }
                        dateDisplayLayout.animate().alpha(alphaValue).setDuration(2 * 500);
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Uses the locale-wrapped context and falls back to the plain one if wrapping throws.
        try {
            super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(newBase));
        } catch (Throwable ignored) {
            super.attachBaseContext(newBase);
        }
        try {
            // A language preference above 0 installs SplitCompat, so resources from on-demand
            // split APKs can be reached in this activity.
            int lang = PreferenceStore.getInt2(newBase, "PrefLanguage", 0);
            if (lang > 0) {
                SplitCompat.install(this);
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onBackPressed() {

        // Unless SoundMute is true, sets the shared MainActivity.AppState.pendingDialog value to 2
        // before leaving.
        if (!PreferenceStore.getBoolean2(getApplicationContext(), "SoundMute", false)) {
            try {
                MainActivity.AppState.pendingDialog = 2;
            } catch (Exception ignored) {
            }
        }
        try {
            // If the default back handling throws, the activity is finished directly.
            super.onBackPressed();
        } catch (Exception e) {
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        NightModeActivity.resumed = false;
    }

    /**
     * Keys must match those in onSaveInstanceState, including the ScreenTimout spelling; a missing
     * key yields false, 0 or 0f. This runs after onStart, so only code running later sees the
     * restored values.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            super.onRestoreInstanceState(savedInstanceState);
            keepScreenOn = savedInstanceState.getBoolean("KeepOnState");
            keepTimeOn = savedInstanceState.getBoolean("KeepTimeOnState");
            use24HourFormat = savedInstanceState.getBoolean("timeFormat");
            screenTimeout = savedInstanceState.getLong("ScreenTimout");
            textColor = savedInstanceState.getInt("NightModeTextColor");
            timeTextSize = savedInstanceState.getFloat("TimeSizeFloat");
            amPmTextSize = savedInstanceState.getFloat("AmPmSizeFloat");
            secondsTextSize = savedInstanceState.getFloat("SecondsSizeFloat");

        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        NightModeActivity.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
            outState.putBoolean("KeepOnState", keepScreenOn);
            outState.putBoolean("KeepTimeOnState", keepTimeOn);
            outState.putBoolean("timeFormat", use24HourFormat);
            outState.putLong("ScreenTimout", screenTimeout);
            outState.putInt("NightModeTextColor", textColor);
            outState.putFloat("TimeSizeFloat", timeTextSize);
            outState.putFloat("AmPmSizeFloat", amPmTextSize);
            outState.putFloat("SecondsSizeFloat", secondsTextSize);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onStop() {
        // Unregistering here pairs with the registration in every onStart.
        if (timeTickReceiver != null) {
            unregisterReceiver(timeTickReceiver);
        }
        try {
            // Stops the per-second broadcasts while the screen is not visible; onStart starts a
            // new timer if seconds are on.
            if (secondsTimer != null) {
                secondsTimer.cancel();
            }
        } catch (Exception ignored) {
        }

        try {
            showBatteryState = PreferenceStore.getBoolean2(getApplicationContext(), "ShowBatteryState", true);
            if (showBatteryState) {
                getApplicationContext().unregisterReceiver(batteryReceiver);
            }
        } catch (Exception ignored) {
        }
        super.onStop();
    }

    /**
     * Shows the layout with the fade-in when it is GONE; in any other state it plays the fade-out
     * and sets it GONE.
     */
    private static class VisibilityToggleListener implements View.OnClickListener {
        private final LinearLayout layout;
        private final android.view.animation.AlphaAnimation showAnimation;
        private final android.view.animation.AlphaAnimation hideAnimation;

        VisibilityToggleListener(LinearLayout layout, android.view.animation.AlphaAnimation showAnimation, android.view.animation.AlphaAnimation hideAnimation) {
            this.layout = layout;
            this.showAnimation = showAnimation;
            this.hideAnimation = hideAnimation;
        }

        @Override
        public void onClick(View view) {
            if (layout.getVisibility() == View.GONE) {
                layout.startAnimation(showAnimation);
                layout.setVisibility(View.VISIBLE);
            } else {
                layout.startAnimation(hideAnimation);
                layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Always plays the fade-out and sets the layout GONE, whatever its current state.
     */
    private static class HideOnClickListener implements View.OnClickListener {
        private final LinearLayout layout;
        private final android.view.animation.AlphaAnimation animation;

        HideOnClickListener(LinearLayout layout, android.view.animation.AlphaAnimation animation) {
            this.layout = layout;
            this.animation = animation;
        }

        @Override
        public void onClick(View view) {
            layout.startAnimation(animation);
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Ignores the engine's init status, so nothing here tracks whether speech became ready.
     */
    private static class TtsInitListener implements TextToSpeech.OnInitListener {
        @Override
        public void onInit(int status) {
            // do nothing
        }
    }

    /**
     * Runs on the Timer's background thread. It only sends a broadcast, and the receiver,
     * registered without a handler, updates the views on the main thread.
     */
    private class TimeTickTask extends TimerTask {
        @Override
        public void run() {
            Intent intent = new Intent("com.evribex.tasksfreemillenium.updatetime");
            sendBroadcast(intent);
        }
    }
}
