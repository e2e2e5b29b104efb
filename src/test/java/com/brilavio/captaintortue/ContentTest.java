/*
 * Drives the signed-in app through its content screens under Robolectric (news, the season
 * challenge, lookbooks and orders) and checks each screen against the fixture data in the shared
 * backend object. For saves, it also checks what the backend received. Each test starts from
 * login(), clicks a home entry, idles the main looper so the fragment transaction commits, then
 * reads the fragment found by its tag. Work done off the main thread is awaited with waitUntil,
 * polling a toast, a started intent, the adapter or the backend. Every read or change of backend
 * state is wrapped in synchronized (backend).
 */
package com.brilavio.captaintortue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.brilavio.captaintortue.activity.MainActivity;
import com.brilavio.captaintortue.adapters.OrdersAdapter;
import com.brilavio.captaintortue.backend.Backend;
import com.brilavio.captaintortue.helpers.CommonHelper.SeasonType;
import com.brilavio.captaintortue.helpers.DbHelper;
import com.brilavio.captaintortue.misc.Constants;
import com.brilavio.captaintortue.server.UrlHolder;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContentTest extends AppTestBase {

    @Test
    public void homeNewsPictureOpensTheListAndAnItemWithItsPicture() {
        MainActivity main = login();
        main.findViewById(R.id.iv_news).performClick();
        // The click only posts a fragment transaction; idling the main looper runs it so the news
        // list exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(fragment(main, Constants.TAG_FRAGMENT_NEWS_LIST));
        ListView list = (ListView) main.findViewById(R.id.lv_news);
        // The seeded news fixture yields two visible items, so the list has exactly two rows.
        assertEquals(2, list.getAdapter().getCount());

        click(list, 1);
        View news = fragment(main, Constants.TAG_FRAGMENT_NEWS).getView();
        assertTrue(texts(news).contains("Challenge de la saison"));
        assertTrue(texts(news).contains("Rendez-vous dans Challenges pour fixer votre objectif de la saison."));
        ImageView picture = (ImageView) news.findViewById(R.id.iv_news_image);
        // The picture is set asynchronously, so the test polls until the ImageView holds a decoded
        // BitmapDrawable instead of asserting at once.
        waitUntil(() -> picture.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void challengeTargetSetWithThePickerIsStoredAndSaved() {
        MainActivity main = login();
        main.findViewById(R.id.cw_challenges).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = fragment(main, Constants.TAG_FRAGMENT_CHALLENGES).getView();
        // The seeded target for the current season is 40, shown as text in the season counter.
        assertEquals("40", text(screen, R.id.tv_challenges_workshops_in_season));

        screen.findViewById(R.id.btn_challenges_edit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.np_picker);
        // The picker opens on the stored target, not on a default, so 40 here proves it reads the
        // current value.
        assertEquals(40, picker.getValue());
        picker.setValue(55);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String saved = main.getString(R.string.challenges_saved_on_server);
        // The save runs off the main thread; waiting for the success toast makes sure the server
        // answered before the label, local database and backend are checked.
        waitUntil(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("55", text(screen, R.id.tv_challenges_workshops_in_season));
        // The new target is also kept locally in the challenge row of the current season.
        assertEquals(55, DbHelper.getChallenge(SeasonType.Current).challenge);
        synchronized (backend) {
            // Reads the value the server received for this consultant and season under the backend
            // lock.
            assertEquals(Integer.valueOf(55), backend.challenge(Backend.CONSULTANT_CUNO, backend.currentSeasonCode()));
        }

        // A save the server never got is told so, even once the screen is left
        String url = UrlHolder.SaveChallengesUrl;
        // Port 1 on the loopback address refuses the connection, so the save fails. The URL is a
        // static field shared by the whole test JVM, so it is restored in finally.
        UrlHolder.SaveChallengesUrl = "http://127.0.0.1:1/save_challenges_history.php";
        try {
            screen.findViewById(R.id.btn_challenges_edit).performClick();
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The screen is left before the request ends. The error toast must still appear, so
            // the failure report cannot depend on the fragment staying attached.
            main.onBackPressed();
            String error = main.getString(R.string.server_error);
            waitUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            UrlHolder.SaveChallengesUrl = url;
        }
    }

    @Test
    public void challengePercentIsTheRealOneAndNoTargetHidesTheCharts() {
        MainActivity main = login();
        main.findViewById(R.id.cw_challenges).performClick();
        View screen = fragment(main, Constants.TAG_FRAGMENT_CHALLENGES).getView();
        // Needs at least one workshop done; with zero, every target would give 0% and the percent
        // checks would prove nothing.
        int done = Integer.parseInt(text(screen, R.id.tv_challenges_workshops_achieved));
        assertTrue(done > 0);

        pickTarget(screen, 1);
        // The percent is done / target × 100. With target 1 it is done × 100, e.g. 3 done gives
        // "300%", so the value is not capped at 100.
        assertEquals(done * 100 + "%", text(screen, R.id.tv_year_content));

        // A target of 0 counts as no target: the charts are hidden and the first-open hint shows
        // instead.
        pickTarget(screen, 0);
        assertEquals(View.GONE, screen.findViewById(R.id.sv_challenges_charts_container).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_challenges_first_open).getVisibility());
        // The zero target is still sent to the server; the send is asynchronous, so the backend is
        // polled.
        waitUntil(() -> {
            synchronized (backend) {
                return Integer.valueOf(0).equals(backend.challenge(Backend.CONSULTANT_CUNO, backend.currentSeasonCode()));
            }
        });

        // The edit button stays reachable with the charts hidden
        pickTarget(screen, 10);
        // With target 10 the percent is done × 10, e.g. 3 done gives "30%", and the charts come
        // back.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sv_challenges_charts_container).getVisibility());
        assertEquals(done * 10 + "%", text(screen, R.id.tv_year_content));
        waitUntil(() -> {
            synchronized (backend) {
                return Integer.valueOf(10).equals(backend.challenge(Backend.CONSULTANT_CUNO, backend.currentSeasonCode()));
            }
        });
    }

    @Test
    public void lookbookIsDownloadedAfterConfirmationAndHandedToThePdfViewer() throws Exception {
        MainActivity main = login();
        main.findViewById(R.id.lbw_lookbook).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) main.findViewById(R.id.gv_lookbooks);
        // Two seeded lookbooks fill the grid.
        assertEquals(2, grid.getAdapter().getCount());

        click(grid, 0);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The first tap on a lookbook that is not yet downloaded asks for confirmation before
        // downloading.
        assertEquals(main.getString(R.string.lookbooks_confirm_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A one-element array lets the lambda store the intent, because a lambda can only capture
        // effectively final locals.
        Intent[] viewer = new Intent[1];
        // getNextStartedActivity consumes the intent it returns, so it is kept from the call that
        // found it.
        waitUntil(() -> (viewer[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, viewer[0].getAction());
        assertEquals("application/pdf", viewer[0].getType());
        File pdf = new File(viewer[0].getData().getPath());
        assertTrue(pdf.exists());
        try (InputStream in = new FileInputStream(pdf)) {
            byte[] head = new byte[4];
            assertEquals(4, in.read(head));
            // The first four bytes must be the PDF signature, so the stored file is the document
            // itself and not an error page.
            assertEquals("%PDF", new String(head, "US-ASCII"));
        }

        // Once downloaded, a tap opens it again at once, without asking
        android.app.Dialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(grid, 0);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == before);
        Intent again = shadowOf(main).getNextStartedActivity();
        // The second viewer intent points at the same cached file as the first.
        assertEquals(viewer[0].getData(), again.getData());
    }

    @Test
    public void lookbookCancelledDownloadsNothingAndAnUnreachableServerShowsTheError() {
        MainActivity main = login();
        // Row 2 is pointed at a refused loopback port; the test relies on that lookbook being at
        // grid position 1.
        DbHelper.getInstance().getWritableDatabase().execSQL(
                "UPDATE lookbooks SET external_url = 'http://127.0.0.1:1/lookbook.pdf' WHERE _id = 2");
        main.findViewById(R.id.lbw_lookbook).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) main.findViewById(R.id.gv_lookbooks);

        click(grid, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        // No cached file may exist under the first lookbook's file name after a cancel.
        assertFalse(new File(main.getExternalCacheDir(), "lookbook_printemps.pdf").exists());

        click(grid, 1);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String error = main.getString(R.string.server_error);
        waitUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());

        // A file the server doesn't have (404) is not stored as the lookbook
        DbHelper.getInstance().getWritableDatabase().execSQL("UPDATE lookbooks SET external_url = '"
                + UrlHolder.DIGITALIA_MAIN_URL + "web/uploads/inconnu.pdf' WHERE _id = 2");
        // Clears the earlier server_error toast, otherwise the wait below would succeed at once.
        ShadowToast.reset();
        // Leaving and reopening the lookbook screen makes the grid read the changed URL from the
        // database again.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.lbw_lookbook).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click((GridView) main.findViewById(R.id.gv_lookbooks), 1);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());
        // The 404 body must not be saved under the lookbook's file name.
        assertFalse(new File(main.getExternalCacheDir(), "inconnu.pdf").exists());
    }

    @Test
    public void ordersSearchAndOpenTheTrackingLink() {
        MainActivity main = login();
        main.findViewById(R.id.tw_shop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) main.findViewById(R.id.lv_orders);
        // Three seeded orders appear before any filter.
        assertEquals(3, list.getAdapter().getCount());

        ((TextView) main.findViewById(R.id.et_orders_filter)).setText("C-5479");
        // Filtering runs asynchronously, so the row count is polled.
        waitUntil(() -> list.getAdapter().getCount() == 1);
        click(list, 0);
        View web = fragment(main, Constants.TAG_FRAGMENT_WEB).getView();
        WebView webView = (WebView) web.findViewById(R.id.wv_content);
        // The web screen loads the backend base URL plus "web/tracking/" plus the order's tracking
        // code.
        assertEquals(backend.baseUrl() + "web/tracking/C-5479", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void ordersSearchWithoutMatchIsEmptyAndAnOrderWithoutLinkStaysOnTheList() {
        MainActivity main = login();
        main.findViewById(R.id.tw_shop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) main.findViewById(R.id.lv_orders);
        TextView filter = (TextView) main.findViewById(R.id.et_orders_filter);

        filter.setText("C-9999");
        // A filter with no match empties the list; clearing the text brings all three back.
        waitUntil(() -> list.getAdapter().getCount() == 0);
        filter.setText("");
        waitUntil(() -> list.getAdapter().getCount() == 3);

        // "livr" matches exactly one order, which has no tracking link, so tapping it keeps the
        // orders screen and opens no web fragment.
        filter.setText("livr");
        waitUntil(() -> list.getAdapter().getCount() == 1);
        click(list, 0);
        assertNull(main.getSupportFragmentManager().findFragmentByTag(Constants.TAG_FRAGMENT_WEB));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(Constants.TAG_FRAGMENT_ORDERS));
    }

    @Test
    public void newsListShowsOnlyTheUsersCountryPositionAndBrandsInTheirOrder() {
        // Each added item copies the first seeded news and changes only its targeting. Item 4 is
        // for another position, 5 for another country, 6 for another brand, and 7 matches the user
        // on all three.
        synchronized (backend) {
            Map<String, String> model = backend.news.get(0);
            backend.news.add(news(model, "4", "Pour les directrices", "", "DIR", "1", "0"));
            backend.news.add(news(model, "5", "Pour la Belgique", "BE", Backend.POSITION, "1", "0"));
            backend.news.add(news(model, "6", "Autre marque", "", Backend.POSITION, "7", "0"));
            backend.news.add(news(model, "7", "A la une", "FR", Backend.POSITION, "6", "0"));
        }
        MainActivity main = login();
        main.findViewById(R.id.iv_news).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) main.findViewById(R.id.lv_news);
        // Two seeded items plus item 7 give three rows; items 4, 5 and 6 are filtered out.
        assertEquals(3, list.getAdapter().getCount());
        click(list, 0);
        assertTrue(texts(fragment(main, Constants.TAG_FRAGMENT_NEWS).getView()).contains("A la une"));
    }

    @Test
    public void ordersPullToRefreshShowsTheNewOrder() throws Exception {
        MainActivity main = login();
        main.findViewById(R.id.tw_shop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) main.findViewById(R.id.lv_orders);
        assertEquals(3, list.getAdapter().getCount());
        synchronized (backend) {
            // The new order copies a seeded one so its other fields stay valid. It gets a new id,
            // content, tracking code and a send time of now.
            Map<String, String> order = new java.util.LinkedHashMap<>(backend.orders.get(0));
            order.put("id", "4");
            order.put("content", "Votre commande C-5600 a été expédiée.");
            order.put("tracking", "C-5600");
            // withNano(0) drops fractional seconds, and replacing 'T' gives the space-separated
            // date-time form used in the fixture.
            order.put("sent_date", java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' '));
            backend.orders.add(order);
        }
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) main.findViewById(R.id.srl_orders);
        pullDown(refresh);
        // The refresh is done only when the spinner stops and the adapter holds the fourth order.
        waitUntil(() -> !refresh.isRefreshing() && list.getAdapter().getCount() == 4);
        // The new order, sent just now, is expected at the top of the list.
        assertTrue(((OrdersAdapter) list.getAdapter()).getOrderForPosition(0).content.contains("C-5600"));
    }

    /**
     * Builds a news row from a copy of the model, so the model map in backend.news is left
     * unchanged.
     */
    private static Map<String, String> news(Map<String, String> model, String id, String title, String countries,
                                            String positions, String brands, String number) {
        Map<String, String> news = new java.util.LinkedHashMap<>(model);
        news.put("id", id);
        news.put("title", title);
        news.put("country_codes", countries);
        news.put("position_codes", positions);
        news.put("brand_codes", brands);
        news.put("news_number", number);
        return news;
    }

    /**
     * Opens the edit dialog, sets the picker, confirms, and checks that the season label shows the
     * new target. The label check does not wait for the server.
     */
    private static void pickTarget(View screen, int target) {
        screen.findViewById(R.id.btn_challenges_edit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) dialog.findViewById(R.id.np_picker)).setValue(target);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.valueOf(target), text(screen, R.id.tv_challenges_workshops_in_season));
    }

    /**
     * Idles first so pending fragment transactions are committed; the tag is the failure message
     * when no fragment has it.
     */
    private static Fragment fragment(MainActivity main, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return fragment;
    }

    /**
     * Builds the row view through the adapter, fires the item click listener with that view,
     * position and id, then idles so the resulting fragment change runs.
     */
    private static void click(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
