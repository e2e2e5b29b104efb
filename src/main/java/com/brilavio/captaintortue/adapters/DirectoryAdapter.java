/*
 * Binds contact rows from a cursor into list items and gives the sticky-header list one header per
 * uppercased first letter of the surname. Each row's name and type come from Customer.get on the
 * cursor that CursorAdapter has already positioned. getHeaderId computes a header's character, and
 * getHeaderView turns that id back into the shown letter. getHeaderId and getCustomerForPosition
 * both move the shared cursor, so code that reads it afterwards must position it again.
 */
package com.brilavio.captaintortue.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.activity.MainActivity;
import com.brilavio.captaintortue.model.objects.contacts.Customer;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/*
 * Rows of the directory: one contact per row, sorted by surname, with a sticky header
 * per first letter of the surname.
 */
public class DirectoryAdapter extends CursorAdapter implements StickyListHeadersAdapter {

    private final LayoutInflater inflater;

    public DirectoryAdapter(MainActivity activity, Cursor c, int flags) {
        super(activity, c, flags);
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.li_directory, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Customer customer = Customer.get(cursor);

        TextView tvName = (TextView) view.findViewById(R.id.tv_directory_name);
        tvName.setText(String.format("%s %s", customer.firstName, customer.secondName));

        TextView tvType = (TextView) view.findViewById(R.id.tv_directory_type);
        tvType.setText(Customer.getType(customer.status));
    }

    /**
     * Moves the shared cursor to the position and reads the contact there. The position is not
     * checked, so it must be one of the cursor's rows.
     */
    public Customer getCustomerForPosition(int position) {
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        return Customer.get(cursor);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.li_directory_header, parent, false);
        }
        TextView tvHeader = (TextView) convertView.findViewById(R.id.tv_directory_header);
        // The header id is a character code, so casting it back gives the letter, or a space for
        // rows without a usable surname.
        tvHeader.setText(String.valueOf((char) getHeaderId(position)));
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        Cursor cursor = getCursor();
        // With no cursor, or a position the cursor can't reach, the row falls under a space
        // header.
        if (cursor == null || !cursor.moveToPosition(position)) {
            return ' ';
        }
        String surname = cursor.getString(cursor.getColumnIndex(Customer.column_secondName));
        // A null or whitespace-only surname also groups under the space header.
        if (surname == null || TextUtils.isEmpty(surname.trim())) {
            return ' ';
        }
        // Example: surname " dupont" is trimmed to "dupont" and gives header id 'D', so "dupont"
        // and "Durand" share one header.
        return Character.toUpperCase(surname.trim().charAt(0));
    }
}
