/*
 * Shows the device's make, model and Android version with three reliability checks: ignored
 * battery optimization, Do Not Disturb policy access and overlay permission. Each check has a
 * status icon and a button that opens the matching system settings page. onCreate applies the
 * user's window flags, theme, background, fonts, sizes and colors from PreferenceStore, then wires
 * or hides each section by SDK level. onStart refreshes the status icons. The refresh flags link
 * the two parts: a button sets its flag before leaving for system settings, so on return only that
 * check is read again.
 */
package com.evribex.tasksfreemillenium;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.github.zagum.switchicon.SwitchIconView;

import java.util.Locale;

public class ReliabilityTipsActivity extends AppCompatActivity {

    // Properties...
    private WallpaperManager wallpaperManager;
    /**
     * The wallpaper manager and drawable are held only while onCreate sets the background; both
     * are dropped right after that and again in onDestroy.
     */
    private Drawable wallpaperDrawable;
    private SwitchIconView batterySwitch;
    private SwitchIconView dndSwitch;
    private SwitchIconView overlaySwitch;

    /**
     * Each flag starts true so the first onStart reads every state; an update method clears its
     * flag, and the matching open method sets it again.
     */
    private boolean refreshBattery = true;
    private boolean refreshDnd = true;
    private boolean refreshOverlay = true;


    // Helper method to apply a tint to buttons...
    static void tintButton(Button button, int color) {
        // TextViewCompat tints compound drawables on every supported API level, so each button's
        // icon takes the same color as its text.
        TextViewCompat.setCompoundDrawableTintList(button, ColorStateList.valueOf(color));
    }



    // Apply the theme style matching the selected background...
    private void applyTheme(int themeIndex) {

        // For index 13, the same value onCreate uses as the BackGround default, the theme is left
        // unchanged; any other index is shifted to one-based (0 becomes 1) before ThemeUtils maps
        // it to a style.
        if (themeIndex != 13) {
            try {
                int itemBackgroundStyle = ThemeUtils.getItemBackgroundStyle(themeIndex + 1);
                // Passing true forces the style over attributes the theme already set; this runs
                // before setContentView, so the inflated views pick it up.
                getTheme().applyStyle(itemBackgroundStyle, true);
            } catch (Exception e) {
            }
        }

    }



    /////////////////////////////////////////////
    //              BATTERY SETTINGS           //
    /////////////////////////////////////////////
    @TargetApi(Build.VERSION_CODES.M)
    private void updateBatteryState() {

        // Requires API 23; onCreate attaches the settings button only on M or later, and onStart
        // calls this method only on M or later.
        if (refreshBattery) {

            // Checking whether battery optimization is ignored for this app...
            boolean ignoringOptimization = true;
            // Reading the state with API 23 calls is why onStart calls this only on M or later.
            PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            // True means the system exempts this package from battery optimization, and the icon
            // is then shown as enabled with animation.
            ignoringOptimization = pm.isIgnoringBatteryOptimizations(getPackageName());

            batterySwitch.setIconEnabled(ignoringOptimization, true);

            // Clearing the flag means a later onStart, such as returning from an unrelated app,
            // does not query the system again unless the settings button was pressed.
            refreshBattery = false;

        }
    }


    /////////////////////////////////////////////
    //              DND SETTINGS               //
    /////////////////////////////////////////////
    @TargetApi(Build.VERSION_CODES.M)
    private void updateDndState() {

        if (refreshDnd) {

            boolean applicationToManage = true;
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // True means the app may change the Do Not Disturb policy.
            applicationToManage = notificationManager.isNotificationPolicyAccessGranted();

            dndSwitch.setIconEnabled(applicationToManage, true);

            refreshDnd = false;
        }

    }


