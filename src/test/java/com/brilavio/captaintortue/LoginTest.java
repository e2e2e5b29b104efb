/*
 * Tests of the login flow and of data stored after it, run against the shared backend and checked
 * through PreferenceHelper and the DbHelper tables. They cover a wrong password, a login stopped
 * by seasons that have all ended, the logo's long-press toast, refreshing home after a change on
 * the backend, the update button appearing seven days after the last sync, and a relaunch that
 * skips the form. They also check that logout from the drawer clears the stored preferences and
 * empties the local tables. Changes to the backend are undone in finally blocks so later tests see
 * the seeded data.
 */
package com.brilavio.captaintortue;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.brilavio.captaintortue.activity.LoginActivity;
import com.brilavio.captaintortue.activity.MainActivity;
import com.brilavio.captaintortue.backend.Backend;
import com.brilavio.captaintortue.helpers.DbHelper;
import com.brilavio.captaintortue.helpers.DatesHelper;
import com.brilavio.captaintortue.helpers.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {

    @Test
    public void wrongPasswordStaysThenRightOneOpensHomeWithTheDataStored() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.et_login_username)).setText(USER);
        ((TextView) activity.findViewById(R.id.et_login_password)).setText("wrong");
        activity.findViewById(R.id.btn_login).performClick();
        String wrong = activity.getString(R.string.wrong_credentials);
        // The error arrives in an alert dialog some time after the click; the wait ends only when
        // the latest dialog's message equals wrong_credentials. String.valueOf turns a null
        // message into "null", which never matches.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && wrong.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The failed attempt must leave no session and keep the form on screen.
        assertFalse(PreferenceHelper.isAlreadyLogin());
        assertNotNull(activity.findViewById(R.id.btn_login));

        // A fresh login, after which the cuno and login preferences and a non-empty customers
        // table show the sync's results.
        MainActivity main = login();
        assertEquals(Backend.CONSULTANT_CUNO, PreferenceHelper.getFromPref("PREF_CUNO"));
        assertEquals(USER, PreferenceHelper.getFromPref("PREF_LOGIN"));
        assertTrue(DbHelper.getAll("customers").getCount() > 0);
        assertTrue(texts(root(main)).size() > 0);
    }

    @Test
    public void seasonsThatHaveAllEndedStopTheLoginWithTheError() {
        synchronized (backend) {
            backend.seasons.subList(1, backend.seasons.size()).clear();   // only the previous season is left
        }
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.et_login_username)).setText(USER);
        ((TextView) activity.findViewById(R.id.et_login_password)).setText(PASSWORD);
        activity.findViewById(R.id.btn_login).performClick();
        String error = activity.getString(R.string.server_error);
        // The login stops with the server_error dialog, no session is stored, and no activity is
        // started.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && error.equals(latestMessage()));
        assertFalse(PreferenceHelper.isAlreadyLogin());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void longPressOnTheLogoShowsTheAppNameAndVersion() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // performLongClick returns true only if a long-click listener handled the press.
        assertTrue(activity.findViewById(R.id.iv_logo_main).performLongClick());
        assertEquals("Captain Tortue 1.0 (1)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pullingDownHomeBringsBackAChangeMadeOnTheBackend() {
        MainActivity main = login();
        // Waiting for the seeded line first ensures that before is the home fragment that has
        // finished loading.
        waitUntil(() -> planning(main).contains("- Workshop by Sophie Bernard"));
        // The reference is kept to compare identity: a refresh must put a new fragment instance
        // under the same tag.
        Fragment before = main.getSupportFragmentManager().findFragmentByTag("fragment_start");
        backend.renameCustomer(Backend.HOSTESS_SOPHIE, "Sophie", "Lambert");
        try {
            pullDown(main.findViewById(R.id.srl_start));
            // Both conditions are required: a new fragment instance and the renamed workshop line.
            waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("fragment_start") != before
                    && planning(main).contains("- Workshop by Sophie Lambert"));
            assertFalse(planning(main).contains("- Workshop by Sophie Bernard"));
            // The rename must also reach the local customers table, not only the screen.
            Cursor sophie = DbHelper.getByParameter("customers", "code_client", Backend.HOSTESS_SOPHIE);
            assertTrue(sophie.moveToFirst());
            assertEquals("Lambert", sophie.getString(sophie.getColumnIndex("second_name")));
        } finally {
            // The seeded name is restored even if an assertion failed.
            backend.renameCustomer(Backend.HOSTESS_SOPHIE, "Sophie", "Bernard");
        }
    }

    @Test
    public void updateButtonShowsOnlyAfterSevenDaysAndResyncs() {
        MainActivity main = login();
        assertEquals(View.GONE, main.findViewById(R.id.btn_update).getVisibility());

        long now = DatesHelper.getCurrentTimestamp();
        // Offsets are in seconds: 6 × 24 × 3600 = 518400 is under seven days, so the button stays
        // hidden, while 8 days, 691200, shows it.
        PreferenceHelper.saveToPref("PREF_LAST_SYNC", now - 6 * 24 * 3600);
        // startMain() builds a fresh MainActivity, which reads PREF_LAST_SYNC when it is created.
        assertEquals(View.GONE, startMain().findViewById(R.id.btn_update).getVisibility());

        PreferenceHelper.saveToPref("PREF_LAST_SYNC", now - 8 * 24 * 3600);
        MainActivity later = startMain();
        View update = later.findViewById(R.id.btn_update);
        assertEquals(View.VISIBLE, update.getVisibility());
        update.performClick();
        // The resync is done once the stored sync time is at least now and btn_update is a
        // different view object, that is, home was built again.
        waitUntil(() -> PreferenceHelper.getFromPrefLong("PREF_LAST_SYNC") >= now
                && later.findViewById(R.id.btn_update) != update);
        assertEquals(View.GONE, later.findViewById(R.id.btn_update).getVisibility());
        assertTrue(DbHelper.getAll("customers").getCount() > 0);
    }

    @Test
    public void launchedAgainGoesStraightHomeAndLogoutFromTheDrawerEmptiesTheTables() {
        login();
        assertEquals("Marie", PreferenceHelper.getFromPref("PREF_FIRST_NAME"));
        assertEquals("Martin", PreferenceHelper.getFromPref("PREF_SECOND_NAME"));
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Already logged in, the form and logo are hidden.
        assertEquals(View.GONE, again.findViewById(R.id.ll_login_panel).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.iv_logo_main).getVisibility());
        // After 500 ms of main-looper time, the delayed start of MainActivity has run and the
        // login activity finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());

        // A new MainActivity is built because the relaunched login activity finished itself.
        MainActivity main = startMain();
        main.findViewById(R.id.btn_menu).performClick();
        slide(main);
        clickDrawerEntry(main, main.getString(R.string.logout));
        // Logout is done once MainActivity is finishing; the intent it started must point to
        // LoginActivity.
        waitUntil(main::isFinishing);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        assertFalse(PreferenceHelper.isAlreadyLogin());
        // The cleared preferences read back as empty strings, not null.
        assertEquals("", PreferenceHelper.getFromPref("PREF_CUNO"));
        assertEquals("", PreferenceHelper.getFromPref("PREF_PASSWORD_OF_USER"));
        assertEquals("", PreferenceHelper.getFromPref("PREF_SECOND_NAME"));
        // Every listed local table must be empty after logout.
        for (String table : new String[]{"customers", "workshops", "news", "games", "challenges", "orders", "lookbooks"}) {
            assertEquals(table, 0, DbHelper.getAll(table).getCount());
        }
        // The login screen started by logout shows its form again and starts nothing, since no
        // session is left.
        LoginActivity back = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, back.findViewById(R.id.ll_login_panel).getVisibility());
        assertEquals(null, shadowOf(back).getNextStartedActivity());
    }

    private static String planning(MainActivity main) {
        View content = main.findViewById(R.id.ll_planinig_content);
        // Gives "" while the container is absent; otherwise the list's toString, such as "[a, b]",
        // so callers can test for a substring of any line.
        return content == null ? "" : texts(content).toString();
    }
}
