/*
 * Binds sale rows, each read together with its workshop, into a date line and an amount line.
 */
package com.brilavio.captaintortue.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.activity.MainActivity;
import com.brilavio.captaintortue.helpers.CommonHelper;
import com.brilavio.captaintortue.model.objects.phoning.Sale;

/*
 * A hostess's sales of the last 12 months: workshop date and amount
 * (rows of DbHelper.getSalesForHostes).
 */
public class SalesAdapter extends CursorAdapter {

    private final LayoutInflater inflater;

    public SalesAdapter(MainActivity activity, Cursor c, int flags) {
        super(activity, c, flags);
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.li_sale, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Reads the sale with its workshop fields, so the cursor must carry the workshop columns.
        Sale sale = Sale.getWithWorkshop(cursor);

        TextView tvDate = (TextView) view.findViewById(R.id.tv_sale_date);
        tvDate.setText(sale.getWorkshopDateValue());

        TextView tvAmount = (TextView) view.findViewById(R.id.tv_sale_amount);
        // %d requires salesTotalBrut to be an integral type. The sign follows the saved region:
        // 120 gives "120 £" for a GB or UK region and "120 €" otherwise.
        tvAmount.setText(String.format("%d %s", sale.salesTotalBrut, CommonHelper.isPoundCurrency() ? "£" : "€"));
    }
}
