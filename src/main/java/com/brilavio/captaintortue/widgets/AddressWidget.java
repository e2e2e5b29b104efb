/*
 * Shows a customer's postal address as up to three lines and opens navigation to that customer
 * when the navigate icon is tapped. setContent both renders the text and stores the address string
 * that the click handler later passes to DeviceHelper, so a tap before setContent passes null.
 */
package com.brilavio.captaintortue.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.activity.MainActivity;
import com.brilavio.captaintortue.helpers.DeviceHelper;
import com.brilavio.captaintortue.model.objects.contacts.Customer;

public class AddressWidget extends LinearLayout {

    // ------------------------------------//
    // ------------ VARIABLES -------------//
    // ------------------------------------//

    private final Context context;

    // UI
    private final TextView tvContent;
    private final ImageView ivNavigate;

    // Other
    private String fullAddress;

    public AddressWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        // Init view
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.wid_address, this, true);

        // Init UI
        tvContent = (TextView) findViewById(R.id.tv_address_full);
        ivNavigate = (ImageView) findViewById(R.id.iv_navigate);

        // Init logic
        configureNavigation();
    }

    // ------------------------------------//
    // ---------- PUBLIC LOGIC ------------//
    // ------------------------------------//

    public void setContent(Customer customer) {
        // Lines are added in the order street, postal code with town, then country, and each one
        // except the country ends with a newline. Example: street "1 Main St", postalCode "75001",
        // town "Paris", country "France" gives "1 Main St\n75001 Paris\nFrance".
        String content = new String();

        // Street
        String tempStreet = customer.street;
        if (!TextUtils.isEmpty(tempStreet)) {
            content = String.format("%s%s", tempStreet, "\n");
        }

        // City
        String tempCity = String.format("%s %s", customer.postalCode, customer.town).trim();
        // trim() removes the joining space, so the line is skipped when both parts are empty; a
        // null part is written by String.format as the text null, so that line is not skipped.
        if (!TextUtils.isEmpty(tempCity)) {
            content = String.format("%s%s%s", content, tempCity, "\n");
        }

        // Country
        String tempCountry = customer.country;
        if (!TextUtils.isEmpty(tempCountry)) {
            content = String.format("%s%s", content, tempCountry);
        }

        // The navigation target can differ from the shown text, since it comes from getFullAddress
        // rather than from these lines.
        tvContent.setText(content);

        // Set navigation address
        fullAddress = customer.getFullAddress();
    }

    // ------------------------------------//
    // ----------- PRIVATE LOGIC ----------//
    // ------------------------------------//

    private void configureNavigation() {
        ivNavigate.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The cast requires the widget's Context to be a MainActivity; any other host
                // throws ClassCastException on tap.
                DeviceHelper.openNavigation((MainActivity) context, fullAddress);
            }
        });
    }
}
