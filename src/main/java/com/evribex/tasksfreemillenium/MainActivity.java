package com.evribex.tasksfreemillenium;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.services.drive.Drive;

import java.io.File;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The main screen: the header icons of the splash over the task list.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * State that other screens, receivers and services leave for the main screen.
     */
    public static class AppState {
        /** 1 when tasks or cities changed since the last auto-backup. */
        static int pendingFlag;
        /** 1 on return from the task editor, 2 from the other screens. */
        static int pendingDialog;
        /** Page to show; 3 after an auto-delete. */
        static int pendingPage;
        /** 1 when settings or data changed and the screen must be rebuilt. */
        static int backupRequested;
        /** 1 once: PreferencesActivity restarts with a fade. */
        static int adCount;
        /** 1 when language or defaults changed and the screen must restart. */
        static int launchCount;
        /** True while MainActivity is resumed. */
        static boolean active;
    }

    /**
     * Both names point at one instance; the fields are static, so either name reaches the same
     * values.
     */
    static final AppState appState = new AppState();
    static final AppState sharedState = appState;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The chosen language must be in the base context before any resource is read.
        super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleContextWrapper.updateLocaleConfig(this);
        setContentView(R.layout.activity_main);
        LinearLayout layout = findViewById(R.id.MainLayout);
        TypedArray colors = getResources().obtainTypedArray(R.array.BackgroundColor);
        // 13 is the background used when none has been picked.
        int index = PreferenceStore.getInt2(this, "BackGround", 13);
        // As on the splash, the last entry selects the wallpaper drawable.
        layout.setBackgroundResource(index == colors.length() - 1
                ? R.drawable.background_wallpaper : colors.getResourceId(index, R.drawable.background_1));
        // TypedArrays are pooled, so recycle once the id has been read.
        colors.recycle();
        findViewById(R.id.AppParameters).setOnClickListener(v -> startActivity(new Intent(this, PreferencesActivity.class)));
        findViewById(R.id.NightMode).setOnClickListener(v ->
                startActivity(new Intent(this, NightModeActivity.class).putExtra("IsNotWidget", 1)));
        findViewById(R.id.WorldClock).setOnClickListener(v -> startActivity(new Intent(this, WorldClockActivity.class)));
        findViewById(R.id.AppMenu).setOnClickListener(v -> openMenu());
        // Only on first creation. After recreate() or a configuration change the fragment manager
        // restores AppSettings itself, and a second replace would drop its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.MainContainer, new AppSettings()).commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The list reads TaskEditID and StopWatchOpen from getIntent().
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // True only between this resume and the next onPause.
        AppState.active = true;
        // Settings, language or a restored backup changed what the screen shows.
        if (AppState.backupRequested == 1 || AppState.launchCount == 1) {
            // Both flags are cleared before recreate(), or the new instance would recreate again
            // in its own onResume.
            AppState.backupRequested = 0;
            AppState.launchCount = 0;
            recreate();
            // pendingFlag is left as it is, so a due auto-backup runs when the recreated screen
            // resumes.
            return;
        }
        // With auto-backup off, pendingFlag stays 1, and the backup runs on the first resume after
        // auto-backup is turned on.
        if (AppState.pendingFlag == 1 && PreferenceStore.getBoolean2(this, "AutoBackupCheckState", false)) {
            AppState.pendingFlag = 0;
            onAutoBackupRequested();
        }
    }

    /** The About dialog, as the settings screen shows it. */
    void showAboutDialog() {
        View aboutView = LayoutInflater.from(this).inflate(R.layout.about_help_dialog, null);
        TypedArray backgrounds = getResources().obtainTypedArray(R.array.BackgroundColor2);
        aboutView.findViewById(R.id.AboutMainLayout).setBackgroundResource(backgrounds.getResourceId(
                PreferenceStore.getInt2(this, "BackGround", 13), R.drawable.background_1));
        backgrounds.recycle();
        TypedArray textColors = getResources().obtainTypedArray(R.array.TextColors);
        int textColor = ContextCompat.getColor(this, textColors.getResourceId(
                PreferenceStore.getInt2(this, "TextColor", 0), R.color.TitlesColors));
        int titlesColor = ContextCompat.getColor(this, textColors.getResourceId(
                PreferenceStore.getInt2(this, "TitlesColor", 20), R.color.TitlesColors));
        textColors.recycle();
        TextView version = aboutView.findViewById(R.id.AboutAppVersion);
        version.setText(getString(R.string.AboutApp2) + " 4.5");
        version.setTextColor(titlesColor);
        TextView copyright = aboutView.findViewById(R.id.CopyrightApp);
        copyright.setText(getString(R.string.AboutApp8));
        copyright.setTextColor(titlesColor);
        ((TextView) aboutView.findViewById(R.id.SendEmailTitle)).setTextColor(textColor);
        ((TextView) aboutView.findViewById(R.id.RateText)).setTextColor(textColor);
        ((TextView) aboutView.findViewById(R.id.DisclaimerTitle)).setText(getString(R.string.Disclaimer) + " :");
        // Built before the listeners so their lambdas can dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(this).setView(aboutView).create();
        aboutView.findViewById(R.id.FirstOK).setOnClickListener(v -> dialog.dismiss());
        // The same intents as the settings screen's About: the store app, else the web page.
        aboutView.findViewById(R.id.RateLink).setOnClickListener(v -> {
            // Without a store app, nothing handles the market: scheme and startActivity throws, so
            // the web address is the fallback.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.freeapp")));
            } catch (Exception e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.example.freeapp")));
            }
        });
        // EXTRA_EMAIL takes an array of addresses. The chooser lets the user pick the mail app.
        aboutView.findViewById(R.id.SendEmail).setOnClickListener(v -> startActivity(Intent.createChooser(
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.AboutApp6)})
                        .setType("text/plain"), getString(R.string.SendEmailIn))));
        aboutView.findViewById(R.id.FirstUsersGuide).setOnClickListener(v -> {
            startActivity(new Intent(this, UsersGuideActivity.class));
            dialog.dismiss();
        });
        dialog.show();
    }

    /** The main menu: the screens that nothing else opens. */
    void openMenu() {
        // Anchored to the menu button. Ids 1 and 2 are tested, and any other id opens the tips.
        PopupMenu menu = new PopupMenu(this, findViewById(R.id.AppMenu));
        menu.getMenu().add(0, 1, 0, R.string.tasklist_about);
        menu.getMenu().add(0, 2, 0, R.string.tasklist_guide);
        menu.getMenu().add(0, 3, 0, R.string.tasklist_tips);
        menu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 1) {
                showAboutDialog();
            } else if (item.getItemId() == 2) {
                startActivity(new Intent(this, UsersGuideActivity.class));
            } else {
                startActivity(new Intent(this, ReliabilityTipsActivity.class));
            }
            return true;
        });
        menu.show();
    }

    /** Backs the database up to the saved location and path, as the backup screen does. */
    void onAutoBackupRequested() {
        // Location 0 is Drive and the default is 1. The keys are read exactly as spelled so they
        // match the stored preferences.
        int location = PreferenceStore.getInt2(this, "BackupLocationPostion", 1);
        int pathPosition = PreferenceStore.getInt2(this, "StoragePathPosition", 0);
        File[] paths = ContextCompat.getExternalFilesDirs(this, null);
        // With only one storage directory, a saved secondary position falls back to 0. So does a
        // volume that is unavailable, for which getExternalFilesDirs gives null.
        if (paths.length == 1 && pathPosition > 0 || paths[pathPosition] == null) {
            pathPosition = 0;
        }
        String path = paths[pathPosition].getAbsolutePath();
        // Only the application context goes into the posted task, so the task does not hold this
        // activity.
        Context appContext = getApplicationContext();
        // With the Drive location and a signed-in account, the copy goes to Drive too, through the
        // client BackupActivity builds.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        // Built here, before posting. It is null for a local location or when no account is signed
        // in.
        Drive drive = location == 0 && account != null ? DriveBackupHelper.buildDriveService(this, account.getAccount()) : null;
        AsyncRunner.post(() -> DriveBackupHelper.backupDatabase(appContext, path, location, drive));
    }

    /** Ads are stand-ins: nothing is shown. */
    void maybeShowInterstitial(Context context, int mode) {
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause(), so the screen is no longer reported active while it
        // pauses.
        AppState.active = false;
        super.onPause();
    }
}
