/*
 * Robolectric tests that drive the world-clock screen and its home-screen widget from start to
 * finish. Each test writes cities straight into the app's database and builds the activity, and
 * then polls the main looper while worker threads deliver the city list and the zone list. The
 * tests cover the local time and date header, one card per city with its day offset, picking a
 * zone from a searchable list, deleting through a snackbar, reordering by drag and the widget's
 * click. The default time zone and the static MainActivity.appState.pendingFlag are shared process
 * state, so setUp sets both and tearDown restores the zone. Call start() before cards(), since
 * start() is what sets the activity field.
 */
package com.evribex.tasksfreemillenium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/** World clock: WorldClockActivity and WorldClockWidget. */
@RunWith(RobolectricTestRunner.class)
public class WorldClockTest {

    /**
     * The application context, which the helpers and the built activity share, so rows written by
     * store() are the ones the activity reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private TimeZone savedZone;
    private WorldClockActivity activity;

    @Before
    public void setUp() {
        // TimeZone.setDefault changes the zone for the whole JVM, so the previous zone is kept
        // here and put back in tearDown, or it would leak into later tests.
        savedZone = TimeZone.getDefault();
        // UTC+14 all year: a city at UTC-11 is always a day behind.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
        // pendingFlag is static, so it is cleared here; tests then assert 1 after a change and 0
        // after a no-op, whatever ran before them.
        MainActivity.appState.pendingFlag = 0;
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    /**
     * Call this before start(), so the row is already present when the activity loads its cities.
     */
    private void store(String zone, String name) {
        new AlarmDatabaseHelper(context).insertWorldClockCity(new CityRecord(zone, name, ""));
    }

