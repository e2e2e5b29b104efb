/*
 * ListView that, when expanded, measures every row and writes the resulting height into its own
 * layout params. This lets a ScrollView parent give it its full content height.
 */
package com.brilavio.captaintortue.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

/*
 * A ListView that, once expanded, measures all its rows so it can sit at full height
 * inside a ScrollView.
 */
public class ExpandableHeightListView extends ListView {

    private boolean expanded = false;

    public ExpandableHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The flag takes effect at the next measure pass and does not request a layout by itself.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            // The size is shifted right by two because a measure spec keeps its mode in the top
            // two bits. The result is the largest size that fits, so AT_MOST with it lets every
            // row be measured.
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);

            ViewGroup.LayoutParams params = getLayoutParams();
            // getLayoutParams must be non-null here, which requires the view to have been added to
            // a parent.
            params.height = getMeasuredHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
