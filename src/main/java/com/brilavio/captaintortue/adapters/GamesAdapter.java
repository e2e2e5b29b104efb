/*
 * Builds one pager page per Game, showing the game's picture (or the app logo when it has none)
 * and a completed mark read from the local database. instantiateItem inflates a page, adds it to
 * the container and returns the view itself as the page's key. isViewFromObject relies on that key
 * when it compares by identity, and destroyItem removes the same view.
 */
package com.brilavio.captaintortue.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.activity.MainActivity;
import com.brilavio.captaintortue.helpers.CommonHelper;
import com.brilavio.captaintortue.helpers.DbHelper;
import com.brilavio.captaintortue.model.objects.games.Game;
import com.brilavio.captaintortue.server.ImageLoader;

import java.util.ArrayList;

/*
 * Pages of the games pager on the home screen. The pages are not clickable:
 * the pager itself turns a tap into a click (StartFragment).
 */
public class GamesAdapter extends PagerAdapter {

    private final ArrayList<Game> games;
    private final LayoutInflater inflater;

    public GamesAdapter(ArrayList<Game> games, MainActivity activity) {
        this.games = games;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return games.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Game game = games.get(position);
        View view = inflater.inflate(R.layout.pi_game, container, false);

        ImageView imageView = (ImageView) view.findViewById(R.id.iv_game_content);
        // Forces the image to fill the page whatever size the layout declares. The cast requires
        // the image's parent to be a FrameLayout.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        imageView.setLayoutParams(params);
        // A null or empty picture name would yield only the folder url, so the bundled logo
        // drawable is shown instead.
        if (game.picture != null && !game.picture.isEmpty()) {
            ImageLoader.displayImage(CommonHelper.getGamesPictureUrl(game.picture), imageView, null);
        } else {
            ImageLoader.imageLoader.displayImage(CommonHelper.getDrawableUri(R.drawable.ic_main_logo), imageView);
        }

        View completedView = view.findViewById(R.id.iv_game_completed);
        // The mark is checked only when a page is created, so a page built before a game was
        // completed stays unmarked until it is rebuilt. INVISIBLE keeps the mark's space in the
        // layout.
        completedView.setVisibility(DbHelper.isGameCompleted(game.id) ? View.VISIBLE : View.INVISIBLE);

        // The adapter must attach the page to the container itself before returning it.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
