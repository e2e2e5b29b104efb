/*
 * Displays one contact detail as a label and value pair inflated from wid_contact_details_item;
 * setContent replaces both texts and can be called again to rebind the row.
 */
package com.brilavio.captaintortue.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilavio.captaintortue.R;

public class ContactDetailsItemWidget extends LinearLayout {

    // ------------------------------------//
    // ------------ VARIABLES -------------//
    // ------------------------------------//

    private final Context context;

    // UI
    private final TextView tvContent;
    private final TextView tvLabel;

    public ContactDetailsItemWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        // Init view
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true adds the inflated views as children of this LinearLayout, which is why
        // findViewById below is called on the widget itself.
        inflater.inflate(R.layout.wid_contact_details_item, this, true);

        // Init UI
        tvContent = (TextView) findViewById(R.id.tv_details_content);
        tvLabel = (TextView) findViewById(R.id.tv_details_label);
    }

    // ------------------------------------//
    // ---------- PUBLIC LOGIC ------------//
    // ------------------------------------//

    public void setContent(String content, String label) {
        // Note the parameter order: content comes first, then label.
        tvLabel.setText(label);
        tvContent.setText(content);
    }
}
