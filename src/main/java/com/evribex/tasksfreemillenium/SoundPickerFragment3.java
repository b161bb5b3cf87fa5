/*
 * Shows the device's ringtones in a RecyclerView, lets the user preview, pick or filter an entry,
 * and offers a separate Random choice above the list. On first view creation it reads theme, font
 * and size preferences. LoadSoundsTask then queries RingtoneManager into a list of maps and marks
 * the entry matching the selection stored in SoundPickerActivity's static fields.
 * LoadDurationsTask afterwards fills in each entry's duration. SoundFilter can swap the shown list
 * sounds and its parallel checkedStates for filtered copies while adapter.allSounds keeps the full
 * list, and refreshSounds restores it. Selections, playback and the Random choice go back to
 * SoundPickerActivity through its static fields or through setRingInfo, clearSelection, playSound
 * and stopPlayer.
 */
package com.evribex.tasksfreemillenium;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * Caches its inflated view across onCreateView calls, so the preference-derived styling fields
 * below are computed once per fragment instance.
 */
public class SoundPickerFragment3 extends Fragment {

    private Activity activity;
    private Context context;
    private View rootView;
    /**
     * List the adapter shows, either the full list or a filtered copy; each map put in it by
     * loadRingtones has SoundPath, SoundName, SoundDuration, SoundDurationNum, SoundPlay and
     * Position keys.
     */
    ArrayList<HashMap<String, Object>> sounds;
    /**
     * Checked flag per row, kept index-aligned with sounds; each place that replaces sounds also
     * builds a new list of the same size.
     */
    ArrayList<Boolean> checkedStates;
    SoundAdapter adapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private String randomName, randomPath;
    private AppCompatRadioButton randomCheckBox;
    /**
     * Stays null when the TitlesColor preference is 20, in which case radio buttons keep their
     * default tint.
     */
    private ColorStateList tintList=null;
    /**
     * Computed once in onCreateView and read by each view holder's constructor, so they must be
     * set before the adapter creates holders.
     */
    private int shadowColor, nameColor, durationColor, playIconColor, buttonTextColor, stopIconRes, playIconRes, textStyle;
    private Typeface typeface;
    private float nameTextSize, durationTextSize;
    /**
     * Index in sounds of the entry matching the stored selection, found by loadRingtones; -1 when
     * none, and reset to -1 once the list has scrolled to it.
     */
    private int pendingPosition;
    /**
     * Set by loadRingtones when this tab held the selection but no entry matched it, so
     * LoadSoundsTask.onPostExecute switches the selection to Random.
     */
    private boolean pendingRandomSelect = false;
    private LinearLayout randomLayout;

    /**
     * Splits seconds into hours, minutes and seconds; minutes are zero-padded only when an hour
     * part is shown. For example 3725 gives 1:02:05 and 75 gives 1:15, while 0 gives 0:01 with
     * forceMin 0 but 0:00 with forceMin 1.
     */
    private String formatDuration(int seconds, int forceMin) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        boolean showMinutes = hours > 0;

        String minStr = showMinutes ? String.format(Locale.US, "%02d", minutes) : String.format(Locale.US, "%d", minutes);

        // loadDurations passes 0, so a clip shorter than one second is listed as 0:01; the
        // elapsed-time display passes 1 and can show 0:00.
        if (forceMin == 0) {
            if (hours == 0 && minutes == 0 && secs == 0) {
                secs = 1;
            }
        }

        String secStr = String.format(Locale.US, "%02d", secs);
        String duration = minStr + ":" + secStr;

        if (hours > 0) {
            String hrStr = String.format(Locale.US, "%d", hours);
            duration = hrStr + ":" + duration;
        }

