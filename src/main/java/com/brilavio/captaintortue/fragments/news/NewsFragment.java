/*
 * Displays one news item, with its title, description, content and picture, chosen by the id in
 * the fragment arguments. onCreateView first binds the views into fields. It then registers a
 * one-time layout listener that sizes the picture, fills in the content and wires the back button.
 * The listener fires only after the first layout pass, when the fields are already set.
 */
package com.brilavio.captaintortue.fragments.news;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.activity.MainActivity;
import com.brilavio.captaintortue.fragments.common.BaseAnalyticsFragment;
import com.brilavio.captaintortue.helpers.CommonHelper;
import com.brilavio.captaintortue.helpers.DbHelper;
import com.brilavio.captaintortue.misc.Constants;
import com.brilavio.captaintortue.model.objects.news.News;
import com.brilavio.captaintortue.server.ImageLoader;

public class NewsFragment extends BaseAnalyticsFragment {
    private MainActivity activity;
    private TextView tvTitle, tvDescription, tvContent;
    private ImageView ivImage;
    private int newsId;

    @Override
    public String getScreenName() {
        return "News";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_news, container, false);
        activity = (MainActivity) getActivity();
        // getArguments must not be null. Bundle.getInt returns 0 when the id key is absent, and 0
        // selects the first news row in setCorrectNews.
        newsId = getArguments().getInt("id");
        tvTitle = (TextView) view.findViewById(R.id.tv_news_title);
        tvDescription = (TextView) view.findViewById(R.id.tv_news_description);
        tvContent = (TextView) view.findViewById(R.id.tv_news_content);
        ivImage = (ImageView) view.findViewById(R.id.iv_news_image);
        setNewsSize(view);
        setCorrectNews();
        configureBackButton(view);
        return view;
    }

    private void setNewsSize(View view) {
        final LinearLayout llNewsContainer = (LinearLayout) view.findViewById(R.id.ll_news_container);
        final ViewTreeObserver vto = llNewsContainer.getViewTreeObserver();
        // The image width is known only once layout has measured it, so sizing waits for the
        // global layout event.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Removed first so the listener runs only once. The layout params set below
                // trigger another layout pass that would otherwise call it again.
                llNewsContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                ViewGroup.LayoutParams params = ivImage.getLayoutParams();
                params.width = ivImage.getMeasuredWidth();
                // For example, a measured width of 1000 pixels with a ratio of 1.5 gives a height
                // of 666 after the int cast.
                params.height = (int) (params.width / Constants.NEWS_IMAGE_RATIO);
                ivImage.setLayoutParams(params);
                ivImage.setLayoutParams(params);
            }
        });
    }

    private void setCorrectNews() {
        if (newsId == 0) {
            // Both branches take element 0 of the list built from the query result, so the query
            // must yield at least one news row.
            setContent(News.getList(DbHelper.getFirst("news")).get(0));
        } else {
            setContent(News.getList(DbHelper.getById("news", newsId)).get(0));
        }
    }

    private void setContent(News news) {
        tvTitle.setText(news.title);
        tvDescription.setText(news.description);
        tvContent.setText(news.content);
        ImageLoader.imageLoader.displayImage(CommonHelper.getNewsPictureUrl(news.picture), ivImage);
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
}
