/*
 * Shows a single text describing new items, inflated from wid_new_items; setNewItems replaces that
 * text on each call. Unlike the sibling widgets, it reads no XML attributes and accepts any
 * Context.
 */
package com.brilavio.captaintortue.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilavio.captaintortue.R;

public class NewItemsWidget extends RelativeLayout {

    // ------------------------------------//
    // ------------ VARIABLES -------------//
    // ------------------------------------//

    private TextView tvNewItems;

    public NewItemsWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Init view
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.wid_new_items, this, true);

        // Init UI
        tvNewItems = (TextView) view.findViewById(R.id.tv_new_items);
    }

    public void setNewItems(String details) {
        // The string is shown exactly as given, with no formatting or trimming.
        tvNewItems.setText(details);
    }
}
