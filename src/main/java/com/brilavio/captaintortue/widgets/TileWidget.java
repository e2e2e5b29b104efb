/*
 * Inflates a tile of icon, title and a NewItemsWidget badge into this RelativeLayout. The
 * constructor fills the title and icon once from the TileWidget XML attributes. After that only
 * the badge changes, through setNewItems.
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

public class TileWidget extends RelativeLayout {

    /**
     * Only the badge is kept as a field, because it is the one view updated after construction;
     * icon and title are set once.
     */
    private NewItemsWidget newItems;

    public TileWidget(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.wid_tile, this, true);

        ImageView iv_tile_icon = (ImageView) view.findViewById(R.id.iv_tile_icon);
        TextView tv_tile_title =(TextView) view.findViewById(R.id.tv_tile_title);
        newItems = (NewItemsWidget) view.findViewById(R.id.niw_new_items);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.TileWidget, 0, 0);

        // styleable index 0 holds the title, index 1 the icon
        try {
            tv_tile_title.setText(typedArray.getString(0));
            iv_tile_icon.setImageDrawable(typedArray.getDrawable(1));
        } finally {
            // Recycling in finally returns the TypedArray even if reading an attribute throws.
            typedArray.recycle();
        }
    }

    public void setNewItems(int newItems){
        // Zero makes the badge GONE so it takes no space; any other count, e.g. 3, shows it with
        // text "3", negatives included.
        this.newItems.setVisibility((newItems == 0? GONE:VISIBLE));
        this.newItems.setNewItems(Integer.toString(newItems));
    }
}
