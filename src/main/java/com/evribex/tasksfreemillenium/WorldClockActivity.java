/*
 * Runs a world clock screen with a large local clock and date, a grid of saved cities, and a
 * searchable picker for adding more cities. Saved cities live in the WorldClock table. A worker
 * thread reads them into cityEntries and selectedFlags. The card adapter, the selection
 * checkboxes, drag reordering and deletion all address these two lists by position, so the table's
 * query order, cityEntries and selectedFlags must stay in step. The picker list is built on
 * another worker thread from the platform time zone ids, after filtering, plus a preset city
 * table; each result reaches the main thread through runOnUiThread. A minute tick broadcast,
 * registered in onStart and removed in onStop, redraws the clock and rebinds the cards with the
 * "0" payload, so only their times and offsets change.
 */
package com.evribex.tasksfreemillenium;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.evribex.tasksfreemillenium.helper.ItemTouchHelperCallback;
import com.evribex.tasksfreemillenium.helper.ItemTouchViewHolder;
import com.evribex.tasksfreemillenium.helper.ItemViewHolderListener;
import com.evribex.tasksfreemillenium.helper.SwipeMoveListener;
import com.evribex.tasksfreemillenium.helper.WrapGridLayoutManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Implements ItemViewHolderListener so the card adapter can pass a touched holder back here, where
 * it is handed to the ItemTouchHelper attached to the saved-city grid.
 */
