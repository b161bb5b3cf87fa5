/*
 * Lists audio tracks from the device MediaStore under a "random sound" row, and lets the user pick
 * one track or the random option. The choice is reported to SoundPickerActivity through its static
 * fields and its setRingInfo and clearSelection methods. onCreateView reads display preferences,
 * builds the views and adapter, then starts LoadSoundsTask, which runs loadSounds to fill
 * soundList and the parallel checkedList and to find the previously chosen track. onPostExecute
 * then either switches to the random option or scrolls to that track. adapter.sourceList keeps the
 * full list; SoundFilter swaps soundList for a filtered subset and refreshSoundList restores it.
 * Throughout, SoundPickerActivity.defaultTab == 2 is treated as the current selection belonging to
 * this list.
 */
package com.evribex.tasksfreemillenium;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.evribex.tasksfreemillenium.helper.WrapGridLayoutManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class SoundPickerFragment2 extends Fragment {
    /**
     * Rows currently shown. Each row is a map with keys such as SoundName, SoundPath, SoundInfo,
     * SoundDuration, SoundDurationNum and SoundPlay. The filter can replace this list with a
     * subset.
     */
    ArrayList<HashMap<String, Object>> soundList;
    /**
     * Radio state for each row of soundList, matched by index. It is rebuilt all false whenever
     * soundList is replaced, so the two sizes stay equal.
     */
    ArrayList<Boolean> checkedList;
    private View rootView;
    SoundAdapter adapter;
    private Activity activity;
    private RecyclerView soundsRecycler;
    /**
     * Written to SoundPickerActivity.ringPath when the random option is chosen, in place of a
     * content URI.
     */
    private String randomSoundValue;
    private String randomSoundName;
    /**
     * Row index of the previously chosen track, found by loadSounds. onPostExecute uses it as a
     * scroll target and then resets it to -1.
     */
    private int selectedPosition;
    private String repeatDaysText;
    private String noRepeatText;
    /**
     * Stays null unless the titles colour preference differs from its default index 20. Radio
     * buttons are tinted only when it is set.
     */
    private ColorStateList tintList = null;
    private AppCompatRadioButton randomCheckBox;
    private LinearLayout randomLayout;
    private ProgressBar loadingIndicator;
    /**
     * Set by loadSounds when the earlier selection can't be found or the list is empty.
     * onPostExecute then applies the random option.
     */
    private boolean pendingSelectRandom;
    private Context appContext;
    private int idleIcon;
    private int playingIcon;
    private Typeface font;
    private float titleSize;
    private float textSize;
    private int shadowColor;
    /**
     * Index into the TextColors array for body text. Values 1 and 3 also turn on a text shadow.
     */
    private int shadowMode;
    private int titleColor;
    private int textColor;
    private int buttonColor;
    /**
     * Index into TextColors for the play icon and radio tint. Any value above 0 turns on that
     * tinting.
     */
    private int buttonTextSetting;
    /**
     * Holds the inverse of the stored ChangeRandomMusic preference, so a stored false shows repeat
     * as on.
     */
    private boolean repeatEnabled;
    private View repeatView;
    private ImageView repeatButton;
    private int repeatOnIcon;
    private int repeatOffIcon;

    public SoundPickerFragment2() {
        this.pendingSelectRandom = false;
        this.repeatEnabled = false;
    }

    /**
     * Inflates and configures the view only once and caches it in rootView. Later calls return the
     * same view after detaching it from its old parent, so the loaded list survives being shown
     * again.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // With no container there is nothing to attach to, so no view is built.
        if (viewGroup == null) {
            return null;
        }
        if (this.rootView == null) {
            this.rootView = layoutInflater.inflate(R.layout.soundfragment, viewGroup, false);
            Activity activity = getActivity();
            this.activity = activity;
            Objects.requireNonNull(activity);
            Context applicationContext = activity.getApplicationContext();
            this.appContext = applicationContext;
            super.onCreate(bundle);
            this.idleIcon = 2131230996;
            this.playingIcon = 2131230986;
            this.repeatOnIcon = R.drawable.btn_repeat_focused;
            this.repeatOffIcon = R.drawable.btn_repeat;
            // Each preference is an index into the TextColors typed array. An index with no
            // resource falls back to the TitlesColors colour.
            int titlesColorIndex = PreferenceStore.getInt2(applicationContext, "TitlesColor", 20);
            this.shadowMode = PreferenceStore.getInt2(applicationContext, "TextColor", 0);
            this.buttonTextSetting = PreferenceStore.getInt2(applicationContext, "BtnTextColor", 0);
            TypedArray obtainTypedArray = applicationContext.getResources().obtainTypedArray(R.array.TextColors);
            int resourceId = obtainTypedArray.getResourceId(titlesColorIndex, R.color.TitlesColors);
            int resourceId2 = obtainTypedArray.getResourceId(this.shadowMode, R.color.TitlesColors);
            int resourceId3 = obtainTypedArray.getResourceId(this.buttonTextSetting, R.color.TitlesColors);
            // The typed array must be recycled once the resource ids are read, so the resources
            // can be reused.
            obtainTypedArray.recycle();
            this.shadowColor = ContextCompat.getColor(this.appContext, R.color.TitlesColors);
            this.textColor = ContextCompat.getColor(this.appContext, resourceId2);
            this.titleColor = ContextCompat.getColor(this.appContext, resourceId);
            int buttonColor = ContextCompat.getColor(this.appContext, resourceId3);
            this.buttonColor = buttonColor;
            if (titlesColorIndex != 20) {
                this.tintList = ThemeUtils.createCheckedColorStateList(this.titleColor, buttonColor);
            }
            int fontIndex = PreferenceStore.getInt2(this.appContext, "TextFont", 1);
            this.font = ThemeUtils.loadFont(fontIndex, this.appContext, this.appContext.getResources().getStringArray(R.array.TextFontArray));
            int textSizeIndex = PreferenceStore.getInt2(this.appContext, "TextSize", 3);
            TypedArray obtainTypedArray2 = this.appContext.getResources().obtainTypedArray(R.array.TextSizes);
            int resourceId4 = obtainTypedArray2.getResourceId(textSizeIndex, R.dimen.text_size5);
            this.textSize = this.appContext.getResources().getDimension(resourceId4);
            obtainTypedArray2.recycle();
            // Scales one base size: for a base dimension of 40 px, titles get 44 px and the other
            // text 38 px.
            float f = this.textSize;
            this.titleSize = f * 1.1f;
            this.textSize = f * 0.95f;
            this.randomSoundValue = String.valueOf(2);
            this.randomSoundName = getString(R.string.Random2);
            this.repeatDaysText = getString(R.string.TimeDialogRepeatDays);
            this.noRepeatText = getString(R.string.AlarmNoRepeat);
            this.soundList = new ArrayList<>();
            this.soundsRecycler = (RecyclerView) this.rootView.findViewById(R.id.SoundsRecyclerview);
            this.randomLayout = (LinearLayout) this.rootView.findViewById(R.id.RandSndMainLayout);
            this.repeatView = this.rootView.findViewById(R.id.RepeatView);
            this.repeatButton = (ImageView) this.rootView.findViewById(R.id.BtnRepeat);
            LinearLayout linearLayout = (LinearLayout) this.rootView.findViewById(R.id.RandSndLayout);
            SoundAdapter soundAdapter = new SoundAdapter();
            this.adapter = soundAdapter;
            this.soundsRecycler.setAdapter(soundAdapter);
            // A single-column vertical grid, so each sound fills one row.
            GridLayoutManager layoutManager = new WrapGridLayoutManager(this.appContext, 1, 1, false);
            this.soundsRecycler.setLayoutManager(layoutManager);
            this.loadingIndicator = (ProgressBar) this.rootView.findViewById(R.id.LoadingIndic);
            this.randomCheckBox = (AppCompatRadioButton) this.rootView.findViewById(R.id.RandSndCheckBox);
            TextView textView = (TextView) this.rootView.findViewById(R.id.RandSndName);
            textView.setTextColor(this.titleColor);
            // The random radio is tinted only when a custom tint exists and the button colour
            // setting is non-zero, the same rule the row holders use.
            if (this.tintList != null && this.buttonTextSetting > 0) {
                try {
                    CompoundButtonCompat.setButtonTintList(this.randomCheckBox, this.tintList);
                } catch (Exception e) {
                }
            }
            textView.setTypeface(this.font);
            // Unit 0 is TypedValue.COMPLEX_UNIT_PX, because getDimension already returned pixels.
            textView.setTextSize(0, this.titleSize);
            if (this.shadowMode == 1 || this.shadowMode == 3) {
                textView.setShadowLayer(1.0f, this.shadowColor, 0.0f, 0);
            }
            // Checking or unchecking the random radio, by hand or in code, shows or hides the
            // repeat controls.
            this.randomCheckBox.setOnCheckedChangeListener((compoundButton, z) -> this.onRandomCheckedChanged(compoundButton, z));
            boolean bool2 = PreferenceStore.getBoolean2(this.appContext, "ChangeRandomMusic", false);
            this.repeatEnabled = bool2;
            // Only the negated value is kept, matching the inverted write in onRepeatClick.
            this.repeatEnabled = !bool2;
            this.repeatButton.setOnClickListener(view -> this.onRepeatClick(view));
            ImageView imageView = this.repeatButton;
            imageView.setImageResource(this.repeatEnabled ? this.repeatOnIcon : this.repeatOffIcon);
            linearLayout.setOnClickListener(view -> this.onRandomRowClick(view));
            // Loading runs through the task, and its onPostExecute hides the progress bar and
            // shows the random row when done.
            new LoadSoundsTask().execute(new String[0]);
        } else {
            try {
                ((ViewGroup) this.rootView.getParent()).removeView(this.rootView);
            } catch (Exception e2) {
            }
        }
        return this.rootView;
    }

    /**
     * Toggles repeat for the random option, updates the icon and shows a toast. The preference is
     * stored negated, so onCreateView's negation reads it back unchanged.
     */
    private void onRepeatClick(View view) {
        boolean z = !this.repeatEnabled;
        this.repeatEnabled = z;
        this.repeatButton.setImageResource(z ? this.repeatOnIcon : this.repeatOffIcon);
        Toast.makeText(this.appContext, this.repeatEnabled ? this.repeatDaysText : this.noRepeatText, 0).show();
        PreferenceStore.putBoolean2(this.appContext, "ChangeRandomMusic", !this.repeatEnabled);
    }

    /**
     * Selects the random option when it isn't already selected, and does nothing otherwise. An
     * empty list produces a toast instead.
     */
    private void onRandomRowClick(View view) {
        boolean z = this.randomCheckBox.isChecked();
        if (!z) {
            if (warnIfNoSounds()) {
                return;
            }
            this.randomCheckBox.setChecked(true);
            // If the previous selection was a row of this list, only that row is unchecked with
            // payload "1"; otherwise the host clears the selection kept by another tab.
            if (SoundPickerActivity.defaultTab == 2) {
                int i = SoundPickerActivity.selectedPosition;
                if (i > -1 && i < this.checkedList.size()) {
                    this.checkedList.set(i, false);
                    this.adapter.notifyItemChanged(i, "1");
                }
            } else {
                ((SoundPickerActivity) requireActivity()).clearSelection(-1);
            }
            // Index -1 together with ringPath "2" records the random choice in the activity's
            // shared state.
            SoundPickerActivity.selectedPosition = -1;
            SoundPickerActivity.defaultTab = 2;
            SoundPickerActivity.ringTitle = this.randomSoundName;
            SoundPickerActivity.ringPath = this.randomSoundValue;
            SoundPickerActivity.alarmType = 8;
        }
    }

    /**
     * Returns true, after a long toast, when soundList is null or empty, so callers can stop.
     * Returns false when there are rows.
     */
    private boolean warnIfNoSounds() {
        ArrayList<HashMap<String, Object>> arrayList = this.soundList;
        if (arrayList != null && arrayList.size() != 0) {
            return false;
        }
        // Kept as the message if getString throws, as it does when the fragment is not attached.
        String message = "No sound!";
        try {
            message = getString(R.string.AlarmSelectSndNature) + "!";
        } catch (Exception e) {
        }
        try {
            Toast.makeText(this.appContext, message, 1).show();
        } catch (Exception e2) {
        }
        return true;
    }

    private void onRandomCheckedChanged(CompoundButton compoundButton, boolean z) {
        setRepeatViewVisible(z);
    }

    /**
     * Reports the track at index i of soundList to the host as the chosen sound. The duration
     * number must be present, or requireNonNull throws.
     */
    private void selectSoundAt(int i) {
        HashMap<String, Object> hashMap = this.soundList.get(i);
        String name = (String) hashMap.get("SoundName");
        String path = (String) hashMap.get("SoundPath");
        String durationText = (String) hashMap.get("SoundDuration");
        Object durationNum = hashMap.get("SoundDurationNum");
        Objects.requireNonNull(durationNum);
        ((SoundPickerActivity) requireActivity()).setRingInfo(name, path, 1, durationText, (Integer) durationNum, i, 2);
    }

    /**
     * The repeat line and button are shown only while random is selected, and GONE removes them
     * from the layout.
     */
    private void setRepeatViewVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        this.repeatView.setVisibility(visibility);
        this.repeatButton.setVisibility(visibility);
    }

    /**
     * Queries MediaStore audio, appends one map per row to soundList sorted by title, and looks
     * for the previously chosen track. It is called from LoadSoundsTask.doInBackground with pass
     * 0, which asks only for rows flagged as music; when that returns nothing it calls itself once
     * with pass 1 and no filter.
     */
    @SuppressLint("InlinedApi")
    private void loadSounds(int pass) {
        String filterClause;
        boolean matchesSelectedRingtone = false;
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {"title", "artist", "album", "_data", "_id", "duration"};
        if (pass > 0) {
            filterClause = null;
        } else {
            filterClause = "is_music != 0";
        }
        try {
            // Grants read permission for the audio URI to the app's package. Failure is ignored,
            // and the query below is tried anyway.
            this.activity.grantUriPermission("com.evribex.tasksfreemillenium", uri, 1);
        } catch (Exception e) {
        }
        this.selectedPosition = -1;
        String selectedPath = "";
        String selectedTitle = selectedPath;
        // Defaults reported to the host if the matched row sets nothing else: ten minutes, as text
        // and as 600000.
        String selectedDuration = "10:00";
        int selectedDurationNum = 60 * 10 * 1000;
        // A previous track is searched for only when the selection belongs to this list.
        if (SoundPickerActivity.defaultTab == 2) {
            selectedPath = SoundPickerActivity.ringPath;
            selectedTitle = SoundPickerActivity.ringTitle;
            matchesSelectedRingtone = true;
        }
        ContentResolver contentResolver = this.activity.getContentResolver();
        Cursor cursor = null;
        try {
            // A failed query leaves cursor null, and the finally block then sees an empty list.
            cursor = contentResolver.query(uri, projection, filterClause, null, "title");
        } catch (Exception e) {
        }
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int index = 0;

                do {
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    String artist = cursor.getString(cursor.getColumnIndex("artist"));
                    String albumValue = cursor.getString(cursor.getColumnIndex("album"));
                    String id = cursor.getString(cursor.getColumnIndex("_id"));
                    String albumInfoSeparator;
                    boolean noArtist;
                    // An empty artist or the placeholder "<unknown>" counts as no artist.
                    if (artist != null && artist.length() > 0 && !artist.equals("<unknown>")) {
                        albumInfoSeparator = "     ";
                        noArtist = false;
                    } else {
                        artist = "";
                        albumInfoSeparator = "";
                        noArtist = true;
                    }
                    String artistColumn = artist;
                    // SoundInfo becomes "Artist     - Album" when both exist, the album alone when
                    // there is no artist, and the artist alone when there is no album.
                    if (albumValue != null && albumValue.length() > 0 && !albumValue.equals("<unknown>")) {
                        if (!noArtist) {
                            albumValue = artist + albumInfoSeparator + "- " + albumValue;
                        }
                        artistColumn = albumValue;
                    }
                    // Builds the playable content URI from the row id.
                    String soundPath = "content://media/external/audio/media/" + id;
                    int duration = 600000;
                    try {
                        // MediaStore gives milliseconds, converted here to whole seconds: 215400
                        // becomes 215, which formatDuration shows as "3:35".
                        duration = (int) Long.parseLong(cursor.getString(cursor.getColumnIndex("duration")));
                        duration /= 1000;
                    } catch (Exception e) {
                    }
                    String playTime = "10:00";
                    try {
                        playTime = formatDuration(duration, 0);
                    } catch (Exception e) {
                    }
                    HashMap<String, Object> soundItem = new HashMap<>();
                    soundItem.put("ItemType", 1);
                    soundItem.put("ExpandState", 0);
                    soundItem.put("SoundPath", soundPath);
                    soundItem.put("SoundName", title);
                    soundItem.put("SoundInfo", artistColumn);
                    soundItem.put("SoundDuration", playTime);
                    soundItem.put("SoundDurationNum", duration);
                    soundItem.put("SoundPlay", 0);
                    soundItem.put("Position", index);
                    soundItem.put("SoundID", id);
                    this.soundList.add(soundItem);
                    // Find the previously chosen sound by path, or else by title
                    if (matchesSelectedRingtone) {
                        // A path match wins and adopts that row's title. Otherwise a row with the
                        // same title adopts that row's path, so a renamed URI can still be found.
                        // A later row that also matches replaces the earlier match.
                        boolean matched;
                        if (soundPath.equals(selectedPath)) {
                            this.selectedPosition = index;
                            selectedTitle = title;
                            matched = true;
                        } else if (!title.equals(selectedTitle)) {
                            matched = false;
                        } else {
                            this.selectedPosition = index;
                            selectedPath = soundPath;
                            matched = true;
                        }
                        if (matched) {
                            selectedDurationNum = duration;
                            selectedDuration = playTime;
                        }
                    }
                    index++;
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            ArrayList<HashMap<String, Object>> arrayList = this.soundList;
            if (arrayList != null) {
                // Rebuilds the radio states as all false, with exactly one entry per loaded row.
                this.checkedList = new ArrayList<>(Arrays.asList(new Boolean[arrayList.size()]));
                Collections.fill(this.checkedList, false);
                // Keeps a full copy of the loaded rows, which the filter searches and
                // refreshSoundList restores.
                this.adapter.sourceList = new ArrayList<>(this.soundList);
            }
            try {
                int positionToCheck = this.selectedPosition;
                if (positionToCheck > -1) {
                    // Marks the found row and reports it to the host with its looked-up title,
                    // path and duration. Any exception here, such as the fragment being detached,
                    // falls back to the random option when this tab held the selection.
                    this.checkedList.set(positionToCheck, true);
                    ((SoundPickerActivity) requireActivity()).setRingInfo(selectedTitle, selectedPath, 1, selectedDuration, selectedDurationNum, this.selectedPosition, 2);
                    this.pendingSelectRandom = false;
                } else if (matchesSelectedRingtone) {
                    this.pendingSelectRandom = true;
                }
            } catch (Exception e3) {
                if (matchesSelectedRingtone) {
                    this.pendingSelectRandom = true;
                }
            }
            // No music found: retry once without the is_music filter
            ArrayList<HashMap<String, Object>> arrayList2 = this.soundList;
            if (arrayList2 == null || arrayList2.size() == 0) {
                // The second pass has no is_music filter, so any audio counts. Only if that also
                // finds nothing is random requested.
                if (pass == 0) {
                    loadSounds(1);
                } else {
                    this.pendingSelectRandom = true;
                }
            }
        }
    }

    /**
     * Posts the scroll on the calling thread's looper after j milliseconds, giving the
     * RecyclerView time to lay out new data first.
     */
    private void scrollToPositionDelayed(int i, long j) {
        new Handler(Looper.myLooper()).postDelayed(() -> scrollToPosition(i), j);
    }

    private void scrollToPosition(int i) {
        try {
            this.soundsRecycler.smoothScrollToPosition(i);
        } catch (Exception e) {
        }
    }

    /**
     * Restores the full list after filtering, when the shown list has fewer rows than sourceList.
     * It re-checks the selected track at its full-list index and scrolls to it after 50 ms. Any
     * exception leaves the current list in place.
     */
    void refreshSoundList() {
        try {
            if (this.soundList.size() < this.adapter.sourceList.size()) {
                boolean selectedCheckedItem = false;
                if (SoundPickerActivity.selectedPosition > -1 && SoundPickerActivity.defaultTab == 2) {
                    // selectedPosition may index the filtered list or, if the filter excluded the
                    // selected sound, the full list. The full-list index is found again from the
                    // selected path before the list is swapped.
                    for (int i = 0; i < this.adapter.sourceList.size(); ++i) {
                        if (Objects.equals(SoundPickerActivity.ringPath, this.adapter.sourceList.get(i).get("SoundPath"))) {
                            SoundPickerActivity.selectedPosition = i;
                            selectedCheckedItem = true;
                            break;
                        }
                    }
                }
                // soundList is replaced by a copy of sourceList, so later filters don't change the
                // stored full list.
                this.soundList.clear();
                this.soundList = new ArrayList<>(this.adapter.sourceList);
                this.checkedList = new ArrayList<>(Arrays.asList(new Boolean[this.soundList.size()]));
                Collections.fill(this.checkedList, false);
                if (selectedCheckedItem) {
                    this.checkedList.set(SoundPickerActivity.selectedPosition, true);
                }
                notifyListChanged();
                if (selectedCheckedItem) {
                    scrollToPositionDelayed(SoundPickerActivity.selectedPosition, 50L);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Unchecks the random radio 20 ms later. The listener then hides the repeat controls.
     */
    void uncheckRandomDelayed() {
        new Handler(Looper.myLooper()).postDelayed(() -> uncheckRandom(), 20L);
    }

    private void uncheckRandom() {
        try {
            if (this.randomCheckBox.isChecked()) {
                this.randomCheckBox.setChecked(false);
                // Shows the unchecked state at once, without the button's animation.
                this.randomCheckBox.jumpDrawablesToCurrentState();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts an asynchronous filter. soundList changes only later, when SoundFilter publishes its
     * results.
     */
    void filterSounds(String str) {
        try {
            this.adapter.getFilter().filter(str);
        } catch (Exception e) {
        }
    }

    void notifyListChanged() {
        try {
            this.adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    /**
     * Turns seconds into "m:ss", or "h:mm:ss" when an hour or more: 75 gives "1:15" and 3725 gives
     * "1:02:05". With n == 0, as for track lengths, a zero length shows as "0:01"; with n == 1,
     * used for elapsed play time, zero stays "0:00".
     */
    private String formatDuration(int duration, int n) {
        int hours = duration / 3600;
        int minutes = (duration % 3600) / 60;
        int seconds = duration % 60;
        if (n == 0 && hours == 0 && minutes == 0 && seconds == 0) {
            seconds = 1;
        }
        String secondsText = String.format(Locale.US, "%02d", seconds);
        String minutesText = String.format(Locale.US, "%d", minutes);
        if (hours > 0) {
            minutesText = String.format(Locale.US, "%02d", minutes);
        }
        String timeText = minutesText + ":" + secondsText;
        if (hours > 0) {
            timeText = String.format(Locale.US, "%d", hours) + ":" + timeText;
        }
        return timeText;
    }

    /**
     * Holds one row's views and applies the fragment's colours, font, sizes and shadow once, when
     * the holder is created. Taps on the play icon and on the card are handled here.
     */
    private class SoundViewHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final TextView durationText;
        final TextView infoText;
        final AppCompatRadioButton checkBox;
        final ImageView playIcon;
        final CardView cardView;

        SoundViewHolder(View view) {
            super(view);
            CardView cardView = (CardView) view.findViewById(R.id.SoundCardView);
            this.cardView = cardView;
            cardView.setBackgroundResource(R.drawable.layout_checkbox2);
            this.nameText = (TextView) view.findViewById(R.id.SoundName);
            this.durationText = (TextView) view.findViewById(R.id.SoundDuration);
            this.infoText = (TextView) view.findViewById(R.id.SoundInfo);
            this.checkBox = (AppCompatRadioButton) view.findViewById(R.id.SoundCheckBox);
            ImageView imageView = (ImageView) view.findViewById(R.id.SoundPlay);
            this.playIcon = imageView;
            this.nameText.setTextColor(SoundPickerFragment2.this.titleColor);
            this.durationText.setTextColor(SoundPickerFragment2.this.textColor);
            this.infoText.setTextColor(SoundPickerFragment2.this.textColor);
            // The same rule as the random radio: tint only when the button colour setting is above
            // 0. The play icon is tinted even when tintList is null.
            if (SoundPickerFragment2.this.buttonTextSetting > 0) {
                try {
                    imageView.setColorFilter(SoundPickerFragment2.this.buttonColor);
                    if (SoundPickerFragment2.this.tintList != null) {
                        CompoundButtonCompat.setButtonTintList(this.checkBox, SoundPickerFragment2.this.tintList);
                    }
                } catch (Exception e) {
                }
            }
            this.nameText.setTypeface(SoundPickerFragment2.this.font);
            this.durationText.setTypeface(SoundPickerFragment2.this.font);
            this.infoText.setTypeface(SoundPickerFragment2.this.font);
            this.nameText.setTextSize(0, SoundPickerFragment2.this.titleSize);
            this.durationText.setTextSize(0, SoundPickerFragment2.this.textSize);
            this.infoText.setTextSize(0, SoundPickerFragment2.this.textSize);
            if (SoundPickerFragment2.this.shadowMode == 1 || SoundPickerFragment2.this.shadowMode == 3) {
                this.nameText.setShadowLayer(1.0f, SoundPickerFragment2.this.shadowColor, 0.0f, 0);
                this.durationText.setShadowLayer(1.0f, SoundPickerFragment2.this.shadowColor, 0.0f, 0);
                this.infoText.setShadowLayer(1.0f, SoundPickerFragment2.this.shadowColor, 0.0f, 0);
            }
            this.playIcon.setOnClickListener(view2 -> this.onPlayClick(view2));
            this.cardView.setOnClickListener(view2 -> this.onCardClick(view2));
        }

        /**
         * Uses the adapter position, or the layout position when that is NO_POSITION (-1), as
         * during a pending update. Both click handlers ignore a result of -1.
         */
        private int currentPosition() {
            int adapterPosition = getAdapterPosition();
            int i = adapterPosition != -1? adapterPosition : getLayoutPosition();
            return i;
        }

        /**
         * Toggles playback for the tapped row. It first clears the first row marked as playing and
         * refreshes it. Then the host plays the tapped row if its SoundPlay was 0, or stops the
         * player otherwise, including when the state couldn't be read (-1).
         */
        private void onPlayClick(View view) {
            int position = currentPosition();
            if (position == -1) {
                return;
            }
            if (SoundPickerFragment2.this.warnIfNoSounds()) {
                return;
            }
            int playState = -1;
            try {
                Object obj = SoundPickerFragment2.this.soundList.get(position).get("SoundPlay");
                Objects.requireNonNull(obj);
                playState = (Integer) obj;
            } catch (Exception e) {
            }
            int index = 0;
            while (true) {
                // Only the first row with SoundPlay == 1 is reset, because the loop breaks after
                // it.
                if (index >= SoundPickerFragment2.this.soundList.size()) {
                    break;
                }
                int state = -1;
                try {
                    Object obj2 = SoundPickerFragment2.this.soundList.get(index).get("SoundPlay");
                    Objects.requireNonNull(obj2);
                    state = (Integer) obj2;
                } catch (Exception e2) {
                }
                if (state == 1) {
                    SoundPickerFragment2.this.soundList.get(index).put("SoundPlay", 0);
                    try {
                        SoundPickerFragment2.this.adapter.notifyItemChanged(index);
                    } catch (Exception e3) {
                        SoundPickerFragment2.this.adapter.notifyDataSetChanged();
                    }
                    break;
                } else {
                    index++;
                }
            }
            try {
                // Refreshes the tapped row with no payload, so the full bind redraws its play icon
                // from SoundPlay.
                SoundPickerFragment2.this.adapter.notifyItemChanged(position);
            } catch (Exception e4) {
            }
            SoundPickerActivity hostActivity = (SoundPickerActivity) SoundPickerFragment2.this.requireActivity();
            if (playState == 0) {
                hostActivity.playSound(position);
            } else {
                hostActivity.stopPlayer();
            }
        }

        /**
         * Selects the tapped row as the chosen sound; tapping a row that is already checked does
         * nothing. It checks the new row and unchecks the previous selection, whether a row here
         * or a choice in another tab. It then clears the random radio and reports the track to the
         * host through selectSoundAt.
         */
        private void onCardClick(View view) {
            boolean isChecked;
            int position = currentPosition();
            if (position == -1) {
                return;
            }
            try {
                // Fails when checkedList is null or shorter than the position. It is then rebuilt
                // as all false for the current soundList, and the row counts as unchecked.
                isChecked = SoundPickerFragment2.this.checkedList.get(position);
            } catch (Exception e) {
                try {
                    if (SoundPickerFragment2.this.soundList == null) {
                        SoundPickerFragment2.this.soundList = new ArrayList<>();
                    }
                    SoundPickerFragment2.this.checkedList = new ArrayList<>(Arrays.asList(new Boolean[SoundPickerFragment2.this.soundList.size()]));
                    Collections.fill(SoundPickerFragment2.this.checkedList, false);
                } catch (NullPointerException exception) {
                }
                isChecked = false;
            }
            if (!isChecked) {
                try {
                    SoundPickerFragment2.this.checkedList.set(position, true);
                } catch (Exception e) {
                    // If the rebuilt list is still too short, the flag is appended instead.
                    SoundPickerFragment2.this.checkedList.add(true);
                }
                // Payload "-1" makes onBindViewHolder only check the radio, without rebinding the
                // text.
                SoundPickerFragment2.this.adapter.notifyItemChanged(position, "-1");
                if (SoundPickerActivity.defaultTab == 2) {
                    int selectedPosition = SoundPickerActivity.selectedPosition;
                    // A previous index of -1 in this tab means random was chosen. The random radio
                    // is set here and then cleared below, so it ends unchecked and its listener
                    // hides the repeat controls.
                    if (selectedPosition == -1) {
                        SoundPickerFragment2.this.randomCheckBox.setChecked(true);
                    } else if (selectedPosition < SoundPickerFragment2.this.checkedList.size()) {
                        SoundPickerFragment2.this.checkedList.set(selectedPosition, false);
                        SoundPickerFragment2.this.adapter.notifyItemChanged(selectedPosition, "1");
                    }
                } else {
                    ((SoundPickerActivity) SoundPickerFragment2.this.requireActivity()).clearSelection(-1);
                }
                if (SoundPickerFragment2.this.randomCheckBox != null && SoundPickerFragment2.this.randomCheckBox.isChecked()) {
                    SoundPickerFragment2.this.randomCheckBox.setChecked(false);
                }
                try {
                    SoundPickerFragment2.this.selectSoundAt(position);
                    SoundPickerFragment2.this.checkedList.set(position, true);
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Serves rows from soundList, not sourceList, so the item count follows the current filter.
     * Full and partial binding both happen in the payload overload of onBindViewHolder.
     */
    class SoundAdapter extends RecyclerView.Adapter<SoundViewHolder> implements Filterable {
        /**
         * The full unfiltered rows, set by loadSounds. Filtering reads it and never changes its
         * size.
         */
        ArrayList<HashMap<String, Object>> sourceList;

        @Override
        public int getItemCount() {
            ArrayList<HashMap<String, Object>> arrayList = SoundPickerFragment2.this.soundList;
            return arrayList != null ? arrayList.size() : 0;
        }

        /**
         * Each call returns a new SoundFilter, so filter state isn't shared between calls.
         */
        @Override
        public Filter getFilter() {
            return new SoundFilter();
        }

        @Override
        public SoundViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(SoundPickerFragment2.this.activity).inflate(R.layout.sound_card2, parent, false);
            return new SoundViewHolder(view);
        }

        /**
         * RecyclerView calls the payload overload, which handles the empty-payload case itself, so
         * this one stays empty.
         */
        @Override
        public void onBindViewHolder(SoundViewHolder holder, int position) {
        }

        /**
         * Picks the work from the payload: "-1" checks the radio, "1" unchecks it, "2" resets the
         * play icon, "0" shows the host's elapsed playing time, and no payload does a full bind.
         * The position is taken from the holder when it has one. Any error is shown in a Snackbar
         * rather than thrown.
         */
        @Override
        public void onBindViewHolder(SoundViewHolder holder, int position, List<Object> payloads) {
            int index = position;
            try {
                index = holder.getAdapterPosition();
                if (index == -1) {
                    index = holder.getLayoutPosition();
                }
            } catch (Exception e) {
            }
            if (index > -1) {
                try {
                    if (payloads.contains("-1")) {
                        holder.checkBox.setChecked(true);
                    } else if (payloads.contains("1")) {
                        holder.checkBox.setChecked(false);
                    } else if (payloads.contains("2")) {
                        holder.playIcon.setImageResource(SoundPickerFragment2.this.idleIcon);
                    } else {
                        HashMap<String, Object> item = SoundPickerFragment2.this.soundList.get(index);
                        // The elapsed time uses n == 1, so zero seconds shows as "0:00".
                        if (payloads.contains("0")) {
                            holder.durationText.setText(SoundPickerFragment2.this.formatDuration(((SoundPickerActivity) SoundPickerFragment2.this.requireActivity()).elapsedSeconds, 1));
                            holder.durationText.setSelected(true);
                        } else {
                            String name = (String) item.get("SoundName");
                            holder.nameText.setText(name);
                            holder.nameText.setSelected(true);
                            String duration = (String) item.get("SoundDuration");
                            holder.durationText.setText(duration);
                            holder.durationText.setSelected(true);
                            String info = (String) item.get("SoundInfo");
                            holder.infoText.setText(info);
                            holder.infoText.setSelected(true);
                            try {
                                ArrayList<Boolean> list = SoundPickerFragment2.this.checkedList;
                                // Rows beyond checkedList, as after a list swap, are shown
                                // unchecked.
                                if (list != null && index < list.size()) {
                                    holder.checkBox.setChecked(SoundPickerFragment2.this.checkedList.get(index));
                                }
                                else {
                                    holder.checkBox.setChecked(false);
                                }
                            } catch (Exception e2) {
                            }
                            Object playState = item.get("SoundPlay");
                            Objects.requireNonNull(playState);
                            // SoundPlay 1 shows the playing icon; any other value shows the idle
                            // icon.
                            if ((Integer) playState == 1) {
                                holder.playIcon.setImageResource(SoundPickerFragment2.this.playingIcon);
                            } else {
                                holder.playIcon.setImageResource(SoundPickerFragment2.this.idleIcon);
                            }
                        }
                    }
                } catch (Exception throwable) {
                    Snackbar.make(SoundPickerFragment2.this.soundsRecycler, "Error! Can't load Musics: " + throwable, 0).show();
                }
            }
        }
    }

    /**
     * Filters sourceList by a substring of name and info. It runs in two steps: performFiltering
     * builds the new lists, and refreshAfterFilter installs them on the UI thread.
     */
    class SoundFilter extends Filter {
        /**
         * Scroll target for refreshAfterFilter, or -1 for no scroll.
         */
        int selectedIndex;
        /**
         * Passed to publishResults through these fields; the returned FilterResults stays empty.
         */
        private ArrayList<HashMap<String, Object>> filteredList;
        private ArrayList<Boolean> filteredChecked;

        /**
         * Runs on the Filter's worker thread. An empty query copies the full list. Otherwise a row
         * matches when its lowercased name and info, joined by a space, contain the query, so
         * query letters must be lowercase to match. Matched rows get SoundPlay reset to 0 in the
         * shared maps.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String text = constraint.toString();
            this.selectedIndex = -1;
            ArrayList<HashMap<String, Object>> filtered = new ArrayList<>();
            if (text.isEmpty()) {
                filtered = new ArrayList<>(SoundPickerFragment2.this.adapter.sourceList);
            } else {
                int i;
                for (i = 0; i < SoundPickerFragment2.this.adapter.sourceList.size(); ++i) {
                    HashMap<String, Object> item = SoundPickerFragment2.this.adapter.sourceList.get(i);
                    String name = (String) item.get("SoundName");
                    String info = (String) item.get("SoundInfo");
                    Objects.requireNonNull(name);
                    Objects.requireNonNull(info);
                    String searchValue = name.toLowerCase(Locale.ROOT) + " " + info.toLowerCase(Locale.ROOT);
                    // Name and info joined by the space have length at least 1, so a row whose
                    // name and info are both empty is never matched.
                    if (searchValue.length() > 1 && searchValue.contains(text)) {
                        item.put("SoundPlay", 0);
                        filtered.add(item);
                    }
                }
            }
            ArrayList<Boolean> checked = new ArrayList<>(Arrays.asList(new Boolean[filtered.size()]));
            Collections.fill(checked, false);
            // Looks for the selected track's path in the filtered rows and moves
            // SoundPickerActivity.selectedPosition to that filtered index. When the path is
            // missing, selectedPosition keeps its old index, which refreshSoundList resolves again
            // by path.
            if (SoundPickerActivity.selectedPosition > -1 && SoundPickerActivity.defaultTab == 2) {
                String selectedPath = SoundPickerActivity.ringPath;
                for (int i = 0; i < filtered.size(); ++i) {
                    if (selectedPath.equals(filtered.get(i).get("SoundPath"))) {
                        this.selectedIndex = i;
                        checked.set(i, true);
                        SoundPickerActivity.selectedPosition = i;
                        break;
                    }
                }
                // A scroll target is kept only when the filter returned every row.
                if (filtered.size() < SoundPickerFragment2.this.adapter.sourceList.size()) {
                    this.selectedIndex = -1;
                }
            }
            this.filteredList = filtered;
            this.filteredChecked = checked;
            return new FilterResults();
        }

        /**
         * Filter already calls this on the UI thread; runOnUiThread then runs the swap at once or
         * queues it.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults result) {
            SoundPickerFragment2.this.activity.runOnUiThread(() -> this.refreshAfterFilter());
        }

        /**
         * Replaces soundList and checkedList together, so their sizes match. It clears the
         * recycled views so old rows aren't reused, then redraws and scrolls to the kept
         * selection.
         */
        private void refreshAfterFilter() {
            SoundPickerFragment2.this.soundList = this.filteredList;
            SoundPickerFragment2.this.checkedList = this.filteredChecked;
            try {
                SoundPickerFragment2.this.soundsRecycler.getRecycledViewPool().clear();
            } catch (Exception e) {
            }
            SoundPickerFragment2.this.adapter.notifyDataSetChanged();
            if (this.selectedIndex > -1) {
                SoundPickerFragment2.this.scrollToPositionDelayed(this.selectedIndex, 0L);
            }
        }
    }

    /**
     * Loads the sound list through BackgroundTask, then updates the UI in onPostExecute.
     */
    private class LoadSoundsTask extends BackgroundTask<String, String> {
        /**
         * Always starts with the music-only pass, and the result string isn't used.
         */
        @Override
        public String doInBackground(String... params) {
            SoundPickerFragment2.this.loadSounds(0);
            return "Executed";
        }

        /**
         * Does nothing once the activity is finishing. Otherwise it redraws the list, hides the
         * progress bar and shows the random row. It then either applies the pending random choice
         * or scrolls to the row found by loadSounds.
         */
        @Override
        public void onPostExecute(String result) {
            if (!SoundPickerFragment2.this.activity.isFinishing()) {
                SoundPickerFragment2.this.notifyListChanged();
                try {
                    SoundPickerFragment2.this.loadingIndicator.setVisibility(View.GONE);
                    SoundPickerFragment2.this.randomLayout.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                }
                if (SoundPickerFragment2.this.pendingSelectRandom) {
                    // With no sounds the random choice isn't applied, and pendingSelectRandom
                    // stays set.
                    if (SoundPickerFragment2.this.warnIfNoSounds()) {
                        return;
                    }
                    SoundPickerFragment2.this.randomCheckBox.setChecked(true);
                    SoundPickerActivity.defaultTab = 2;
                    SoundPickerActivity.alarmType = 8;
                    SoundPickerActivity.selectedPosition = -1;
                    SoundPickerActivity.ringTitle = SoundPickerFragment2.this.randomSoundName;
                    SoundPickerActivity.ringPath = SoundPickerFragment2.this.randomSoundValue;
                    SoundPickerFragment2.this.pendingSelectRandom = false;
                } else if (SoundPickerFragment2.this.selectedPosition > -1) {
                    // Scrolls after 50 ms so the new items are laid out first. selectedPosition is
                    // then cleared so the scroll happens only once.
                    SoundPickerFragment2.this.scrollToPositionDelayed(SoundPickerFragment2.this.selectedPosition, 50L);
                    SoundPickerFragment2.this.selectedPosition = -1;
                }
            }
        }
    }
}
