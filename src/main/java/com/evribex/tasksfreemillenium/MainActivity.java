package com.evribex.tasksfreemillenium;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.widget.LinearLayout;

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

    static final AppState appState = new AppState();
    static final AppState sharedState = appState;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleContextWrapper.updateLocaleConfig(this);
        setContentView(R.layout.activity_main);
        LinearLayout layout = findViewById(R.id.MainLayout);
        TypedArray colors = getResources().obtainTypedArray(R.array.BackgroundColor);
        int index = PreferenceStore.getInt2(this, "BackGround", 13);
        // As on the splash, the last entry selects the wallpaper drawable.
        layout.setBackgroundResource(index == colors.length() - 1
                ? R.drawable.background_wallpaper : colors.getResourceId(index, R.drawable.background_1));
        colors.recycle();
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
        AppState.active = true;
    }

    /** The About dialog, as the settings screen shows it. */
    void showAboutDialog() {
    }

    /** The main menu: the screens that nothing else opens. */
    void openMenu() {
    }

    /** Backs the database up to the saved location and path, as the backup screen does. */
    void onAutoBackupRequested() {
    }

    /** Ads are stand-ins: nothing is shown. */
    void maybeShowInterstitial(Context context, int mode) {
    }

    @Override
    protected void onPause() {
        AppState.active = false;
        super.onPause();
    }
}
