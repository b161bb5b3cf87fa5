/*
 * Runs Robolectric tests of the backup screen and DriveBackupHelper against a LocalDriveServer
 * that stores files in a temporary folder. The tests check the screen's jobs (storage backup,
 * restore, alarm activation, stored switches, Drive sign-in and upload) and the helper's integer
 * result codes. setUp mounts external storage, grants write permission, points the "DriveRootUrl"
 * preference at the local server and fakes an active Wi-Fi network; tearDown stops the server.
 * Most tests click a view and then poll with waitFor until a snackbar text or a file in the Drive
 * folder appears. Tasks go straight into the database through addTask and are read back through
 * titles, taskAlarms and driveFiles.
 */
package com.evribex.tasksfreemillenium;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import localdrive.LocalDriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Backup and restore: BackupActivity, DriveBackupHelper and the local Drive replacement. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * The Robolectric application, fetched again in every setUp.
     */
    private Application app;
    private LocalDriveServer drive;
    /**
     * Backing folder of the server. Each stored file sits here under its id, next to an id.json
     * file that holds its metadata, as driveFiles and the Drive tests read them.
     */
    private File driveFolder;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A row added by an earlier test class without the list open must not be shown here.
        AppSettings.AlarmStateHolder.colorBackground = 0;
        AppSettings.AlarmStateHolder.anchorIndex = -1;
        // Backups are written under getExternalFilesDir, so external storage is reported as
        // mounted before any screen is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Granted up front so every screen starts with storage write access already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferenceStore.putBoolean2(app, "SoundMute", false);
        driveFolder = Files.createTempDirectory("drive").toFile();
        // The server is created fresh for each test, so Drive contents never carry over between
        // tests.
        drive = new LocalDriveServer(driveFolder, 0);
        // The Drive tests depend on the app using this stored URL; otherwise their uploads would
        // not land in driveFolder.
        PreferenceStore.putString2(app, "DriveRootUrl", drive.rootUrl());
        // The active network is given a Wi-Fi transport, so any check for Wi-Fi (such as the one
        // the OnlyWifiCheck switch implies) sees Wi-Fi.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
    }

    @After
    public void tearDown() {
        // Stops the server started in setUp so it does not outlive its test.
        drive.stop();
    }

    // ---- jobs of the screen ----

    @Test
    public void backupToStorageWritesCopyStoresTimeAndShowsSuccess() throws Exception {
        // Type 1, due two days from now, not struck out.
        addTask("Dentist", 1, inDays(2), 0);
        BackupActivity activity = start();
        // No backup location is stored, so this click exercises the storage path that the copy
        // check below expects.
        activity.findViewById(R.id.BackupSel).performClick();
        waitFor(() -> "Backup Successful".equals(snackbar(activity)));

        // The copy is named milleniumappsbackup.db inside an EvriBexBackup subfolder, while the
        // live database is milleniumalarm.db.
        File copy = new File(app.getExternalFilesDir(null), "EvriBexBackup/milleniumappsbackup.db");
        // The backup must equal the live database byte for byte.
        assertArrayEquals(Files.readAllBytes(dbFile().toPath()), Files.readAllBytes(copy.toPath()));
        // A value of 0 (the default) would mean no backup time was ever stored.
        assertTrue(PreferenceStore.getLong2(app, "LastBackupTimeMillis", 0L) > 0);
        assertTrue(text(activity, R.id.LastBackupTime).length() > 0);
    }

    @Test
    public void backupWithoutUsableFolderShowsError() throws Exception {
        // A plain file where the backup folder should be.
        assertTrue(new File(app.getExternalFilesDir(null), "EvriBexBackup").createNewFile());
        // The plain file created above blocks the backup folder, so the backup cannot be written
        // there.
        BackupActivity activity = start();
        activity.findViewById(R.id.BackupSel).performClick();
        waitFor(() -> snackbar(activity) != null);
        // The screen reports this failure as "Error 1".
        assertEquals("Error 1! Can't create Backup file!", snackbar(activity));
        // A failed backup must leave the last backup time unset.
        assertEquals(0L, PreferenceStore.getLong2(app, "LastBackupTimeMillis", 0L));
    }

    @Test
    public void driveBackupBeforeSignInIsNotReportedAsMade() throws Exception {
        // Location 0 is Drive; with no account picked yet, the backup has nowhere to go.
        PreferenceStore.putInt2(app, "BackupLocationPostion", 0);
        BackupActivity activity = start();
        activity.findViewById(R.id.BackupSel).performClick();
        waitFor(() -> snackbar(activity) != null);
        // The screen shows this exact message for a Drive backup without sign-in, and stores no
        // time.
        assertEquals("Unknow Error 9! Can't create Backup file!", snackbar(activity));
        assertEquals(0L, PreferenceStore.getLong2(app, "LastBackupTimeMillis", 0L));
    }

    @Test
    public void restoreCopiesBackupBackCancelsOldAlarmsAndSchedulesAgain() throws Exception {
        addTask("Dentist", 1, inDays(1), 0);
        // Result 0 is success; the storage backup now holds only Dentist.
        assertEquals(0, DriveBackupHelper.backupDatabase(app, app.getExternalFilesDir(null).getAbsolutePath(), 1, null));
        // Gym exists only in the live database, so the restore must drop it.
        addTask("Gym", 0, inDays(1), 0);
        BackupActivity activity = start();
        activity.findViewById(R.id.AlarmsActivationSel).performClick();
        waitFor(() -> "Tasks activated".equals(snackbar(activity)));
        // Both future, unstruck tasks now have an alarm.
        assertEquals(2, taskAlarms(activity).size());

        activity.findViewById(R.id.RestoreSel).performClick();
        waitFor(() -> "Restore Successful".equals(snackbar(activity)));

        // The database again holds only the backed-up task.
        assertEquals(List.of("Dentist"), titles());
        // Gym's alarm is gone, and Dentist (type 1) is scheduled again with the alarm receiver.
        assertEquals(List.of(TasksAlarmsReceiver.class.getName()), taskAlarms(activity));
        assertEquals(1, MainActivity.AppState.backupRequested);
        assertEquals(0, AppSettings.AlarmStateHolder.restoredIndex);

        // The main screen is opened after the restore to show that the restored list is what the
        // user sees.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        View root = main.getWindow().getDecorView();
        // Tasks are grouped under day headings; both tasks are due tomorrow, so they fall under
        // "Tomorrow".
        waitFor(() -> texts(root).contains("Tomorrow"));
        // Both tasks are due tomorrow: open that group.
        View header = findText(root, "Tomorrow");
        while (!header.hasOnClickListeners()) header = (View) header.getParent();
        // The loop above climbed from the heading text to its first clickable ancestor; the click
        // opens the group.
        header.performClick();
        waitFor(() -> texts(root).contains("Dentist"));
        // Gym was only in the replaced database, so it must not appear.
        assertFalse(texts(root).contains("Gym"));
    }

    @Test
    public void restoreWithoutBackupFolderShowsError3AndChangesNothing() throws Exception {
        addTask("Dentist", 1, inDays(2), 0);
        BackupActivity activity = start();
        // No EvriBexBackup folder exists under the external files folder, so there is nothing to
        // restore.
        activity.findViewById(R.id.RestoreSel).performClick();
        waitFor(() -> snackbar(activity) != null);
        assertEquals("Error 3! No backup found!", snackbar(activity));
        assertEquals(List.of("Dentist"), titles());
        // An alarm for Dentist is expected even though activation was never clicked, and the
        // failed restore must leave it in place.
        assertEquals(List.of(TasksAlarmsReceiver.class.getName()), taskAlarms(activity));
    }

    @Test
    public void activateAlarmsSchedulesEveryActiveTask() throws Exception {
        // Types: 1 alarm, 0 reminder, 2 note; strike 1 marks a task done; inDays(-1) makes a task
        // already past.
        addTask("Alarm", 1, inDays(1), 0);
        addTask("Reminder", 0, inDays(2), 0);
        addTask("Done", 1, inDays(2), 1);
        addTask("Note", 2, inDays(2), 0);
        addTask("Past", 0, inDays(-1), 0);
        BackupActivity activity = start();
        activity.findViewById(R.id.AlarmsActivationSel).performClick();
        waitFor(() -> "Tasks activated".equals(snackbar(activity)));
        // Only the future, unstruck type 1 and type 0 tasks are scheduled, in task-id order. Type
        // 1 goes to TasksAlarmsReceiver and type 0 to TasksNotificationsReceiver; the done task,
        // the note and the past task get no alarm.
        assertEquals(List.of(TasksAlarmsReceiver.class.getName(), TasksNotificationsReceiver.class.getName()), taskAlarms(activity));
    }

    @Test
    public void switchesAndChosenLocationAreStored() {
        BackupActivity activity = start();
        ((SwitchCompat) activity.findViewById(R.id.AutoBackupCheck)).setChecked(true);
        ((SwitchCompat) activity.findViewById(R.id.OnlyWifiCheck)).setChecked(true);
        // Switch changes are stored at once, with no save step.
        assertTrue(PreferenceStore.getBoolean2(app, "AutoBackupCheckState", false));
        assertTrue(PreferenceStore.getBoolean2(app, "OnlyWifiCheckState", false));

        activity.findViewById(R.id.StoragePathSel).performClick();
        clickDialogRow(0);
        // Row 0 of the storage dialog is the app's external files folder; both its path and its
        // row position are stored.
        assertEquals(app.getExternalFilesDir(null).getAbsolutePath(), PreferenceStore.getString2(app, "StoragePathStr", ""));
        assertEquals(0, PreferenceStore.getInt2(app, "StoragePathPosition", -1));

        activity.findViewById(R.id.BackupLocationSel).performClick();
        clickDialogRow(0);
        // The preference default of 1 is passed so that a stored 0 is told apart from a missing
        // value.
        assertEquals(0, PreferenceStore.getInt2(app, "BackupLocationPostion", 1));
        // Choosing Drive starts the sign-in.
        assertEquals(496, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // After a change of the tasks, the main screen backs up to the chosen path.
        MainActivity.AppState.pendingFlag = 1;
        // With pendingFlag set, opening the main screen is expected to start a backup to the
        // stored path.
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        File copy = new File(PreferenceStore.getString2(app, "StoragePathStr", ""), "EvriBexBackup/milleniumappsbackup.db");
        // The copy is written off the main thread, so the test polls for it.
        waitFor(copy::exists);
    }

    @Test
    public void driveSignInShowsAccountNameAndEmail() {
        BackupActivity activity = startSignedIn();
        // The name shown is the part of the account email before the "@".
        assertEquals("jane.doe", text(activity, R.id.AccountName));
        assertEquals("jane.doe@example.com", text(activity, R.id.AccountEmail));
        // The account button switches to "Logout" once an account is signed in.
        assertEquals("Logout", text(activity, R.id.AccountSel));
    }

    @Test
    public void driveBackupUploadsAndReplacesTheDriveFile() throws Exception {
        addTask("Dentist", 1, inDays(2), 0);
        BackupActivity activity = startSignedIn();
        activity.findViewById(R.id.BackupSel).performClick();
        // The upload runs on a worker thread; exactly one Drive file must appear.
        waitFor(() -> driveFiles().size() == 1);
        String firstId = driveFiles().get(0);
        // The metadata must give the name EvriBexBackup with the SQLite MIME type next to it. The
        // regex also fixes their order in the JSON.
        assertTrue(new String(Files.readAllBytes(new File(driveFolder, firstId + ".json").toPath()))
                .matches(".*\"name\":\"EvriBexBackup\",\"mimeType\":\"application/x-sqlite3\".*"));

        addTask("Gym", 0, inDays(3), 0);
        // The second backup runs after Gym was added, so the new copy differs from the first.
        activity.findViewById(R.id.BackupSel).performClick();
        // A single file with a new id means the earlier Drive copy was replaced, not kept beside
        // the new one.
        waitFor(() -> driveFiles().size() == 1 && !driveFiles().get(0).equals(firstId));
        // The replacing file holds the current database, Gym included.
        assertArrayEquals(Files.readAllBytes(dbFile().toPath()),
                Files.readAllBytes(new File(driveFolder, driveFiles().get(0)).toPath()));
    }

    @Test
    public void autoBackupAfterANewTaskReachesDriveWhenSignedIn() throws Exception {
        BackupActivity backup = startSignedIn();
        ((SwitchCompat) backup.findViewById(R.id.AutoBackupCheck)).setChecked(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup();
        // The main screen is paused while the editor is in front, as it would be on a device, and
        // resumed after the save.
        main.pause();
        // TaskId -1 opens the editor for a new task.
        AddTaskActivity editor = Robolectric.buildActivity(AddTaskActivity.class,
                new Intent(app, AddTaskActivity.class).putExtra("TaskId", -1)).setup().get();
        ((TextView) editor.findViewById(R.id.TaskTitle)).setText("Dentist");
        editor.findViewById(R.id.btnAddTask).performClick();
        // Resuming the main screen after the task change is what should trigger the automatic
        // backup.
        main.resume();

        waitFor(() -> driveFiles().size() == 1);
        File uploaded = new File(driveFolder, driveFiles().get(0));
        // The file can appear before its content is complete, so the test waits until its length
        // matches the database.
        waitFor(() -> uploaded.length() == dbFile().length());
        assertTrue(new String(Files.readAllBytes(new File(driveFolder, driveFiles().get(0) + ".json").toPath()))
                .contains("\"name\":\"EvriBexBackup\""));
        assertArrayEquals(Files.readAllBytes(dbFile().toPath()), Files.readAllBytes(uploaded.toPath()));
    }

    @Test
    public void driveRestoreDownloadsTheBackupAndSchedulesAgain() throws Exception {
        addTask("Dentist", 1, inDays(2), 0);
        BackupActivity activity = startSignedIn();
        activity.findViewById(R.id.BackupSel).performClick();
        waitFor(() -> driveFiles().size() == 1);
        // The local copy and the snackbar both come from this backup; waiting for both keeps the
        // later steps in order.
        waitFor(() -> "Backup Successful".equals(snackbar(activity)));
        addTask("Gym", 0, inDays(3), 0);
        // Only the Drive copy is left.
        new File(app.getExternalFilesDir(null), "EvriBexBackup/milleniumappsbackup.db").delete();

        // With the local copy deleted, a successful restore can only come from the Drive copy.
        activity.findViewById(R.id.RestoreSel).performClick();
        waitFor(() -> "Restore Successful".equals(snackbar(activity)));
        assertEquals(List.of("Dentist"), titles());
        // Only Dentist is scheduled again, since Gym was dropped by the restore.
        assertEquals(List.of(TasksAlarmsReceiver.class.getName()), taskAlarms(activity));
    }

    @Test
    public void adsLoadNothingAndBackStillClosesTheScreen() {
        BackupActivity activity = start();
        // The banner stays hidden because no ad loads in these tests.
        assertEquals(View.GONE, activity.findViewById(R.id.BannerAds).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // With no ad shown, no ad time is recorded.
        assertEquals(0L, PreferenceStore.getLong2(app, "LastAdTimeMillis", 0L));
    }

    // ---- DriveBackupHelper's result codes ----

    @Test
    public void backupIntoAFolderThatCannotBeMadeGives2() throws Exception {
        // A plain file named "file" stands where the helper would need to create a folder.
        File notAFolder = new File(app.getExternalFilesDir(null), "file");
        assertTrue(notAFolder.createNewFile());
        // Result 2 is what the helper returns when the folder cannot be made.
        assertEquals(2, DriveBackupHelper.backupDatabase(app, notAFolder.getAbsolutePath(), 1, null));
    }

    @Test
    public void backupWithoutDatabaseGives1() {
        // With the database deleted there is nothing to copy, and the helper returns 1.
        app.deleteDatabase("milleniumalarm.db");
        assertEquals(1, DriveBackupHelper.backupDatabase(app, "", 1, null));
    }

    @Test
    public void restoreFromAFolderWithoutTheBackupFileGives1AndKeepsTheDatabase() {
        addTask("Dentist", 1, inDays(2), 0);
        // The EvriBexBackup folder exists but holds no backup file.
        assertTrue(new File(app.getExternalFilesDir(null), "EvriBexBackup").mkdirs());
        // Result 1 means nothing was found; the database must stay untouched.
        assertEquals(1, DriveBackupHelper.restoreDatabase(app, "", 1, null));
        assertEquals(List.of("Dentist"), titles());
    }

    @Test
    public void restoreFromEmptyDriveGives50AndKeepsTheDatabase() throws Exception {
        addTask("Dentist", 1, inDays(2), 0);
        // A Drive client with no request initializer, aimed at the local server, which holds no
        // files.
        Drive service = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), null)
                .setRootUrl(drive.rootUrl()).setApplicationName("test").build();
        // A one-element array carries the result out of the lambda, because captured locals must
        // be effectively final.
        int[] result = new int[1];
        // As in the app, a worker thread restores (it waits for Drive).
        Thread worker = new Thread(() -> result[0] = DriveBackupHelper.restoreDatabase(app, "", 0, service));
        worker.start();
        // join makes the result visible before it is asserted.
        worker.join();
        // Result 50 is what the helper returns when Drive holds no backup.
        assertEquals(50, result[0]);
        assertEquals(List.of("Dentist"), titles());
    }

    // ---- helpers ----

    private BackupActivity start() {
        // setup() takes the screen through create, start and resume.
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class, new Intent(app, BackupActivity.class)).setup().get();
        // Runs the tasks posted to the main thread during startup before the test touches any
        // view.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Opens the screen with the Drive location; the account picker returns the device's account. */
    private BackupActivity startSignedIn() {
        // The account is added to the shadow AccountManager so the device has an account to pick.
        Account account = new Account("jane.doe@example.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        // The Drive location makes the screen launch the account picker as soon as it starts, and
        // that launch is captured next.
        PreferenceStore.putInt2(app, "BackupLocationPostion", 0);
        BackupActivity activity = start();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The test expects the picker to be launched with request code 496.
        assertEquals(496, picker.requestCode);
        Intent result = new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        // The picker's reply is delivered by hand, carrying the account's name and type.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
        // Sign-in completes asynchronously; the "Logout" label marks when it is done.
        waitFor(() -> "Logout".equals(text(activity, R.id.AccountSel)));
        return activity;
    }

    /**
     * Inserts a task directly into the database, using the date and time fields of when. The month
     * is Calendar's zero-based value followed by "-Month", so March gives "2-Month". The type and
     * strike values come from the caller; every other field is fixed.
     */
    private void addTask(String title, int type, Calendar when, int strike) {
        new AlarmDatabaseHelper(app).insertTask(new TaskRecord(title, "body", String.valueOf(type), "1", "0", "0",
                String.valueOf(when.get(Calendar.YEAR)), when.get(Calendar.MONTH) + "-Month",
                String.valueOf(when.get(Calendar.DAY_OF_MONTH)), "Day", String.valueOf(when.get(Calendar.HOUR_OF_DAY)),
                String.valueOf(when.get(Calendar.MINUTE)), "0", "0", "0", "No repeat", "0 1", "1", "0",
                "0", "Ring", "0", strike, 6, 0L));
    }

    /**
     * Same clock time shifted by whole days; Calendar.add rolls months and years over, so 31
     * January plus one day gives 1 February, and -1 gives yesterday.
     */
    private static Calendar inDays(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return c;
    }

    private File dbFile() {
        // Path of the live database, used to compare it with backup copies.
        return app.getDatabasePath("milleniumalarm.db");
    }

    /**
     * Titles of all rows in the Taches table, ordered by Tid (insertion order for these tests).
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        AlarmDatabaseHelper helper = new AlarmDatabaseHelper(app);
        try (Cursor c = helper.getReadableDatabase().query("Taches", new String[]{"TaskTitle"}, null, null, null, null, "Tid")) {
            while (c.moveToNext()) titles.add(c.getString(0));
        } finally {
            // The helper is closed in finally so each call releases its database connection.
            helper.close();
        }
        return titles;
    }

    /** Receivers of the task alarms the screen scheduled, in the order of the task ids. */
    private static List<String> taskAlarms(Activity activity) {
        List<String> receivers = new ArrayList<>();
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        // Alarms whose intent action is "DST" are skipped. Sorting on the negated request codes
        // puts the highest code first, so codes 3 and 5 come out as 5, 3.
        alarms.getScheduledAlarms().stream()
                .map(a -> shadowOf(a.operation))
                .filter(p -> !"DST".equals(p.getSavedIntent().getAction()))
                .sorted((x, y) -> Integer.compare(-x.getRequestCode(), -y.getRequestCode()))
                .forEach(p -> receivers.add(p.getSavedIntent().getComponent().getClassName()));
        return receivers;
    }

    /**
     * Lists ids by taking each metadata file name and cutting its five-character ".json" suffix;
     * the data file has the bare id. File.list gives no fixed order, so the callers check for a
     * single file.
     */
    private List<String> driveFiles() {
        List<String> ids = new ArrayList<>();
        for (String name : driveFolder.list()) {
            if (name.endsWith(".json")) ids.add(name.substring(0, name.length() - 5));
        }
        return ids;
    }

    private void clickDialogRow(int row) {
        // The dialog shown most recently must be the one whose list holds R.id.myListView.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.myListView);
        // A fresh row view is built from the adapter; the row index is passed as both position and
        // id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // Idling lets the click's follow-up work run before the test checks the stored values.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first collection of the text of every TextView, including subclasses such as buttons.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /**
     * Returns the first TextView, depth-first, whose text equals the given text exactly, or null
     * if there is none.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * All snackbar text views are gathered, and the last one found is read, so a newer message
     * wins over an older one still in the tree. Returns null while none is shown.
     */
    private static String snackbar(Activity activity) {
        List<TextView> found = new ArrayList<>();
        find(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text, found);
        return found.isEmpty() ? null : found.get(found.size() - 1).getText().toString();
    }

    /**
     * Collects every view with the given id; for the snackbar id these are cast to TextView.
     */
    private static void find(View view, int id, List<TextView> out) {
        if (view.getId() == id) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), id, out);
        }
    }

    /** Lets the worker threads run and the main looper's clock move on, until done. */
    private static void waitFor(BooleanSupplier done) {
        // Polls for up to 60 seconds of real time. Each round advances the paused main looper by
        // 50 ms of fake time and checks the condition. It then sleeps 20 ms so that worker threads
        // get real time to progress.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
        // Reached only if the condition never held within the 60 seconds.
        throw new AssertionError("timed out");
    }
}
