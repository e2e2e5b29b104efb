/*
 * Shows the stored games as a scrolling list of full-width pictures and opens a details screen for
 * the tapped game. onCreateView inflates the layout, fills the list from DbHelper.getGames through
 * GamesAdapter, registers the fragment as the click listener and wires the back button. A click
 * reads the Game from the adapter and passes only its id on to GameDetailsFragment, which is then
 * added through the activity.
 */
package com.brilavio.captaintortue.fragments.games;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.activity.MainActivity;
import com.brilavio.captaintortue.fragments.common.BaseAnalyticsFragment;
import com.brilavio.captaintortue.helpers.CommonHelper;
import com.brilavio.captaintortue.helpers.DbHelper;
import com.brilavio.captaintortue.helpers.DeviceHelper;
import com.brilavio.captaintortue.misc.Constants;
import com.brilavio.captaintortue.model.objects.games.Game;
import com.brilavio.captaintortue.server.ImageLoader;

import java.util.List;

public class GamesFragment extends BaseAnalyticsFragment implements AdapterView.OnItemClickListener {
    private static String TAG = "GamesFragment";
    /**
     * Host activity, set in onCreateView. The back button, the adapter context and the click
     * handler all use it, so none of them can work before the view is created.
     */
    private MainActivity activity;

    @Override
    public String getScreenName() {
        return "Jeux";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_games, container, false);
        // Must be assigned before setGames, which hands it to the adapter as its Context.
        activity = (MainActivity) getActivity();
        ListView gamesList = (ListView) view.findViewById(R.id.lv_games);
        setGames(gamesList);
        gamesList.setOnItemClickListener(this);
        configureBackButton(view);
        return view;
    }

    private void configureBackButton(View view) {
        Button btnBack = (Button) view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to the activity, so leaving this screen follows the same path as the
                // system back key.
                activity.onBackPressed();
            }
        });
    }

    private void setGames(ListView list) {
        List<Game> games = DbHelper.getGames();
        GamesAdapter adapter = new GamesAdapter(activity, games);
        list.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter is read from the parent view, so the position maps onto the same list the
        // row was drawn from.
        GamesAdapter adapter = (GamesAdapter) parent.getAdapter();
        Game game = adapter.getItem(position);
        Bundle bundle = new Bundle();
        // Only the id goes into the arguments bundle, under the key game_id. The Game object
        // itself is not passed.
        bundle.putInt("game_id", game.id);
        GameDetailsFragment fragment = new GameDetailsFragment();
        fragment.setArguments(bundle);
        activity.addFragment(fragment, "fragment_game_details");
    }

    /**
     * Draws each game as an image sized to the screen width, with a completed marker laid over it.
     * The resource id 0 given to super is not used, because getView inflates pi_game itself.
     */
    private static class GamesAdapter extends ArrayAdapter<Game> {
        private LayoutInflater inflater;

        public GamesAdapter(Context context, List<Game> objects) {
            super(context, 0, objects);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Game game = getItem(position);
            View view;
            // Rows are recycled, so each property below is set on every call and on both branches
            // of each check. Otherwise a reused row would keep the previous game's picture or
            // marker.
            if (convertView == null) {
                view = inflater.inflate(R.layout.pi_game, null);
            } else {
                view = convertView;
            }

            ImageView imageView = (ImageView) view.findViewById(R.id.iv_game_content);
            imageView.setAdjustViewBounds(true);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            params.width = DeviceHelper.getWidthPixels();
            // Height follows the fixed ratio and is truncated by the int cast: a width of 1000
            // pixels with a ratio of 1.5 gives 666.
            params.height = (int) (params.width / Constants.GAMES_IMAGE_RATIO);
            imageView.setLayoutParams(params);
            // A null or empty picture name falls back to the app logo, so no picture URL is built
            // for it.
            if (game.picture != null && !game.picture.isEmpty()) {
                ImageLoader.displayImage(CommonHelper.getGamesPictureUrl(game.picture), imageView, null);
            } else {
                ImageLoader.imageLoader.displayImage(CommonHelper.getDrawableUri(R.drawable.ic_main_logo), imageView);
            }

            View completedView = view.findViewById(R.id.iv_game_completed);
            // Shares the image's params object, so the marker gets exactly the same width and
            // height as the picture.
            completedView.setLayoutParams(params);
            // INVISIBLE rather than GONE keeps the marker's space in the layout.
            completedView.setVisibility(DbHelper.isGameCompleted(game.id) ? View.VISIBLE : View.INVISIBLE);

            return view;
        }
    }
}
