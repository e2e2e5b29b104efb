/*
 * Shows a titled image card. The title comes from an XML attribute at construction, and setImage
 * loads the picture asynchronously into the image view through the shared image-loader singleton,
 * which must already be initialised. The host Context must be a MainActivity because of the cast
 * in the constructor.
 */
package com.brilavio.captaintortue.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.activity.MainActivity;
import com.brilavio.captaintortue.server.ImageLoader;

public class LookBookWidget extends RelativeLayout {

    // ------------------------------------//
    // ------------ VARIABLES -------------//
    // ------------------------------------//

    // Activity
    private final MainActivity context;

    // UI
    private TextView title;
    private ImageView image;

    public LookBookWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {

        }

        this.context = (MainActivity) context;

        // Init view
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.wid_lookbook, this, true);

        // Init UI
        title = (TextView) view.findViewById(R.id.tv_lookbook_title);
        image = (ImageView) view.findViewById(R.id.iv_lookbook_image);

        // Read configuration from xml
        final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.LookBookWidget, 0, 0);
        try {
            // Index 0 of the LookBookWidget styleable supplies the title; recycle runs in finally.
            title.setText(styledAttributes.getString(0));
        } finally {
            styledAttributes.recycle();
        }
    }

    public void setImage(String url) {
        // Passes no DisplayImageOptions, so the loader's configured defaults apply rather than the
        // options built in ImageLoader.init.
        ImageLoader.imageLoader.displayImage(url, image);
    }
}
