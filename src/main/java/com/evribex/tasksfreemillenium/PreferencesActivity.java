/*
 * Settings screen that reads stored preferences through PreferenceStore, paints its own views with
 * them, and writes back the changes the user makes, mostly from modal dialogs. onCreate applies
 * the background theme and the locale before inflating the layout; initViews then loads the
 * resource arrays, applies the stored colours, sizes and fonts, builds the background gallery and
 * wires the main click handlers. The dialogs share the activity's index, colour and size fields,
 * and each one is guarded by an integer open flag that its button and cancel handlers reset.
 * Changes that cannot be shown in place, such as background, language, text size or buttons style,
 * are stored first and then the activity relaunches itself through restartActivity or
 * restartForButtonsChange.
 */
package com.evribex.tasksfreemillenium;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;

import java.text.DateFormatSymbols;
import java.util.Locale;
import java.util.Objects;

import us.feras.ecogallery.EcoGallery;
import us.feras.ecogallery.EcoGalleryAdapterView;
import yuku.ambilwarna.AmbilWarnaDialog;

public class PreferencesActivity extends AppCompatActivity {

    /**
     * Request code shared by the runtime permission request in hasStoragePermission and by the
     * app-details settings launch in openAppSettings; onRequestPermissionsResult matches on it to
     * send the storage answer to the wallpaper path and passes every other code to the superclass.
     */
    private static final int STORAGE_PERMISSION_REQUEST = 4786;

    /**
     * Views of the main layout are found once in initViews. The views that belong to dialogs stay
     * null until their dialog is first opened, and they are replaced by new instances each time
     * that dialog is inflated again.
     */
    private TextView defaultProfileLabel, usersGuideLink, morePreferenceLabel, proVersionLabel, alarmIntensityUpTitle,
            taskVibrPatternLabel, taskVibrateIntensityLabel, vibrDurationTitle, vibrDurationText, vibrPauseTitle,
            vibrPauseText, aboutVersionLabel, sendEmailTitle, copyrightLabel, tasksPreferenceLabel, moreParamsText,
            backupRestoreText, backupRestoreSelect, moreParamsSelect, titlesFontSelect, textFontSelect, clockFontSelect,
            colorPrefLabel, fontPrefLabel, restoreDefaultLabel, intensityMinutesText, intensitySecondsText,
            intensitySepMinText, intensitySepSecText, rateText, alarmIntensityLabel, tasksProfileSelect,
            playAccountLabel, textColorSelect, languagePrefLabel, aboutPrefLabel, sendEmailLabel, textColorDialogLabel,
            titlesColorSelLabel, btnsTextColorLabel, paramsTitle, appearanceStyleLabel, languagePrefTitle,
            textColorTitle, fabsColorSelectLabel;
    private ImageView nextBtnAppearanceBtn, prevBtnAppearanceBtn, backButton;
    private Button rateLinkButton;
    private ListView alarmIntensityList;
    /**
     * Created lazily by showLoadingDialog or showLoadingAndRestart and then reused. It is made
     * non-cancelable, so only dismissLoadingDialog, onLoadingFinished or onDestroy take it off the
     * screen.
     */
    private AppCompatDialog loadingDialog;
    private CheckedTextView timeFormatCheck, fullScreenCheck, startAnimCheck, keepActivityCheck, showExitCheck,
            applyToAlarmsCheck, applyBgCheck, applyBootNotifCheck, keepOnCheck, keepTimeVisibleCheck,
            biggerButtonsCheck, showBatteryCheck, applyTimeSpeakCheck, showHelpCheck, showDeleteCheck,
            defaultTimeCheck, speakersSoundCheck, applyToBtnsCheck, useDefaultBtnCheck, bgAppearanceCheck,
            alarmCustomIntCheck;
    private EditText minutesEdit, secondsEdit;
    /**
     * currentDialog is shared by the restore and language dialogs, and their handlers cancel
     * whichever of the two was created last. timePickerDialog is kept so that saveTimeInput can
     * dismiss it after the time has been stored.
     */
    private AlertDialog currentDialog, timePickerDialog;
    /**
     * Filled lazily by getScreenSizeOffset from the application context; it is not used anywhere
     * else in this class.
     */
    private Resources resources;
    /**
     * Help icons are found in initViews. setHelpIconsVisible shows or hides all of them together,
     * and applyButtonsStyle tints some of them with the button colour.
     */
    private ImageView bgAppearanceHelpBtn, textColorHelpBtn, backupHelpBtn, moreParamsHelpBtn, tasksProfileHelpBtn,
            intensityHelpBtn, vibrIntensityHelpBtn;
    /**
     * Arrow buttons of the text-colour dialog. They are only found when that dialog opens, so
     * methods that touch them are valid only while that dialog's view exists.
     */
    private ImageView nextTitlesColorBtn, prevTitlesColorBtn, nextTextColorBtn, prevTextColorBtn, nextBtnsTextColorBtn,
            prevBtnsTextColorBtn, nextTitlesFontBtn, prevTitlesFontBtn, nextTextFontBtn, prevTextFontBtn,
            nextClockFontBtn, prevClockFontBtn, nextTitlesSizeBtn, prevTitlesSizeBtn, nextTextSizeBtn, prevTextSizeBtn;
    /**
     * Built once by ensureCheckMarkTint from the text and button colours held at that moment, then
     * reused by every list and spinner adapter. Later colour changes do not rebuild it, because
     * the method only acts while the field is null.
     */
    private ColorStateList checkMarkTint = null;
    /**
     * Guards that stop a second copy of a dialog from opening. Each open method sets its flag to
     * 1, and the matching button, cancel or dismiss handler puts it back to 0. textColorDialogOpen
     * is shared by the text-colour and more-parameters dialogs, helpDialogOpen by the help and
     * restore dialogs, and aboutDialogOpen by the about and time-picker dialogs, so while one of a
     * pair is open the other cannot open.
     */
    private int alarmIntensityDialogOpen = 0, vibrateDialogOpen = 0, textColorDialogOpen = 0, helpDialogOpen = 0,
            languageDialogOpen = 0, aboutDialogOpen = 0;
    /**
     * Index fields are positions in the TypedArrays and string arrays obtained in initViews.
     * *ResId fields hold the resource looked up for an index, and *Value fields hold the resolved
     * colour integer. The saved* copies keep the values read when the text-colour dialog opened,
     * so saveColorsAndFonts can store and apply only what changed.
     */
    private int backgroundIndex, alarmIntensityPosition, vibrDurationPosition, buttonsBgIndex, vibrPausePosition,
            languageIndex, buttonsBgResId, buttonsClickResId, backgroundResId, backgroundDrawableRes,
            titlesColorIndex, textColorIndex, btnTextColorIndex, textColorResId, lastBackgroundIndex,
            titlesColorResId, btnTextColorResId, textColorValue, titlesColorValue, btnTextColorValue,
            savedTitlesColorIndex, savedTextColorIndex, savedBtnTextColorIndex, titlesFontIndex, textFontIndex,
            clockFontIndex, savedTitlesFontIndex, savedTextFontIndex, savedClockFontIndex, titlesSizeIndex,
            textSizeIndex, titlesSizeResId, textSizeResId, savedTitlesSizeIndex, savedTextSizeIndex;
    /**
     * Pixel sizes returned by getDimension. They are always applied with COMPLEX_UNIT_PX so the
     * density scaling is not applied a second time. Several methods overwrite textSizeDimen, so it
     * holds whatever was computed last.
     */
    private float textSizeDimen, titlesSizeDimen;
    /**
     * Labels loaded from string resources in initViews. taskRemindMinutesLabel and secondsUnit are
     * reloaded in openTimePickerDialog if they are null.
     */
    private String okLabel, updateLabel, progressiveVolumeLabel, abortLabel, helpTitle, aboutAppText2, aboutAppText8,
            helpDetail, sendEmailInLabel, aboutEmail, amPmString, preferencesTitle, advIntensityMin, advIntensitySec,
            customIntensityText, taskRemindMinutesLabel, secondsUnit, timeFormatLabel;
    /**
     * languageNames is filled by loadLanguageNames and set back to null when a language install
     * completes, so the next load reads the names in the new locale. vibrateParamsItems is loaded
     * the first time the vibration dialog opens.
     */
    private String[] vibrateParamsItems, alarmIntensityItems, textFontNames, languageNames;
    /**
     * The split install manager and listener are created in applyLanguage. The listener removes
     * itself from the manager once the session reaches a final status.
     */
    private SplitInstallStateUpdatedListener languageInstallListener;
    private SplitInstallManager splitInstallManager;
    /**
     * Mirrors of stored boolean preferences. Most are reread when their dialog opens, and the
     * toggle handlers update both the check box and the store.
     */
    private boolean btnColorCheckState, fabColorDefaultFlag, speakersSoundFlag, applyColorToAlarmsFlag, applyBgFlag,
            startAnimFlag, keepActivityFlag, showExitFlag, timeFormatFlag, biggerButtonsFlag, showBootNotifFlag,
            showHelpFlag, showDeleteFlag, keepOnFlag, keepTimeOnFlag, showBatteryFlag, buttonsBgCheckFlag,
            advancedIntensityFlag, speakTimeNightFlag, fullScreenFlag, timePickerFlag;
    private LinearLayout vibrateParamsLayout, aboutLayout, languageLayout, textColorLayout, btnTextColorLayout,
            moreParamsLayout, colorLayout1, colorLayout2, colorLayout3, fontLayout1, fontLayout2, fontLayout4,
            advancedIntensityLayout;
    private RelativeLayout layoutPreferences;
    /**
     * TypedArrays obtained in initViews and recycled in onDestroy. They must not be read after
     * recycling. BackgroundGalleryAdapter can obtain backgroundColors again if it is still null.
     */
    private TypedArray backgroundColors, backgroundColors2, buttonsBgdArray, circularButtonsArray, textColorsArray,
            textSizesArray;
    /**
     * Built by getFabColorForBackground the first time it is needed and indexed by background
     * position.
     */
    private String[] fabColorCodes;
    private FloatingActionButton fabsButton;
    private int fabColor;
    private Spinner vibrDurationSpinner, vibrPauseSpinner;
    private View aboutView, vibrateParamsView, textColorView, moreParamsView, alarmIntensityView;
    private Typeface titlesFontTypeface, textFontTypeface, titleTypeface, textTypefaceCurrent;
    private ArrayAdapter<String> alarmIntensityAdapter;
    /**
     * Created while the activity object is built, which happens on the main thread, so the handler
     * and restartActivity run on the main looper. requireNonNull fails at construction if the
     * creating thread has no looper.
     */
    private final Handler restartHandler = new Handler(Objects.requireNonNull(Looper.myLooper()),
            new RestartHandlerCallback());
    /**
     * screenWidth 0 means the screen has not been measured yet. The thumbnail sizes hold their
     * initial values until initViews computes them from the width.
     */
    private int screenWidth = 0, thumbWidth = 140, thumbHeight = 190;
    /**
     * The manager and the drawable are used only to set the wallpaper background. Both are cleared
     * after use so the activity does not keep the wallpaper image.
     */
    private WallpaperManager wallpaperManager;
    private Drawable wallpaperDrawable;