    /**
     * The query has no ORDER BY, so the list follows the table's own row order; the reorder test
     * compares against that order.
     */
    private List<String> storedCities() {
        List<String> rows = new ArrayList<>();
        try (AlarmDatabaseHelper helper = new AlarmDatabaseHelper(context);
             Cursor c = helper.getReadableDatabase().query("WorldClock", new String[]{"CityID", "CityName"}, null, null, null, null, null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + " " + c.getString(1));
            }
        }
        return rows;
    }

    /** Lets the worker threads finish and the main looper run their results and the layout. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // The 60-second deadline is real time. Each round advances the main looper by 50 ms of
        // virtual time, checks the condition and then sleeps 20 ms of real time so worker threads
        // can run. On success it idles once more, so results and layout posted by the last step
        // are applied before the caller asserts.
        long end = System.currentTimeMillis() + 60000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                return;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    private RecyclerView cards() {
        return activity.findViewById(R.id.CitiesRecyclerview);
    }

    /**
     * setup() takes the activity through create, start and resume. The wait ends only when exactly
     * `cities` cards are laid out.
     */
    private WorldClockActivity start(int cities) throws InterruptedException {
        activity = Robolectric.buildActivity(WorldClockActivity.class, new Intent(context, WorldClockActivity.class))
                .setup().get();
        waitFor(() -> cards().getChildCount() == cities);
        return activity;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * The current moment as HH:mm in the given zone, the form a card's TimeDisplay is expected to
     * show.
     */
    private static String time(String zone) {
        SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone(zone));
        return f.format(new Date());
    }

    @Test
    public void showsLocalTimeDateAndOneCardPerCityWithItsDayRelativeToToday() throws Exception {
        // Pago Pago is at UTC-11 and the default zone is UTC+14, so the two are 25 hours apart.
        // Cards are expected in insertion order.
        store("Pacific/Pago_Pago", "Pago Pago");
        store("Pacific/Kiritimati", "Kiritimati");
        String localBefore = time("Pacific/Kiritimati");
        String pagoBefore = time("Pacific/Pago_Pago");
        start(2);
        // Read before and after starting, in case a minute goes by meanwhile.
        List<String> local = List.of(localBefore, time("Pacific/Kiritimati"));
        List<String> pago = List.of(pagoBefore, time("Pacific/Pago_Pago"));

        assertTrue(local.contains(text(activity.getWindow().getDecorView(), R.id.TimeDisplay)));
        // Formatted in the default locale and zone (Kiritimati), then upper-cased, to match the
        // header.
        String date = new SimpleDateFormat("EEEE, MMMM d").format(new Date()).toUpperCase(Locale.ROOT);
        assertEquals(date, ((TextView) activity.findViewById(R.id.DateDisplay)).getText().toString());

        View first = cards().getChildAt(0);
        assertEquals("Pago Pago", text(first, R.id.CityName));
        assertTrue(pago.contains(text(first, R.id.TimeDisplay)));
        // Worked example: -11 - 14 = -25 hours. A city 25 hours behind is always on the previous
        // calendar day, so the card reads "Yesterday". The second card is the local zone itself,
        // so its difference text is empty.
        assertEquals("- 25 Hours (Yesterday)", text(first, R.id.TimeDiff));
        View second = cards().getChildAt(1);
        assertEquals("Kiritimati", text(second, R.id.CityName));
        assertEquals("", text(second, R.id.TimeDiff));
    }

    /**
     * No card is checked here, so the add button opens the picker. Its list is filled
     * asynchronously, so the wait is for an adapter and laid-out rows.
     */
    private void openPicker() throws InterruptedException {
        activity.findViewById(R.id.btnAddCity).performClick();
        RecyclerView list = activity.findViewById(R.id.ListOfCities);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
    }

    /**
     * The query is typed without submitting it. It must narrow the list to exactly one row, or the
     * wait times out.
     */
    private void pick(String query) throws InterruptedException {
        SearchView search = activity.findViewById(R.id.CitySearch);
        search.setQuery(query, false);
        RecyclerView list = activity.findViewById(R.id.ListOfCities);
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
    }

    @Test
    public void addButtonOpensSearchableZoneListAndPickedCityIsStoredWithItsCard() throws Exception {
        start(0);
        openPicker();
        RecyclerView list = activity.findViewById(R.id.ListOfCities);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_Cities).getVisibility());
        // More than 400 rows means the picker lists the whole set of zones, not a subset.
        assertTrue(list.getAdapter().getItemCount() > 400);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only the laid-out rows are checked, not every item in the adapter.
            assertTrue(text(list.getChildAt(i), R.id.GMT).startsWith("GMT"));
        }

        SearchView search = activity.findViewById(R.id.CitySearch);
        search.setQuery("mumb", false);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Mumbai", text(list.getChildAt(0), R.id.CityName));
        // Mumbai maps to Asia/Kolkata, a half-hour offset, so the label must show the minutes.
        assertTrue(text(list.getChildAt(0), R.id.GMT).startsWith("GMT+5:30"));

        list.getChildAt(0).performClick();
        waitFor(() -> cards().getChildCount() == 1);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_Cities).getVisibility());
        assertEquals(List.of("Asia/Kolkata Mumbai"), storedCities());
        assertEquals("Mumbai", text(cards().getChildAt(0), R.id.CityName));
        assertEquals(1, MainActivity.appState.pendingFlag);
    }

    @Test
    public void pickingAStoredCityAgainNeitherStoresItTwiceNorMarksAChange() throws Exception {
        store("Asia/Kolkata", "Mumbai");
        start(1);
        openPicker();
        pick("Mumbai");
        // Picking a city closes the picker and shows the card list again, so the test waits for
        // that before reading the table.
        waitFor(() -> activity.findViewById(R.id.CitiesRecyclerview).getVisibility() == View.VISIBLE);

        assertEquals(List.of("Asia/Kolkata Mumbai"), storedCities());
        // Picking a city that is already stored leaves a single row, and no change is marked.
        assertEquals(0, MainActivity.appState.pendingFlag);
    }

    @Test
    public void selectedCardsAreDeletedAfterConfirmation() throws Exception {
        store("Europe/Paris", "Paris");
        store("Asia/Tokyo", "Tokyo");
        store("America/Lima", "Lima");
        start(3);
        ((CheckBox) cards().getChildAt(0).findViewById(R.id.CityCheckBox)).setChecked(true);
        ((CheckBox) cards().getChildAt(2).findViewById(R.id.CityCheckBox)).setChecked(true);
        // With cards checked, the add button asks for deletion instead of opening the picker.
        // idle() runs the pending main-looper tasks without advancing the clock. The table still
        // holds all three rows until the snackbar is confirmed.
        activity.findViewById(R.id.btnAddCity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, storedCities().size());

        View action = activity.getWindow().getDecorView()
                .findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("Delete", ((TextView) action).getText().toString());
        action.performClick();
        // Cards 0 and 2 (Paris and Lima) were checked, so only Tokyo remains.
        waitFor(() -> cards().getChildCount() == 1);

        assertEquals(List.of("Asia/Tokyo Tokyo"), storedCities());
        assertEquals("Tokyo", text(cards().getChildAt(0), R.id.CityName));
        assertEquals(1, MainActivity.appState.pendingFlag);
    }

    /**
     * Every event carries the same downTime, so the calls form one gesture. Coordinates are
     * relative to the RecyclerView. The looper idles 20 ms after each event so drag handling can
     * run between steps.
     */
    private void touch(RecyclerView rv, int action, float x, float y, long down) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        rv.dispatchTouchEvent(e);
        e.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    @Test
    public void draggingACardByItsTimeReordersAndStoresTheCities() throws Exception {
        store("Europe/Paris", "Paris");
        store("Asia/Tokyo", "Tokyo");
        store("America/Lima", "Lima");
        start(3);
        RecyclerView rv = cards();
        // The drag starts on the first card's time text, which serves as the grip.
        View grip = rv.getChildAt(0).findViewById(R.id.TimeDisplay);
        int[] at = new int[2];
        int[] origin = new int[2];
        grip.getLocationInWindow(at);
        rv.getLocationInWindow(origin);
        // The grip's window position minus the list's window position, plus half the grip's size,
        // gives the grip's centre in list coordinates.
        float x = at[0] - origin[0] + grip.getWidth() / 2f;
        float y = at[1] - origin[1] + grip.getHeight() / 2f;
        // The gap between two card bottoms gives the height of one card slot.
        float step = rv.getChildAt(1).getBottom() - rv.getChildAt(0).getBottom();
        long down = SystemClock.uptimeMillis();

        touch(rv, MotionEvent.ACTION_DOWN, x, y, down);
        // Six moves of a quarter slot each carry the finger 0.25 to 1.5 slots down, so Paris
        // passes Tokyo and lands at position 1.
        for (int i = 1; i <= 6; i++) {
            touch(rv, MotionEvent.ACTION_MOVE, x, y + step * 0.25f * i, down);
        }
        touch(rv, MotionEvent.ACTION_UP, x, y + step * 1.5f, down);
        // The stored order is read only after the drop animation ends.
        waitFor(() -> !rv.isAnimating());

        assertEquals(List.of("Asia/Tokyo Tokyo", "Europe/Paris Paris", "America/Lima Lima"), storedCities());
        assertEquals(1, MainActivity.appState.pendingFlag);
        assertEquals("Paris", text(rv.findViewHolderForAdapterPosition(1).itemView, R.id.CityName));
    }

    @Test
    public void widgetUpdateSetsTheClickToOpenWorldClockActivity() {
        // This is the application's own manager, the one TestShadows.WidgetManagerShadow routes
        // provider updates to.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // Placing the widget sends it APPWIDGET_UPDATE.
        int id = widgets.createWidget(WorldClockWidget.class, R.layout.worldclock_widget);

        // The click fires the intent the widget update set on the button, and the next started
        // activity shows where it leads.
        widgets.getViewFor(id).findViewById(R.id.WorldClockBtn).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WorldClockActivity.class.getName(), started.getComponent().getClassName());
    }
}