public class WorldClockActivity extends AppCompatActivity implements ItemViewHolderListener{
    /**
     * Grid span counts for narrow and wide layouts, computed in onCreate from two screen measures
     * divided by a 265 dp cell; a zero count is replaced by 1 or 2 when applied.
     */
    private int narrowColumns;
    private CitiesListAdapter citiesListAdapter;
    private SearchView citySearch;
    private LinearLayout citiesListLayout;
    /**
     * Holds 0 while no picker load runs and 1 from startCityLoad until onCitiesLoaded, so a second
     * FAB tap during a load does not start another worker thread.
     */
    private int loadState = 0;
    private RecyclerView citiesRecycler;
    private FloatingActionButton addCityFab;
    private boolean use24HourFormat;
    private ItemTouchHelper itemTouchHelper;
    private TextView amPmTextView;
    private TextView timeTextView;
    private WallpaperManager wallpaperManager;
    /**
     * Saved cities in grid order, each map holding "CityID" (a time zone id) and "CityName"; index
     * i is meant to match row i of the WorldClock query and selectedFlags[i].
     */
    private ArrayList<HashMap<String, Object>> cityEntries;
    private RecyclerView cityListRecycler;
    /**
     * Picker rows built by setupCityList from cityDisplayList, each with "CityName", "GMT",
     * "TimeDisplay" and its own index stored as the string "CityPosition".
     */
    private ArrayList<HashMap<String, String>> cityMaps;
    private  Drawable wallpaperDrawable;
    private Dialog loadingDialog;
    private SimpleDateFormat amPmFormat;
    private LinearLayout snackbarLayout;
    private int wideColumns;
    private SimpleDateFormat dayNameFormat;
    private SimpleDateFormat monthFormat;
    private SimpleDateFormat dayOfMonthFormat;
    private TextView dateDisplay;
    /**
     * Set in onCreate only when a button color preference is chosen, and then only on API 21 or
     * higher; card holders tint their checkboxes when it is true.
     */
    private boolean useTintedCheckbox = false;
    /**
     * Built by the first card holder that needs it and reused by every later holder.
     */
    private ColorStateList checkboxTint;
    private CityCardAdapter cityCardAdapter;
    private WrapGridLayoutManager cityLayoutManager;
    /**
     * Checkbox state per saved city by position; rebuilt as all false when cities are loaded,
     * added or deleted, and swapped along with cityEntries during a drag.
     */
    private ArrayList<Boolean> selectedFlags;
    /**
     * Index of the text color preference; values 1 and 3 also add a shadow layer to labels, and
     * any value above 0 allows checkbox tinting.
     */
    private int textStyle;
    private String hoursText;
    /**
     * Number of true entries in selectedFlags, recounted on each checkbox change; while above zero
     * the FAB acts as a delete button.
     */
    private int selectedCount;
    private Typeface textTypeface;
    private String deleteLabel;
    private AlphaAnimation fadeOutAnimation;
    private AlphaAnimation fadeInAnimation;
    private Drawable fabIconEditing;
    private int shadowColor;
    private String singleHourText;
    private WrapGridLayoutManager citiesLayoutManager;
    private Drawable selectedCardBackground;
    private Drawable fabIconNormal;
    private SimpleDateFormat timeFormat;
    private String minutesText;
    private float cityTextSize;
    private Typeface clockTypeface;
    private Drawable fabIconSelected;
    private float smallTextSize;
    private String yesterdayText;
    /**
     * Set in onStart right after entering full screen, so onWindowFocusChanged skips the focus
     * gain that follows instead of applying full screen twice.
     */
    private boolean ignoreNextFocus;
    /**
     * Picker entries shaped "City//GMT diff (zone name)//group", sorted case-insensitively; null
     * until buildTimeZoneLists runs, which onFabClick uses to decide whether a load is needed.
     */
    private List<String> cityDisplayList;
    private String deleteMessage;
    private String tomorrowText;
    private int titleColor;
    private boolean fullScreenState;
    /**
     * True only when the language preference is 0 and the locale name starts with "en_US"; it puts
     * the month before the day in the date title.
     */
    private boolean isUsEnglish = false;
    private float titleTextSize;
    private Typeface titleTypeface;
    private int textColor;
    /**
     * Raised to 1 by onFabClick when a checked city is found and lowered again before the snackbar
     * is shown.
     */
    private int pendingDeleteFlag = 0;
    /**
     * Entries shaped "City//zone id", sorted on their own; onCityClick reads them at the index
     * stored in a picker row's "CityPosition".
     */
    private List<String> cityTimeZoneIds;
    /**
     * Stays -1 until the first date title reads the language preference.
     */
    private int languagePref = -1;
    /**
     * Makes formatDateTitle resolve the language preference and locale check only on its first
     * call.
     */
    private boolean firstRun = true;
    @Override
    public void onViewHolderChanged(RecyclerView.ViewHolder viewHolder) {
        // Starts a drag for the card whose time label was pressed; the helper's callback then
        // reports moves to the adapter's onItemMoved as the card passes others.
        itemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Row holder for the city picker; it styles its labels from the activity's color, font and
     * size fields, so onCreate must set those before the picker adapter creates rows.
     */
    private class CitiesListHolder
            extends RecyclerView.ViewHolder
            implements ItemTouchViewHolder
    {

        final TextView cityNameTextView;
        final CardView cardView;
        final TextView timeTextView;
        final TextView gmtTextView;

        CitiesListHolder(View parentView) {
            super(parentView);
            CardView cardView = (CardView) parentView.findViewById(R.id.CitiesListCardView);
            this.cardView = cardView;
            cardView.setBackgroundResource(R.drawable.layout_checkbox2);
            cityNameTextView = (TextView) parentView.findViewById(R.id.CityName);
            gmtTextView = (TextView) parentView.findViewById(R.id.GMT);
            timeTextView = (TextView) parentView.findViewById(R.id.TimeDisplay);

            cityNameTextView.setTextColor(titleColor);
            gmtTextView.setTextColor(textColor);
            timeTextView.setTextColor(textColor);
            cityNameTextView.setTypeface(titleTypeface);
            // Picker labels scale from smallTextSize, which is 0.9 of the chosen text size: the
            // name is 1.15 times that, the offset 0.88 times and the time 1.1 times.
            cityNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize * 1.15f);
            gmtTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize * 0.88f);
            timeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize * 1.1f);
            // Only text styles 1 and 3 get the setShadowLayer call on each label.
            if ((textStyle == 1) || (textStyle == 3))
            {
                cityNameTextView.setShadowLayer(1.0f, shadowColor, 0.0f, 0);
                gmtTextView.setShadowLayer(1.0f, shadowColor, 0.0f, 0);
                timeTextView.setShadowLayer(1.0f, shadowColor, 0.0f, 0);
            }
            // A tap anywhere on the card either adds the city or scrolls to it if it is already
            // saved.
            cardView.setOnClickListener(view -> onCityClick(view));
        }

        /* Returns the current adapter position, or the layout position if the adapter
           position is unavailable. */
        private int getSafePosition()
        {
            final int adapterPosition = getAdapterPosition();
            // The result is NO_POSITION only when the layout position is missing too, and the
            // caller then ignores the tap.
            if (adapterPosition == RecyclerView.NO_POSITION) return getLayoutPosition();
            return adapterPosition;
        }

        /* Handles a tap on a city row in the filtered city search list: resets the list
           back to the clock view, then either re-shows the city if it is already saved
           or saves it as a new world clock entry, and scrolls to that city. */
        private void onCityClick(View parentView)
        {
            // The holder position indexes the filtered list; getCityPosition converts it to the
            // index the row had in the full list.
            final int position = getSafePosition();
            if (position == RecyclerView.NO_POSITION) return;
            final int selectedCityPosition = citiesListAdapter.getCityPosition(position);

            // collapse the city picker back to the clock view and reset the search box
            citySearch.setQuery("",
                                   false);
            citySearch.clearFocus();
            setFabIconForMode(false);
            citiesListLayout.setVisibility(View.GONE);
            citiesRecycler.setVisibility(View.VISIBLE);
            final String cityTimeZoneEntry = cityTimeZoneIds.get(selectedCityPosition);
            // Splitting "City//zone id" on "//" gives the city name first and the zone id last;
            // for a two-part entry cityID here and zoneID below are the same string.
            final String[] cityTimeZoneParts = cityTimeZoneEntry.split("//");
            final String cityID = cityTimeZoneParts[cityTimeZoneParts.length - 1]; // Time zone id, e.g. "America/New_York".
            final String cityName = cityTimeZoneParts[0];;
            final String cityCountry = "";;
            // Matching needs both the zone id and the name, so one zone can be saved several times
            // under different city names.
            final int existingCityPosition = findCityIndex(cityID, cityName);
            // The database row index is used directly as the grid position, which holds while
            // cityEntries mirrors the table's query order.
            if (existingCityPosition > -1) {
                // city already in the list: refresh its card and scroll to it
                try {
                    // Removing and reinserting the same position makes the grid rebind and animate
                    // that one card.
                    cityCardAdapter.notifyItemRemoved(existingCityPosition);
                    cityCardAdapter.notifyItemInserted(existingCityPosition);
                    citiesRecycler.scrollToPosition(existingCityPosition);
                } catch (Exception e) {
                }
                return;
            }

            final String zoneID = cityTimeZoneParts[1];
            // The row is stored with an empty country, then the city is appended to cityEntries,
            // so its card becomes the last position in the grid.
            insertCity(zoneID, cityName, cityCountry);
            HashMap<String, Object> addedCityMap = new HashMap<>();
            addedCityMap.put("CityID", zoneID);
            addedCityMap.put("CityName", cityName);
            addedCityMap.put("CityCountry", cityCountry);
            try {
                cityEntries.add(addedCityMap);
                // Every checkbox state is reset to false and the flag list resized to the new
                // entry count.
                selectedFlags = new ArrayList<>(Arrays.asList(new Boolean[cityEntries.size()]));
                Collections.fill(selectedFlags, false);
            } catch (NullPointerException e) {
            }
            try {
                int lastCityPosition = cityEntries.size() - 1;
                // Notifies only the appended card and scrolls to it; if that throws, the whole
                // grid is refreshed instead.
                cityCardAdapter.notifyItemInserted(lastCityPosition);
                citiesRecycler.scrollToPosition(lastCityPosition);
            } catch (Exception e) {
                try {
                    cityCardAdapter.notifyDataSetChanged();
                } catch (Exception e2) {
                }
            }
        }

        @Override
        public void onItemSelected()
        {
        }

        @Override
        public void onItemClear()
        {

        }
    }
    /**
     * Adapter for the picker; it keeps an unfiltered and a filtered list of row maps and shows
     * only the filtered one.
     */
    class CitiesListAdapter extends RecyclerView.Adapter<CitiesListHolder> implements SwipeMoveListener {

        final ArrayList<HashMap<String, String>> filteredMaps;
        final ArrayList<HashMap<String, String>> allMaps;

        CitiesListAdapter(ArrayList<HashMap<String, String>> citiesMaps) {
            // Both lists are new ArrayLists over the same map objects, so filtering changes which
            // maps are shown but never the maps themselves.
            filteredMaps = new ArrayList<>(citiesMaps);
            allMaps = new ArrayList<>(citiesMaps);
        }

        /* Filters the displayed city list to the cities whose name contains the given query. */
        void filter(String query) {
            filteredMaps.clear();
            // An empty query restores every row; otherwise the test is a case-insensitive
            // substring match with Locale.ROOT, so "york" matches "New York".
            if (query.isEmpty()) filteredMaps.addAll(allMaps);
            else {
                query = query.toLowerCase(Locale.ROOT);
                for (HashMap<String, String> map : allMaps) {
                    if (map != null) {
                        // A row map without "CityName" makes requireNonNull throw here.
                        String cityName = Objects.requireNonNull(map.get("CityName")).toLowerCase(Locale.ROOT);
                        if (cityName.contains(query)) filteredMaps.add(map);
                    }
                }
            }
            // Refreshes every row, because any number of rows may have appeared or disappeared.
            notifyDataSetChanged();
        }

        /* Returns the position of the filtered row clicked in the original city list. */
        int getCityPosition(int selectedPosition)
        {
            // Throws if the row lacks a numeric "CityPosition"; setupCityList sets one on every
            // row it builds.
            return Integer.parseInt(Objects.requireNonNull(filteredMaps.get(selectedPosition).get("CityPosition")));
        }

        @Override
        public CitiesListHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View parentView = LayoutInflater.from(WorldClockActivity.this)
                    .inflate(R.layout.cities_card, parent, false);
            return new CitiesListHolder(parentView);
        }

        /**
         * Left empty because RecyclerView calls the payload overload below, and that overload does
         * all the binding for picker rows.
         */
        @Override
        public void onBindViewHolder(CitiesListHolder holder, int position) {
        }

        @Override
        public void onBindViewHolder(CitiesListHolder holder, int position, List<Object> payloads) {
            // Prefers the adapter position and falls back to the layout position, as the holders
            // do.
            int adapterPosition = holder.getAdapterPosition();
            final int currentPosition;
            if (adapterPosition == RecyclerView.NO_POSITION) {
                currentPosition = holder.getLayoutPosition();}
            else currentPosition = adapterPosition;

            HashMap<String, String> cityMap = new HashMap<String, String>();
            cityMap = filteredMaps.get(currentPosition);
            // Texts are written unless the "0" payload is present; setSelected(true) lets each
            // label scroll as a marquee if its layout allows one.
            if (!payloads.contains("0")){
                final String cityName = cityMap.get("CityName");
                holder.cityNameTextView.setText(cityName);holder.cityNameTextView.setSelected(true);
                final String displayGMTDiff = cityMap.get("GMT");
                holder.gmtTextView.setText(displayGMTDiff);holder.gmtTextView.setSelected(true);
                final String displayTime = cityMap.get("TimeDisplay");
                holder.timeTextView.setText(displayTime);holder.timeTextView.setSelected(true);
            }
        }

        @Override
        public int getItemCount() {
            return filteredMaps.size();
        }

        @Override
        public void onItemMoved(int fromPosition, int toPosition) {
        }

        @Override
        public void onItemSwiped(int position) {
        }
    }

    /**
     * Card holder for one saved city showing its name, offset text, time, AM/PM label and a
     * selection checkbox, styled from the fields set in onCreate.
     */
    private class CityCardHolder
            extends RecyclerView.ViewHolder
            implements ItemTouchViewHolder
    {

        final TextView cityNameTextView;
        final TextView gmtTextView;
        final CheckBox cityCheckBox;
        final TextView amPmTextView;
        final TextView timeTextView;

        @SuppressLint("NewApi")
        CityCardHolder(View parentView) {
            super(parentView);
            CardView cardView = (CardView) parentView.findViewById(R.id.CitiesCardView);
            cardView.setBackgroundResource(R.drawable.layout_checkbox2);
            cityNameTextView = (TextView) parentView.findViewById(R.id.CityName);
            gmtTextView = (TextView) parentView.findViewById(R.id.TimeDiff);
            timeTextView = (TextView) parentView.findViewById(R.id.TimeDisplay);
            amPmTextView = (TextView) parentView.findViewById(R.id.AmPmDisplay);
            cityCheckBox = (CheckBox) parentView.findViewById(R.id.CityCheckBox);

            cityNameTextView.setTextColor(titleColor);
            gmtTextView.setTextColor(textColor);
            timeTextView.setTextColor(textColor);
            amPmTextView.setTextColor(textColor);
            // The tint list is created once and shared; setButtonTintList needs API 21, which
            // useTintedCheckbox already requires, and any failure leaves the default checkbox
            // look.
            if ((textStyle > 0) && useTintedCheckbox)
            {
                if (checkboxTint == null)
                    checkboxTint = ThemeUtils.createCheckedColorStateList(textColor, textColor);
                try
                {
                    cityCheckBox.setButtonTintList(checkboxTint);
                }
                catch(Exception setTintError)
                {
                }
            }
            cityNameTextView.setTypeface(titleTypeface);
            gmtTextView.setTypeface(textTypeface);
            timeTextView.setTypeface(clockTypeface);
            amPmTextView.setTypeface(clockTypeface);
            // The city name uses 1.2 times the text size, the time 1.45 times the title size, and
            // the offset and AM/PM labels 0.9 times the text size.
            cityNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, cityTextSize);
            gmtTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
            timeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
            amPmTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
            if ((textStyle == 1) || (textStyle == 3))
            {
                cityNameTextView.setShadowLayer(1.0f, shadowColor, 0.0f, 0);
                gmtTextView.setShadowLayer(1.0f, shadowColor, 0.0f, 0);
                timeTextView.setShadowLayer(1.0f, shadowColor, 0.0f, 0);
                amPmTextView.setShadowLayer(1.0f, shadowColor, 0.0f, 0);
            }
            // In 24-hour mode the AM/PM label is removed from the layout.
            if (use24HourFormat) amPmTextView.setVisibility(View.GONE);
            // The listener also fires when binding calls setChecked with a changed state; it then
            // writes that same state back into selectedFlags.
            cityCheckBox.setOnCheckedChangeListener((buttonView,isChecked) -> onSelectionChanged(buttonView,isChecked));
        }

        /* Returns the current adapter position, or the layout position if the adapter
           position is unavailable. */
        private int getSafePosition()
        {
            final int adapterPosition = getAdapterPosition(); // Can return NO_POSITION.
            return adapterPosition == RecyclerView.NO_POSITION ?
                    getLayoutPosition() : adapterPosition;    // Use getLayoutPosition().
        }

        private void onSelectionChanged(CompoundButton buttonView,boolean isChecked)
        {
            // Records this card's checkbox, then recounts all flags from scratch; for example,
            // flags [true, false, true] give 2, and any count above zero shows the delete icon.
            final int position = getSafePosition();
            if (position == RecyclerView.NO_POSITION) return;

            // Needs selectedFlags to hold at least position + 1 entries; the flag list is always
            // rebuilt with cityEntries' size.
            selectedFlags.set(position, isChecked);
            int newlySelectedCount = 0;
            for (Boolean selected: selectedFlags)
                if (selected) newlySelectedCount += 1;
            selectedCount = newlySelectedCount;
            setFabIcon(selectedCount > 0);
        }

        @Override
        public void onItemSelected()
        {
            // Highlights the card while it is dragged, using the tinted copy from onCreate when a
            // FAB color was chosen and the plain drawable otherwise.
            if (selectedCardBackground != null)
                itemView.setBackground(selectedCardBackground);
            else
                itemView.setBackgroundResource(R.drawable.layout_checkbox7);
        }

        @Override
        public void onItemClear()
        {
            // Restores the normal card background when the drag ends.
            itemView.setBackgroundResource(R.drawable.layout_checkbox2);
        }
    }
    /**
     * Adapter over cityEntries for the saved-city grid; it also receives moves from the
     * ItemTouchHelper callback and turns each move into database and list swaps.
     */
    class CityCardAdapter
            extends RecyclerView.Adapter<CityCardHolder>
            implements com.evribex.tasksfreemillenium.helper.SwipeMoveListener
    {
        private final ItemViewHolderListener listener;
        CityCardAdapter(ItemViewHolderListener listener)
        {
            this.listener = listener;
        }

        @Override
        public CityCardHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View parentView = LayoutInflater.from(WorldClockActivity.this)
                    .inflate(R.layout.city_card, parent, false);
            return new CityCardHolder(parentView);
        }

        private boolean onCityTouch(CityCardHolder holder, View view, MotionEvent event)
        {
            // Only the press starts a drag, and returning true consumes that press.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                listener.onViewHolderChanged(holder);
                return true;
            }
            return false;
        }

        @Override
        public void onBindViewHolder(CityCardHolder holder, int position)
        {
            // Only the drag touch listener is set here; the payload overload below fills in the
            // texts.
            holder.timeTextView.setOnTouchListener(
                    (view,event) -> onCityTouch(holder,view,event));
        }

        @Override
        public void onBindViewHolder(CityCardHolder holder, int position, List<Object> payloads) {

            int adapterPosition = holder.getAdapterPosition();
            final int currentPosition;
            if (adapterPosition == RecyclerView.NO_POSITION) {
                currentPosition = holder.getLayoutPosition();}
            else currentPosition = adapterPosition;

            HashMap<String, Object> cityMap = new HashMap<>();
            cityMap = cityEntries.get(currentPosition);
            // Without the "0" payload this is a full bind that reattaches the touch listener and
            // sets the name; with it only the time fields below are recomputed.
            if (!payloads.contains("0")){
                onBindViewHolder(holder, position);
                final CharSequence cityNameSequence = Objects.requireNonNull(cityMap.get("CityName")).toString();
                final String cityNameString= cityNameSequence.toString();
                holder.cityNameTextView.setText(cityNameString);
                holder.cityNameTextView.setSelected(true);
            }
            final CharSequence citySequence = Objects.requireNonNull(cityMap.get("CityID")).toString();
            final String cityString = citySequence.toString();
            // Both offsets are taken at the same instant, so daylight saving in either zone is
            // counted.
            final TimeZone defaultTimeZone = TimeZone.getDefault();
            final TimeZone cityTimeZone = TimeZone.getTimeZone(cityString);

            final Calendar calendar = Calendar.getInstance();
            final long timeStamp = calendar.getTimeInMillis();
            final long defaultMillisDiff = defaultTimeZone.getOffset(timeStamp);
            long cityMillisDiff = cityTimeZone.getOffset(timeStamp);
            // 10800000 ms is 3 hours and 3600000 ms is 1 hour, so when the platform gives
            // Europe/Volgograd +3:00 the card uses +4:00, matching the GMT+4 label the picker
            // gives that city.
            if ( (cityMillisDiff== 10800000) && cityString.equals("Europe/Volgograd") ) cityMillisDiff = 10800000 + 3600000;
            // Example: a device zone at +1:00 (3600000) and a city at -5:00 (-18000000) give
            // timeDiff -21600000 ms, that is -360 minutes, so hoursDiff is -6 and minutesDiff is
            // 0.
            final long timeDiff = cityMillisDiff - defaultMillisDiff;
            final long timeDiffInMinutes = timeDiff/(60 * 1000);
            // Integer division truncates toward zero, so -90 minutes gives hoursDiff -1 and
            // minutesDiff -30.
            final int hoursDiff = (int)(timeDiffInMinutes / 60);
            final int minutesDiff = (int)(timeDiffInMinutes % 60);
            String diffSign = "";
            int absoluteHoursDiff = hoursDiff;
            String hourSuffix = hoursText;
            // The sign belongs to the hours part, and absoluteHoursDiff keeps the magnitude.
            if (absoluteHoursDiff > 0){
                diffSign = "+ ";
            }else if (absoluteHoursDiff < 0){
                diffSign = "- ";
                absoluteHoursDiff = -absoluteHoursDiff;
            }
            // A difference of exactly one hour uses singleHourText as the unit.
            if (absoluteHoursDiff == 1){
                hourSuffix = singleHourText;
            }
            String displayDiff = "";
            // Example: -360 minutes gives "- 6 " followed by the hours text; a zero hour
            // difference leaves the text empty here.
            if (absoluteHoursDiff != 0){
                displayDiff = diffSign +absoluteHoursDiff + " " + hourSuffix;
            }
            // With an hour part, negative minutes are made positive, so -90 minutes shows a minus
            // sign, 1 hour and 30 minutes; with no hour part, -30 minutes keeps its sign and shows
            // as " -30" plus the minutes text.
            if (minutesDiff != 0){
                int absoluteMinutesDiff = minutesDiff;
                if ( (absoluteHoursDiff != 0) && (minutesDiff < 0))
                    absoluteMinutesDiff = minutesDiff * -1;
                displayDiff += " " + absoluteMinutesDiff + " " + minutesText;
            }
            // Adding the zone difference to the current instant and formatting it in the device
            // zone prints the city's local time.
            final long newCityTime = calendar.getTimeInMillis() + timeDiff;
            // The day of month is read before the shift; if the shifted time lands on another day,
            // a negative difference adds the yesterday label and a positive one the tomorrow
            // label.
            final int cityDayDate = calendar.get(Calendar.DAY_OF_MONTH);
            calendar.setTimeInMillis(newCityTime);
            final Date myDate = calendar.getTime();
            final String timeDisplay = timeFormat.format(myDate);
            final String amPmDisplay = amPmFormat.format(myDate);
            if (cityDayDate != calendar.get(Calendar.DAY_OF_MONTH)){
                if (timeDiff < 0){ displayDiff += " (" + yesterdayText + ")";}
                else{ displayDiff += " (" + tomorrowText + ")";}
            }

            holder.timeTextView.setText(timeDisplay);holder.timeTextView.setSelected(true);
            holder.amPmTextView.setText(amPmDisplay);holder.amPmTextView.setSelected(true);
            holder.gmtTextView.setText(displayDiff);holder.gmtTextView.setSelected(true);
            // Cards beyond the end of selectedFlags, or shown before any flags exist, are
            // unchecked.
            if ((selectedFlags == null) || (currentPosition >= selectedFlags.size()))
                holder.cityCheckBox.setChecked(false);
            else
                holder.cityCheckBox.setChecked(selectedFlags.get(currentPosition));
        }

        @Override
        public int getItemCount() {
            // Returns 0 while no saved-city list exists.
            if (cityEntries != null) {
                return cityEntries.size();
            } else {
                return 0;
            }
        }

        @Override
        public void onItemMoved(int fromPosition, int toPosition) {
            // A move is done as adjacent swaps: moving 0 to 3 swaps (0,1), (1,2) and (2,3), so the
            // card lands at 3 and the cards between shift up one, and each swap also rewrites two
            // database rows.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i += 1)
                    swapCities(i,i+1);
            } else {
                for (int i = fromPosition; i > toPosition; --i)
                    swapCities(i,i-1);
            }
            // One move notification covers all the swaps, since their result equals taking the
            // item out and reinserting it at toPosition.
            notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onItemSwiped(int position) {
        }
    }

    /*------------------------------------------------------------------------------
								BACKGROUND TASKS
	------------------------------------------------------------------------------*/
    private void showLoadingDialog() {
        // Creates the non-cancelable loading dialog once and reuses it for both the saved-city
        // load and the picker build.
        try {
            if (loadingDialog == null){
                loadingDialog = new AppCompatDialog(this,R.style.progress_dialog);
                loadingDialog.setContentView(R.layout.loading_dialog);
                loadingDialog.setCancelable(false);
            }
        } catch (ClassCastException e2) {
            return;
        }
        try {
            // Errors while showing the dialog are ignored.
            loadingDialog.show();
        } catch (Exception e) {
        }
    }

    /* Main-thread callback run once the time zone lists are built: dismisses the
       loading dialog, builds the adapter and makes the city picker available again. */
    private void onCitiesLoaded() {
        try {
            // Dismisses only while the activity is not finishing; a failure, such as a detached
            // window, is ignored.
            if (!isFinishing())
                loadingDialog.dismiss();
        } catch (Exception e) {
        }
        // Runs on the main thread after buildTimeZoneLists has filled cityDisplayList and
        // cityTimeZoneIds, which setupCityList reads.
        setupCityList();
        // Clearing loadState lets a later FAB tap start another load.
        loadState = 0;
    }

    /*------------------------------------------------------------------------------
								CLICKS
	------------------------------------------------------------------------------*/
    private void onFabClick(View view) {
        /* Floating action button that asks to delete the cities when some are selected.
           With no selection it toggles between the clock list and the city picker,
           loading the city list in a background thread the first time around. */
        if (selectedCount > 0) {
            // Looks for any checked flag before offering deletion.
            if (selectedFlags == null) return;
            for (boolean selected : selectedFlags) {
                if (selected) {
                    pendingDeleteFlag = 1;
                    break;
                }
            }
            if (pendingDeleteFlag == 1) {
                pendingDeleteFlag = 0;
                // The snackbar lasts 3000 ms; snackbarLayout is shown for it and hidden 3300 ms
                // later, after the snackbar has gone.
                final Snackbar snackBar = Snackbar.make(addCityFab,deleteMessage,Snackbar.LENGTH_LONG)
                        .setDuration(3000)
                        .setActionTextColor(Color.parseColor("#D32F2F"));
                // The delete action does not delete at once; scheduleDelete waits 300 ms first.
                snackBar.setAction(deleteLabel, view1 -> scheduleDelete(view1));
                snackbarLayout.setVisibility(View.VISIBLE);
                new Handler(Looper.myLooper()).postDelayed(() -> hideSnackbarLayout(),3300);
                snackBar.show();
            }
            return;

            } else if (citiesRecycler.getVisibility() == View.VISIBLE) {
            setFabIconForMode(true);
            if (cityDisplayList != null){
                // The shared fade-out animation gets a new listener on each switch, so its end
                // action matches the current direction of the switch.
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation p1) {
                        citiesRecycler.setVisibility(View.GONE);
                        citiesListLayout.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onAnimationRepeat(Animation p1) {}
                    @Override
                    public void onAnimationStart(Animation p1) {}
                });
                // Both views animate together, and their visibility swaps when the fade-out ends.
                citiesRecycler.startAnimation(fadeOutAnimation);
                citiesListLayout.startAnimation(fadeInAnimation);
            } else {
                startCityLoad();
            }
        } else {
            // With the picker visible, the FAB returns to the clock grid using the reverse fades.
            setFabIconForMode(false);
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation p1) {
                    citiesListLayout.setVisibility(View.GONE);
                    citiesRecycler.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationRepeat(Animation p1) {}
                @Override
                public void onAnimationStart(Animation p1) {}
            });
            citiesListLayout.startAnimation(fadeOutAnimation);
            citiesRecycler.startAnimation(fadeInAnimation);
        }
    }

    private void onBackClick(View view) {
        // Routes the back icon through onBackPressed so it gets the same sound flag and exit
        // animation.
        onBackPressed();
    }

    /*------------------------------------------------------------------------------
								TIME UPDATES
	------------------------------------------------------------------------------*/
    private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            /* System broadcast fired every minute: refreshes the clock (and the date
               at midnight) and every city card. */
            if (intent != null) {
                // Counter value 1 marks a tick, as opposed to 0 from onStart, so the date title
                // changes only in the minute 00:00.
                final Date myDate = new Date();
                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(myDate);
                updateClock(myDate, calendar, 1);
            }
        }
    };

    /*------------------------------------------------------------------------------
								SETUP CITIES LIST AND INSERT NEW CITIES
	------------------------------------------------------------------------------*/
    private void setupCityList() {
        // Turns each display entry "City//GMT diff (zone name)//group" into a picker row; the
        // third field, the group, is shown in the time slot.
        if (cityMaps == null){ cityMaps = new ArrayList<HashMap<String, String>>();}
        int cityPosition = 0;
        // A row's "CityPosition" is its index in cityDisplayList, and onCityClick uses that index
        // in cityTimeZoneIds.
        for (String cities : cityDisplayList){
            String[] cityParts = cities.split("//");
            final String cityName = cityParts[0];
            final String cityGMTDifference = cityParts[1];
            final String displayTime = cityParts[2];
            HashMap<String, String> cityMap = new HashMap<String, String>();
            cityMap.put("CityName", cityName);
            cityMap.put("GMT", cityGMTDifference);
            cityMap.put("TimeDisplay", displayTime);
            cityMap.put("CityPosition", String.valueOf(cityPosition));
            cityMaps.add(cityMap);
            cityPosition += 1;
        }
        // The adapter copies this list into its own lists, so later changes to cityMaps do not
        // reach it.
        citiesListAdapter = new CitiesListAdapter(cityMaps);
        cityListRecycler.setAdapter(citiesListAdapter);
        // A tap anywhere on the search view expands it.
        citySearch.setOnClickListener(view -> expandSearch(view));
        citySearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query){
                // Returning false leaves submit to the SearchView's default handling.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String query){
                // Each change of text refilters the picker, and returning true marks the change as
                // handled.
                citiesListAdapter.filter(query);
                return true;
            }
        });
    }

    private void expandSearch(View view) {
        citySearch.setIconified(false);
    }

    /*------------------------------------------------------------------------------
							BUILD CITIES LIST
	------------------------------------------------------------------------------*/
    /* Adds one preset city to both lists: the display entry
       ("City//GMT diff (zone name)//group") and the id entry ("City//zone id"). */
    private void addCityEntry(String activeCity, String zoneID, String continentGroup, long timeStamp)
    {
        // The zone name is the zone's long standard-time display name in the default locale.
        final TimeZone zoneTimeZone = TimeZone.getTimeZone(zoneID);
        final String zoneRegion = zoneTimeZone.getDisplayName(false, TimeZone.LONG);
        final long millisDiff = zoneTimeZone.getOffset(timeStamp);
        // Example: an offset of 19800000 ms is 330 minutes, 5 hours and 30 extra minutes, so the
        // label is "GMT+5:30"; minutes are added only when positive, so -210 minutes gives
        // "GMT-3".
        final int zoneMinutesDiff = (int)(millisDiff/(60 * 1000));
        final int zoneHoursDiff = zoneMinutesDiff / 60;
        final int zoneExtraMinutes = zoneMinutesDiff % 60;
        String zoneGMTDate = "GMT" + ((zoneHoursDiff<0) ? "-" : "+") + Math.abs(zoneHoursDiff);
        if (zoneExtraMinutes > 0)
            zoneGMTDate += ":" + Math.abs(zoneExtraMinutes);

        // Capitalizes the first letter of the zone name with Locale.ROOT.
        final String upperZone = zoneRegion.substring(0, 1).toUpperCase(Locale.ROOT)
                + zoneRegion.substring(1);
        String city = activeCity + "//" + zoneGMTDate + " (" +upperZone + ")";
        // A zone name containing a colon is left out, and only the GMT label is kept.
        if (upperZone.contains(":"))
            city = activeCity + "//" + zoneGMTDate;
        cityDisplayList.add(city + "//" + continentGroup);  // "City//GMT diff (zone name)//group"
        cityTimeZoneIds.add(activeCity + "//" + zoneID);   // "City//zone id"
    }

    /* Appends the predefined cities, grouped by country. */
    private void addPresetCities(long timeStamp)
    {
        // Each preset city reuses a platform zone id and the same timeStamp as the platform zones,
        // so all picker offsets are computed for one instant; the group string is shown only as
        // text.
        addCityEntry("Dallas", "America/Chicago", "USA", timeStamp);
        addCityEntry("Austin", "America/Chicago", "USA", timeStamp);
        addCityEntry("Houston", "America/Chicago", "USA", timeStamp);
        addCityEntry("Memphis", "America/Chicago", "USA", timeStamp);
        addCityEntry("Milwaukee", "America/Chicago", "USA", timeStamp);
        addCityEntry("Philadelphia", "America/New_York", "USA", timeStamp);
        addCityEntry("San Antonio", "America/Chicago", "USA", timeStamp);

        addCityEntry("Boston", "America/New_York", "USA", timeStamp);
        addCityEntry("Miami", "America/New_York", "USA", timeStamp);
        addCityEntry("Atlanta", "America/New_York", "USA", timeStamp);
        addCityEntry("Baltimore", "America/New_York", "USA", timeStamp);
        addCityEntry("Charlotte", "America/New_York", "USA", timeStamp);
        addCityEntry("Cleveland", "America/New_York", "USA", timeStamp);
        addCityEntry("Columbus", "America/New_York", "USA", timeStamp);
        addCityEntry("Washington DC", "America/New_York", "USA", timeStamp);

        addCityEntry("El Paso", "America/Denver", "USA", timeStamp);

        addCityEntry("Las Vegas", "America/Los_Angeles", "USA", timeStamp);
        addCityEntry("Portland", "America/Los_Angeles", "USA", timeStamp);
        addCityEntry("San Diego", "America/Los_Angeles", "USA", timeStamp);
        addCityEntry("San Francisco", "America/Los_Angeles", "USA", timeStamp);
        addCityEntry("Seattle", "America/Los_Angeles", "USA", timeStamp);

        addCityEntry("The Settlement", "America/Tortola", "GB Virgin Islands", timeStamp);

        addCityEntry("Calgary", "America/Edmonton", "Canada", timeStamp);
        addCityEntry("Kingston", "America/Toronto", "Canada", timeStamp);
        addCityEntry("Ottawa", "America/Toronto", "Canada", timeStamp);

        addCityEntry("Basse-Terre", "America/Guadeloupe", "Guadeloupe", timeStamp);
        addCityEntry("Bridgetown", "America/Barbados", "Barbados", timeStamp);
        addCityEntry("Brasilia", "America/Sao_Paulo", "Brazil", timeStamp);
        addCityEntry("Rio de Janeiro", "America/Sao_Paulo", "Brazil", timeStamp);
        addCityEntry("Fernando de Noronha", "America/Noronha", "Brazil", timeStamp);
        addCityEntry("Diego Garcia", "Indian/Chagos", "Uk", timeStamp);
        addCityEntry("Fort-de-France", "America/Martinique", "Martinique", timeStamp);
        addCityEntry("George Town", "America/Guyana", "Guyana", timeStamp);
        addCityEntry("Gustavia", "America/St_Barthelemy", "Saint Barthelemy", timeStamp);
        addCityEntry("Port Louis", "Indian/Mauritius", "Mauritius", timeStamp);
        addCityEntry("Saint-Denis Reunion", "Indian/Reunion", "Reunion", timeStamp);
        addCityEntry("San Jose", "America/Costa_Rica", "Costa Rica", timeStamp);
        addCityEntry("San Salvador", "America/El_Salvador", "El Salvador", timeStamp);

        addCityEntry("Izhevsk", "Europe/Samara", "Russia", timeStamp);
        addCityEntry("Khabarovsk", "Asia/Vladivostok", "Russia", timeStamp);
        addCityEntry("Chelyabinsk", "Asia/Yekaterinburg", "Russia", timeStamp);
        addCityEntry("Perm", "Asia/Yekaterinburg", "Russia", timeStamp);
        addCityEntry("Ufa", "Asia/Yekaterinburg", "Russia", timeStamp);
        addCityEntry("Yuzhno-Sakhalinsk", "Asia/Sakhalin", "Russia", timeStamp);
        addCityEntry("Petropavlovsk-Kamtchatsky", "Asia/Kamchatka", "Russia", timeStamp);
        addCityEntry("Severo-Kurilsk", "Asia/Magadan", "Russia", timeStamp);
        addCityEntry("St Petersburg", "Europe/Moscow", "Russia", timeStamp);

        addCityEntry("Beijing", "Asia/Shanghai", "China", timeStamp);
        addCityEntry("Guangzhou", "Asia/Shanghai", "China", timeStamp);
        addCityEntry("Haikou", "Asia/Shanghai", "China", timeStamp);
        addCityEntry("Shenzhen", "Asia/Shanghai", "China", timeStamp);
        addCityEntry("Tianjin", "Asia/Shanghai", "China", timeStamp);
        addCityEntry("Zhengzhou", "Asia/Shanghai", "China", timeStamp);

        addCityEntry("Busan", "Asia/Seoul", "South Korea", timeStamp);
        addCityEntry("Osaka", "Asia/Tokyo", "Japan", timeStamp);
        addCityEntry("Yokohama", "Asia/Tokyo", "Japan", timeStamp);

        addCityEntry("Abu Dhabi", "Asia/Dubai", "UAE", timeStamp);
        addCityEntry("Jeddah", "Asia/Riyadh", "Saudi Arabia", timeStamp);
        addCityEntry("Mecca", "Asia/Riyadh", "Saudi Arabia", timeStamp);

        addCityEntry("Doha", "Asia/Qatar", "Qatar", timeStamp);
        addCityEntry("Manama", "Asia/Bahrain", "Bahrain", timeStamp);
        addCityEntry("Sana'a", "Asia/Aden", "Yemen", timeStamp);
        addCityEntry("Astana", "Asia/Almaty", "Kazakhstan", timeStamp);

        addCityEntry("Ambon", "Asia/Jayapura", "Indonesia", timeStamp);
        addCityEntry("Denpasar", "Asia/Makassar", "Indonesia", timeStamp);

        addCityEntry("Bangalore", "Asia/Kolkata", "India", timeStamp);
        addCityEntry("Chennai", "Asia/Kolkata", "India", timeStamp);
        addCityEntry("Hyderabad", "Asia/Kolkata", "India", timeStamp);
        addCityEntry("Mumbai", "Asia/Kolkata", "India", timeStamp);
        addCityEntry("New Delhi", "Asia/Kolkata", "India", timeStamp);

        addCityEntry("Islamabad", "Asia/Karachi", "Pakistan", timeStamp);

        addCityEntry("Suva", "Pacific/Fiji", "Fiji", timeStamp);

        addCityEntry("Kharkiv", "Europe/Kiev", "Ukraine", timeStamp);
        addCityEntry("Lviv", "Europe/Kiev", "Ukraine", timeStamp);

        addCityEntry("Ankara", "Europe/Istanbul", "Turkey", timeStamp);
        addCityEntry("Ponta Delgada", "Atlantic/Azores", "Portugal", timeStamp);
        addCityEntry("Barcelona", "Europe/Madrid", "Spain", timeStamp);

        addCityEntry("Bari", "Europe/Rome", "Italy", timeStamp);
        addCityEntry("Bologna", "Europe/Rome", "Italy", timeStamp);
        addCityEntry("Catanzaro", "Europe/Rome", "Italy", timeStamp);
        addCityEntry("Crotone", "Europe/Rome", "Italy", timeStamp);
        addCityEntry("Florence", "Europe/Rome", "Italy", timeStamp);
        addCityEntry("Genoa", "Europe/Rome", "Italy", timeStamp);
        addCityEntry("Messina", "Europe/Rome", "Italy", timeStamp);
        addCityEntry("Milan", "Europe/Rome", "Italy", timeStamp);
        addCityEntry("Naples", "Europe/Rome", "Italy", timeStamp);
        addCityEntry("Palermo", "Europe/Rome", "Italy", timeStamp);
        addCityEntry("Turin", "Europe/Rome", "Italy", timeStamp);
        addCityEntry("Verona", "Europe/Rome", "Italy", timeStamp);

        addCityEntry("Hamburg", "Europe/Berlin", "Germany", timeStamp);
        addCityEntry("Munich", "Europe/Berlin", "Germany", timeStamp);

        addCityEntry("Bern", "Europe/Zurich", "Switzerland", timeStamp);
        addCityEntry("Geneva", "Europe/Zurich", "Switzerland", timeStamp);
        addCityEntry("Naters", "Europe/Zurich", "Switzerland", timeStamp);

        addCityEntry("Cardiff", "Europe/London", "Wales", timeStamp);   // timezone Europe/London aggregates Wales and Scotland
        addCityEntry("Cork", "Europe/Dublin", "Ireland", timeStamp);
        addCityEntry("Edinburgh", "Europe/London", "Scotland", timeStamp);
        addCityEntry("Grytviken", "Atlantic/South_Georgia", "South Georgia", timeStamp);

        addCityEntry("Cape Town", "Africa/Johannesburg", "South Africa", timeStamp);
        addCityEntry("Rabat", "Africa/Casablanca", "Morocco", timeStamp);

        addCityEntry("Yamoussoukro", "Africa/Abidjan", "Ivory Coast", timeStamp);
        addCityEntry("Yaounde", "Africa/Douala", "Cameroon", timeStamp);
        addCityEntry("Victoria (Seychelles)", "Indian/Mahe", "Seychelles", timeStamp);

        addCityEntry("Nuku'alofa", "Pacific/Tongatapu", "Tonga", timeStamp);

        addCityEntry("Wellington", "Pacific/Auckland", "New Zealand", timeStamp);

        addCityEntry("Nuuk", "America/Godthab", "Greenland", timeStamp);
    }

    private void buildTimeZoneLists()
    {
        // Runs on a worker thread from startCityLoad; both lists are created fresh here and used
        // on the main thread only after onCitiesLoaded is posted.
        final String[] allTimeZoneIds = TimeZone.getAvailableIDs();
        cityDisplayList = new ArrayList<String>();
        cityTimeZoneIds = new ArrayList<String>();
        // One instant is used for every zone so all offsets are consistent with each other.
        final Calendar zoneCalendar = Calendar.getInstance();
        final long calendarTime = zoneCalendar.getTimeInMillis();
        for (String zoneID:allTimeZoneIds){
            final String[] zoneParts = zoneID.split("/");  // e.g. "America/New_York"
            String city = zoneParts[zoneParts.length - 1]; // last id part, e.g. "New_York".
            String continentGroup = zoneParts[0];
            // The group is the second-to-last id part, so "America/Argentina/Cordoba" gives
            // "Argentina"; a one-part id such as "Japan" throws here, keeps its only part as the
            // group, and is then excluded because it equals the city.
            try {
                continentGroup = zoneParts[zoneParts.length - 2];
            }catch(Exception e){
            }
            final TimeZone zoneTimeZone = TimeZone.getTimeZone(zoneID);
            final String zoneRegion = zoneTimeZone.getDisplayName(false, TimeZone.LONG);  // e.g. "Central Standard Time".
            final long millisDiff = zoneTimeZone.getOffset(calendarTime);
            final int zoneMinutesDiff = (int)(millisDiff/(60 * 1000));
            int zoneHoursDiff = zoneMinutesDiff / 60;
            final int zoneExtraMinutes = zoneMinutesDiff % 60;

            // Volgograd is raised to +4 only when the platform gives exactly +3:00, matching the
            // card adjustment in CityCardAdapter.
            if ((zoneHoursDiff == 3) && (zoneExtraMinutes == 0) &&
                (city.equals("Volgograd")))
                zoneHoursDiff += 1;  // Volgograd is shown as GMT+4
            String zoneGMTDate = "GMT" + ((zoneHoursDiff<0) ? "-" : "+") + Math.abs(zoneHoursDiff);
            if (zoneExtraMinutes > 0)
                zoneGMTDate += ":" + Math.abs(zoneExtraMinutes);

            // Underscores become spaces before the filters, so the cases below use spaced names
            // such as "Buenos Aires".
            city = city.replace('_', ' ');
            boolean excludeZone = false;

            // Examples: "Etc/GMT+5" is dropped for its digits and "EST" for being shorter than
            // four characters.
            if (city.matches(".*\\d+.*") || (city.length()<4) || city.equals(continentGroup))
                excludeZone = true;  // skips ids with digits, short codes and group aliases
            if (!excludeZone){
                // These four city names are dropped whatever their group.
                switch (city){
                    case("Asmera"):
                    case("Center"):
                    case("Faeroe"):
                    case("Katmandu"):
                        excludeZone = true;
                        break;
                }
                // The group lists apply only when the group matches exactly, so
                // "America/Indianapolis" is dropped while "America/Indiana/Indianapolis", whose
                // group is "Indiana", is not caught by this list.
                if (continentGroup.equals("America")){
                    switch (city){
                        case ("Mendoza"):
                        case ("Cordoba"):
                        case ("Catamarca"):
                        case ("Buenos Aires"):
                        case ("Jujuy"):
                        case ("Louisville"):
                        case ("Indianapolis"):
                        case ("Knox IN"):
                            excludeZone = true;break;
                    }
                }else if (continentGroup.equals("Canada")){
                    switch (city){
                        case ("Central"):
                        case ("Eastern"):
                        case ("Mountain"):
                        case ("Pacific"):
                            excludeZone = true;break;
                    }
                }else if (continentGroup.equals("Asia")){
                    switch (city){
                        case ("Nicosia"):
                        case ("Istanbul"):
                            excludeZone = true;break;
                    }
                }else if (city.equals("Samoa")){
                    if (continentGroup.equals("US")){
                        excludeZone = true;}
                }
            }
            if (!excludeZone){
                // Only the displayed group label changes; the stored zone id keeps its underscore.
                if (continentGroup.equals("North_Dakota"))
                    continentGroup = "North Dakota";

                final String upperZone = zoneRegion.substring(0, 1).toUpperCase(Locale.ROOT)
                        + zoneRegion.substring(1);
                String city2 = city + "//" + zoneGMTDate + " (" +upperZone + ")";
                if (upperZone.contains(":"))
                    city2 = city + "//" + zoneGMTDate ;
                // Each kept zone adds one entry to both lists under the same spaced city name.
                cityDisplayList.add(city2 + "//" + continentGroup);  // "City//GMT diff (zone name)//group"
                cityTimeZoneIds.add(city + "//" + zoneID);   // "City//zone id"
            }
        }
        // then add the preset cities
        addPresetCities(calendarTime);
        // Alphabetical order:
        Collections.sort(cityDisplayList, String.CASE_INSENSITIVE_ORDER);
        // The two lists are sorted separately, each by its own full string.
        Collections.sort(cityTimeZoneIds, String.CASE_INSENSITIVE_ORDER);
    }

    /*------------------------------------------------------------------------------
								DELETE CITIES
	------------------------------------------------------------------------------*/
    private void deleteSelectedCities(Activity activityForContext) {
        // Deletes each checked city from the WorldClock table and from cityEntries, pairing
        // checkbox i with cursor row i, so both must be in the same order.
        AlarmDatabaseHelper dbHelper = new AlarmDatabaseHelper(activityForContext);
        Cursor cursor = null;
        try{
            // If the query through the activity fails, the helper is closed and the query retried
            // once through the application context; if that also fails, cursor stays null and
            // nothing is deleted.
            cursor = dbHelper.getWritableDatabase().query(
                    "WorldClock",
                    new String[]{"WCid"},
                    null,null,null,
                    null,  null,   null);
        }catch(Exception e){
            try{
                dbHelper.close();
            }catch(Exception e1){
            }
            try{
                dbHelper =new AlarmDatabaseHelper(this.getApplicationContext());
            }catch(Exception e2){
                dbHelper=null;
            }
            try{
                cursor = dbHelper.getWritableDatabase().query(
                        "WorldClock",
                        new String[]{"WCid"},
                        null,null,null,
                        null,  null,   null);
            }catch(Exception e1){
            }
        }
        try{
            if (cursor != null){
                int totalRows = cursor.getCount();
                if (totalRows > 0 ){
                    int numRow = totalRows;
                    for (int i = 0; i < totalRows; i += 1){
                        if (selectedFlags.get(i)){
                            cursor.moveToPosition(i);
                            // numPosRow is i minus the cities already removed, since each removal
                            // shifts later cards up; with 4 rows and flags [false, true, false,
                            // true], i=1 removes index 1 and i=3 removes index 3-4+3=2, the
                            // original fourth city.
                            final int numPosRow = i - totalRows + numRow;
                            final String id = cursor.getString(0);
                            // The row is deleted by the WCid read from the cursor row.
                            dbHelper.getWritableDatabase().delete("WorldClock","WCid=?",new String[]{id});
                            cityEntries.remove(numPosRow);
                            cityCardAdapter.notifyItemRemoved(numPosRow);
                            numRow -= 1;
                        }
                    }
                    // Once the loop ends, all flags are reset to false, the count is cleared, the
                    // FAB shows the add icon again, and MainActivity's app state is flagged.
                    selectedFlags = new ArrayList<>(Arrays.asList(new Boolean[selectedFlags.size()]));
                    Collections.fill(selectedFlags, false);
                    selectedCount = 0;
                    setFabIcon(false);
                    MainActivity.appState.pendingFlag = 1;
                }
            }

        }finally{
            // Closing both in finally releases them even if a delete throws.
            if (dbHelper != null)
                dbHelper.close();
            if (cursor != null)
                cursor.close();
        }
    }

    private void scheduleDelete(View view) {
        /* Deletes the selected cities 300 ms after the snackbar action. */
        new Handler(Looper.myLooper()).postDelayed(() -> hideSnackbarAndDelete(),300);
    }

    private void hideSnackbarAndDelete() {
        // Hides the snackbar area before deleting, ahead of its own 3300 ms timer.
        snackbarLayout.setVisibility(View.GONE);
        deleteSelectedCities(this);
    }

    /*------------------------------------------------------------------------------
								MISC HELPERS
	------------------------------------------------------------------------------*/
    private void refreshCityAdapter() {
        // Refreshes the whole saved-city grid; if notifyDataSetChanged throws, a range change over
        // all items is tried instead.
        try
        {
            if (cityCardAdapter != null)
                cityCardAdapter.notifyDataSetChanged();
        }
        catch(Exception notifyError)
        {
            try
            {
                cityCardAdapter.notifyItemRangeChanged(0, cityCardAdapter.getItemCount());
            }
            catch(Exception rangeError)
            {
            }
        }
    }

    private void dismissLoadingAndRefresh() {
        try
        {
            // Runs on the main thread after the saved cities load; the refresh below runs even if
            // dismissing fails.
            if (!isFinishing())
                loadingDialog.dismiss();
        }
        catch(Exception dismissError)
        {
        }
        refreshCityAdapter();
    }

    private void loadDbThenHideDialog() {
        // Runs on a worker thread; loadCitiesFromDb posts its list swap before this line posts the
        // dismiss, so the main thread handles them in that order.
        loadCitiesFromDb();
        runOnUiThread(() -> dismissLoadingAndRefresh());
    }

    private void loadCitiesInBackground() {
        // Runs on a worker thread: builds the picker lists, then hands control back to the main
        // thread.
        buildTimeZoneLists();
        runOnUiThread(() -> onCitiesLoaded());
    }

    private void setFabIcon(boolean isDeleteMode) {
        // Shows the delete icon while any card is checked and the add icon otherwise.
        addCityFab.setImageDrawable(isDeleteMode ? fabIconSelected : fabIconNormal);
    }

    private void setFabIconForMode(boolean isEditingCities) {
        // Shows the edit icon while the picker is open and the add icon otherwise.
        addCityFab.setImageDrawable(isEditingCities? fabIconEditing : fabIconNormal);
    }

    private void startCityLoad() {
        // Shows the picker area and the loading dialog at once, then builds the lists off the main
        // thread; taps during a load do nothing.
        if (loadState == 0){ /* not currently loading */
            citiesRecycler.setVisibility(View.GONE);
            citiesListLayout.setVisibility(View.VISIBLE);
            loadState = 1;
          showLoadingDialog();
            new Thread(() -> loadCitiesInBackground()).start();

        }
    }

    private int findCityIndex(String targetCityID, String targetCityName)
    {
        // Returns the index of the first WorldClock row whose CityID and CityName both equal the
        // targets, or -1 when none does or the query fails; the index follows the query's row
        // order.
        String id;
        String name;
        int found = -1;
        AlarmDatabaseHelper dbHelper = new AlarmDatabaseHelper(this);
        Cursor cursor = null;
        try
        {
            cursor = dbHelper.getWritableDatabase().query(
                    "WorldClock",
                    new String[]{"WCid","CityID","CityName"},
                    null,null,null,
                    null,  null,   null);
        }
        catch(Exception e)
        {
            try{
                dbHelper.close();
            }catch(Exception e1){
            }
            try{
                dbHelper =new AlarmDatabaseHelper(this.getApplicationContext());
            }catch(Exception e2){
                dbHelper=null;
            }
            try{
                cursor = dbHelper.getWritableDatabase().query(
                        "WorldClock",
                        new String[]{"WCid","CityID","CityName"},
                        null,null,null,
                        null,  null,   null);
            }catch(Exception e1){
            }
        }
        try
        {
            if (cursor != null)
            {
                int totalRows = cursor.getCount();
                for (int i = 0; i < totalRows; i += 1)
                {
                    cursor.moveToPosition(i);
                    id = cursor.getString(1);
                    name = cursor.getString(2);
                    // Both values must match exactly, including case.
                    if (id.equals(targetCityID) && name.equals(targetCityName))
                    {
                        found = i;
                        break;
                    }
                }
            }
        }
        finally
        {
            if (dbHelper != null)
                dbHelper.close();
            if (cursor != null)
                cursor.close();
        }
        return found;
    }

    private ContentValues cityToValues(Cursor source)
    {
        // Copies columns 1 to 3 of the current row, that is CityID, CityName and CityCountry, and
        // leaves out WCid so the values can be written onto another row.
        final String id = source.getString(1);
        final String idCity = source.getString(2);
        final String idCountry = source.getString(3);
        ContentValues values = new ContentValues();
        values.put("CityID", id);
        values.put("CityName", idCity);
        values.put("CityCountry", idCountry);
        return values;
    }

    private void swapCityDb(int firstPosition, int secondPosition)
    {
        // Swaps the stored content of two rows while each keeps its WCid, so the rows stay in
        // place in the query order and the two cities trade places.
        AlarmDatabaseHelper dbHelper = new AlarmDatabaseHelper(this);
        Cursor cursor = null;
        try{
            cursor = dbHelper.getWritableDatabase().query(
                    "WorldClock",
                    new String[]{"WCid","CityID","CityName","CityCountry"},
                    null,null,null,
                    null,  null,   null);
        }catch(Exception e){
            try{
                dbHelper.close();
            }catch(Exception e1){
            }
            try{
                dbHelper =new AlarmDatabaseHelper(this.getApplicationContext());
            }catch(Exception e2){
                dbHelper=null;
            }
            try{
                cursor = dbHelper.getWritableDatabase().query(
                        "WorldClock",
                        new String[]{"WCid","CityID","CityName","CityCountry"},
                        null,null,null,
                        null,  null,   null);
            }catch(Exception e1){
            }
        }
        try{
            if (cursor != null){
                int totalRows = cursor.getCount();
                if (totalRows > 0 ){
                    // Positions are clamped into 0 to totalRows - 1; with 3 rows a position of 5
                    // becomes 2 and -1 becomes 0.
                    if (firstPosition > totalRows - 1) firstPosition = totalRows - 1;
                    else if (firstPosition < 0) firstPosition = 0;
                    if (secondPosition > totalRows - 1) secondPosition = totalRows - 1;
                    else if (secondPosition < 0) secondPosition = 0;
                    cursor.moveToPosition(firstPosition);
                    final String rowId = String.valueOf(cursor.getInt(0));
                    ContentValues values = cityToValues(cursor);
                    cursor.moveToPosition(secondPosition);
                    final String rowId2 = String.valueOf(cursor.getInt(0));
                    ContentValues values2 = cityToValues(cursor);

                    // Both rows were read before either update, so the second write still carries
                    // the first row's original content.
                    dbHelper.getWritableDatabase().update("WorldClock",values2,"WCid=?",new String[]{rowId});
                    dbHelper.getWritableDatabase().update("WorldClock",values,"WCid=?",new String[]{rowId2});
                }
            }

        }finally{
            if (dbHelper != null)
                dbHelper.close();
            if (cursor != null)
                cursor.close();
        }
    }

    private void loadCitiesFromDb()
    {
        // Worker-thread read of all saved cities, in query order, into a new list with a matching
        // all-false flag list.
        AlarmDatabaseHelper dbHelper = new AlarmDatabaseHelper(this);
        Cursor cursor = null;
        int totalRows = 0;
        String id, name;
        try
        {
            cursor = dbHelper.getWritableDatabase().query(
                    "WorldClock",
                    new String[]{"CityID","CityName"},
                    null,null,null,
                    null,  null,   null);
        }
        catch(Exception e)
        {
            try{
                dbHelper.close();
            }catch(Exception e1){
            }
            try{
                dbHelper =new AlarmDatabaseHelper(this.getApplicationContext());
            }catch(Exception e2){
                dbHelper=null;
            }
            try{
                cursor = dbHelper.getWritableDatabase().query(
                        "WorldClock",
                        new String[]{"CityID","CityName"},
                        null,null,null,
                        null,  null,   null);
            }catch(Exception e1){
            }
        }
        try
        {
            if (cursor != null)
            {
                totalRows = cursor.getCount();
                // New lists are built here and handed to the main thread, which replaces the
                // adapter's lists and refreshes it in one step.
                final ArrayList<HashMap<String, Object>> loadedEntries = new ArrayList<HashMap<String, Object>>();
                for (int i = 0; i < totalRows; i += 1)
                {
                    cursor.moveToPosition(i);
                    HashMap<String, Object> cityMap = new HashMap<String, Object>();
                    id = cursor.getString(0);
                    name = cursor.getString(1);
                    cityMap.put("CityID", id);
                    cityMap.put("CityName", name);
                    loadedEntries.add(cityMap);
                }
                final ArrayList<Boolean> loadedFlags = new ArrayList<Boolean>(Arrays.asList(new Boolean[loadedEntries.size()]));
                Collections.fill(loadedFlags, false);
                // The lists are swapped and the count reset on the main thread, so the adapter
                // receives the finished list in one step.
                runOnUiThread(() -> {
                    cityEntries = loadedEntries;
                    selectedFlags = loadedFlags;
                    selectedCount = 0;
                    refreshCityAdapter();
                });
            }
        }
        finally
        {
            if (dbHelper != null)
                dbHelper.close();
            if (cursor != null)
                cursor.close();
        }
    }

    private void insertCity(String cityID, String cityName, String cityCountry)
    {
        // Writes one WorldClock row through the helper and flags MainActivity's app state that the
        // stored list has changed.
        CityRecord newCityRecord =new CityRecord(cityID, cityName, cityCountry);
        AlarmDatabaseHelper dbHelper = new AlarmDatabaseHelper(this);
        dbHelper.insertWorldClockCity(newCityRecord);
        MainActivity.appState.pendingFlag = 1;
    }

    private String formatDateTitle(Date myDate) {
        // dayNameFormat ends with ", ", so the title is the day name and a comma, then "month day"
        // for US English or "day month" otherwise, all uppercased with Locale.ROOT.
        final String dayName = dayNameFormat.format(myDate);
        final String dayNumber = dayOfMonthFormat.format(myDate);
        final String monthName = monthFormat.format(myDate);
        final String numericDate = dayNumber + " " + monthName;
        // The language preference is read once; only its default value 0 triggers the locale
        // check, so any chosen language keeps the day-month order.
        if (firstRun){
            if (languagePref == -1)
                languagePref = PreferenceStore.getInt2(getApplicationContext(), "PrefLanguage", 0);
            if (languagePref == 0){
                try{isUsEnglish = ThemeUtils.getLocaleName().startsWith("en_US");}catch(Throwable throwable10){}
            }
            firstRun = false;
        }
        String displayDateTitle = (dayName+((isUsEnglish) ? (monthName+" "+dayNumber) : numericDate)).toUpperCase(Locale.ROOT);
        return displayDateTitle;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private boolean isInMultiWindow() {
        // isInMultiWindowMode exists from API 24; earlier versions and any failure report false.
        final int apiVersion = Build.VERSION.SDK_INT;
        if (apiVersion >= Build.VERSION_CODES.N) {
            try
            {
                return isInMultiWindowMode();
            }
            catch(Exception multiWindowError)
            {
                return false;
            }
        }
        else return false;
    }

    private void applyColumnCount() {
        // Multi-window uses the narrow count even in landscape; a zero wide count falls back to 2,
        // and both grids get the same span.
        if (isInMultiWindow()) {
            applyNarrowColumns();}
        else{
            if (wideColumns == 0) wideColumns = 2;
            cityLayoutManager.setSpanCount(wideColumns);
            citiesLayoutManager.setSpanCount(wideColumns);
        }
    }

    private void applyNarrowColumns() {
        // A zero narrow count, as when the screen is narrower than one cell, falls back to 1.
        if (narrowColumns == 0) narrowColumns = 1;
        cityLayoutManager.setSpanCount(narrowColumns);
        citiesLayoutManager.setSpanCount(narrowColumns);
    }

    private void hideSnackbarLayout() {
        snackbarLayout.setVisibility(View.GONE);
    }

    private void swapCities(int originPosition, int destinationPosition) {
        // Swaps one adjacent pair in the database, in cityEntries and in selectedFlags, keeping
        // all three aligned by position.
        swapCityDb(originPosition,destinationPosition);
        Collections.swap(cityEntries,originPosition,destinationPosition);
        Collections.swap(selectedFlags,originPosition, destinationPosition);
        MainActivity.appState.pendingFlag = 1;
    }

    private boolean supportsTintedCheckbox()
    {
        int apiLevel = Build.VERSION.SDK_INT;
        // True from API 21, the level that adds CompoundButton.setButtonTintList.
        if (apiLevel >= Build.VERSION_CODES.LOLLIPOP) return true;
        return false;
    }

    private void setSystemBarsMode(Window mWindow, boolean setImmersive, RelativeLayout mainLayout)
    {
        // On API 30 and up, the main layout pads for the system bars only while they are visible.
        if (setImmersive) ThemeUtils.hideSystemBars(mWindow);
        else ThemeUtils.showSystemBars(mWindow);

        int apiVersion = Build.VERSION.SDK_INT;
        if (apiVersion >= Build.VERSION_CODES.R )
            mainLayout.setFitsSystemWindows(!setImmersive);
        ThemeUtils.setLightStatusBar(getWindow(), setImmersive);
    }

    private void setFullScreen()
    {
        try
        {
            // Hides the system bars and applies immersive mode to the window, ignoring any
            // failure.
            final Window mWindow = this.getWindow();
            ThemeUtils.hideSystemBars(mWindow);
            ThemeUtils.setImmersiveMode(mWindow);
        }
        catch(Exception screenError)
        {
        }
    }

    private void updateClock(Date todayDate, Calendar todayCalendar,int tickCounter)
    {
        // tickCounter is 0 when called from onStart and 1 when called from the tick receiver.
        String formattedDate;
        // The main clock text and the 12-hour AM/PM label are set on every call.
        final String timeDisplay = timeFormat.format(todayDate);
        timeTextView.setText(timeDisplay);
        if (!use24HourFormat)
            amPmTextView.setText(amPmFormat.format(todayDate));
        // On the first call the date title is set and, in 24-hour mode, the AM/PM label is hidden.
        if (tickCounter == 0){
            formattedDate = formatDateTitle(todayDate);
            dateDisplay.setText(formattedDate);
            dateDisplay.setSelected(true);
            if (use24HourFormat)
                amPmTextView.setVisibility(View.GONE);
        }

        final int todayHour = todayCalendar.get(Calendar.HOUR_OF_DAY);
        // The date title is rebuilt on a tick during the minute 00:00.
        if (tickCounter == 1 && todayHour==0 &&todayCalendar.get(Calendar.MINUTE)==0){ // midnight
            formattedDate = formatDateTitle(todayDate);
            dateDisplay.setText(formattedDate);
            dateDisplay.setSelected(true);
        }

        try
        {
            // The "0" payload makes each card skip its name and touch listener and recompute only
            // its time, offset and checkbox.
            cityCardAdapter.notifyItemRangeChanged(0,cityCardAdapter.getItemCount(),"0");
        }
        catch(Exception notifyError)
        {
            cityCardAdapter.notifyDataSetChanged();
        }
    }

    /*------------------------------------------------------------------------------
								ACTIVITY LIFECYCLE
	------------------------------------------------------------------------------*/
    @Override
    protected void attachBaseContext(Context newContext)
    {
        try
        {
            // Wraps the base context with the chosen locale, and uses the plain context if
            // wrapping throws.
            super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(newContext));
        }
        catch(Throwable localeError)
        {
            super.attachBaseContext(newContext);
        }
        try
        {
            // A language preference above 0 installs SplitCompat on this activity, so resources
            // from on-demand language splits can be used.
            final int languagePref = PreferenceStore.getInt2(
                    newContext, "PrefLanguage", 0);
            if (languagePref > 0)
                SplitCompat.install(this);
        }
        catch(Throwable splitCompatError)
        {
        }
    }

    @Override
    public void onBackPressed() {
        // When sound is not muted, sets MainActivity's pending dialog value to 2 before leaving.
        final boolean playBackSound = !PreferenceStore.getBoolean2(getApplicationContext(), "SoundMute", false);
        if (playBackSound){
            try{
                MainActivity.appState.pendingDialog = 2;                            }
            catch(Exception e){
            }
        }
        // If the default back handling throws, the activity is finished directly; either way the
        // exit animation is applied.
        try {
            super.onBackPressed();
        } catch (Exception e) {
            finish();
        }
        overridePendingTransition(R.anim.enter_anim2, R.anim.leave_anim2);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Landscape rotations use the wide count, or the narrow one in multi-window, and
            // portrait rotations the narrow count; onCreate also calls this once to set the first
            // spans.
            final int rotation = ThemeUtils.getDisplayRotation((WindowManager) getSystemService(WINDOW_SERVICE),this);
            if ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) {
                applyColumnCount();
            } else if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)) {
                applyNarrowColumns();
            }
        } catch (Exception e) {}
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The window flag and the no-title feature are set before super.onCreate and
        // setContentView, since window features must be requested before content is set.
        final boolean keepScreenOn = PreferenceStore.getBoolean2(getApplicationContext(),
                "KeepOnState", false);
        final Window mWindow = getWindow();
        if (keepScreenOn){
            try{
                mWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);}
            catch(Exception e){}
        }
        // The AppCompat no-title request is tried first and the plain window request is the
        // fallback.
        if (mWindow.getContainer() == null)
        {
            try
            {
                supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            }
            catch(Exception titleError)
            {
                try
                {
                    mWindow.requestFeature(Window.FEATURE_NO_TITLE);
                }
                catch(Exception requestFeatureError)
                {
                }
            }
        }
        fullScreenState = PreferenceStore.getBoolean2(getApplicationContext(), "FullScreenState", false);
        super.onCreate(savedInstanceState);

        LocaleContextWrapper.updateLocaleConfig(this);

        overridePendingTransition(R.anim.enter_anim, R.anim.leave_anim);
        setContentView(R.layout.worldclock);
        RelativeLayout MainLayout = (RelativeLayout) findViewById(R.id.MainLayout);
        // With background colors applied, the last entry of BackgroundColor means use the
        // wallpaper and any other index picks that drawable, 13 by default; otherwise the
        // wallpaper is used.
        if (PreferenceStore.getBoolean2(getApplicationContext(), "ApplyBGdState", true)){
            final TypedArray backgroundColorTypedArray = getResources().obtainTypedArray(R.array.BackgroundColor);
            final int backgroundColorIndex = PreferenceStore.getInt2(getApplicationContext(), "BackGround", 13);
            if (backgroundColorIndex != backgroundColorTypedArray.length() - 1){
                final int backgroundColorIndexResourceID = backgroundColorTypedArray.getResourceId(backgroundColorIndex,R.drawable.background_1);
                backgroundColorTypedArray.recycle();
                MainLayout.setBackgroundResource(backgroundColorIndexResourceID);}
            else{
                backgroundColorTypedArray.recycle();
                try
                {
                    wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
                    wallpaperDrawable = wallpaperManager.getDrawable();
                    MainLayout.setBackground(wallpaperDrawable);
                }
                catch(Throwable backgroundError)
                {
                }
            }
        }else{
            try
            {
                wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
                wallpaperDrawable = wallpaperManager.getDrawable();
                MainLayout.setBackground(wallpaperDrawable);

            }
            catch(Throwable wallpaperError)
            {
            }
        }
        try
        {

            // The manager's cached wallpaper is released and both references are dropped once the
            // background is set.
            if (wallpaperManager != null)
                wallpaperManager.forgetLoadedWallpaper();
            wallpaperManager = null;
        }
        catch(Exception wallpaperCleanupError)
        {
        }
        wallpaperDrawable = null;
        use24HourFormat = PreferenceStore.getBoolean2(getApplicationContext(), "TimeFormat", true);
        // Day and month names use the default locale, while the day number and clock digits use
        // Locale.US.
        dayNameFormat = new SimpleDateFormat("EEEE, ");
        monthFormat = new SimpleDateFormat("MMMM");
        dayOfMonthFormat = new SimpleDateFormat("d",Locale.US);
        deleteLabel = getString(R.string.Delete);
        deleteMessage = (deleteLabel + "?");
        singleHourText = getString(R.string.Hours);
        hoursText = singleHourText;
        minutesText = getString(R.string.Minutes);
        yesterdayText = getString(R.string.Yesterday);
        tomorrowText = getString(R.string.Tomorrow);

        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeInAnimation.setDuration(200);
        fadeOutAnimation.setDuration(200);
        addCityFab = (FloatingActionButton) findViewById(R.id.btnAddCity);
        int colorStyle = PreferenceStore.getInt2(getApplicationContext(), "FabsColor", -1);
        // A FAB color preference of -1 means none; any other value tints the FAB and a copy of the
        // drag-highlight background.
        if (colorStyle != -1){
            final ColorStateList myTintList = ColorStateList.valueOf(colorStyle);
            addCityFab.setBackgroundTintList(myTintList);
            try
            {
                selectedCardBackground = ContextCompat.getDrawable(getApplicationContext(), R.drawable.layout_checkbox7);
                if (selectedCardBackground != null){
                    // mutate gives this drawable its own state, so the tint does not reach other
                    // uses of layout_checkbox7.
                    DrawableCompat.setTint(
                            selectedCardBackground.mutate(), colorStyle);
                }
            }
            catch(Exception ignored2)
            {
                selectedCardBackground = null;
            }
        }
        fabIconNormal = ContextCompat.getDrawable(getApplicationContext(), R.drawable.world_clock_new_city);
        fabIconSelected = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_delete_white_24dp);
        fabIconEditing = ContextCompat.getDrawable(getApplicationContext(), R.drawable.world_clock_edit_cities);
        // Example: at density 3 a cell is 795 px, and screen measures of 1080 and 2400 px give 1
        // and 3 columns.
        final float cellWidth = (getResources().getDisplayMetrics().density) * 265;
        final int deviceWidth = ThemeUtils.getScreenSize(this, false);
        final int deviceWidth2 = ThemeUtils.getScreenSize(this, true);
        final int portraitColumns = (int) (deviceWidth / cellWidth);
        narrowColumns = portraitColumns;
        final int landscapeColumns = (int) (deviceWidth2 / cellWidth);
        wideColumns = landscapeColumns;

        // The smaller count becomes the narrow one, whichever measure it came from.
        if (portraitColumns > landscapeColumns){
            narrowColumns = landscapeColumns;
            wideColumns = portraitColumns;
        }
        // Counts above 2 (narrow) or 3 (wide) lose one, so 3 narrow columns become 2 and 4 wide
        // columns become 3.
        if (narrowColumns > 2) narrowColumns -= 1;
        if (wideColumns > 3) wideColumns -= 1;

        final int titlesFontStyle = PreferenceStore.getInt2(getApplicationContext(), "TitlesFont", 1);
        final int textFontStyle = PreferenceStore.getInt2(getApplicationContext(), "TextFont", 1);
        final int clockFontStyle = PreferenceStore.getInt2(getApplicationContext(), "ClockFont", 8);
        final String[] fontStyleArray = getResources().getStringArray(R.array.TextFontArray);
        titleTypeface = ThemeUtils.loadFont(
                titlesFontStyle, getApplicationContext(), fontStyleArray);
        textTypeface = ThemeUtils.loadFont(
                textFontStyle, getApplicationContext(), fontStyleArray);
        clockTypeface = ThemeUtils.loadFont(clockFontStyle, getApplicationContext(), fontStyleArray);

        // Size preferences index the TextSizes array, falling back to text_size5 and text_size6
        // when an entry has no resource.
        int titlesTextSize = PreferenceStore.getInt2(getApplicationContext(), "TitlesSize", 6);
        int textTextSize = PreferenceStore.getInt2(getApplicationContext(), "TextSize", 3);
        final TypedArray textSizeTypedArray = getResources().obtainTypedArray(R.array.TextSizes);
        int textSizeId = textSizeTypedArray.getResourceId(textTextSize, R.dimen.text_size5);
        final float textSize = getResources().getDimension(textSizeId);
        int titleSizeId = textSizeTypedArray.getResourceId(titlesTextSize, R.dimen.text_size6);
        final float titleSize = getResources().getDimension(titleSizeId);
        textSizeTypedArray.recycle();

        cityTextSize = textSize * 1.2f;
        smallTextSize = textSize * 0.9f;
        titleTextSize = titleSize * 1.45f;

        // Color preferences index the TextColors array, falling back to R.color.TitlesColors,
        // which is also the shadow color.
        textStyle = PreferenceStore.getInt2(getApplicationContext(), "TextColor", 0);
        final int buttonStyle = PreferenceStore.getInt2(getApplicationContext(), "BtnTextColor", 0);
        final int titlesStyle = PreferenceStore.getInt2(getApplicationContext(), "TitlesColor", 20);
        final TypedArray textColorArray = getResources().obtainTypedArray(R.array.TextColors);
        // colorStyle is reused here to hold the title color resource id.
        colorStyle = textColorArray.getResourceId(titlesStyle, R.color.TitlesColors);
        final int textColor = textColorArray.getResourceId(textStyle, R.color.TitlesColors);
        final int buttonColor = textColorArray.getResourceId(buttonStyle, R.color.TitlesColors);
        textColorArray.recycle();

        this.textColor = ContextCompat.getColor(getApplicationContext(),textColor);
        titleColor = ContextCompat.getColor(getApplicationContext(), colorStyle);
        final int buttonTextColor = ContextCompat.getColor(getApplicationContext(), buttonColor);
        final int shadowStyleColor = ContextCompat.getColor(getApplicationContext(), R.color.TitlesColors);
        shadowColor = shadowStyleColor;

        cityEntries = new ArrayList<HashMap<String, Object>>();
        cityMaps = new ArrayList<HashMap<String, String>>();
        citySearch = (SearchView) findViewById(R.id.CitySearch);
        citiesListLayout = (LinearLayout) findViewById(R.id.layout_Cities);
        citiesRecycler = (RecyclerView) findViewById(R.id.CitiesRecyclerview);
        cityListRecycler = (RecyclerView) findViewById(R.id.ListOfCities);
        dateDisplay = (TextView) findViewById(R.id.DateDisplay);
        timeTextView = (TextView) findViewById(R.id.TimeDisplay);
        amPmTextView = (TextView) findViewById(R.id.AmPmDisplay);
        final ImageView backButton = (ImageView) findViewById(R.id.btnBack);
        // A button color above 0 tints the FAB, back icon and search icon, and allows checkbox
        // tinting on API 21 and up.
        if (buttonStyle > 0){
            useTintedCheckbox = supportsTintedCheckbox();
            try
            {
                addCityFab.setColorFilter(buttonTextColor);
                backButton.setColorFilter(buttonTextColor);
                final ImageView searchButtonImage = citySearch.findViewById(R.id.search_button);
                searchButtonImage.setColorFilter(buttonTextColor);
            }
            catch(Exception tintError)
            {
            }
        }
        snackbarLayout = (LinearLayout) findViewById(R.id.SneakBarLay);

        // Created after the style fields above, because its holders read them when cards are made.
        cityCardAdapter = new CityCardAdapter(this);
        // The 12-hour clock uses "h:mm" with a separate "aaa" label, and the 24-hour clock uses
        // "HH:mm".
        amPmFormat = new SimpleDateFormat("aaa");
        String hourFormat = "HH:mm";
        if (!use24HourFormat) hourFormat = "h:mm";
        timeFormat = new SimpleDateFormat(hourFormat, Locale.US);

        citiesRecycler.setAdapter(cityCardAdapter);
        // Both grids start with span 1 until onConfigurationChanged below sets the real counts.
        cityLayoutManager = new WrapGridLayoutManager(this.getApplicationContext(),1,
                1 /* vertical */,false);
        citiesRecycler.setLayoutManager(cityLayoutManager);
        citiesLayoutManager = new WrapGridLayoutManager(this.getApplicationContext(), 1,
                1 /* vertical */, false);
        cityListRecycler.setLayoutManager(citiesLayoutManager);
        final RecyclerView.ItemAnimator citiesAnimator = new DefaultItemAnimator();
        citiesAnimator.setAddDuration(600);
        citiesAnimator.setRemoveDuration(600);
        citiesRecycler.setItemAnimator(citiesAnimator);
        final RecyclerView.ItemAnimator listItemAnimator = citiesRecycler.getItemAnimator();
        ((SimpleItemAnimator) listItemAnimator).setSupportsChangeAnimations(false);
        final RecyclerView.ItemAnimator cityItemAnimator = new DefaultItemAnimator();
        cityItemAnimator.setAddDuration(300);
        cityItemAnimator.setRemoveDuration(300);
        cityListRecycler.setItemAnimator(cityItemAnimator);
        final RecyclerView.ItemAnimator gridItemAnimator = cityListRecycler.getItemAnimator();
        ((SimpleItemAnimator) gridItemAnimator).setSupportsChangeAnimations(false);
        // Drag callbacks go to cityCardAdapter, whose onItemMoved swaps the cities.
        ItemTouchHelperCallback itemTouchHelperCallback = new ItemTouchHelperCallback(cityCardAdapter);
        itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(citiesRecycler);
        addCityFab.setOnClickListener(view -> onFabClick(view));
        backButton.setOnClickListener(view -> onBackClick(view));
        // Saved cities load on a worker thread while the loading dialog shows.
        showLoadingDialog();
        new Thread(() -> loadDbThenHideDialog()).start();
        onConfigurationChanged(getResources().getConfiguration());
        dateDisplay.setTextColor(titleColor);
        timeTextView.setTextColor(this.textColor);
        amPmTextView.setTextColor(this.textColor);
        dateDisplay.setTypeface(titleTypeface);
        timeTextView.setTypeface(clockTypeface);
        amPmTextView.setTypeface(clockTypeface);
        dateDisplay.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize * 1.1f);
        timeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize * 1.6f);
        amPmTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize * 0.8f);
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            // Each clear below is guarded, since a list may still be null, as the picker lists are
            // before any picker load.
            if (wallpaperManager != null)
                wallpaperManager.forgetLoadedWallpaper();
            wallpaperManager = null;
        }
        catch(Exception wallpaperCleanupError)
        {
        }
        try
        {
            cityDisplayList.clear();
        }
        catch(Exception clearDisplayListError)
        {
        }
        try
        {
            cityTimeZoneIds.clear();
        }
        catch(Exception clearZoneIdsError)
        {
        }
        try
        {
            cityEntries.clear();
        }
        catch(Exception clearEntriesError)
        {
        }
        try
        {
            selectedFlags.clear();
        }
        catch(Exception clearFlagsError)
        {
        }
        fabIconNormal = null;
        fabIconSelected = null;
        wallpaperDrawable = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        try
        {
            // Any failure while restoring state is swallowed.
            super.onRestoreInstanceState(savedInstanceState);
        }
        catch(Throwable restoreError)
        {
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        try
        {
            // Any failure while saving state is swallowed.
            super.onSaveInstanceState(outState);
        }
        catch(Throwable saveError)
        {
        }
    }

    @Override
    public void onStart() {
        try {
            super.onStart();
        } catch (Exception onExitError) {
        }

        try {
            // In full screen, ignoreNextFocus is set first so onWindowFocusChanged skips the focus
            // gain that follows.
            if (fullScreenState){
                ignoreNextFocus = true;
                setFullScreen();
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
                Window mWindow = getWindow();
                final RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.MainLayout);
                setSystemBarsMode(mWindow, true, mainLayout);
                if (!fullScreenState)
                    setSystemBarsMode(mWindow, false, mainLayout);
            }
        } catch (Exception onStartError) {
        }
        try
        {
            final Date todayDate = new Date();
            final Calendar todayCalendar =  Calendar.getInstance();
            todayCalendar.setTime(todayDate);
            // Draws the clock and date at once, because the next tick may be up to a minute away.
            updateClock(todayDate,todayCalendar,0);
        }
        catch (Exception receiverError) { }
        try {
            // ACTION_TIME_TICK reaches only receivers registered in code, so it is registered here
            // and removed in onStop.
            registerReceiver(timeTickReceiver,
                    new IntentFilter(Intent.ACTION_TIME_TICK));
        } catch (Exception registerError) {
        }
    }

    @Override
    public void onStop() {
        try {
            if (timeTickReceiver != null) {
                unregisterReceiver(timeTickReceiver);
            }
        } catch (Exception unregisterError) {
        }
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // After the skipped focus gain, each later focus gain in full-screen mode applies full
        // screen again.
        if (hasFocus && fullScreenState){
            if (ignoreNextFocus){
                ignoreNextFocus = false;
            }else{
                setFullScreen();
            }
        }
    }

}
