/*
 * Robolectric tests of the home screen and navigation drawer of MainActivity, each starting from
 * the MainActivity that login() returns. They check the planning lines and widget visibility, and
 * check that every home tile and drawer entry opens the fragment registered under a given tag.
 * Back must then land on "fragment_start" again. They also check that Site pro, mail and the Plus
 * links start a browser intent or load a WebView, how home looks when games, challenges and
 * lookbooks are emptied on the shared backend, and the shop badge fed by a saved preference. After
 * each click the main looper is idled so posted fragment transactions have run before shows() or
 * drawer state is read.
 */
package com.brilavio.captaintortue;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brilavio.captaintortue.activity.MainActivity;
import com.brilavio.captaintortue.helpers.PreferenceHelper;
import com.brilavio.captaintortue.model.other.DrawerItem;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestBase {

    @Test
    public void homeShowsTheSeededItemsAndEachTileOpensItsScreen() {
        MainActivity main = login();
        ViewGroup planning = main.findViewById(R.id.ll_planinig_content);
        // The planning container is filled only some time after login, so the test waits for a
        // first child before reading rows; reading earlier would collect an empty list and fail
        // the order check for the wrong reason.
        waitUntil(() -> planning.getChildCount() > 0);
        // Upcoming events and workshops, soonest first; the cancelled workshop and past ones are left out
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < planning.getChildCount(); i++) {
            View line = planning.getChildAt(i);
            String time = ((TextView) line.findViewById(R.id.tv_workshop_start_content2)).getText().toString();
            // The second text of every row must be a start–end range such as "14:00 - 17:00"; the
            // failing text is used as the assertion message.
            assertTrue(time, time.matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d"));
            lines.add(((TextView) line.findViewById(R.id.tv_workshop_start_content)).getText().toString());
        }
        // List equality is order-sensitive, so this checks both which items appear and that they
        // are sorted by start.
        assertEquals(Arrays.asList("- Rendez-vous banque", "- Workshop by Sophie Bernard", "- Réunion d'équipe",
                "- Workshop by Claire Petit", "- Workshop by Julie Durand"), lines);

        // A visible chart container with the first-open text hidden is the state with challenges
        // present; the empty-backend test below checks the reverse.
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_challenges_charts_container).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tv_challenges_first_open).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_games_container).getVisibility());
        // The games pager must hold exactly two pages.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.vp_games)).getAdapter().getCount());
        // With no order-notification count saved in this test, the shop tile's badge is hidden;
        // the badge test below saves 2 and sees it.
        assertEquals(View.GONE, main.findViewById(R.id.tw_shop).findViewById(R.id.niw_new_items).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_mail).getVisibility());
        assertTrue(texts(root(main)).containsAll(Arrays.asList("Directory", "Orders shipped", "Site pro", "Plus",
                "Planning", "Challenges", "Lookbooks")));

        // tiles and screens are parallel arrays: tile i must open the fragment tagged screens[i]
        // (for example tw_shop opens "fragment_orders"), so both must keep the same length and
        // order.
        int[] tiles = {R.id.tw_directory, R.id.tw_shop, R.id.pw_planning, R.id.iv_news, R.id.vp_games,
                R.id.cw_challenges, R.id.lbw_lookbook, R.id.tw_plus};
        String[] screens = {"fragment_directory", "fragment_orders", "fragment_planning", "fragment_news_list",
                "fragment_games", "fragment_challenges", "fragment_lookboks_list", "fragment_plus"};
        for (int i = 0; i < tiles.length; i++) {
            main.findViewById(tiles[i]).performClick();
            // Idling runs the fragment transaction posted by the click; without it shows() could
            // still see the old fragment.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screens[i], shows(main, screens[i]));
            // Each tile must pop back to home, so the next tile is clicked from "fragment_start"
            // and not from the previous screen.
            main.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screens[i], shows(main, "fragment_start"));
        }
    }

    @Test
    public void drawerListsItsEntriesAndEachOpensItsScreen() {
        MainActivity main = login();
        DrawerLayout drawer = main.findViewById(R.id.dl_navigation);
        View navigation = main.findViewById(R.id.slhlv_navigation);
        // Titles come from the drawer adapter in order; "Games" appears here because the seeded
        // backend has games.
        assertEquals(Arrays.asList("Home", "News", "Directory", "Orders shipped", "Planning", "Games", "Challenges",
                "Lookbooks", "Site pro", "Plus", "Logout"), drawerTitles(main));

        // The menu button opens the drawer; its open state is read only after slide(main).
        main.findViewById(R.id.btn_menu).performClick();
        slide(main);
        assertTrue(drawer.isDrawerOpen(navigation));
        // With the drawer open, Back closes it and stays on home instead of popping or finishing.
        main.onBackPressed();
        slide(main);
        assertFalse(drawer.isDrawerOpen(navigation));
        assertTrue(shows(main, "fragment_start"));

        // Parallel to screens below; Home and Site pro are not in these arrays because they do not
        // open a new fragment, and they are checked separately after the loop.
        String[] entries = {"News", "Directory", "Orders shipped", "Planning", "Games", "Challenges", "Lookbooks", "Plus"};
        String[] screens = {"fragment_news_list", "fragment_directory", "fragment_orders", "fragment_planning",
                "fragment_games", "fragment_challenges", "fragment_lookboks_list", "fragment_plus"};
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(R.id.btn_menu).performClick();
            slide(main);
            assertTrue(entries[i], drawer.isDrawerOpen(navigation));
            clickDrawerEntry(main, entries[i]);
            slide(main);
            assertTrue(entries[i], shows(main, screens[i]));
            // Choosing an entry must also close the drawer, or the next menu click would toggle it
            // shut.
            assertFalse(entries[i], drawer.isDrawerOpen(navigation));
            main.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(entries[i], shows(main, "fragment_start"));
        }
        // from a deeper screen: the drawer entry clears the stack to home, which settles again on Back
        main.findViewById(R.id.tw_directory).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The contacts list sits inside a sticky-header view, so the click goes to the wrapped
        // ListView; position 0 opens the first contact's details.
        ListView contacts = ((StickyListHeadersListView) main.findViewById(R.id.slhlv_contacts)).getWrappedList();
        contacts.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(main, "fragment_contact_details"));
        main.openDrawer(); // a swipe from the screen's edge
        slide(main);
        // Planning is opened from the contact details screen, two levels deep.
        clickDrawerEntry(main, "Planning");
        slide(main);
        assertTrue(shows(main, "fragment_planning"));
        // After Back, the looper is drained one task at a time, at most 500 tasks, instead of
        // calling idle(), which would never return if home kept posting new layout work; the next
        // assertion then fails if tasks are still pending.
        main.onBackPressed();
        for (int i = 0; i < 500 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue("home keeps laying out", shadowOf(Looper.getMainLooper()).isIdle());
        assertTrue(shows(main, "fragment_start"));

        main.findViewById(R.id.btn_menu).performClick();
        slide(main);
        // Choosing Home while already on home keeps "fragment_start" and just closes the drawer.
        clickDrawerEntry(main, "Home");
        slide(main);
        assertTrue(shows(main, "fragment_start"));
        assertFalse(drawer.isDrawerOpen(navigation));

        main.findViewById(R.id.btn_menu).performClick();
        slide(main);
        clickDrawerEntry(main, "Site pro");
        slide(main);
        // Site pro switches no fragment: it starts an ACTION_VIEW intent whose data is the
        // site_pro_link string resource.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(main.getString(R.string.site_pro_link), browser.getDataString());

        // On home with an empty back stack and the drawer closed, Back finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void plusOpensALinkInTheWebPage() {
        MainActivity main = login();
        main.findViewById(R.id.tw_plus).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView links = main.findViewById(R.id.lv_plus);
        // The Plus list must show exactly these two link labels, in this order.
        assertEquals(Arrays.asList("Captain Tortue", "Facebook"), texts(links));

        // Position 1 is the second link; its row view is passed as the clicked view.
        links.performItemClick(links.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(main, "fragment_web"));
        WebView page = main.findViewById(R.id.wv_content);
        // The WebView loads the chosen link's address in the app, not through an intent.
        assertEquals("http://www.facebook.example/captaintortue", shadowOf(page).getLastLoadedUrl());

        // The web page's own back button returns to the Plus list, not to home.
        main.findViewById(R.id.btn_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(main, "fragment_plus"));
    }

    @Test
    public void siteProAndTheMailButtonOpenTheBrowser() {
        MainActivity main = login();
        main.findViewById(R.id.tw_site_pro).performClick();
        Intent site = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // The Site pro tile starts the same kind of ACTION_VIEW intent as the drawer entry.
        assertEquals("http://www.captaintortue.example/pro", site.getDataString());

        main.findViewById(R.id.btn_mail).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("http://mail.captaintortue.example/login?user=consultant", mail.getDataString()); // the password stays in the app
    }

    @Test
    public void withoutGamesChallengeOrLookbookHomeHidesThemAndTheDrawerStillOpensByEntry() {
        List<Map<String, String>> games, challenges;
        // The shared backend is locked while its lists are copied and cleared, as every other
        // change to its lists in these tests does.
        synchronized (backend) {
            // Copies of games and challenges are kept so the finally block can put them back.
            games = new ArrayList<>(backend.games);
            challenges = new ArrayList<>(backend.challenges);
            backend.games.clear();
            backend.challenges.clear();
            backend.lookbooks.clear(); // the seeded store comes back before the next test
        }
        try {
            MainActivity main = login();
            assertTrue(shows(main, "fragment_start"));
            // With no games and no challenges, both home sections are hidden and the first-open
            // hint is shown instead.
            assertEquals(View.GONE, main.findViewById(R.id.rl_games_container).getVisibility());
            assertEquals(View.GONE, main.findViewById(R.id.ll_challenges_charts_container).getVisibility());
            assertEquals(View.VISIBLE, main.findViewById(R.id.tv_challenges_first_open).getVisibility());
            // Only "Games" drops out of the drawer; Challenges and Lookbooks stay even though
            // their lists are empty.
            assertEquals(Arrays.asList("Home", "News", "Directory", "Orders shipped", "Planning", "Challenges",
                    "Lookbooks", "Site pro", "Plus", "Logout"), drawerTitles(main));
            // The entry is chosen without first opening the drawer through the menu button.
            clickDrawerEntry(main, "Challenges");
            assertTrue(shows(main, "fragment_challenges"));
        } finally {
            // Restoring in finally keeps a failed assertion from leaving the games and challenges
            // lists empty.
            synchronized (backend) {
                backend.games.clear();
                backend.games.addAll(games);
                backend.challenges.clear();
                backend.challenges.addAll(challenges);
            }
        }
    }

    @Test
    public void shopBadgeShowsTheShippedOrdersUntilOrdersAreOpened() {
        // The first login stores the session; the count saved next is read when startMain() builds
        // a fresh MainActivity.
        login();
        PreferenceHelper.saveToPref("NUMBER_OF_ORDER_NOTIFICATIONS", 2);
        MainActivity main = startMain();
        View badge = main.findViewById(R.id.tw_shop).findViewById(R.id.niw_new_items);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge holds a single text, the saved count "2".
        assertEquals(Arrays.asList("2"), texts(badge));

        main.findViewById(R.id.tw_shop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(main, "fragment_orders"));
        // Opening the orders screen resets the saved count to 0.
        assertEquals(0, PreferenceHelper.getFromPrefInt("NUMBER_OF_ORDER_NOTIFICATIONS"));
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The badge is looked up again rather than reusing the old reference, since the check must
        // run against home as it is shown after Back.
        assertEquals(View.GONE, main.findViewById(R.id.tw_shop).findViewById(R.id.niw_new_items).getVisibility());
    }

    /**
     * True only when a fragment with that tag exists and is visible; a fragment that is absent or
     * has no visible view gives false, so this tells the current screen apart.
     */
    private static boolean shows(MainActivity main, String tag) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isVisible();
    }

    private static List<String> drawerTitles(MainActivity main) {
        // Titles are read from the adapter behind the sticky list, not from laid-out rows, so
        // entries scrolled out of view still count.
        ListAdapter adapter = ((StickyListHeadersListView) main.findViewById(R.id.slhlv_navigation)).getWrappedList().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every adapter item is cast to DrawerItem; an item of another type would throw
            // ClassCastException.
            titles.add(((DrawerItem) adapter.getItem(i)).getTitle());
        }
        return titles;
    }
}
