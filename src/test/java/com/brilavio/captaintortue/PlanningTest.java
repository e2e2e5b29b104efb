/*
 * Robolectric tests of the agenda. They create, edit and delete workshops and personal events
 * through the app's dialogs and pickers, then check the backend records (string maps keyed by
 * field codes), the local workshops table, calendar-provider statements and the agenda rows. The
 * Places shadow replaces Geocoder so address lookups return a list set by the test; @Before resets
 * it to empty. The helpers find fragments by tag, drive the date and time pickers and dialog
 * lists, read agenda rows as "name|date|time" and find the Caldroid grid cell of a given day. Each
 * helper idles the main looper after acting. Dates are computed as today plus N days, so they line
 * up with seeded items placed at fixed offsets from today.
 */
package com.brilavio.captaintortue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilavio.captaintortue.activity.MainActivity;
import com.brilavio.captaintortue.backend.Backend;
import com.brilavio.captaintortue.calendar.CtgCaldroidGridAdapter;
import com.brilavio.captaintortue.fragments.planing.WorkshopDetailsFragment;
import com.brilavio.captaintortue.helpers.DbHelper;
import com.brilavio.captaintortue.misc.Constants;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.android.gms.maps.model.Marker;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import hirondelle.date4j.DateTime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registers the Places shadow for every test in this class.
 */
@Config(shadows = PlanningTest.Places.class)
public class PlanningTest extends AppTestBase {

