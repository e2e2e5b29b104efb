/*
 * Shows the end-of-game screen, reading the game id, the readonly flag and the results list from
 * the arguments that GameQuestionBaseFragment.showGameResult puts in the bundle. Suppose the game
 * is in readonly mode, has showAnswerText set and has a non-null answerText. Then the heading is
 * hidden, the answer text takes the place of the results text, and the button is relabelled. The
 * button has two paths. When not readonly, it stores the results in the local database, sends them
 * with Server.saveAnswers and opens the start fragment once the server callback fires. When
 * readonly, it only goes back.
 */
package com.brilavio.captaintortue.fragments.games;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.activity.MainActivity;
import com.brilavio.captaintortue.fragments.common.BaseAnalyticsFragment;
import com.brilavio.captaintortue.helpers.DbHelper;
import com.brilavio.captaintortue.model.objects.games.Game;
import com.brilavio.captaintortue.model.objects.games.Result;
import com.brilavio.captaintortue.server.Alerts;
import com.brilavio.captaintortue.server.Server;

import java.util.ArrayList;

public class GameCompletedFragment extends BaseAnalyticsFragment {

    private static String TAG = "GameCompletedFragment";

    private MainActivity activity;
    private Game game;
    private boolean readonly;
    private ArrayList<Result> results;

    @Override
    public String getScreenName() {
        return "Jeux - fin";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_game_completed, container, false);

        activity = (MainActivity) getActivity();

        // Loads the game row by the "game_id" argument; get(0) throws if no row matches, so the id
        // must exist in the local "games" table.
        this.game = Game.getList(DbHelper.getByParameter("games", "id",
                Integer.toString(getArguments().getInt("game_id")))).get(0);

        this.readonly = getArguments().getBoolean("readonly");
        // Holds the Result entries added by each question screen's nextQuestion; in readonly mode
        // nextQuestion adds none, so the list stays as empty as showFirstGameQuestion created it.
        this.results = getArguments().getParcelableArrayList("results");

        Button next = (Button) view.findViewById(R.id.game_done);

        // The layout's default heading, results text and button label stay unless all three
        // conditions hold.
        if (readonly && game.showAnswerText && game.answerText != null) {
            TextView title = (TextView) view.findViewById(R.id.game_completed_title);
            // This local variable shadows the results field inside this block only.
            TextView results = (TextView) view.findViewById(R.id.game_completed_results);

            title.setVisibility(TextView.GONE);

            results.setText(game.answerText);

            next.setText(R.string.finish);
        }

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameCompletedFragment.this.saveResults();
            }
        });

        configureBackButton(view);

        return view;
    }

    private void configureBackButton(View view) {
        Button btnBack = (Button) view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    /**
     * In readonly mode nothing is written: the button just pops back.
     */
    private void saveResults() {
        if (!readonly) {
            // The local database update runs before the server call starts.
            DbHelper.updateGameResults(results);

            // The dialog is handed to Server.saveAnswers and dismissed in its completion callback.
            final ProgressDialog progress = Alerts.loadingDialog(activity);

            Server.saveAnswers(activity, progress, results, new Server.SaveAnswersFinished() {
                @Override
                public void saveAnswersFinished() {
                    progress.dismiss();

                    // After saving, the start fragment is opened instead of stepping back through
                    // the question screens.
                    activity.openStartFragment();
                }
            });
        } else {
            activity.onBackPressed();
        }
    }
}