    /////////////////////////////////////////////
    //              OVERLAY SETTINGS           //
    /////////////////////////////////////////////
    @TargetApi(Build.VERSION_CODES.M)
    private void updateOverlayState() {

        if (refreshOverlay) {

            // This reads the overlay state on M and later, even though the overlay section is
            // shown only from Q.
            boolean overlayToManage = Settings.canDrawOverlays(this);
            overlaySwitch.setIconEnabled(overlayToManage, true);

            refreshOverlay = false;
        }

    }


    /////////////////////////////////////////////
    //         OPEN BATTERY SETTINGS           //
    /////////////////////////////////////////////
    private void openBatterySettings(View view) {
        // The flag is set before leaving, so the next onStart rereads the state the user may have
        // just changed.
        refreshBattery = true;
        // This opens the system-wide list of optimization exemptions rather than a page for this
        // app alone.
        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        startActivity(intent);
    }


    /////////////////////////////////////////////
    //             OPEN DND SETTINGS           //
    /////////////////////////////////////////////
    private void openDndSettings(View view) {
        refreshDnd = true;
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        startActivity(intent);
    }


    /////////////////////////////////////////////
    //          OPEN OVERLAY SETTINGS          //
    /////////////////////////////////////////////
    private void openOverlaySettings(View view) {
        refreshOverlay = true;
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        // The package URI makes the settings page open directly on this app's entry.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }


    ////////////////////////////////////////////////////////
    //              Back button handler                   //
    ////////////////////////////////////////////////////////
    private void goBack(View view) {
        // Going through onBackPressed lets the closing transition animation apply.
        onBackPressed();
    }


    ///////////////////////////////////////////
    //    LANGUAGE SELECTOR FOR APPLICATION  //
    ///////////////////////////////////////////
    @Override
    protected void attachBaseContext(Context newBase) {
        // If wrapping with the saved locale throws, the plain context is attached so the activity
        // can still start.
        try {
            super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(newBase));
        } catch (Throwable th) {
            super.attachBaseContext(newBase);
        }
    }