    /* The platform's Geocoder has no geocoding service here (a lookup waits 15 s, then fails): this one answers at once. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Static so a test can set it before login; the shadow reads it on each lookup.
         */
        static List<Address> found = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            // The same list is returned whatever the name and maxResults, so a test that sets one
            // address gets it for every lookup.
            return found;
        }
    }

    /**
     * Resets the geocoder result to empty, so lookups find nothing unless a test sets an address.
     */
    @Before
    public void seedBackend() {
        Places.found = Collections.emptyList();
    }

    @Test
    public void createWorkshopForHostessShowsInAgendaAndOnBackend() {
        MainActivity main = login();
        openAgenda(main);
        click(main, R.id.btn_add_event);
        // Row 0 of the add dialog opens the workshop edit screen; rows 1 and 2 open the event edit
        // screen in the tests below.
        clickDialogRow(0);
        assertNotNull(fragment(main, Constants.TAG_FRAGMENT_WORKSHOP_EDIT));

        click(main, R.id.ll_workshop_hostess);
        // The hostess row is found by comparing adapter items to the full name.
        clickDialogRow(rowOf("Julie Durand"));
        assertEquals("Julie Durand", text(main, R.id.tv_workshop_hostess_name));
        // Choosing a hostess also fills the location from her address.
        assertTrue(text(main, R.id.et_workshop_location).contains("12 rue de la Paix"));

        Calendar day = daysFromToday(5);
        click(main, R.id.rl_workshop_starts);
        // Picking 15:30 as the start fills the end three hours later, 18:30; the other tests
        // follow the same rule (14:00 to 17:00, 20:00 to 23:00, 09:00 to 12:00, 16:00 to 19:00).
        pickDateAndTime(main, "STARTS_TAG", day, 15, 30);
        assertEquals(fmt(day, "dd/MM/yy") + ", 15:30", text(main, R.id.tv_workshop_starts_time));
        assertEquals(fmt(day, "dd/MM/yy") + ", 18:30", text(main, R.id.tv_workshop_ends_time));

        click(main, R.id.btn_workshop_save);
        waitUntil(() -> fragment(main, Constants.TAG_FRAGMENT_WORKSHOP_EDIT) == null);

        Map<String, String> saved = null;
        // The new agreement is found by its start day in STDT, formatted yyyyMMdd; if several
        // match, the last one wins.
        for (Map<String, String> w : backend.workshops(Backend.CONSULTANT_CUNO, "10")) {
            if (fmt(day, "yyyyMMdd").equals(w.get("STDT"))) saved = w;
        }
        assertNotNull(saved);
        // AGNT holds the hostess code, OREF the start time, ACGR "CF" and PROJ the code of the
        // season covering the day.
        assertEquals(Backend.HOSTESS_JULIE, saved.get("AGNT"));
        assertEquals("15:30", saved.get("OREF"));
        assertEquals("CF", saved.get("ACGR"));
        assertEquals(backend.currentSeasonCode(), saved.get("PROJ"));
        // The local workshops table must hold exactly one row whose contract_number is the new
        // AGNO.
        Cursor local = DbHelper.getByParameter("workshops", "contract_number", saved.get("AGNO"));
        assertEquals(1, local.getCount());

        // The agenda (List view) shows it
        click(main, R.id.btn_planning_list);
        // Matches a whole row: workshop_by filled with the hostess name, the date as dd/MM/yy and
        // the time range.
        waitUntil(() -> rowTexts(main).contains(main.getString(R.string.workshop_by, "Julie Durand") + "|" + fmt(day, "dd/MM/yy") + "|15:30 - 18:30"));
    }

    @Test
    public void workshopDetailsShowAddressOnMapAndHostessButtons() {
        Address found = new Address(Locale.FRANCE);
        found.setLatitude(45.75);
        found.setLongitude(4.84);
        // Every address lookup in this test returns this one point.
        Places.found = Collections.singletonList(found);

        MainActivity main = login();
        openAgenda(main);
        openSeededWorkshop(main, daysFromToday(3));
        List<String> shown = texts(root(main));
        assertTrue(shown.toString(), shown.contains(main.getString(R.string.workshop_by, "Sophie Bernard")));
        assertTrue(shown.contains(fmt(daysFromToday(3), "dd/MM/yy") + " 14:00 - 17:00"));
        assertTrue(text(main, R.id.tv_address_description).contains("5 avenue Jean Jaurès"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_contact_container).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_message_container).getVisibility());

        WorkshopDetailsFragment details = (WorkshopDetailsFragment) fragment(main, Constants.TAG_FRAGMENT_WORKSHOP_DETAILS);
        // The marker is added only after the address lookup, so the test waits for it before
        // reading its position.
        waitUntil(() -> !details.fragment.getMap().getMarkers().isEmpty());
        Marker marker = details.fragment.getMap().getMarkers().get(0);
        assertEquals(45.75, marker.getPosition().latitude, 0.0001);
        assertEquals(4.84, marker.getPosition().longitude, 0.0001);

        click(main, R.id.iv_navigate);
        android.content.Intent navigation = shadowOf(main).getNextStartedActivity();
        // The navigation intent is a geo URI whose query is the URL-encoded address, with spaces
        // as %20; only the part before the accented letter is compared.
        assertTrue(navigation.getData().toString().startsWith("geo:0,0?q=5%20avenue%20Jean%20Jaur"));
    }

    @Test
    public void changeWorkshopDateThenDeleteIt() {
        MainActivity main = login();
        openAgenda(main);
        Calendar seeded = daysFromToday(10);                  // 123406, Claire Petit
        openSeededWorkshop(main, seeded);
        click(main, R.id.btn_event_edit);
        assertNotNull(fragment(main, Constants.TAG_FRAGMENT_WORKSHOP_EDIT));

        Calendar moved = daysFromToday(800);                  // after the last season
        click(main, R.id.rl_workshop_starts);
        pickDateAndTime(main, "STARTS_TAG", moved, 20, 0);
        click(main, R.id.btn_workshop_save);
        waitUntil(() -> fragment(main, Constants.TAG_FRAGMENT_WORKSHOP_EDIT) == null);

        // Moving the date keeps the same agreement number; AGST stays "10" and OREF takes the new
        // start.
        Map<String, String> live = backend.agreement("123406");
        assertEquals(fmt(moved, "yyyyMMdd"), live.get("STDT"));
        assertEquals("10", live.get("AGST"));
        assertEquals("20:00", live.get("OREF"));
        assertEquals(Backend.HOSTESS_CLAIRE, live.get("AGNT"));
        assertEquals("", live.get("PROJ"));                    // no season covers it
        // The details screen shows the new day with 20:00 - 23:00.
        assertTrue(texts(root(main)).contains(fmt(moved, "dd/MM/yy") + " 20:00 - 23:00"));

        // Delete it from its edit screen
        click(main, R.id.btn_event_edit);
        // Deleting asks for confirmation; the positive button confirms it.
        click(main, R.id.btn_workshop_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> fragment(main, Constants.TAG_FRAGMENT_PLANNING) != null);
        // The backend keeps the agreement with AGST "80", while the local row is removed.
        assertEquals("80", backend.agreement("123406").get("AGST"));
        assertEquals(0, DbHelper.getByParameter("workshops", "contract_number", "123406").getCount());
    }

    @Test
    public void createEditAndDeletePersonalEvent() {
        MainActivity main = login();
        // The shadow resolver records each insert, update and delete sent to the calendar
        // provider, so the counts below show how the app writes each change.
        ShadowContentResolver calendar = shadowOf(main.getContentResolver());
        openAgenda(main);
        click(main, R.id.btn_add_event);
        clickDialogRow(2);
        assertNotNull(fragment(main, Constants.TAG_FRAGMENT_EVENT_EDIT));
        ((TextView) main.findViewById(R.id.et_event_title)).setText("Dentiste");
        ((TextView) main.findViewById(R.id.et_event_location)).setText("Nantes");
        Calendar day = daysFromToday(4);
        click(main, R.id.rl_event_starts);
        pickDateAndTime(main, "STARTS_TAG", day, 9, 0);
        click(main, R.id.btn_event_save);
        waitUntil(() -> fragment(main, Constants.TAG_FRAGMENT_EVENT_EDIT) == null);

        Map<String, String> saved = null;
        synchronized (backend) {
            for (Map<String, String> e : backend.events) if ("Dentiste".equals(e.get("name"))) saved = e;
        }
        assertNotNull(saved);
        // "length" holds the end date and time, three hours after the 09:00 start.
        assertEquals(fmt(day, "yyyy-MM-dd") + " 09:00:00", saved.get("date"));
        assertEquals(fmt(day, "yyyy-MM-dd") + " 12:00:00", saved.get("length"));
        assertEquals("2", saved.get("id_type"));
        // Saving a new event inserts exactly one calendar entry, titled like the event.
        assertEquals(1, calendar.getInsertStatements().size());
        assertEquals("Dentiste", calendar.getInsertStatements().get(0).getContentValues().get(CalendarContract.Events.TITLE));
        Cursor local = DbHelper.getByParameter("workshops", "contract_number", saved.get("id"));
        assertTrue(local.moveToFirst());
        // The local row is keyed by the backend event id; the column at index 10 must be non-zero.
        assertTrue(local.getLong(10) != 0);

        // Edit it from the agenda
        click(main, R.id.btn_planning_list);
        // Rows are matched by name prefix, since the name comes before the first '|'.
        waitUntil(() -> rowTexts(main).stream().anyMatch(r -> r.startsWith("Dentiste|")));
        clickRow(main, "Dentiste|");
        click(main, R.id.btn_event_edit);
        assertEquals("Dentiste", text(main, R.id.et_event_title));
        ((TextView) main.findViewById(R.id.et_event_title)).setText("Dentiste (annulé)");
        click(main, R.id.btn_event_save);
        waitUntil(() -> fragment(main, Constants.TAG_FRAGMENT_EVENT_EDIT) == null);
        assertEquals("Dentiste (annulé)", backend.event(saved.get("id")).get("name"));
        // Editing updates the existing calendar entry: one update and still a single insert.
        assertEquals(1, calendar.getUpdateStatements().size());
        assertEquals(1, calendar.getInsertStatements().size());

        // Delete it
        click(main, R.id.btn_event_edit);
        click(main, R.id.btn_event_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> fragment(main, Constants.TAG_FRAGMENT_PLANNING) != null);
        // After deleting, the backend no longer returns the event, the calendar gets one delete,
        // and the local row is gone.
        assertNull(backend.event(saved.get("id")));
        assertEquals(1, calendar.getDeleteStatements().size());
        assertEquals(0, DbHelper.getByParameter("workshops", "contract_number", saved.get("id")).getCount());
    }

    @Test
    public void monthViewMarksSeededDayAndLeavesOutAnEventWithoutItsEnd() {
        synchronized (backend) {
            backend.events.get(1).remove("length");            // "Réunion d'équipe", today + 7
        }
        MainActivity main = login();
        openAgenda(main);
        Calendar bank = daysFromToday(2);                      // personal event "Rendez-vous banque"
        // cellMark returns null until the day's cell is laid out, so this waits for the grid to
        // render.
        waitUntil(() -> cellMark(main, daysFromToday(2)) != null);
        // A day with an event shows "." as its mark; a day with none shows an empty string.
        assertEquals(".", cellMark(main, bank));
        assertEquals("", cellMark(main, daysFromToday(1)));
        // The event without "length" gets no local row, while contract_number "3" still has
        // exactly one.
        assertEquals(0, DbHelper.getByParameter("workshops", "contract_number", "2").getCount());
        assertEquals(1, DbHelper.getByParameter("workshops", "contract_number", "3").getCount());
    }

    @Test
    public void filtersViewsPickedDayAndDaySteps() {
        MainActivity main = login();
        openAgenda(main);
        String bank = "Rendez-vous banque";                    // personal, today + 2
        String sophie = main.getString(R.string.workshop_by, "Sophie Bernard");   // CTG, today + 3

        // Month view: picking a day in the calendar lists that day's items
        pickCell(main, daysFromToday(2));
        waitUntil(() -> names(main).equals(Collections.singletonList(bank)));
        assertEquals(fmt(daysFromToday(2), "EEE MMM dd yyyy"), text(main, R.id.tv_day_description));

        // Day view: stepping day by day
        click(main, R.id.btn_planning_day);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_day).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ll_calendar).getVisibility());
        // One step forward moves to today + 3, where only the seeded workshop is listed.
        click(main, R.id.btn_day_forward);
        waitUntil(() -> names(main).equals(Collections.singletonList(sophie)));
        assertEquals(fmt(daysFromToday(3), "EEE MMM dd yyyy"), text(main, R.id.tv_day_description));
        // The perso filter hides the workshop, leaving that day empty; one step back shows the
        // personal event again.
        click(main, R.id.btn_planning_perso);
        waitUntil(() -> names(main).isEmpty());
        click(main, R.id.btn_day_back);
        waitUntil(() -> names(main).equals(Collections.singletonList(bank)));
        // The ctg filter hides the personal event on today + 2.
        click(main, R.id.btn_planning_ctg);
        waitUntil(() -> names(main).isEmpty());

        // List view: every item of the type (past workshops only when done, AGST 20)
        click(main, R.id.btn_planning_list);
        assertEquals(View.GONE, main.findViewById(R.id.ll_day).getVisibility());
        waitUntil(() -> names(main).contains(sophie) && names(main).contains("Réunion d'équipe"));
        assertFalse(names(main).contains(bank));
        // Exactly six rows start with the workshop_by text filled with an empty name, that is, six
        // workshops.
        assertEquals(6, names(main).stream().filter(n -> n.startsWith(main.getString(R.string.workshop_by, ""))).count());
        // Choosing "all" lists both kinds and moves the selection from the ctg button to the all
        // button.
        click(main, R.id.btn_planning_all);
        waitUntil(() -> names(main).contains(bank) && names(main).contains(sophie));
        assertTrue(main.findViewById(R.id.btn_planning_all).isSelected());
        assertFalse(main.findViewById(R.id.btn_planning_ctg).isSelected());
    }

    @Test
    public void timeOnlyChangeUpdatesTheSameAgreementAndOtherFieldsAreLocked() {
        MainActivity main = login();
        openAgenda(main);
        Calendar day = daysFromToday(3);                       // 123405, Sophie Bernard, 14:00
        openSeededWorkshop(main, day);
        click(main, R.id.btn_event_edit);
        // Tapping the overlay of a workshop being edited only shows the can_modify_only_dates
        // toast.
        click(main, R.id.ll_disable_screen);
        assertEquals(main.getString(R.string.can_modify_only_dates), ShadowToast.getTextOfLatestToast());
        // The overlay must be as tall as the main content container, so it covers all the fields
        // under it.
        int locked = main.findViewById(R.id.main_content_container).getHeight();
        assertTrue(locked > 0);
        assertEquals(locked, main.findViewById(R.id.ll_disable_screen).getHeight());

        click(main, R.id.rl_workshop_starts);
        pickDateAndTime(main, "STARTS_TAG", day, 16, 0);
        click(main, R.id.btn_workshop_save);
        waitUntil(() -> fragment(main, Constants.TAG_FRAGMENT_WORKSHOP_EDIT) == null);
        // Exactly one agreement with AGNO 123405 must remain, so the time change updated it in
        // place rather than adding a new one.
        List<Map<String, String>> rows = new java.util.ArrayList<>();
        synchronized (backend) {
            for (Map<String, String> a : backend.agreements) if ("123405".equals(a.get("AGNO"))) rows.add(new java.util.HashMap<>(a));
        }
        assertEquals(1, rows.size());
        assertEquals("16:00", rows.get(0).get("OREF"));
        assertEquals("10", rows.get(0).get("AGST"));
        assertEquals(Backend.HOSTESS_SOPHIE, rows.get(0).get("AGNT"));
        Cursor local = DbHelper.getByParameter("workshops", "contract_number", "123405");
        assertTrue(local.moveToFirst());
        // Local start and end are stored as yyyyMMddHHmm strings in columns 3 and 4: 1600 and,
        // three hours later, 1900.
        assertEquals(fmt(day, "yyyyMMdd") + "1600", local.getString(3));
        assertEquals(fmt(day, "yyyyMMdd") + "1900", local.getString(4));
    }

    @Test
    public void missingStartHostessOrTitleIsRefused() {
        MainActivity main = login();
        openAgenda(main);
        // A null status counts every workshop of the consultant, so the comparison below catches
        // any save.
        int before = backend.workshops(Backend.CONSULTANT_CUNO, null).size();
        click(main, R.id.btn_add_event);
        clickDialogRow(0);
        // Saving with nothing set shows the empty-start-date message; with a start set, it shows
        // the hostess-required message, and nothing is saved.
        click(main, R.id.btn_workshop_save);
        assertEquals(main.getString(R.string.workshop_error_message_start_date_is_empty), latestMessage());
        click(main, R.id.rl_workshop_starts);
        pickDateAndTime(main, "STARTS_TAG", daysFromToday(6), 10, 0);
        click(main, R.id.btn_workshop_save);
        assertEquals(main.getString(R.string.hostes_are_required), latestMessage());
        assertEquals(before, backend.workshops(Backend.CONSULTANT_CUNO, null).size());
        assertNotNull(fragment(main, Constants.TAG_FRAGMENT_WORKSHOP_EDIT));

        // Back leaves the workshop edit screen before the event form is opened.
        main.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        click(main, R.id.btn_add_event);
        clickDialogRow(1);
        click(main, R.id.btn_event_save);
        // An event without a title is refused, and the backend list keeps its three events.
        assertEquals(main.getString(R.string.title_is_mandatory), latestMessage());
        synchronized (backend) {
            assertEquals(3, backend.events.size());
        }
    }

    // ------------------------------------------------------------------ helpers

    private static List<String> names(MainActivity main) {
        List<String> out = new java.util.ArrayList<>();
        // Takes the text before the first '|'; a name that contained '|' would be cut short.
        for (String row : rowTexts(main)) out.add(row.substring(0, row.indexOf('|')));
        return out;
    }

    /* Taps the day's cell in the month grid shown. */
    private static void pickCell(MainActivity main, Calendar day) {
        // date4j months run from 1 while Calendar.MONTH runs from 0, hence the + 1 (January is 0
        // in Calendar, 1 here).
        DateTime wanted = new DateTime(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH), 0, 0, 0, 0);
        for (GridView grid : currentMonthGrids(main)) {
            CtgCaldroidGridAdapter adapter = (CtgCaldroidGridAdapter) grid.getAdapter();
            // Only laid-out children are searched; firstVisiblePosition + i maps child i to its
            // adapter position.
            for (int i = 0; i < grid.getChildCount(); i++) {
                int position = grid.getFirstVisiblePosition() + i;
                if (adapter.getDatetimeList().get(position).isSameDayAs(wanted)) {
                    grid.performItemClick(grid.getChildAt(i), position, adapter.getItemId(position));
                    shadowOf(android.os.Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        // Reached when no grid of the current month shows the day.
        throw new AssertionError("no cell for " + wanted);
    }

    private static void click(MainActivity main, int id) {
        // performClick returns true only when a click listener handled it, so clicking a view with
        // no listener fails here.
        assertTrue(main.findViewById(id).performClick());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void openAgenda(MainActivity main) {
        click(main, R.id.pw_planning);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(fragment(main, Constants.TAG_FRAGMENT_PLANNING));
    }

    /* Opens the seeded workshop of that day from the List view. */
    private void openSeededWorkshop(MainActivity main, Calendar day) {
        click(main, R.id.btn_planning_list);
        // Surrounding the date with '|' matches the date column only, never a name or time; the
        // first row of that date is opened.
        String prefix = "|" + fmt(day, "dd/MM/yy") + "|";
        waitUntil(() -> rowTexts(main).stream().anyMatch(r -> r.contains(prefix)));
        clickRow(main, prefix);
        assertNotNull(fragment(main, Constants.TAG_FRAGMENT_WORKSHOP_DETAILS));
    }

    private static Fragment fragment(MainActivity main, String tag) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
        // Null unless the fragment is added and has a view, so a removed or not yet inflated
        // screen counts as absent; waits for "== null" rely on this.
        return f != null && f.isAdded() && f.getView() != null ? f : null;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static Calendar daysFromToday(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return c;
    }

    private static String fmt(Calendar c, String pattern) {
        // Locale.US keeps day and month names in English and digits ASCII, matching the texts the
        // tests compare against.
        return new SimpleDateFormat(pattern, Locale.US).format(c.getTime());
    }

    private static void clickDialogRow(int position) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView lv = (ListView) dialog.findViewById(R.id.lv_dlg);
        // The row view comes from getChildAt(position), which is null for a row that is not laid
        // out.
        lv.performItemClick(lv.getChildAt(position), position, lv.getItemIdAtPosition(position));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static int rowOf(String name) {
        ListView lv = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lv_dlg);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Items are compared with equals against the String name.
            if (name.equals(lv.getAdapter().getItem(i))) return i;
        }
        throw new AssertionError(name + " not in the list");
    }

    private static void pickDateAndTime(MainActivity main, String tag, Calendar day, int hour, int minute) {
        // Idling first lets the date picker fragment be added before it is looked up by tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DatePickerDialog date = (DatePickerDialog) main.getSupportFragmentManager().findFragmentByTag(tag);
        // The month is passed 0-based, as Calendar gives it.
        date.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Confirming the date opens the time picker; the loop below takes the last added
        // TimePickerDialog, and with none found the next line throws NullPointerException.
        date.getDialog().findViewById(com.fourmob.datetimepicker.R.id.done).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TimePickerDialog time = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof TimePickerDialog && f.isAdded()) time = (TimePickerDialog) f;
        }
        ((RadialPickerLayout) time.getDialog().findViewById(com.fourmob.datetimepicker.R.id.time_picker)).setTime(hour, minute);
        time.getDialog().findViewById(com.fourmob.datetimepicker.R.id.done_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /* The agenda rows as "name|date|time". */
    private static List<String> rowTexts(MainActivity main) {
        ListView lv = (ListView) main.findViewById(R.id.lv_workshops);
        List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter with no recycled view, so rows not on
            // screen are included.
            View row = lv.getAdapter().getView(i, null, lv);
            out.add(((TextView) row.findViewById(R.id.tv_workshop_name)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.tv_workshop_date)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.tv_workshop_time)).getText());
        }
        return out;
    }

    private static void clickRow(MainActivity main, String part) {
        ListView lv = (ListView) main.findViewById(R.id.lv_workshops);
        List<String> rows = rowTexts(main);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(part)) {
                // The first row containing part is clicked; a null view is passed as the clicked
                // view.
                lv.performItemClick(null, i, lv.getItemIdAtPosition(i));
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(part + " not in " + rows);
    }

    /* The mark (tv_date_2) of the day's cell in the month grid shown, or null if the cell is not shown. */
    private static String cellMark(MainActivity main, Calendar day) {
        DateTime wanted = new DateTime(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH), 0, 0, 0, 0);
        for (GridView grid : currentMonthGrids(main)) {
            CtgCaldroidGridAdapter adapter = (CtgCaldroidGridAdapter) grid.getAdapter();
            for (int i = 0; i < grid.getChildCount(); i++) {
                DateTime cell = adapter.getDatetimeList().get(grid.getFirstVisiblePosition() + i);
                if (cell.isSameDayAs(wanted)) {
                    // tv_date_2 holds the day's mark, "." when something is planned.
                    return ((TextView) grid.getChildAt(i).findViewById(R.id.tv_date_2)).getText().toString();
                }
            }
        }
        return null;
    }

    /* The month grids (pages) of the calendar that show the current month. */
    private static List<GridView> currentMonthGrids(MainActivity main) {
        Calendar today = Calendar.getInstance();
        List<GridView> out = new java.util.ArrayList<>();
        for (GridView grid : grids(main.findViewById(R.id.ll_calendar))) {
            List<DateTime> cells = ((CtgCaldroidGridAdapter) grid.getAdapter()).getDatetimeList();
            // A Caldroid pager also holds pages for the neighbouring months; cell 15, in the third
            // row, lies within the page's own month, so its month (1-based, hence + 1) tells which
            // page shows this month. Empty pages are skipped.
            if (!cells.isEmpty() && cells.get(15).getMonth() == today.get(Calendar.MONTH) + 1) out.add(grid);
        }
        return out;
    }

    private static List<GridView> grids(View view) {
        List<GridView> out = new java.util.ArrayList<>();
        // Depth-first search that keeps only grids backed by CtgCaldroidGridAdapter and does not
        // descend into them.
        if (view instanceof GridView && ((GridView) view).getAdapter() instanceof CtgCaldroidGridAdapter) {
            out.add((GridView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(grids(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
