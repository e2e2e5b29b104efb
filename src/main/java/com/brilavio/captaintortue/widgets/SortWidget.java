/*
 * Shows a two-icon sort control inflated into this LinearLayout: one icon for the sort criterion
 * and one for its direction. setContent stores the criterion, the order and the enabled flag.
 * setSortOrder later changes only the order and the flag, reusing the stored criterion. Both end
 * in configureImages, which picks pressed or normal drawables from the stored state.
 */
package com.brilavio.captaintortue.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.helpers.CommonHelper;

public class SortWidget extends LinearLayout {

    /**
     * Kept so configureImages can look up drawables from the resources long after construction.
     */
    private final Context context;
    private ImageView ivSortDescription;
    private ImageView ivSortOrder;
    /**
     * Null until setContent runs; configureImages switches on it, so setContent must be called
     * before any setSortOrder call or the switch throws NullPointerException.
     */
    private CommonHelper.SortType sortType;
    private CommonHelper.SortOrder sortOrder;
    private boolean isEnabled;

    public SortWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns this widget, so the lookups below search the
        // freshly added children.
        View view = inflater.inflate(R.layout.wid_sort, this, true);

        ivSortDescription = (ImageView) view.findViewById(R.id.iv_sort_description);
        ivSortOrder = (ImageView) view.findViewById(R.id.iv_sort_order);
    }


    public void setContent(CommonHelper.SortType sortType, CommonHelper.SortOrder sortOrder, boolean isEnabled){
        this.sortType = sortType;
        this.sortOrder = sortOrder;
        this.isEnabled = isEnabled;
        configureImages();
    }

    /**
     * Leaves sortType as set earlier and redraws both icons from it.
     */
    public void setSortOrder(CommonHelper.SortOrder newOrder, boolean isEnabled){
        this.sortOrder = newOrder;
        this.isEnabled = isEnabled;
        configureImages();
    }


    private void configureImages(){
        // Enabled shows pressed variants of both icons; disabled shows the normal criterion icon
        // and no direction icon.
        if (isEnabled){
            switch (sortType){
                case Alphabetic:
                    ivSortDescription.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_sort_a_pressed));
                    break;
                case Date:
                    ivSortDescription.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_sort_date_pressed));
                    break;
                case Money:
                    // The pound or euro art is chosen again on every redraw, so it follows
                    // whatever isPoundCurrency reports at that moment.
                    if (CommonHelper.isPoundCurrency()){
                        ivSortDescription.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_sort_pound_pressed));
                    } else {
                        ivSortDescription.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_sort_euro_pressed));
                    }
                    break;
            }

            // ASC maps to the btn_down_on arrow and DESC to btn_up_on; an order matching neither
            // case leaves the previous image in place.
            switch (sortOrder){
                case ASC:
                    ivSortOrder.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_down_on));
                    break;
                case DESC:
                    ivSortOrder.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_up_on));
                    break;
            }
        } else {
            switch (sortType){
                case Alphabetic:
                    ivSortDescription.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_sort_a_normal));
                    break;
                case Date:
                    ivSortDescription.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_sort_date_normal));
                    break;
                case Money:
                    if (CommonHelper.isPoundCurrency()){
                        ivSortDescription.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_sort_pound_normal));
                    } else {
                        ivSortDescription.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_sort_euro_normal));
                    }
                    break;
            }
            // Clearing the drawable hides the direction while disabled; a later setSortOrder with
            // isEnabled true draws it again.
            ivSortOrder.setImageDrawable(null);
        }
    }
}
