/*
 * Inflates a layout holding a label and two content TextViews into this LinearLayout and lets
 * callers fill all three at once through setContent. The views are looked up once in the
 * constructor and kept in final fields.
 */
package com.brilavio.captaintortue.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilavio.captaintortue.R;

public class WorkshopOnStartWidget extends LinearLayout {

    private final TextView tvContent2;
    private final TextView tvContent;
    private final TextView tvLabel;

    public WorkshopOnStartWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this lets the plain findViewById calls below find the inflated children.
        inflater.inflate(R.layout.wid_workshop_on_start, this, true);

        tvContent2 = (TextView) findViewById(R.id.tv_workshop_start_content2);
        tvContent = (TextView) findViewById(R.id.tv_workshop_start_content);
        tvLabel = (TextView) findViewById(R.id.tv_workshop_start_label);
    }

    /**
     * Arguments map by position: first to tvContent2, second to tvContent, third to tvLabel, so
     * content2 comes before content.
     */
    public void setContent(String content2, String content, String label){
        tvLabel.setText(label);
        tvContent.setText(content);
        tvContent2.setText(content2);
    }
}
