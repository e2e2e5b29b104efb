/*
 * Shows order rows from a cursor: the sent date as plain text and the content, with its url,
 * rendered as HTML. bindView reads the row CursorAdapter has positioned, while getOrderForPosition
 * moves the shared cursor itself.
 */
package com.brilavio.captaintortue.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.model.objects.phoning.Order;

public class OrdersAdapter extends CursorAdapter {

    private LayoutInflater inflater;

    public OrdersAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.li_order, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Order order = Order.get(cursor);

        TextView tvDate = (TextView) view.findViewById(R.id.tv_order_date);
        TextView tvContent = (TextView) view.findViewById(R.id.tv_order_content);

        tvDate.setText(order.sentDate);
        // HTML parsing collapses line breaks, so newlines become <br/> first. For example, "a\nb"
        // still shows on two lines.
        tvContent.setText(Html.fromHtml(order.getContentWithUrl().replaceAll("\n", "<br/>")));
    }

    /**
     * The position is not checked, and the cursor is left at that row afterwards.
     */
    public Order getOrderForPosition(int position) {
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        return Order.get(cursor);
    }
}
