/*
 * Shows a fixed list of ten bundled ringtones plus a "random" row in a RecyclerView. The user can
 * check one, preview it and filter by name, and the choice is reported through static fields and
 * methods of SoundPickerActivity. onCreateView inflates the view once, reads theme preferences
 * into fields the view holders use, then starts LoadSoundsTask. loadSoundList fills soundList and
 * checkedStates and looks for the saved ring; onPostExecute then scrolls to it or falls back to
 * the random row. soundList is the shown list and checkedStates runs parallel to it by index,
 * while adapter.allSounds keeps the full list for SoundFilter and refreshList.
 */
package com.evribex.tasksfreemillenium;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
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

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evribex.tasksfreemillenium.helper.WrapGridLayoutManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class SoundPickerFragment extends Fragment {

    /**
     * The adapter keeps allSounds, the unfiltered list, while soundList below is what the
     * RecyclerView actually shows.
     */
    SoundAdapter adapter;
    /**
     * Each map has the keys SoundPath, SoundName, SoundDuration, SoundDurationNum, SoundPlay (1
     * while marked playing, else 0) and Position. The whole list object is replaced by filtering
     * and by refreshList.
     */
    ArrayList<HashMap<String, Object>> soundList;
    /**
     * One flag per soundList entry at the same index. Every place that replaces soundList rebuilds
     * this list to the same size, filled with false.
     */
    ArrayList<Boolean> checkedStates;

    private RecyclerView recyclerView;
    private LinearLayout loadedContainer;
    private ProgressBar loadingIndicator;
    private AppCompatRadioButton randomCheckBox;

    // Random sound metadata
    private String defaultSoundPath;      // "0"
    private String defaultSoundName;
    private String timePrefix;            // "0:"
    private String ringtoneLabel;

    // Flags for cross-thread interaction
    private boolean pendingRandomSelect = false; // no saved sound matched; select random once loaded
    private int pendingScrollPosition = -1;      // real sound position to scroll to after load

    // Icon resources (set in onCreateView)
    private int stopIconRes;
    private int playIconRes;

    // Theme colors (set in onCreateView, used in ViewHolder)
    private int shadowColor;
    private int durationColor;
    private int titleColor;
    private int buttonColor;
    private int buttonColorIndex;    // button color index (>0 = tint buttons)
    private int textShadowMode;     // 1 or 3 = shadow enabled
    private Typeface typeface;
    private float titleTextSize;
    private float durationTextSize;
    private ColorStateList tintList = null; // CheckBox tint (null = no custom tint needed)

    private View fragmentView;
    private Activity activity;
    private Context context;

    // -----------------------------------------------------------------------
    // Scrolling / selection helpers
    // -----------------------------------------------------------------------
    private void uncheckRandom() {
        // jumpDrawablesToCurrentState skips the check animation so the row switches at once.
        // Exceptions, such as a null randomCheckBox, are swallowed.
        try {
            if (randomCheckBox.isChecked()) {
                randomCheckBox.setChecked(false);
                randomCheckBox.jumpDrawablesToCurrentState();
            }
        } catch (Exception ignored) {
        }
    }

    private void scrollTo(int position) {
        try {
            recyclerView.smoothScrollToPosition(position);
        } catch (Exception ignored) {
        }
    }

    private void scrollToPositionDelayed(int position, long delay) {
        // Posts onto the calling thread's Looper, and requireNonNull throws when that thread has
        // none, so callers must run on a looper thread such as the UI thread. The delay lets the
        // scroll run after a preceding notify call has been posted.
        new Handler(Objects.requireNonNull(Looper.myLooper())).postDelayed(() -> scrollTo(position), delay);
    }

    // -----------------------------------------------------------------------
    // Random checkbox click
    // -----------------------------------------------------------------------
    private void onRandomClicked(View v) {
        // Acts only when the random row is unchecked; a click on an already checked row does
        // nothing, so random is left only by checking a sound.
        if (!randomCheckBox.isChecked()) {
            if (hasNoSounds()) return;
            randomCheckBox.setChecked(true);
            // When this tab holds the selection, the previously checked row is unchecked with
            // payload "1"; otherwise the activity clears the other tab's selection.
            if (SoundPickerActivity.defaultTab == 0) {
                int pos = SoundPickerActivity.selectedPosition;
                if (pos > -1 && pos < checkedStates.size()) {
                    checkedStates.set(pos, false);
                    adapter.notifyItemChanged(pos, "1");
                }
            } else {
                ((SoundPickerActivity) requireActivity()).clearSelection(-1);
            }

            // Random selection is stored as position -1, path defaultSoundPath and alarmType 6;
            // onPostExecute repeats these five assignments, so both places must stay in step.
            SoundPickerActivity.selectedPosition = -1;
            SoundPickerActivity.defaultTab = 0;
            SoundPickerActivity.ringTitle = defaultSoundName;
            SoundPickerActivity.ringPath = defaultSoundPath;
            SoundPickerActivity.alarmType = 6;
        }
    }

    // -----------------------------------------------------------------------
    // No-sounds guard
    // -----------------------------------------------------------------------
    private boolean hasNoSounds() {
        // For a null or empty list this shows the toast and returns true, and every caller returns
        // early on true. The message falls back to the literal when the string resource can't be
        // read.
        if (soundList == null || soundList.size() == 0) {
            String msg = "No sound!";
            try {
                msg = getString(R.string.AlarmSelectSndNature) + '!';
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

    // -----------------------------------------------------------------------
    // Pass the selected sound to the host activity
    // -----------------------------------------------------------------------
    private void playSound(int position) {
        // Passes the entry's name, path, duration text, duration in seconds and index to
        // setRingInfo with 5 and 0 as the remaining arguments; no audio is started here.
        HashMap<String, Object> item = soundList.get(position);
        String name = (String) item.get("SoundName");
        String path = (String) item.get("SoundPath");
        String duration = (String) item.get("SoundDuration");
        // requireNonNull throws if SoundDurationNum is missing; loadSoundList sets it for every
        // entry.
        int durNum = (int) Objects.requireNonNull(item.get("SoundDurationNum"));
        ((SoundPickerActivity) requireActivity()).setRingInfo(name, path, 5, duration, durNum, position, 0);
    }

    // -----------------------------------------------------------------------
    // Sound list loading (called from background thread)
    // -----------------------------------------------------------------------
    private void loadSoundList() {
        // Reset so a match from an earlier load cannot survive into this one.
        pendingScrollPosition = -1;

        String savedRingPath = "";
        String savedRingTitle = "";
        // Only when this tab owns the saved selection are its path and title read and compared
        // below; otherwise no entry is matched.
        boolean hasDefault = SoundPickerActivity.defaultTab == 0;
        if (hasDefault) {
            savedRingPath = SoundPickerActivity.ringPath;
            savedRingTitle = SoundPickerActivity.ringTitle;
        }

        // Index 0 is a placeholder so the loop counter i (1 to 10) indexes both arrays directly;
        // durationNums holds the same lengths in seconds, e.g. i = 2 gives "0:29" and 29.
        String[] durations = {"", "0:07", "0:29", "0:15", "0:27", "0:05", "0:04", "0:04", "0:14", "0:05", "0:03"};
        int[] durationNums = {0, 7, 29, 15, 27, 5, 4, 4, 14, 5, 3};
        int position = 0;
        String duration = "";
        int durationNum = 0;
        String soundRes;

        for (int i = 1; i < 11; i++) {
            String iStr = String.valueOf(i);
            // Each path is an android.resource URI for raw resource ringtone_1 to ringtone_10, and
            // each name is ringtoneLabel, a space and the number.
            soundRes = "android.resource://com.evribex.tasksfreemillenium/raw/ringtone_" + iStr;
            String soundName = ringtoneLabel + ' ' + iStr;

            duration = durations[i];
            durationNum = durationNums[i];

            HashMap<String, Object> map = new HashMap<>();
            map.put("SoundPath", soundRes);
            map.put("SoundName", soundName);
            map.put("SoundDuration", duration);
            map.put("SoundDurationNum", durationNum);
            map.put("SoundPlay", 0);
            map.put("Position", position);
            soundList.add(map);

            // The path is compared first and the title second, so a saved sound is still found by
            // name when its path differs; on either match the saved pair is rewritten to this
            // entry. If several entries match, the last one wins.
            if (hasDefault) {
                if (soundRes.equals(savedRingPath)) {
                    // The list index is i - 1 because the list starts at ringtone 1, e.g.
                    // ringtone_4 lands at index 3.
                    pendingScrollPosition = i - 1;
                    savedRingPath = soundRes;
                    savedRingTitle = soundName;
                } else if (soundName.equals(savedRingTitle)) {
                    pendingScrollPosition = i - 1;
                    savedRingTitle = soundName;
                    savedRingPath = soundRes;
                }
            }
            position++;
        }

        if (soundList != null) {
            // new Boolean[n] holds nulls, so the fill with false is needed before any entry is
            // unboxed.
            checkedStates = new ArrayList<>(Arrays.asList(new Boolean[soundList.size()]));
            Collections.fill(checkedStates, false);
            // allSounds is a separate list object, so later soundList.clear() calls in refreshList
            // do not empty it.
            adapter.allSounds = new ArrayList<>(soundList);
        }

        try {
            // Marks the matched row and reports it to the activity; e.g. pendingScrollPosition 2
            // reads durations[3] "0:15" and durationNums[3] 15, the same offset of one used in the
            // loop.
            if (pendingScrollPosition > -1) {
                checkedStates.set(pendingScrollPosition, true);
                ((SoundPickerActivity) requireActivity()).setRingInfo(savedRingTitle, savedRingPath, 5, durations[pendingScrollPosition + 1], durationNums[pendingScrollPosition + 1], pendingScrollPosition, 0);
                pendingRandomSelect = false;
            } else if (hasDefault) {
                pendingRandomSelect = true;
            }
        } catch (Exception ignored) {
            // If reporting fails, for example because requireActivity throws when the fragment is
            // detached, the load still falls back to random.
            if (hasDefault) pendingRandomSelect = true;
        }
    }

    // -----------------------------------------------------------------------
    // List refresh, filtering and selection
    // -----------------------------------------------------------------------
    void refreshList() {
        try {
            // soundList shorter than allSounds means a filter has narrowed it; otherwise there is
            // nothing to restore and the method does nothing.
            if (soundList.size() < adapter.allSounds.size()) {
                boolean hasSelection = false;
                int pos = SoundPickerActivity.selectedPosition;
                if (pos > -1 && SoundPickerActivity.defaultTab == 0) {
                    // selectedPosition may index the filtered list or, if the filter excluded the
                    // selected sound, the full list. The full-list index is found again from the
                    // selected path, so this must run before soundList is replaced.
                    for (int i = 0; i < adapter.allSounds.size(); i++) {
                        if (Objects.equals(SoundPickerActivity.ringPath, adapter.allSounds.get(i).get("SoundPath"))) {
                            SoundPickerActivity.selectedPosition = i;
                            hasSelection = true;
                            break;
                        }
                    }
                }
                soundList.clear();
                soundList = new ArrayList<>(adapter.allSounds);
                checkedStates = new ArrayList<>(Arrays.asList(new Boolean[soundList.size()]));
                Collections.fill(checkedStates, false);
                // Only the sound found again by path is re-marked, and the scroll to it is posted
                // 50 ms after notifyAdapter.
                if (hasSelection) checkedStates.set(SoundPickerActivity.selectedPosition, true);
                notifyAdapter();
                if (hasSelection) scrollToPositionDelayed(SoundPickerActivity.selectedPosition, 50);
            }
        } catch (Exception ignored) {
        }
    }

    void clearCheckedDelayed() {
        // Unchecks the random row 20 ms later on the calling thread's looper, with the same looper
        // requirement as scrollToPositionDelayed.
        new Handler(Objects.requireNonNull(Looper.myLooper())).postDelayed(() -> uncheckRandom(), 20);
    }

    void filterSounds(String query) {
        try {
            // getFilter builds a new SoundFilter on each call; the new list reaches the view
            // through its publishResults.
            adapter.getFilter().filter(query);
        } catch (Exception ignored) {
        }
    }

    void notifyAdapter() {
        try {
            // A rebind without payload, so each visible row takes the full-bind branch of
            // onBindViewHolder.
            adapter.notifyDataSetChanged();
        } catch (Exception ignored) {
        }
    }

    // -----------------------------------------------------------------------
    // Fragment lifecycle
    // -----------------------------------------------------------------------
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container nothing can be attached and null is returned.
        if (container == null) return null;
        View view;
        // The inflated view is kept in fragmentView and reused: on later calls it is detached from
        // its old parent and returned at once, so all setup below runs only on the first call. If
        // it has no parent, requireNonNull throws and the catch returns it unchanged.
        if (fragmentView == null) {
            view = inflater.inflate(R.layout.soundfragment, container, false);
            fragmentView = view;
        } else {
            try {
                view = fragmentView;
                Objects.requireNonNull((ViewGroup) view.getParent()).removeView(view);
            } catch (Exception e) {
                view = fragmentView;
            }
            return view;
        }

        activity = getActivity();
        Objects.requireNonNull(activity);
        // The application context is used for preferences, resources and toasts, while card
        // inflation in the adapter uses activity.
        context = activity.getApplicationContext();
        super.onCreate(savedInstanceState);

        // Matches the default of the TitlesColor preference, so a user who never changed it gets
        // no checkbox tint.
        int THEME_VALUE_INDEX = 20; // default title color index
        int textColorIndex;
        // Drawable resource ids of the play button states
        stopIconRes = 2131230996;
        playIconRes = 2131230986;

        // ---- Theme colors, text, design ----
        textColorIndex = PreferenceStore.getInt2(context, "TitlesColor", 20);
        textShadowMode = PreferenceStore.getInt2(context, "TextColor", 0); // text color index, 1 and 3 add a shadow
        buttonColorIndex = PreferenceStore.getInt2(context, "BtnTextColor", 0);

        TypedArray ta = context.getResources().obtainTypedArray(R.array.TextColors);
        // Each preference index selects an entry of the TextColors array; getResourceId falls back
        // to R.color.TitlesColors when that entry has no resource.
        int titleColorRes = ta.getResourceId(textColorIndex, R.color.TitlesColors);
        int shadowColorIndex = ta.getResourceId(textShadowMode, R.color.TitlesColors);
        int buttonColorIndex2 = ta.getResourceId(buttonColorIndex, R.color.TitlesColors);
        ta.recycle();

        // shadowColor is always the TitlesColors color, while the duration text takes the color
        // chosen by the TextColor index.
        shadowColor = ContextCompat.getColor(context, R.color.TitlesColors);
        durationColor = ContextCompat.getColor(context, shadowColorIndex);
        titleColor = ContextCompat.getColor(context, titleColorRes);
        buttonColor = ContextCompat.getColor(context, buttonColorIndex2);

        // With the default title color index tintList stays null, so neither the random checkbox
        // nor the card checkboxes receive a tint.
        if (textColorIndex != THEME_VALUE_INDEX) {
            // Custom title color → build a tint for the radio buttons
            tintList = ThemeUtils.createCheckedColorStateList(titleColor, buttonColor);
        }

        int textFontIndex = PreferenceStore.getInt2(context, "TextFont", 1);
        String[] fontPaths = context.getResources().getStringArray(R.array.TextFontArray);
        typeface = ThemeUtils.loadFont(textFontIndex, context, fontPaths);

        int textSizeIndex = PreferenceStore.getInt2(context, "TextSize", 3);
        // The TextSize index picks a dimension from TextSizes, falling back to text_size5.
        ta = context.getResources().obtainTypedArray(R.array.TextSizes);
        int durationSizeIndex = ta.getResourceId(textSizeIndex, R.dimen.text_size5);
        durationTextSize = context.getResources().getDimension(durationSizeIndex);
        ta.recycle();

        // Titles are 10% larger and durations 5% smaller than the chosen size, e.g. a 20 px
        // dimension gives 22 px titles and 19 px durations, both applied with COMPLEX_UNIT_PX.
        float titleSize = durationTextSize * 1.1f;
        durationTextSize = durationTextSize * 0.95f;
        titleTextSize = titleSize;

        // ---- Labels ----
        defaultSoundPath = String.valueOf(0);
        // Label of the random row; defaultSoundPath and this name become ringPath and ringTitle
        // when random is chosen.
        defaultSoundName = getString(R.string.Random2) + ' ' + getString(R.string.LoudSound);
        timePrefix = "0:";
        ringtoneLabel = getString(R.string.SelectRingtone);

        // ---- Views ----
        soundList = new ArrayList<>();
        // soundList must exist before LoadSoundsTask runs, and the adapter below is created before
        // the task so loadSoundList can assign allSounds.
        recyclerView = fragmentView.findViewById(R.id.SoundsRecyclerview);
        loadedContainer = fragmentView.findViewById(R.id.RandSndMainLayout);
        LinearLayout randomLayout = fragmentView.findViewById(R.id.RandSndLayout);

        adapter = new SoundAdapter();
        recyclerView.setAdapter(adapter);
        // One column and vertical, so the grid acts as a plain list.
        GridLayoutManager gridLayoutManager = new WrapGridLayoutManager(context, 1, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(gridLayoutManager);

        loadingIndicator = fragmentView.findViewById(R.id.LoadingIndic);
        randomCheckBox = fragmentView.findViewById(R.id.RandSndCheckBox);

        // Random sound row
        TextView randomTitle = fragmentView.findViewById(R.id.RandSndName);
        randomTitle.setTextColor(titleColor);
        // Apply buttonColor tint to random checkbox only if a button color is set
        if (tintList != null && buttonColorIndex > 0) {
            // The random checkbox is tinted only when both a custom title color and a button color
            // are set; card checkboxes in SoundViewHolder use the same condition.
            try {
                CompoundButtonCompat.setButtonTintList(randomCheckBox, tintList);
            } catch (Exception ignored) {
            }
        }
        randomTitle.setTypeface(typeface);
        randomTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        if (textShadowMode == 1 || textShadowMode == 3) {
            randomTitle.setShadowLayer(1.0f, shadowColor, 0.0f, 0);
        }

        // The whole random row, not only its checkbox, reacts to clicks.
        randomLayout.setOnClickListener(this::onRandomClicked);

        // Load sounds in background
        new LoadSoundsTask().execute();
        // The view is returned while loading is still running; onPostExecute later hides
        // loadingIndicator and shows loadedContainer.
        return fragmentView;
    }

    // -----------------------------------------------------------------------
    // Background loader
    // -----------------------------------------------------------------------
    private class LoadSoundsTask extends BackgroundTask<String, String> {

        @Override
        public String doInBackground(String... params) {
            // Fills soundList and the pending flags; the returned string is not read by
            // onPostExecute.
            loadSoundList();
            return "Executed";
        }

        @Override
        public void onPostExecute(String result) {
            // Stops when the activity is finishing, so neither views nor the static selection are
            // touched.
            if (activity.isFinishing()) return;
            notifyAdapter();
            try {
                loadingIndicator.setVisibility(View.GONE);
                loadedContainer.setVisibility(View.VISIBLE);
            } catch (Exception ignored) {
            }

            // Either selects random because no saved sound matched, or scrolls to the matched row;
            // both flags are cleared so this happens once per load.
            if (pendingRandomSelect) {
                if (hasNoSounds()) return;
                randomCheckBox.setChecked(true);
                SoundPickerActivity.selectedPosition = -1;
                SoundPickerActivity.defaultTab = 0;
                SoundPickerActivity.ringTitle = defaultSoundName;
                SoundPickerActivity.ringPath = defaultSoundPath;
                SoundPickerActivity.alarmType = 6;
                pendingRandomSelect = false;
            } else if (pendingScrollPosition > -1) {
                scrollToPositionDelayed(pendingScrollPosition, 50);
                // Cleared after posting so a later pass does not repeat the scroll.
                pendingScrollPosition = -1;
            }
        }
    }

    // -----------------------------------------------------------------------
    // RecyclerView Adapter
    // -----------------------------------------------------------------------
    class SoundAdapter extends RecyclerView.Adapter<SoundViewHolder> implements Filterable {
        /**
         * Set by loadSoundList and left in place while filtering replaces soundList; SoundFilter
         * does write SoundPlay 0 into the maps it shares with this list.
         */
        ArrayList<HashMap<String, Object>> allSounds;

        @NonNull
        @Override
        public SoundViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(activity).inflate(R.layout.sound_card, parent, false);
            return new SoundViewHolder(v);
        }

        // Unused: all binding is done in the payload overload below
        @Override
        public void onBindViewHolder(@NonNull SoundViewHolder holder, int position) {
        }

        // Payload tells which field to update:
        // "1"  → uncheck checkbox
        // "-1" → check checkbox
        // "0"  → update elapsed time text
        // "2"  → reset play icon
        // other → full rebind (name + duration + checkbox + icon)
        @Override
        public void onBindViewHolder(@NonNull SoundViewHolder holder, int position, @NonNull List<Object> payloads) {
            // Falls back to the layout position when the adapter position is NO_POSITION (-1), as
            // happens while updates are pending.
            int pos = holder.getAdapterPosition();
            if (pos == -1) pos = holder.getLayoutPosition();

            // The entry is fetched before the payload checks but is only used by the full bind.
            HashMap<String, Object> item = new HashMap<>();
            item = soundList.get(pos);

            // Payloads are tested in a fixed order, so if several were merged into one bind, "-1"
            // wins over "1", "2" and "0".
            if (payloads.contains("-1")) {
                holder.checkBox.setChecked(true);
            } else if (payloads.contains("1")) {
                holder.checkBox.setChecked(false);
            } else if (payloads.contains("2")) {
                holder.playIcon.setImageResource(stopIconRes);
            } else if (payloads.contains("0")) {
                // Elapsed time label - format: "0:" + 2-digit seconds
                String timerSuffix = String.format(Locale.US, "%02d",
                        ((SoundPickerActivity) requireActivity()).elapsedSeconds);
                // e.g. elapsedSeconds 7 shows "0:07"; %02d does not cut wider values, so 75 shows
                // "0:75".
                String timerText = timePrefix + timerSuffix;
                holder.durationView.setText(timerText);
                holder.durationView.setSelected(true);
            } else {
                // Full bind - refresh name, duration, checkbox, play icon
                String name = (String) item.get("SoundName");
                holder.nameView.setText(name);
                holder.nameView.setSelected(true);

                String duration = (String) item.get("SoundDuration");
                holder.durationView.setText(duration);
                holder.durationView.setSelected(true);

                // Check state from checkedStates, unchecked when not available
                try {
                    // The size check covers a checkedStates list that has fallen out of step with
                    // soundList.
                    if (checkedStates != null && pos < checkedStates.size()) {
                        holder.checkBox.setChecked(checkedStates.get(pos));
                    } else {
                        holder.checkBox.setChecked(false);
                    }
                } catch (Exception ignored) {
                }

                // playIconRes is shown while SoundPlay is 1, stopIconRes otherwise.
                int playState = (int) Objects.requireNonNull(item.get("SoundPlay"));
                if (playState == 1) {
                    holder.playIcon.setImageResource(playIconRes);
                } else {
                    holder.playIcon.setImageResource(stopIconRes);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Reports zero rows until soundList exists.
            return (soundList != null) ? soundList.size() : 0;
        }

        @Override
        public Filter getFilter() {
            // A new filter per call, so each filtering pass has its own iChecked.
            return new SoundFilter();
        }
    }

    // -----------------------------------------------------------------------
    // RecyclerView ViewHolder
    // -----------------------------------------------------------------------
    private class SoundViewHolder extends RecyclerView.ViewHolder {
        final CardView cardView;
        final TextView nameView;
        final TextView durationView;
        final AppCompatRadioButton checkBox;
        final ImageView playIcon;

        /**
         * Reads the theme fields set in onCreateView, which are filled before the adapter is
         * attached, so every holder gets the same styling.
         */
        SoundViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.SoundCardView);
            cardView.setBackgroundResource(R.drawable.layout_checkbox2);
            nameView = itemView.findViewById(R.id.SoundName);
            durationView = itemView.findViewById(R.id.SoundDuration);
            checkBox = itemView.findViewById(R.id.SoundCheckBox);
            playIcon = itemView.findViewById(R.id.SoundPlay);

            // Apply theme settings (text/title color, font, design, button color tint + play icon color)
            nameView.setTextColor(titleColor);
            durationView.setTextColor(durationColor);
            // Apply buttonColor to play icon and checkbox only if a button color is set
            if (buttonColorIndex > 0) {
                try {
                    playIcon.setColorFilter(buttonColor);
                    if (tintList != null) {
                        CompoundButtonCompat.setButtonTintList(checkBox, tintList);
                    }
                } catch (Exception ignored) {
                }
            }
            nameView.setTypeface(typeface);
            durationView.setTypeface(typeface);
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
            durationView.setTextSize(TypedValue.COMPLEX_UNIT_PX, durationTextSize);
            if (textShadowMode == 1 || textShadowMode == 3) {
                nameView.setShadowLayer(1.0f, shadowColor, 0.0f, 0);
                durationView.setShadowLayer(1.0f, shadowColor, 0.0f, 0);
            }

            // The play icon toggles a preview, while a tap anywhere else on the card selects the
            // sound.
            playIcon.setOnClickListener(this::onPlayClicked);
            cardView.setOnClickListener(this::onCheckClicked);
        }

        private int getCurrentPosition() {
            // Same NO_POSITION fallback as in onBindViewHolder.
            int pos = getAdapterPosition();
            if (pos == -1) pos = getLayoutPosition();
            return pos;
        }

        private void onPlayClicked(View v) {
            int position = getCurrentPosition();
            if (position == -1) return;
            if (hasNoSounds()) return;

            // -1 marks an unreadable state; it falls through to stopPlayer below.
            int currentState = -1;
            try {
                currentState = (int) Objects.requireNonNull(soundList.get(position).get("SoundPlay"));
            } catch (Exception ignored) {
            }

            // Reset the item currently marked as playing
            for (int i = 0; i < soundList.size(); i++) {
                // Stops at the first entry found marked 1 and resets only that one.
                int playing = -1;
                try {
                    playing = (int) Objects.requireNonNull(soundList.get(i).get("SoundPlay"));
                } catch (Exception ignored) {
                }
                if (playing == 1) {
                    soundList.get(i).put("SoundPlay", 0);
                    try {
                        adapter.notifyItemChanged(i);
                    } catch (Exception e) {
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
            // e.g. a tapped row with SoundPlay 0 starts playback through the activity, while 1 or
            // the unreadable -1 calls stopPlayer.
            if (currentState == 0) {
                activity.playSound(position);
            } else {
                activity.stopPlayer();
            }
        }

        private void onCheckClicked(View v) {
            int position = getCurrentPosition();
            if (position == -1) return;

            boolean isChecked;
            try {
                // If the flag can't be read (null list or index out of range), checkedStates is
                // rebuilt all false at soundList's size and the row is treated as unchecked.
                isChecked = checkedStates.get(position);
            } catch (Exception ignored) {
                try {
                    if (soundList == null) soundList = new ArrayList<>();
                    checkedStates = new ArrayList<>(Arrays.asList(new Boolean[soundList.size()]));
                    Collections.fill(checkedStates, false);
                } catch (NullPointerException npe) {
                }
                isChecked = false;
            }

            // A tap on an already checked row does nothing; the selection only moves to another
            // row or to random.
            if (!isChecked) {
                try {
                    checkedStates.set(position, true);
                } catch (Exception ignored) {
                    // When position is past the end of checkedStates, the flag is appended
                    // instead.
                    checkedStates.add(true);
                }
                adapter.notifyItemChanged(position, "-1");

                if (SoundPickerActivity.defaultTab == 0) {
                    // previousPos -1 in this tab means random was selected; the row is checked
                    // here and then unchecked by the step below, so the random row ends unchecked
                    // either way.
                    int previousPos = SoundPickerActivity.selectedPosition;
                    if (previousPos == -1) {

                        randomCheckBox.setChecked(true);
                    } else if (previousPos < checkedStates.size()) {
                        checkedStates.set(previousPos, false);
                        adapter.notifyItemChanged(previousPos, "1");
                    }
                } else {
                    ((SoundPickerActivity) requireActivity()).clearSelection(-1);
                }

                // Clears random for the other-tab branch as well.
                if (randomCheckBox != null && randomCheckBox.isChecked()) {
                    randomCheckBox.setChecked(false);
                }

                try {
                    // Reports the new choice to the activity through setRingInfo; the checked flag
                    // is then written again for this position.
                    playSound(position);
                    checkedStates.set(position, true);
                } catch (Exception ignored) {
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // RecyclerView Filter
    // -----------------------------------------------------------------------
    class SoundFilter extends Filter {
        /**
         * Filtered index of the selected sound to scroll to, or -1; written in performFiltering
         * and read in publishResults of the same instance.
         */
        int iChecked;

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // constraint.toString throws on null. Names are lowercased with Locale.ROOT but the
            // query is used as given, so matching ignores case only for a lowercase query.
            String query = constraint.toString();
            iChecked = -1;
            ArrayList<HashMap<String, Object>> filtered = new ArrayList<>();

            if (query.isEmpty()) {
                filtered = new ArrayList<>(adapter.allSounds);
            } else {
                HashMap<String, Object> item = new HashMap<>();
                for (int i = 0; i < adapter.allSounds.size(); i++) {
                    item = adapter.allSounds.get(i);
                    String name = (String) item.get("SoundName");
                    name = Objects.requireNonNull(name).toLowerCase(Locale.ROOT);
                    // Names of one character never match. Each match has SoundPlay reset to 0 in
                    // the map shared with allSounds, so filtered rows show stopIconRes.
                    if (name.length() > 1 && name.contains(query)) {
                        item.put("SoundPlay", 0);
                        filtered.add(item);
                    }
                }
            }

            // Parallel to filtered, all false except the selected sound found below.
            ArrayList<Boolean> states = new ArrayList<>(Arrays.asList(new Boolean[filtered.size()]));
            Collections.fill(states, false);
            int selected = -1;

            // Only a real sound selected in this tab is searched for, by its path; a random
            // selection (-1) leaves every row unchecked.
            if (SoundPickerActivity.selectedPosition > -1 && SoundPickerActivity.defaultTab == 0) {
                String selectedPath;
                HashMap<String, Object> filteredItem = new HashMap<>();
                selectedPath = SoundPickerActivity.ringPath;

                int filteredCount = filtered.size();
                for (int i = 0; i < filteredCount; i++) {
                    filteredItem = filtered.get(i);
                    String path = (String) filteredItem.get("SoundPath");
                    if (selectedPath.equals(path)) {
                        iChecked = i;
                        states.set(i, true);
                        // While filtered, selectedPosition points into the filtered list; it is
                        // set in publishResults. refreshList later finds the full-list index.
                        selected = iChecked;
                        break;
                    }
                }
                // Scrolling is kept only when the filtered list is as long as the full list, e.g.
                // an empty query or one every name matches.
                if (filteredCount < adapter.allSounds.size()) {
                    iChecked = -1;
                }
            }

            FilterResults results = new FilterResults();
            results.values = new Object[]{filtered, states};
            // count carries the selected filtered index (-1 for none) rather than a count;
            // publishResults copies it to selectedPosition only when it is above -1.
            results.count = selected;
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // performFiltering only builds the new list; here it is swapped in and the redraw is
            // forced onto the UI thread.
            activity.runOnUiThread(() -> {
                // soundList and checkedStates are replaced together so their indexes stay
                // parallel.
                if (results.values != null) {
                    Object[] values = (Object[]) results.values;
                    soundList = (ArrayList<HashMap<String, Object>>) values[0];
                    checkedStates = (ArrayList<Boolean>) values[1];
                    if (results.count > -1) SoundPickerActivity.selectedPosition = results.count;
                }
                // Clearing the pool makes every row be built and fully bound again.
                try {
                    // Drop cached views before redrawing the list
                    recyclerView.getRecycledViewPool().clear();
                } catch (Exception ignored) {
                }
                adapter.notifyDataSetChanged();
                if (iChecked > -1) {
                    // A zero delay still posts the scroll to run after the notifyDataSetChanged
                    // call above.
                    scrollToPositionDelayed(iChecked, 0);
                }
            });
        }
    }
}
