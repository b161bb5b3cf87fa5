/*
 * Lets the user pick an alarm sound from three tabs (loud sounds, ringtones, music) in a
 * ViewPager, previews each choice with a MediaPlayer, and returns the chosen title, path, alarm
 * type and duration to the caller as an OK result. Static fields hold the current selection:
 * setRingInfo updates them, clearSelection later reads them to uncheck a row, and onDestroy resets
 * them. Playback runs playSound, then getSoundPath, then switchPlaying and stopItem. playerTab and
 * playerListPos name the row shown as playing, and a one-second Handler ticker refreshes that row.
 * onCreate records the Do Not Disturb filter and may relax it to alarms; onBackPressed writes a
 * filter back when changeDnd is set. The handler is created near the end of onCreate, so the
 * playback methods depend on onCreate having run.
 */
package com.evribex.tasksfreemillenium;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.evribex.tasksfreemillenium.helper.ViewPagerFixed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class SoundPickerActivity extends AppCompatActivity {
    /**
     * Static, so these values outlive a single instance; onDestroy puts all five back to these
     * initial values. A selectedPosition of -1 makes clearSelection hand off to the fragment's
     * delayed clear instead of unchecking one row. A defaultTab of -1 means no tab is known yet.
     */
    static int selectedPosition = 0;
    static int defaultTab = -1;
    static String ringTitle = "";
    static String ringPath = "";
    static int alarmType = 0;

    /**
     * Created together in setupPager. Their order in the adapter fixes the tab indexes 0 (loud), 1
     * (ringtone) and 2 (music) that every per-tab branch below switches on.
     */
    private SoundPickerFragment3 ringtoneFragment;
    private SoundPickerFragment loudSoundFragment;
    private SoundPickerFragment2 musicFragment;

    private ViewPagerFixed pager;
    private Handler handler;
    private Runnable progressTicker;
    private String searchQuery = "";

    /**
     * Short-lived player used only by loadDuration to read a length; it is released right after.
     */
    private MediaPlayer previewPlayer;
    /**
     * Length of the current preview in whole seconds; the ticker wraps elapsedSeconds back to 0
     * once it passes this value.
     */
    private int trackDuration;
    private String ringDuration;
    private int ringDurationNum = 0;

    /**
     * playingIndex is the row the ticker refreshes. playerTab and playerListPos name the row whose
     * SoundPlay flag is set, and playerTab -1 means no row is tracked.
     */
    private int playingIndex;
    private int playerListPos;
    private int playerTab = -1;

    private HorizontalScrollView scrollView;
    private SearchView searchView;
    private WallpaperManager wallpaperManager;
    private Drawable wallpaperDrawable;
    private ImageView backgroundView;

    private MediaPlayer player;
    int elapsedSeconds;
    /**
     * firstPlay makes playSound check Do Not Disturb once more on its first preview.
     * scrollSyncEnabled is set only when the wallpaper is shown, and it turns on the parallax
     * scroll in onPageScrolled.
     */
    private boolean firstPlay = true;
    private boolean scrollSyncEnabled = false;

    /**
     * changeDnd gates restoreInterruptionFilter in onBackPressed; previousInterruptionFilter is
     * the value snapshotted in onCreate.
     */
    private boolean changeDnd = false;
    private int previousInterruptionFilter = 0;

    /**
     * Keeps fragments and titles in two parallel lists, so getItem and getPageTitle at the same
     * index always describe the same tab.
     */
    private static class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        TabPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public Fragment getItem(int pos) {
            return fragments.get(pos);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            return titles.get(pos);
        }

        void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }

    /**
     * Releases the player off the main thread when started from onDestroy, then drops the
     * reference; errors from release are swallowed.
     */
    private class ReleasePlayerTask implements Runnable {
        @Override
        public void run() {
            try {
                if (player != null) player.release();
                player = null;
            } catch (Exception ignored) { }
        }
    }

    /**
     * Resolves the path for a row in the visible tab. switchPlaying runs first, so the previously
     * tracked row is reset and the new tab and position are recorded before any list is read. The
     * notify uses playingIndex, which playSound has not updated yet, so it rebinds the previously
     * playing row with payload "5". If the lookup or notify throws, the tab's list is fully
     * refreshed and the path keeps its initial value. A map without a SoundPath entry yields null,
     * which playSound reports as unsupported.
     */
    private String getSoundPath(int position) {
        int tabIndex = pager.getCurrentItem();
        String soundPath = "";

        switchPlaying(tabIndex, position);

        if (tabIndex == 0) {
            try {
                soundPath = (String) loudSoundFragment.soundList.get(position).get("SoundPath");
                loudSoundFragment.adapter.notifyItemChanged(playingIndex, "5");
            } catch (Exception ex) {
                loudSoundFragment.notifyAdapter();
            }
        } else if (tabIndex == 1) {
            try {
                soundPath = (String) ringtoneFragment.sounds.get(position).get("SoundPath");
                ringtoneFragment.adapter.notifyItemChanged(playingIndex, "5");
            } catch (Exception ex) {
                ringtoneFragment.refreshList();
            }
        } else if (tabIndex == 2) {
            try {
                soundPath = (String) musicFragment.soundList.get(position).get("SoundPath");
                musicFragment.adapter.notifyItemChanged(playingIndex, "5");
            } catch (Exception ex) {
                musicFragment.notifyListChanged();
            }
        }

        return soundPath;
    }

    /**
     * Caps a tab title at eight characters: longer text keeps its first seven and gains a trailing
     * dot. For "Ringtones!" (10 chars) the cut to 8 gives "Ringtone", and "Rington." is returned;
     * an 8-character title comes back unchanged.
     */
    private String shortenLabel(String source) {
        int length = source.length();
        boolean shortened = false;

        if (length > 8) {
            length = 8;
            shortened = true;
        }

        String result = source.substring(0, length);
        if (shortened) {
            result = result.substring(0, length - 1) + ".";
        }

        return result;
    }

    /**
     * Builds the adapter with the three fragments and selects the starting tab. It then wires page
     * changes: scrolling drives the background parallax, and selecting a page collapses search and
     * refreshes a tab list.
     */
    private void setupPager(ViewPagerFixed viewPager, int tabIndex) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), 1);
        loudSoundFragment = new SoundPickerFragment();
        ringtoneFragment = new SoundPickerFragment3();
        musicFragment = new SoundPickerFragment2();

        String loudSoundTitle = shortenLabel(getString(R.string.LoudSound));
        String ringtoneTitle = shortenLabel(getString(R.string.SelectRingtone));
        String musicTitle = shortenLabel(getString(R.string.SelectMusic));

        adapter.addFragment(loudSoundFragment, loudSoundTitle);
        adapter.addFragment(ringtoneFragment, ringtoneTitle);
        adapter.addFragment(musicFragment, musicTitle);

        viewPager.setAdapter(adapter);
        pager.setCurrentItem(tabIndex);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int positionOffset, float positionOffsetPx, int pixelOffset) {
                try {
                    if (scrollSyncEnabled) {
                        int offsetX = (int) ((pager.getWidth() * positionOffset + pixelOffset) * computeScrollRatio());
                        scrollView.scrollTo(offsetX, 0);
                    }
                } catch (Exception ignored) { }
            }

            @Override
            public void onPageSelected(int pageIndex) {
                // Collapses any open search before refreshing the tab list named by
                // getCurrentItem, so that list is reloaded without the filter.
                int previousPage = pager.getCurrentItem();
                collapseSearch();
                resetTabList(previousPage);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            // Ratio between how far the background can move and how far the pager can scroll in
            // total. For example, a 1800 px background, a 600 px pager and 3 pages give a span of
            // 1200 over 600 × 2 = 1200, a ratio of 1.0. The image then shifts one pixel per pager
            // pixel and reaches its right edge on the last page.
            private float computeScrollRatio() {
                float span = backgroundView.getWidth() - pager.getWidth();
                int width = pager.getWidth();
                PagerAdapter pagerAdapter = pager.getAdapter();
                Objects.requireNonNull(pagerAdapter);
                return span / (float) (width * (((PagerAdapter) pagerAdapter).getCount() - 1));
            }
        });
    }

    private void onSearchClick(View view) {
        searchView.setIconified(false);
    }

    private void onCancelClick(View view) {
        onBackPressed();
    }

    private void onOkClick(View view) {
        returnResult();
    }

    /**
     * Registers the high-importance "millenium_loud" channel that showDndNotification posts to;
     * only API 26 and later have channels. The channel name falls back to "Notification" if the
     * string lookup throws.
     */
    private void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String idPrefix = "Notification";
            try {
                idPrefix = getString(R.string.TaskNotif);
            } catch (Exception ignored) {
            }
            NotificationChannel channel = new NotificationChannel("millenium_loud", idPrefix, NotificationManager.IMPORTANCE_HIGH);
            channel.canShowBadge();
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Runs at creation with snapshot true and on the first preview with false, so
     * previousInterruptionFilter keeps the value seen before this screen could change it. The
     * filter is changed only when it is NONE. With policy access it drops to ALARMS so alarm-usage
     * previews can sound; without access, a notification leading to the access settings is posted.
     * If posting fails, the channel is created and the post retried once, and a second failure
     * shows a toast with the first error.
     */
    private void enableDoNotDisturb(boolean snapshot) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            int currentFilter = notificationManager.getCurrentInterruptionFilter();
            if (snapshot) {
                previousInterruptionFilter = currentFilter;
            }
            boolean accessGranted = notificationManager.isNotificationPolicyAccessGranted();

            // changeDnd becomes true whenever a non-ALL filter is seen with access granted, even
            // when nothing below changes it, so onBackPressed will still write a filter back.
            if (currentFilter != NotificationManager.INTERRUPTION_FILTER_ALL && accessGranted) {
                changeDnd = true;
            }

            if (currentFilter == NotificationManager.INTERRUPTION_FILTER_NONE) {
                if (accessGranted) {
                    notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
                } else {
                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    try {
                        showDndNotification(getApplicationContext(), intent);
                    } catch (Exception firstError) {
                        createNotificationChannel(this);
                        try {
                            showDndNotification(getApplicationContext(), intent);
                        } catch (Exception retryError) {
                            Toast.makeText(getApplicationContext(), "Please try to reinstall the App. Error: " + firstError.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts an auto-cancelling notification whose tap opens the given intent, or MainActivity when
     * that intent is null. FLAG_UPDATE_CURRENT makes repeated posts replace the extras of the
     * existing pending intent with this request code. The fixed notify id makes a new post replace
     * the earlier notification.
     */
    private void showDndNotification(Context context, Intent intent) {
        String title = getString(R.string.DoNotDisturb);
        String text = getString(R.string.DoNotDisturb2);

        if (intent == null) {
            intent = new Intent(context, MainActivity.class);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 120854, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "millenium_loud");
        builder.setAutoCancel(true);
        builder.setSmallIcon(2131230972);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setContentIntent(pendingIntent);
        builder.setWhen(System.currentTimeMillis());
        NotificationManagerCompat.from(context).notify(10192, builder.build());
    }

    /**
     * Restarts the one-second ticker from zero. Clearing all handler callbacks first keeps a
     * single tick chain running, and the row is refreshed at once so its state shows before the
     * first tick.
     */
    private void startTicker() {
        elapsedSeconds = 0;
        handler.removeCallbacksAndMessages(null);
        refreshItemState(playingIndex);
        handler.postDelayed(progressTicker, 1000);
    }

    /**
     * Stops audio and, if a row is tracked, clears its playing flag and stops tracking it.
     */
    private void stopAndReset() {
        stopPlayer();
        if (playerTab > -1) {
            stopItem(playerTab, playerListPos);
            playerTab = -1;
        }
    }

    /**
     * On a SearchView holding text, the first setIconified(true) only clears the query and the
     * second collapses the view, hence the repeated call.
     */
    private void collapseSearch() {
        if (!searchView.isIconified()) {
            searchView.setIconified(true);
            searchView.setIconified(true);
        }
    }

    /**
     * Reloads the full list of one tab, using the adapter's index order; any other index does
     * nothing.
     */
    private void resetTabList(int position) {
        if (position == 0) {
            loudSoundFragment.refreshList();
        } else if (position == 1) {
            ringtoneFragment.refreshSounds();
        } else if (position == 2) {
            musicFragment.refreshSoundList();
        }
    }

    /**
     * Hands the lower-cased query to the tab's own filter method, which each fragment names
     * differently.
     */
    private void filterTab(int position, String query) {
        if (position == 0) {
            loudSoundFragment.filterSounds(query);
        } else if (position == 1) {
            ringtoneFragment.applyFilter(query);
        } else if (position == 2) {
            musicFragment.filterSounds(query);
        }
    }

    /**
     * setResult has to come before onBackPressed finishes the activity, or the caller does not
     * receive these extras. onBackPressed also writes the Do Not Disturb filter back when
     * changeDnd is set.
     */
    private void returnResult() {
        Intent data = new Intent();
        data.putExtra("AlarmRingTitle", ringTitle);
        data.putExtra("AlarmRingPath", ringPath);
        data.putExtra("AlarmType", alarmType);
        data.putExtra("RingDuration", ringDuration);
        data.putExtra("RingDurationNum", ringDurationNum);
        setResult(Activity.RESULT_OK, data);
        onBackPressed();
    }

    /**
     * Before Lollipop only a legacy stream type can be set. From Lollipop on, alarm usage is
     * declared so the system treats the preview as alarm audio, and the legacy stream is kept
     * alongside it.
     */
    private void setStreamType(MediaPlayer mediaPlayer, int streamType) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioStreamType(streamType);
        } else {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setLegacyStreamType(streamType)
                    .build();
            mediaPlayer.setAudioAttributes(audioAttributes);
        }
    }

    private void showUnsupportedMessage() {
        String message = getString(R.string.NoSupport);
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Completion listener that loops the preview: the finished player is restarted and the ticker
     * reset to zero. It checks the field rather than the argument, so nothing happens once the
     * field has been released and cleared.
     */
    private void onPlaybackCompleted(MediaPlayer mediaPlayer) {
        if (player != null && !player.isPlaying()) {
            player.start();
            startTicker();
        }
    }

    /**
     * Writes back the filter snapshotted in onCreate, or NONE when the snapshot is 0.
     * previousInterruptionFilter is not in the saved state, so after recreation it is 0 and NONE
     * is applied. Errors, such as missing policy access, are ignored.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void restoreInterruptionFilter() {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.setInterruptionFilter(previousInterruptionFilter > 0 ? previousInterruptionFilter : NotificationManager.INTERRUPTION_FILTER_NONE);
        } catch (Exception ignored) {
        }
    }

    /**
     * Applies the app's locale before the activity uses the context, and uses the raw context if
     * wrapping throws. SplitCompat is installed only when PrefLanguage is above 0, which makes
     * on-demand split resources reachable.
     */
    @Override
    protected void attachBaseContext(Context context) {
        try {
            super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(context));
        } catch (Throwable ignored) {
            super.attachBaseContext(context);
        }
        try {
            if (PreferenceStore.getInt2(context, "PrefLanguage", 0) > 0) {
                SplitCompat.install(this);
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Returns a sound's length in whole seconds by briefly creating a player. Integer division
     * truncates, so 2500 ms gives 2. A null uri, a failed create or any error leaves the default
     * of 1.
     */
    public int loadDuration(Uri uri) {
        int durationSeconds = 1;

        try {
            if (uri != null) {
                previewPlayer = MediaPlayer.create(getApplicationContext(), uri);
            }
            if (previewPlayer != null) {
                durationSeconds = previewPlayer.getDuration() / 1000;
                previewPlayer.release();
                previewPlayer = null;
            }
        } catch (Exception ignored) { }

        return durationSeconds;
    }

    /**
     * Clears the playing flag of one row and stops the tick chain. Position -1 means the tracked
     * row: playerListPos is used and playback is stopped too. An index outside the list throws and
     * falls back to refreshing the whole tab.
     */
    private void stopItem(int tabIndex, int position) {
        int targetPosition = position;

        if (targetPosition == -1) {
            targetPosition = playerListPos;
            stopPlayer();
        }

        if (tabIndex == 0) {
            handler.removeCallbacksAndMessages(null);
            try {
                loudSoundFragment.soundList.get(targetPosition).put("SoundPlay", 0);
                loudSoundFragment.adapter.notifyItemChanged(targetPosition);
            } catch (Exception ex) {
                loudSoundFragment.notifyAdapter();
            }
        } else if (tabIndex == 1) {
            handler.removeCallbacksAndMessages(null);
            try {
                ringtoneFragment.sounds.get(targetPosition).put("SoundPlay", 0);
                ringtoneFragment.adapter.notifyItemChanged(targetPosition);
            } catch (Exception ex) {
                ringtoneFragment.refreshList();
            }
        } else if (tabIndex == 2) {
            handler.removeCallbacksAndMessages(null);
            try {
                musicFragment.soundList.get(targetPosition).put("SoundPlay", 0);
                musicFragment.adapter.notifyItemChanged(targetPosition);
            } catch (Exception ex) {
                musicFragment.notifyListChanged();
            }
        }
    }

    /**
     * Resets the row tracked so far, then tracks the new tab and position. It runs before a new
     * path is read, so the old row's flag is cleared before the new one is set.
     */
    private void switchPlaying(int tabIndex, int position) {
        if (playerTab > -1) {
            stopItem(playerTab, playerListPos);
        }
        playerTab = tabIndex;
        playerListPos = position;
    }

    /**
     * Sets SoundPlay to 1 on the row in the visible tab. An index out of range throws to the
     * caller, and playSound ignores that.
     */
    private void markSoundPlayed(int position) {
        ArrayList<HashMap<String, Object>> sourceList;
        int tabIndex = pager.getCurrentItem();

        if (tabIndex == 0) {
            sourceList = loudSoundFragment.soundList;
        } else if (tabIndex == 1) {
            sourceList = ringtoneFragment.sounds;
        } else if (tabIndex == 2) {
            sourceList = musicFragment.soundList;
        } else {
            return;
        }

        sourceList.get(position).put("SoundPlay", 1);
    }

    /**
     * Runs on each tick. It falls back to the visible tab when nothing is tracked and sends
     * payload "0" so only that row rebinds; if the notify throws, the whole tab is refreshed.
     */
    private void refreshItemState(int position) {
        if (playerTab == -1) {
            playerTab = pager.getCurrentItem();
        }

        if (playerTab == 0) {
            try {
                loudSoundFragment.adapter.notifyItemChanged(position, "0");
            } catch (Exception ex) {
                loudSoundFragment.notifyAdapter();
            }
        } else if (playerTab == 1) {
            try {
                ringtoneFragment.adapter.notifyItemChanged(position, "0");
            } catch (Exception ex) {
                ringtoneFragment.refreshList();
            }
        } else if (playerTab == 2) {
            try {
                musicFragment.adapter.notifyItemChanged(position, "0");
            } catch (Exception ex) {
                musicFragment.notifyListChanged();
            }
        }
    }

    /**
     * Stores the chosen sound for returnResult. selected and tabIndex are kept so a later
     * clearSelection call can uncheck this row.
     */
    void setRingInfo(String ringtoneTitle, String ringtonePath, int alarm, String duration, int durationNum, int selected, int tabIndex) {
        ringTitle = ringtoneTitle;
        ringPath = ringtonePath;
        alarmType = alarm;
        ringDuration = duration;
        ringDurationNum = durationNum;
        selectedPosition = selected;
        defaultTab = tabIndex;
    }

    /**
     * Stops and resets the player to idle without releasing it, so playSound can still release it
     * later, and drops pending ticks. Errors, including a handler not yet created by onCreate, are
     * ignored.
     */
    void stopPlayer() {
        try {
            if (player != null) {
                if (player.isPlaying()) {
                    player.stop();
                }
                player.reset();
            }
            handler.removeCallbacksAndMessages(null);
        } catch (Exception ignored) { }
    }

    // Unchecks the previously selected sound in the given tab (or the default tab for -1).
    void clearSelection(int tabIndex) {
        try {
            int position = tabIndex;

            if (position == -1) {
                position = defaultTab;
            }

            // Each case returns after handling its tab. An empty checked list is left alone, and a
            // selectedPosition beyond the list throws into the outer catch.
            if (position > -1) {
                switch (position) {
                    case 0: {
                        if (loudSoundFragment != null) {
                            // A selectedPosition of -1 means no single row is known, so the
                            // fragment's own delayed clear is used instead.
                            if (selectedPosition == -1) {
                                loudSoundFragment.clearCheckedDelayed();
                            } else {
                                ArrayList<Boolean> selectionStates = loudSoundFragment.checkedStates;
                                if (selectionStates != null && selectionStates.size() > 0) {
                                    loudSoundFragment.checkedStates.set(selectedPosition, false);
                                    try {
                                        loudSoundFragment.adapter.notifyItemChanged(selectedPosition);
                                    } catch (Exception ex) {
                                        loudSoundFragment.notifyAdapter();
                                    }
                                }
                            }
                        }
                        return;
                    }
                    case 1: {
                        if (ringtoneFragment != null) {
                            if (selectedPosition == -1) {
                                ringtoneFragment.scheduleUncheck();
                            } else {
                                ArrayList<Boolean> selectionStates = ringtoneFragment.checkedStates;
                                if (selectionStates != null && selectionStates.size() > 0) {
                                    ringtoneFragment.checkedStates.set(selectedPosition, false);
                                    try {
                                        ringtoneFragment.adapter.notifyItemChanged(selectedPosition);
                                    } catch (Exception ex) {
                                        ringtoneFragment.refreshList();
                                    }
                                }
                            }
                        }
                        return;
                    }
                    case 2: {
                        if (musicFragment != null) {
                            if (selectedPosition == -1) {
                                musicFragment.uncheckRandomDelayed();
                            } else {
                                ArrayList<Boolean> selectionStates = musicFragment.checkedList;
                                if (selectionStates != null && selectionStates.size() > 0) {
                                    musicFragment.checkedList.set(selectedPosition, false);
                                    try {
                                        musicFragment.adapter.notifyItemChanged(selectedPosition);
                                    } catch (Exception ex) {
                                        musicFragment.notifyListChanged();
                                    }
                                }
                            }
                        }
                        return;
                    }
                }
            }
        } catch (Exception ignored) { }
    }

    /**
     * The filter is written back first because super.onBackPressed finishes the activity; if super
     * throws, finish is called directly.
     */
    @Override
    public void onBackPressed() {
        if (changeDnd) {
            restoreInterruptionFilter();
        }

        try {
            super.onBackPressed();
        } catch (Exception ex) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The title feature must be requested before content is set. It is attempted only when the
        // window has no container, through AppCompat first and the plain Window as fallback.
        Window window = getWindow();
        if (window.getContainer() == null) {
            try {
                supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            } catch (Exception ignored) {
                try {
                    window.requestFeature(Window.FEATURE_NO_TITLE);
                } catch (Exception ignoredAgain) {
                }
            }
        }

        // The light status bar is applied before super.onCreate, while the system bars are hidden
        // only after setContentView.
        boolean isFullScreen = PreferenceStore.getBoolean2(getApplicationContext(), "FullScreenState", false);
        if (isFullScreen) {
            ThemeUtils.setLightStatusBar(getWindow(), true);
        }
        super.onCreate(savedInstanceState);
        LocaleContextWrapper.updateLocaleConfig(this);

        setContentView(R.layout.sound_picker);
        if (isFullScreen) {
            ThemeUtils.hideSystemBars(window);
        }

        pager = (ViewPagerFixed) findViewById(R.id.viewpager);
        CoordinatorLayout mainLayout = (CoordinatorLayout) findViewById(R.id.mainLayout);
        scrollView = (HorizontalScrollView) findViewById(R.id.scrollView);
        backgroundView = (ImageView) findViewById(R.id.myImageView);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);

        try {
            androidx.appcompat.app.ActionBar supportActionBar = getSupportActionBar();
            Objects.requireNonNull(supportActionBar);
            supportActionBar.setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        } catch (Exception ignored) { }

        // ringTitle and ringPath become null when the caller sent no such extras.
        Intent intent = getIntent();
        ringTitle = intent.getStringExtra("AlarmRingTitle");
        ringPath = intent.getStringExtra("AlarmRingPath");
        int startTab = intent.getIntExtra("AlarmType", 0);
        alarmType = startTab;
        // Map the alarm type to the tab shown first
        if (startTab < 4) {
            // Worked through: types 0, 1, 2 and 3 map to tabs 1, 2, 3 and 3; types 4 and 5 map to
            // 0; types 6, 7 and 8 become 0, 1 and 2.
            ++startTab;
            if (startTab == 4) {
                startTab = 3;
            }
        } else if (startTab > 5) {
            startTab -= 6;

        } else {
            startTab = 0;
        }
        defaultTab = startTab;

        setupPager(pager, defaultTab);
        // The BackGround preference (default 13) picks a drawable from BackgroundColor, and the
        // last entry of that array stands for the system wallpaper.
        int backgroundIndex = PreferenceStore.getInt2(getApplicationContext(), "BackGround", 13);
        TypedArray backgroundArray = getResources().obtainTypedArray(R.array.BackgroundColor);
        int backgroundRes = backgroundArray.getResourceId(backgroundIndex, R.drawable.background_1);

        int lastIndex = backgroundArray.length() - 1;
        backgroundArray.recycle();

        // With the wallpaper, the image is placed in backgroundView and scroll sync is turned on;
        // if reading it fails, the picked resource is used instead. forgetLoadedWallpaper then
        // drops the manager's cached copy while the view keeps its drawable.
        if (backgroundIndex == lastIndex) {
            wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
            if (wallpaperManager != null) {
                try {
                    wallpaperDrawable = wallpaperManager.getDrawable();
                    backgroundView.setBackground(wallpaperDrawable);
                    scrollSyncEnabled = true;
                } catch (Throwable ignored) {
                    backgroundView.setBackground(null);
                    mainLayout.setBackgroundResource(backgroundRes);
                }
            }

            try {
                if (wallpaperManager != null) {
                    wallpaperManager.forgetLoadedWallpaper();
                }
                wallpaperManager = null;
            } catch (Exception ignored) { }

            wallpaperDrawable = null;
        } else {
            // Any other choice paints the layout and hides the image view. scrollSyncEnabled stays
            // false, so paging moves nothing.
            mainLayout.setBackgroundResource(backgroundRes);
            try {
                backgroundView.setVisibility(View.GONE);
            } catch (Exception ignored) { }
        }

        searchView = (SearchView) findViewById(R.id.SoundSearch);
        searchView.setOnClickListener(this::onSearchClick);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Lower-cased with the root locale. A one-character query is skipped; any other
                // length stops playback and filters the visible tab, since filtering can move
                // rows.
                searchQuery = query.toLowerCase(Locale.ROOT);
                int currentTab = pager.getCurrentItem();
                if (searchQuery.length() != 1) {
                    stopPlayer();
                    filterTab(currentTab, searchQuery);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });

        Button okButton = (Button) findViewById(R.id.OkBtn);
        Button cancelButton = (Button) findViewById(R.id.CancelBtn);
        // Index 0 keeps the layout's colors. Any other index tints the buttons, tab indicator, tab
        // text and search icon with the chosen color.
        int textColorIndex = PreferenceStore.getInt2(getApplicationContext(), "BtnTextColor", 0);
        if (textColorIndex > 0) {
            try {
                TypedArray textColorArray = getResources().obtainTypedArray(R.array.TextColors);
                int colorRes = textColorArray.getResourceId(textColorIndex, R.color.TitlesColors);
                textColorArray.recycle();

                int color = ContextCompat.getColor(getApplicationContext(), colorRes);
                okButton.setTextColor(color);
                cancelButton.setTextColor(color);

                // Keeps the 24 color bits and replaces the alpha byte with 0x69, giving a partly
                // transparent variant for unselected tab text; for example, 0xFF2196F3 becomes
                // 0x692196F3.
                int faded = (color & 0xFFFFFF) | 0x69000000;
                try {
                    tabLayout.setSelectedTabIndicatorColor(color);
                    tabLayout.setTabTextColors(faded, color);
                } catch (Exception ignored) { }

                ImageView searchIcon = (ImageView) searchView.findViewById(R.id.search_button);
                searchIcon.setColorFilter(color);
            } catch (Exception ignored) { }
        }

        cancelButton.setOnClickListener(this::onCancelClick);
        okButton.setOnClickListener(this::onOkClick);

        // The handler is bound to the looper of the thread running onCreate, so ticks run on the
        // same thread that touches the adapters.
        Looper looper = Looper.myLooper();
        Objects.requireNonNull(looper);
        handler = new Handler(looper);
        progressTicker = new Runnable() {
            @Override
            public void run() {
                // Counts seconds of the current preview and wraps after passing trackDuration.
                // With trackDuration 3, the refreshes see 1, 2, 3, 4, then the counter resets and
                // the next tick sees 1. Each run reposts itself, so the chain continues until
                // handler callbacks are removed.
                ++elapsedSeconds;
                refreshItemState(playingIndex);
                if (elapsedSeconds > trackDuration) {
                    elapsedSeconds = 0;
                }
                handler.postDelayed(this, 1000);
            }
        };

        // Snapshots the current filter for the later restore and, when it is NONE, switches it to
        // ALARMS or asks for access.
        enableDoNotDisturb(true);
    }

    /**
     * The player is stopped here and released on a worker thread. The static selection is reset so
     * the next launch starts from its initial values.
     */
    @Override
    protected void onDestroy() {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            new Thread(new ReleasePlayerTask()).start();
        }

        try {
            if (wallpaperManager != null) {
                wallpaperManager.forgetLoadedWallpaper();
            }
            wallpaperManager = null;
        } catch (Exception ignored) { }

        wallpaperDrawable = null;
        selectedPosition = 0;
        defaultTab = -1;
        ringTitle = "";
        ringPath = "";
        alarmType = 0;
        super.onDestroy();
    }

    /**
     * Reads back the keys written in onSaveInstanceState, and any failure keeps the current
     * values. selectedPosition, defaultTab, ringDurationNum and previousInterruptionFilter are not
     * part of that state.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedState) {
        try {
            super.onRestoreInstanceState(savedState);
            alarmType = savedState.getInt("AlarmType");
            playerTab = savedState.getInt("PlayerTab");
            playerListPos = savedState.getInt("PlayerListPos");
            ringDuration = savedState.getString("RingDuration");
            ringTitle = savedState.getString("AlarmRingTitle");
            ringPath = savedState.getString("AlarmRingPath");
            changeDnd = savedState.getBoolean("changeDND");
        } catch (Throwable ignored) { }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
        } catch (Throwable ignored) { }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
            outState.putInt("AlarmType", alarmType);
            outState.putInt("PlayerTab", playerTab);
            outState.putInt("PlayerListPos", playerListPos);
            outState.putString("RingDuration", ringDuration);
            outState.putString("AlarmRingTitle", ringTitle);
            outState.putString("AlarmRingPath", ringPath);
            outState.putBoolean("changeDND", changeDnd);
        } catch (Throwable ignored) { }
    }

    /**
     * stopAndReset clears the playing row. The player is released and dropped, so the next play
     * creates a new one.
     */
    @Override
    protected void onStop() {
        stopAndReset();
        if (player != null) player.release();
        player = null;
        super.onStop();
    }

    /**
     * Previews a row in the visible tab. The order is: stop audio, update the tracked row and read
     * the path, replace the player, then set the duration, completion looping, the one-time Do Not
     * Disturb check, alarm audio attributes and a minimum volume. Only after that is the row
     * marked and the ticker started. A null path, a null uri or a failed create shows the
     * unsupported toast and returns without a new player.
     */
    void playSound(int position) {
        stopPlayer();

        String soundPath = getSoundPath(position);
        if (soundPath == null) {
            showUnsupportedMessage();
            return;
        }

        Uri soundUri = Uri.parse(soundPath);
        if (soundUri == null) {
            showUnsupportedMessage();
            return;
        }

        try {
            if (player != null) player.release();
            player = MediaPlayer.create(getApplicationContext(), soundUri);
        } catch (Exception ignored) {
            player = null;
        }

        if (player == null) {
            showUnsupportedMessage();
            return;
        }

        elapsedSeconds = 0;
        playingIndex = position;
        trackDuration = player.getDuration() / 1000;

        player.setOnCompletionListener(this::onPlaybackCompleted);

        if (firstPlay) {
            enableDoNotDisturb(false);
            firstPlay = false;
        }

        setStreamType(player, AudioManager.STREAM_MUSIC);
        Context context = getApplicationContext();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // A muted music stream is raised to 1 so the preview can be heard; any other volume is
        // written back unchanged.
        if (volume == 0) volume = 1;

        try {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 3);
        } catch (Exception ignored) { }

        try {
            markSoundPlayed(position);
        } catch (Exception ignored) { }

        if (player != null) player.start();
        startTicker();
    }
}
