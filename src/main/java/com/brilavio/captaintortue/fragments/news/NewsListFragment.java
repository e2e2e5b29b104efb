/*
 * Lists the stored news items, each as a screen-wide picture, and hands the tapped one to the
 * activity to open. onCreateView fills the list from DbHelper.getNews through NewsAdapter, makes
 * the fragment the click listener and wires the back button. Unlike the games list, the whole News
 * object goes to MainActivity.openNews rather than an id in a bundle.
 */
package com.brilavio.captaintortue.fragments.news;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.activity.MainActivity;
import com.brilavio.captaintortue.fragments.common.BaseAnalyticsFragment;
import com.brilavio.captaintortue.helpers.CommonHelper;
import com.brilavio.captaintortue.helpers.DbHelper;
import com.brilavio.captaintortue.helpers.DeviceHelper;
import com.brilavio.captaintortue.misc.Constants;
import com.brilavio.captaintortue.model.objects.news.News;
import com.brilavio.captaintortue.server.ImageLoader;

import java.util.List;

public class NewsListFragment extends BaseAnalyticsFragment implements AdapterView.OnItemClickListener {
    private String TAG = "NewsListFragment";
    private MainActivity activity;

    @Override
    public String getScreenName() {
        return "News - liste";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_news_list, container, false);
        // Needed before setNews, which gives it to the adapter as its Context, and before any
        // click reaches onItemClick.
        activity = (MainActivity) getActivity();
        ListView lvNews = (ListView) view.findViewById(R.id.lv_news);
        setNews(lvNews);
        lvNews.setOnItemClickListener(this);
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

    private void setNews(ListView list) {
        List<News> news = DbHelper.getNews();
        NewsAdapter adapter = new NewsAdapter(activity, news);
        list.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NewsAdapter adapter = (NewsAdapter) parent.getAdapter();
        News news = adapter.getItem(position);
        // Opening the item is left to the activity, which receives the full News object taken from
        // the adapter at the tapped position.
        activity.openNews(news);
    }

    /**
     * Draws each news item as an image only. The resource id 0 given to super is not used, since
     * getView inflates pi_news itself.
     */
    private static class NewsAdapter extends ArrayAdapter<News> {
        private LayoutInflater inflater;

        public NewsAdapter(Context context, List<News> objects) {
            super(context, 0, objects);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            News news = getItem(position);
            View view;
            // Recycled rows still carry the last item's picture and size, so the layout params and
            // the image are both set again on every call.
            if (convertView == null) {
                view = inflater.inflate(R.layout.pi_news, null);
            } else {
                view = convertView;
            }

            ImageView imageView = (ImageView) view.findViewById(R.id.iv_news_content);
            imageView.setAdjustViewBounds(true);
            // The cast requires the image's parent in pi_news to be a RelativeLayout.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            params.width = DeviceHelper.getWidthPixels();
            // Height is derived from the screen width: 1080 pixels with a ratio of 1.6 gives 675.
            params.height = (int) (params.width / Constants.NEWS_IMAGE_RATIO);
            imageView.setLayoutParams(params);
            // Items with no picture name show the app logo instead of a server picture.
            if (news.picture != null && !news.picture.isEmpty()) {
                ImageLoader.displayImage(CommonHelper.getNewsPictureUrl(news.picture), imageView, null);
            } else {
                ImageLoader.imageLoader.displayImage(CommonHelper.getDrawableUri(R.drawable.ic_main_logo), imageView);
            }
            return view;
        }
    }
}
