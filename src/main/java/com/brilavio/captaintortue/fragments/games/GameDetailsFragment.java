/*
 * Shows one game's title, subtitle, picture and description, taken from the local database row
 * named by the "game_id" argument. A single button's label depends on whether the game is already
 * completed. Pressing it passes the game to GameQuestionBaseFragment.showFirstGameQuestion, with
 * readonly set to that completion status. As a result, a completed game opens as a read-only walk
 * through its questions instead of a new attempt.
 */
package com.brilavio.captaintortue.fragments.games;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.activity.MainActivity;
import com.brilavio.captaintortue.fragments.common.BaseAnalyticsFragment;
import com.brilavio.captaintortue.helpers.CommonHelper;
import com.brilavio.captaintortue.helpers.DbHelper;
import com.brilavio.captaintortue.model.objects.games.Game;
import com.brilavio.captaintortue.server.ImageLoader;

public class GameDetailsFragment extends BaseAnalyticsFragment {

    private static String TAG = "GameDetailsFragment";

    private MainActivity activity;
    private Game game;

    private TextView title;
    private TextView subtitle;
    private ImageView picture;

    private TextView description;
    private Button action;

    @Override
    public String getScreenName() {
        return "Jeux - détails";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_game_details, container, false);

        activity = (MainActivity) getActivity();

        this.title = (TextView) view.findViewById(R.id.game_title);
        this.subtitle = (TextView) view.findViewById(R.id.game_subtitle);
        this.picture = (ImageView) view.findViewById(R.id.game_picture);

        this.description = (TextView) view.findViewById(R.id.game_description);

        // get(0) throws when no row has this id; the game must be loaded before setGame, which
        // reads it.
        this.game = Game.getList(DbHelper.getByParameter("games", "id",
                Integer.toString(getArguments().getInt("game_id")))).get(0);

        // The button must be found before setGame runs, because setGame sets its label.
        this.action = (Button) view.findViewById(R.id.game_start);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameDetailsFragment.this.startGame();
            }
        });

        setGame();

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

    private void setGame() {
        title.setText(this.game.title);
        subtitle.setText(this.game.subTitle);

        // A non-empty picture name is loaded from the games picture URL. A null or empty name
        // falls back to the app logo drawable, loaded through the shared imageLoader instance.
        if (this.game.picture != null && !this.game.picture.isEmpty()) {
            ImageLoader.displayImage(CommonHelper.getGamesPictureUrl(game.picture), picture, null);
        } else {
            ImageLoader.imageLoader.displayImage(CommonHelper.getDrawableUri(R.drawable.ic_main_logo), picture);
        }

        // Leading and trailing whitespace is trimmed; a null description passes null to setText.
        description.setText(game.description != null ? game.description.trim() : null);

        // Completion is read once, when the view is created; this fragment does not refresh the
        // label later.
        if (DbHelper.isGameCompleted(game.id)) {
            action.setText(R.string.results);
        } else {
            action.setText(R.string.start);
        }
    }

    private void startGame() {
        // Completion is checked again at click time, so the readonly flag reflects the database at
        // that moment and not when the label was set.
        GameQuestionBaseFragment.showFirstGameQuestion(activity, this.game, DbHelper.isGameCompleted(game.id));
    }
}
