/*
 * Robolectric tests that tap real views and dialogs on the preferences screen, then read back what
 * PreferenceStore saved and what the MainActivity.appState counters recorded. Each test builds a
 * fresh PreferencesActivity with open(). After a click, idle() runs any work queued on the main
 * looper before the test asserts. Some restarts come from a worker thread behind a loading dialog,
 * so awaitRestart polls for the next started activity; a null from it is how a test shows that no
 * restart happened. resetFlags zeroes the counters before every test so that a check for exactly 1
 * counts only that test's action.
 */
package com.evribex.tasksfreemillenium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** PreferencesActivity and UsersGuideActivity: each setting, restarts, restore defaults, entries. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The Robolectric application. It builds the screen's Intent and is the Context for every
     * PreferenceStore read and write.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetFlags() {
        // appState is reached through the class, so its counters can outlive a single test;
        // starting from 0 makes each assertEquals(1, ...) prove a single increment.
        MainActivity.appState.backupRequested = 0;
        MainActivity.appState.launchCount = 0;
    }

    private PreferencesActivity open() {
        // setup() runs create, start and resume, so the views exist and their listeners are
        // attached before any click.
        return Robolectric.buildActivity(PreferencesActivity.class, new Intent(app, PreferencesActivity.class))
                .setup().get();
    }

    private static void idle() {
        // Robolectric's main looper runs posted runnables, including dialog shows and view
        // updates, only when idled; a click that posts work shows no effect until this runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen restarts itself (directly, or through the loading dialog's worker thread). */
    private static Intent awaitRestart(Activity activity) throws InterruptedException {
        // Up to 200 rounds of idle plus a 10 ms sleep, about two seconds, because a restart posted
        // from another thread cannot be awaited by idling alone. When nothing starts, the full
        // wait is spent, so each negative check costs about two seconds.
        for (int i = 0; i < 200; i++) {
            idle();
            // Peeking leaves the Intent queued; the caller gets the same object back.
            Intent next = shadowOf(activity).peekNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(10);
        }
        return null;
    }

    private static void assertRestarted(Activity activity) throws InterruptedException {
        Intent next = awaitRestart(activity);
        assertNotNull("screen restarts", next);
        assertEquals(PreferencesActivity.class.getName(), next.getComponent().getClassName());
        // Masking keeps only the CLEAR_TOP bit, so other flags on the Intent do not affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    private static Dialog latestDialog() {
        idle();
        // Idling first lets a dialog shown through posted work register before the latest one is
        // read.
        return ShadowDialog.getLatestDialog();
    }

    private int getInt(String key) {
        // -99 cannot be a real index or colour position here, so a key that was never written
        // fails visibly instead of matching 0.
        return PreferenceStore.getInt2(app, key, -99);
    }

    private boolean getBool(String key) {
        // With false as the default, an unset key and a stored false look the same; tests that
        // need to tell them apart call getBoolean2 with true (for example FABColorDefault and
        // ShowBatteryState).
        return PreferenceStore.getBoolean2(app, key, false);
    }

    private static void press(android.app.Dialog dialog, int which) {
        // The screen uses both the androidx AlertDialog and the framework AlertDialog (the colour
        // picker). The two classes are unrelated, so the cast is chosen by type; any other Dialog
        // subclass throws ClassCastException.
        View button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        idle();
    }

    private static void click(Dialog dialog, int id) {
        // findViewById returns null when the id is not in this dialog's content, which turns into
        // a NullPointerException here.
        dialog.findViewById(id).performClick();
        idle();
    }

    @Test
    public void backgroundFromTheGalleryIsStoredAndRestartsTheScreen() throws Exception {
        PreferencesActivity prefs = open();
        // The Gallery is the first child of the R.id.gallery container. performItemClick with
        // position 3 and id 3 calls its item listener directly, without a real view.
        Gallery gallery = (Gallery) ((ViewGroup) prefs.findViewById(R.id.gallery)).getChildAt(0);
        gallery.performItemClick(null, 3, 3);

        assertEquals(3, getInt("BackGround"));
        // The round buttons follow the background while FABColorDefault is on.
        assertEquals(0xFFAC4B9E, getInt("FabsColor"));
        // One backup request for the single change.
        assertEquals(1, MainActivity.appState.backupRequested);
        assertRestarted(prefs);
    }

    @Test
    public void coloursAndFontsAreStoredOnUpdateWithoutRestart() throws Exception {
        PreferencesActivity prefs = open();
        // TextColorSelect opens the appearance dialog; the next three tests work inside it.
        prefs.findViewById(R.id.TextColorSelect).performClick();
        AlertDialog dialog = (AlertDialog) latestDialog();
        click(dialog, R.id.NextTitlesColor);
        click(dialog, R.id.NextTextColor);
        click(dialog, R.id.NextBtnsTextColor);
        click(dialog, R.id.NextTitlesFont);
        click(dialog, R.id.NextTextFont);
        click(dialog, R.id.NextClockFont);
        // The steps only move values inside the dialog; nothing below is stored until the positive
        // button runs.
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals(0, getInt("TitlesColor")); // 20 is the last colour: next wraps to 0
        assertEquals(1, getInt("TextColor"));
        assertEquals(1, getInt("BtnTextColor"));
        assertEquals(2, getInt("TitlesFont"));
        assertEquals(2, getInt("TextFont"));
        assertEquals(0, getInt("ClockFont")); // 8 lies past the last font: next wraps to 0
        assertEquals(1, MainActivity.appState.backupRequested);
        // The title is recoloured at once with colour 1, the value just stored for TextColor.
        assertEquals(app.getColor(R.color.TextColor1),
                ((TextView) prefs.findViewById(R.id.TextColorTitle)).getCurrentTextColor());
        // A null here comes only after the whole polling window has run.
        assertNull("colours alone do not restart", awaitRestart(prefs));
    }

    @Test
    public void sizeChangeIsStoredAndRestartsTheScreen() throws Exception {
        PreferencesActivity prefs = open();
        prefs.findViewById(R.id.TextColorSelect).performClick();
        AlertDialog dialog = (AlertDialog) latestDialog();
        click(dialog, R.id.NextTitlesSize);
        click(dialog, R.id.PrevTextSize);
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals(7, getInt("TitlesSize"));
        assertEquals(2, getInt("TextSize"));
        assertRestarted(prefs);
    }

    @Test
    public void fabColourFromTheColourPicker() {
        PreferencesActivity prefs = open();
        prefs.findViewById(R.id.TextColorSelect).performClick();
        AlertDialog dialog = (AlertDialog) latestDialog();
        // Turning off the default FAB colour reveals FABsColorSelect, which stays hidden while the
        // default is in use.
        click(dialog, R.id.UseDefaultBtn);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.FABsColorSelect).getVisibility());
        click(dialog, R.id.FABsColorSelect);
        // The picker is a framework AlertDialog, so press takes its second cast branch.
        android.app.AlertDialog picker = (android.app.AlertDialog) latestDialog();
        press(picker, DialogInterface.BUTTON_POSITIVE);

        assertEquals(-13138495, getInt("FabsColor")); // the picker opened on the default FAB colour
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // A default of true makes this check prove that false was actually written.
        assertFalse(PreferenceStore.getBoolean2(app, "FABColorDefault", true));
    }

    @Test
    public void moreSettingsAreStoredUnderTheirKeys() throws Exception {
        // The stored value is set to true first, so the toggle must write false, which differs
        // from getBool's default.
        PreferenceStore.putBoolean2(app, "TimeFormat", true);
        PreferencesActivity prefs = open();
        prefs.findViewById(R.id.MoreParamsSelect).performClick();
        Dialog dialog = latestDialog();
        click(dialog, R.id.ApplyhFormat);
        click(dialog, R.id.FullScreen);
        click(dialog, R.id.StartAnim);
        click(dialog, R.id.ApplyShowHelp);
        click(dialog, R.id.ApplyShowDelete);
        click(dialog, R.id.ApplyShowBattery);
        click(dialog, R.id.SpeakersSound);

        assertFalse(getBool("TimeFormat"));
        assertTrue(((TextView) dialog.findViewById(R.id.ApplyhFormat)).getText().toString().contains("1:00"));
        assertTrue(getBool("FullScreenState"));
        assertTrue(getBool("StartAnimCheckState"));
        assertFalse(getBool("ShowHelpState"));
        // Hiding help also hides the help button on the preferences screen underneath, without a
        // restart.
        assertEquals(View.INVISIBLE, prefs.findViewById(R.id.TasksProfileHelpBtn).getVisibility());
        assertTrue(getBool("ShowDeleteButton"));
        assertFalse(PreferenceStore.getBoolean2(app, "ShowBatteryState", true));
        assertFalse(PreferenceStore.getBoolean2(app, "SpeakersSound", true));
        assertEquals(1, MainActivity.appState.backupRequested);
        assertNull("these switches do not restart", awaitRestart(prefs));
    }

    @Test
    public void alarmIntensityIsStored() {
        PreferenceStore.putBoolean2(app, "SoundMute", true); // the row shows only then
        PreferencesActivity prefs = open();
        assertEquals(View.VISIBLE, prefs.findViewById(R.id.AlarmIntensityLay).getVisibility());
        prefs.findViewById(R.id.AlarmIntensity).performClick();
        Dialog dialog = latestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.AlarmIntensitylist);
        // The shadow's performItemClick fires the list's item listener for position 3, which
        // stores it and relabels the row "Maximum".
        shadowOf(list).performItemClick(3);

        assertEquals(3, getInt("AlarmIntensityPosition"));
        assertEquals("Maximum", ((TextView) prefs.findViewById(R.id.AlarmIntensity)).getText().toString());
    }

    @Test
    public void vibrationIsStoredUnderTheKeysTheAlarmReads() {
        PreferencesActivity prefs = open();
        prefs.findViewById(R.id.TaskVibrateIntensity).performClick();
        AlertDialog dialog = (AlertDialog) latestDialog();
        ((Spinner) dialog.findViewById(R.id.SpinnerVibrDuration)).setSelection(2);
        ((Spinner) dialog.findViewById(R.id.SpinnerVibrPause)).setSelection(7);
        // The spinner selections are saved only when the positive button is pressed.
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals(2, getInt("VibrationDurationPosition"));
        assertEquals(7, getInt("VibrationPausePosition"));
        assertEquals("3 - 10", ((TextView) prefs.findViewById(R.id.TaskVibrateIntensity)).getText().toString());
    }

    @Test
    public void languageIsStoredAndRestartsTheScreen() throws Exception {
        PreferencesActivity prefs = open();
        prefs.findViewById(R.id.LayoutSelLanguage).performClick();
        Dialog dialog = latestDialog();
        // Choosing position 2 stores it under PrefLanguage and bumps launchCount once before the
        // restart.
        shadowOf((ListView) dialog.findViewById(R.id.myListView)).performItemClick(2);

        assertEquals(2, getInt("PrefLanguage"));
        assertEquals(1, MainActivity.appState.launchCount);
        assertRestarted(prefs);
    }

    @Test
    public void restoreDefaultsWritesTheDefaultsBack() throws Exception {
        // These seeded values differ from the defaults (for example FullScreenState true against a
        // restored false), so every assertion below needs an actual overwrite.
        PreferenceStore.putInt2(app, "BackGround", 4);
        PreferenceStore.putInt2(app, "TitlesColor", 3);
        PreferenceStore.putInt2(app, "VibrationDurationPosition", 1);
        PreferenceStore.putBoolean2(app, "FullScreenState", true);
        PreferenceStore.putBoolean2(app, "ShowHelpState", false);
        PreferencesActivity prefs = open();
        prefs.findViewById(R.id.RestoreDefault).performClick();
        // RestoreBtn is the confirm button inside the dialog that RestoreDefault opened.
        click(latestDialog(), R.id.RestoreBtn);

        assertEquals(13, getInt("BackGround"));
        assertEquals(20, getInt("TitlesColor"));
        assertEquals(5, getInt("VibrationDurationPosition"));
        assertFalse(getBool("FullScreenState"));
        assertTrue(getBool("ShowHelpState"));
        assertEquals(1, MainActivity.appState.launchCount);
        assertRestarted(prefs);
    }

    @Test
    public void buttonsBackgroundSwitchRestartsTheScreen() throws Exception {
        PreferencesActivity prefs = open();
        prefs.findViewById(R.id.BGApearanceBtns).performClick();

        assertTrue(getBool("ButtonsBackgroundCheck"));
        // The switch stores its state and counts one in adCount before restarting.
        assertEquals(1, MainActivity.appState.adCount);
        assertRestarted(prefs);
    }

    @Test
    public void aboutDialogOpensTheUsersGuide() {
        PreferencesActivity prefs = open();
        prefs.findViewById(R.id.AboutPreference).performClick();
        Dialog about = latestDialog();
        assertTrue(about.isShowing());
        assertTrue(((TextView) about.findViewById(R.id.AboutAppVersion)).getText().toString().endsWith(" 4.5"));
        click(about, R.id.FirstUsersGuide);

        // getNextStartedActivity removes the Intent from the queue, unlike peekNextStartedActivity
        // in awaitRestart.
        Intent guide = shadowOf(prefs).getNextStartedActivity();
        assertEquals(UsersGuideActivity.class.getName(), guide.getComponent().getClassName());
        assertFalse(about.isShowing());
        // Building the guide from the same Intent checks that its first numbered entry is rendered
        // from the TaskModifTitle string.
        UsersGuideActivity guideScreen = Robolectric.buildActivity(UsersGuideActivity.class, guide).setup().get();
        assertEquals("1- " + app.getString(R.string.TaskModifTitle) + ".",
                ((TextView) guideScreen.findViewById(R.id.Text26)).getText().toString());
    }

    @Test
    public void entriesOpenGuideTaskProfileAndBackup() {
        // Each tap starts one activity and getNextStartedActivity takes them off in order, so each
        // assertion reads the Intent from the tap just before it.
        PreferencesActivity prefs = open();
        prefs.findViewById(R.id.UsersGuidePref).performClick();
        assertEquals(UsersGuideActivity.class.getName(),
                shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
        prefs.findViewById(R.id.TasksProfileSelect).performClick();
        assertEquals(TaskDefaultProfile.class.getName(),
                shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
        prefs.findViewById(R.id.BackupRestoreSel).performClick();
        assertEquals(BackupActivity.class.getName(),
                shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
    }
}
