/*
 * Shows year and day completion percentages as two pie charts with their numbers, or a first-open
 * message when nothing is stored yet. The constructor inflates the layout and sets the title from
 * XML. setContent redraws both charts on each call, and setDataStored chooses which of the two
 * areas is visible. The host Context must be a MainActivity, since the constructor casts it.
 */
package com.brilavio.captaintortue.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieSlice;
import com.brilavio.captaintortue.MainApplication;
import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.activity.MainActivity;

public class ChallengesWidget extends RelativeLayout {

    // ------------------------------------//
    // ------------ VARIABLES -------------//
    // ------------------------------------//

    // Activity
    private final MainActivity context;

    // UI
    private TextView title, tvYearContent, tvDayContent, tvFirstOpen;
    private PieGraph pgYear, pgDay;
    private LinearLayout llChartsContainer;

    public ChallengesWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {

        }

        // Throws ClassCastException when the widget is inflated under any other Context.
        this.context = (MainActivity) context;

        // Init view
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.wid_challenges, this, true);

        // Init UI
        title = (TextView) view.findViewById(R.id.tv_challenges_title);
        llChartsContainer = (LinearLayout) view.findViewById(R.id.ll_challenges_charts_container);
        tvFirstOpen = (TextView) view.findViewById(R.id.tv_challenges_first_open);

        // Read configuration from xml
        final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.ChallengesWidget, 0, 0);
        try {
            // Index 0 of the ChallengesWidget styleable supplies the title; recycle sits in
            // finally so the TypedArray is released even if setText throws.
            title.setText(styledAttributes.getString(0));
        } finally {
            styledAttributes.recycle();
        }

        tvYearContent = (TextView) view.findViewById(R.id.tv_year_content);
        tvDayContent = (TextView) view.findViewById(R.id.tv_day_content);
        pgYear = (PieGraph) view.findViewById(R.id.pg_year);
        pgDay = (PieGraph) view.findViewById(R.id.pg_day);


    }

    public void setContent(int percYear, int percDay) {

        // Set percentages data
        tvYearContent.setText(String.format("%d", percYear) + "%");
        // The labels show the raw values, so 130 still reads 130% even though the chart below is
        // capped.
        tvDayContent.setText(String.format("%d", percDay) + "%");

        // Set charts data
        // Max value is 100, in case there is more than 100%
        if (percYear > 100) {
            // The cap keeps the two slices summing to 100: for percYear 130, completed becomes 100
            // and remaining 0 instead of -30.
            percYear = 100;
        }
        if (percDay > 100) {
            percDay = 100;
        }

        // Year
        pgYear.removeSlices();
        // Clearing first stops repeated setContent calls from stacking slices. The remaining slice
        // is transparent, so only the completed share shows: percYear 40 draws a pink-dark 40
        // against an invisible 60.
        PieSlice yearCompleted = new PieSlice();
        yearCompleted.setColor(MainApplication.context().getResources().getColor(R.color.pink_dark));
        yearCompleted.setValue(percYear);
        pgYear.addSlice(yearCompleted);
        PieSlice yearRemaining = new PieSlice();
        yearRemaining.setColor(MainApplication.context().getResources().getColor(R.color.transparent));
        yearRemaining.setValue(100 - percYear);
        pgYear.addSlice(yearRemaining);

        // Day
        pgDay.removeSlices();
        // The day chart uses the same two-slice layout, in blue.
        PieSlice dayCompleted = new PieSlice();
        dayCompleted.setColor(MainApplication.context().getResources().getColor(R.color.blue));
        dayCompleted.setValue(percDay);
        pgDay.addSlice(dayCompleted);
        PieSlice dayRemaining = new PieSlice();
        dayRemaining.setColor(MainApplication.context().getResources().getColor(R.color.transparent));
        dayRemaining.setValue(100 - percDay);
        pgDay.addSlice(dayRemaining);
    }

    public void setDataStored(boolean dataStored){
        // After each call exactly one of the chart container and the first-open message is
        // visible.
        if (dataStored) {

            // Show stored data
            llChartsContainer.setVisibility(View.VISIBLE);
            tvFirstOpen.setVisibility(View.GONE);

        } else {

            // Show no stored data
            llChartsContainer.setVisibility(View.GONE);
            tvFirstOpen.setVisibility(View.VISIBLE);
        }
    }
}
