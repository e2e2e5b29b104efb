/*
 * Lists scheduled workshops under a title read from XML. setContent rebuilds the list by creating
 * one WorkshopOnStartWidget per workshop, in the order given, inside the content container. The
 * host Context must be a MainActivity, since the constructor casts it and each row is created with
 * it.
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

import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.activity.MainActivity;
import com.brilavio.captaintortue.model.objects.workshops.Workshop;

import java.util.ArrayList;

public class PlaningWidget extends RelativeLayout {

    // ------------------------------------//
    // ------------ VARIABLES -------------//
    // ------------------------------------//

    // Activity
    private final MainActivity context;

    // UI
    private TextView title;
    private LinearLayout content;

    public PlaningWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {

        }

        this.context = (MainActivity) context;

        // Init view
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.wid_planing, this, true);

        // Init UI
        title = (TextView) view.findViewById(R.id.tv_planinig_title);
        content = (LinearLayout) view.findViewById(R.id.ll_planinig_content);

        // Read configuration from xml
        final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.PlaningWidget, 0, 0);
        try {
            title.setText(styledAttributes.getString(0));
        } finally {
            styledAttributes.recycle();
        }
    }

    public void setContent(ArrayList<Workshop> items) {
        // Clearing first makes each call replace the list instead of appending to it; an empty
        // list leaves the container blank.
        content.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            // Rows are created in code with no AttributeSet.
            WorkshopOnStartWidget wid = new WorkshopOnStartWidget(context, null);
            String date = items.get(i).getStartsAt();
            // This local title hides the title TextView field, so the header is not touched here.
            // Example: name Knitting gives "- Knitting", and start 10:00 with end 12:00 gives
            // "10:00 - 12:00".
            String title = String.format("- %s", items.get(i).getName());
            String time = String.format("%s - %s", items.get(i).getStartsAtTime(), items.get(i).getEndsAtTime());
            // The argument order is time, then title, then date.
            wid.setContent(time, title, date);
            content.addView(wid);
        }
    }
}