    /**
     * Handler callback that turns every message into a call to restartActivity. The message's what
     * field is never examined, and returning true marks the message as handled.
     */
    private class RestartHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            restartActivity();
            return true;
        }
    }

    /**
     * Wraps the base context with the stored locale before the activity reads any resources. If
     * wrapping throws, the unwrapped context is attached instead, so the screen still starts in
     * the device language. SplitCompat.install runs afterwards so that splits installed on demand,
     * such as language packs, become visible to this activity; any failure there is ignored.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        try {
            super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(newBase));
        } catch (Throwable e) {
            super.attachBaseContext(newBase);
        }

        // Install split compat if needed
        try {
            SplitCompat.install(this);
        } catch (Throwable e) {
        }
    }

    /**
     * Hides or shows the system bars on this window. When persist is true it also stores
     * FullScreenState and sets the FullScreenChanaged marker. onCreate passes false because it is
     * only replaying the value it read from the store. The light-status-bar call runs in both
     * cases with the same flag.
     */
    private void applyFullScreen(boolean enable, boolean persist) {
        Window window = getWindow();
        if (enable) {
            ThemeUtils.hideSystemBars(window);
        } else {
            ThemeUtils.showSystemBars(window);
        }
        if (persist) {
            PreferenceStore.putBoolean2(getApplicationContext(), "FullScreenState", enable);
            PreferenceStore.putBoolean2(getApplicationContext(), "FullScreenChanaged", true);
        }
        ThemeUtils.setLightStatusBar(getWindow(), enable);
    }

    /**
     * The steps run in a fixed order: the enter transition is chosen first, the theme style is
     * applied before setContentView because inflation resolves theme attributes, and the locale
     * configuration is updated before inflation so that strings load in the chosen language.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // restartActivity and restartForButtonsChange set these shared values to 1 before they
            // relaunch this screen, so a plain fade replaces the slide animation. adCount is reset
            // here so the next normal entry slides again; backupRequested is left as it is.
            if (MainActivity.appState.backupRequested == 1 || MainActivity.appState.adCount == 1) {
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                MainActivity.appState.adCount = 0;
            } else {
                overridePendingTransition(R.anim.enter_anim, R.anim.leave_anim);
            }
        } catch (Exception h) {
        }

        Context context = getApplicationContext();
        boolean soundMute = PreferenceStore.getBoolean2(context, "SoundMute", false);

        // 13 is the default background index used throughout this class. For that index
        // applyThemeForBackground leaves the theme unchanged, and getFabColorForBackground returns
        // -1.
        backgroundIndex = PreferenceStore.getInt2(context, "BackGround", 13);
        applyThemeForBackground(backgroundIndex);
        LocaleContextWrapper.updateLocaleConfig(this);
        setContentView(R.layout.preferences);

        // The stored full-screen state is reapplied on each creation without writing it back to
        // the store.
        fullScreenFlag = PreferenceStore.getBoolean2(context, "FullScreenState", false);
        if (fullScreenFlag) {
            applyFullScreen(true, false);
        }
        initViews();

        // launchCount is set to 1 by restoreDefaults and onLanguageSelected just before they
        // relaunch this screen, and it is cleared here once the new instance is built.
        try {
            if (MainActivity.appState.launchCount == 1) {
                MainActivity.appState.launchCount = 0;
            }
        } catch (Throwable e) {
        }

        // The alarm intensity row stays visible only when SoundMute is stored as true.
        // onBackPressed tests the same flag to decide whether it sets pendingDialog.
        if (!soundMute) {
            ((LinearLayout) findViewById(R.id.AlarmIntensityLay)).setVisibility(View.GONE);
        }
    }

    /**
     * Releases the TypedArrays obtained in initViews. Each recycle has its own try block, so one
     * null or already-recycled array cannot stop the rest from being freed. The loading dialog is
     * dismissed here so it is not left attached to the window of a destroyed activity.
     */
    @Override
    public void onDestroy() {
        try {
            backgroundColors.recycle();
            backgroundColors = null;
        } catch (Exception h) {
        }

        try {
            alarmIntensityItems = null;
            languageNames = null;
            textFontNames = null;
        } catch (Exception ee) {
        }

        try {
            backgroundColors2.recycle();
        } catch (Exception h) {
        }

        try {
            buttonsBgdArray.recycle();
        } catch (Exception h) {
        }

        try {
            circularButtonsArray.recycle();
        } catch (Exception h) {
        }

        try {
            textColorsArray.recycle();
        } catch (Exception h) {
        }

        try {
            textSizesArray.recycle();
        } catch (Exception h) {
        }

        try {
            // forgetLoadedWallpaper drops the manager's cached copy of the wallpaper image.
            if (wallpaperManager != null) {
                wallpaperManager.forgetLoadedWallpaper();
            }
            wallpaperManager = null;
        } catch (Exception h) {
        }
        wallpaperDrawable = null;

        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    /**
     * When SoundMute is false, sets pendingDialog to 2 on the shared state before the screen
     * closes. If the superclass call throws, finish() still closes the screen. The reverse slide
     * animation is set after either path.
     */
    @Override
    public void onBackPressed() {
        if (!PreferenceStore.getBoolean2(getApplicationContext(), "SoundMute", false)) {
            try {
                MainActivity.appState.pendingDialog = 2;
            } catch (Exception e) {
            }
        }

        try {
            super.onBackPressed();
        } catch (Exception h) {
            finish();
        }
        overridePendingTransition(R.anim.enter_anim2, R.anim.leave_anim2);
    }

    /**
     * This runs after onCreate, so the bundle value overrides the FABColorDefault value that
     * initViews read from the store. That keeps a choice made in the text-colour dialog but not
     * yet saved across recreation. If the key is absent the default is true, and any failure is
     * ignored.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            super.onRestoreInstanceState(savedInstanceState);
            fabColorDefaultFlag = savedInstanceState.getBoolean("FABColorDefault", true);
        } catch (Throwable e) {
        }
    }

    /**
     * Saves only the FAB-default flag. Every other setting is either already in PreferenceStore or
     * is rebuilt from it when the activity is created again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
            outState.putBoolean("FABColorDefault", fabColorDefaultFlag);
        } catch (Throwable e) {
        }
    }

    /**
     * Runs once from onCreate after setContentView. The resource arrays are obtained first because
     * the colour, size and background helpers index into them. The method then finds the views,
     * applies the stored colours, sizes and fonts, builds the background gallery and wires the
     * click handlers.
     */
    private void initViews() {
        nextBtnAppearanceBtn = (ImageView) findViewById(R.id.NextBtnAppearanceBtn);
        prevBtnAppearanceBtn = (ImageView) findViewById(R.id.PrevBtnAppearanceBtn);

        layoutPreferences = (RelativeLayout) findViewById(R.id.layoutPreferences);
        backgroundColors = getResources().obtainTypedArray(R.array.BackgroundColor);
        backgroundColors2 = getResources().obtainTypedArray(R.array.BackgroundColor2);
        // BackgroundColor2 supplies the drawable shown behind dialogs, and BackgroundColor
        // supplies the drawable for the screen itself. background_1 is returned when the index has
        // no resource.
        backgroundDrawableRes = backgroundColors2.getResourceId(backgroundIndex, R.drawable.background_1);
        buttonsBgdArray = getResources().obtainTypedArray(R.array.ButtonsBgd);
        circularButtonsArray = getResources().obtainTypedArray(R.array.CircularButtonsBgd);
        textSizesArray = getResources().obtainTypedArray(R.array.TextSizes);
        textColorsArray = getResources().obtainTypedArray(R.array.TextColors);
        textFontNames = getResources().getStringArray(R.array.TextFontArray);

        defaultProfileLabel = (TextView) findViewById(R.id.CheckDefaultTasksProfile);
        String txt = getString(R.string.TaskProfileDefault) + " :";
        defaultProfileLabel.setText(txt);

        alarmIntensityItems = getResources().getStringArray(R.array.AlarmIntensities);
        getResources().getStringArray(R.array.VibrateParamsSpinner);

        okLabel = getString(R.string.Ok);
        updateLabel = getString(R.string.Update);
        taskRemindMinutesLabel = getString(R.string.TaskRemindInMinutes);
        secondsUnit = getString(R.string.Sec);
        preferencesTitle = getString(R.string.PreferencesTitle);
        String ButtonsStyle1 = getString(R.string.ButtonsStyle);
        // Drops the final character of the label; for example "Style:" becomes "Style". An empty
        // string would make substring throw.
        ButtonsStyle1 = ButtonsStyle1.substring(0, ButtonsStyle1.length() - 1);

        aboutEmail = getString(R.string.AboutApp6);
        sendEmailInLabel = getString(R.string.SendEmailIn);
        abortLabel = getString(R.string.Abort);
        progressiveVolumeLabel = getString(R.string.ProgressiveVolume);
        aboutAppText2 = getString(R.string.AboutApp2);
        aboutAppText8 = getString(R.string.AboutApp8);
        timeFormatLabel = getString(R.string.SetTimeFormat);
        // Element 1 of the platform's AM/PM strings is the PM marker for the default locale. It is
        // used in the 12-hour sample text, for example "1:00 PM".
        amPmString = new DateFormatSymbols().getAmPmStrings()[1];
        paramsTitle = (TextView) findViewById(R.id.ParamsTitle);
        appearanceStyleLabel = (TextView) findViewById(R.id.AppearenceStyle);
        tasksPreferenceLabel = (TextView) findViewById(R.id.TasksPreference);
        usersGuideLink = (TextView) findViewById(R.id.UsersGuidePref);
        morePreferenceLabel = (TextView) findViewById(R.id.MorePreference);
        proVersionLabel = (TextView) findViewById(R.id.GetProVersion);
        languagePrefTitle = (TextView) findViewById(R.id.LanguagePrefTitle);
        languagePrefLabel = (TextView) findViewById(R.id.LanguagePref);
        aboutPrefLabel = (TextView) findViewById(R.id.AboutPreference);
        restoreDefaultLabel = (TextView) findViewById(R.id.RestoreDefault);
        alarmIntensityLabel = (TextView) findViewById(R.id.AlarmIntensity);
        textColorSelect = (TextView) findViewById(R.id.TextColorSelect);
        bgAppearanceCheck = (CheckedTextView) findViewById(R.id.BGApearanceBtns);
        bgAppearanceCheck.setText(ButtonsStyle1);
        textColorTitle = (TextView) findViewById(R.id.TextColorTitle);
        alarmIntensityUpTitle = (TextView) findViewById(R.id.AlarmIntensityUpTitle);
        String PlayMusicDurationText = progressiveVolumeLabel + " :";
        alarmIntensityUpTitle.setText(PlayMusicDurationText);
        taskVibrPatternLabel = (TextView) findViewById(R.id.TaskVibrPattern);
        taskVibrateIntensityLabel = (TextView) findViewById(R.id.TaskVibrateIntensity);
        moreParamsText = (TextView) findViewById(R.id.MoreParamsTxt);
        backupRestoreSelect = (TextView) findViewById(R.id.BackupRestoreSel);
        backupRestoreText = (TextView) findViewById(R.id.BackupRestoreTxt);
        moreParamsSelect = (TextView) findViewById(R.id.MoreParamsSelect);
        tasksProfileSelect = (TextView) findViewById(R.id.TasksProfileSelect);
        backButton = (ImageView) findViewById(R.id.btnBack);
        languageLayout = (LinearLayout) findViewById(R.id.LayoutSelLanguage);

        // Must run before initBackgroundAndFonts, which reads languageNames to fill the language
        // label.
        loadLanguageNames();

        Context context = getApplicationContext();
        // The defaults used here (20, 0, 0, 6 and 3) are repeated in every dialog that rereads
        // these keys and in restoreDefaults. Change them together, or a fresh install and a
        // restored install will look different.
        titlesColorIndex = PreferenceStore.getInt2(context, "TitlesColor", 20);
        textColorIndex = PreferenceStore.getInt2(context, "TextColor", 0);
        btnTextColorIndex = PreferenceStore.getInt2(context, "BtnTextColor", 0);
        titlesSizeIndex = PreferenceStore.getInt2(context, "TitlesSize", 6);
        textSizeIndex = PreferenceStore.getInt2(context, "TextSize", 3);

        // Colours and sizes are applied before the fonts. Both steps only touch the main-screen
        // views found above, so none of the dialog views is needed yet.
        applyTitleColors(titlesColorIndex, titlesSizeIndex);
        applyTextColors(textColorIndex, textSizeIndex);

        titlesFontIndex = PreferenceStore.getInt2(context, "TitlesFont", 1);
        textFontIndex = PreferenceStore.getInt2(context, "TextFont", 1);

        // titleTypeface and textTypefaceCurrent keep the fonts for later dialogs, which reuse them
        // instead of loading the fonts again.
        titleTypeface = ThemeUtils.loadFont(titlesFontIndex, getApplicationContext(), textFontNames);
        textTypefaceCurrent = ThemeUtils.loadFont(textFontIndex, getApplicationContext(), textFontNames);

        applyTitleTypeface(titleTypeface);
        applyLabelTypeface(textTypefaceCurrent);

        wallpaperManager = WallpaperManager.getInstance(getApplicationContext());

        // Cached so that the gallery adapter and the click handler can recognise the wallpaper
        // entry without reading the array length again.
        lastBackgroundIndex = backgroundColors.length() - 1;

        EcoGallery gallery = (EcoGallery) findViewById(R.id.gallery);
        // Thumbnail sizes are derived from the screen width. For example, a width of 1080 px gives
        // 1080 / 2.85 = 378.9, so 378 px wide, and 1080 / 3.85 = 280.5, so 280 px high. The
        // computation runs only while screenWidth is still 0.
        if (screenWidth == 0) {
            screenWidth = ThemeUtils.getScreenSize(this, true);
            thumbWidth = (int) ((double) screenWidth / 2.85);
            thumbHeight = (int) ((double) screenWidth / 3.85);
        }

        // Read before the gallery click handler can run, because onBackgroundChanged uses this
        // flag to decide whether the FAB colour follows the background.
        fabColorDefaultFlag = PreferenceStore.getBoolean2(getApplicationContext(), "FABColorDefault", true);
        gallery.setAdapter(new BackgroundGalleryAdapter(this));

        // Passing true animates the gallery to the saved background so that it appears centred.
        gallery.setSelection(backgroundIndex, true);
        gallery.setOnItemClickListener((parent, view, position, id) -> onBackgroundItemClick(parent, view, position, id));

        // Called after the gallery is set up. It reads BackGround from the store again and paints
        // the layout background.
        initBackgroundAndFonts(wallpaperManager, layoutPreferences);

        backButton.setOnClickListener(v -> onBackClicked(v));
        proVersionLabel.setOnClickListener(v -> openMarketPlusApp(v));
        usersGuideLink.setOnClickListener(v -> openUsersGuide(v));
        aboutPrefLabel.setOnClickListener(v -> openAboutDialog(v));
        languageLayout.setOnClickListener(v -> openLanguageDialog(v));

        bgAppearanceHelpBtn = (ImageView) findViewById(R.id.BGApearanceHelpBtn);
        textColorHelpBtn = (ImageView) findViewById(R.id.TextColorHelpBtn);
        backupHelpBtn = (ImageView) findViewById(R.id.BackupHelpBtn);
        moreParamsHelpBtn = (ImageView) findViewById(R.id.MoreParamsHelpBtn);
        tasksProfileHelpBtn = (ImageView) findViewById(R.id.TasksProfileHelpBtn);
        intensityHelpBtn = (ImageView) findViewById(R.id.IntensityHelpBtn);
        vibrIntensityHelpBtn = (ImageView) findViewById(R.id.TaskVibrIntensHelpBtn);

        // Must run after the help icons are found: when a button colour is stored,
        // applyButtonsStyle tints several of them and would otherwise use null fields.
        applyButtonsStyle(btnTextColorIndex, textSizeIndex);

        showHelpFlag = PreferenceStore.getBoolean2(context, "ShowHelpState", true);

        // The NullPointerException guard covers any help icon that the layout does not contain.
        try {
            setHelpIconsVisible(showHelpFlag);
        } catch (NullPointerException ee) {
        }
        tasksProfileHelpBtn.setOnClickListener(v -> onTasksProfileHelp(v));
        intensityHelpBtn.setOnClickListener(v -> onAlarmIntensityHelp(v));
        nextBtnAppearanceBtn.setOnClickListener(v -> onNextButtonsBg(v));
        prevBtnAppearanceBtn.setOnClickListener(v -> onPrevButtonsBg(v));
        textColorSelect.setOnClickListener(v -> openTextColorDialog(v));
        moreParamsSelect.setOnClickListener(v -> openMoreParamsDialog(v));
        backupRestoreSelect.setOnClickListener(v -> openBackupRestore(v));
        bgAppearanceCheck.setOnClickListener(v -> toggleButtonsBackgroundCheck(v));

        // The adapter is built once with the text colour held at this point, and that call also
        // creates the shared check-mark tint.
        alarmIntensityAdapter = createIntensityAdapter(alarmIntensityItems);
        alarmIntensityLabel.setOnClickListener(v -> openAlarmIntensityDialog(v));

        // The stored positions index VibrateParamsSpinner. With the defaults 5 and 5, the label
        // reads item 5, a dash, and item 5 again. A stored position past the end of the array
        // would throw here.
        int durationPosition = PreferenceStore.getInt2(context, "VibrationDurationPosition", 5);
        int pausePosition = PreferenceStore.getInt2(context, "VibrationPausePosition", 5);

        String[] vibrateItems = getResources().getStringArray(R.array.VibrateParamsSpinner);
        String taskIntensity = vibrateItems[durationPosition] + " - " + vibrateItems[pausePosition];
        taskVibrateIntensityLabel.setText(taskIntensity);
        taskVibrateIntensityLabel.setOnClickListener(v -> openVibrateParamsDialog(v));
        vibrIntensityHelpBtn.setOnClickListener(v -> onVibrateHelp(v));
        // Hides the vibration help icon with GONE, which collapses its space, whereas
        // setHelpIconsVisible above only makes it INVISIBLE.
        showHelpFlag = PreferenceStore.getBoolean2(context, "ShowHelpState", true);
        if (!showHelpFlag) {
            vibrIntensityHelpBtn.setVisibility(View.GONE);
        }
        tasksProfileSelect.setOnClickListener(v -> openTaskDefaultProfile(v));

        restoreDefaultLabel.setOnClickListener(v -> openRestoreDialog(v));
    }

    /**
     * Applies the saved screen background, then the buttons style, and then the two labels whose
     * text depends on stored choices: alarm intensity and language. Passing Boolean.FALSE to
     * applyButtonsBackground makes it follow the stored ButtonsBackgroundCheck flag instead of
     * forcing the style.
     */
    private void initBackgroundAndFonts(WallpaperManager wallpaperManager2, RelativeLayout layoutPreferences2) {
        applyBackgroundLayout(wallpaperManager2, layoutPreferences2);

        Context context = getApplicationContext();

        buttonsBgCheckFlag = PreferenceStore.getBoolean2(context, "ButtonsBackgroundCheck", false);
        buttonsBgIndex = PreferenceStore.getInt2(context, "ButtonsBg", 2);
        // buttons_click is the drawable used when the stored index has no resource in ButtonsBgd.
        buttonsBgResId = buttonsBgdArray.getResourceId(buttonsBgIndex, R.drawable.buttons_click);

        applyButtonsBackground(buttonsBgResId, Boolean.FALSE);

        bgAppearanceCheck.setChecked(buttonsBgCheckFlag);

        try {
            // When the buttons style option is off, the previous and next style arrows become
            // INVISIBLE rather than GONE, so the row keeps its height.
            if (!buttonsBgCheckFlag) {
                ((LinearLayout) findViewById(R.id.BtnsApearanceBtnsLay)).setVisibility(View.INVISIBLE);
            }
        } catch (Exception ignored) {
        }

        alarmIntensityPosition = PreferenceStore.getInt2(context, "AlarmIntensityPosition", 2);

        // NoSuchMethodError is an Error, not an Exception; it is raised when the platform lacks a
        // method that is called. If it occurs, the label keeps its layout text and a toast is
        // shown.
        try {
            advancedIntensityFlag = PreferenceStore.getBoolean2(context, "AdvancedIntensityState", false);

            String displayValue;

            // Custom intensity text is minutes, label, two spaces, seconds and unit. For example,
            // "01" and "00" with the labels "min" and "sec" give "01 min  00 sec". The same text
            // is kept in customIntensityText.
            if (advancedIntensityFlag) {
                advIntensityMin = PreferenceStore.getString2(context, "AdvancedIntensityMin", "01");
                advIntensitySec = PreferenceStore.getString2(context, "AdvancedIntensitySec", "00");

                displayValue = advIntensityMin + " " + taskRemindMinutesLabel + "  " + advIntensitySec + " "
                        + secondsUnit;

                customIntensityText = displayValue;
            } else {
                displayValue = alarmIntensityItems[alarmIntensityPosition];
            }

            alarmIntensityLabel.setText(displayValue);
        } catch (NoSuchMethodError error) {
            Toast.makeText(context, "Your system is missing basic methods!", Toast.LENGTH_LONG).show();
        }

        // PrefLanguage indexes StringLangages. Index 0 is the entry that applyLanguage handles
        // with a plain relaunch and no split install. A stored index past the end of the array
        // would throw.
        int savedLanguageIndex = PreferenceStore.getInt2(context, "PrefLanguage", 0);

        String languageName = languageNames[savedLanguageIndex];

        languagePrefLabel.setText(languageName);
    }

    /**
     * Sets this screen's background from the stored index: the device wallpaper for the last
     * entry, otherwise the drawable from BackgroundColor. The manager's cached wallpaper is
     * released right after the drawable is set, and the field is cleared, so only the view keeps a
     * reference to the drawable.
     */
    private void applyBackgroundLayout(WallpaperManager wallpaperManager2, RelativeLayout layoutPreferences2) {
        backgroundIndex = PreferenceStore.getInt2(getApplicationContext(), "BackGround", 13);

        int lastIndex = backgroundColors.length() - 1;

        // The last background entry stands for the device wallpaper
        if (backgroundIndex == lastIndex && wallpaperManager2 != null) {
            // Any Throwable while reading the wallpaper, such as a missing permission, leaves the
            // layout background unchanged.
            try {
                wallpaperDrawable = wallpaperManager2.getDrawable();
                layoutPreferences2.setBackground(wallpaperDrawable);
            } catch (Throwable ignored) {
            }

            try {
                wallpaperManager2.forgetLoadedWallpaper();
            } catch (Exception ignored) {
            }

            wallpaperDrawable = null;
        } else {
            backgroundResId = backgroundColors.getResourceId(backgroundIndex, R.drawable.background_1);
            layoutPreferences2.setBackgroundResource(backgroundResId);
        }
    }

    /**
     * Loads the titles typeface for fontIndex and applies it to the main screen's title views.
     * saveColorsAndFonts calls it only when the titles font changed. It writes the same
     * titlesFontTypeface field that applyTitlesFont sets for the dialog preview.
     */
    private void applyTitleFont(int fontIndex) {
        titlesFontTypeface = ThemeUtils.loadFont(fontIndex, getApplicationContext(), textFontNames);

        paramsTitle.setTypeface(titlesFontTypeface);
        appearanceStyleLabel.setTypeface(titlesFontTypeface);
        usersGuideLink.setTypeface(titlesFontTypeface);
        proVersionLabel.setTypeface(titlesFontTypeface);
        languagePrefTitle.setTypeface(titlesFontTypeface);
        languagePrefLabel.setTypeface(titlesFontTypeface);
        aboutPrefLabel.setTypeface(titlesFontTypeface);
        restoreDefaultLabel.setTypeface(titlesFontTypeface);
        tasksPreferenceLabel.setTypeface(titlesFontTypeface);
        morePreferenceLabel.setTypeface(titlesFontTypeface);
    }

    /**
     * Applies an already loaded body typeface. initViews uses it, while applyTextTypeface loads
     * the typeface from an index first.
     */
    private void applyLabelTypeface(Typeface typeface) {
        bgAppearanceCheck.setTypeface(typeface);
        textColorTitle.setTypeface(typeface);
        alarmIntensityUpTitle.setTypeface(typeface);
        taskVibrPatternLabel.setTypeface(typeface);
        defaultProfileLabel.setTypeface(typeface);
        moreParamsText.setTypeface(typeface);
        backupRestoreText.setTypeface(typeface);
        tasksProfileSelect.setTypeface(typeface);
        taskVibrateIntensityLabel.setTypeface(typeface);
        alarmIntensityLabel.setTypeface(typeface);
        textColorSelect.setTypeface(typeface);
        moreParamsSelect.setTypeface(typeface);
        backupRestoreSelect.setTypeface(typeface);
    }

    /**
     * Applies an already loaded typeface to the title views, so initViews can reuse the
     * titleTypeface it loaded, which later dialogs also read.
     */
    private void applyTitleTypeface(Typeface typeface) {
        paramsTitle.setTypeface(typeface);
        appearanceStyleLabel.setTypeface(typeface);
        tasksPreferenceLabel.setTypeface(typeface);
        usersGuideLink.setTypeface(typeface);
        proVersionLabel.setTypeface(typeface);
        languagePrefTitle.setTypeface(typeface);
        languagePrefLabel.setTypeface(typeface);
        aboutPrefLabel.setTypeface(typeface);
        restoreDefaultLabel.setTypeface(typeface);
        morePreferenceLabel.setTypeface(typeface);
    }

    /**
     * Loads the body font for fontIndex into textFontTypeface and applies it to the main screen's
     * body and button views. saveColorsAndFonts calls it only after the text font changed.
     */
    private void applyTextTypeface(int fontIndex) {
        textFontTypeface = ThemeUtils.loadFont(fontIndex, getApplicationContext(), textFontNames);

        bgAppearanceCheck.setTypeface(textFontTypeface);
        defaultProfileLabel.setTypeface(textFontTypeface);
        tasksProfileSelect.setTypeface(textFontTypeface);
        taskVibrateIntensityLabel.setTypeface(textFontTypeface);
        textColorTitle.setTypeface(textFontTypeface);
        alarmIntensityUpTitle.setTypeface(textFontTypeface);
        taskVibrPatternLabel.setTypeface(textFontTypeface);
        moreParamsText.setTypeface(textFontTypeface);
        backupRestoreText.setTypeface(textFontTypeface);
        alarmIntensityLabel.setTypeface(textFontTypeface);
        textColorSelect.setTypeface(textFontTypeface);
        moreParamsSelect.setTypeface(textFontTypeface);
        backupRestoreSelect.setTypeface(textFontTypeface);
    }

    /**
     * INVISIBLE keeps each icon's space, so hiding the help icons does not shift the rows around
     * them.
     */
    private void setHelpIconsVisible(boolean show) {
        int visibility = show ? View.VISIBLE : View.INVISIBLE;

        bgAppearanceHelpBtn.setVisibility(visibility);
        textColorHelpBtn.setVisibility(visibility);
        backupHelpBtn.setVisibility(visibility);
        moreParamsHelpBtn.setVisibility(visibility);
        tasksProfileHelpBtn.setVisibility(visibility);
        intensityHelpBtn.setVisibility(visibility);
        vibrIntensityHelpBtn.setVisibility(visibility);
    }

    /**
     * Looks up the colour for colorIndex in TextColors, falling back to TitlesColors, then resizes
     * the titles. Size indexes of 15 or more skip resizing; saveColorsAndFonts passes 22 so that
     * titles are recoloured without being resized. paramsTitle is resized only below 10, so for
     * example sizeIndex 12 resizes three labels but leaves paramsTitle unchanged.
     */
    private void applyTitleColors(int colorIndex, int sizeIndex) {
        titlesColorResId = textColorsArray.getResourceId(colorIndex, R.color.TitlesColors);
        titlesColorValue = ContextCompat.getColor(getApplicationContext(), titlesColorResId);

        paramsTitle.setTextColor(titlesColorValue);
        appearanceStyleLabel.setTextColor(titlesColorValue);
        morePreferenceLabel.setTextColor(titlesColorValue);
        tasksPreferenceLabel.setTextColor(titlesColorValue);

        if (sizeIndex < 15) {
            titlesSizeResId = textSizesArray.getResourceId(sizeIndex, R.dimen.text_size7);
            titlesSizeDimen = getResources().getDimension(titlesSizeResId);

            appearanceStyleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titlesSizeDimen);
            tasksPreferenceLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titlesSizeDimen);
            if (sizeIndex < 10) {
                paramsTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titlesSizeDimen);
            }
            morePreferenceLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titlesSizeDimen);
        }
    }

    /**
     * Same pattern as applyTitleColors for the body labels: the colour comes from TextColors, and
     * size indexes of 15 or more leave the sizes alone.
     */
    private void applyTextColors(int colorIndex, int sizeIndex) {
        textColorResId = textColorsArray.getResourceId(colorIndex, R.color.TitlesColors);
        textColorValue = ContextCompat.getColor(getApplicationContext(), textColorResId);

        bgAppearanceCheck.setTextColor(textColorValue);
        textColorTitle.setTextColor(textColorValue);
        alarmIntensityUpTitle.setTextColor(textColorValue);
        taskVibrPatternLabel.setTextColor(textColorValue);
        moreParamsText.setTextColor(textColorValue);
        backupRestoreText.setTextColor(textColorValue);
        defaultProfileLabel.setTextColor(textColorValue);

        // Index 0 keeps the theme's check-mark tint. setCheckMarkTintList exists only from API 21,
        // hence the version test.
        if (colorIndex > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ColorStateList csl145 = ThemeUtils.createCheckedColorStateList(textColorValue, textColorValue);
            bgAppearanceCheck.setCheckMarkTintList(csl145);
        }

        if (sizeIndex < 15) {
            textSizeResId = textSizesArray.getResourceId(sizeIndex, R.dimen.text_size5);
            textSizeDimen = getResources().getDimension(textSizeResId);

            bgAppearanceCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            textColorTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            alarmIntensityUpTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            defaultProfileLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            taskVibrPatternLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            moreParamsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            backupRestoreText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
        }
    }

    /**
     * Colours and resizes the button-like views. The text is 1.1 times the text size, so for
     * example a 40 px dimension gives 44 px. The icon tint test reads the btnTextColorIndex field
     * rather than the colorIndex parameter; both callers set the field to the same value first.
     * The method also overwrites the shared textSizeResId and textSizeDimen fields, which
     * createSpinnerAdapter and the vibration dialog read later.
     */
    private void applyButtonsStyle(int colorIndex, int sizeIndex) {
        btnTextColorResId = textColorsArray.getResourceId(colorIndex, R.color.TitlesColors);
        btnTextColorValue = ContextCompat.getColor(getApplicationContext(), btnTextColorResId);

        textColorSelect.setTextColor(btnTextColorValue);
        textColorSelect.setHintTextColor(btnTextColorValue);
        alarmIntensityLabel.setTextColor(btnTextColorValue);
        tasksProfileSelect.setTextColor(btnTextColorValue);
        tasksProfileSelect.setHintTextColor(btnTextColorValue);
        taskVibrateIntensityLabel.setTextColor(btnTextColorValue);
        taskVibrateIntensityLabel.setHintTextColor(btnTextColorValue);
        moreParamsSelect.setTextColor(btnTextColorValue);
        backupRestoreSelect.setTextColor(btnTextColorValue);
        usersGuideLink.setTextColor(btnTextColorValue);
        proVersionLabel.setTextColor(btnTextColorValue);
        languagePrefTitle.setTextColor(btnTextColorValue);
        languagePrefLabel.setTextColor(btnTextColorValue);
        languagePrefLabel.setHintTextColor(btnTextColorValue);
        aboutPrefLabel.setTextColor(btnTextColorValue);
        restoreDefaultLabel.setTextColor(btnTextColorValue);

        if (btnTextColorIndex > 0) {
            backButton.setColorFilter(btnTextColorValue);
            tasksProfileHelpBtn.setColorFilter(btnTextColorValue);
            intensityHelpBtn.setColorFilter(btnTextColorValue);
            vibrIntensityHelpBtn.setColorFilter(btnTextColorValue);
            nextBtnAppearanceBtn.setColorFilter(btnTextColorValue);
            prevBtnAppearanceBtn.setColorFilter(btnTextColorValue);
        }

        if (sizeIndex < 15) {
            textSizeResId = textSizesArray.getResourceId(sizeIndex, R.dimen.text_size5);
            textSizeDimen = getResources().getDimension(textSizeResId);
            float scale = textSizeDimen * 1.1f;

            textColorSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale);
            alarmIntensityLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale);
            tasksProfileSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale);
            taskVibrateIntensityLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale);
            moreParamsSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale);
            backupRestoreSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale);
            usersGuideLink.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale);
            proVersionLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale);
            languagePrefTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale);
            languagePrefLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale);
            aboutPrefLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale);
        }
    }

    /**
     * Recolours the same views as applyButtonsStyle but leaves their sizes alone.
     * saveColorsAndFonts calls it after a new button colour has been stored.
     */
    private void applyButtonsColor(int colorIndex) {
        btnTextColorResId = textColorsArray.getResourceId(colorIndex, R.color.TitlesColors);
        int color = ContextCompat.getColor(getApplicationContext(), btnTextColorResId);

        textColorSelect.setTextColor(color);
        textColorSelect.setHintTextColor(color);
        alarmIntensityLabel.setTextColor(color);
        tasksProfileSelect.setTextColor(color);
        tasksProfileSelect.setHintTextColor(color);
        taskVibrateIntensityLabel.setTextColor(color);
        taskVibrateIntensityLabel.setHintTextColor(color);
        moreParamsSelect.setTextColor(color);
        backupRestoreSelect.setTextColor(color);
        usersGuideLink.setTextColor(color);
        proVersionLabel.setTextColor(color);
        languagePrefTitle.setTextColor(color);
        languagePrefLabel.setTextColor(color);
        languagePrefLabel.setHintTextColor(color);
        aboutPrefLabel.setTextColor(color);
        restoreDefaultLabel.setTextColor(color);

        if (btnTextColorIndex > 0) {
            backButton.setColorFilter(color);
            tasksProfileHelpBtn.setColorFilter(color);
            intensityHelpBtn.setColorFilter(color);
            vibrIntensityHelpBtn.setColorFilter(color);
            nextBtnAppearanceBtn.setColorFilter(color);
            prevBtnAppearanceBtn.setColorFilter(color);
        }
    }

    /**
     * With forceChange false, the stored ButtonsBackgroundCheck flag decides, and
     * buttonsBgCheckFlag is refreshed from the store. With true, the style is always applied; the
     * arrow handlers use this. forceChange is unboxed, so it must not be null. The rectangular
     * views get the drawable that is passed in, while the two arrows get the circular drawable at
     * buttonsBgIndex; for example, index 2 gives them CircularButtonsBgd entry 2.
     */
    private void applyButtonsBackground(int buttonBackgroundResId, Boolean forceChange) {
        boolean apply;
        if (!forceChange) {
            buttonsBgCheckFlag = PreferenceStore.getBoolean2(getApplicationContext(), "ButtonsBackgroundCheck", false);
            apply = buttonsBgCheckFlag;
        } else {
            apply = forceChange;
        }

        if (apply) {
            alarmIntensityLabel.setBackgroundResource(buttonBackgroundResId);
            textColorSelect.setBackgroundResource(buttonBackgroundResId);
            tasksProfileSelect.setBackgroundResource(buttonBackgroundResId);
            taskVibrateIntensityLabel.setBackgroundResource(buttonBackgroundResId);
            moreParamsSelect.setBackgroundResource(buttonBackgroundResId);
            backupRestoreSelect.setBackgroundResource(buttonBackgroundResId);
            usersGuideLink.setBackgroundResource(buttonBackgroundResId);
            languageLayout.setBackgroundResource(buttonBackgroundResId);
            aboutPrefLabel.setBackgroundResource(buttonBackgroundResId);
            proVersionLabel.setBackgroundResource(buttonBackgroundResId);
            restoreDefaultLabel.setBackgroundResource(buttonBackgroundResId);

            try {
                buttonBackgroundResId = circularButtonsArray.getResourceId(buttonsBgIndex, R.drawable.circular_click);
            } catch (Exception ignored) {
            }

            nextBtnAppearanceBtn.setBackgroundResource(buttonBackgroundResId);
            prevBtnAppearanceBtn.setBackgroundResource(buttonBackgroundResId);
        }
    }

    /**
     * Builds the progressive volume dialog: a single-choice list of preset intensities and a
     * custom minutes-and-seconds row. Only one of the two is active at a time: the preset item is
     * checked only when custom mode is off, and the custom row is visible only when it is on.
     * Stored values are reread each time the dialog opens, so the dialog always starts from what
     * was last saved.
     */
    private void openAlarmIntensityDialog(View v) {
        if (alarmIntensityDialogOpen == 0) {
            alarmIntensityDialogOpen = 1;
            alarmIntensityView = LayoutInflater.from(this).inflate(R.layout.alarm_intensity_dialog, null);
            alarmIntensityList = (ListView) alarmIntensityView.findViewById(R.id.AlarmIntensitylist);
            alarmIntensityList.setAdapter(alarmIntensityAdapter);
            alarmIntensityList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            advancedIntensityLayout = (LinearLayout) alarmIntensityView.findViewById(R.id.LayAlarmIntensity);
            alarmCustomIntCheck = (CheckedTextView) alarmIntensityView.findViewById(R.id.AlarmCustomIntCheck);
            intensityMinutesText = (TextView) alarmIntensityView.findViewById(R.id.IntensTimeMinutes);
            intensitySecondsText = (TextView) alarmIntensityView.findViewById(R.id.IntensTimeSeconds);
            intensitySepMinText = (TextView) alarmIntensityView.findViewById(R.id.IntensTimeSeparatorMin);
            intensitySepSecText = (TextView) alarmIntensityView.findViewById(R.id.IntensTimeSeparatorSec);
            LinearLayout mainLayout = (LinearLayout) alarmIntensityView.findViewById(R.id.RepeatDaysMainLayout);
            backgroundIndex = PreferenceStore.getInt2(getApplicationContext(), "BackGround", 13);
            backgroundDrawableRes = backgroundColors2.getResourceId(backgroundIndex, R.drawable.background_1);
            // The dialog background comes from BackgroundColor2, not from the screen's own
            // background array.
            mainLayout.setBackgroundResource(backgroundDrawableRes);
            advIntensityMin = PreferenceStore.getString2(getApplicationContext(), "AdvancedIntensityMin", "01");
            advIntensitySec = PreferenceStore.getString2(getApplicationContext(), "AdvancedIntensitySec", "00");
            intensityMinutesText.setText(advIntensityMin);
            intensitySecondsText.setText(advIntensitySec);
            textColorIndex = PreferenceStore.getInt2(getApplicationContext(), "TextColor", 0);
            btnTextColorIndex = PreferenceStore.getInt2(getApplicationContext(), "BtnTextColor", 0);
            textColorResId = textColorsArray.getResourceId(textColorIndex, R.color.TitlesColors);
            btnTextColorResId = textColorsArray.getResourceId(btnTextColorIndex, R.color.TitlesColors);
            int btnColor = ContextCompat.getColor(getApplicationContext(), btnTextColorResId);
            intensityMinutesText.setTextColor(btnColor);
            intensitySecondsText.setTextColor(btnColor);
            intensitySepMinText.setTextColor(btnColor);
            intensitySepSecText.setTextColor(btnColor);
            alarmCustomIntCheck.setTextColor(textColorValue);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ensureCheckMarkTint();
                    alarmCustomIntCheck.setCheckMarkTintList(checkMarkTint);
                }
            } catch (Exception e) {
            }
            int sizeIndex = PreferenceStore.getInt2(getApplicationContext(), "TextSize", 3);
            // text_size4 is the dimension used when the stored index has no resource. The
            // separators are drawn at 70 percent of the text size, so for example 40 px gives 28
            // px.
            textSizeResId = textSizesArray.getResourceId(sizeIndex, R.dimen.text_size4);
            textSizeDimen = getResources().getDimension(textSizeResId);
            intensityMinutesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            intensitySecondsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            float separatorSize = textSizeDimen * 0.7F;
            intensitySepMinText.setTextSize(TypedValue.COMPLEX_UNIT_PX, separatorSize);
            intensitySepSecText.setTextSize(TypedValue.COMPLEX_UNIT_PX, separatorSize);
            alarmCustomIntCheck.setTypeface(textTypefaceCurrent);
            intensityMinutesText.setTypeface(textTypefaceCurrent);
            intensitySecondsText.setTypeface(textTypefaceCurrent);
            intensitySepMinText.setTypeface(textTypefaceCurrent);
            intensitySepSecText.setTypeface(textTypefaceCurrent);
            buttonsBgCheckFlag = PreferenceStore.getBoolean2(getApplicationContext(), "ButtonsBackgroundCheck", false);
            // buttonsBgResId was set by initBackgroundAndFonts from the stored buttons style
            // index.
            if (buttonsBgCheckFlag) {
                advancedIntensityLayout.setBackgroundResource(buttonsBgResId);
            }
            advancedIntensityFlag = PreferenceStore.getBoolean2(getApplicationContext(), "AdvancedIntensityState", false);
            alarmCustomIntCheck.setChecked(advancedIntensityFlag);
            alarmIntensityPosition = PreferenceStore.getInt2(getApplicationContext(), "AlarmIntensityPosition", 2);
            if (advancedIntensityFlag) {
                advancedIntensityLayout.setVisibility(View.VISIBLE);
            } else {
                advancedIntensityLayout.setVisibility(View.GONE);
                alarmIntensityList.setItemChecked(alarmIntensityPosition, true);
            }
            alarmCustomIntCheck.setOnClickListener(v1 -> onAlarmCustomIntensityClick(v1));
            advancedIntensityLayout.setOnClickListener(v1 -> onAdvancedIntensityClick(v1));

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(alarmIntensityView);
            try {
                // Locale.ROOT makes the lower-casing independent of the device locale, for example
                // for the Turkish dotted i. A failure here only leaves the dialog without a title.
                builder.setTitle(progressiveVolumeLabel + " " + preferencesTitle.toLowerCase(Locale.ROOT));
            } catch (Exception e) {
            }
            // The only button is a negative one labelled OK. Both it and the cancel listener copy
            // the dialog's current state into the main screen's label.
            builder.setNegativeButton(okLabel, (dialog, which) -> onAlarmIntensityCancel(dialog, which));
            builder.setOnCancelListener(dialog -> onAlarmIntensityDialogDismissed(dialog));
            builder.create().show();
            // The list click handler is attached after show(). Choosing a preset stores it
            // straight away, without waiting for the button.
            alarmIntensityList.setOnItemClickListener(
                    (parent, view, position, id) -> onAlarmIntensitySelected(parent, view, position, id));
        }
    }

    /**
     * Used both for the preset intensity list and for the language list. Items are drawn in the
     * current text colour, with the shared check-mark tint.
     */
    private ArrayAdapter<String> createIntensityAdapter(String[] values) {
        ensureCheckMarkTint();
        return new ChoiceListAdapter(this, R.layout.single_choice_list, values, textColorValue, checkMarkTint);
    }

    /**
     * The closed spinner shows its text in the button colour at 1.1 times textSizeDimen, and the
     * drop-down rows reuse the single-choice list layout.
     */
    private ArrayAdapter<String> createSpinnerAdapter(String[] values) {
        ensureCheckMarkTint();
        ArrayAdapter<String> adapter = new StyledSpinnerAdapter(this, R.layout.spinner_item, values, textColorValue,
                btnTextColorValue, textTypefaceCurrent, textSizeDimen * 1.1F, checkMarkTint);
        adapter.setDropDownViewResource(R.layout.single_choice_list);
        return adapter;
    }

    /**
     * The tint is built only once, so it keeps the colours held when the first adapter or dialog
     * needed it.
     */
    private void ensureCheckMarkTint() {
        if (checkMarkTint == null) {
            checkMarkTint = ThemeUtils.createCheckedColorStateList(textColorValue, btnTextColorValue);
        }
    }

    /**
     * Returns true when the read permission is already held, or on devices older than API 23,
     * which have no runtime permissions. Otherwise it starts the request and returns false. The
     * answer arrives later in onRequestPermissionsResult, which then continues the wallpaper path.
     */
    @TargetApi(23)
    private boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST);
            return false;
        }
        return true;
    }

    /**
     * Opens this app's details page in system settings so the permission can be granted there.
     * NEW_TASK starts the settings page in its own task.
     */
    private void openAppSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(intent, STORAGE_PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == STORAGE_PERMISSION_REQUEST) {
            // Only the first result is checked because a single permission was requested. An empty
            // array, which the platform returns when the request is interrupted, is treated as a
            // denial and shows the explanation dialog.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                applyWallpaperAfterPermission();
            } else {
                showPermissionDialog(getString(R.string.PermissionsWarn),
                        (dialog, which) -> openAppSettings(dialog, which));
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The Close button has no listener, so pressing it only dismisses the dialog. Activate runs
     * the listener that is passed in.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String activateLabel = getString(R.string.Activate);
        String closeLabel = getString(R.string.Close);
        builder.setMessage(message).setPositiveButton(activateLabel, listener).setNegativeButton(closeLabel, null);
        builder.create().show();
    }

    /**
     * The restore dialog uses its own layout buttons instead of builder buttons, so these handlers
     * reset the shared flag and cancel through currentDialog themselves.
     */
    private void onRestoreCancel(View v) {
        helpDialogOpen = 0;
        try {
            currentDialog.cancel();
        } catch (Exception gg) {
        }
    }

    /**
     * The dialog is cancelled before restoreDefaults, so it is gone before the loading dialog
     * appears and the activity relaunches.
     */
    private void onRestoreConfirmed(View v) {
        helpDialogOpen = 0;
        try {
            currentDialog.cancel();
        } catch (Exception gg) {
        }
        restoreDefaults();
    }

    private void onRestoreDialogDismissed(DialogInterface dialog) {
        helpDialogOpen = 0;
    }

    private void onLanguageCancel(DialogInterface dialog, int which) {
        languageDialogOpen = 0;
        dialog.cancel();
    }

    private void onLanguageDialogDismissed(DialogInterface dialog) {
        languageDialogOpen = 0;
    }

    /**
     * CheckedTextView does not toggle itself when clicked, so each toggle handler inverts the
     * current state, shows it, and stores it under its key at once; there is no separate confirm
     * step.
     */
    private void toggleApplyBg(View v) {
        boolean checked = !applyBgCheck.isChecked();
        applyBgCheck.setChecked(checked);
        PreferenceStore.putBoolean2(getApplicationContext(), "ApplyBGdState", checked);
    }

    /**
     * A change to this option also raises the shared backupRequested flag. The
     * NullPointerException guard covers a missing shared state object.
     */
    private void toggleShowDelete(View v) {
        boolean checked = !showDeleteCheck.isChecked();
        showDeleteCheck.setChecked(checked);
        PreferenceStore.putBoolean2(getApplicationContext(), "ShowDeleteButton", checked);
        try {
            MainActivity.appState.backupRequested = 1;
        } catch (NullPointerException e) {
        }
    }

    private void toggleTimePicker(View v) {
        boolean checked = !defaultTimeCheck.isChecked();
        defaultTimeCheck.setChecked(checked);
        PreferenceStore.putBoolean2(getApplicationContext(), "TimePickerState", checked);
    }

    private void toggleShowExit(View v) {
        boolean checked = !showExitCheck.isChecked();
        showExitCheck.setChecked(checked);
        PreferenceStore.putBoolean2(getApplicationContext(), "ShowExitDialog", checked);
    }

    private void toggleBiggerButtons(View v) {
        boolean checked = !biggerButtonsCheck.isChecked();
        biggerButtonsCheck.setChecked(checked);
        PreferenceStore.putBoolean2(getApplicationContext(), "BiggerButtons", checked);
    }

    private void toggleBatteryState(View v) {
        boolean checked = !showBatteryCheck.isChecked();
        showBatteryCheck.setChecked(checked);
        PreferenceStore.putBoolean2(getApplicationContext(), "ShowBatteryState", checked);
    }

    /**
     * The help icons are shown or hidden at once, with the same INVISIBLE rule as during start-up.
     */
    private void toggleShowHelp(View v) {
        boolean checked = !showHelpCheck.isChecked();
        showHelpCheck.setChecked(checked);
        PreferenceStore.putBoolean2(getApplicationContext(), "ShowHelpState", checked);
        try {
            setHelpIconsVisible(checked);
        } catch (NullPointerException ee) {
        }
    }

    /**
     * The label shows a sample time: when 24-hour format is on it ends in "13:00", otherwise in
     * "1:00 " plus the PM marker, for example "1:00 PM". Widgets are asked to refresh because they
     * display the time in this format.
     */
    private void toggleTimeFormat(View v) {
        timeFormatFlag = !timeFormatCheck.isChecked();
        timeFormatCheck.setChecked(timeFormatFlag);
        PreferenceStore.putBoolean2(getApplicationContext(), "TimeFormat", timeFormatFlag);

        String timeFormatText = timeFormatLabel + "  " + (timeFormatFlag ? "    13:00" : "    1:00 " + amPmString);
        timeFormatCheck.setText(timeFormatText);
        WidgetUpdater.requestWidgetUpdate(getApplicationContext());
        try {
            MainActivity.appState.backupRequested = 1;
        } catch (NullPointerException e) {
        }
    }

    private void toggleSpeakersSound(View v) {
        boolean checked = !speakersSoundCheck.isChecked();
        speakersSoundCheck.setChecked(checked);
        PreferenceStore.putBoolean2(getApplicationContext(), "SpeakersSound", checked);
    }

    private void toggleKeepTimeOn(View v) {
        boolean checked = !keepTimeVisibleCheck.isChecked();
        keepTimeVisibleCheck.setChecked(checked);
        PreferenceStore.putBoolean2(getApplicationContext(), "KeepTimeOnState", checked);
    }

    private void toggleKeepActivity(View v) {
        boolean checked = !keepActivityCheck.isChecked();
        keepActivityCheck.setChecked(checked);
        PreferenceStore.putBoolean2(getApplicationContext(), "KeepActivityCheckState", checked);
    }

    private void toggleBootNotif(View v) {
        boolean checked = !applyBootNotifCheck.isChecked();
        applyBootNotifCheck.setChecked(checked);
        PreferenceStore.putBoolean2(getApplicationContext(), "ShowBootNotif", checked);
    }

    /**
     * Switching KeepOnState off also clears KeepTimeOnState and unticks its box, because the
     * time-visible option depends on keep-on. Switching it on leaves KeepTimeOnState as it was.
     */
    private void toggleKeepOn(View v) {
        boolean checked = !keepOnCheck.isChecked();
        keepOnCheck.setChecked(checked);
        PreferenceStore.putBoolean2(getApplicationContext(), "KeepOnState", checked);

        if (!checked) {
            keepTimeOnFlag = false;
            keepTimeVisibleCheck.setChecked(false);
            PreferenceStore.putBoolean2(getApplicationContext(), "KeepTimeOnState", false);
        }
    }

    private void toggleStartAnim(View v) {
        boolean checked = !startAnimCheck.isChecked();
        startAnimCheck.setChecked(checked);
        PreferenceStore.putBoolean2(getApplicationContext(), "StartAnimCheckState", checked);
    }

    private void toggleSpeakTimeNight(View v) {
        boolean checked = !applyTimeSpeakCheck.isChecked();
        applyTimeSpeakCheck.setChecked(checked);
        PreferenceStore.putBoolean2(getApplicationContext(), "SpeakTimeNight", checked);
    }

    /**
     * Applies the change to this window immediately and stores it with the changed marker through
     * applyFullScreen.
     */
    private void toggleFullScreenMode(View v) {
        fullScreenFlag = !fullScreenCheck.isChecked();
        fullScreenCheck.setChecked(fullScreenFlag);
        applyFullScreen(fullScreenFlag, true);
    }

    private void toggleApplyColorToAlarms(View v) {
        boolean checked = !applyToAlarmsCheck.isChecked();
        applyToAlarmsCheck.setChecked(checked);
        PreferenceStore.putBoolean2(getApplicationContext(), "ApplyColorToAlarmsState", checked);
    }

    private void openMarketPlusApp(View v) {
        openStoreLink("market://details?id=com.example.proapp",
                "https://play.google.com/store/apps/details?id=com.example.proapp");
    }

    private void onRateButtonClick(View v) {
        openStoreLink("market://details?id=com.example.freeapp",
                "https://play.google.com/store/apps/details?id=com.example.freeapp");
    }

    // Tries the store app first, then the web page
    private void openStoreLink(String marketUri, String webUri) {
        // startActivity throws when no app handles the market scheme. In that case the web address
        // is tried, and if that fails too a toast is shown.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri));
        try {
            startActivity(intent);
        } catch (Exception e) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUri));
            try {
                startActivity(webIntent);
            } catch (Exception e1) {
                Toast.makeText(getApplicationContext(), "Not found! Please try to look for it on Google Play",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * EXTRA_EMAIL takes an array of recipient addresses. The chooser lets the user pick the mail
     * app and shows sendEmailInLabel as its title.
     */
    private void onShareEmail(View v) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{aboutEmail});
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, sendEmailInLabel));
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    private void openUsersGuide(View v) {
        startActivity(new Intent(this, UsersGuideActivity.class));
    }

    private void saveButtonsBg(int index) {
        PreferenceStore.putInt2(getApplicationContext(), "ButtonsBg", index);
    }

    /**
     * Maps gallery positions 17, 18 and 19 to tab images. Every other position returns 0.
     */
    private int getTabDrawable(int position) {
        int resId;

        switch (position) {
            case 17:
                resId = R.drawable.tab8;
                break;
            case 18:
                resId = R.drawable.tab9;
                break;
            case 19:
                resId = R.drawable.tab10;
                break;
            default:
                resId = 0;
                break;
        }

        return resId;
    }

    /**
     * Writes a stock value for each key listed below, then relaunches through the loading dialog.
     * TimeFormat follows the device's 24-hour setting. Sizes are shifted by getScreenSizeOffset:
     * on a screen 400 dp wide the offset is 1, so TitlesSize becomes 7 and TextSize 4. launchCount
     * is set to 1, and onCreate clears it after the relaunch.
     */
    private void restoreDefaults() {
        Context context = getApplicationContext();
        PreferenceStore.putInt2(context, "TitlesColor", 20);
        PreferenceStore.putInt2(context, "TextColor", 0);
        PreferenceStore.putInt2(context, "TitlesFont", 1);
        PreferenceStore.putInt2(context, "TextFont", 1);
        PreferenceStore.putInt2(context, "BtnTextColor", 0);
        PreferenceStore.putInt2(context, "BackGround", 13);
        PreferenceStore.putInt2(context, "ButtonsBg", 2);
        PreferenceStore.putInt2(context, "FabsColor", -1);
        PreferenceStore.putInt2(context, "AlarmIntensityPosition", 2);
        PreferenceStore.putInt2(context, "LightIntensityValue", 30);
        PreferenceStore.putInt2(context, "VibrationDurationPosition", 5);
        PreferenceStore.putInt2(context, "VibrationPausePosition", 5);
        PreferenceStore.putInt2(context, "ShakingIntensityPosition", 2);
        PreferenceStore.putBoolean2(context, "ShakeStopCheckBoxState", false);
        PreferenceStore.putBoolean2(context, "FlipStopCheckBoxState", false);
        PreferenceStore.putBoolean2(context, "PlayMusicDuration", false);
        PreferenceStore.putBoolean2(context, "LongClickCheck", false);
        PreferenceStore.putInt2(context, "ScreenOrientationPosition", 0);
        PreferenceStore.putInt2(context, "PrefLanguage", 0);
        PreferenceStore.putInt2(context, "TimerFont", 1);
        PreferenceStore.putInt2(context, "ClockFont", 8);
        PreferenceStore.putInt2(context, "TabBg", 5);
        PreferenceStore.putBoolean2(context, "BtnColorCheckState", false);
        PreferenceStore.putBoolean2(context, "StartAnimCheckState", false);
        PreferenceStore.putBoolean2(context, "TimeNotification", true);
        // Unlike the plain writes around it, this call also shows the system bars on this window
        // straight away.
        applyFullScreen(false, true);
        PreferenceStore.putBoolean2(context, "AlarmNotif", true);
        PreferenceStore.putBoolean2(context, "NotifyNextAlarm", false);
        PreferenceStore.putBoolean2(context, "KeepActivityCheckState", false);
        PreferenceStore.putBoolean2(context, "ShowExitDialog", true);
        PreferenceStore.putBoolean2(context, "ApplyColorToAlarmsState", true);
        PreferenceStore.putBoolean2(context, "BiggerButtons", false);
        try {
            PreferenceStore.putBoolean2(getApplicationContext(), "TimeFormat", is24HourFormat(getApplicationContext()));
        } catch (Exception e) {
        }
        PreferenceStore.putBoolean2(context, "ShowBootNotif", false);
        PreferenceStore.putBoolean2(context, "SpeakersSound", true);
        PreferenceStore.putBoolean2(context, "ShowHelpState", true);
        PreferenceStore.putBoolean2(context, "KeepOnState", false);
        PreferenceStore.putBoolean2(context, "KeepTimeOnState", false);
        PreferenceStore.putBoolean2(context, "ShowBatteryState", true);
        PreferenceStore.putBoolean2(context, "TimePickerState", true);
        PreferenceStore.putBoolean2(context, "SpeakTimeNight", true);
        PreferenceStore.putBoolean2(context, "GradBrightEnabled", false);
        PreferenceStore.putBoolean2(context, "ButtonsBackgroundCheck", false);
        PreferenceStore.putBoolean2(context, "ApplyBGdState", true);
        int sizeOffset = getScreenSizeOffset();
        PreferenceStore.putInt2(context, "TitlesSize", sizeOffset + 6);
        PreferenceStore.putInt2(context, "TextSize", sizeOffset + 3);
        try {
            MainActivity.appState.launchCount = 1;
        } catch (Exception e) {
        }
        // The widget update still runs before the relaunch, because showLoadingAndRestart only
        // schedules the restart through a background thread and the handler.
        showLoadingAndRestart();
        WidgetUpdater.requestWidgetUpdate(getApplicationContext());
    }

    /**
     * Listener for the split install session. Status 5 is the only value that removes the
     * listener, clears languageNames and relaunches, so that names and strings load in the new
     * language. Statuses 6 and 7 only remove the listener and close the loading dialog. Any other
     * status leaves the listener registered for later updates.
     */
    private void onLanguageInstallState(SplitInstallSessionState state) {
        int status = state.status();
        if (status != 5) {
            if (status == 6 || status == 7) {
                splitInstallManager.unregisterListener(languageInstallListener);
                dismissLoadingDialog();
            }
        } else {
            splitInstallManager.unregisterListener(languageInstallListener);
            dismissLoadingDialog();
            languageNames = null;
            restartActivity();
        }
    }

    /**
     * Only closes the loading dialog and shows the exception text. The stored language index is
     * not rolled back here.
     */
    private void onLanguageInstallFailure(Exception e) {
        dismissLoadingDialog();

        String message = "Language installation failed!\n" + e.toString();

        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Index 0 just relaunches, without any download. For other indexes the caller has already
     * stored PrefLanguage, and the locale is read from LocaleContextWrapper. When the device is
     * offline and that language is not installed, the stored index is rolled back to previousIndex
     * and nothing is requested. Otherwise a loading dialog is shown and a language split install
     * starts, and onLanguageInstallState completes the change.
     */
    private void applyLanguage(int selectedIndex, int previousIndex) {
        if (selectedIndex == 0) {
            restartActivity();
        } else {
            splitInstallManager = SplitInstallManagerFactory.create(this);
            Locale locale = LocaleContextWrapper.getPreferredLocale(getApplicationContext());
            if (!DriveBackupHelper.isNetworkAvailable(getApplicationContext(), false)
                    && !splitInstallManager.getInstalledLanguages().contains(locale.getLanguage())) {
                Toast.makeText(this, getString(R.string.NoConnexion), Toast.LENGTH_SHORT).show();
                languageIndex = previousIndex;
                PreferenceStore.putInt2(getApplicationContext(), "PrefLanguage", languageIndex);
                return;
            }
            showLoadingDialog();
            SplitInstallRequest request = SplitInstallRequest.newBuilder().addLanguage(locale).build();
            languageInstallListener = state -> onLanguageInstallState(state);
            splitInstallManager.registerListener(languageInstallListener);
            splitInstallManager.startInstall(request).addOnFailureListener(e -> onLanguageInstallFailure(e));
        }
    }

    /**
     * The last entry is the device wallpaper, which needs the storage permission. Every other
     * entry is applied, stored and followed by a relaunch straight away, so the new instance
     * rebuilds every view with the chosen background.
     */
    private void onBackgroundItemClick(EcoGalleryAdapterView<?> parent, View view, int position, long id) {
        backgroundIndex = position;

        if (layoutPreferences == null) {
            layoutPreferences = (RelativeLayout) findViewById(R.id.layoutPreferences);
        }

        if (position == lastBackgroundIndex && wallpaperManager != null) {
            // When the permission has to be requested, nothing is stored yet. If it is granted,
            // onRequestPermissionsResult completes the change using the backgroundIndex set above.
            if (hasStoragePermission()) {
                applyWallpaperAfterPermission();
            }
        } else {
            backgroundResId = backgroundColors.getResourceId(backgroundIndex, R.drawable.background_1);
            layoutPreferences.setBackgroundResource(backgroundResId);
            onBackgroundChanged(backgroundIndex);
            restartActivity();
        }
    }

    /**
     * Sets the wallpaper as background, releases the manager's cached image and drops both
     * references. wallpaperManager is left null; the relaunch that follows creates a new one in
     * initViews. The index is stored before the relaunch so the new instance reads it.
     */
    private void applyWallpaperAfterPermission() {
        try {
            wallpaperDrawable = wallpaperManager.getDrawable();
            layoutPreferences.setBackground(wallpaperDrawable);
        } catch (Throwable e) {
        }
        try {
            if (wallpaperManager != null) {
                wallpaperManager.forgetLoadedWallpaper();
            }
            wallpaperManager = null;
        } catch (Exception e) {
        }
        wallpaperDrawable = null;
        onBackgroundChanged(backgroundIndex);
        restartActivity();
    }

    /**
     * While the FAB colour follows the background, each background change also stores the FAB
     * colour that matches it.
     */
    private void onBackgroundChanged(int backgroundIndex) {
        PreferenceStore.putInt2(getApplicationContext(), "BackGround", backgroundIndex);

        if (fabColorDefaultFlag) {
            fabColor = getFabColorForBackground(backgroundIndex);
            PreferenceStore.putInt2(getApplicationContext(), "FabsColor", fabColor);
        }
    }

    /**
     * Index 13, the default background, maps to -1, the value this class uses for "no custom FAB
     * colour". Any other index picks the code at that position, so index 2 gives the third code.
     * The table has 21 entries, so only indexes 0 to 20 are valid.
     */
    private int getFabColorForBackground(int backgroundIndex) {
        int color;
        if (backgroundIndex != 13) {
            if (fabColorCodes == null) {
                fabColorCodes = new String[]{"#5b9dd0", "#6372e7", "#2d6281", "#ac4b9e", "#467800", "#ac4b9e",
                        "#54803d", "#0000b0", "#333333", "#6d857d", "#6b6974", "#731db0", "#4b870b", "#3785C1",
                        "#2a25d8", "#c94301", "#008a9a", "#8515c7", "#ad431b", "#417fd1", "#417fd1"};
            }
            color = Color.parseColor(fabColorCodes[backgroundIndex]);
        } else {
            color = -1;
        }
        return color;
    }

    /**
     * Reuses this screen's own intent with CLEAR_TOP, so the screen is rebuilt from the stored
     * preferences. backupRequested is raised first, which onCreate also reads to choose the fade
     * animation.
     */
    private void restartActivity() {
        try {
            MainActivity.appState.backupRequested = 1;
        } catch (Exception e) {
        }

        Intent intent = getIntent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Same relaunch as restartActivity, but it raises adCount instead of backupRequested; onCreate
     * reads adCount to choose the fade and then clears it.
     */
    private void restartForButtonsChange() {
        try {
            MainActivity.appState.adCount = 1;
        } catch (Exception h) {
        }

        Intent intent = getIntent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Creates the dialog on first use and then shows the same instance each time. A failure to
     * show it is ignored.
     */
    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new AppCompatDialog(this, R.style.progress_dialog);
            loadingDialog.setContentView(R.layout.loading_dialog);
            loadingDialog.setCancelable(false);
        }
        try {
            loadingDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * The thread does no work of its own. It only posts back to the UI thread, so the relaunch is
     * queued behind the work already pending there, which gives the loading dialog a chance to
     * appear.
     */
    private void showLoadingAndRestart() {
        if (loadingDialog == null) {
            loadingDialog = new AppCompatDialog(this, R.style.progress_dialog);
            loadingDialog.setContentView(R.layout.loading_dialog);
            loadingDialog.setCancelable(false);
        }
        try {
            loadingDialog.show();
        } catch (Exception e) {
        }
        new Thread(() -> onLoadingThreadDone()).start();
    }

    private void onLoadingThreadDone() {
        runOnUiThread(() -> onLoadingFinished());
    }

    /**
     * The message only queues the restart on restartHandler. The dialog is then dismissed unless
     * the activity is already finishing.
     */
    private void onLoadingFinished() {
        restartHandler.sendEmptyMessage(0);
        try {
            if (!isFinishing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * A null loadingDialog raises a NullPointerException, which the catch absorbs, so calling this
     * before any dialog exists does nothing.
     */
    private void dismissLoadingDialog() {
        try {
            if (!isFinishing() && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Opens the appearance editor. It rereads every stored colour, font and size index and copies
     * them into the saved* fields as a baseline. The arrows then change only the working fields
     * and the preview views. Nothing is stored until Update runs saveColorsAndFonts; Abort or
     * cancel only clears the open flag.
     */
    private void openTextColorDialog(View v) {
        if (textColorDialogOpen == 0) {
            textColorDialogOpen = 1;
            textColorView = LayoutInflater.from(this).inflate(R.layout.text_color_dialog, null);
            textColorLayout = (LinearLayout) textColorView.findViewById(R.id.TextColorMain);
            backgroundIndex = PreferenceStore.getInt2(getApplicationContext(), "BackGround", 13);
            backgroundDrawableRes = backgroundColors2.getResourceId(backgroundIndex, R.drawable.background_1);
            textColorLayout.setBackgroundResource(backgroundDrawableRes);
            titlesColorIndex = PreferenceStore.getInt2(getApplicationContext(), "TitlesColor", 20);
            textColorIndex = PreferenceStore.getInt2(getApplicationContext(), "TextColor", 0);
            btnTextColorIndex = PreferenceStore.getInt2(getApplicationContext(), "BtnTextColor", 0);
            btnColorCheckState = PreferenceStore.getBoolean2(getApplicationContext(), "BtnColorCheckState", false);
            fabColorDefaultFlag = PreferenceStore.getBoolean2(getApplicationContext(), "FABColorDefault", true);
            titlesFontIndex = PreferenceStore.getInt2(getApplicationContext(), "TitlesFont", 1);
            textFontIndex = PreferenceStore.getInt2(getApplicationContext(), "TextFont", 1);
            clockFontIndex = PreferenceStore.getInt2(getApplicationContext(), "ClockFont", 8);
            titlesSizeIndex = PreferenceStore.getInt2(getApplicationContext(), "TitlesSize", 6);
            textSizeIndex = PreferenceStore.getInt2(getApplicationContext(), "TextSize", 3);
            applyToBtnsCheck = (CheckedTextView) textColorView.findViewById(R.id.ApplyToBtnsCheck);
            useDefaultBtnCheck = (CheckedTextView) textColorView.findViewById(R.id.UseDefaultBtn);
            btnTextColorLayout = (LinearLayout) textColorView.findViewById(R.id.LayoutSelBtnTextColor);
            nextTitlesColorBtn = (ImageView) textColorView.findViewById(R.id.NextTitlesColor);
            prevTitlesColorBtn = (ImageView) textColorView.findViewById(R.id.PrevTitlesColor);
            nextTextColorBtn = (ImageView) textColorView.findViewById(R.id.NextTextColor);
            prevTextColorBtn = (ImageView) textColorView.findViewById(R.id.PrevTextColor);
            nextBtnsTextColorBtn = (ImageView) textColorView.findViewById(R.id.NextBtnsTextColor);
            prevBtnsTextColorBtn = (ImageView) textColorView.findViewById(R.id.PrevBtnsTextColor);
            titlesColorSelLabel = (TextView) textColorView.findViewById(R.id.TitlesColorSel);
            textColorDialogLabel = (TextView) textColorView.findViewById(R.id.TextColorSel);
            btnsTextColorLabel = (TextView) textColorView.findViewById(R.id.BtnsTextColorSel);
            titlesFontSelect = (TextView) textColorView.findViewById(R.id.TitlesFontSel);
            nextTitlesFontBtn = (ImageView) textColorView.findViewById(R.id.NextTitlesFont);
            prevTitlesFontBtn = (ImageView) textColorView.findViewById(R.id.PrevTitlesFont);
            textFontSelect = (TextView) textColorView.findViewById(R.id.TextFontSel);
            nextTextFontBtn = (ImageView) textColorView.findViewById(R.id.NextTextFont);
            prevTextFontBtn = (ImageView) textColorView.findViewById(R.id.PrevTextFont);
            clockFontSelect = (TextView) textColorView.findViewById(R.id.ClockFontSel);
            nextClockFontBtn = (ImageView) textColorView.findViewById(R.id.NextClockFont);
            prevClockFontBtn = (ImageView) textColorView.findViewById(R.id.PrevClockFont);
            nextTitlesSizeBtn = (ImageView) textColorView.findViewById(R.id.NextTitlesSize);
            prevTitlesSizeBtn = (ImageView) textColorView.findViewById(R.id.PrevTitlesSize);
            nextTextSizeBtn = (ImageView) textColorView.findViewById(R.id.NextTextSize);
            prevTextSizeBtn = (ImageView) textColorView.findViewById(R.id.PrevTextSize);
            colorPrefLabel = (TextView) textColorView.findViewById(R.id.ColorPref);
            fontPrefLabel = (TextView) textColorView.findViewById(R.id.FontPref);
            colorLayout1 = (LinearLayout) textColorView.findViewById(R.id.Color1);
            colorLayout2 = (LinearLayout) textColorView.findViewById(R.id.Color2);
            colorLayout3 = (LinearLayout) textColorView.findViewById(R.id.Color3);
            fontLayout1 = (LinearLayout) textColorView.findViewById(R.id.Font1);
            fontLayout2 = (LinearLayout) textColorView.findViewById(R.id.Font2);
            fontLayout4 = (LinearLayout) textColorView.findViewById(R.id.Font4);
            fabsButton = (FloatingActionButton) textColorView.findViewById(R.id.FABsButton);
            fabsColorSelectLabel = (TextView) textColorView.findViewById(R.id.FABsColorSelect);
            fabColor = PreferenceStore.getInt2(getApplicationContext(), "FabsColor", -1);
            // -1 means no custom FAB colour is stored, so the button keeps the tint from its
            // layout.
            if (fabColor != -1) {
                ColorStateList csl = ColorStateList.valueOf(fabColor);
                fabsButton.setBackgroundTintList(csl);
            }
            fabsColorSelectLabel.setOnClickListener(v1 -> openFabColorPicker(v1));
            applyTitlesFont(titlesFontIndex);
            // Passing 1 also sets the font of the FAB colour label. The arrow handlers pass 0 and
            // change only the text-font preview.
            applyTextFont(textFontIndex, 1);
            applyClockFont(clockFontIndex);
            titlesColorResId = textColorsArray.getResourceId(titlesColorIndex, R.color.TitlesColors);
            textColorResId = textColorsArray.getResourceId(textColorIndex, R.color.TitlesColors);
            btnTextColorResId = textColorsArray.getResourceId(btnTextColorIndex, R.color.TitlesColors);
            savedTextColorIndex = textColorIndex;
            savedTitlesColorIndex = titlesColorIndex;
            savedBtnTextColorIndex = btnTextColorIndex;
            savedTitlesFontIndex = titlesFontIndex;
            savedTextFontIndex = textFontIndex;
            savedClockFontIndex = clockFontIndex;
            savedTitlesSizeIndex = titlesSizeIndex;
            savedTextSizeIndex = textSizeIndex;
            textColorValue = ContextCompat.getColor(getApplicationContext(), textColorResId);
            titlesColorValue = ContextCompat.getColor(getApplicationContext(), titlesColorResId);
            btnTextColorValue = ContextCompat.getColor(getApplicationContext(), btnTextColorResId);
            applyDialogTitlesColor(titlesColorValue);
            applyDialogTextColor(textColorValue);
            applyDialogButtonsColor(btnTextColorValue);
            // When the button colour follows the text colour, the preview label for the button
            // colour shows the text colour instead.
            if (btnColorCheckState) {
                btnsTextColorLabel.setTextColor(textColorValue);
            }
            titlesSizeResId = textSizesArray.getResourceId(titlesSizeIndex, R.dimen.text_size7);
            textSizeResId = textSizesArray.getResourceId(textSizeIndex, R.dimen.text_size5);
            textSizeDimen = getResources().getDimension(textSizeResId);
            titlesSizeDimen = getResources().getDimension(titlesSizeResId);
            titlesColorSelLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titlesSizeDimen);
            colorPrefLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titlesSizeDimen);
            fontPrefLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titlesSizeDimen);
            titlesFontSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, titlesSizeDimen);
            textColorDialogLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            btnsTextColorLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            applyToBtnsCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            useDefaultBtnCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            textFontSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            clockFontSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            fabsColorSelectLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            // buttonsBgCheckFlag holds the value read most recently, by initBackgroundAndFonts or
            // by another dialog.
            if (buttonsBgCheckFlag) {
                buttonsBgIndex = PreferenceStore.getInt2(getApplicationContext(), "ButtonsBg", 2);
                buttonsBgResId = buttonsBgdArray.getResourceId(buttonsBgIndex, R.drawable.buttons_click);
                fabsColorSelectLabel.setBackgroundResource(buttonsBgResId);

                int buttonBackgroundResId3;
                try {
                    // If the circular lookup throws, the arrows fall back to the rectangular
                    // button drawable.
                    buttonBackgroundResId3 = circularButtonsArray.getResourceId(buttonsBgIndex, R.drawable.circular_click);
                } catch (Exception cc) {
                    buttonBackgroundResId3 = buttonsBgResId;
                }

                nextTitlesColorBtn.setBackgroundResource(buttonBackgroundResId3);
                prevTitlesColorBtn.setBackgroundResource(buttonBackgroundResId3);
                nextTextColorBtn.setBackgroundResource(buttonBackgroundResId3);
                prevTextColorBtn.setBackgroundResource(buttonBackgroundResId3);
                nextBtnsTextColorBtn.setBackgroundResource(buttonBackgroundResId3);
                prevBtnsTextColorBtn.setBackgroundResource(buttonBackgroundResId3);
                nextTitlesFontBtn.setBackgroundResource(buttonBackgroundResId3);
                prevTitlesFontBtn.setBackgroundResource(buttonBackgroundResId3);
                nextTextFontBtn.setBackgroundResource(buttonBackgroundResId3);
                prevTextFontBtn.setBackgroundResource(buttonBackgroundResId3);
                nextClockFontBtn.setBackgroundResource(buttonBackgroundResId3);
                prevClockFontBtn.setBackgroundResource(buttonBackgroundResId3);
                nextTitlesSizeBtn.setBackgroundResource(buttonBackgroundResId3);
                prevTitlesSizeBtn.setBackgroundResource(buttonBackgroundResId3);
                nextTextSizeBtn.setBackgroundResource(buttonBackgroundResId3);
                prevTextSizeBtn.setBackgroundResource(buttonBackgroundResId3);
            }
            colorPrefLabel.setOnClickListener(v12 -> toggleColorLayouts(v12));
            fontPrefLabel.setOnClickListener(v13 -> toggleFontLayout(v13));
            applyToBtnsCheck.setChecked(btnColorCheckState);
            if (btnColorCheckState) {
                btnTextColorLayout.setVisibility(View.GONE);
            } else {
                btnTextColorLayout.setVisibility(View.VISIBLE);
            }
            applyToBtnsCheck.setOnClickListener(v14 -> toggleApplyBtnColor(v14));
            useDefaultBtnCheck.setChecked(fabColorDefaultFlag);
            if (fabColorDefaultFlag) {
                fabsColorSelectLabel.setVisibility(View.INVISIBLE);
            } else {
                fabsColorSelectLabel.setVisibility(View.VISIBLE);
            }
            useDefaultBtnCheck.setOnClickListener(v15 -> toggleUseDefaultFab(v15));
            nextTitlesColorBtn.setOnClickListener(v16 -> onNextTitlesColor(v16));
            prevTitlesColorBtn.setOnClickListener(v17 -> onPrevTitlesColor(v17));
            nextTextColorBtn.setOnClickListener(v18 -> onNextTextColor(v18));
            prevTextColorBtn.setOnClickListener(v19 -> onPrevTextColor(v19));
            nextTitlesSizeBtn.setOnClickListener(v110 -> onNextTitlesSize(v110));
            prevTitlesSizeBtn.setOnClickListener(v111 -> onPrevTitlesSize(v111));
            nextTextSizeBtn.setOnClickListener(v112 -> onNextTextSize(v112));
            prevTextSizeBtn.setOnClickListener(v113 -> onPrevTextSize(v113));
            nextBtnsTextColorBtn.setOnClickListener(v114 -> onNextBtnsTextColor(v114));
            prevBtnsTextColorBtn.setOnClickListener(v115 -> onPrevBtnsTextColor(v115));
            nextTitlesFontBtn.setOnClickListener(v116 -> onNextTitlesFont(v116));
            prevTitlesFontBtn.setOnClickListener(v117 -> onPrevTitlesFont(v117));
            nextTextFontBtn.setOnClickListener(v118 -> onNextTextFont(v118));
            prevTextFontBtn.setOnClickListener(v119 -> onPrevTextFont(v119));
            nextClockFontBtn.setOnClickListener(v120 -> onNextClockFont(v120));
            prevClockFontBtn.setOnClickListener(v121 -> onPrevClockFont(v121));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(textColorView);
            builder.setTitle(getString(R.string.TextColorTitle));
            // Update saves through saveColorsAndFonts. Abort and back both only reset the open
            // flag, leaving the working index fields changed until the dialog is opened again and
            // rereads them.
            builder.setPositiveButton(updateLabel, (dialog, which) -> saveColorsAndFonts(dialog, which));
            builder.setNegativeButton(abortLabel, (dialog, which) -> onTextColorCancel(dialog, which));
            builder.setOnCancelListener(dialog -> onTextColorDialogDismissed(dialog));
            AlertDialog dialog = builder.create();
            dialog.show();
            try {
                Window window = dialog.getWindow();
                // Called after show(), when the window exists. -1 and -2 are the platform's
                // match-parent and wrap-content values, so the dialog spans the screen width and
                // fits its content's height.
                Objects.requireNonNull(window).setLayout(-1, -2);
            } catch (Exception ex) {
            }
        }
    }

    private void onTextColorDialogDismissed(DialogInterface dialog) {
        textColorDialogOpen = 0;
    }

    private void onTextColorCancel(DialogInterface dialog, int which) {
        textColorDialogOpen = 0;
        dialog.cancel();
    }

    /**
     * Each setting is compared with the baseline taken when the dialog opened, and only changed
     * ones are stored and applied. Colour calls pass size index 22, which is above the limit of
     * 15, so they recolour without resizing. Size changes cannot be shown in place and trigger a
     * relaunch; for example, titles 6 to 7 together with text 3 to 4 still relaunch only once.
     */
    private void saveColorsAndFonts(DialogInterface dialog, int which) {
        textColorDialogOpen = 0;
        Context context = getApplicationContext();

        if (titlesColorIndex != savedTitlesColorIndex) {
            PreferenceStore.putInt2(context, "TitlesColor", titlesColorIndex);
            applyTitleColors(titlesColorIndex, 22);
            try {
                MainActivity.appState.backupRequested = 1;
            } catch (NullPointerException e) {
            }
        }
        if (textColorIndex != savedTextColorIndex) {
            PreferenceStore.putInt2(context, "TextColor", textColorIndex);
            applyTextColors(textColorIndex, 22);
            try {
                MainActivity.appState.backupRequested = 1;
                WidgetUpdater.requestWidgetUpdate(getApplicationContext());
            } catch (NullPointerException e) {
            }
        }
        // When the apply-to-buttons box is ticked, the button colour is first set equal to the
        // text colour. The BtnTextColor comparison below then sees that change and stores it.
        if (applyToBtnsCheck.isChecked()) {
            btnTextColorIndex = textColorIndex;
            applyButtonsStyle(btnTextColorIndex, 22);
        }
        if (btnTextColorIndex != savedBtnTextColorIndex) {
            PreferenceStore.putInt2(context, "BtnTextColor", btnTextColorIndex);
            applyButtonsColor(btnTextColorIndex);
            try {
                MainActivity.appState.backupRequested = 1;
            } catch (NullPointerException e) {
            }
        }

        // These two flags are stored unconditionally, since the dialog has no baseline copies to
        // compare them against.
        PreferenceStore.putBoolean2(context, "BtnColorCheckState", btnColorCheckState);
        PreferenceStore.putBoolean2(context, "FABColorDefault", fabColorDefaultFlag);

        if (titlesFontIndex != savedTitlesFontIndex) {
            PreferenceStore.putInt2(context, "TitlesFont", titlesFontIndex);
            applyTitleFont(titlesFontIndex);
            try {
                MainActivity.appState.backupRequested = 1;
                WidgetUpdater.requestWidgetUpdate(getApplicationContext());
            } catch (NullPointerException e) {
            }
        }
        if (textFontIndex != savedTextFontIndex) {
            PreferenceStore.putInt2(context, "TextFont", textFontIndex);
            applyTextTypeface(textFontIndex);
            try {
                MainActivity.appState.backupRequested = 1;
            } catch (NullPointerException e) {
            }
        }
        // No main-screen view uses the clock font, so a change is only stored and followed by a
        // widget refresh.
        if (clockFontIndex != savedClockFontIndex) {
            PreferenceStore.putInt2(context, "ClockFont", clockFontIndex);
            try {
                MainActivity.appState.backupRequested = 1;
                WidgetUpdater.requestWidgetUpdate(getApplicationContext());
            } catch (NullPointerException e) {
            }
        }
        if (titlesSizeIndex != savedTitlesSizeIndex) {
            PreferenceStore.putInt2(context, "TitlesSize", titlesSizeIndex);
            showLoadingAndRestart();
        }
        if (textSizeIndex != savedTextSizeIndex) {
            PreferenceStore.putInt2(context, "TextSize", textSizeIndex);
            // Skips the second relaunch when the titles size change above has already scheduled
            // one.
            if (titlesSizeIndex == savedTitlesSizeIndex) {
                showLoadingAndRestart();
            }
        }
    }

    /**
     * Preview only: sets the font of the titles sample label in the dialog.
     */
    private void applyTitlesFont(int fontIndex) {
        titlesFontTypeface = ThemeUtils.loadFont(fontIndex, getApplicationContext(), textFontNames);
        titlesFontSelect.setTypeface(titlesFontTypeface);
    }

    private void applyTextFont(int fontIndex, int applyFlag) {
        textFontTypeface = ThemeUtils.loadFont(fontIndex, getApplicationContext(), textFontNames);
        textFontSelect.setTypeface(textFontTypeface);

        if (applyFlag == 1) {
            fabsColorSelectLabel.setTypeface(textFontTypeface);
        }
    }

    /**
     * Preview only: the clock font has no other view on this screen.
     */
    private void applyClockFont(int fontIndex) {
        Typeface typeface = ThemeUtils.loadFont(fontIndex, getApplicationContext(), textFontNames);
        clockFontSelect.setTypeface(typeface);
    }

    /**
     * Tints the dialog's arrows and the FAB icon with the previewed button colour and colours the
     * two button labels.
     */
    private void applyDialogButtonsColor(int color) {
        btnsTextColorLabel.setTextColor(color);
        fabsColorSelectLabel.setTextColor(color);
        nextTitlesColorBtn.setColorFilter(color);
        prevTitlesColorBtn.setColorFilter(color);
        nextTextColorBtn.setColorFilter(color);
        prevTextColorBtn.setColorFilter(color);
        nextBtnsTextColorBtn.setColorFilter(color);
        prevBtnsTextColorBtn.setColorFilter(color);
        nextTitlesFontBtn.setColorFilter(color);
        prevTitlesFontBtn.setColorFilter(color);
        nextTextFontBtn.setColorFilter(color);
        prevTextFontBtn.setColorFilter(color);
        nextClockFontBtn.setColorFilter(color);
        prevClockFontBtn.setColorFilter(color);
        nextTitlesSizeBtn.setColorFilter(color);
        prevTitlesSizeBtn.setColorFilter(color);
        nextTextSizeBtn.setColorFilter(color);
        prevTextSizeBtn.setColorFilter(color);
        fabsButton.setColorFilter(color);
    }

    /**
     * Unlike applyTextColors, this tints the check marks for every index, including 0, as long as
     * the platform is API 21 or newer.
     */
    private void applyDialogTextColor(int color) {
        textColorDialogLabel.setTextColor(color);
        applyToBtnsCheck.setTextColor(color);
        useDefaultBtnCheck.setTextColor(color);
        textFontSelect.setTextColor(color);
        clockFontSelect.setTextColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ColorStateList csl = ThemeUtils.createCheckedColorStateList(color, color);
            applyToBtnsCheck.setCheckMarkTintList(csl);
            useDefaultBtnCheck.setCheckMarkTintList(csl);
        }
    }

    private void applyDialogTitlesColor(int color) {
        titlesColorSelLabel.setTextColor(color);
        colorPrefLabel.setTextColor(color);
        fontPrefLabel.setTextColor(color);
        titlesFontSelect.setTextColor(color);
    }

    /**
     * Only the key-down of Enter saves and is consumed. Every other key event returns false, so
     * the field handles it normally.
     */
    private boolean onTimeFieldKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            saveTimeInput();
            return true;
        }
        return false;
    }

    private void openTaskDefaultProfile(View v) {
        startActivity(new Intent(getApplicationContext(), TaskDefaultProfile.class));
    }

    private void onTasksProfileHelp(View v) {
        helpTitle = getString(R.string.ParamsTxtHelpTasksProfile);
        helpDetail = getString(R.string.ParamsTxtHelpTasksProfile2);
        showParamsHelp(helpTitle, helpDetail);
    }

    private void onAlarmIntensityHelp(View v) {
        helpTitle = getString(R.string.ParamsTxtHelpAlarmIntens);
        helpDetail = getString(R.string.ParamsTxtHelpAlarmIntens2);
        showParamsHelp(helpTitle, helpDetail);
    }

    private void onVibrateHelp(View v) {
        helpTitle = getString(R.string.ParamsTxtHelpTasksVibrInt);
        helpDetail = getString(R.string.ParamsTxtHelpTasksVibrInt2);
        showParamsHelp(helpTitle, helpDetail);
    }

    /**
     * Shows one help dialog at a time; it shares helpDialogOpen with the restore dialog. The
     * stored background, text colour, font and size are reread each time. An empty detail string
     * hides the second line.
     */
    private void showParamsHelp(String title, String detail) {
        if (helpDialogOpen == 0) {
            helpDialogOpen = 1;
            View helpView = LayoutInflater.from(this).inflate(R.layout.params_help_dialogs, null);
            LinearLayout mainLayout = (LinearLayout) helpView.findViewById(R.id.ParamsMainLayoutHelp);
            backgroundIndex = PreferenceStore.getInt2(getApplicationContext(), "BackGround", 13);
            backgroundDrawableRes = backgroundColors2.getResourceId(backgroundIndex, R.drawable.background_1);
            textColorIndex = PreferenceStore.getInt2(getApplicationContext(), "TextColor", 0);
            textColorResId = textColorsArray.getResourceId(textColorIndex, R.color.TitlesColors);
            mainLayout.setBackgroundResource(backgroundDrawableRes);
            TextView titleView = (TextView) helpView.findViewById(R.id.ParamsHelpTitle);
            TextView detailView = (TextView) helpView.findViewById(R.id.ParamsHelpTitle2);
            titleView.setText(title);
            detailView.setText(detail);
            if (detail.isEmpty()) {
                detailView.setVisibility(View.GONE);
            }
            textColorValue = ContextCompat.getColor(getApplicationContext(), textColorResId);
            titleView.setTextColor(textColorValue);
            detailView.setTextColor(textColorValue);
            textFontIndex = PreferenceStore.getInt2(getApplicationContext(), "TextFont", 1);
            textTypefaceCurrent = ThemeUtils.loadFont(textFontIndex, getApplicationContext(), textFontNames);
            titleView.setTypeface(textTypefaceCurrent);
            detailView.setTypeface(textTypefaceCurrent);
            int sizeIndex = PreferenceStore.getInt2(getApplicationContext(), "TextSize", 3);
            int sizeResId = textSizesArray.getResourceId(sizeIndex, R.dimen.text_size4);
            textSizeDimen = getResources().getDimension(sizeResId);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            detailView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(helpView);
            builder.setTitle(getString(R.string.Help));
            builder.setNegativeButton(abortLabel, (dialog, which) -> onHelpCancel(dialog, which));
            builder.setOnCancelListener(dialog -> onHelpDialogDismissed(dialog));
            AlertDialog dialog = builder.create();
            try {
                dialog.show();
                Window window = dialog.getWindow();
                Objects.requireNonNull(window).setLayout(-1, -2);
            } catch (Exception ex) {
            }
        }
    }

    private void onHelpCancel(DialogInterface dialog, int which) {
        helpDialogOpen = 0;
        dialog.cancel();
    }

    private void onHelpDialogDismissed(DialogInterface dialog) {
        helpDialogOpen = 0;
    }

    /**
     * Parses both fields; empty or non-numeric text counts as 0. Both are stored with two digits.
     * For example, minutes "5" and seconds "" give "05" and "00". Minutes "" and seconds "0" are
     * both zero, so seconds become 1 and "00" and "01" are stored. aboutDialogOpen is cleared
     * because the time picker shares it with the about dialog.
     */
    private void saveTimeInput() {
        aboutDialogOpen = 0;
        String minutesText = minutesEdit.getText().toString();
        String secondsText = secondsEdit.getText().toString();
        int minutes = 0;
        try {
            minutes = Integer.parseInt(minutesText);
        } catch (Exception e) {
        }
        int seconds = 0;
        try {
            seconds = Integer.parseInt(secondsText);
        } catch (Exception e) {
        }
        // A zero duration is stored as one second
        int savedSeconds = minutes == 0 && seconds == 0 ? seconds + 1 : seconds;
        Locale locale = Locale.US;
        // Locale.US makes the formatted values use ASCII digits whatever the device locale is.
        String minutesValue = String.format(locale, "%02d", Integer.valueOf(minutes));
        String secondsValue = String.format(locale, "%02d", Integer.valueOf(savedSeconds));
        intensityMinutesText.setText(minutesValue);
        intensitySecondsText.setText(secondsValue);
        advIntensityMin = minutesValue;
        advIntensitySec = secondsValue;
        PreferenceStore.putString2(getApplicationContext(), "AdvancedIntensityMin", advIntensityMin);
        PreferenceStore.putString2(getApplicationContext(), "AdvancedIntensitySec", advIntensitySec);
        dismissTimePickerDialog();
    }

    /**
     * The first press moves focus to the seconds field; a press while seconds already has focus
     * saves.
     */
    private void onTimeFieldNext(View view) {
        if (!secondsEdit.isFocused()) {
            secondsEdit.requestFocus();
        } else {
            saveTimeInput();
        }
    }

    private void onTimeFieldPrev(View view) {
        if (secondsEdit.isFocused()) {
            minutesEdit.requestFocus();
        }
    }

    private void onTimeSaveClicked(View view) {
        saveTimeInput();
    }

    private void onTimeDialogShown(DialogInterface dialog) {
        // Runs once the dialog is shown, when its window exists, and asks the keyboard to open for
        // the minutes field.
        try {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(minutesEdit, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception e) {
        }
    }

    /**
     * Runs on back or outside touch. The save path resets the flag itself in saveTimeInput.
     */
    private void onTimeDialogDismissed(DialogInterface dialog) {
        aboutDialogOpen = 0;
    }

    /**
     * dismiss() does not call the cancel listener, which is why saveTimeInput resets
     * aboutDialogOpen before calling this.
     */
    private void dismissTimePickerDialog() {
        try {
            AlertDialog dialog = timePickerDialog;
            if (dialog != null && dialog.isShowing()) {
                timePickerDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The time picker shares aboutDialogOpen with the about dialog, so the picker cannot open
     * while the about dialog is showing.
     */
    private void onAdvancedIntensityClick(View v) {
        if (aboutDialogOpen == 0) {
            openTimePickerDialog();
        }
    }

    /**
     * Only switches custom mode on; a tap on an already ticked box does nothing. Custom mode is
     * switched off by choosing a preset from the list.
     */
    private void onAlarmCustomIntensityClick(View v) {
        if (!alarmCustomIntCheck.isChecked()) {
            alarmIntensityList.setItemChecked(alarmIntensityPosition, false);
            advancedIntensityFlag = true;
            advancedIntensityLayout.setVisibility(View.VISIBLE);
            PreferenceStore.putBoolean2(getApplicationContext(), "AdvancedIntensityState", true);
            alarmCustomIntCheck.setChecked(advancedIntensityFlag);
        }
    }

    /**
     * Builds the main label from the dialog state. Custom mode shows the entered time, for example
     * "02 min  30 sec", and otherwise the stored preset item is shown.
     */
    private void onAlarmIntensityCancel(DialogInterface dialog, int which) {
        alarmIntensityDialogOpen = 0;
        String displayValue;
        if (alarmCustomIntCheck.isChecked()) {
            displayValue = intensityMinutesText.getText().toString() + " " + taskRemindMinutesLabel + "  "
                    + intensitySecondsText.getText().toString() + " " + secondsUnit;
            customIntensityText = displayValue;
        } else {
            displayValue = alarmIntensityItems[alarmIntensityPosition];
        }
        alarmIntensityLabel.setText(displayValue);
        dialog.cancel();
    }

    /**
     * Same label logic as the OK button, for when the dialog is left with back or an outside
     * touch.
     */
    private void onAlarmIntensityDialogDismissed(DialogInterface dialog) {
        alarmIntensityDialogOpen = 0;
        String displayValue;
        if (alarmCustomIntCheck.isChecked()) {
            displayValue = intensityMinutesText.getText().toString() + " " + taskRemindMinutesLabel + "  "
                    + intensitySecondsText.getText().toString() + " " + secondsUnit;
            customIntensityText = displayValue;
        } else {
            displayValue = alarmIntensityItems[alarmIntensityPosition];
        }
        alarmIntensityLabel.setText(displayValue);
    }

    /**
     * Choosing a preset switches custom mode off, stores the position and updates the main label
     * immediately.
     */
    private void onAlarmIntensitySelected(AdapterView<?> parent, View view, int position, long id) {
        alarmIntensityDialogOpen = 0;
        if (alarmCustomIntCheck.isChecked()) {
            alarmCustomIntCheck.setChecked(false);
            advancedIntensityFlag = false;
            advancedIntensityLayout.setVisibility(View.GONE);
            PreferenceStore.putBoolean2(getApplicationContext(), "AdvancedIntensityState", false);
        }
        String displayValue = alarmIntensityItems[position];
        alarmIntensityPosition = position;
        alarmIntensityLabel.setText(displayValue);
        PreferenceStore.putInt2(getApplicationContext(), "AlarmIntensityPosition", alarmIntensityPosition);
    }

    /**
     * Both spinners share one adapter over VibrateParamsSpinner and start at the stored positions.
     * The background uses the backgroundIndex field without rereading the store, and the button
     * style uses the buttonsBgIndex already held.
     */
    private void openVibrateParamsDialog(View v) {
        if (vibrateDialogOpen == 0) {
            vibrateDialogOpen = 1;
            vibrateParamsView = LayoutInflater.from(this).inflate(R.layout.vibrate_params_dialog, null);
            vibrateParamsLayout = (LinearLayout) vibrateParamsView.findViewById(R.id.VibrateParamsMain);
            backgroundDrawableRes = backgroundColors2.getResourceId(backgroundIndex, R.drawable.background_1);
            vibrateParamsLayout.setBackgroundResource(backgroundDrawableRes);
            vibrDurationPosition = PreferenceStore.getInt2(getApplicationContext(), "VibrationDurationPosition", 5);
            vibrPausePosition = PreferenceStore.getInt2(getApplicationContext(), "VibrationPausePosition", 5);
            vibrDurationSpinner = (Spinner) vibrateParamsView.findViewById(R.id.SpinnerVibrDuration);
            vibrPauseSpinner = (Spinner) vibrateParamsView.findViewById(R.id.SpinnerVibrPause);
            if (vibrateParamsItems == null) {
                vibrateParamsItems = getResources().getStringArray(R.array.VibrateParamsSpinner);
            }
            ArrayAdapter<String> adapter = createSpinnerAdapter(vibrateParamsItems);
            vibrDurationSpinner.setAdapter(adapter);
            vibrPauseSpinner.setAdapter(adapter);
            buttonsBgCheckFlag = PreferenceStore.getBoolean2(getApplicationContext(), "ButtonsBackgroundCheck", false);
            if (buttonsBgCheckFlag) {
                try {
                    buttonsClickResId = buttonsBgdArray.getResourceId(buttonsBgIndex, R.drawable.buttons_click);
                    vibrDurationSpinner.setBackgroundResource(buttonsClickResId);
                    vibrPauseSpinner.setBackgroundResource(buttonsClickResId);
                } catch (Exception e) {
                }
            }
            // Passing true animates each spinner to its stored position. The text colour below is
            // resolved from the textColorResId field that earlier code set.
            vibrDurationSpinner.setSelection(vibrDurationPosition, true);
            vibrPauseSpinner.setSelection(vibrPausePosition, true);
            vibrDurationTitle = (TextView) vibrateParamsView.findViewById(R.id.VibrDurTitle);
            vibrDurationText = (TextView) vibrateParamsView.findViewById(R.id.VibrDurTXT);
            vibrPauseTitle = (TextView) vibrateParamsView.findViewById(R.id.VibrPauseTitle);
            vibrPauseText = (TextView) vibrateParamsView.findViewById(R.id.VibrPauseTXT);
            textColorValue = ContextCompat.getColor(getApplicationContext(), textColorResId);
            vibrDurationTitle.setTextColor(textColorValue);
            vibrDurationText.setTextColor(textColorValue);
            vibrPauseTitle.setTextColor(textColorValue);
            vibrPauseText.setTextColor(textColorValue);
            vibrDurationTitle.setTypeface(textTypefaceCurrent);
            vibrDurationText.setTypeface(textTypefaceCurrent);
            vibrPauseTitle.setTypeface(textTypefaceCurrent);
            vibrPauseText.setTypeface(textTypefaceCurrent);
            vibrDurationTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            vibrDurationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            vibrPauseTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            vibrPauseText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            AlertDialog.Builder vibrateBuilder = new AlertDialog.Builder(this);
            vibrateBuilder.setView(vibrateParamsView);
            vibrateBuilder.setTitle(getString(R.string.VibrParamsTitle));
            vibrateBuilder.setPositiveButton(okLabel, (dialog, which) -> onVibrateOk(dialog, which));
            vibrateBuilder.setNegativeButton(abortLabel, (dialog, which) -> onVibrateCancel(dialog, which));
            vibrateBuilder.setOnCancelListener(dialog -> onVibrateDismissed(dialog));
            AlertDialog dialog = vibrateBuilder.create();
            try {
                dialog.show();
                Window window = dialog.getWindow();
                Objects.requireNonNull(window).setLayout(-1, -2);
            } catch (Exception ex) {
            }
        }
    }

    private void onVibrateDismissed(DialogInterface dialog) {
        vibrateDialogOpen = 0;
    }

    /**
     * Stores the two spinner positions and shows the two item texts joined by " - ", the same
     * format initViews builds at start-up.
     */
    private void onVibrateOk(DialogInterface dialog, int which) {
        vibrateDialogOpen = 0;
        String taskIntensity = (String) vibrDurationSpinner.getSelectedItem() + " - "
                + (String) vibrPauseSpinner.getSelectedItem();
        taskVibrateIntensityLabel.setText(taskIntensity);
        vibrDurationPosition = vibrDurationSpinner.getSelectedItemPosition();
        vibrPausePosition = vibrPauseSpinner.getSelectedItemPosition();
        PreferenceStore.putInt2(getApplicationContext(), "VibrationDurationPosition", vibrDurationPosition);
        PreferenceStore.putInt2(getApplicationContext(), "VibrationPausePosition", vibrPausePosition);
    }

    private void onVibrateCancel(DialogInterface dialog, int which) {
        vibrateDialogOpen = 0;
        dialog.cancel();
    }

    /**
     * Reuses the time_custom_pick layout: the TimerHours field holds minutes and the TimerMin
     * field holds seconds, and the AM/PM control is hidden. This dialog is reachable only from the
     * intensity dialog's custom row, so the intensity text views exist; their text must be numeric
     * or parseInt throws.
     */
    private void openTimePickerDialog() {
        aboutDialogOpen = 1;
        View timerView = LayoutInflater.from(this).inflate(R.layout.time_custom_pick, null);
        LinearLayout mainLayout = (LinearLayout) timerView.findViewById(R.id.TimePickerMain);
        backgroundIndex = PreferenceStore.getInt2(getApplicationContext(), "BackGround", 13);
        mainLayout.setBackgroundResource(backgroundColors2.getResourceId(backgroundIndex, R.drawable.background_1));
        minutesEdit = (EditText) timerView.findViewById(R.id.TimerHours);
        secondsEdit = (EditText) timerView.findViewById(R.id.TimerMin);
        ((TextView) timerView.findViewById(R.id.AmPmBtn)).setVisibility(View.GONE);
        minutesEdit.setNextFocusDownId(secondsEdit.getId());
        ImageButton prevButton = (ImageButton) timerView.findViewById(R.id.PrevEdit);
        ImageButton nextButton = (ImageButton) timerView.findViewById(R.id.NextEdit);
        ImageButton saveButton = (ImageButton) timerView.findViewById(R.id.SaveBtn);
        if (btnTextColorIndex > 0) {
            prevButton.setColorFilter(btnTextColorValue);
            nextButton.setColorFilter(btnTextColorValue);
            saveButton.setColorFilter(btnTextColorValue);
        }
        if (PreferenceStore.getBoolean2(getApplicationContext(), "ButtonsBackgroundCheck", false)) {
            // A short-lived TypedArray, separate from buttonsBgdArray, is recycled right after the
            // single lookup.
            TypedArray buttonsArray = getResources().obtainTypedArray(R.array.ButtonsBgd);
            int buttonBgResId = buttonsArray.getResourceId(
                    PreferenceStore.getInt2(getApplicationContext(), "ButtonsBg", 2), R.drawable.buttons_click);
            buttonsArray.recycle();
            prevButton.setBackgroundResource(buttonBgResId);
            nextButton.setBackgroundResource(buttonBgResId);
            saveButton.setBackgroundResource(buttonBgResId);
        }
        TextView minutesLabel = (TextView) timerView.findViewById(R.id.TimerHoursTxt);
        TextView secondsLabel = (TextView) timerView.findViewById(R.id.TimerMinTxt);
        if (taskRemindMinutesLabel == null) {
            taskRemindMinutesLabel = getString(R.string.TaskRemindInMinutes);
        }
        if (secondsUnit == null) {
            secondsUnit = getString(R.string.Sec);
        }
        minutesLabel.setText(taskRemindMinutesLabel);
        secondsLabel.setText(secondsUnit);
        TextView divider = (TextView) timerView.findViewById(R.id.TimerHoursDivider);
        minutesLabel.setTextColor(titlesColorValue);
        secondsLabel.setTextColor(titlesColorValue);
        divider.setTextColor(textColorValue);
        minutesEdit.setTextColor(textColorValue);
        secondsEdit.setTextColor(textColorValue);
        int minutes = Integer.parseInt(intensityMinutesText.getText().toString());
        int seconds = Integer.parseInt(intensitySecondsText.getText().toString());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(timerView);
        // With 24-hour format on, minutes are padded, so 5 becomes "05"; otherwise 5 stays "5".
        // Seconds are always padded to two digits.
        String minutesFormat = timeFormatFlag ? "%02d" : "%d";
        Locale locale = Locale.US;
        String minutesValue = String.format(locale, minutesFormat, Integer.valueOf(minutes));
        String secondsValue = String.format(locale, "%02d", Integer.valueOf(seconds));
        minutesEdit.setText(minutesValue);
        secondsEdit.setText(secondsValue);
        minutesEdit.addTextChangedListener(new TimeFieldWatcher(minutesEdit, secondsEdit));
        // An empty field is set to "0". Two digits with a first digit below 6 save at once, so
        // "45" stores 45 seconds. A first digit of 6 or more keeps only that digit, so "72"
        // becomes "7". Lengths of 1 or 3 and more do nothing. Each setText runs this watcher
        // again; "0" and "7" have length 1, so the nesting stops there.
        secondsEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                String text = secondsEdit.getText().toString();
                int length = text.length();
                String newText;
                if (length == 0) {
                    newText = String.format(Locale.US, "%d", Integer.valueOf(0));
                } else {
                    if (length != 2) {
                        return;
                    }
                    int firstDigit = Integer.parseInt(text.substring(0, 1));
                    if (firstDigit < 6) {
                        saveTimeInput();
                        return;
                    }
                    // The intermediate clear runs a nested pass that writes "0"; the outer pass
                    // then replaces it with the first digit.
                    secondsEdit.setText("");
                    newText = String.valueOf(firstDigit);
                }
                secondsEdit.setText(newText);
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            }
        });
        // Only the seconds field saves on Enter; minutes move on through the next button or the
        // minutes watcher.
        secondsEdit.setOnKeyListener((view, keyCode, event) -> onTimeFieldKey(view, keyCode, event));
        nextButton.setOnClickListener(view -> onTimeFieldNext(view));
        prevButton.setOnClickListener(view -> onTimeFieldPrev(view));
        saveButton.setOnClickListener(view -> onTimeSaveClicked(view));
        try {
            timePickerDialog = builder.create();
            // Listeners are set before show() so that the show callback fires for this showing.
            timePickerDialog.setOnShowListener(dialog -> onTimeDialogShown(dialog));
            timePickerDialog.setOnCancelListener(dialog -> onTimeDialogDismissed(dialog));
            timePickerDialog.show();
            minutesEdit.requestFocus();
        } catch (Exception e) {
        }
    }

    private void openAboutDialog(View v) {
        if (aboutDialogOpen == 0) {
            aboutDialogOpen = 1;
            aboutView = LayoutInflater.from(this).inflate(R.layout.about_help_dialog, null);
            aboutLayout = (LinearLayout) aboutView.findViewById(R.id.AboutMainLayout);
            backgroundIndex = PreferenceStore.getInt2(getApplicationContext(), "BackGround", 13);
            backgroundDrawableRes = backgroundColors2.getResourceId(backgroundIndex, R.drawable.background_1);
            aboutLayout.setBackgroundResource(backgroundDrawableRes);
            textColorIndex = PreferenceStore.getInt2(getApplicationContext(), "TextColor", 0);
            titlesColorIndex = PreferenceStore.getInt2(getApplicationContext(), "TitlesColor", 20);
            textColorResId = textColorsArray.getResourceId(textColorIndex, R.color.TitlesColors);
            titlesColorResId = textColorsArray.getResourceId(titlesColorIndex, R.color.TitlesColors);
            sendEmailLabel = (TextView) aboutView.findViewById(R.id.SendEmail);
            playAccountLabel = (TextView) aboutView.findViewById(R.id.PlayAcount);
            aboutVersionLabel = (TextView) aboutView.findViewById(R.id.AboutAppVersion);
            String versionText = aboutAppText2 + " 4.5";
            aboutVersionLabel.setText(versionText);
            sendEmailTitle = (TextView) aboutView.findViewById(R.id.SendEmailTitle);
            rateLinkButton = (Button) aboutView.findViewById(R.id.RateLink);
            rateText = (TextView) aboutView.findViewById(R.id.RateText);
            copyrightLabel = (TextView) aboutView.findViewById(R.id.CopyrightApp);
            TextView disclaimerTitle = (TextView) aboutView.findViewById(R.id.DisclaimerTitle);
            // The permission section is hidden below API 23, where the platform has no runtime
            // permissions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                ((TextView) aboutView.findViewById(R.id.PermissionTitle)).setVisibility(View.GONE);
            }
            disclaimerTitle.setText(getString(R.string.Disclaimer) + " :");
            Button usersGuideButton = (Button) aboutView.findViewById(R.id.FirstUsersGuide);
            Button okButton = (Button) aboutView.findViewById(R.id.FirstOK);
            copyrightLabel.setText(aboutAppText8);
            titlesColorValue = ContextCompat.getColor(getApplicationContext(), titlesColorResId);
            aboutVersionLabel.setTextColor(titlesColorValue);
            copyrightLabel.setTextColor(titlesColorValue);
            textColorValue = ContextCompat.getColor(getApplicationContext(), textColorResId);
            sendEmailTitle.setTextColor(textColorValue);
            sendEmailLabel.setTextColor(titlesColorValue);
            rateText.setTextColor(textColorValue);
            rateLinkButton.setTextColor(btnTextColorValue);
            playAccountLabel.setTextColor(titlesColorValue);
            okButton.setTextColor(btnTextColorValue);
            usersGuideButton.setTextColor(btnTextColorValue);
            copyrightLabel.setTypeface(textFontTypeface);
            aboutVersionLabel.setTypeface(titleTypeface);
            sendEmailTitle.setTypeface(titleTypeface);
            rateText.setTypeface(textTypefaceCurrent);
            copyrightLabel.setTypeface(textTypefaceCurrent);
            int sizeIndex = PreferenceStore.getInt2(getApplicationContext(), "TextSize", 3);
            int sizeResId = textSizesArray.getResourceId(sizeIndex, R.dimen.text_size7);
            textSizeDimen = getResources().getDimension(sizeResId);
            // The version line is 1.2 times the text size, so for example 40 px gives 48 px.
            aboutVersionLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen * 1.2F);
            sendEmailTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            rateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            try {
                // LinkMovementMethod makes the anchor in the HTML text react to taps; without it
                // the link would display but not open.
                playAccountLabel.setMovementMethod(LinkMovementMethod.getInstance());
                playAccountLabel.setText(fromHtml(
                        "<a href='https://play.google.com/store/apps/developer?id=Example+Developer'>Example Developer</a>"));
                playAccountLabel.setClickable(true);
            } catch (Throwable e) {
            }
            rateLinkButton.setOnClickListener(v_3 -> onRateButtonClick(v_3));
            sendEmailLabel.setOnClickListener(v_3 -> onShareEmail(v_3));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(aboutView);
            builder.setOnCancelListener(dialog -> onAboutDialogDismissed(dialog));
            AlertDialog dialog = builder.create();
            // The dialog is created before these listeners so that the lambdas can capture it and
            // dismiss it.
            okButton.setOnClickListener(v_3 -> dismissAboutDialog(dialog, v_3));
            usersGuideButton.setOnClickListener(v_3 -> onAboutUsersGuide(dialog, v_3));
            try {
                dialog.show();
                Window window = dialog.getWindow();
                Objects.requireNonNull(window).setLayout(-1, -2);
            } catch (Exception ex) {
            }
        }
    }

    private void onAboutDialogDismissed(DialogInterface dialog) {
        aboutDialogOpen = 0;
    }

    /**
     * dismiss() does not call the cancel listener, so the shared flag is reset here.
     */
    private void dismissAboutDialog(AlertDialog dialog, View v) {
        aboutDialogOpen = 0;
        try {
            dialog.dismiss();
        } catch (Exception e) {
        }
    }

    private void onAboutUsersGuide(AlertDialog dialog, View v) {
        startActivity(new Intent(this, UsersGuideActivity.class));
        aboutDialogOpen = 0;
        try {
            dialog.dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * Confirmation dialog for restoring defaults. It shares helpDialogOpen with the help dialog
     * and uses currentDialog, which its layout buttons cancel through. The title and button
     * colours come from the titlesColorResId and btnTextColorResId fields set earlier, while the
     * text colour, font and size are reread from the store.
     */
    private void openRestoreDialog(View v) {
        if (helpDialogOpen == 0) {
            helpDialogOpen = 1;
            View restoreView = LayoutInflater.from(this).inflate(R.layout.alarm_restore_dialog, null);
            LinearLayout mainLayout = (LinearLayout) restoreView.findViewById(R.id.MainLayout);
            backgroundIndex = PreferenceStore.getInt2(getApplicationContext(), "BackGround", 13);
            backgroundDrawableRes = backgroundColors2.getResourceId(backgroundIndex, R.drawable.background_1);
            textColorIndex = PreferenceStore.getInt2(getApplicationContext(), "TextColor", 0);
            textColorResId = textColorsArray.getResourceId(textColorIndex, R.color.TitlesColors);
            mainLayout.setBackgroundResource(backgroundDrawableRes);
            TextView titleView = (TextView) restoreView.findViewById(R.id.Title);
            TextView messageView = (TextView) restoreView.findViewById(R.id.RestoreMessage);
            Button cancelButton = (Button) restoreView.findViewById(R.id.CancelBtn);
            Button restoreButton = (Button) restoreView.findViewById(R.id.RestoreBtn);
            titlesColorValue = ContextCompat.getColor(getApplicationContext(), titlesColorResId);
            btnTextColorValue = ContextCompat.getColor(getApplicationContext(), btnTextColorResId);
            textColorValue = ContextCompat.getColor(getApplicationContext(), textColorResId);
            titleView.setTextColor(titlesColorValue);
            messageView.setTextColor(textColorValue);
            cancelButton.setTextColor(btnTextColorValue);
            restoreButton.setTextColor(btnTextColorValue);
            textFontIndex = PreferenceStore.getInt2(getApplicationContext(), "TextFont", 1);
            textTypefaceCurrent = ThemeUtils.loadFont(textFontIndex, getApplicationContext(), textFontNames);
            messageView.setTypeface(textTypefaceCurrent);
            int sizeIndex = PreferenceStore.getInt2(getApplicationContext(), "TextSize", 3);
            int sizeResId = textSizesArray.getResourceId(sizeIndex, R.dimen.text_size4);
            textSizeDimen = getResources().getDimension(sizeResId);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen * 1.1F);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(restoreView);
            restoreButton.setOnClickListener(v1 -> onRestoreConfirmed(v1));
            cancelButton.setOnClickListener(v1 -> onRestoreCancel(v1));
            builder.setOnCancelListener(dialog -> onRestoreDialogDismissed(dialog));
            if (PreferenceStore.getBoolean2(getApplicationContext(), "ButtonsBackgroundCheck", false)) {
                restoreButton.setBackgroundResource(buttonsBgResId);
                cancelButton.setBackgroundResource(buttonsBgResId);
            }
            currentDialog = builder.create();
            try {
                currentDialog.show();
                Window window = currentDialog.getWindow();
                Objects.requireNonNull(window).setLayout(-1, -2);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Lists the language names in a single-choice list with the stored index preselected and
     * scrolled into view. A stored index outside the list is ignored by the catch. The title drops
     * its last character in the same way the buttons style label does.
     */
    private void openLanguageDialog(View v) {
        if (languageDialogOpen == 0) {
            languageDialogOpen = 1;
            languageIndex = PreferenceStore.getInt2(getApplicationContext(), "PrefLanguage", 0);
            View languageView = LayoutInflater.from(this).inflate(R.layout.dialog_list, null);
            LinearLayout mainLayout = (LinearLayout) languageView.findViewById(R.id.MainLayout);
            try {
                backgroundDrawableRes = backgroundColors2.getResourceId(backgroundIndex, R.drawable.background_1);
            } catch (Exception e) {
            }
            mainLayout.setBackgroundResource(backgroundDrawableRes);
            ListView languageList = (ListView) languageView.findViewById(R.id.myListView);
            languageList.setAdapter(createIntensityAdapter(languageNames));
            languageList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            try {
                languageList.setItemChecked(languageIndex, true);
                languageList.setSelection(languageIndex);
            } catch (Exception e) {
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String languagesTitle = getString(R.string.Langages);
            builder.setTitle(languagesTitle.substring(0, languagesTitle.length() - 1));
            builder.setView(languageView);
            languageList.setOnItemClickListener(
                    (parent, view, position, id) -> onLanguageSelected(parent, view, position, id));
            builder.setNegativeButton(abortLabel, (dialog, which) -> onLanguageCancel(dialog, which));
            builder.setOnCancelListener(dialog -> onLanguageDialogDismissed(dialog));
            currentDialog = builder.create();
            try {
                currentDialog.show();
                Window window = currentDialog.getWindow();
                Objects.requireNonNull(window).setLayout(-1, -2);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Stores the chosen index, then applyLanguage relaunches or starts the download. previousIndex
     * lets applyLanguage roll back when offline. Index 0 also goes through showLoadingAndRestart
     * before applyLanguage, and its label is left empty. launchCount is set to 1 first, and
     * onCreate clears it after the relaunch.
     */
    private void onLanguageSelected(AdapterView<?> parent, View view, int position, long id) {
        languageDialogOpen = 0;
        try {
            MainActivity.appState.launchCount = 1;
        } catch (Exception e) {
        }
        loadLanguageNames();
        int previousIndex = languageIndex;
        languageIndex = position;
        if (position == 0) {
            showLoadingAndRestart();
        }
        try {
            currentDialog.cancel();
        } catch (Exception e) {
        }
        String languageName = languageNames[position];
        PreferenceStore.putInt2(getApplicationContext(), "PrefLanguage", languageIndex);
        applyLanguage(languageIndex, previousIndex);
        languagePrefLabel.setText(position == 0 ? "" : languageName);
        WidgetUpdater.requestWidgetUpdate(getApplicationContext());
    }

    /**
     * Loads the names once and keeps them. When a non-default language is stored, the names are
     * read through a configuration context in the preferred locale, so they appear in that
     * language.
     */
    private void loadLanguageNames() {
        if (languageNames == null) {
            Resources languageResources = getResources();
            if (PreferenceStore.getInt2(getApplicationContext(), "PrefLanguage", 0) > 0) {
                Configuration configuration = getResources().getConfiguration();
                configuration.setLocale(LocaleContextWrapper.getPreferredLocale(getApplicationContext()));
                languageResources = createConfigurationContext(configuration).getResources();
            }
            languageNames = languageResources.getStringArray(R.array.StringLangages);
        }
    }

    /**
     * Dialog of on/off options. It shares textColorDialogOpen with the text-colour dialog, so only
     * one of the two can be open at a time. Each box starts from the stored value and writes back
     * through its toggle handler immediately, so the single OK button only closes the dialog.
     */
    private void openMoreParamsDialog(View v) {
        if (textColorDialogOpen == 0) {
            textColorDialogOpen = 1;
            moreParamsView = LayoutInflater.from(this).inflate(R.layout.more_params_dialog, null);
            moreParamsLayout = (LinearLayout) moreParamsView.findViewById(R.id.MoreParamsMain);
            backgroundIndex = PreferenceStore.getInt2(getApplicationContext(), "BackGround", 13);
            backgroundDrawableRes = backgroundColors2.getResourceId(backgroundIndex, R.drawable.background_1);
            moreParamsLayout.setBackgroundResource(backgroundDrawableRes);
            startAnimFlag = PreferenceStore.getBoolean2(getApplicationContext(), "StartAnimCheckState", false);
            fullScreenFlag = PreferenceStore.getBoolean2(getApplicationContext(), "FullScreenState", false);
            keepActivityFlag = PreferenceStore.getBoolean2(getApplicationContext(), "KeepActivityCheckState", false);
            showExitFlag = PreferenceStore.getBoolean2(getApplicationContext(), "ShowExitDialog", true);
            applyColorToAlarmsFlag = PreferenceStore.getBoolean2(getApplicationContext(), "ApplyColorToAlarmsState", true);
            biggerButtonsFlag = PreferenceStore.getBoolean2(getApplicationContext(), "BiggerButtons", false);
            applyBgFlag = PreferenceStore.getBoolean2(getApplicationContext(), "ApplyBGdState", true);
            // TimeFormat defaults to true here, while restoreDefaults writes the device's 24-hour
            // setting.
            timeFormatFlag = PreferenceStore.getBoolean2(getApplicationContext(), "TimeFormat", true);
            showBootNotifFlag = PreferenceStore.getBoolean2(getApplicationContext(), "ShowBootNotif", false);
            showHelpFlag = PreferenceStore.getBoolean2(getApplicationContext(), "ShowHelpState", true);
            showDeleteFlag = PreferenceStore.getBoolean2(getApplicationContext(), "ShowDeleteButton", false);
            keepOnFlag = PreferenceStore.getBoolean2(getApplicationContext(), "KeepOnState", false);
            keepTimeOnFlag = PreferenceStore.getBoolean2(getApplicationContext(), "KeepTimeOnState", false);
            speakersSoundFlag = PreferenceStore.getBoolean2(getApplicationContext(), "SpeakersSound", true);
            showBatteryFlag = PreferenceStore.getBoolean2(getApplicationContext(), "ShowBatteryState", true);
            timePickerFlag = PreferenceStore.getBoolean2(getApplicationContext(), "TimePickerState", true);
            applyTimeSpeakCheck = (CheckedTextView) moreParamsView.findViewById(R.id.ApplySayTime);
            startAnimCheck = (CheckedTextView) moreParamsView.findViewById(R.id.StartAnim);
            fullScreenCheck = (CheckedTextView) moreParamsView.findViewById(R.id.FullScreen);
            keepActivityCheck = (CheckedTextView) moreParamsView.findViewById(R.id.KeepActivity);
            showExitCheck = (CheckedTextView) moreParamsView.findViewById(R.id.ShowExit);
            applyToAlarmsCheck = (CheckedTextView) moreParamsView.findViewById(R.id.ApplyToAlarms);
            biggerButtonsCheck = (CheckedTextView) moreParamsView.findViewById(R.id.BigButtons);
            applyBgCheck = (CheckedTextView) moreParamsView.findViewById(R.id.ApplyBg);
            timeFormatCheck = (CheckedTextView) moreParamsView.findViewById(R.id.ApplyhFormat);
            applyBootNotifCheck = (CheckedTextView) moreParamsView.findViewById(R.id.ApplyBootNotif);
            showHelpCheck = (CheckedTextView) moreParamsView.findViewById(R.id.ApplyShowHelp);
            showDeleteCheck = (CheckedTextView) moreParamsView.findViewById(R.id.ApplyShowDelete);
            keepOnCheck = (CheckedTextView) moreParamsView.findViewById(R.id.ApplyKeepOn);
            keepTimeVisibleCheck = (CheckedTextView) moreParamsView.findViewById(R.id.ApplyTimeVisible);
            speakersSoundCheck = (CheckedTextView) moreParamsView.findViewById(R.id.SpeakersSound);
            showBatteryCheck = (CheckedTextView) moreParamsView.findViewById(R.id.ApplyShowBattery);
            defaultTimeCheck = (CheckedTextView) moreParamsView.findViewById(R.id.DefaultTimeSelector);

            textColorIndex = PreferenceStore.getInt2(getApplicationContext(), "TextColor", 0);
            textColorResId = textColorsArray.getResourceId(textColorIndex, R.color.TitlesColors);
            textColorValue = ContextCompat.getColor(getApplicationContext(), textColorResId);
            startAnimCheck.setTextColor(textColorValue);
            fullScreenCheck.setTextColor(textColorValue);
            applyTimeSpeakCheck.setTextColor(textColorValue);
            keepActivityCheck.setTextColor(textColorValue);
            showExitCheck.setTextColor(textColorValue);
            applyToAlarmsCheck.setTextColor(textColorValue);
            biggerButtonsCheck.setTextColor(textColorValue);
            timeFormatCheck.setTextColor(textColorValue);
            applyBootNotifCheck.setTextColor(textColorValue);
            showHelpCheck.setTextColor(textColorValue);
            showDeleteCheck.setTextColor(textColorValue);
            applyBgCheck.setTextColor(textColorValue);
            keepOnCheck.setTextColor(textColorValue);
            keepTimeVisibleCheck.setTextColor(textColorValue);
            speakersSoundCheck.setTextColor(textColorValue);
            showBatteryCheck.setTextColor(textColorValue);
            defaultTimeCheck.setTextColor(textColorValue);
            // As on the main screen, index 0 keeps the theme's check-mark tint, and the tint API
            // needs API 21.
            if (textColorIndex > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ColorStateList csl14 = ThemeUtils.createCheckedColorStateList(textColorValue, textColorValue);
                startAnimCheck.setCheckMarkTintList(csl14);
                fullScreenCheck.setCheckMarkTintList(csl14);
                applyTimeSpeakCheck.setCheckMarkTintList(csl14);
                keepActivityCheck.setCheckMarkTintList(csl14);
                showExitCheck.setCheckMarkTintList(csl14);
                applyToAlarmsCheck.setCheckMarkTintList(csl14);
                biggerButtonsCheck.setCheckMarkTintList(csl14);
                timeFormatCheck.setCheckMarkTintList(csl14);
                applyBootNotifCheck.setCheckMarkTintList(csl14);
                showHelpCheck.setCheckMarkTintList(csl14);
                showDeleteCheck.setCheckMarkTintList(csl14);
                applyBgCheck.setCheckMarkTintList(csl14);
                keepOnCheck.setCheckMarkTintList(csl14);
                keepTimeVisibleCheck.setCheckMarkTintList(csl14);
                speakersSoundCheck.setCheckMarkTintList(csl14);
                showBatteryCheck.setCheckMarkTintList(csl14);
                defaultTimeCheck.setCheckMarkTintList(csl14);
            }

            // Indexes above 3 are drawn one step smaller to fit the long option labels; for
            // example TextSize 5 uses entry 4, while 3 or less is used as it is.
            int sizeIndex = PreferenceStore.getInt2(getApplicationContext(), "TextSize", 3);
            if (sizeIndex > 3) {
                sizeIndex = sizeIndex - 1;
            }
            int sizeResId = textSizesArray.getResourceId(sizeIndex, R.dimen.text_size4);
            textSizeDimen = getResources().getDimension(sizeResId);
            startAnimCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            fullScreenCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            applyTimeSpeakCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            keepActivityCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            showExitCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            applyToAlarmsCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            biggerButtonsCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            applyBgCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            timeFormatCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            applyBootNotifCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            showHelpCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            showDeleteCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            keepOnCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            keepTimeVisibleCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            speakersSoundCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            showBatteryCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            defaultTimeCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimen);
            textFontIndex = PreferenceStore.getInt2(getApplicationContext(), "TextFont", 1);
            clockFontIndex = PreferenceStore.getInt2(getApplicationContext(), "ClockFont", 0);
            textTypefaceCurrent = ThemeUtils.loadFont(textFontIndex, getApplicationContext(), textFontNames);
            startAnimCheck.setTypeface(textTypefaceCurrent);
            fullScreenCheck.setTypeface(textTypefaceCurrent);
            applyTimeSpeakCheck.setTypeface(textTypefaceCurrent);
            keepActivityCheck.setTypeface(textTypefaceCurrent);
            showExitCheck.setTypeface(textTypefaceCurrent);
            applyToAlarmsCheck.setTypeface(textTypefaceCurrent);
            biggerButtonsCheck.setTypeface(textTypefaceCurrent);
            applyBgCheck.setTypeface(textTypefaceCurrent);
            timeFormatCheck.setTypeface(textTypefaceCurrent);
            applyBootNotifCheck.setTypeface(textTypefaceCurrent);
            showHelpCheck.setTypeface(textTypefaceCurrent);
            showDeleteCheck.setTypeface(textTypefaceCurrent);
            keepOnCheck.setTypeface(textTypefaceCurrent);
            keepTimeVisibleCheck.setTypeface(textTypefaceCurrent);
            speakersSoundCheck.setTypeface(textTypefaceCurrent);
            showBatteryCheck.setTypeface(textTypefaceCurrent);
            defaultTimeCheck.setTypeface(textTypefaceCurrent);
            startAnimCheck.setChecked(startAnimFlag);
            fullScreenCheck.setChecked(fullScreenFlag);
            keepActivityCheck.setChecked(keepActivityFlag);
            showExitCheck.setChecked(showExitFlag);
            applyToAlarmsCheck.setChecked(applyColorToAlarmsFlag);
            biggerButtonsCheck.setChecked(biggerButtonsFlag);
            applyBgCheck.setChecked(applyBgFlag);
            timeFormatCheck.setChecked(timeFormatFlag);
            applyBootNotifCheck.setChecked(showBootNotifFlag);
            showHelpCheck.setChecked(showHelpFlag);
            showDeleteCheck.setChecked(showDeleteFlag);
            keepOnCheck.setChecked(keepOnFlag);
            keepTimeVisibleCheck.setChecked(keepTimeOnFlag);
            speakersSoundCheck.setChecked(speakersSoundFlag);
            showBatteryCheck.setChecked(showBatteryFlag);
            defaultTimeCheck.setChecked(timePickerFlag);
            speakTimeNightFlag = PreferenceStore.getBoolean2(getApplicationContext(), "SpeakTimeNight", true);
            applyTimeSpeakCheck.setChecked(speakTimeNightFlag);
            // The same sample-time label as toggleTimeFormat, so the text matches the stored
            // format when the dialog opens.
            String txt = timeFormatLabel + "  " + (timeFormatFlag ? "    13:00" : "    1:00 " + amPmString);
            timeFormatCheck.setText(txt);
            startAnimCheck.setOnClickListener(v1 -> toggleStartAnim(v1));
            fullScreenCheck.setOnClickListener(v11 -> toggleFullScreenMode(v11));
            keepActivityCheck.setOnClickListener(v12 -> toggleKeepActivity(v12));
            showExitCheck.setOnClickListener(v13 -> toggleShowExit(v13));
            applyToAlarmsCheck.setOnClickListener(v14 -> toggleApplyColorToAlarms(v14));
            biggerButtonsCheck.setOnClickListener(v18 -> toggleBiggerButtons(v18));
            applyBgCheck.setOnClickListener(v19 -> toggleApplyBg(v19));
            showDeleteCheck.setOnClickListener(v114 -> toggleShowDelete(v114));
            speakersSoundCheck.setOnClickListener(v115 -> toggleSpeakersSound(v115));
            applyBootNotifCheck.setOnClickListener(v116 -> toggleBootNotif(v116));
            showHelpCheck.setOnClickListener(v117 -> toggleShowHelp(v117));
            keepOnCheck.setOnClickListener(v118 -> toggleKeepOn(v118));
            keepTimeVisibleCheck.setOnClickListener(v119 -> toggleKeepTimeOn(v119));
            showBatteryCheck.setOnClickListener(v120 -> toggleBatteryState(v120));
            defaultTimeCheck.setOnClickListener(v112 -> toggleTimePicker(v112));
            applyTimeSpeakCheck.setOnClickListener(v121 -> toggleSpeakTimeNight(v121));
            timeFormatCheck.setOnClickListener(v122 -> toggleTimeFormat(v122));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(moreParamsView);
            builder.setTitle(preferencesTitle);
            // Two overloads: the button version also cancels the dialog, and the cancel-listener
            // version only clears the flag.
            builder.setNegativeButton(okLabel, (dialog, which) -> onMoreParamsDismissed(dialog, which));
            builder.setOnCancelListener(dialog -> onMoreParamsDismissed(dialog));
            AlertDialog dialog = builder.create();
            dialog.show();
            try {
                Window window = dialog.getWindow();
                Objects.requireNonNull(window).setLayout(-1, -2);
            } catch (Exception ex) {
            }
        }
    }

    private void onMoreParamsDismissed(DialogInterface dialog) {
        textColorDialogOpen = 0;
    }

    private void onMoreParamsDismissed(DialogInterface dialog, int which) {
        textColorDialogOpen = 0;
        dialog.cancel();
    }

    private void openBackupRestore(View v) {
        Intent backupIntent = new Intent(getApplicationContext(), BackupActivity.class);
        startActivity(backupIntent);
    }

    /**
     * The relaunch is requested before the flag is stored, but the new instance's onCreate runs
     * only after this handler returns, so the new value is already stored when it is read.
     */
    private void toggleButtonsBackgroundCheck(View v) {
        boolean checked = !bgAppearanceCheck.isChecked();
        bgAppearanceCheck.setChecked(checked);
        restartForButtonsChange();
        PreferenceStore.putBoolean2(getApplicationContext(), "ButtonsBackgroundCheck", checked);
    }

    /**
     * Opens the colour picker starting from the stored FAB colour. OK stores the picked colour at
     * once, tints the preview button and raises backupRequested; it does not change the
     * FAB-default flag.
     */
    private void openFabColorPicker(View v) {
        fabColor = PreferenceStore.getInt2(getApplicationContext(), "FabsColor", -1);
        // No custom color saved yet: start from the default FAB color
        if (fabColor == -1) {
            fabColor = -13138495;
        }
        AmbilWarnaDialog colorPicker = new AmbilWarnaDialog(this, fabColor, false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
            }

            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                fabColor = color;
                PreferenceStore.putInt2(getApplicationContext(), "FabsColor", fabColor);
                ColorStateList colorStateList = ColorStateList.valueOf(fabColor);
                fabsButton.setBackgroundTintList(colorStateList);
                try {
                    MainActivity.appState.backupRequested = 1;
                } catch (Exception e) {
                }
            }
        });
        colorPicker.show();
        try {
            int buttonColor = ContextCompat.getColor(getApplicationContext(), R.color.colorFAB);
            // The picker's dialog only exists after show() is called, so its buttons and window are
            // styled after that call; a failure here only leaves the default look.
            colorPicker.getDialog().getButton(-1).setTextColor(buttonColor);
            // The picker dialog only exists after show(), so its buttons and window are styled
            // after that call; a failure leaves the default look.
            colorPicker.getDialog().getButton(-2).setTextColor(buttonColor);
            Window window = colorPicker.getDialog().getWindow();
            Objects.requireNonNull(window).setBackgroundDrawableResource(R.drawable.background_09);
        } catch (Exception e) {
        }
    }

    /**
     * isShown also reflects the visibility of the view's parents. The button colour row is shown
     * or hidden together with the colour rows.
     */
    private void toggleColorLayouts(View v) {
        int visibility;

        if (colorLayout1.isShown()) {
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;
        }

        colorLayout1.setVisibility(visibility);
        colorLayout2.setVisibility(visibility);
        colorLayout3.setVisibility(visibility);
        btnTextColorLayout.setVisibility(visibility);
    }

    private void toggleFontLayout(View v) {
        int visibility;

        if (fontLayout1.isShown()) {
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;
        }

        fontLayout1.setVisibility(visibility);
        fontLayout2.setVisibility(visibility);
        fontLayout4.setVisibility(visibility);
    }

    /**
     * Only changes the working flag and hides or shows the button colour row; the flag is stored
     * by Update.
     */
    private void toggleApplyBtnColor(View v) {
        btnColorCheckState = !applyToBtnsCheck.isChecked();
        applyToBtnsCheck.setChecked(btnColorCheckState);

        if (btnColorCheckState) {
            btnTextColorLayout.setVisibility(View.GONE);
        } else {
            btnTextColorLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only changes the working flag; Update stores it, and onSaveInstanceState keeps it across
     * recreation.
     */
    private void toggleUseDefaultFab(View v) {
        fabColorDefaultFlag = !useDefaultBtnCheck.isChecked();
        useDefaultBtnCheck.setChecked(fabColorDefaultFlag);

        if (fabColorDefaultFlag) {
            fabsColorSelectLabel.setVisibility(View.GONE);
        } else {
            fabsColorSelectLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Wraps from the last style back to 0; for example, with 4 entries index 3 goes to 0. At the
     * wrap, buttons_click is used directly instead of entry 0. Unlike the text-colour dialog, the
     * new index is stored at once.
     */
    private void onNextButtonsBg(View v) {
        int lastIndex = buttonsBgdArray.length() - 1;
        if (buttonsBgIndex == lastIndex) {
            buttonsBgIndex = 0;
            applyButtonsBackground(R.drawable.buttons_click, Boolean.TRUE);
        } else {
            buttonsBgIndex = buttonsBgIndex + 1;
            buttonsClickResId = buttonsBgdArray.getResourceId(buttonsBgIndex, R.drawable.buttons_click);
            applyButtonsBackground(buttonsClickResId, Boolean.TRUE);
        }
        saveButtonsBg(buttonsBgIndex);
    }

    /**
     * Wraps from 0 to the last index. That case uses buttons_click_black directly instead of
     * reading the last array entry.
     */
    private void onPrevButtonsBg(View v) {
        int lastIndex = buttonsBgdArray.length() - 1;
        int resId;
        if (buttonsBgIndex == 0) {
            buttonsBgIndex = lastIndex;
            resId = R.drawable.buttons_click_black;
        } else {
            buttonsBgIndex = buttonsBgIndex - 1;
            resId = buttonsBgdArray.getResourceId(buttonsBgIndex, R.drawable.buttons_click);
            buttonsClickResId = resId;
        }
        applyButtonsBackground(resId, Boolean.TRUE);
        saveButtonsBg(buttonsBgIndex);
    }

    /**
     * Preview only: it cycles the working titles index and recolours the dialog's title labels.
     * The wrap to 0 uses TitlesColors directly. The lookup reuses the shared textColorResId field.
     */
    private void onNextTitlesColor(View v) {
        int lastColorIndex = textColorsArray.length() - 1;
        int newTitleColor;

        if (titlesColorIndex == lastColorIndex) {
            titlesColorIndex = 0;
            newTitleColor = ContextCompat.getColor(getApplicationContext(), R.color.TitlesColors);
        } else {
            titlesColorIndex = titlesColorIndex + 1;
            textColorResId = textColorsArray.getResourceId(titlesColorIndex, R.color.TitlesColors);
            newTitleColor = ContextCompat.getColor(getApplicationContext(), textColorResId);
        }

        applyDialogTitlesColor(newTitleColor);
    }

    /**
     * The wrap from 0 to the last index uses LastTextColor directly instead of reading the last
     * array entry.
     */
    private void onPrevTitlesColor(View v) {
        int lastColorIndex = textColorsArray.length() - 1;
        int newTitleColor;

        if (titlesColorIndex == 0) {
            titlesColorIndex = lastColorIndex;
            newTitleColor = ContextCompat.getColor(getApplicationContext(), R.color.LastTextColor);
        } else {
            titlesColorIndex = titlesColorIndex - 1;
            textColorResId = textColorsArray.getResourceId(titlesColorIndex, R.color.TitlesColors);
            newTitleColor = ContextCompat.getColor(getApplicationContext(), textColorResId);
        }

        applyDialogTitlesColor(newTitleColor);
    }

    /**
     * Also colours the button preview while the apply-to-buttons box is ticked, since the button
     * colour will follow the text colour on Update.
     */
    private void onNextTextColor(View v) {
        int lastColorIndex = textColorsArray.length() - 1;
        int newTextColor;

        if (textColorIndex == lastColorIndex) {
            textColorIndex = 0;
            newTextColor = ContextCompat.getColor(getApplicationContext(), R.color.TitlesColors);
        } else {
            textColorIndex = textColorIndex + 1;
            textColorResId = textColorsArray.getResourceId(textColorIndex, R.color.TitlesColors);
            newTextColor = ContextCompat.getColor(getApplicationContext(), textColorResId);
        }

        applyDialogTextColor(newTextColor);

        if (btnColorCheckState) {
            btnsTextColorLabel.setTextColor(newTextColor);
            applyDialogButtonsColor(newTextColor);
        }
    }

    private void onPrevTextColor(View v) {
        int lastColorIndex = textColorsArray.length() - 1;
        int newTextColor;

        if (textColorIndex == 0) {
            textColorIndex = lastColorIndex;
            newTextColor = ContextCompat.getColor(getApplicationContext(), R.color.LastTextColor);
        } else {
            textColorIndex = textColorIndex - 1;
            textColorResId = textColorsArray.getResourceId(textColorIndex, R.color.TitlesColors);
            newTextColor = ContextCompat.getColor(getApplicationContext(), textColorResId);
        }

        applyDialogTextColor(newTextColor);

        if (btnColorCheckState) {
            btnsTextColorLabel.setTextColor(newTextColor);
            applyDialogButtonsColor(newTextColor);
        }
    }

    /**
     * Cycles the working button colour index; like the other arrows it only changes the preview
     * until Update.
     */
    private void onNextBtnsTextColor(View v) {
        int lastColorIndex = textColorsArray.length() - 1;
        int newBtnTextColor;

        if (btnTextColorIndex == lastColorIndex) {
            btnTextColorIndex = 0;
            newBtnTextColor = ContextCompat.getColor(getApplicationContext(), R.color.TitlesColors);
        } else {
            btnTextColorIndex = btnTextColorIndex + 1;
            btnTextColorResId = textColorsArray.getResourceId(btnTextColorIndex, R.color.TitlesColors);
            newBtnTextColor = ContextCompat.getColor(getApplicationContext(), btnTextColorResId);
        }

        applyDialogButtonsColor(newBtnTextColor);
    }

    private void onPrevBtnsTextColor(View v) {
        int lastColorIndex = textColorsArray.length() - 1;
        int newBtnTextColor;

        if (btnTextColorIndex == 0) {
            btnTextColorIndex = lastColorIndex;
            newBtnTextColor = ContextCompat.getColor(getApplicationContext(), R.color.LastTextColor);
        } else {
            btnTextColorIndex = btnTextColorIndex - 1;
            btnTextColorResId = textColorsArray.getResourceId(btnTextColorIndex, R.color.TitlesColors);
            newBtnTextColor = ContextCompat.getColor(getApplicationContext(), btnTextColorResId);
        }

        applyDialogButtonsColor(newBtnTextColor);
    }

    /**
     * The font arrows wrap over the length of textFontNames; with 10 names, next from 9 gives 0
     * and previous from 0 gives 9. Only the matching preview label changes.
     */
    private void onNextTitlesFont(View v) {
        int lastFontIndex = textFontNames.length - 1;
        if (titlesFontIndex == lastFontIndex) {
            titlesFontIndex = 0;
        } else {
            titlesFontIndex = titlesFontIndex + 1;
        }
        applyTitlesFont(titlesFontIndex);
    }

    private void onPrevTitlesFont(View v) {
        int lastFontIndex = textFontNames.length - 1;
        if (titlesFontIndex == 0) {
            titlesFontIndex = lastFontIndex;
        } else {
            titlesFontIndex = titlesFontIndex - 1;
        }
        applyTitlesFont(titlesFontIndex);
    }

    private void onNextTextFont(View v) {
        int lastFontIndex = textFontNames.length - 1;
        if (textFontIndex == lastFontIndex) {
            textFontIndex = 0;
        } else {
            textFontIndex = textFontIndex + 1;
        }
        applyTextFont(textFontIndex, 0);
    }

    private void onPrevTextFont(View v) {
        int lastFontIndex = textFontNames.length - 1;
        if (textFontIndex == 0) {
            textFontIndex = lastFontIndex;
        } else {
            textFontIndex = textFontIndex - 1;
        }
        applyTextFont(textFontIndex, 0);
    }

    private void onNextClockFont(View v) {
        int lastFontIndex = textFontNames.length - 1;
        if (clockFontIndex == lastFontIndex) {
            clockFontIndex = 0;
        } else {
            clockFontIndex = clockFontIndex + 1;
        }
        applyClockFont(clockFontIndex);
    }

    private void onPrevClockFont(View v) {
        int lastFontIndex = textFontNames.length - 1;
        if (clockFontIndex == 0) {
            clockFontIndex = lastFontIndex;
        } else {
            clockFontIndex = clockFontIndex - 1;
        }
        applyClockFont(clockFontIndex);
    }

    /**
     * Size arrows keep the working index between 1 and 14: next stops at 14 and previous stops at
     * 1, so index 0 is never reached. That keeps it below 15, the limit used by applyTitleColors.
     * Only the preview label is resized.
     */
    private void onNextTitlesSize(View v) {
        if (titlesSizeIndex < 14) {
            titlesSizeIndex = titlesSizeIndex + 1;
            titlesSizeResId = textSizesArray.getResourceId(titlesSizeIndex, R.dimen.text_size7);
            titlesFontSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(titlesSizeResId));
        }
    }

    private void onPrevTitlesSize(View v) {
        if (titlesSizeIndex > 1) {
            titlesSizeIndex = titlesSizeIndex - 1;
            titlesSizeResId = textSizesArray.getResourceId(titlesSizeIndex, R.dimen.text_size7);
            titlesFontSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(titlesSizeResId));
        }
    }

    private void onNextTextSize(View v) {
        if (textSizeIndex < 14) {
            textSizeIndex = textSizeIndex + 1;
            textSizeResId = textSizesArray.getResourceId(textSizeIndex, R.dimen.text_size4);
            textFontSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(textSizeResId));
        }
    }

    private void onPrevTextSize(View v) {
        if (textSizeIndex > 1) {
            textSizeIndex = textSizeIndex - 1;
            textSizeResId = textSizesArray.getResourceId(textSizeIndex, R.dimen.text_size4);
            textFontSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(textSizeResId));
        }
    }

    /**
     * Index 13 keeps the current theme. Any other index passes index + 1 to
     * ThemeUtils.getItemBackgroundStyle, and applyStyle with force true overrides the theme
     * attributes. This must run before setContentView for the layout to use the new values.
     */
    private void applyThemeForBackground(int backgroundIndex) {
        if (backgroundIndex != 13) {
            try {
                int themeStyle = ThemeUtils.getItemBackgroundStyle(backgroundIndex + 1);
                getTheme().applyStyle(themeStyle, true);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Wraps the platform check of the device's 24-hour clock setting.
     */
    private boolean is24HourFormat(Context context) {
        return DateFormat.is24HourFormat(context);
    }

    // Text size offset derived from the smallest screen side in dp
    private int getScreenSizeOffset() {
        if (resources == null) {
            resources = getApplicationContext().getResources();
        }
        int offset = 0;
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        int widthPixels = displayMetrics.widthPixels;
        int heightPixels = displayMetrics.heightPixels;
        // Uses the smaller screen side in dp. For example, 1080 by 2400 px at density 2.75 gives
        // 392 dp, which is above 380, so the offset is 1. 800 dp passes four thresholds, giving 4.
        // Above 880 two more are added, so 1000 dp gives 6. Below 360 the offset is -1, and from
        // 360 to 380 it is 0.
        int smallestDp = (int) ((widthPixels > heightPixels ? heightPixels : widthPixels) / displayMetrics.density);
        if (smallestDp == 0) {
            return smallestDp;
        }
        if (smallestDp < 360) {
            offset = -1;
        }
        if (smallestDp > 380) {
            offset++;
        }
        if (smallestDp > 480) {
            offset++;
        }
        if (smallestDp > 580) {
            offset++;
        }
        if (smallestDp > 680) {
            offset++;
        }
        if (smallestDp > 880) {
            offset++;
            offset++;
        }
        return offset;
    }

    /**
     * The flags overload of Html.fromHtml exists from API 24; older devices use the
     * single-argument form.
     */
    private Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, 0);
        }
        return Html.fromHtml(html);
    }

    /**
     * Returns 1 when the image already fits. Otherwise it returns the smaller of the rounded
     * height and width ratios. For example, a 1200 by 1800 image with a requested 378 by 280 gives
     * a height ratio of 6.43, rounded to 6, and a width ratio of 3.17, rounded to 3, so the result
     * is 3.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int outHeight = options.outHeight;
        int outWidth = options.outWidth;
        return outHeight <= reqHeight && outWidth <= reqWidth ? 1
                : Math.min(Math.round((float) outHeight / reqHeight), Math.round((float) outWidth / reqWidth));
    }

    /**
     * The first pass only reads the image bounds without allocating pixels; the second decodes at
     * the computed sample size, so large images load at thumbnail scale.
     */
    private static Bitmap decodeSampledBitmap(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    // Moves focus to the next field once a valid first digit has been typed
    private static class TimeFieldWatcher implements TextWatcher {
        private final EditText field;
        private final EditText nextField;

        TimeFieldWatcher(EditText field, EditText nextField) {
            this.field = field;
            this.nextField = nextField;
        }

        /**
         * "37" moves focus to the next field. "72" is cleared and set to "7"; the clear runs this
         * watcher again with length 0, and "7" has length 1, so neither nested pass does anything.
         */
        @Override
        public void afterTextChanged(Editable editable) {
            String text = field.getText().toString();
            if (text.length() == 2) {
                int firstDigit = Integer.parseInt(text.substring(0, 1));
                if (firstDigit < 6) {
                    nextField.requestFocus();
                } else {
                    field.setText("");
                    field.setText(String.valueOf(firstDigit));
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        }
    }

    /**
     * Inner adapter that reads the activity's arrays and thumbnail sizes. The constructor obtains
     * backgroundColors if it is still null. Each call to getView returns a new ImageView.
     */
    class BackgroundGalleryAdapter extends BaseAdapter {
        private final Context context;

        BackgroundGalleryAdapter(Context context) {
            this.context = context;
            if (backgroundColors == null) {
                backgroundColors = getResources().obtainTypedArray(R.array.BackgroundColor);
            }
        }

        @Override
        public int getCount() {
            return backgroundColors.length();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = new ImageView(context);
            // The wallpaper entry shows a fixed preview image. Positions 17 to 33 are decoded
            // downsampled to the thumbnail size. Other positions use their drawable directly,
            // which overwrites the shared backgroundResId field; the click handler sets that field
            // again before using it.
            if (position == lastBackgroundIndex) {
                imageView.setImageResource(R.drawable.background_wallpaper2);
            } else if (position > 16 && position < 34) {
                imageView.setImageBitmap(decodeSampledBitmap(getResources(), getTabDrawable(position), thumbWidth,
                        thumbHeight));
            } else {
                backgroundResId = backgroundColors.getResourceId(position, R.drawable.background_1);
                imageView.setImageResource(backgroundResId);
            }
            // Every thumbnail gets the same box from EcoGallery.LayoutParams, and FIT_XY stretches
            // the image to fill it without keeping its aspect ratio.
            imageView.setLayoutParams(new EcoGallery.LayoutParams(thumbWidth, thumbHeight));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setBackgroundResource(android.R.drawable.picture_frame);
            return imageView;
        }
    }
}
