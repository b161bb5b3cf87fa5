/*
 * End-to-end Robolectric tests for choosing an alarm sound. AddTaskActivity opens for a new task
 * and its sound field is tapped. The Intent it starts is captured and used to build
 * SoundPickerActivity, and returnTo delivers the picker's result back to AddTaskActivity.
 * FakeMediaStore is registered under the "media" authority to answer the picker's queries, and
 * ShadowMediaPlayer gives every source a 5000 ms duration and records each player created. Loading
 * and filtering run on AsyncRunner's worker thread and post to the main looper, so settle() drains
 * both loopers before assertions that read the fragments' RecyclerView rows.
 */
package com.evribex.tasksfreemillenium;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The sound picker, opened as AddTaskActivity opens it (request 46767), over a MediaStore that
 * holds two system ringtones and two songs.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundPickerTest {

    /** Answers the picker's MediaStore queries: "Bell N" ringtones, "Song N" music. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Returning true marks the provider as ready, so queries are served.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * Every query gets two rows with _id 1 and 2. A selection mentioning is_ringtone gets
         * "Bell" titles, anything else gets "Song" titles. A ringtone query on any URI that lacks
         * "/internal/" gets an empty cursor, so Bell 1 and Bell 2 appear once instead of once per
         * volume.
         */
        @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            boolean ringtones = sel != null && sel.contains("is_ringtone");
            if (ringtones && !uri.toString().contains("/internal/")) return cursor;
            for (int i = 1; i <= 2; i++) {
                Object[] row = new Object[projection.length];
                for (int k = 0; k < projection.length; k++) {
                    switch (projection[k]) {
                        case "_id": row[k] = i; break;
                        case "title": row[k] = (ringtones ? "Bell " : "Song ") + i; break;
                        case "artist": row[k] = "Artist"; break;
                        case "album": row[k] = "Album"; break;
                        case "duration": row[k] = "185000"; break;
                        // Any other column gets its own name as its value, so no cell is null.
                        default: row[k] = projection[k];
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }
        /**
         * Writes and type lookups are not supported: they return null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The path the picker gives to the second music row, external volume _id 2, in the same form
     * as the internal path asserted for Bell 2.
     */
    private static final String SONG_2 = "content://media/external/audio/media/2";
    /**
     * Filled by the create listener in creation order; JUnit makes a new test instance, so each
     * test starts with an empty list.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        // MediaInfo(5000, 0) gives every source a 5000 ms duration and no preparation delay; this
        // is where the result's "0:05" and 5 come from.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private AddTaskActivity addTask;
    private Intent pickerRequest;

    /**
     * Opens a new task in AddTaskActivity with the given default sound (ringType 1 ringtone, 2
     * music) and taps its sound field, as the user does; the picker gets AddTaskActivity's Intent.
     */
    private SoundPickerActivity open(String title, String path, int ringType) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // These are the default sound settings a new task starts with; the picker's initial tab
        // and check mark depend on them.
        PreferenceStore.putString2(context, "TaskRingTitle", title);
        PreferenceStore.putString2(context, "TaskRingPath", path);
        PreferenceStore.putInt2(context, "TaskRingType", ringType);
        // Granting the read permission lets the permission check pass, so the external music query
        // runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        addTask = Robolectric.buildActivity(AddTaskActivity.class,
                new Intent(context, AddTaskActivity.class).putExtra("TaskId", -1)).setup().get();
        addTask.findViewById(R.id.TaskSelectRingtone).performClick();
        // Consumes the request AddTaskActivity started and checks its request code before the
        // picker is built from the same Intent.
        ShadowActivity.IntentForResult request = shadowOf(addTask).getNextStartedActivityForResult();
        assertEquals(46767, request.requestCode);
        pickerRequest = request.intent;
        SoundPickerActivity picker = Robolectric.buildActivity(SoundPickerActivity.class, pickerRequest).setup().get();
        // Lets the tab lists load, so callers can read rows as soon as this returns.
        settle();
        return picker;
    }

    /** Hands the picker's result back to AddTaskActivity, as the system does once it finishes. */
    private void returnTo(SoundPickerActivity picker) {
        assertTrue(picker.isFinishing());
        // receiveResult calls AddTaskActivity's onActivityResult with the picker's result code and
        // Intent, cancelled results included.
        shadowOf(addTask).receiveResult(pickerRequest, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private String addTaskSound() {
        return ((TextView) addTask.findViewById(R.id.TaskSelectRingtone)).getText().toString();
    }

    /** Lets the background loaders and filters finish and their results reach the screen. */
    private static void settle() throws InterruptedException {
        // The worker thread is read from AsyncRunner's private static field workerThread; renaming
        // that field breaks this lookup.
        HandlerThread worker = ReflectionHelpers.getStaticField(AsyncRunner.class, "workerThread");
        // Twenty rounds, each of which drains the worker, advances the main clock 60 ms so delayed
        // posts run, and sleeps 15 ms for other threads: about 1.2 s of looper time.
        for (int i = 0; i < 20; i++) {
            shadowOf(worker.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
            Thread.sleep(15);
        }
    }

    private static ViewPager pager(Activity a) {
        return a.findViewById(R.id.viewpager);
    }

    private static View tab(SoundPickerActivity a, Class<? extends Fragment> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // The first fragment whose instance check passes supplies the view; a null view is
            // returned as is.
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static RecyclerView list(SoundPickerActivity a, Class<? extends Fragment> type) {
        return tab(a, type).findViewById(R.id.SoundsRecyclerview);
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so reading
        // an off-screen row throws; this is why the first test scrolls to 9 and settles before
        // reading row 9.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Reads every adapter position through row(), so it only works when the whole list fits on
        // screen, as the two-row and filtered lists do.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(name(row(list, i)));
        }
        return names;
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.SoundName)).getText().toString();
    }

    private static boolean checked(View row) {
        return ((RadioButton) row.findViewById(R.id.SoundCheckBox)).isChecked();
    }

    private static int icon(View row) {
        ImageView play = row.findViewById(R.id.SoundPlay);
        // The resource id the play icon's drawable was created from; tests compare it before and
        // after a tap.
        return shadowOf(play.getDrawable()).getCreatedFromResId();
    }

    private static void assertRandomShown(SoundPickerActivity a, Class<? extends Fragment> type) {
        TextView random = tab(a, type).findViewById(R.id.RandSndName);
        // isShown needs the view and all of its ancestors to be visible.
        assertTrue(random.isShown());
        assertEquals("Random", random.getText().toString());
    }

    private static void showTab(SoundPickerActivity a, int index) throws InterruptedException {
        pager(a).setCurrentItem(index);
        settle();
    }

    @Test
    public void startsOnTheTabOfTheTypeAndEachTabListsItsSounds() throws Exception {
        SoundPickerActivity picker = open("Song 2", SONG_2, 2);

        // The saved sound is music (type 2), so the picker opens on tab 2 with the saved row, Song
        // 2 at position 1, checked.
        assertEquals(2, pager(picker).getCurrentItem());
        RecyclerView music = list(picker, SoundPickerFragment2.class);
        assertEquals(List.of("Song 1", "Song 2"), names(music));
        assertTrue(checked(row(music, 1)));
        // The info line joins artist and album with five spaces and " - ".
        assertEquals("Artist     - Album", ((TextView) row(music, 0).findViewById(R.id.SoundInfo)).getText().toString());
        assertRandomShown(picker, SoundPickerFragment2.class);

        showTab(picker, 1);
        assertEquals(List.of("Bell 1", "Bell 2"), names(list(picker, SoundPickerFragment3.class)));
        assertRandomShown(picker, SoundPickerFragment3.class);

        showTab(picker, 0);
        RecyclerView loud = list(picker, SoundPickerFragment.class);
        // The first tab lists ten entries named Ringtone 1 to Ringtone 10 that do not come from
        // FakeMediaStore.
        assertEquals(10, loud.getAdapter().getItemCount());
        assertEquals("Ringtone 1", name(row(loud, 0)));
        assertRandomShown(picker, SoundPickerFragment.class);
        // Only laid-out rows can be read, so row 9 must be scrolled into view and bound first.
        loud.scrollToPosition(9);
        settle();
        assertEquals("Ringtone 10", name(row(loud, 9)));
    }

    @Test
    public void searchFiltersTheTabOnScreen() throws Exception {
        SoundPickerActivity picker = open("Ringtone 3", "android.resource://com.evribex.tasksfreemillenium/raw/ringtone_3", 1);
        // Type 1 with an android.resource path opens tab 0, while type 1 with an internal media
        // path opens tab 1, so the path also decides the tab.
        assertEquals(0, pager(picker).getCurrentItem());
        SearchView search = picker.findViewById(R.id.SoundSearch);
        RecyclerView loud = list(picker, SoundPickerFragment.class);

        search.setIconified(false);
        // "ringtone 1" keeps Ringtone 1 and Ringtone 10, so the match ignores case and accepts a
        // substring.
        search.setQuery("ringtone 1", false);
        settle();
        assertEquals(List.of("Ringtone 1", "Ringtone 10"), names(loud));

        // An empty query brings back all ten entries with the saved Ringtone 3, at position 2,
        // still checked.
        search.setQuery("", false);
        settle();
        assertEquals(10, loud.getAdapter().getItemCount());
        assertTrue(checked(row(loud, 2)));
    }

    @Test
    public void tappingPlayPreviewsTheSoundAndTappingAgainStops() throws Exception {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Muting the music stream first lets the test see the preview raise it to 1.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        SoundPickerActivity picker = open("Bell 1", "content://media/internal/audio/media/1", 1);
        assertEquals(1, pager(picker).getCurrentItem());
        RecyclerView ringtones = list(picker, SoundPickerFragment3.class);
        assertEquals(2131230996, icon(row(ringtones, 0)));
        // Cleared so that the last player recorded afterwards is the one the preview created.
        players.clear();

        row(ringtones, 0).findViewById(R.id.SoundPlay).performClick();
        settle();
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        // Alarm usage with the legacy music stream, which Android plays as media on the music
        // stream; a muted music stream is raised to 1.
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(player).getAudioAttributes().getVolumeControlStream());
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(2131230986, icon(row(ringtones, 0)));

        // The second tap stops the same player and the icon returns to the one read before
        // playback.
        row(ringtones, 0).findViewById(R.id.SoundPlay).performClick();
        settle();
        assertFalse(player.isPlaying());
        assertEquals(2131230996, icon(row(ringtones, 0)));
    }

    @Test
    public void choosingASoundReturnsItAndAddTaskSavesItWithTheTask() throws Exception {
        SoundPickerActivity picker = open("Song 2", SONG_2, 2);
        showTab(picker, 1);
        RecyclerView ringtones = list(picker, SoundPickerFragment3.class);
        // Selection is exclusive across tabs: checking Bell 2 clears the saved Song 2 on the music
        // tab.
        row(ringtones, 1).performClick();
        settle();
        assertTrue(checked(row(ringtones, 1)));
        assertFalse(checked(row(list(picker, SoundPickerFragment2.class), 1)));

        picker.findViewById(R.id.OkBtn).performClick();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("Bell 2", result.getStringExtra("AlarmRingTitle"));
        assertEquals("content://media/internal/audio/media/2", result.getStringExtra("AlarmRingPath"));
        assertEquals(0, result.getIntExtra("AlarmType", -1));
        // The duration comes from the 5000 ms media info: "0:05" as text and 5 as a number.
        assertEquals("0:05", result.getStringExtra("RingDuration"));
        assertEquals(5, result.getIntExtra("RingDurationNum", -1));

        returnTo(picker);
        assertEquals("Bell 2", addTaskSound());
        ((EditText) addTask.findViewById(R.id.TaskTitle)).setText("Wake up");
        addTask.findViewById(R.id.btnAddTask).performClick();
        // Try-with-resources closes the cursor and then the helper; the saved row is found by the
        // title just typed.
        try (AlarmDatabaseHelper db = new AlarmDatabaseHelper(addTask);
             Cursor saved = db.getReadableDatabase().rawQuery(
                "SELECT TaskRingPath, TaskRingName, TaskRingType FROM Taches WHERE TaskTitle = ?", new String[]{"Wake up"})) {
            assertTrue(saved.moveToFirst());
            assertEquals("content://media/internal/audio/media/2", saved.getString(0));
            assertEquals("Bell 2", saved.getString(1));
            assertEquals("1", saved.getString(2));
        }
    }

    @Test
    public void backReturnsNothingAndPutsDoNotDisturbBack() throws Exception {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Policy access must be granted before setInterruptionFilter can set total silence (NONE).
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);

        SoundPickerActivity picker = open("Song 2", SONG_2, 2);
        // While the picker is open the filter is ALARMS instead of NONE.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, nm.getCurrentInterruptionFilter());

        // Back finishes with RESULT_CANCELED and no Intent, and puts the filter back to NONE;
        // AddTaskActivity keeps its Song 2.
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertNull(shadowOf(picker).getResultIntent());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, nm.getCurrentInterruptionFilter());
        returnTo(picker);
        assertEquals("Song 2", addTaskSound());
    }

    @Test
    public void withoutPolicyAccessTotalSilencePostsTheDoNotDisturbHint() throws Exception {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
        // Access is revoked after NONE is set, so the picker cannot change the filter and posts
        // the notification with id 10192 instead.
        shadowOf(nm).setNotificationPolicyAccessGranted(false);

        open("Song 2", SONG_2, 2);

        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, nm.getCurrentInterruptionFilter());
        assertEquals("Do not disturb", shadowOf(shadowOf(nm).getNotification(10192)).getContentTitle().toString());
    }

    @Test
    public void anUnknownSavedSoundSelectsTheTabsRandomEntry() throws Exception {
        // No music row has _id 99, so the saved sound matches nothing and the tab's Random entry
        // is checked, with the repeat button shown.
        SoundPickerActivity picker = open("Gone", "content://media/external/audio/media/99", 2);
        RadioButton random = tab(picker, SoundPickerFragment2.class).findViewById(R.id.RandSndCheckBox);
        assertTrue(random.isChecked());
        assertTrue(tab(picker, SoundPickerFragment2.class).findViewById(R.id.BtnRepeat).isShown());

        picker.findViewById(R.id.OkBtn).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        // A Random choice returns the path "2" and AlarmType 8 rather than a media URI, and
        // AddTaskActivity then shows "Random".
        assertEquals("2", result.getStringExtra("AlarmRingPath"));
        assertEquals(8, result.getIntExtra("AlarmType", -1));
        returnTo(picker);
        assertEquals("Random", addTaskSound());
    }
}
