/*
 * Backs up and restores the task database to device storage and, optionally, to Google Drive. It
 * lets the user pick the backup location, the storage folder and the Drive account, and it can
 * register every task alarm with the system again. Button taps first pass a storage permission
 * check, and a granted request resumes the action recorded in pendingPermissionAction. Backup and
 * restore run on a worker thread that calls DriveBackupHelper, stores the code in backupResult and
 * posts showBackupResult to the UI thread. A restore cancels the current alarms first and
 * reschedules them from the restored rows afterwards. Preferences in PreferenceStore carry
 * location, path and switch states between launches, and banner and interstitial ads load unless
 * SoundMute is set.
 */
package com.evribex.tasksfreemillenium;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.DefaultAdListener;
import com.amazon.device.ads.InterstitialAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

public class BackupActivity extends AppCompatActivity {
    private String restoreLabel;
    private String backupLabel;
    private boolean onlyWifi;
    private ColorStateList colorStates;
    /**
     * Stays -1 until a choice dialog first resolves the background drawable from the BackGround
     * preference; both dialogs reuse the cached id after that.
     */
    private int cachedBackgroundRes = -1;
    /**
     * Result code of the last backup or restore. The worker thread writes it before posting
     * showBackupResult, which reads it: 0 is success, 1 to 3 are known errors, and any other
     * value, such as 9, is reported as unknown.
     */
    private int backupResult;
    private SwitchCompat onlyWifiSwitch;
    private LinearLayout bannerContainer;
    /**
     * Action to resume once storage permission is granted: 1 auto backup, 2 backup, 3 restore, 4
     * open folder. Any other value makes onRequestPermissionsResult do nothing.
     */
    private int pendingPermissionAction;
    private AppCompatDialog progressDialog;
    /**
     * Shared by the location and storage path dialogs; dialogOpen keeps the two from being open
     * together.
     */
    private AlertDialog storageDialog;
    private AdView adMobView;
    private AdLayout amazonAdLayout;
    /**
     * Null until a Drive sign-in succeeds. backupFile checks it for location 0, restoreFile passes
     * it on as it is, and onDestroy clears it.
     */
    private Drive driveService;
    private GoogleSignInClient signInClient;
    private TextView accountNameText;
    private TextView accountEmailText;
    private TextView onlyWifiText;
    private String closeLabel;
    private String driveSignMessage;
    private TextView accountSelector;
    private TextView titleText;
    private String loginLabel;
    private String logoutLabel;
    private String driveName;
    private String driveEmail;
    private TextView backupLocationText;
    private TextView storagePathText;
    private TextView lastBackupTimeText;
    /**
     * 0 means Drive plus storage and 1 means storage only. It indexes backupLocations and is
     * persisted under BackupLocationPostion.
     */
    private int backupLocationPos;
    /**
     * Absolute paths of the app's external files directories, filled in onCreate; storagePathPos
     * indexes this array.
     */
    private String[] storagePaths;
    private String selectedStoragePath;
    private String[] backupLocations;
    private int storagePathPos;
    private boolean autoBackupEnabled;
    private int textColor;
    private int buttonTextColor;
    private boolean soundMuted;
    private boolean timeFormat24h;
    private WallpaperManager wallpaperManager;
    private Drawable wallpaperDrawable;
    /**
     * Lets checkEnglishLocale work out englishLocale once per activity instance.
     */
    private boolean firstLanguageCheck = true;
    private boolean englishLocale = false;
    /**
     * 1 while a choice dialog is open, so repeated taps cannot stack dialogs. Item selection, the
     * negative button and cancel all set it back to 0.
     */
    private int dialogOpen = 0;