        return duration;
    }

    /**
     * Filtering runs asynchronously and the result arrives later through
     * SoundFilter.publishResults; an exception here, such as the adapter not existing yet, is
     * swallowed.
     */
    void applyFilter(String query) {
        try {
            adapter.getFilter().filter(query);
        } catch (Exception ignored) {
        }
    }

    /**
     * Hands its result through its own fields instead of FilterResults: performFiltering fills
     * filteredSounds, filteredStates and matchedPosition, and publishResults copies them into the
     * fragment. Each getFilter call makes a new instance.
     */
    class SoundFilter extends Filter {

        /**
         * Row to scroll to after publishing, or -1; forced to -1 whenever the result is shorter
         * than the full list.
         */
        int selectedPosition;
        /**
         * Index of the stored selection within the filtered list, or -1 if it was filtered out or
         * this tab does not hold it.
         */
        int matchedPosition = -1;
        ArrayList<HashMap<String, Object>> filteredSounds;
        ArrayList<Boolean> filteredStates;

        /**
         * Drops recycled holders before the full rebind, then scrolls only when selectedPosition
         * survived filtering.
         */
        private void notifyFiltered() {
            try {
                recyclerView.getRecycledViewPool().clear();
            } catch (Exception ignored) {
            }
            adapter.notifyDataSetChanged();
            if (selectedPosition > -1) {
                scrollToPositionDelayed(selectedPosition, 0);
            }
        }

        /**
         * An empty query copies the full list. Otherwise each entry whose lowercased name is
         * longer than one character and contains the query is kept, and its SoundPlay is reset to
         * 0 in the map, which allSounds shares. A new all-false checked list follows, and if
         * SoundPickerActivity's selection is on this tab the first row with the stored path is
         * checked.
         */
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            String filterString = charSequence.toString();

            selectedPosition = -1;

            SoundFilter.FilterResults results = new SoundFilter.FilterResults();

            // sounds is shared with the adapter, so the new list is built here on the filter's
            // worker thread and only swapped in by publishResults on the UI thread.
            ArrayList<HashMap<String, Object>> filtered = new ArrayList<>();

            if (filterString.isEmpty()) {
                filtered = new ArrayList<>(adapter.allSounds);
            } else {
                HashMap<String, Object> map = new HashMap<>();
                for (int i = 0; i < adapter.allSounds.size(); i++) {
                    map = adapter.allSounds.get(i);
                    String ringName = (String) map.get("SoundName");
                    Objects.requireNonNull(ringName);
                    // Only the name is lowercased; the query is compared exactly as passed in.
                    ringName = ringName.toLowerCase(Locale.ROOT);
                    if (ringName.length() > 1 && ringName.contains(filterString)) {
                        map.put("SoundPlay", 0);
                        filtered.add(map);
                    }
                }
            }

            // Arrays.asList over a new Boolean array gives a fixed-size list of nulls; copying it
            // into an ArrayList and filling it with FALSE gives a resizable all-false list of
            // equal length. The same idiom is used elsewhere in this class.
            ArrayList<Boolean> states = new ArrayList<>(Arrays.asList(new Boolean[filtered.size()]));
            Collections.fill(states, Boolean.FALSE);
            matchedPosition = -1;

            // The literal 1 here is the value of RingtoneManager.TYPE_RINGTONE, which the other
            // checks of defaultTab use by name.
            if (SoundPickerActivity.selectedPosition > -1 && SoundPickerActivity.defaultTab == 1) {
                HashMap<String, Object> map = new HashMap<>();
                String path = SoundPickerActivity.ringPath;
                for (int i = 0; i < filtered.size(); i++) {
                    map = filtered.get(i);
                    if (path.equals(map.get("SoundPath"))) {
                        states.set(i, Boolean.TRUE);
                        selectedPosition = i;
                        matchedPosition = i;
                        break;
                    }
                }

                // With a filtered result the match is still checked and recorded, but no scroll is
                // requested; for example 3 matches out of 40 keeps matchedPosition and sets
                // selectedPosition to -1.
                int count = filtered.size();
                if (count < adapter.allSounds.size()) {
                    selectedPosition = -1;
                }
            }

            filteredSounds = filtered;
            filteredStates = states;
            return results;
        }

        /**
         * Swaps the fragment's lists on the UI thread and, if the stored selection was found,
         * rewrites SoundPickerActivity.selectedPosition to its filtered index; refreshSounds later
         * maps it back through the Position key.
         */
        @Override
        protected void publishResults(CharSequence charSequence, SoundFilter.FilterResults filterResults) {
            activity.runOnUiThread(() -> {
                sounds = filteredSounds;
                checkedStates = filteredStates;
                if (matchedPosition > -1) {
                    SoundPickerActivity.selectedPosition = matchedPosition;
                }
                notifyFiltered();
            });
        }
    }

    /**
     * Inflates once; on later calls it detaches the cached view from its old parent and returns it
     * without rerunning setup, so the loaded list and selection survive. A null container returns
     * no view. First-time setup derives colors, font and sizes from PreferenceStore, wires the
     * Random row and starts LoadSoundsTask.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        if (viewGroup == null) {
            return null;
        }

        if (rootView == null) {
            rootView = layoutInflater.inflate(R.layout.soundfragment, viewGroup, false);
            activity = getActivity();
            Objects.requireNonNull(activity);
            context = activity.getApplicationContext();
            super.onCreate(bundle);
        } else {
            try {
                // When the cached view has no parent, removeView on the null parent throws and the
                // exception is ignored.
                ViewGroup parent = (ViewGroup) rootView.getParent();
                parent.removeView(rootView);
            } catch (Exception ignored) {
            }
            return rootView;
        }

        stopIconRes = 2131230996;
        playIconRes = 2131230986;

        // Each preference value is an index into the TextColors array; when the entry at that
        // index is not a resource, TitlesColors is used.
        int themeColor = PreferenceStore.getInt(context, "TitlesColor", 20);
        textStyle = PreferenceStore.getInt(context, "TextColor", 0);
        buttonTextColor = PreferenceStore.getInt(context, "BtnTextColor", 0);

        TypedArray ta = context.getResources().obtainTypedArray(R.array.TextColors);
        int foreColor = ta.getResourceId(themeColor, R.color.TitlesColors);
        int textColor = ta.getResourceId(textStyle, R.color.TitlesColors);
        int buttonTextColorRes = ta.getResourceId(buttonTextColor, R.color.TitlesColors);
        ta.recycle();

        shadowColor = ContextCompat.getColor(context, R.color.TitlesColors);
        durationColor = ContextCompat.getColor(context, textColor);
        nameColor = ContextCompat.getColor(context, foreColor);
        playIconColor = ContextCompat.getColor(context, buttonTextColorRes);
        // For any TitlesColor value other than the default 20, a checked-state tint is built from
        // the name and icon colors.
        if (themeColor != 20) {
            tintList = ThemeUtils.createCheckedColorStateList(nameColor, playIconColor);
        }

        int textFont = PreferenceStore.getInt(context, "TextFont", 1);
        String[] textFontArray = context.getResources().getStringArray(R.array.TextFontArray);
        typeface = ThemeUtils.loadFont(textFont, context, textFontArray);

        // TextSize picks a dimension from TextSizes (default index 3, falling back to text_size5);
        // getDimension returns it in pixels.
        int textSize = PreferenceStore.getInt(context, "TextSize", 3);
        ta = context.getResources().obtainTypedArray(R.array.TextSizes);
        textSize = ta.getResourceId(textSize, R.dimen.text_size5);
        durationTextSize = context.getResources().getDimension(textSize);
        ta.recycle();

        // Names are drawn 10% larger and durations 5% smaller than the base; a 40 px base gives 44
        // px names and 38 px durations.
        nameTextSize = durationTextSize * 1.1f;
        durationTextSize = durationTextSize * 0.95f;

        // Random is stored as the string form of TYPE_RINGTONE rather than as a sound URI.
        randomPath = String.valueOf(RingtoneManager.TYPE_RINGTONE);
        randomName = getString(R.string.Random2);

        // Starts empty so getItemCount returns 0 until LoadSoundsTask has filled the list.
        sounds = new ArrayList<>();

        recyclerView = rootView.findViewById(R.id.SoundsRecyclerview);
        randomLayout = rootView.findViewById(R.id.RandSndMainLayout);
        LinearLayout randomSoundLayout = rootView.findViewById(R.id.RandSndLayout);
        adapter = new SoundAdapter();
        recyclerView.setAdapter(adapter);

        GridLayoutManager layoutManager = new WrapGridLayoutManager(context, 1, RecyclerView.VERTICAL, false);

        recyclerView.setLayoutManager(layoutManager);
        progressBar = rootView.findViewById(R.id.LoadingIndic);
        
        randomCheckBox = rootView.findViewById(R.id.RandSndCheckBox);
        TextView randomSoundText = rootView.findViewById(R.id.RandSndName);
        randomSoundText.setTextColor(nameColor);
        // The Random radio button is tinted only when a tint exists and the button text color
        // index is above 0; each row's radio button follows the same rule.
        if (tintList != null) {
            if (buttonTextColor > 0) {
                try {
                    CompoundButtonCompat.setButtonTintList(randomCheckBox, tintList);
                } catch (Exception ignored) {
                }
            }
        }
        randomSoundText.setTypeface(typeface);
        randomSoundText.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize);
        if (textStyle == 1 || textStyle == 3) {
            randomSoundText.setShadowLayer(1, shadowColor, 0, 0);
        }

        randomSoundLayout.setOnClickListener(this::onRandomClicked);

        // The progress bar stays visible until this task's onPostExecute hides it.
        new LoadSoundsTask().execute();

        return rootView;
    }

    /**
     * Acts only when Random is not already checked and the list is not empty. It unchecks the
     * previous row if this tab held the selection, or asks the activity to clear the other tab,
     * then stores Random as the selection in SoundPickerActivity's static fields.
     */
    private void onRandomClicked(View view) {
        if (!randomCheckBox.isChecked()) {
            if (showNoSoundIfEmpty()) {
                return;
            }
            randomCheckBox.setChecked(true);
            if (SoundPickerActivity.defaultTab == RingtoneManager.TYPE_RINGTONE) {
                int position = SoundPickerActivity.selectedPosition;
                // A stored position with no row in the current list is skipped; payload "1" only
                // unchecks the box instead of rebinding the whole row.
                if (position > -1 && position < checkedStates.size()) {
                    checkedStates.set(position, Boolean.FALSE);
                    adapter.notifyItemChanged(position, "1");
                }
            } else {
                ((SoundPickerActivity) requireActivity()).clearSelection(-1);
            }
            SoundPickerActivity.selectedPosition = -1;
            SoundPickerActivity.defaultTab = RingtoneManager.TYPE_RINGTONE;
            SoundPickerActivity.ringTitle = randomName;
            SoundPickerActivity.ringPath = randomPath;
            SoundPickerActivity.alarmType = 7;
        }
    }

    /**
     * Returns true after a long toast when there is nothing to pick, and callers return early on
     * true; the plain message is kept if the string resource cannot be read.
     */
    private boolean showNoSoundIfEmpty() {
        if (sounds == null || sounds.size() == 0) {
            String msg = "No sound!";
            try {
                msg = getString(R.string.AlarmSelectSndNature);
                msg += "!";
            } catch (Exception ignored) {
            }
            try {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            } catch (Exception ignored) {
            }
            return true;
        }
        return false;
    }

    /**
     * Reads the row from the shown list, so position indexes sounds, not allSounds; a missing
     * SoundDurationNum throws, which onItemClicked swallows.
     */
    private void selectSound(int position) {
        HashMap<String, Object> map = sounds.get(position);
        String soundName = (String) map.get("SoundName");
        String ringTone = (String) map.get("SoundPath");
        String duration = (String) map.get("SoundDuration");
        Object durationNumObj = map.get("SoundDurationNum");
        Objects.requireNonNull(durationNumObj);
        int durationNum = (int) durationNumObj;

        ((SoundPickerActivity) requireActivity()).setRingInfo(soundName, ringTone, 0, duration, durationNum, position, RingtoneManager.TYPE_RINGTONE);
    }

    /**
     * Styles its views once from the fragment's precomputed fields, and resolves its row at click
     * time because the row's position can change after binding.
     */
    private class SoundViewHolder extends RecyclerView.ViewHolder {
        final CardView cardView;
        final TextView nameView, durationView;
        final AppCompatRadioButton checkBox;
        final ImageView playButton;

        SoundViewHolder(View view) {
            super(view);

            cardView = view.findViewById(R.id.SoundCardView);
            cardView.setBackgroundResource(R.drawable.layout_checkbox2);
            nameView = view.findViewById(R.id.SoundName);
            durationView = view.findViewById(R.id.SoundDuration);
            checkBox = view.findViewById(R.id.SoundCheckBox);
            playButton = view.findViewById(R.id.SoundPlay);
            nameView.setTextColor(nameColor);
            durationView.setTextColor(durationColor);
            if (buttonTextColor > 0) {
                try {
                    playButton.setColorFilter(playIconColor);
                    if (tintList != null) {
                        CompoundButtonCompat.setButtonTintList(checkBox, tintList);
                    }
                } catch (Exception ignored) {
                }
            }
            nameView.setTypeface(typeface);
            durationView.setTypeface(typeface);
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize);
            durationView.setTextSize(TypedValue.COMPLEX_UNIT_PX, durationTextSize);
            if (textStyle == 1 || textStyle == 3) {
                nameView.setShadowLayer(1, shadowColor, 0, 0);
                durationView.setShadowLayer(1, shadowColor, 0, 0);
            }

            playButton.setOnClickListener(this::onPlayClicked);
            cardView.setOnClickListener(this::onItemClicked);
        }

        /**
         * Falls back to the layout position when the adapter position is unavailable;
         * RecyclerView.NO_ID is -1, the same value RecyclerView uses for no position, so callers
         * test the result against it.
         */
        private int getCurrentPosition() {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_ID) {
                position = getLayoutPosition();
            }

            return position;
        }

        /**
         * A row whose SoundPlay is 0 starts playback through the activity; any other value,
         * including an unreadable one left at -1, stops the player. Before that, the first row
         * marked 1 is reset to 0 and redrawn, and the clicked row is redrawn. This method only
         * clears SoundPlay and never sets it to 1.
         */
        private void onPlayClicked(View view) {
            int position = getCurrentPosition();
            if (position == RecyclerView.NO_ID) {
                return;
            }

            if (showNoSoundIfEmpty()) {
                return;
            }
            int playState = -1;
            try {
                playState = (int) sounds.get(position).get("SoundPlay");
            } catch (Exception ignored) {
            }

            // Stops at the first playing row, so at most one row is reset per click.
            for (int i = 0; i < sounds.size(); i++) {
                int currentPlayState = -1;
                try {
                    currentPlayState = (int) sounds.get(i).get("SoundPlay");
                } catch (Exception ignored) {
                }
                if (currentPlayState == 1) {
                    sounds.get(i).put("SoundPlay", 0);
                    try {
                        // If the single-item update throws, the whole list is rebound instead.
                        adapter.notifyItemChanged(i);
                    } catch (Exception ignored) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
            }

            try {
                adapter.notifyItemChanged(position);
            } catch (Exception ignored) {
            }

            SoundPickerActivity activity = (SoundPickerActivity) requireActivity();
            if (playState == 0) {
                activity.playSound(position);
            } else {
                activity.stopPlayer();
            }
        }

        /**
         * Clicking a row that is already checked does nothing. Otherwise the row is checked at
         * once, the previous selection on this tab is unchecked or the other tab is cleared
         * through the activity, Random is unchecked, and selectSound reports the choice.
         */
        private void onItemClicked(View view) {
            int position = getCurrentPosition();
            if (position == RecyclerView.NO_ID) {
                return;
            }
            boolean selected;
            try {
                selected = checkedStates.get(position);
            } catch (Exception e) {
                selected = false;
                try {
                    if (sounds == null) {
                        sounds = new ArrayList<>();
                    }
                    checkedStates = new ArrayList<>(Arrays.asList(new Boolean[sounds.size()]));
                    Collections.fill(checkedStates, Boolean.FALSE);
                } catch (NullPointerException ignored) {
                }
            }
            if (!selected) {
                try {
                    checkedStates.set(position, Boolean.TRUE);
                } catch (Exception e) {
                    // When position is still past the end, the flag is appended instead, which
                    // lands on position only if position equals the list size.
                    checkedStates.add(Boolean.TRUE);
                }
                adapter.notifyItemChanged(position, "-1");
                if (SoundPickerActivity.defaultTab == RingtoneManager.TYPE_RINGTONE) {
                    int oldPosition = SoundPickerActivity.selectedPosition;
                    // An old position of -1 means Random held the selection; its box is checked
                    // here and unchecked again a few lines below.
                    if (oldPosition == -1) {
                        randomCheckBox.setChecked(true);
                    } else if (oldPosition < checkedStates.size()) {
                        checkedStates.set(oldPosition, Boolean.FALSE);
                        adapter.notifyItemChanged(oldPosition, "1");
                    }
                } else {
                    ((SoundPickerActivity) requireActivity()).clearSelection(-1);
                }
                if (randomCheckBox != null && randomCheckBox.isChecked()) {
                    randomCheckBox.setChecked(false);
                }

                try {
                    // If selectSound throws, the row stays checked from the earlier set but the
                    // activity is not told about it.
                    selectSound(position);
                    checkedStates.set(position, Boolean.TRUE);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Binds rows from the fragment's sounds and checkedStates, not from its own list; allSounds is
     * only the source for filtering and restoring, and loadRingtones sets it.
     */
    class SoundAdapter extends RecyclerView.Adapter<SoundViewHolder> implements Filterable {

        /**
         * A separate list holding the same map objects as sounds after loading, so duration and
         * play-state changes to a map show in both.
         */
        ArrayList<HashMap<String, Object>> allSounds;

        @Override
        public SoundViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(activity).inflate(R.layout.sound_card, viewGroup, false);

            return new SoundViewHolder(view);
        }

        /**
         * Left empty because RecyclerView calls the payload overload for every bind, and that
         * overload does the full bind when no known payload is present.
         */
        @Override
        public void onBindViewHolder(final SoundViewHolder viewHolder, int i) {
        }

        // payloads: "-1" checks, "1" unchecks, "2" resets the play icon, "0" shows the elapsed time
        @Override
        public void onBindViewHolder(final SoundViewHolder viewHolder, int i, List<Object> payloads) {
            // A holder whose position cannot be resolved is skipped. Payloads are tested in order
            // and only the first recognised one applies; an empty payload list falls through to
            // the full bind from the row's map.
            int position = i;
            try {
                position = viewHolder.getAdapterPosition();
                if (position == RecyclerView.NO_ID) {
                    position = viewHolder.getLayoutPosition();
                }
            } catch (Exception ignored) {
            }
            if (position <= -1) {
                return;
            }
            try {
                if (payloads.contains("-1")) viewHolder.checkBox.setChecked(true);
                else if (payloads.contains("1")) viewHolder.checkBox.setChecked(false);
                else if (payloads.contains("2")) {
                    viewHolder.playButton.setImageResource(stopIconRes);
                } else {
                    HashMap<String, Object> map = new HashMap<>();
                    map = sounds.get(position);
                    
                    if (payloads.contains("0")) {
                        // elapsedSeconds is read from the activity; forceMin 1 lets a fresh start
                        // show 0:00.
                        int duration = ((SoundPickerActivity) requireActivity()).elapsedSeconds;
                        String time = formatDuration(duration, 1);
                        viewHolder.durationView.setText(time);
                        viewHolder.durationView.setSelected(true);
                    } else {
                        String soundName = (String) map.get("SoundName");
                        viewHolder.nameView.setText(soundName);
                        viewHolder.nameView.setSelected(true);
                        
                        String soundDuration = (String) map.get("SoundDuration");
                        viewHolder.durationView.setText(soundDuration);
                        viewHolder.durationView.setSelected(true);
                        
                        // Rows past the end of checkedStates show unchecked.
                        boolean selected = false;
                        try {
                            if (checkedStates != null && position < checkedStates.size()) {
                                selected = checkedStates.get(position);
                                viewHolder.checkBox.setChecked(selected);
                            } else {
                                viewHolder.checkBox.setChecked(false);
                            }
                        } catch (Exception ignored) {
                        }
                        
                        Object playStateObj = map.get("SoundPlay");
                        Objects.requireNonNull(playStateObj);
                        int playState = (int) playStateObj;
                        // SoundPlay 1 binds playIconRes and any other value binds stopIconRes; a
                        // map without SoundPlay throws and reaches the snackbar below.
                        if (playState == 1) {
                            viewHolder.playButton.setImageResource(playIconRes);
                        } else {
                            viewHolder.playButton.setImageResource(stopIconRes);
                        }
                    }
                }
            } catch (Exception e) {
                // A bind failure is shown on screen instead of being thrown, which can leave the
                // row partly bound.
                Snackbar.make(recyclerView, "Error! Can't load Ringtones: " + e, Snackbar.LENGTH_LONG).show();
            }
        }

        @Override
        public int getItemCount() {
            // Counts the shown list, which is the filtered one after filtering.
            if (sounds != null) {
                return sounds.size();
            }
            return 0;
        }

        @Override
        public Filter getFilter() {
            return new SoundFilter();
        }
    }

    /**
     * Uses the calling thread's looper, so it must be called on a thread with one; with none,
     * requireNonNull throws. A delay of 0 still runs the scroll in a later message, after the
     * current call returns.
     */
    private void scrollToPositionDelayed(final int position, long delay) {
        Looper mainLooper = Looper.myLooper();
        Objects.requireNonNull(mainLooper);
        new Handler(mainLooper).postDelayed(() -> scrollToPosition(position), delay);
    }

    private void scrollToPosition(int position) {
        try {
            recyclerView.smoothScrollToPosition(position);
        } catch (Exception ignored) {
        }
    }

    /**
     * Restores the full list only when the shown list is shorter than allSounds, that is after a
     * filter removed rows. A selection held by this tab is first translated from its filtered
     * index to its full index through the Position key; for example filtered row 2 with Position
     * 17 becomes 17, is checked and is scrolled to after 50 ms. Errors are swallowed, leaving the
     * filtered list in place.
     */
    void refreshSounds() {
        try {
            int count = sounds.size();
            if (count < adapter.allSounds.size()) {
                boolean scrollToSelection = false;
                if (SoundPickerActivity.selectedPosition > -1 && SoundPickerActivity.defaultTab == 1) {
                    Object tempPositionObj = sounds.get(SoundPickerActivity.selectedPosition).get("Position");
                    Objects.requireNonNull(tempPositionObj);
                    SoundPickerActivity.selectedPosition = (int) tempPositionObj;
                    scrollToSelection = true;
                }
                // Clearing the filtered list does not touch allSounds, because filtering always
                // builds a separate list.
                sounds.clear();
                sounds = new ArrayList<>(adapter.allSounds);

                checkedStates = new ArrayList<>(Arrays.asList(new Boolean[sounds.size()]));
                Collections.fill(checkedStates, Boolean.FALSE);
                if (scrollToSelection) {
                    checkedStates.set(SoundPickerActivity.selectedPosition, Boolean.TRUE);
                }
                refreshList();
                if (scrollToSelection) {
                    scrollToPositionDelayed(SoundPickerActivity.selectedPosition, 50);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Unchecks Random 20 ms later on the calling thread's looper, so it must be called from a
     * thread that has one.
     */
    void scheduleUncheck() {
        Looper mainLooper = Looper.myLooper();
        Objects.requireNonNull(mainLooper);
        new Handler(mainLooper).postDelayed(() -> uncheckRandom(), 20);
    }

    private void uncheckRandom() {
        try {
            if (randomCheckBox.isChecked()) {
                randomCheckBox.setChecked(false);
                // Skips the radio button's animation so it shows unchecked at once.
                randomCheckBox.jumpDrawablesToCurrentState();
            }
        } catch (Exception ignored) {
        }
    }

    void refreshList() {
        try {
            adapter.notifyDataSetChanged();
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs from LoadSoundsTask's background call. It turns each cursor row into a map in sounds,
     * with Position set to the map's index in sounds and allSounds, and looks for the selection
     * stored in SoundPickerActivity when this tab holds it. Durations are left empty for
     * loadDurations.
     */
    private void loadRingtones() {
        RingtoneManager ringtoneManager = new RingtoneManager(activity);

        ringtoneManager.setType(5);
        Cursor cursor = null;
        try {
            cursor = ringtoneManager.getCursor();
        } catch (Exception ignored) {
        }
        pendingPosition = -1;
        String pendingPath = "";
        String pendingTitle = "";
        boolean shouldSelect = false;
        // The stored selection is searched for only when this tab holds it.
        if (SoundPickerActivity.defaultTab == RingtoneManager.TYPE_RINGTONE) {
            pendingPath = SoundPickerActivity.ringPath;
            pendingTitle = SoundPickerActivity.ringTitle;
            shouldSelect = true;
        }
        if (cursor != null) {
            int count;
            try {
                count = cursor.getCount();
            } catch (Exception e) {
                count = 0;
            }
            if (count > 0) {
                String name;
                Uri ringTone;
                int index = 0;
                for (int i = 0; i < count; i++) {
                    try {
                        cursor.moveToPosition(i);
                        // Columns follow RingtoneManager's cursor layout, 0 the id, 1 the title
                        // and 2 the base URI, so the item URI is base/id; a row whose title cannot
                        // be read is skipped.
                        name = cursor.getString(1);
                    } catch (Exception ignored) {
                        continue;
                    }

                    try {
                        ringTone = Uri.parse(cursor.getString(2) + "/" + cursor.getString(0));
                    } catch (Exception ignored) {
                        ringTone = null;
                    }

                    // If building the URI failed, RingtoneManager resolves it by row number, and a
                    // failure there skips the row.
                    if (ringTone == null) {
                        try {
                            ringTone = ringtoneManager.getRingtoneUri(i);
                        } catch (Exception ignored) {
                            continue;
                        }
                    }

                    try {
                        if (ringTone != null) {
                            String path = ringTone.toString();

                            HashMap<String, Object> map = new HashMap<>();
                            map.put("SoundPath", path);
                            map.put("SoundName", name);
                            map.put("SoundDuration", "");
                            map.put("SoundDurationNum", 0);
                            map.put("SoundPlay", 0);
                            // index counts only added rows, so skipped cursor rows leave no gaps
                            // in Position.
                            map.put("Position", index);

                            sounds.add(map);
                            if (shouldSelect) {
                                // A path match records the row's title and a title match records
                                // its path, so the pair passed to setRingInfo comes from one row;
                                // a later matching row replaces an earlier match.
                                if (path.equals(pendingPath)) {
                                    pendingPosition = index;
                                    pendingTitle = name;
                                } else if (name.equals(pendingTitle)) {
                                    pendingPosition = index;
                                    pendingPath = path;
                                }
                            }
                            index++;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        if (sounds != null) {
            checkedStates = new ArrayList<>(Arrays.asList(new Boolean[sounds.size()]));
            Collections.fill(checkedStates, Boolean.FALSE);
            // allSounds is a new list holding the same maps as sounds.
            adapter.allSounds = new ArrayList<>(sounds);
        }

        try {
            // Durations are not known yet, so an empty string and 0 are passed. With no match on
            // this tab, or if reporting the match throws, onPostExecute switches the selection to
            // Random.
            if (pendingPosition > -1) {
                checkedStates.set(pendingPosition, Boolean.TRUE);
                ((SoundPickerActivity) requireActivity()).setRingInfo(pendingTitle, pendingPath, 0, "", 0, pendingPosition, 1);
                pendingRandomSelect = false;
            } else if (shouldSelect) {
                pendingRandomSelect = true;
            }
        } catch (Exception ignored) {
            if (shouldSelect) {
                pendingRandomSelect = true;
            }
        }
    }

    /**
     * Runs from LoadDurationsTask's background call after the list is shown and updates each map
     * in place, so filtered and full lists both see the durations. One MediaMetadataRetriever
     * serves every entry and is released once at the end.
     */
    private void loadDurations() {
        new RingtoneManager(activity).setType(5);

        if (sounds != null) {
            int count = sounds.size();

            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();

            if (count > 0) {
                String path;
                Uri ringTone;
                try {
                    for (int i = 0; i < count; i++) {
                        path = null;
                        try {
                            path = (String) sounds.get(i).get("SoundPath");
                        } catch (Exception ignored) {
                        }
                        ringTone = null;
                        if (path != null) {
                            ringTone = Uri.parse(path);
                        }

                        if (ringTone != null) {
                            // durationNum keeps 600000 if neither lookup replaces it; the string
                            // default is kept only if formatting throws.
                            int durationNum = 600000;
                            String duration = "10:00";
                            try {
                                metaRetriever.setDataSource(context, ringTone);
                                String dur = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                Objects.requireNonNull(dur);
                                // Metadata is in milliseconds and integer division truncates, so
                                // "2500" becomes 2 and formats as 0:02, while anything under 1000
                                // becomes 0 and shows as 0:01.
                                durationNum = (int) Long.parseLong(dur);
                                durationNum /= 1000;
                            } catch (Exception ignored) {
                                try {
                                    // Falls back to the activity's own loader, whose value is
                                    // stored and formatted the same way.
                                    durationNum = ((SoundPickerActivity) requireActivity()).loadDuration(ringTone); //alt.method
                                } catch (Exception ignored2) {
                                }
                            }
                            try {
                                duration = formatDuration(durationNum, 0);
                            } catch (Exception ignored) {
                            }
                            try {
                                sounds.get(i).put("SoundDurationNum", durationNum);
                                sounds.get(i).put("SoundDuration", duration);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                } finally {
                    try {
                        metaRetriever.release();
                    } catch (Exception ignored) {
                    }
                }
            } else {
                try {
                    metaRetriever.release();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Loads the list off the calling thread; even when loadRingtones throws, onPostExecute still
     * shows whatever was added, and the returned string is not read.
     */
    private class LoadSoundsTask extends BackgroundTask<String, String> {
        @Override
        public String doInBackground(final String... params) {
            try {
                loadRingtones();
            } catch (Exception ignored) {
            }

            return "Executed";
        }

        /**
         * Does nothing when the activity is finishing, and then durations are never loaded.
         * Otherwise it shows the list and the Random row, applies the pending Random selection or
         * scrolls to the matched row, and only then starts LoadDurationsTask so names appear
         * before durations.
         */
        @Override
        public void onPostExecute(String result) {
            if (activity.isFinishing()) {
                return;
            }

            refreshList();
            try {
                progressBar.setVisibility(View.GONE);
                randomLayout.setVisibility(View.VISIBLE);
            } catch (Exception ignored) {
            }
            if (pendingRandomSelect) {
                // With an empty list it returns before starting LoadDurationsTask.
                if (showNoSoundIfEmpty()) {
                    return;
                }

                randomCheckBox.setChecked(true);
                SoundPickerActivity.defaultTab = RingtoneManager.TYPE_RINGTONE;
                SoundPickerActivity.alarmType = 7;
                SoundPickerActivity.selectedPosition = -1;
                SoundPickerActivity.ringTitle = randomName;
                SoundPickerActivity.ringPath = randomPath;
                pendingRandomSelect = false;
            } else if (pendingPosition > -1) {
                // Scrolls 50 ms later, after the refresh above; pendingPosition is then cleared so
                // the scroll happens once.
                scrollToPositionDelayed(pendingPosition, 50);
                pendingPosition = -1;
            }
            new LoadDurationsTask().execute();
        }
    }

    /**
     * Rebinds all rows once durations are in the maps; the rows are not refreshed while the
     * durations load.
     */
    private class LoadDurationsTask extends BackgroundTask<String, String> {
        @Override
        public String doInBackground(final String... params) {

            loadDurations();

            return "Executed";
        }

        @Override
        public void onPostExecute(final String result) {
            if (activity.isFinishing()) {
                return;
            }

            refreshList();

        }
    }
}