    @Override
    public void onBackPressed() {
        try {
            // If the base back handling throws, finish() closes the screen instead; either way the
            // leave animation below is applied.
            super.onBackPressed();
        } catch (Exception e) {
            finish();
        }
        overridePendingTransition(R.anim.enter_anim2, R.anim.leave_anim2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Applying FLAG for keeping screen ON...
        boolean screenMode = PreferenceStore.getBoolean2(getApplicationContext(), "KeepOnState", false);
        // Window flags and features are set before super.onCreate and setContentView, because
        // window features cannot be requested once content exists.
        Window window = getWindow();

        if (screenMode) {
            try {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e) { }
        }

        // Adding Style and ActionBar style settings...
        if (window.getContainer() == null) {
            // A null container means this is a top-level window; if the AppCompat request throws,
            // the plain window request is tried, and a failure there too is ignored.
            try {
                supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            } catch (Exception e) { try { window.requestFeature(Window.FEATURE_NO_TITLE); } catch (Exception ee) { } }
        }

        boolean fullScreenMode = PreferenceStore.getBoolean2(getApplicationContext(), "FullScreenState", false);
        if (fullScreenMode) {
            ThemeUtils.setLightStatusBar(getWindow(), true);
        }

        super.onCreate(savedInstanceState);

        // This is the enter animation, paired with the leave animation used in onBackPressed.
        overridePendingTransition(R.anim.enter_anim, R.anim.leave_anim);

        // 13 is the default BackGround index; the same value is passed to applyTheme and used
        // below to pick the background.
        int prefBgIndex = PreferenceStore.getInt2(getApplicationContext(), "BackGround", 13);

        applyTheme(prefBgIndex);

        // Applying & Updating new language code of application...
        LocaleContextWrapper.updateLocaleConfig(this);

        // view
        setContentView(R.layout.reliability_tips);

        // Resetting System Hidden Bars...
        if (fullScreenMode) {
            // System bars are hidden only after the content view exists, matching the light status
            // bar choice made before super.onCreate.
            ThemeUtils.hideSystemBars(getWindow());
        }

        // MainLayout background...
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.MainLayout);

        // Loading Background Theme Settings...
        boolean prefForBG = PreferenceStore.getBoolean2(getApplicationContext(), "ApplyBGdState", true);

        // With the background preference off, or when the chosen index is the last entry of
        // BackgroundColor, the system wallpaper is used instead of a drawable resource; failures
        // loading it leave the layout's own background.
        if (prefForBG) {
            TypedArray imgs = getResources().obtainTypedArray(R.array.BackgroundColor);
            // The TypedArray is recycled on both branches before its value is applied.
            if (prefBgIndex != imgs.length() - 1) {
                int bgDrawable = imgs.getResourceId(prefBgIndex, R.drawable.background_1);
                imgs.recycle();
                mainLayout.setBackgroundResource(bgDrawable);
            } else {
                imgs.recycle();
                try {
                    // Get the system wallpaper...
                    wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
                    wallpaperDrawable = wallpaperManager.getDrawable();
                    mainLayout.setBackground(wallpaperDrawable);
                } catch (Throwable th) { }
            }
        } else {
            try {
                // Get the system wallpaper...
                wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
                wallpaperDrawable = wallpaperManager.getDrawable();
                mainLayout.setBackground(wallpaperDrawable);
            } catch (Throwable th) { }
        }
        // After setting the background, the manager's cached wallpaper is released and both
        // references are cleared; the layout keeps its own reference to the drawable it was given.
        try { if (wallpaperManager != null) wallpaperManager.forgetLoadedWallpaper(); wallpaperManager = null; } catch (Exception e) {} wallpaperDrawable = null;

        // Font Theme Settings
        int prefTitlesFont = PreferenceStore.getInt2(getApplicationContext(), "TitlesFont", 1);
        // Both fonts come from the same TextFontArray list, chosen by separate preference indices
        // that default to 1.
        int prefTextFont = PreferenceStore.getInt2(getApplicationContext(), "TextFont", 1);
        String[] fontsUri = getResources().getStringArray(R.array.TextFontArray);
        Typeface titlesFont = ThemeUtils.loadFont(prefTitlesFont, getApplicationContext(), fontsUri);
        Typeface textFont = ThemeUtils.loadFont(prefTextFont, getApplicationContext(), fontsUri);

        int prefTextSize = PreferenceStore.getInt2(getApplicationContext(), "TextSize", 3);
        int prefTitlesSize = PreferenceStore.getInt2(getApplicationContext(), "TitlesSize", 6);
        // Example: a text-size dimension of 20px gives 22px for descriptions and buttons and 24px
        // for section titles, while the main title is 1.1 times the title-size dimension, so 30px
        // becomes 33px.
        TypedArray textSizes = getResources().obtainTypedArray(R.array.TextSizes);
        int dimensionId = textSizes.getResourceId(prefTextSize, R.dimen.text_size5);
        float textSize = getResources().getDimension(dimensionId);
        dimensionId = textSizes.getResourceId(prefTitlesSize, R.dimen.text_size6);
        float aboutDeviceTextSize = getResources().getDimension(dimensionId);
        textSizes.recycle();
        // getDimension returns pixels, which is why every size below is set with COMPLEX_UNIT_PX;
        // using sp there would scale the value a second time.
        float batteryDndOverlayTextSize = textSize * 1.1f;
        float titlesTextSize = textSize * 1.2f;
        float mainTitleTextSize = aboutDeviceTextSize * 1.1f;

        int prefTextColor = PreferenceStore.getInt2(getApplicationContext(), "TextColor", 0);
        int prefBtnTextColors = PreferenceStore.getInt2(getApplicationContext(), "BtnTextColor", 0);
        int prefTitlesColor = PreferenceStore.getInt2(getApplicationContext(), "TitlesColor", 20);
        TypedArray textColors = getResources().obtainTypedArray(R.array.TextColors);
        // dimensionId is reused here to hold the title color's resource ID; each color index falls
        // back to R.color.TitlesColors.
        dimensionId = textColors.getResourceId(prefTitlesColor, R.color.TitlesColors);
        int btnTitlesTextColor = textColors.getResourceId(prefTextColor, R.color.TitlesColors);
        int btnTextColor = textColors.getResourceId(prefBtnTextColors, R.color.TitlesColors);
        textColors.recycle();
        // Resource IDs are turned into ARGB color values only after the array is recycled.
        int btnTextColors = ContextCompat.getColor(getApplicationContext(), btnTextColor);
        int textColors1 = ContextCompat.getColor(getApplicationContext(), btnTitlesTextColor);
        int textColors2 = ContextCompat.getColor(getApplicationContext(), dimensionId);

        // Setting Resource References...
        ImageView btnBack = (ImageView) findViewById(R.id.btnBack);
        TextView tipsTitle = (TextView) findViewById(R.id.TipsTitle);
        TextView aboutDevice = (TextView) findViewById(R.id.AboutDevice);
        TextView aboutDeviceDescription = (TextView) findViewById(R.id.AboutDeviceDescription);
        TextView aboutDeviceDescription2 = (TextView) findViewById(R.id.AboutDeviceDescription2);
        TextView batteryOptimTitle = (TextView) findViewById(R.id.BatteryOptimTitle);
        TextView dndModeTitle = (TextView) findViewById(R.id.DNDMode);
        TextView overlay = (TextView) findViewById(R.id.Overlay);
        TextView batteryOptimDescription = (TextView) findViewById(R.id.BatteryOptimDescription);
        TextView dndModeDescription = (TextView) findViewById(R.id.DNDModeDescription);
        TextView overlayDescription = (TextView) findViewById(R.id.OverlayDescription);
        batterySwitch = (SwitchIconView) findViewById(R.id.BatteryActivate);
        dndSwitch = (SwitchIconView) findViewById(R.id.DNDActivate);
        overlaySwitch = (SwitchIconView) findViewById(R.id.OverlayActivate);
        Button batterySettings = (Button) findViewById(R.id.BatterySettings);
        Button dndSettings = (Button) findViewById(R.id.DNDSettings);
        Button overlaySettings = (Button) findViewById(R.id.OverlaySettings);

        // Descriptions are recolored only for a preference above 0; index 0 keeps the layout's own
        // color, while the titles are recolored every time.
        if (prefTextColor > 0) {
            aboutDeviceDescription.setTextColor(textColors1);
            aboutDeviceDescription2.setTextColor(textColors1);
            batteryOptimDescription.setTextColor(textColors1);
            dndModeDescription.setTextColor(textColors1);
            overlayDescription.setTextColor(textColors1);
        }

        tipsTitle.setTextColor(textColors2);
        aboutDevice.setTextColor(textColors2);
        batteryOptimTitle.setTextColor(textColors2);
        dndModeTitle.setTextColor(textColors2);
        overlay.setTextColor(textColors2);

        // Applying buttons coloring...
        if (prefBtnTextColors > 0) {
            // Button text and icons are recolored only for a preference above 0; any exception
            // there leaves the default button colors.
            try {
                btnBack.setColorFilter(btnTextColors);
                btnBack.setColorFilter(btnTextColors);
                batterySettings.setTextColor(btnTextColors);
                dndSettings.setTextColor(btnTextColors);
                overlaySettings.setTextColor(btnTextColors);
                tintButton(batterySettings, btnTextColors);
                tintButton(dndSettings, btnTextColors);
                tintButton(overlaySettings, btnTextColors);
            } catch (Exception e) {
            }
        }

        tipsTitle.setTypeface(titlesFont);
        tipsTitle.setTypeface(textFont);
        // The main title uses the title-size dimension, while every other text is derived from the
        // text-size dimension.
        tipsTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainTitleTextSize);
        aboutDevice.setTextSize(TypedValue.COMPLEX_UNIT_PX, batteryDndOverlayTextSize);
        batteryOptimTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titlesTextSize);
        dndModeTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titlesTextSize);
        overlay.setTextSize(TypedValue.COMPLEX_UNIT_PX, titlesTextSize);
        aboutDeviceDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, batteryDndOverlayTextSize);
        aboutDeviceDescription2.setTextSize(TypedValue.COMPLEX_UNIT_PX, batteryDndOverlayTextSize);
        batteryOptimDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, batteryDndOverlayTextSize);
        dndModeDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, batteryDndOverlayTextSize);
        overlayDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, batteryDndOverlayTextSize);

        batterySettings.setTextSize(TypedValue.COMPLEX_UNIT_PX, batteryDndOverlayTextSize);
        dndSettings.setTextSize(TypedValue.COMPLEX_UNIT_PX, batteryDndOverlayTextSize);
        overlaySettings.setTextSize(TypedValue.COMPLEX_UNIT_PX, batteryDndOverlayTextSize);

        try {
            String manfr = Build.MANUFACTURER;
            // The bracketed name is the VERSION_CODES field found by reflection at position
            // SDK_INT; any failure there, such as an index past the field count, hides the whole
            // device line in the catch below.
            aboutDevice.setText(manfr + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + " [" + Build.VERSION_CODES.class.getFields()[Build.VERSION.SDK_INT].getName() + "]");
            // Upper-casing with Locale.ROOT keeps the match independent of the device language.
            manfr = manfr.toUpperCase(Locale.ROOT);
            // The second description is hidden when the manufacturer contains SAMSUNG, LG, GOOGLE
            // or PIXEL; the non-short-circuit | still gives the same result as ||.
            if (manfr.contains("SAMSUNG") | manfr.contains("LG")) {
                aboutDeviceDescription2.setVisibility(View.GONE);
            } else if (manfr.contains("GOOGLE") | manfr.contains("PIXEL")) {
                aboutDeviceDescription2.setVisibility(View.GONE);
            }
        } catch (Throwable th) {
            aboutDevice.setVisibility(View.GONE);
        }


        int sdkInt = Build.VERSION.SDK_INT;
        // The battery and Do Not Disturb checks need API 23, so below M their sections are hidden
        // rather than left with unwired buttons.
        if (sdkInt >= Build.VERSION_CODES.M) {
            batterySettings.setOnClickListener(view -> openBatterySettings(view));
            dndSettings.setOnClickListener(view -> openDndSettings(view));
        } else {
            // Hide for SDK < 23...
            LinearLayout batteryLay = (LinearLayout) findViewById(R.id.BatteryLay);
            LinearLayout dndLay = (LinearLayout) findViewById(R.id.DNDLay);
            batteryLay.setVisibility(View.GONE);
            dndLay.setVisibility(View.GONE);
        }

        // The overlay section is shown and wired only from Q; below that its layout is hidden.
        if (sdkInt >= Build.VERSION_CODES.Q) {
            overlaySettings.setOnClickListener(view -> openOverlaySettings(view));
        } else {
            // Hide for SDK < 29...
            LinearLayout overlayLay = (LinearLayout) findViewById(R.id.OverlayLay);
            overlayLay.setVisibility(View.GONE);
        }


        // Back button closes the screen...
        btnBack.setOnClickListener(view -> goBack(view));

    }

    @Override
    protected void onDestroy() {
        // Repeats the cleanup from onCreate so no wallpaper references outlive the activity.
        try { if (wallpaperManager != null) wallpaperManager.forgetLoadedWallpaper(); wallpaperManager = null; } catch (Exception e) {} wallpaperDrawable = null;
        super.onDestroy();
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Exceptions from restoring or saving state are swallowed, so the screen carries on with
        // its defaults instead of crashing.
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (Throwable th) { }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
        } catch (Throwable th) { }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The state checks are guarded to M, matching the @TargetApi methods; with the flags
        // cleared after the first run, only a check whose button was pressed is read again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            updateBatteryState();
            updateDndState();
            updateOverlayState();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