    @Override
    protected void attachBaseContext(Context newBase) {
        try {
            // The locale wrapper applies the chosen app language; if it throws, the plain context
            // is attached so the activity can still start.
            super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(newBase));
        } catch (Throwable e) {
            super.attachBaseContext(newBase);
        }
        try {
            // SplitCompat.install runs only when PrefLanguage is above 0, and it makes code and
            // resources from installed split APKs reachable from this activity. Any failure is
            // ignored.
            if (PreferenceStore.getInt2(newBase, "PrefLanguage", 0) > 0) SplitCompat.install(this);
        } catch (Throwable e) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1849 is the request code used by checkStoragePermission; other codes go to the
        // superclass.
        if (requestCode == 1849) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Re-runs the action whose handler recorded pendingPermissionAction before asking.
                // A value outside 1 to 4 matches no case and does nothing.
                switch (pendingPermissionAction) {
                    case 1:
                        enableAutoBackup();
                        break;
                    case 2:
                        startBackupOrRestore(1);
                        break;
                    case 3:
                        startBackupOrRestore(0);
                        break;
                    case 4:
                        openFolder(selectedStoragePath);
                        break;
                }
            } else {
                // A denial, or an empty result when the request was interrupted, shows a dialog
                // whose positive button opens the app's system settings page.
                String message = getString(R.string.PermissionsWarn);
                DialogInterface.OnClickListener listener = (dialog, which) -> openAppSettings(dialog, which);
                showPermissionDialog(message, listener);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String actionText = getString(R.string.Activate);
        String cancelText = getString(R.string.Close);
        builder.setMessage(message).setPositiveButton(actionText, listener).setNegativeButton(cancelText, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void openAppSettings(DialogInterface dialog, int which) {
        // The package: URI selects this app's details screen, where storage permission can be
        // granted by hand.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(intent, 1849);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkStoragePermission() {
        // Before Android M storage permission is granted at install time, so the method returns
        // true without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // The request is asynchronous. Returning false tells the caller to stop, and
                // onRequestPermissionsResult picks the action up again later.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1849);
                return false;
            }
        }
        return true;
    }

    private void onAutoBackupToggled(CompoundButton v, boolean checked) {
        // Recorded before the check so that a granted request can resume; unchecking the switch
        // records 0.
        pendingPermissionAction = checked ? 1 : 0;
        // Without permission the switch is turned back off while the request dialog shows.
        // setChecked(false) calls this listener again with checked false, which writes false to
        // AutoBackupCheckState.
        if (checked && !checkStoragePermission()) {
            autoBackupEnabled = false;
            v.setChecked(false);
            return;
        }
        autoBackupEnabled = checked;
        PreferenceStore.putBoolean2(getApplicationContext(), "AutoBackupCheckState", autoBackupEnabled);
    }

    private void onOnlyWifiToggled(CompoundButton v, boolean checked) {
        onlyWifi = checked;
        PreferenceStore.putBoolean2(getApplicationContext(), "OnlyWifiCheckState", onlyWifi);
    }

    /**
     * Only the Wi-Fi-only switch and its label change. They matter only for location 0, where
     * startBackupOrRestore checks the network.
     */
    private void setDriveControlsEnabled(boolean enabled) {
        onlyWifiSwitch.setEnabled(enabled);
        onlyWifiText.setEnabled(enabled);
    }

    // mode 1 = backup, mode 0 = restore
    private void startBackupOrRestore(int mode) {
        // Both checks run before any work starts; if either fails, a snackbar is shown and no
        // progress dialog appears.
        boolean sdCardReady = isSdCardMounted();

        boolean connected = true;
        // Read again from preferences because the sign-in handlers can change the stored location
        // after onCreate.
        backupLocationPos = PreferenceStore.getInt2(getApplicationContext(), "BackupLocationPostion", 1);
        if (backupLocationPos == 0) {
            // Only location 0 needs a network; onlyWifi is passed through to DriveBackupHelper's
            // check, and for location 1 connected stays true.
            connected = DriveBackupHelper.isNetworkAvailable(getApplicationContext(), onlyWifi);
        }

        if (sdCardReady && connected) {
            // The progress dialog cannot be cancelled, so the screen stays blocked until
            // showBackupResult dismisses it.
            showProgress();
            // The existing alarms are cancelled before the worker thread starts. The rows stay, so a
            // failed restore schedules the same tasks again.
            if (mode == 0) {
                cancelAllAlarms();
            }

            // The worker thread must not touch views; runBackupTask posts its result back with
            // runOnUiThread.
            Runnable task = () -> runBackupTask(mode);
            new Thread(task).start();
        } else {
            // Messages are joined, so both failures give "Error! SD card not mounted!" followed by
            // the NoConnexion string.
            String errorMessage = "Error!";
            if (!sdCardReady) {
                errorMessage += " SD card not mounted!";
            }

            if (!connected) {
                errorMessage += " " + getString(R.string.NoConnexion);
            }

            Snackbar.make(titleText, errorMessage, Snackbar.LENGTH_LONG).show();
        }
    }

    private void runBackupTask(int mode) {
        backupLocationPos = PreferenceStore.getInt2(getApplicationContext(), "BackupLocationPostion", 1);
        // selectedStoragePath is normally set in onCreate; this branch only covers a null or empty
        // value.
        if (selectedStoragePath == null || selectedStoragePath.length() == 0) {
            storagePathPos = PreferenceStore.getInt2(getApplicationContext(), "StoragePathPosition", 0);
            ArrayList<String> paths = listStoragePaths();
            // With a single directory, a saved index above 0 is reset to 0 and saved, because
            // paths.get(1) on a one-element list would throw.
            if (paths.size() == 1 && storagePathPos > 0) {
                storagePathPos = 0;
                PreferenceStore.putInt2(getApplicationContext(), "StoragePathPosition", storagePathPos);
            }
            selectedStoragePath = paths.get(storagePathPos);
        }

        String backupPath = selectedStoragePath;
        if (mode == 1) {
            // backupResult is written here on the worker thread and read in showBackupResult after
            // the runOnUiThread post below.
            backupResult = backupFile(backupPath, backupLocationPos);
        } else {
            backupResult = restoreFile(backupPath, backupLocationPos);
            // After a restore, fields in MainActivity.AppState and AppSettings.AlarmStateHolder
            // are set. Exceptions from either assignment are ignored so that the result is still
            // shown.
            try {
                MainActivity.AppState.backupRequested = 1;
            } catch (Exception ignored) {
            }
            try {
                AppSettings.AlarmStateHolder.restoredIndex = 0;
            } catch (Exception ignored) {
            }
        }

        // mode is passed on so that showBackupResult knows whether to reschedule alarms and which
        // success text to use.
        runOnUiThread(() -> showBackupResult(mode));
    }

    private int backupFile(String backupPath, int backupLocation) {
        try {
            // For location 0 without a Drive client, the backup does not run. A sign-in is started
            // instead, and 9 is returned, which showBackupResult reports as an error.
            if (backupLocation == 0) {
                if (driveService != null) {
                    return DriveBackupHelper.backupDatabase(getApplicationContext(), backupPath, backupLocation, driveService);
                } else {
                    requestDriveSignIn();
                    return 9;
                }
            } else {
                return DriveBackupHelper.backupDatabase(getApplicationContext(), backupPath, backupLocation, null);
            }
        } catch (Exception e) {
            // Any exception from DriveBackupHelper maps to 9, the same code returned when no Drive
            // client exists.
            return 9;
        }
    }

    private int restoreFile(String backupPath, int backupLocation) {
        try {
            // driveService may be null here, either for location 1 or before sign-in. The helper
            // receives it as it is, and any exception becomes 9.
            return DriveBackupHelper.restoreDatabase(getApplicationContext(), backupPath, backupLocation, driveService);
        } catch (Exception e) {
            return 9;
        }
    }

    /**
     * Runs on the UI thread before a restore. It cancels every pending alarm and notification of
     * the current tasks, so that nothing from the replaced data can fire later. If the query
     * fails, nothing is cancelled.
     */
    private void cancelAllAlarms() {
        SQLiteOpenHelper dbHelper = new AlarmDatabaseHelper(this);
        Cursor cursor = null;
        String[] columns = {"Tid", "AlarmOrNotif"};
        try {
            // Only the id and type columns are needed to rebuild each PendingIntent that has to be
            // cancelled.
            cursor = dbHelper.getWritableDatabase().query("Taches", columns, null, null, null, null, null, null);
        } catch (Exception ignored) {
        }

        if (cursor != null) {
            try {
                int rowCount = cursor.getCount();
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                for (int i = 0; i < rowCount; i++) {
                    cursor.moveToPosition(i);
                    int taskId = cursor.getInt(0);
                    // AlarmOrNotif is stored as text and must parse as an integer, or the loop
                    // throws. Rows after a bad one are then left uncancelled.
                    int alarmNotif = Integer.parseInt(cursor.getString(1));
                    cancelReminder(notificationManager, alarmManager, alarmNotif, taskId);
                }
            } finally {
                dbHelper.close();
                if (cursor != null) cursor.close();
            }
        } else {
            dbHelper.close();
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Cancelling works only when each PendingIntent matches the one used at scheduling: same
     * request code and same target component, with extras ignored. rescheduleAlarms uses -taskId
     * with TasksNotificationsReceiver for type 0 and TasksAlarmsReceiver for type 1, and that is
     * mirrored here. Example: task 12 of type 1 cancels notification -12, the alarm broadcast with
     * code -12, the snooze broadcast with code 12 and the TaskAlarm activity intent with code -12.
     */
    private void cancelReminder(NotificationManager notificationManager, AlarmManager alarmManager, int alarmNotification, int temporaryTaskId) {
        PendingIntent pIntent;
        int notificationId = -temporaryTaskId;
        // Callers may pass null; the service is then looked up again.
        if (alarmManager == null) {
            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        }

        if (alarmNotification == 0) {
            Intent notificationAlarmIntent = new Intent(getApplicationContext(), TasksNotificationsReceiver.class);
            notificationManager.cancel(notificationId);
            // With flags 0, getBroadcast returns the existing PendingIntent or creates one, so
            // cancelling a task with nothing scheduled has no effect.
            pIntent = PendingIntent.getBroadcast(getApplicationContext(), notificationId, notificationAlarmIntent, 0);
            alarmManager.cancel(pIntent);
        } else if (alarmNotification == 1) {
            notificationId = -temporaryTaskId;
            notificationManager.cancel(notificationId);
            Intent standardAlarmIntent = new Intent(getApplicationContext(), TasksAlarmsReceiver.class);
            pIntent = PendingIntent.getBroadcast(getApplicationContext(), notificationId, standardAlarmIntent, 0);
            alarmManager.cancel(pIntent);
        }

        // The snooze broadcast uses the positive id and is cancelled for every type, including
        // types 2 and above.
        Intent snoozeIntent = new Intent(getApplicationContext(), TasksSnoozeReceiver.class);
        pIntent = PendingIntent.getBroadcast(getApplicationContext(), temporaryTaskId, snoozeIntent, 0);
        alarmManager.cancel(pIntent);
        // Types 0 and 1 also have an activity intent for TaskAlarm under -taskId.
        if (alarmNotification < 2) {
            Intent taskAlarmIntent = new Intent(getApplicationContext(), TaskAlarm.class);
            notificationId = -temporaryTaskId;
            pIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, taskAlarmIntent, 0);
            alarmManager.cancel(pIntent);
        }
    }

    private void onAccountClick(View v) {
        // The button's own label decides what happens: the logout text signs out and clears the
        // account fields, and any other text starts a sign-in.
        String currentLabel = accountSelector.getText().toString();
        if (currentLabel.equals(logoutLabel)) {
            if (signInClient != null) {
                signInClient.signOut();
            }

            accountNameText.setText("");
            accountEmailText.setText("");
            accountSelector.setText(loginLabel);
        } else {
            accountNameText.setText("");
            accountEmailText.setText("");
            if (signInClient != null) {
                // An existing client is reused; otherwise startDriveSignIn builds one, and it does
                // nothing when Play services are unavailable. Request code 496 routes the result
                // to handleDriveSignInResult.
                startActivityForResult(signInClient.getSignInIntent(), 496);
            } else {
                startDriveSignIn();
            }
        }
    }

    private void onBackupClick(View v) {
        // Set before the check so that a granted permission request runs the backup.
        pendingPermissionAction = 2;
        if (checkStoragePermission()) {
            startBackupOrRestore(1);
        }
    }

    private void onRestoreClick(View v) {
        // Set before the check so that a granted permission request runs the restore.
        pendingPermissionAction = 3;
        if (checkStoragePermission()) {
            startBackupOrRestore(0);
        }
    }

    private void onBackClick(View v) {
        onBackPressed();
    }

    private void showBackupLocationDialog(View v) {
        // Prevents a second dialog from opening while one is already shown.
        if (dialogOpen == 0) {
            dialogOpen = 1;
            LayoutInflater inflater = LayoutInflater.from(this);
            View dialogView = inflater.inflate(R.layout.dialog_list, null);
            LinearLayout dialogLayout = dialogView.findViewById(R.id.MainLayout);

            // Resolved once from BackgroundColor2 at the index stored in BackGround (default 13),
            // with background_1 used when the entry holds no resource.
            if (cachedBackgroundRes == -1) {
                int bgId = PreferenceStore.getInt2(getApplicationContext(), "BackGround", 13);
                TypedArray ta = getResources().obtainTypedArray(R.array.BackgroundColor2);
                cachedBackgroundRes = ta.getResourceId(bgId, R.drawable.background_1);
                ta.recycle();
            }

            dialogLayout.setBackgroundResource(cachedBackgroundRes);
            ListView listView = dialogView.findViewById(R.id.myListView);
            initColorStates();
            listView.setAdapter(new ChoiceListAdapter(this, R.layout.single_choice_list, backupLocations, textColor, colorStates));
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Pre-selects the saved position; an exception from an out-of-range index is ignored.
            try {
                listView.setItemChecked(backupLocationPos, true);
                listView.setSelection(backupLocationPos);
            } catch (Exception e) {
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.BackupLocation));
            builder.setView(dialogView);
            // Picking an item saves it and closes the dialog. The negative button and the cancel
            // listener only reset dialogOpen.
            listView.setOnItemClickListener((parent, view, position, id) -> onBackupLocationSelected(parent, view, position, id));
            builder.setNegativeButton(closeLabel, (dialog, which) -> onBackupLocationDialogNegative(dialog, which));
            builder.setOnCancelListener(dialog -> onBackupLocationDialogCancel(dialog));

            // Any failure to create, show or size the dialog is ignored.
            try {
                storageDialog = builder.create();
                storageDialog.show();
                Window window = storageDialog.getWindow();
                Objects.requireNonNull(window);
                window.setLayout(-1, -2);
            } catch (Exception e) {
            }
        }
    }

    private void onBackupLocationSelected(AdapterView<?> parent, View view, int position, long id) {
        // storageDialog.cancel() below also fires the cancel listener, which sets dialogOpen to 0
        // a second time.
        dialogOpen = 0;
        String selected = backupLocations[position];
        backupLocationPos = position;
        backupLocationText.setText(selected);
        backupLocationText.setSelected(true);
        PreferenceStore.putInt2(getApplicationContext(), "BackupLocationPostion", backupLocationPos);
        storageDialog.cancel();
        // Choosing Drive enables the Wi-Fi option and starts sign-in at once. The stored position
        // is already 0 at this point, even if sign-in is then abandoned.
        if (backupLocationPos == 0) {
            setDriveControlsEnabled(true);
            startDriveSignIn();
        } else {
            setDriveControlsEnabled(false);
        }
    }

    private void onBackupLocationDialogNegative(DialogInterface dialog, int which) {
        dialogOpen = 0;
        dialog.cancel();
    }

    private void onBackupLocationDialogCancel(DialogInterface dialog) {
        dialogOpen = 0;
    }

    /**
     * Same structure as showBackupLocationDialog, but it lists storagePaths with the smaller row
     * layout and saves to the storage path keys.
     */
    private void showStoragePathDialog(View v) {
        if (dialogOpen == 0) {
            dialogOpen = 1;
            LayoutInflater inflater = LayoutInflater.from(this);
            View dialogView = inflater.inflate(R.layout.dialog_list, null);
            LinearLayout dialogLayout = dialogView.findViewById(R.id.MainLayout);

            if (cachedBackgroundRes == -1) {
                int bgId = PreferenceStore.getInt2(getApplicationContext(), "BackGround", 13);
                TypedArray ta = getResources().obtainTypedArray(R.array.BackgroundColor2);
                cachedBackgroundRes = ta.getResourceId(bgId, R.drawable.background_1);
                ta.recycle();
            }

            dialogLayout.setBackgroundResource(cachedBackgroundRes);
            ListView listView = dialogView.findViewById(R.id.myListView);
            initColorStates();
            listView.setAdapter(new ChoiceListAdapter(this, R.layout.single_choice_list_small, storagePaths, textColor, colorStates));
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            try {
                listView.setItemChecked(storagePathPos, true);
                listView.setSelection(storagePathPos);
            } catch (Exception e) {
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.BackupLocation));
            builder.setView(dialogView);
            listView.setOnItemClickListener((parent, view, position, id) -> onStoragePathSelected(parent, view, position, id));
            builder.setNegativeButton(closeLabel, (dialog, which) -> onStoragePathDialogNegative(dialog, which));
            builder.setOnCancelListener(dialog -> onStoragePathDialogCancel(dialog));

            try {
                storageDialog = builder.create();
                storageDialog.show();
                Window window = storageDialog.getWindow();
                Objects.requireNonNull(window);
                window.setLayout(-1, -2);
            } catch (Exception e) {
            }
        }
    }

    private void onStoragePathSelected(AdapterView<?> parent, View view, int position, long id) {
        dialogOpen = 0;
        String pathLabel = storagePaths[position];
        storagePathPos = position;
        // Both the index and the path text are saved. onCreate restores the selection from the
        // index, and StoragePathStr keeps the text.
        selectedStoragePath = pathLabel;
        storagePathText.setText(selectedStoragePath);
        storagePathText.setSelected(true);
        PreferenceStore.putInt2(getApplicationContext(), "StoragePathPosition", storagePathPos);
        PreferenceStore.putString2(getApplicationContext(), "StoragePathStr", selectedStoragePath);
        storageDialog.cancel();
    }

    private void onStoragePathDialogNegative(DialogInterface dialog, int which) {
        dialogOpen = 0;
        dialog.cancel();
    }

    private void onStoragePathDialogCancel(DialogInterface dialog) {
        dialogOpen = 0;
    }

    private void initColorStates() {
        // Created on first use and then reused by both dialogs; it depends on textColor and
        // buttonTextColor having been set in onCreate.
        if (colorStates == null) {
            colorStates = ThemeUtils.createCheckedColorStateList(textColor, buttonTextColor);
        }
    }

    private ArrayList<String> listStoragePaths() {
        // One entry per external volume. The array can hold null for a volume that is not
        // available; f.getAbsolutePath() then throws, which ends the loop with the paths collected
        // so far.
        File[] externalPaths = ContextCompat.getExternalFilesDirs(getApplicationContext(), null);
        ArrayList<String> pathList = new ArrayList<>();
        try {
            for (File f : externalPaths) {
                pathList.add(f.getAbsolutePath());
            }
        } catch (Exception ignored) {
        }

        return pathList;
    }

    private boolean onStoragePathLongClick(View v) {
        // Long-pressing the path opens it in a file browser after the permission check; returning
        // true consumes the long click.
        pendingPermissionAction = 4;
        if (checkStoragePermission()) {
            openFolder(selectedStoragePath);
        }
        return true;
    }

    private void enableAutoBackup() {
        autoBackupEnabled = true;
        PreferenceStore.putBoolean2(getApplicationContext(), "AutoBackupCheckState", autoBackupEnabled);
    }

    private void openFolder(String pathName) {
        // Offers a chooser for the folder's file URI with type resource/folder; any failure to
        // start it is ignored.
        File folder = new File(pathName + "/");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri selectedUri = Uri.fromFile(folder);
        intent.setDataAndType(selectedUri, "resource/folder");
        try {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "Open folder"));
        } catch (Exception e) {
        }
    }

    private void showProgress() {
        try {
            // Built once per activity and then reused. setCancelable(false) keeps it up until code
            // dismisses it.
            if (progressDialog == null) {
                progressDialog = new AppCompatDialog(this, R.style.progress_dialog);
                progressDialog.setContentView(R.layout.loading_dialog);
                progressDialog.setCancelable(false);
            }
        } catch (ClassCastException e) {
            return;
        }

        try {
            progressDialog.show();
        } catch (Exception ignored) {
        }
    }

    private void onAlarmsClick(View v) {
        // Re-registering alarms reads the database, so it runs off the UI thread; onBackupFinished
        // then hides the dialog and confirms.
        showProgress();
        Runnable task = () -> finishBackupTask();
        new Thread(task).start();
    }

    private void finishBackupTask() {
        rescheduleAlarms();
        runOnUiThread(() -> onBackupFinished());
    }

    private void onBackupFinished() {
        try {
            // Skipped while the activity is finishing, so that a window that is going away is not
            // touched.
            if (!isFinishing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ignored) {
        }

        String activationMsg = getString(R.string.TasksActivated);
        Snackbar.make(titleText, activationMsg, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Reads every task row and registers an exact alarm for each unfinished alarm or notification,
     * then registers the daylight saving broadcast. It runs on a worker thread from onAlarmsClick
     * and on the UI thread after a restore.
     */
    private void rescheduleAlarms() {
        AlarmDatabaseHelper taskDatabseHelper = new AlarmDatabaseHelper(this);
        SQLiteDatabase database;

        Cursor cursor = null;
        String[] allColumns = {"Tid", "TaskTitle", "TaskBody", "DateYear",
                "DateMonth", "DateDay", "DateHour", "DateMinute", "AlarmOrNotif",
                "TaskSoundCheck", "TaskVibrateCheck", "Repeating",
                "TaskRingPath", "TaskRingType", "TaskStrike",
                "TaskPriority"};
        // Adding 0 makes SQLite compare the month, day, hour and minute text as numbers. The order
        // only affects the sequence in which alarms are registered.
        String sort = "DateYear ASC, 0+DateMonth ASC, 0+DateDay ASC, 0+DateHour ASC, 0+DateMinute ASC, TaskTitle COLLATE NOCASE ASC";

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        try {
            database = taskDatabseHelper.getWritableDatabase();
            cursor = database.query("Taches", allColumns, null, null, null, null, sort, null);
        } catch (SQLiteException e) {
            taskDatabseHelper.close();
            taskDatabseHelper = new AlarmDatabaseHelper(getApplicationContext());

            try {
                sort = "DateYear ASC, 0+DateMonth ASC, 0+DateDay ASC, 0+DateHour ASC, 0+DateMinute ASC";
                database = taskDatabseHelper.getWritableDatabase();
                cursor = database.query("Taches", allColumns, null, null, null, null, sort, null);
            } catch (SQLiteException ignored) {
            }
        }

        if (cursor != null) {
            try {
                int rowCount = cursor.getCount();

                int pos;
                String ringtoneStr;

                for (int i = 0; i < rowCount; i++) {
                    cursor.moveToPosition(i);
                    pos = 0;
                    // Columns are read by position in allColumns: 1 title through 10 vibrate.
                    // column += 4 skips Repeating, TaskRingPath and TaskRingType (11 to 13, read
                    // by index below) to reach 14 TaskStrike and 15 TaskPriority.
                    int column = pos + 1;
                    int taskId = cursor.getInt(pos);
                    String title = cursor.getString(column);
                    String body = cursor.getString(++column);
                    String years = cursor.getString(++column);
                    String months = cursor.getString(++column);
                    String days = cursor.getString(++column);
                    String hours = cursor.getString(++column);
                    String minutes = cursor.getString(++column);
                    String type = cursor.getString(++column);
                    String soundChecked = cursor.getString(++column);
                    String vibrateChecked = cursor.getString(++column);
                    column += 4;
                    int strikeState = cursor.getInt(column);
                    int priority = cursor.getInt(++column);
                    // AlarmOrNotif and the date parts are stored as text and parsed as integers. A
                    // value that does not parse throws out of the loop, and the finally block
                    // still closes the database and schedules the DST broadcast.
                    int taskType = Integer.parseInt(type);

                    // Only unfinished alarms and notifications are rescheduled
                    if (taskType >= 2 || strikeState != 0) {
                        continue;
                    }

                    // Repeating holds "kind" or "kind delay" separated by a space; without a
                    // second part, delay is 1. For example, "2 3" gives repeat 2 and delay 3.
                    String repeatDelay = cursor.getString(11);
                    String[] repeatParts = repeatDelay.split(" ");
                    String repeatStr = repeatParts[0];
                    String delayStr = String.valueOf(1);

                    if (repeatParts.length == 2) {
                        delayStr = repeatParts[1];
                    }

                    int repeat = Integer.parseInt(repeatStr);
                    int delay = Integer.parseInt(delayStr);
                    ringtoneStr = cursor.getString(12);
                    String ringType = cursor.getString(13);
                    // Only the part before the first "-" is used. It is set as Calendar.MONTH
                    // unchanged, and that field counts from 0.
                    String[] monthArray = months.split("-");
                    String realMonth = monthArray[0];
                    int useMonth = Integer.parseInt(realMonth);
                    long repeatInterval = 0L;

                    // Type 0 goes to TasksNotificationsReceiver, and type 1 goes to
                    // TasksAlarmsReceiver with the ringtone extras. The receiver class must match
                    // cancelReminder's choice for later cancels to find the alarm.
                    Intent alarmIntent = new Intent(getApplicationContext(), TasksNotificationsReceiver.class);
                    if (taskType == 1) {
                        alarmIntent = new Intent(getApplicationContext(), TasksAlarmsReceiver.class);
                        alarmIntent.putExtra("TaskRingtone", ringtoneStr);
                        alarmIntent.putExtra("TaskRingType", ringType);
                    }

                    // RingState is 1 when the TaskRingPath column is not NULL.
                    boolean hasRing = ringtoneStr != null;
                    Calendar taskCal = Calendar.getInstance();
                    // The current milliseconds are kept and the seconds set to 0, so the trigger
                    // falls within the first second of the stored minute.
                    int ms = taskCal.get(Calendar.MILLISECOND);
                    taskCal.set(Calendar.YEAR, Integer.parseInt(years));
                    taskCal.set(Calendar.MONTH, useMonth);
                    taskCal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(days));
                    taskCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hours));
                    taskCal.set(Calendar.MINUTE, Integer.parseInt(minutes));
                    taskCal.set(Calendar.SECOND, 0);
                    taskCal.set(Calendar.MILLISECOND, ms);

                    // Repeat interval in seconds
                    if (repeat != 0) {
                        // Units are seconds: 1 is delay minutes, 2 is delay hours (it multiplies
                        // by 60 and falls through), 3 to 5 are delay days, 6 is always one week, 7
                        // is delay times 30 days and 8 is delay times 365 days. Example: "2 3"
                        // gives 3*60*60 = 10800. Other kinds leave 0, so the task is not
                        // scheduled.
                        switch (repeat) {
                            case 8:
                                repeatInterval = delay * 60 * 60 * 24 * 365;
                                break;
                            case 7:
                                repeatInterval = delay * 60 * 60 * 24 * 30;
                                break;
                            case 6:
                                repeatInterval = 60 * 60 * 24 * 7;
                                break;
                            case 5:
                            case 4:
                            case 3:
                                repeatInterval = delay * 60 * 60 * 24;
                                break;
                            case 2:
                                // No break here: execution falls into case 1, so delay hours
                                // become delay*60 minutes and then seconds.
                                delay *= 60;
                            case 1:
                                repeatInterval = delay * 60;
                                break;
                        }
                    }

                    // The negative task id is both the TaskID extra and the broadcast request
                    // code; cancelReminder rebuilds the same code to cancel it.
                    int alarmId = -taskId;
                    alarmIntent.putExtra("TaskID", alarmId);
                    alarmIntent.putExtra("RingState", hasRing ? 1 : 0);
                    alarmIntent.putExtra("TaskTitle", title);
                    alarmIntent.putExtra("TaskBody", body);
                    alarmIntent.putExtra("Repeat", repeat);
                    alarmIntent.putExtra("AlarmOrNotif", taskType);
                    alarmIntent.putExtra("SoundCheckCase", Integer.parseInt(soundChecked));
                    alarmIntent.putExtra("VibrateCheckCase", Integer.parseInt(vibrateChecked));
                    alarmIntent.putExtra("RepeatSeconds", repeatInterval);
                    alarmIntent.putExtra("FirstTime", 1);
                    alarmIntent.putExtra("TaskPriority", priority);
                    int hourNum = Integer.parseInt(hours);
                    int minuteNum = Integer.parseInt(minutes);
                    alarmIntent.putExtra("TaskHourNum", hourNum);
                    alarmIntent.putExtra("TaskMinuteNum", minuteNum);
                    alarmIntent.putExtra("TaskNewRepeat", 10);
                    PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), alarmId, alarmIntent, 134217728);
                    long timeInMillis = taskCal.getTimeInMillis();
                    long millisNow = System.currentTimeMillis();

                    // A one-off task is scheduled only if its time is still in the future; past
                    // one-off tasks are skipped.
                    if (repeat == 0 && timeInMillis > millisNow) {
                        scheduleAlarm(alarmManager, timeInMillis, pIntent, taskId);
                    } else if (repeat != 0 && repeatInterval > 0) {
                        // Move a past repeating task forward to its next occurrence
                        if (timeInMillis < millisNow) {
                            long diffMillis = millisNow - timeInMillis;
                            long alignedMillis = 1000 * repeatInterval;
                            // Example with an hourly repeat (3600 s): start 10:00 and now 12:30
                            // give a difference of 2.5 hours and 2 whole steps, plus 1 makes 3, so
                            // the alarm moves to 13:00. With now exactly 12:00 the remainder is 0,
                            // the extra step is removed, and the time becomes 12:00.
                            int multiplier = safeDivide(diffMillis, alignedMillis);
                            ++multiplier;
                            if (alignedMillis > 0 && diffMillis % alignedMillis == 0) {
                                --multiplier;
                            }

                            timeInMillis += alignedMillis * multiplier;
                        }

                        scheduleAlarm(alarmManager, timeInMillis, pIntent, taskId);
                    }
                }
            } finally {
                taskDatabseHelper.close();
                if (cursor != null) {
                    cursor.close();
                }

                // The DST broadcast is registered even when the loop throws, and its own
                // exceptions are ignored.
                try {
                    scheduleDstReset(alarmManager);
                } catch (Exception ignored) {
                }
            }
        } else {
            taskDatabseHelper.close();
            if (cursor != null) {
                cursor.close();
            }

            try {
                scheduleDstReset(alarmManager);
            } catch (Exception ignored) {
            }
        }
    }

    // Schedules a broadcast shortly after the next daylight saving transition
    private void scheduleDstReset(AlarmManager alarmManager) {
        if (alarmManager == null) {
            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        }

        String timeZone = TimeZone.getDefault().getID();

        // java.time is available only from API 26, so earlier versions schedule nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ZoneId zoneId = ZoneId.of(timeZone);
            ZoneRules zr = zoneId.getRules();
            if (zr != null) {

                ZonedDateTime nowDateTime = ZonedDateTime.now(zoneId);
                Instant now = nowDateTime.toInstant();

                // For a zone with no future transitions, nextTransition returns null and
                // getInstant throws; rescheduleAlarms ignores that exception.
                ZoneOffsetTransition nextOffset = zr.nextTransition(now);
                Instant next = nextOffset.getInstant();
                ZoneOffsetTransition nextNextOffset = zr.nextTransition(next);
                Instant nextnext = nextNextOffset.getInstant();
                // Checking both the next transition and the one after it detects a zone that
                // observes daylight saving, whichever direction comes first.
                boolean isDSTNext = zr.isDaylightSavings(next);
                boolean isDSTAfterNext = zr.isDaylightSavings(nextnext);

                if (isDSTNext || isDSTAfterNext) {
                    // Uses the local time just after the next transition. When clocks go back, the
                    // duration is negative and its minutes are added: a transition to 02:00 with
                    // -60 minutes sets minute 60, which the lenient Calendar rolls to 03:00.
                    // Seconds are set to 58, and the milliseconds keep their current value.
                    LocalDateTime dateTimeStart = nextOffset.getDateTimeAfter();
                    int dayOfMonth = dateTimeStart.getDayOfMonth();
                    // LocalDateTime months run from 1 to 12 and Calendar months from 0, hence the
                    // minus one.
                    int monthOfYear = dateTimeStart.getMonthValue() - 1;
                    int year = dateTimeStart.getYear();
                    Duration duration = nextOffset.getDuration();
                    long mins = duration.toMinutes();
                    int hour = dateTimeStart.getHour();
                    int dateMinute = dateTimeStart.getMinute();
                    int minute;

                    if (mins < 0) minute = dateMinute - ((int) mins);
                    else minute = dateMinute;

                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    calendar.set(Calendar.MONTH, monthOfYear);
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    calendar.set(Calendar.SECOND, 58);

                    Intent intent = new Intent(getApplicationContext(), ResetDSTReceiver.class);
                    intent.putExtra("DST", 1);
                    intent.setAction("DST");
                    // The fixed request code and FLAG_UPDATE_CURRENT make each call replace the
                    // previous DST broadcast instead of adding another.
                    PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), -15057, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Exact delivery that is also allowed in idle mode, so Doze does not defer the
                    // broadcast.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pIntent);
                }
            }
        }
    }

    /**
     * Returns 0 for a zero divisor; otherwise the long quotient is cast to int.
     */
    private int safeDivide(long numerator, long denominator) {
        if (denominator == 0L) return 0;
        else return ((int) (numerator / denominator));
    }

    /**
     * On Lollipop and later, setAlarmClock registers the alarm together with a show intent that
     * opens MainActivity to edit the task. Older versions use setExact or set.
     */
    private void scheduleAlarm(AlarmManager alarmManager, long timeMillis, PendingIntent pIntent, int temporaryTaskId) {
        if (alarmManager == null) {
            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The edit intent gets a positive id; a negative one is flipped, so -12 becomes 12.
            if (temporaryTaskId < 0) {
                temporaryTaskId = -temporaryTaskId;
            }

            Intent editIntent = new Intent(getApplicationContext(), MainActivity.class);
            editIntent.putExtra("TaskEditID", temporaryTaskId);
            editIntent.putExtra("StopWatchOpen", 0);
            editIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Uses the positive id as request code, distinct from the -id of the alarm broadcast;
            // FLAG_UPDATE_CURRENT refreshes its extras.
            PendingIntent alarmInfoIntent = PendingIntent.getActivity(getApplicationContext(), temporaryTaskId, editIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(timeMillis, alarmInfoIntent);
            alarmManager.setAlarmClock(alarmClockInfo, pIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeMillis, pIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeMillis, pIntent);
        }
    }

    /**
     * Runs on the UI thread once the worker has finished, and reads backupResult.
     */
    private void showBackupResult(int mode) {
        String message;

        // After a restore, the alarms cancelled in startBackupOrRestore are registered again from
        // the rows now in the database. This database work runs on the UI thread.
        if (mode == 0) {
            rescheduleAlarms();
        }

        try {
            if (!isFinishing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ignored) {
        }

        // Only a successful backup updates the displayed and stored last-backup time.
        if (backupResult == 0) {
            if (mode == 1) {
                message = backupLabel;
                Calendar calendar = Calendar.getInstance();
                long timestamp = calendar.getTimeInMillis();
                showLastBackupTime(calendar.getTime());
                PreferenceStore.putLong2(getApplicationContext(), "LastBackupTimeMillis", timestamp);
            } else {
                message = restoreLabel;
            }
        } else if (backupResult == 1) {
            message = "Error 1! " + "Can't create Backup file!";
        } else if (backupResult == 2) {
            message = "Error 2! " + "Can't access Backup folder!";
        } else if (backupResult == 3) {
            message = "Error 3! " + "No backup found!";
        } else {
            message = "Unknow Error " + backupResult + "! Can't create Backup file!";
        }

        Snackbar.make(titleText, message, Snackbar.LENGTH_SHORT).show();
    }

    private void showLastBackupTime(Date dateTime) {
        // The day, time and year patterns use Locale.US, while the am/pm marker, weekday and month
        // names follow the default locale. The result is weekday, date, year, then ", HH:mm" or ",
        // h:mm" plus the marker.
        SimpleDateFormat timeFormat12 = new SimpleDateFormat(", h:mm", Locale.US);
        SimpleDateFormat timeFormat24 = new SimpleDateFormat(", HH:mm", Locale.US);
        SimpleDateFormat amPm = new SimpleDateFormat(" aaa");
        SimpleDateFormat dayOfWeek = new SimpleDateFormat("EEE, ");
        SimpleDateFormat year = new SimpleDateFormat(" yyyy", Locale.US);
        String timeStr;
        String lastTextToDisplay;
        String dateStr;

        if (timeFormat24h) {
            timeStr = timeFormat24.format(dateTime);
        } else {
            timeStr = timeFormat12.format(dateTime) + amPm.format(dateTime);
        }

        dateStr = dayOfWeek.format(dateTime) + formatDate(dateTime) + year.format(dateTime);
        // Removes periods from the date part, such as those ending abbreviated names in some
        // locales.
        dateStr = dateStr.replace(".", "");
        lastTextToDisplay = dateStr + timeStr;
        lastBackupTimeText.setText(lastTextToDisplay);
        lastBackupTimeText.setSelected(true);
    }

    private String formatDate(Date date) {
        boolean simpleLanguage;
        SimpleDateFormat dateDay = new SimpleDateFormat("d", Locale.US);
        SimpleDateFormat dateMonth = new SimpleDateFormat("MMM");
        String dateStr;
        checkEnglishLocale();
        simpleLanguage = englishLocale;
        // Day before month by default; the day number uses Locale.US and the month abbreviation
        // uses the default locale.
        dateStr = dateDay.format(date) + " " + dateMonth.format(date);

        // US English puts the month before the day
        if (simpleLanguage) {
            dateStr = dateMonth.format(date) + " " + dateDay.format(date);
        }

        return dateStr;
    }

    private void checkEnglishLocale() {
        if (firstLanguageCheck) {
            // The device locale is consulted only when PrefLanguage is 0. Otherwise, or if the
            // lookup throws, englishLocale stays false.
            if (PreferenceStore.getInt2(getApplicationContext(), "PrefLanguage", 0) == 0) {
                try {
                    englishLocale = ThemeUtils.getLocaleName().startsWith("en_US");
                } catch (Throwable ignored) {
                }
            }
        }

        // Cleared after the first call whatever branch ran, so the result is cached for the
        // activity's lifetime.
        firstLanguageCheck = false;
    }

    private void startDriveSignIn() {
        // Without Play services nothing happens and the caller gets no feedback.
        if (isPlayServicesAvailable(this)) {
            signInClient = buildSignInClient();
            startActivityForResult(signInClient.getSignInIntent(), 496);
        }
    }

    /**
     * Called from backupFile when Drive is selected but no client exists. Request code 426 makes
     * onActivityResult build the client and run a backup right after sign-in; the DRIVE_FILE scope
     * limits access to files this app creates or opens.
     */
    private void requestDriveSignIn() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new com.google.android.gms.common.api.Scope(DriveScopes.DRIVE_FILE))
                .build();

        GoogleSignInClient googleClient = GoogleSignIn.getClient(this, gso);
        startActivityForResult(googleClient.getSignInIntent(), 426);
    }

    private boolean isPlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    private void initDriveService(boolean uploadAfterSignIn, GoogleSignInAccount account) {
        // Runs in the Task success listener. The location is forced to 0 and saved, and with
        // uploadAfterSignIn a backup runs directly; its result code is not shown to the user.
        driveService = DriveBackupHelper.buildDriveService(this, account.getAccount());
        backupLocationPos = 0;
        PreferenceStore.putInt2(getApplicationContext(), "BackupLocationPostion", backupLocationPos);
        backupLocationText.setText(backupLocations[backupLocationPos]);
        backupLocationText.setSelected(true);
        if (uploadAfterSignIn) {
            DriveBackupHelper.backupDatabase(getApplicationContext(), selectedStoragePath, backupLocationPos, driveService);
        }
    }

    private GoogleSignInClient buildSignInClient() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new com.google.android.gms.common.api.Scope(DriveScopes.DRIVE_FILE))
                .requestEmail()
                .build();

        return GoogleSignIn.getClient(this, gso);
    }

    private void handleSignInIntent(Intent result, boolean uploadAfterSignIn) {
        // Uses the Task API: the success listener receives the account, and the failure listener
        // shows a snackbar.
        Task<GoogleSignInAccount> getAccountTask = GoogleSignIn.getSignedInAccountFromIntent(result);
        getAccountTask
                .addOnSuccessListener(signInAccount -> initDriveService(uploadAfterSignIn, signInAccount))
                .addOnFailureListener(exception -> onSignInFailed(exception));
    }

    private void onSignInFailed(Exception e) {
        Snackbar.make(titleText, "Error! Unable to sign in.", Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Runs on a worker thread started by onActivityResult. Name and email start empty, so a failed
     * sign-in ends with the login label.
     */
    private void handleDriveSignInResult(Intent data) {
        GoogleSignInAccount signInAccount;
        driveName = "";
        driveEmail = "";
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        Objects.requireNonNull(result);
        if (result.isSuccess()) {
            signInAccount = result.getSignInAccount();
            if (signInAccount != null) {
                driveService = DriveBackupHelper.buildDriveService(this, signInAccount.getAccount());
                driveName = signInAccount.getDisplayName();
                driveEmail = signInAccount.getEmail();
                backupLocationPos = 0;
                PreferenceStore.putInt2(getApplicationContext(), "BackupLocationPostion", backupLocationPos);
            }

            if (driveName == null) {
                driveName = "";
            }

            if (driveEmail == null) {
                driveEmail = "";
            }
        }

        // View updates are posted to the UI thread; the snackbar shows driveSignMessage whether or
        // not sign-in succeeded.
        runOnUiThread(() -> updateDriveUi());
    }

    private void updateDriveUi() {
        backupLocationText.setText(backupLocations[backupLocationPos]);
        backupLocationText.setSelected(true);
        accountNameText.setText(driveName);
        accountEmailText.setText(driveEmail);

        // A non-empty display name counts as signed in and switches the button to the logout
        // label.
        if (driveName != null && driveName.length() > 0) {
            accountSelector.setText(logoutLabel);
        } else {
            accountSelector.setText(loginLabel);
        }

        Snackbar.make(titleText, driveSignMessage, Snackbar.LENGTH_SHORT).show();
    }

    private boolean isSdCardMounted() {
        // Checks the primary external storage state; startBackupOrRestore reports "SD card not
        // mounted" when it is not mounted.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 426 comes from requestDriveSignIn and backs up after sign-in. 496 comes from
        // startDriveSignIn and onAccountClick and only updates the account views. Cancelled or
        // empty results are ignored.
        if (requestCode == 426) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                handleSignInIntent(data, true);
            }
        } else if (requestCode == 496) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Runnable task = () -> handleDriveSignInResult(data);
                new Thread(task).start();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        int backgroundId;
        TypedArray backgrounds;
        boolean fullScreenEnabled = PreferenceStore.getBoolean2(getApplicationContext(), "FullScreenState", false);
        // Full-screen mode sets a light status bar before the layout exists and hides the system
        // bars once it is set.
        if (fullScreenEnabled) {
            ThemeUtils.setLightStatusBar(getWindow(), true);
        }

        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.enter_anim, R.anim.leave_anim);
        backgroundId = PreferenceStore.getInt2(getApplicationContext(), "BackGround", 13);
        // The style is applied to the theme before setContentView so that the inflated views pick
        // it up.
        applyTheme(backgroundId);
        LocaleContextWrapper.updateLocaleConfig(BackupActivity.this);
        setContentView(R.layout.backup_layout);

        if (fullScreenEnabled) {
            ThemeUtils.hideSystemBars(getWindow());
        }

        RelativeLayout mainLayout = findViewById(R.id.BackupMainLayout);
        backgrounds = getResources().obtainTypedArray(R.array.BackgroundColor);
        // The last background entry means "use the system wallpaper"
        if (backgroundId == backgrounds.length() - 1) {
            backgrounds.recycle();
            try {
                wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
                // The drawable becomes the layout background, and the manager's cached copy is
                // released just below; the layout keeps its own reference.
                wallpaperDrawable = wallpaperManager.getDrawable();
                mainLayout.setBackground(wallpaperDrawable);
            } catch (Throwable ignored) {
            }
        } else {
            int layoutBgId = backgrounds.getResourceId(backgroundId, R.drawable.background_1);
            backgrounds.recycle();
            mainLayout.setBackgroundResource(layoutBgId);
        }

        // Runs for both branches; after a plain background, wallpaperManager is still null.
        try {
            if (wallpaperManager != null) {
                wallpaperManager.forgetLoadedWallpaper();
            }

            wallpaperManager = null;
        } catch (Exception ignored) {
        }

        wallpaperDrawable = null;
        bannerContainer = findViewById(R.id.BannerAds);
        soundMuted = PreferenceStore.getBoolean2(getApplicationContext(), "SoundMute", false);
        // Ads load only when SoundMute is false; otherwise the banner area is hidden.
        if (!soundMuted) {
            try {
                MobileAds.initialize(getApplicationContext(), initializationStatus -> {
                });
                boolean muted;
                try {
                    AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                    // A silent or vibrate ringer, or on M and later any interruption filter other
                    // than ALL, mutes ad audio.
                    muted = (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
                            || (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);
                } catch (Exception ignored) {
                    muted = false;
                }

                try {
                    if (!muted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        muted = notificationManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL;
                    }
                } catch (Exception ignored) {
                }

                // Ad volume depends on the time of day
                if (!muted) {
                    Calendar calendar2 = Calendar.getInstance();
                    int currentHour = calendar2.get(Calendar.HOUR_OF_DAY);
                    // Muted before 07:00 and from 22:00, 25 percent from 07:00 to 08:59, and 50
                    // percent from 09:00 to 21:59. Example: hour 8 gives 0.25.
                    if (currentHour < 7) {
                        MobileAds.setAppMuted(true);
                    } else if (currentHour < 9) {
                        MobileAds.setAppVolume(0.25f);
                    } else if (currentHour >= 22) {
                        MobileAds.setAppMuted(true);
                    } else {
                        MobileAds.setAppVolume(0.5f);
                    }
                } else {
                    MobileAds.setAppMuted(true);
                }
            } catch (Throwable ignored) {
            }

            // The banner is requested even when the MobileAds setup above threw, since that
            // exception is caught.
            loadAmazonBanner(bannerContainer, getApplicationContext());
        } else {
            try {
                bannerContainer.setVisibility(View.GONE);
            } catch (Exception ignored) {
            }
        }

        // Without Play services the location is forced to 1 before BackupLocationPostion is read
        // below, and the Drive rows are hidden.
        if (!isPlayServicesAvailable(getApplicationContext())) {
            PreferenceStore.putInt2(getApplicationContext(), "BackupLocationPostion", 1);
            TextView backupLocationSelect = findViewById(R.id.BackupLocationSel);
            TextView backupLocationLabel = findViewById(R.id.DriveAccount);
            LinearLayout accountLayout = findViewById(R.id.DriveAccountLay);
            LinearLayout wifiLayout = findViewById(R.id.OnlyWifiLay);
            wifiLayout.setVisibility(View.GONE);
            backupLocationSelect.setVisibility(View.GONE);
            backupLocationLabel.setVisibility(View.GONE);
            accountLayout.setVisibility(View.GONE);
        }

        timeFormat24h = PreferenceStore.getBoolean2(getApplicationContext(), "TimeFormat", true);
        closeLabel = getString(R.string.Close);
        driveSignMessage = getString(R.string.DriveSignMsg);
        String successLabel = getString(R.string.Successful);
        backupLabel = getString(R.string.Backup);
        restoreLabel = getString(R.string.Restore);
        loginLabel = getString(R.string.Login);
        logoutLabel = getString(R.string.Logout);
        backupLabel += " " + successLabel;
        restoreLabel += " " + successLabel;

        String driveLabel = getString(R.string.DriveAccount);
        String storageLabel = getString(R.string.SelectedStorage);
        String driveAndStorage = driveLabel + " + " + storageLabel;

        autoBackupEnabled = PreferenceStore.getBoolean2(getApplicationContext(), "AutoBackupCheckState", false);
        onlyWifi = PreferenceStore.getBoolean2(getApplicationContext(), "OnlyWifiCheckState", false);
        backupLocationPos = PreferenceStore.getInt2(getApplicationContext(), "BackupLocationPostion", 1);
        storagePathPos = PreferenceStore.getInt2(getApplicationContext(), "StoragePathPosition", 0);
        // Index 0 is Drive plus local storage and index 1 is local storage only, matching
        // backupLocationPos.
        backupLocations = new String[]{driveAndStorage, storageLabel};
        ArrayList<String> storageList = listStoragePaths();
        // With no storage directory the screen closes at once; the return skips all view setup,
        // and onBackPressed may still start the interstitial check.
        if (storageList.size() == 0) {
            String errorLabel = getString(R.string.SelectedStorage);
            errorLabel += " " + getString(R.string.Disabled) + "!";
            Toast.makeText(getApplicationContext(), errorLabel, Toast.LENGTH_LONG).show();
            onBackPressed();
            return;
        }

        // A saved index above 0 is reset to 0 when only one directory exists.
        if (storageList.size() == 1 && storagePathPos > 0) {
            storagePathPos = 0;
            PreferenceStore.putInt2(getApplicationContext(), "StoragePathPosition", storagePathPos);
        }

        storagePaths = new String[storageList.size()];
        storagePaths = storageList.toArray(storagePaths);
        selectedStoragePath = storagePaths[storagePathPos];

        titleText = findViewById(R.id.BackupRestoreTitle);
        TextView backupLocationLabel = findViewById(R.id.BackupLocation);
        TextView storagePathLabel = findViewById(R.id.SelectedStorage);
        TextView accountLabel = findViewById(R.id.DriveAccount);
        TextView backupTitle = findViewById(R.id.BackupTitle);
        TextView backupSubTitle = findViewById(R.id.BackupSettings);
        accountSelector = findViewById(R.id.AccountSel);
        TextView backupLocationSelect = findViewById(R.id.BackupLocationSel);
        TextView backupButton = findViewById(R.id.BackupSel);
        TextView restoreButton = findViewById(R.id.RestoreSel);
        TextView storagePathSelect = findViewById(R.id.StoragePathSel);
        TextView alarmsButton = findViewById(R.id.AlarmsActivationSel);
        backupLocationText = findViewById(R.id.BackupLocationTxt);
        TextView autoBackupLabel = findViewById(R.id.AutoBackupTxt);
        onlyWifiText = findViewById(R.id.OnlyWifiTxt);
        storagePathText = findViewById(R.id.StoragePathTxt);
        TextView lastBackupLabel = findViewById(R.id.LastBackupTxt);
        lastBackupTimeText = findViewById(R.id.LastBackupTime);
        TextView systemAlarmsLabel = findViewById(R.id.SystemAlarmsTxt);
        accountNameText = findViewById(R.id.AccountName);
        accountEmailText = findViewById(R.id.AccountEmail);
        SwitchCompat autoBackupSwitch = findViewById(R.id.AutoBackupCheck);
        onlyWifiSwitch = findViewById(R.id.OnlyWifiCheck);

        boolean hasButtonBackground = PreferenceStore.getBoolean2(getApplicationContext(), "ButtonsBackgroundCheck", false);
        // Optional custom button backgrounds come from ButtonsBgd at the ButtonsBg index, with
        // buttons_click as the fallback.
        if (hasButtonBackground) {
            TypedArray buttonBgs = getResources().obtainTypedArray(R.array.ButtonsBgd);
            int buttonBgId = PreferenceStore.getInt2(getApplicationContext(), "ButtonsBg", 2);
            int buttonBg = buttonBgs.getResourceId(buttonBgId, R.drawable.buttons_click);
            buttonBgs.recycle();
            backupButton.setBackgroundResource(buttonBg);
            restoreButton.setBackgroundResource(buttonBg);
            accountSelector.setBackgroundResource(buttonBg);
            storagePathSelect.setBackgroundResource(buttonBg);
            backupLocationSelect.setBackgroundResource(buttonBg);
            alarmsButton.setBackgroundResource(buttonBg);
        }

        // Colors come from the TextColors array at indexes stored in preferences, with
        // TitlesColors used for entries that hold no resource.
        TypedArray textColors = getResources().obtainTypedArray(R.array.TextColors);
        int textColorCase = PreferenceStore.getInt2(getApplicationContext(), "TextColor", 0);
        int titlesColorCase = PreferenceStore.getInt2(getApplicationContext(), "TitlesColor", 20);
        int buttonTextColorPreference = PreferenceStore.getInt2(getApplicationContext(), "BtnTextColor", 0);
        int buttonTextColorId = textColors.getResourceId(buttonTextColorPreference, R.color.TitlesColors);
        int textColorId = textColors.getResourceId(textColorCase, R.color.TitlesColors);
        int titlesColorId = textColors.getResourceId(titlesColorCase, R.color.TitlesColors);
        textColors.recycle();
        buttonTextColor = ContextCompat.getColor(getApplicationContext(), buttonTextColorId);
        textColor = ContextCompat.getColor(getApplicationContext(), textColorId);
        int titlesColor = ContextCompat.getColor(getApplicationContext(), titlesColorId);

        int titlesFont = PreferenceStore.getInt2(getApplicationContext(), "TitlesFont", 1);
        int textFont = PreferenceStore.getInt2(getApplicationContext(), "TextFont", 1);
        String[] fontNames = getResources().getStringArray(R.array.TextFontArray);
        Typeface titlesTypeface = ThemeUtils.loadFont(titlesFont, getApplicationContext(), fontNames);
        Typeface textTypeface = ThemeUtils.loadFont(textFont, getApplicationContext(), fontNames);

        int textSizeIndex = PreferenceStore.getInt2(getApplicationContext(), "TextSize", 3);
        int titlesSizeIndex = PreferenceStore.getInt2(getApplicationContext(), "TitlesSize", 6);
        TypedArray textSizes = getResources().obtainTypedArray(R.array.TextSizes);
        int textSizeId = textSizes.getResourceId(textSizeIndex, R.dimen.text_size5);
        float textSizePx = getResources().getDimension(textSizeId);
        int titleSizeId = textSizes.getResourceId(titlesSizeIndex, R.dimen.text_size6);
        float titleSizePx = getResources().getDimension(titleSizeId);
        textSizes.recycle();

        ImageView headerIcon = findViewById(R.id.img);
        headerIcon.setColorFilter(titlesColor);
        titleText.setTextColor(titlesColor);
        backupLocationLabel.setTextColor(titlesColor);
        storagePathLabel.setTextColor(titlesColor);
        accountLabel.setTextColor(titlesColor);
        backupTitle.setTextColor(titlesColor);
        backupSubTitle.setTextColor(titlesColor);
        backupLocationText.setTextColor(textColor);
        autoBackupLabel.setTextColor(textColor);
        onlyWifiText.setTextColor(textColor);
        storagePathText.setTextColor(textColor);
        lastBackupLabel.setTextColor(textColor);
        lastBackupTimeText.setTextColor(textColor);
        systemAlarmsLabel.setTextColor(textColor);
        accountNameText.setTextColor(textColor);
        accountEmailText.setTextColor(textColor);
        backupButton.setTextColor(buttonTextColor);
        restoreButton.setTextColor(buttonTextColor);
        accountSelector.setTextColor(buttonTextColor);
        storagePathSelect.setTextColor(buttonTextColor);
        backupLocationSelect.setTextColor(buttonTextColor);
        alarmsButton.setTextColor(buttonTextColor);
        titleText.setTypeface(titlesTypeface);
        backupLocationLabel.setTypeface(titlesTypeface);
        storagePathLabel.setTypeface(titlesTypeface);
        accountLabel.setTypeface(titlesTypeface);
        backupTitle.setTypeface(titlesTypeface);
        backupSubTitle.setTypeface(titlesTypeface);
        backupLocationText.setTypeface(textTypeface);
        autoBackupLabel.setTypeface(textTypeface);
        onlyWifiText.setTypeface(textTypeface);
        storagePathText.setTypeface(textTypeface);
        lastBackupLabel.setTypeface(textTypeface);
        lastBackupTimeText.setTypeface(textTypeface);
        systemAlarmsLabel.setTypeface(textTypeface);
        accountNameText.setTypeface(textTypeface);
        accountEmailText.setTypeface(textTypeface);
        backupButton.setTypeface(textTypeface);
        restoreButton.setTypeface(textTypeface);
        accountSelector.setTypeface(textTypeface);
        storagePathSelect.setTypeface(textTypeface);
        backupLocationSelect.setTypeface(textTypeface);
        alarmsButton.setTypeface(textTypeface);
        backupLocationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        autoBackupLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        onlyWifiText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        // The path text is drawn at 92 percent of the body text size.
        storagePathText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.92f * textSizePx);
        lastBackupLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        systemAlarmsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        lastBackupTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        accountNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        accountEmailText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        backupButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        restoreButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        accountSelector.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        storagePathSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        backupLocationSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        alarmsButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        backupLocationLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSizePx);
        storagePathLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSizePx);
        accountLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSizePx);
        backupTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSizePx);
        backupSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSizePx);

        // Title size indexes of 10 and above leave the title at its layout size.
        if (titlesSizeIndex < 10) {
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSizePx);
        }

        // Text color choices 1 and 3 add a TitlesColors shadow behind the title.
        if (textColorCase == 1 || textColorCase == 3) {
            int titleColor = ContextCompat.getColor(getApplicationContext(), R.color.TitlesColors);
            titleText.setShadowLayer(2.0F, titleColor, 0.0F, 0);
        }

        accountSelector.setOnClickListener(v -> onAccountClick(v));
        alarmsButton.setOnClickListener(v -> onAlarmsClick(v));
        ImageView btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> onBackClick(v));
        backupLocationSelect.setOnClickListener(v -> showBackupLocationDialog(v));
        // Listeners are attached before the saved states are applied below, so restoring a checked
        // switch runs its handler.
        autoBackupSwitch.setOnCheckedChangeListener((v, isChecked) -> onAutoBackupToggled(v, isChecked));
        onlyWifiSwitch.setOnCheckedChangeListener((v, isChecked) -> onOnlyWifiToggled(v, isChecked));
        backupButton.setOnClickListener(v -> onBackupClick(v));
        restoreButton.setOnClickListener(v -> onRestoreClick(v));
        storagePathSelect.setOnClickListener(v -> showStoragePathDialog(v));
        storagePathText.setOnLongClickListener(v -> onStoragePathLongClick(v));
        storagePathText.setText(selectedStoragePath);

        // StoragePathStr is written only when it is still empty, so an earlier choice is not
        // overwritten by the index-derived path.
        String savedStoragePath = PreferenceStore.getString2(getApplicationContext(), "StoragePathStr", "");
        if (savedStoragePath.length() == 0) {
            PreferenceStore.putString2(getApplicationContext(), "StoragePathStr", selectedStoragePath);
        }

        storagePathText.setSelected(true);
        // A saved enabled state runs onAutoBackupToggled here, which checks storage permission and
        // may show the request.
        autoBackupSwitch.setChecked(autoBackupEnabled);
        onlyWifiSwitch.setChecked(onlyWifi);
        backupLocationText.setText(backupLocations[backupLocationPos]);
        backupLocationText.setSelected(true);

        // With Drive selected, sign-in is started each time the screen opens to obtain a Drive
        // client.
        if (backupLocationPos == 0) {
            startDriveSignIn();
        } else {
            setDriveControlsEnabled(false);
        }

        // 0 means no backup time has been recorded, so the field stays as laid out.
        long timestamp = PreferenceStore.getLong2(getApplicationContext(), "LastBackupTimeMillis", 0L);
        if (timestamp > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestamp);
            showLastBackupTime(calendar.getTime());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Keeps the AdMob banner's lifecycle in step with the activity; it is null when the
            // Amazon banner is in use.
            if (adMobView != null) {
                adMobView.resume();
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (adMobView != null) {
                adMobView.pause();
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onDestroy() {
        try {
            if (adMobView != null) {
                adMobView.destroy();
            }
        } catch (Exception ignored) {
        }

        // Ad views, wallpaper references and the Drive client are released before the superclass
        // call.
        destroyAmazonAd();
        try {
            if (wallpaperManager != null) {
                wallpaperManager.forgetLoadedWallpaper();
            }

            wallpaperManager = null;
        } catch (Exception ignored) {
        }

        wallpaperDrawable = null;
        driveService = null;
        super.onDestroy();
    }

    private void destroyAmazonAd() {
        try {
            // Also nulled so that a later call, such as from the failure listener, does nothing.
            if (amazonAdLayout != null) {
                amazonAdLayout.destroy();
                amazonAdLayout = null;
            }
        } catch (Throwable ignored) {
        }
    }

    // Amazon banner first, AdMob as fallback
    private void loadAmazonBanner(LinearLayout container, Context context) {
        amazonAdLayout = new AdLayout(context, com.amazon.device.ads.AdSize.SIZE_320x50);
        // On an Amazon load failure the AdMob banner replaces it and the Amazon layout is
        // destroyed; this anonymous listener refers to the activity.
        amazonAdLayout.setListener(new DefaultAdListener() {
            @Override
            public void onAdFailedToLoad(Ad ad, AdError adError) {
                loadAdMobBanner(getApplicationContext());
                destroyAmazonAd();
            }
        });

        try {
            AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");
            container.removeAllViews();
            container.addView(amazonAdLayout);
            AdTargetingOptions options = new AdTargetingOptions();
            amazonAdLayout.loadAd(options);
        } catch (Throwable ignored) {
            // Any setup exception also switches to AdMob.
            loadAdMobBanner(context);
        }
    }

    private void loadAdMobBanner(Context context) {
        try {
            adMobView = new AdView(context);
            adMobView.setAdUnitId("YOUR_ADMOB_BANNER_UNIT_ID");
            adMobView.setAdSize(AdSize.BANNER);
            bannerContainer.removeAllViews();
            bannerContainer.addView(adMobView);
            AdRequest request = new AdRequest.Builder().build();
            // If AdMob also fails, the banner container is emptied and hidden.
            adMobView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    hideLayout(bannerContainer);
                }
            });
            adMobView.loadAd(request);
        } catch (Throwable ignored) {
            hideLayout(bannerContainer);
        }
    }

    private void hideLayout(LinearLayout container) {
        try {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        } catch (Exception ignored) {
        }
    }

    private void applyTheme(int themeCase) {
        // 13 is the default BackGround value and keeps the current theme; other values apply the
        // style ThemeUtils returns for themeCase + 1.
        if (themeCase != 13) {
            try {
                int themeId = ThemeUtils.getItemBackgroundStyle(themeCase + 1);
                getTheme().applyStyle(themeId, true);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Read again from preferences rather than using the value from onCreate.
        soundMuted = PreferenceStore.getBoolean2(getApplicationContext(), "SoundMute", false);
        if (!soundMuted) {
            maybeShowInterstitial(getApplicationContext());
        }

        try {
            // If the superclass throws, finish closes the screen; the exit animation is set either
            // way.
            super.onBackPressed();
        } catch (Exception e) {
            finish();
        }

        overridePendingTransition(R.anim.enter_anim2, R.anim.leave_anim2);
    }

    // Shows an interstitial at most once per hour
    private void maybeShowInterstitial(Context context) {
        long nowTime;
        long lastTime;
        long diff;
        Calendar calendar = Calendar.getInstance();
        nowTime = calendar.getTimeInMillis();
        lastTime = PreferenceStore.getLong2(context, "LastAdTimeMillis", 0L);
        diff = nowTime - lastTime;
        // Taking the absolute difference means a clock moved back by more than an hour also allows
        // an ad.
        if (diff < 0) {
            diff = -diff;
        }

        // Example: an ad 30 minutes ago gives 1,800,000 ms, below 3,600,000, so nothing loads; 61
        // minutes ago passes the check.
        if (diff > 60 * 60 * 1000L) {
            showInterstitial(context, nowTime);
        }
    }

    private void showInterstitial(Context context, long sessionTimeMillis) {
        final InterstitialAd interstitialAd;
        try {
            // The ad is shown from the listener once it loads, and the timestamp is saved only
            // then, so a failed load does not block the next attempt.
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setListener(new InterstitialAdListener(interstitialAd, context, sessionTimeMillis));
            AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");
            interstitialAd.loadAd();
        } catch (Exception ignored) {
        }
    }

    /**
     * Static, so it holds no reference to the activity, only the ad, the given context and the
     * time to record.
     */
    private static class InterstitialAdListener extends DefaultAdListener {
        private final InterstitialAd interstitialAd;
        private final Context context;
        private final long sessionTimeMillis;

        InterstitialAdListener(InterstitialAd ad, Context ctx, long sessionTime) {
            this.interstitialAd = ad;
            this.context = ctx;
            this.sessionTimeMillis = sessionTime;
        }

        @Override
        public void onAdLoaded(Ad ad, AdProperties adProperties) {
            // Shows as soon as loading finishes and records sessionTimeMillis, the time of the
            // back press that requested the ad.
            interstitialAd.showAd();
            PreferenceStore.putLong2(context, "LastAdTimeMillis", sessionTimeMillis);
        }
    }
}
