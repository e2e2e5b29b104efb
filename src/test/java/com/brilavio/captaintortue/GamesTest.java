/*
 * Plays the games end to end under Robolectric. The list is opened from the drawer or the home
 * pager, then text-choice, image-choice and free-input question screens are stacked in
 * fl_main_content, ending on the completed screen that sends the answers. Sent answers are read
 * back from the shared backend through saved(), and local storage is checked with count() over the
 * results table. Later visits check the read-only review. Fixture maps in backend.games and
 * backend.questions are edited under the backend lock before login() to set up sorted answers,
 * answer caps and country, position and brand filters. refreshHome() fires the home
 * pull-to-refresh listener to resync.
 */
package com.brilavio.captaintortue;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.os.Looper;

import com.brilavio.captaintortue.activity.MainActivity;
import com.brilavio.captaintortue.backend.Backend;
import com.brilavio.captaintortue.fragments.common.StartFragment;
import com.brilavio.captaintortue.fragments.games.GameCompletedFragment;
import com.brilavio.captaintortue.fragments.games.GameDetailsFragment;
import com.brilavio.captaintortue.fragments.games.GameQuestionImagesFragment;
import com.brilavio.captaintortue.fragments.games.GameQuestionInputFragment;
import com.brilavio.captaintortue.fragments.games.GameQuestionTextsFragment;
import com.brilavio.captaintortue.helpers.DbHelper;
import com.brilavio.captaintortue.model.objects.games.Game;
import com.brilavio.captaintortue.model.other.DrawerItem;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GamesTest extends AppTestBase {

    private static final String QUESTION = "fragment_game_question";

    @Test
    public void playTextImageAndInputQuestionsSavesAnswersThenReviewAndGoneAfterRefresh() throws Exception {
        MainActivity main = login();
        openGamesFromDrawer(main);
        // Both seeded games are listed, in this order, before any is played.
        assertEquals(List.of("Quiz de la collection", "Les best-sellers"), listedGames(main));
        clickGame(main, 0);
        View details = top(main).getView();
        assertCoversTheScreenBelow(details);
        assertTrue(texts(details).containsAll(List.of("Quiz de la collection", "Testez vos connaissances",
                "Trois questions sur la nouvelle collection.")));
        Button start = (Button) details.findViewById(R.id.game_start);
        assertEquals(main.getString(R.string.start), start.getText().toString());
        click(start);

        // 1: text choices
        assertTrue(top(main) instanceof GameQuestionTextsFragment);
        View q = top(main).getView();
        assertEquals("Quelle marque habille les 0-12 ans ?", text(q, R.id.question_title));
        assertCoversTheScreenBelow(q);
        ViewGroup rows = (ViewGroup) q.findViewById(R.id.question_texts);
        assertEquals(3, rows.getChildCount());
        // Picking the first row shows its check mark, and the other rows stay unchecked.
        click(rows.getChildAt(0));
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.answer_check).getVisibility());
        assertEquals(View.INVISIBLE, rows.getChildAt(1).findViewById(R.id.answer_check).getVisibility());
        click(q.findViewById(R.id.question_next));

        // 2: image choices
        assertTrue(top(main) instanceof GameQuestionImagesFragment);
        q = top(main).getView();
        assertEquals("Quel imprimé est de la saison ?", text(q, R.id.question_title));
        assertCoversTheScreenBelow(q);
        ViewGroup grid = (ViewGroup) q.findViewById(R.id.question_images);
        // Each grid row holds the answer cells inside containers such as answer_first; the
        // tappable cell is the container's first child.
        ViewGroup cell = (ViewGroup) ((ViewGroup) grid.getChildAt(0).findViewById(R.id.answer_first)).getChildAt(0);
        click(cell);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.answer_check).getVisibility());
        click(q.findViewById(R.id.question_next));

        // 3: free input
        assertTrue(top(main) instanceof GameQuestionInputFragment);
        q = top(main).getView();
        assertEquals("Votre idée d'animation", text(q, R.id.question_title));
        assertCoversTheScreenBelow(q);
        ((EditText) q.findViewById(R.id.question_input)).setText("  Un atelier pique-nique ");
        // The text is entered with spaces around it. It is saved trimmed, with answer id 0 and
        // rank 0, as the third saved entry shows.
        click(q.findViewById(R.id.question_next));

        // the completed screen sends every answer
        assertTrue(top(main) instanceof GameCompletedFragment);
        assertCoversTheScreenBelow(top(main).getView());
        click(top(main).getView().findViewById(R.id.game_done));
        // Sending is asynchronous; the game is done once the backend holds its three answers and
        // the app is back on the start screen.
        waitUntil(() -> backend.savedAnswerCount(Backend.CONSULTANT_CUNO, 1) == 3
                && top(main) instanceof StartFragment);
        synchronized (backend) {
            // Entries read question/answer/rank/text. Each choice question stores the picked
            // answer id with rank 1, and the input question stores only its text.
            assertEquals(List.of("11/111/1/", "12/121/1/", "13/0/0/Un atelier pique-nique"), saved("1"));
        }
        // One local row is kept per saved answer, so three rows.
        assertEquals(3, count("SELECT * FROM results WHERE game_id = 1"));

        // completed: the list marks it, the details offer the results, reviewed read-only
        openGamesFromDrawer(main);
        ListView list = (ListView) top(main).getView().findViewById(R.id.lv_games);
        View row = list.getAdapter().getView(0, null, list);
        // The completed marker shows on the first row once its answers are stored.
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_game_completed).getVisibility());
        clickGame(main, 0);
        start = (Button) top(main).getView().findViewById(R.id.game_start);
        // For a completed game, the start button turns into the results button.
        assertEquals(main.getString(R.string.results), start.getText().toString());
        click(start);
        assertTrue(top(main) instanceof GameCompletedFragment);
        View review = top(main).getView();
        // The review hides the completion title and shows the game's answer text.
        assertEquals(View.GONE, review.findViewById(R.id.game_completed_title).getVisibility());
        assertEquals("Merci pour vos réponses !", text(review, R.id.game_completed_results));
        assertEquals(main.getString(R.string.finish), text(review, R.id.game_done));
        click(review.findViewById(R.id.game_done));
        assertTrue(top(main) instanceof GameDetailsFragment);
        // Reviewing sends and stores nothing new: both counts stay at three.
        assertEquals(3, backend.savedAnswerCount(Backend.CONSULTANT_CUNO, 1));
        assertEquals(3, count("SELECT * FROM results"));

        // a refresh from home: the server no longer lists the completed game
        main.openStartFragment();
        idle();
        refreshHome(main);
        openGamesFromDrawer(main);
        // After the resync, only the unplayed game is listed.
        assertEquals(List.of("Les best-sellers"), listedGames(main));
    }

    @Test
    public void sortedQuestionFromHomePagerSavesRankOrderAndReviewShowsRightAnswers() {
        MainActivity main = login();
        // Tapping the games pager on the home screen opens the same list as the drawer entry.
        click(top(main).getView().findViewById(R.id.vp_games));
        assertEquals(List.of("Quiz de la collection", "Les best-sellers"), listedGames(main));
        clickGame(main, 1);
        click(top(main).getView().findViewById(R.id.game_start));

        View q = top(main).getView();
        assertEquals("Classez ces produits", text(q, R.id.question_title));
        ViewGroup rows = (ViewGroup) q.findViewById(R.id.question_texts);
        click(rows.getChildAt(2));   // Écharpe
        click(rows.getChildAt(0));   // Robe
        // Ranks follow tap order. Tapping row 2 then row 0 gives row 2 rank 1 and row 0 rank 2,
        // read top-down as [2, "", 1].
        assertEquals(List.of("2", "", "1"), ranks(rows));
        click(rows.getChildAt(2));   // Écharpe taken back: Robe moves up
        // Removing the rank-1 pick shifts later ranks down, so row 0 goes from 2 to 1.
        assertEquals(List.of("1", "", ""), ranks(rows));
        click(rows.getChildAt(1));   // Pantalon
        click(rows.getChildAt(2));   // Écharpe
        assertEquals(List.of("1", "2", "3"), ranks(rows));
        click(q.findViewById(R.id.question_next));

        assertTrue(top(main) instanceof GameCompletedFragment);
        click(top(main).getView().findViewById(R.id.game_done));
        waitUntil(() -> backend.savedAnswerCount(Backend.CONSULTANT_CUNO, 2) == 3
                && top(main) instanceof StartFragment);
        synchronized (backend) {
            // Each ranked pick is sent as its own entry, with its rank in the third field.
            assertEquals(List.of("21/211/1/", "21/212/2/", "21/213/3/"), saved("2"));
        }

        // review: the question again, its right answers checked, nothing to change, then back to the details
        openGamesFromDrawer(main);
        clickGame(main, 1);
        // For a completed game that has no answer text, the start button leads into the questions
        // again for review.
        click(top(main).getView().findViewById(R.id.game_start));
        assertTrue(top(main) instanceof GameQuestionTextsFragment);
        q = top(main).getView();
        rows = (ViewGroup) q.findViewById(R.id.question_texts);
        for (int i = 0; i < 3; i++) {
            assertEquals(View.VISIBLE, rows.getChildAt(i).findViewById(R.id.answer_check).getVisibility());
        }
        assertEquals(List.of("1", "2", "3"), ranks(rows));     // the right order
        // performClick returns false because review rows have no click listener, so nothing can
        // change.
        assertFalse(rows.getChildAt(0).performClick());
        // Leaving the last reviewed question goes back to the details, not to the completed
        // screen.
        click(q.findViewById(R.id.question_next));
        assertTrue(top(main) instanceof GameDetailsFragment);
        assertEquals(3, backend.savedAnswerCount(Backend.CONSULTANT_CUNO, 2));
    }

    @Test
    public void blankAnswerSortedImagesAtTheMaximumThenReviewWalksTheQuestionsReadOnly() {
        synchronized (backend) {
            // The first game gets no answer text, and its image question becomes sorted with at
            // most two picks.
            backend.games.get(0).put("show_answer_text", "0");
            Map<String, String> images = backend.questions.get(1);
            images.put("is_sorted", "1");
            images.put("max_num_answers", "2");
        }
        MainActivity main = login();
        openGamesFromDrawer(main);
        clickGame(main, 0);
        click(top(main).getView().findViewById(R.id.game_start));

        // texts: two picks (no rank shown when not sorted), both taken back
        ViewGroup rows = (ViewGroup) top(main).getView().findViewById(R.id.question_texts);
        click(rows.getChildAt(0));
        click(rows.getChildAt(1));
        // The text question is not sorted, so no rank number shows even with two rows picked.
        assertEquals(List.of("", "", ""), ranks(rows));
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.answer_check).getVisibility());
        click(rows.getChildAt(0));
        // Both picks are taken back, so the question is left blank.
        click(rows.getChildAt(1));
        click(top(main).getView().findViewById(R.id.question_next));

        // sorted images: the third pick is refused
        ViewGroup row = (ViewGroup) ((ViewGroup) top(main).getView().findViewById(R.id.question_images)).getChildAt(0);
        ViewGroup[] cells = {cell(row, R.id.answer_first), cell(row, R.id.answer_second), cell(row, R.id.answer_third)};
        // Tapping the third, then the first, then the second cell: the first two get ranks 1 and
        // 2, and the third tap is over the cap of 2 and gets no check.
        click(cells[2]);
        click(cells[0]);
        click(cells[1]);
        assertEquals("1", text(cells[2], R.id.tv_answer_number));
        assertEquals("2", text(cells[0], R.id.tv_answer_number));
        assertEquals(View.INVISIBLE, cells[1].findViewById(R.id.answer_check).getVisibility());
        click(top(main).getView().findViewById(R.id.question_next));

        ((EditText) top(main).getView().findViewById(R.id.question_input)).setText("Un goûter");
        click(top(main).getView().findViewById(R.id.question_next));
        click(top(main).getView().findViewById(R.id.game_done));
        waitUntil(() -> top(main) instanceof StartFragment);
        synchronized (backend) {
            // The blank question is still sent, with answer id 0. The image picks follow rank
            // order: the third cell's answer with rank 1, then the first cell's with rank 2.
            assertEquals(List.of("11/0/0/", "12/123/1/", "12/121/2/", "13/0/0/Un goûter"), saved("1"));
        }
        // Four local rows: one per sent entry, including the blank one.
        assertEquals(4, count("SELECT * FROM results WHERE game_id = 1"));

        // no answer text to show: the review walks the questions, the right answers checked, the input locked
        openGamesFromDrawer(main);
        clickGame(main, 0);
        click(top(main).getView().findViewById(R.id.game_start));
        rows = (ViewGroup) top(main).getView().findViewById(R.id.question_texts);
        // The review checks the right answers, not the user's picks; the first text row is right
        // even though the user left the question blank.
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.answer_check).getVisibility());
        assertEquals(View.INVISIBLE, rows.getChildAt(1).findViewById(R.id.answer_check).getVisibility());
        click(top(main).getView().findViewById(R.id.question_next));
        row = (ViewGroup) ((ViewGroup) top(main).getView().findViewById(R.id.question_images)).getChildAt(0);
        assertEquals(View.VISIBLE, cell(row, R.id.answer_first).findViewById(R.id.answer_check).getVisibility());
        // The third image, which the user ranked first, is shown unchecked because it is not a
        // right answer.
        assertEquals(View.INVISIBLE, cell(row, R.id.answer_third).findViewById(R.id.answer_check).getVisibility());
        click(top(main).getView().findViewById(R.id.question_next));
        EditText input = (EditText) top(main).getView().findViewById(R.id.question_input);
        assertEquals("Un goûter", input.getText().toString());
        // The stored text is shown but the field is disabled, so the review cannot edit it.
        assertFalse(input.isEnabled());
        click(top(main).getView().findViewById(R.id.question_next));
        assertTrue(top(main) instanceof GameDetailsFragment);
        // Walking the review adds no rows.
        assertEquals(4, count("SELECT * FROM results WHERE game_id = 1"));
    }

    @Test
    public void listKeepsActiveGamesOfTheUsersCountryPositionAndBrandsThenNoneHidesTheEntries() throws Exception {
        synchronized (backend) {
            // Raising the first game's game_number to 9 moves it after the other game in the list.
            backend.games.get(0).put("game_number", "9");
            // Each added copy of the second game breaks exactly one rule (country, active flag,
            // position, brand), so none of them may be listed.
            addGame("3", "country_codes", "BE");
            addGame("4", "is_active", "0");
            addGame("5", "position_codes", "VDI");
            addGame("6", "brand_codes", "99");
        }
        MainActivity main = login();
        openGamesFromDrawer(main);
        assertEquals(List.of("Les best-sellers", "Quiz de la collection"), listedGames(main));

        synchronized (backend) {
            // With every game inactive, the next resync leaves no games at all.
            for (Map<String, String> game : backend.games) {
                game.put("is_active", "0");
            }
        }
        main.onBackPressed();
        idle();
        refreshHome(main);
        // With no games, the home screen hides its games block.
        assertEquals(View.GONE, top(main).getView().findViewById(R.id.rl_games_container).getVisibility());
        StickyListHeadersListView drawer = (StickyListHeadersListView) main.findViewById(R.id.slhlv_navigation);
        // The games entry, id 6, must also be gone from the drawer.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            assertTrue(((DrawerItem) drawer.getAdapter().getItem(i)).getId() != 6);
        }
    }

    // ---------------------------------------------------------------- helpers

    private void idle() {
        // Runs every task posted to the main looper, including fragment transactions and click
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(View view) {
        // performClick returns true only when a click listener ran, so this also proves the view
        // reacts to taps.
        assertTrue(view.performClick());
        idle();
    }

    /* Each game screen is added over the one before: it hides it and takes the touches meant for it. */
    private static void assertCoversTheScreenBelow(View screen) {
        assertTrue(screen.isOpaque());
        assertTrue(screen.isClickable());
    }

    private Fragment top(MainActivity main) {
        // findFragmentById returns the most recently added fragment in the container, which is the
        // screen on top.
        return main.getSupportFragmentManager().findFragmentById(R.id.fl_main_content);
    }

    private void openGamesFromDrawer(MainActivity main) {
        StickyListHeadersListView drawer = (StickyListHeadersListView) main.findViewById(R.id.slhlv_navigation);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Drawer items are matched by id, not position, because the drawer's content can
            // change. The click goes to the wrapped ListView with a null view and the position as
            // id.
            if (((DrawerItem) drawer.getAdapter().getItem(i)).getId() == 6) {
                drawer.getWrappedList().performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Fails the test when no games entry exists in the drawer.
        throw new AssertionError("no games item in the drawer");
    }

    private List<String> listedGames(MainActivity main) {
        ListView list = (ListView) top(main).getView().findViewById(R.id.lv_games);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items are Game objects; their titles give the list order.
            out.add(((Game) list.getAdapter().getItem(i)).title);
        }
        return out;
    }

    private void clickGame(MainActivity main, int position) {
        ListView list = (ListView) top(main).getView().findViewById(R.id.lv_games);
        // A null view is enough here; the games list reacts to the position.
        list.performItemClick(null, position, position);
        idle();
        assertTrue(top(main) instanceof GameDetailsFragment);
    }

    private static ViewGroup cell(ViewGroup row, int id) {
        // Returns the first child of the answer container with the given id inside a grid row.
        return (ViewGroup) ((ViewGroup) row.findViewById(id)).getChildAt(0);
    }

    /* a copy of the second seeded game, with one field changed */
    private static void addGame(String id, String field, String value) {
        // Copies the second seeded game so all other fields stay valid. The caller must hold the
        // backend lock, as every test does around this call.
        Map<String, String> game = new LinkedHashMap<>(backend.games.get(1));
        game.put("id", id);
        game.put("title", "Jeu " + id);
        game.put(field, value);
        backend.games.add(game);
    }

    private static List<String> ranks(ViewGroup rows) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView number = (TextView) rows.getChildAt(i).findViewById(R.id.tv_answer_number);
            // A hidden rank counts as "", so unranked rows are easy to compare.
            out.add(number.getVisibility() == View.VISIBLE ? number.getText().toString() : "");
        }
        return out;
    }

    /* question/answer/rank/text of each answer the backend holds for a game, in arrival order */
    private static List<String> saved(String gameId) {
        List<String> out = new ArrayList<>();
        // Iterates backend.savedAnswers directly, so the caller holds the backend lock. Only
        // entries of the given game and this consultant are kept.
        for (Map<String, String> a : backend.savedAnswers) {
            if (gameId.equals(a.get("id_game")) && Backend.CONSULTANT_CUNO.equals(a.get("cuno"))) {
                out.add(a.get("id_question") + "/" + a.get("id_answer") + "/" + a.get("order_answer") + "/" + a.get("answer_text"));
            }
        }
        return out;
    }

    private static int count(String sql) {
        // try-with-resources closes the cursor; only the row count of the query is used.
        try (Cursor c = DbHelper.getInstance().getReadableDatabase().rawQuery(sql, null)) {
            return c.getCount();
        }
    }

    /* The user pulls the home screen down: the refresh layout's listener runs the full sync. */
    private void refreshHome(MainActivity main) throws Exception {
        Fragment home = top(main);
        SwipeRefreshLayout srl = (SwipeRefreshLayout) home.getView().findViewById(R.id.srl_start);
        // Reads the private listener by reflection and calls onRefresh directly, because
        // setRefreshing(true) does not notify the listener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(srl)).onRefresh();
        // The sync is treated as finished once a new StartFragment instance has replaced the old
        // one on top.
        waitUntil(() -> top(main) instanceof StartFragment && top(main) != home);
    }
}
