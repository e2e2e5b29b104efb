/*
 * Robolectric tests of the contacts directory, driven through the app's own screens. Each test
 * logs in against the in-JVM backend from AppTestBase, opens the directory tab, and clicks through
 * the dialogs and forms. It then checks three places: the texts on screen, the backend's customer
 * maps, and the local SQLite tables. screen() returns null unless the tagged fragment is visible,
 * so a waitUntil on screen() or rows() also waits for that screen to be shown. PhoneContacts is
 * registered as the phone's contacts provider for the import test.
 */
package com.brilavio.captaintortue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brilavio.captaintortue.activity.MainActivity;
import com.brilavio.captaintortue.adapters.DirectoryAdapter;
import com.brilavio.captaintortue.backend.Backend;
import com.brilavio.captaintortue.helpers.DbHelper;
import com.brilavio.captaintortue.model.objects.contacts.Customer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactsTest extends AppTestBase {

    /**
     * A contact created from the add dialog's plain form with the hostess type must reach the
     * directory, the backend with a code of its own, the local table and the details screen.
     */
    @Test
    public void createHostessThenFindHerInDirectoryAndOnServerAndOpenHerDetails() {
        MainActivity main = login();
        View directory = openDirectory(main);
        directory.findViewById(R.id.btn_add_contact).performClick();
        idle();
        // The add button opens a list dialog; item 0 opens an empty form, and item 1 starts the
        // import from the phone's contacts.
        ListView options = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lv_dlg);
        options.performItemClick(null, 0, 0);
        idle();

        View form = screen(main, "fragment_contact_edit");
        assertEquals(main.getString(R.string.new_contact), text(form, R.id.tv_edit_contact_title));
        assertTrue(form.findViewById(R.id.btn_type_other).isSelected());
        form.findViewById(R.id.btn_type_hostes).performClick();
        assertTrue(form.findViewById(R.id.btn_type_hostes).isSelected());
        String myCountry = text(form, R.id.tv_country);
        assertEquals("FR FRANCE", myCountry); // the consultant's country, not the phone's
        // Once hostess is selected, a tap on the country only shows the cant_change_country toast;
        // for an other contact the same tap opens the CountryPicker.
        form.findViewById(R.id.tv_country).performClick();
        idle();
        assertEquals(main.getString(R.string.cant_change_country), ShadowToast.getTextOfLatestToast());
        fill(form, "Zoé", "Testeuse", "4 rue Neuve", "44000", "NANTES");
        // Each tap on ll_add_telephone adds one record row, and record() reaches the text field of
        // a given row.
        form.findViewById(R.id.ll_add_telephone).performClick();
        record(form, R.id.ll_phones_container, 0).setText("0611223344");
        form.findViewById(R.id.ll_add_email).performClick();
        record(form, R.id.ll_emails_container, 0).setText("zoe@example.org");
        form.findViewById(R.id.btn_contact_save).performClick();
        // Saving is asynchronous. rows() stays empty while the directory is hidden, so contains()
        // only holds once the edit form is gone and the directory is back with the new row.
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("fragment_contact_edit") == null
                && rows(main).contains("Zoé Testeuse"));

        String cuno;
        // Reads and writes of backend's maps hold its lock, because the app's requests reach it
        // from other threads. The loop keeps the last customer whose YREF matches.
        synchronized (backend) {
            Map<String, String> created = null;
            for (Map<String, String> c : backend.customers)
                if ("Testeuse".equals(c.get("YREF"))) created = c;
            assertNotNull(created);
            assertEquals("Zoé", created.get("YRE2"));
            assertEquals("0611223344", created.get("PHNO"));
            assertEquals(myCountry, created.get("CUA4"));
            assertEquals("FR", created.get("CSCD"));
            assertEquals("HMODELEFR", created.get("CUTM"));
            // The CUNO given by the backend is the key that ties the local row, the chain link and
            // later requests to this contact.
            cuno = created.get("CUNO");
            assertEquals("1", backend.chainLink(Backend.CONSULTANT_CUNO, cuno).get("MBST"));
        }
        // The local row is looked up by code_client equal to the backend's CUNO, so the app must
        // have stored the returned code.
        Cursor row = DbHelper.getByParameter("customers", "code_client", cuno);
        assertTrue(row.moveToFirst());
        assertEquals(1, row.getInt(row.getColumnIndex("status")));

        openRow(main, "Zoé Testeuse");
        List<String> details = texts(screen(main, "fragment_contact_details"));
        // containsAll lets extra labels on the screen pass. The phone is shown in pairs, 06 11 22
        // 33 44, while the backend holds 0611223344.
        assertTrue(details.toString(), details.containsAll(Arrays.asList("Zoé Testeuse", "Hostess",
                "Tel. 1", "06 11 22 33 44", "Email 1", "zoe@example.org")));
    }

    /**
     * Editing a seeded hostess must update the backend and the details, keep the same local row,
     * and store the new picture.
     */
    @Test
    public void editSeededHostessUpdatesServerAndDetails() {
        MainActivity main = login();
        openDirectory(main);
        openRow(main, "Sophie Bernard");
        // Taken before the edit so that it can be compared after saving: an update in place keeps
        // the id, while a delete followed by an insert would not.
        int id = localId(Backend.HOSTESS_SOPHIE);
        screen(main, "fragment_contact_details").findViewById(R.id.btn_contact_edit).performClick();
        idle();

        View form = screen(main, "fragment_contact_edit");
        assertEquals(main.getString(R.string.edit_contact), text(form, R.id.tv_edit_contact_title));
        assertEquals("Bernard", text(form, R.id.et_surname));
        assertEquals("69007", text(form, R.id.et_code_postal));
        assertEquals("LYON", text(form, R.id.et_town));
        // For an existing contact the type choice is hidden and the delete button is shown.
        assertEquals(View.GONE, form.findViewById(R.id.ll_type_container).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.ll_delete_container).getVisibility());
        ((TextView) form.findViewById(R.id.et_surname)).setText("Bernard-Roy");
        record(form, R.id.ll_phones_container, 0).setText("0700000001");
        // a new picture from the camera app, which answers with an empty intent once the photo is written
        form.findViewById(R.id.rl_contact_picture).performClick();
        // The result must answer the exact intent the app started for a result, so that intent is
        // taken from getNextStartedActivityForResult().
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        idle();
        form.findViewById(R.id.btn_contact_save).performClick();
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("fragment_contact_edit") == null
                && screen(main, "fragment_contact_details") != null);

        List<String> details = texts(screen(main, "fragment_contact_details"));
        assertTrue(details.toString(), details.containsAll(Arrays.asList("Sophie Bernard-Roy", "07 00 00 00 01")));
        synchronized (backend) {
            assertEquals("Bernard-Roy", backend.customer(Backend.HOSTESS_SOPHIE).get("YREF"));
            assertEquals("0700000001", backend.customer(Backend.HOSTESS_SOPHIE).get("PHNO"));
        }
        assertEquals(id, localId(Backend.HOSTESS_SOPHIE));
        // The picture row is keyed by link equal to the customer's code, and its content holds a
        // file: URI.
        Cursor picture = DbHelper.getByParameter("images", "link", Backend.HOSTESS_SOPHIE);
        assertTrue(picture.moveToFirst());
        assertTrue(picture.getString(picture.getColumnIndex("content")).startsWith("file:"));
    }

    /**
     * Both the chain link and the customer record get the code 0020458 before login, so the first
     * sync already sees it. The e-mail and phone rows must keep it as text: a numeric conversion
     * would turn it into 20458.
     */
    @Test
    public void leadingZerosOfACustomerCodeStayOnItsPhoneAndEmail() {
        synchronized (backend) {
            backend.chainLink(Backend.CONSULTANT_CUNO, Backend.HOSTESS_CLAIRE).put("CUNO", "0020458");
            backend.customer(Backend.HOSTESS_CLAIRE).put("CUNO", "0020458");
        }
        login();
        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
        assertEquals("0020458", DatabaseUtils.stringForQuery(db,
                "SELECT customer_id FROM emails WHERE email_address = 'claire.petit@example.org'", null));
        assertEquals("0020458", DatabaseUtils.stringForQuery(db,
                "SELECT customer_id FROM phones WHERE customer_id = '0020458'", null));
    }

    /**
     * Deleting Claire Petit only happens after the confirmation dialog. Afterwards she is gone
     * from the backend, the local table and the directory, and the other rows stay.
     */
    @Test
    public void deleteHostessAfterConfirmationRemovesHerFromServerAndDirectory() {
        MainActivity main = login();
        openDirectory(main);
        openRow(main, "Claire Petit");
        screen(main, "fragment_contact_details").findViewById(R.id.btn_contact_edit).performClick();
        idle();
        screen(main, "fragment_contact_edit").findViewById(R.id.btn_contact_delete).performClick();
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation message names the contact by first and last name.
        assertEquals(main.getString(R.string.delete_confirmation, "Claire Petit"),
                String.valueOf(shadowOf(confirm).getMessage()));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("fragment_contact_details") == null
                && screen(main, "fragment_directory") != null);

        assertFalse(rows(main).contains("Claire Petit"));
        assertTrue(rows(main).contains("Julie Durand"));
        synchronized (backend) {
            assertNull(backend.customer(Backend.HOSTESS_CLAIRE));
        }
        // localId gives -1 when no local row carries the code.
        assertEquals(-1, localId(Backend.HOSTESS_CLAIRE));
    }

    /**
     * Julie's details show two sales, per-season call counters that are stored at once, and action
     * buttons that start the dial, mail, map and new-workshop flows.
     */
    @Test
    public void seededHostessDetailsShowHerSalesCallCountersAndActions() {
        MainActivity main = login();
        openDirectory(main);
        openRow(main, "Julie Durand");
        View details = screen(main, "fragment_contact_details");
        assertEquals(View.VISIBLE, details.findViewById(R.id.ll_workshops_container).getVisibility());
        ListView sales = details.findViewById(R.id.ehlv_sales);
        assertEquals(2, sales.getAdapter().getCount());
        List<String> first = texts(sales.getAdapter().getView(0, null, sales));
        // The expected date is today minus 20 days as dd/MM/yy, so the check holds on any day it
        // runs.
        String date = java.time.LocalDate.now().minusDays(20).format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yy"));
        assertEquals(Arrays.asList(date, "850 €"), first);
        assertEquals("640 €", texts(sales.getAdapter().getView(1, null, sales)).get(1));

        // Two pluses and one minus take the current counter from 0 to 1. A minus on the next
        // season's counter, which is already 0, leaves it at 0.
        details.findViewById(R.id.btn_plus_calls_current).performClick();
        details.findViewById(R.id.btn_plus_calls_current).performClick();
        details.findViewById(R.id.btn_minus_calls_current).performClick();
        details.findViewById(R.id.btn_minus_calls_next).performClick();
        assertEquals("1", text(details, R.id.tv_nb_calls_current));
        assertEquals("0", text(details, R.id.tv_nb_calls_next));
        // The counters are already written to calls, one row per season code, with no save button
        // pressed. Ordering by season_code puts the current season first.
        Cursor calls = DbHelper.getInstance().getReadableDatabase().rawQuery(
                "SELECT season_code, call_count FROM calls WHERE hostess_cuno = ? ORDER BY season_code",
                new String[]{Backend.HOSTESS_JULIE});
        List<String> stored = new ArrayList<>();
        while (calls.moveToNext()) stored.add(calls.getString(0) + "=" + calls.getInt(1));
        assertEquals(Arrays.asList(backend.currentSeasonCode() + "=1", backend.nextSeasonCode() + "=0"), stored);

        while (shadowOf(main).getNextStartedActivity() != null) ;
        details.findViewById(R.id.iv_call).performClick();
        assertEquals("0612345678", started(main, Intent.ACTION_DIAL));
        details.findViewById(R.id.iv_message).performClick();
        idle();
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lv_dlg);
        assertEquals(main.getString(R.string.send_sms), choices.getItemAtPosition(0));
        // Item 0 of the message dialog is the SMS choice; item 1 starts an ACTION_SENDTO to her
        // e-mail.
        choices.performItemClick(null, 1, 1);
        assertEquals("julie.durand@example.org", started(main, Intent.ACTION_SENDTO));
        details.findViewById(R.id.iv_navigate).performClick();
        // The scheme-specific part is 0,0?q= followed by the street, the postal code with the
        // town, and the country, joined by commas.
        assertEquals("0,0?q=12 rue de la Paix, 75002 PARIS, FR FRANCE", started(main, Intent.ACTION_VIEW));

        details.findViewById(R.id.iv_add_workshop).performClick();
        idle();
        assertEquals("Julie Durand", text(screen(main, "fragment_workshop_edit"), R.id.tv_workshop_hostess_name));
    }

    /**
     * Takes the next started intent, checks its action, and returns the part of its data URI after
     * the scheme: for scheme:0612345678 it gives 0612345678.
     */
    private static String started(MainActivity main, String action) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return intent.getData().getSchemeSpecificPart();
    }

    /**
     * Importing contact 42 from the phone must fill every field of the form and select the hostess
     * type.
     */
    @Test
    public void importFillsTheFormFromAPhoneContact() {
        // Registered before login so that every query the app makes to ContactsContract.AUTHORITY
        // reaches PhoneContacts.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        MainActivity main = login();
        View directory = openDirectory(main);
        directory.findViewById(R.id.btn_add_contact).performClick();
        idle();
        ListView options = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lv_dlg);
        options.performItemClick(null, 1, 1);
        idle();

        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());
        // Answers the pick with the Contacts URI plus id 42, which the app then uses to query that
        // contact's data rows.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 42)));
        idle();

        View form = screen(main, "fragment_contact_edit");
        assertEquals("Léa", text(form, R.id.et_name));
        assertEquals("Importée", text(form, R.id.et_surname));
        assertEquals("9 quai de la Fosse", text(form, R.id.et_street));
        assertEquals("44100", text(form, R.id.et_code_postal));
        assertEquals("SAINT HERBLAIN", text(form, R.id.et_town));
        assertEquals("FR FRANCE", text(form, R.id.tv_country));
        assertEquals("0699887766", record(form, R.id.ll_phones_container, 0).getText().toString());
        assertEquals("lea@example.org", record(form, R.id.ll_emails_container, 0).getText().toString());
        // Exactly one phone row: the provider's phone row for contact 7 must not leak into contact
        // 42's form.
        assertEquals(1, ((ViewGroup) form.findViewById(R.id.ll_phones_container)).getChildCount());
        // Unlike the plain form, whose default type is other, an imported contact comes out as a
        // hostess.
        assertTrue(form.findViewById(R.id.btn_type_hostes).isSelected());
    }

    @Test
    public void tabsAndSearchFilterTheSortedDirectory() {
        MainActivity main = login();
        View directory = openDirectory(main);
        assertTrue(directory.findViewById(R.id.btn_directory_all).isSelected());
        // The all tab sorts by the second word of the name: Bernard, Commercial, Durand, Laurent
        // and so on. The header view at position 2 (Julie Durand) is therefore "D".
        assertEquals(Arrays.asList("Sophie Bernard", "Service Commercial", "Julie Durand", "Isabelle Laurent",
                "Paul Leroy", "Anne Moreau", "Claire Petit", "Nathalie Roux"), rows(main));
        StickyListHeadersListView list = directory.findViewById(R.id.slhlv_contacts);
        DirectoryAdapter adapter = (DirectoryAdapter) list.getAdapter();
        assertEquals(Arrays.asList("D"), texts(adapter.getHeaderView(2, null, list.getWrappedList())));

        directory.findViewById(R.id.btn_directory_ctg).performClick();
        // Each tab click reloads the list asynchronously, so the expected rows are awaited instead
        // of read at once.
        waitUntil(() -> rows(main).equals(Arrays.asList("Service Commercial", "Paul Leroy", "Nathalie Roux")));
        assertTrue(directory.findViewById(R.id.btn_directory_ctg).isSelected());
        assertFalse(directory.findViewById(R.id.btn_directory_all).isSelected());

        directory.findViewById(R.id.btn_directory_hostes).performClick();
        waitUntil(() -> rows(main).equals(Arrays.asList("Sophie Bernard", "Julie Durand", "Claire Petit")));

        ((TextView) directory.findViewById(R.id.et_directory_filter)).setText("ur");
        waitUntil(() -> rows(main).equals(Arrays.asList("Julie Durand")));
        directory.findViewById(R.id.btn_directory_all).performClick();
        waitUntil(() -> rows(main).equals(Arrays.asList("Julie Durand", "Isabelle Laurent")));
    }

    /**
     * An other contact needs a name and a country before it can be saved. It is saved and deleted
     * on the phone only, and the backend's customer count never changes.
     */
    @Test
    public void otherContactNeedsTheMandatoryFieldsAndStaysOnThePhone() {
        MainActivity main = login();
        // Counted before anything is saved, so both later checks compare against the same number.
        int serverCustomers;
        synchronized (backend) {
            serverCustomers = backend.customers.size();
        }
        openDirectory(main).findViewById(R.id.btn_add_contact).performClick();
        idle();
        ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lv_dlg)).performItemClick(null, 0, 0);
        idle();
        View form = screen(main, "fragment_contact_edit");
        form.findViewById(R.id.btn_contact_save).performClick();
        // An empty form fails first on the name. With the address filled in, it fails on the
        // country, which an other contact does not get by default.
        assertEquals(main.getString(R.string.field_is_mandatory, main.getString(R.string.name)), latestMessage());
        fill(form, "Hugo", "Voisin", "1 rue Basse", "44000", "NANTES");
        form.findViewById(R.id.btn_contact_save).performClick();
        assertEquals(main.getString(R.string.field_is_mandatory, main.getString(R.string.country)), latestMessage());

        form.findViewById(R.id.tv_country).performClick();
        idle();
        // The CountryPicker dialog fragment's view is the list itself; the row reading France is
        // clicked and shown as FR FRANCE.
        ListView countries = (ListView) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("CountryPicker")).getView();
        for (int i = 0; i < countries.getCount(); i++)
            if ("France".equals(countries.getItemAtPosition(i))) countries.performItemClick(null, i, i);
        idle();
        assertEquals("FR FRANCE", text(form, R.id.tv_country));
        // Two phone rows are added and only the second is filled. Exactly one phone row is stored
        // afterwards, so the empty row is dropped.
        form.findViewById(R.id.ll_add_telephone).performClick();
        form.findViewById(R.id.ll_add_telephone).performClick();
        record(form, R.id.ll_phones_container, 1).setText("0240000000");
        form.findViewById(R.id.btn_contact_save).performClick();
        waitUntil(() -> rows(main).contains("Hugo Voisin"));

        synchronized (backend) {
            assertEquals(serverCustomers, backend.customers.size());
        }
        // The row is found by surname and status 2. Its code_client must not be empty, because the
        // phones are stored under that code.
        Cursor row = DbHelper.getInstance().getReadableDatabase().rawQuery(
                "SELECT code_client FROM customers WHERE second_name = 'Voisin' AND status = 2", null);
        assertTrue(row.moveToFirst());
        String code = row.getString(0);
        assertFalse(code.isEmpty());
        Cursor phones = DbHelper.getByParameter("phones", "customer_id", code, "position");
        assertEquals(1, phones.getCount());
        openRow(main, "Hugo Voisin");
        List<String> details = texts(screen(main, "fragment_contact_details"));
        assertTrue(details.toString(), details.containsAll(Arrays.asList("Other", "02 40 00 00 00", "1 rue Basse\n44000 NANTES\nFR FRANCE")));

        // Deleting the local contact goes through the same edit form and confirmation as for a
        // hostess, but it leaves the backend's count untouched.
        screen(main, "fragment_contact_details").findViewById(R.id.btn_contact_edit).performClick();
        idle();
        screen(main, "fragment_contact_edit").findViewById(R.id.btn_contact_delete).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> screen(main, "fragment_directory") != null);
        assertFalse(rows(main).contains("Hugo Voisin"));
        synchronized (backend) {
            assertEquals(serverCustomers, backend.customers.size());
        }
    }

    /**
     * A refresh must bring in the backend's rename of Julie while keeping a contact that exists
     * only in the local table.
     */
    @Test
    public void pullToRefreshTakesServerChangesAndKeepsLocalContacts() throws Exception {
        MainActivity main = login();
        // Written straight into the local table with a code the backend does not know, so only the
        // app's own copy holds it.
        Customer local = new Customer();
        local.codeClient = "1700000000000";
        local.firstName = "Hugo";
        local.secondName = "Voisin";
        local.status = Customer.TYPE_OTHER;
        assertTrue(DbHelper.getInstance().getWritableDatabase().insert("customers", null, Customer.getContentValues(local)) > 0);
        backend.renameCustomer(Backend.HOSTESS_JULIE, "Julie", "Durand-Martin");
        View directory = openDirectory(main);
        // Before the refresh the directory still shows the old name, since the rename is only on
        // the backend.
        assertTrue(rows(main).containsAll(Arrays.asList("Julie Durand", "Hugo Voisin")));

        SwipeRefreshLayout srl = directory.findViewById(R.id.srl_contacts);
        // Calls the layout's private listener directly, as a release of a pull gesture would,
        // instead of simulating the touch events.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(srl)).onRefresh();
        // The refresh indicator goes off once the refresh ends, after which the rows show the
        // merged result.
        waitUntil(() -> !srl.isRefreshing());

        List<String> rows = rows(main);
        assertTrue(rows.toString(), rows.contains("Julie Durand-Martin"));
        assertFalse(rows.contains("Julie Durand"));
        assertTrue(rows.contains("Hugo Voisin"));
    }

    // ------------------------------------------------------------------ steps

    /* A contact of the phone: Léa Importée (id 42) with a name, an address, a phone and an e-mail. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Columns follow the ContactsContract data table: contact_id, mimetype, then data1 to
         * data10.
         */
        private static final String[] COLUMNS = {"_id", "contact_id", "mimetype", "data1", "data2", "data3", "data4",
                "data5", "data6", "data7", "data8", "data9", "data10"};
        private final List<Object[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            // The name row gives data1 as the display name, data2 as the given name and data3 as
            // the family name.
            rows.add(new Object[]{1, "42", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                    "Léa Importée", "Léa", "Importée", null, null, null, null, null, null, null});
            // The postal row gives data4 as the street, data7 as the city, data9 as the postcode
            // and data10 as the country, which the form shows as FR FRANCE.
            rows.add(new Object[]{2, "42", ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                    null, null, null, "9 quai de la Fosse", null, null, "SAINT HERBLAIN", null, "44100", "France"});
            rows.add(new Object[]{3, "42", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    "0699887766", null, null, null, null, null, null, null, null, null});
            rows.add(new Object[]{4, "42", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                    "lea@example.org", null, null, null, null, null, null, null, null, null});
            // A phone belonging to another contact, present so that a query without a filter on
            // contact 42 would show up as a second phone row.
            rows.add(new Object[]{5, "7", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    "0100000000", null, null, null, null, null, null, null, null, null});
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The selection args carry both the contact id and, for generic data queries, the
            // wanted mime types. A path ending in /phones or /emails fixes the kind instead.
            List<String> wanted = args == null ? new ArrayList<>() : Arrays.asList(args);
            String kind = null;
            if (uri.getPath().endsWith("/phones")) kind = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
            if (uri.getPath().endsWith("/emails")) kind = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
            MatrixCursor cursor = new MatrixCursor(COLUMNS);
            for (Object[] row : rows) {
                boolean kindMatches = kind != null ? kind.equals(row[2]) : wanted.contains(row[2]);
                // Only /data paths return rows. For example, args 42 and the StructuredName type
                // return row 1 alone, and any other URI gets an empty cursor.
                if (uri.getPath().startsWith("/data") && wanted.contains(row[1]) && kindMatches) cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * The provider is read-only: the remaining operations do nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Runs the main looper's tasks that are due, so work posted by a click is done before the next
     * check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View openDirectory(MainActivity main) {
        root(main).findViewById(R.id.tw_directory).performClick();
        idle();
        return screen(main, "fragment_directory");
    }

    private static View screen(MainActivity main, String tag) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        // Fragments that exist but are hidden, such as a directory under the details, count as
        // absent.
        return fragment == null || !fragment.isVisible() ? null : fragment.getView();
    }

    /* The directory rows as shown: "First Last". */
    private static List<String> rows(MainActivity main) {
        View directory = screen(main, "fragment_directory");
        List<String> out = new ArrayList<>();
        if (directory == null) return out;
        StickyListHeadersListView list = directory.findViewById(R.id.slhlv_contacts);
        DirectoryAdapter adapter = (DirectoryAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            out.add(texts(adapter.getView(i, null, list.getWrappedList())).get(0));
        }
        return out;
    }

    private static void openRow(MainActivity main, String name) {
        int position = rows(main).indexOf(name);
        assertTrue(name, position >= 0);
        StickyListHeadersListView list = screen(main, "fragment_directory").findViewById(R.id.slhlv_contacts);
        // The click goes to the wrapped ListView at the row's position, and the test fails unless
        // the details screen opens.
        list.getWrappedList().performItemClick(null, position, position);
        idle();
        assertNotNull(screen(main, "fragment_contact_details"));
    }

    private static void fill(View form, String name, String surname, String street, String postalCode, String town) {
        ((TextView) form.findViewById(R.id.et_name)).setText(name);
        ((TextView) form.findViewById(R.id.et_surname)).setText(surname);
        ((TextView) form.findViewById(R.id.et_street)).setText(street);
        ((TextView) form.findViewById(R.id.et_code_postal)).setText(postalCode);
        ((TextView) form.findViewById(R.id.et_town)).setText(town);
    }

    private static TextView record(View form, int container, int index) {
        // Takes the index-th record row of the container, then that row's text field.
        return ((ViewGroup) ((ViewGroup) form.findViewById(container)).getChildAt(index)).findViewById(R.id.et_record_content);
    }

    private static int localId(String cuno) {
        Cursor c = DbHelper.getByParameter("customers", "code_client", cuno);
        // Gives the int in the first column of the customer row with that code, or -1 when there
        // is none.
        return c.moveToFirst() ? c.getInt(0) : -1;
    }
}
