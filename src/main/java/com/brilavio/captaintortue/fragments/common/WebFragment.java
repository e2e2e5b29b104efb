/*
 * Loads the url passed in the fragment's arguments under Constants.BUNDLE_URL into a WebView with
 * JavaScript on, plus a back button to the previous screen. The arguments must be set before the
 * view is created, since the url is read during onCreateView.
 */
package com.brilavio.captaintortue.fragments.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.activity.MainActivity;
import com.brilavio.captaintortue.helpers.DeviceHelper;
import com.brilavio.captaintortue.misc.Constants;

public class WebFragment extends BaseAnalyticsFragment {

    private MainActivity activity;

    @Override
    public String getScreenName() {
        // A fixed screen name, whatever url is loaded.
        return "Web";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        activity = (MainActivity) getActivity();

        View view = inflater.inflate(R.layout.fragment_web, container, false);

        configureBackButton(view);
        configureWebView(view);

        return view;
    }

    private void configureBackButton(View view) {
        Button btnBack = (Button) view.findViewById(R.id.btn_back);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
                DeviceHelper.closeKeyboard(activity);
            }
        });
    }

    private void configureWebView(View view) {
        WebView wvContent = (WebView) view.findViewById(R.id.wv_content);
        wvContent.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        wvContent.setWebViewClient(new WebViewClient());

        // getArguments() must not be null here, or this line throws.
        wvContent.loadUrl(getArguments().getString(Constants.BUNDLE_URL));
    }
}
