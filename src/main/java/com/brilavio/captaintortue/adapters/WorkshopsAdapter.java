/*
 * Lists workshops from a cursor joined with contact data, showing the name, start date and a
 * start-to-end time range. bindView and getWorkshopForPosition both read rows through
 * Workshop.getWithContact, so the cursor given to the adapter must carry the contact columns.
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
import com.brilavio.captaintortue.model.objects.workshops.Workshop;

public class WorkshopsAdapter extends CursorAdapter {

    private LayoutInflater inflater;

    public WorkshopsAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.li_workshop, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Workshop workshop = Workshop.getWithContact(cursor);

        TextView tvName = (TextView) view.findViewById(R.id.tv_workshop_name);
        TextView tvDate = (TextView) view.findViewById(R.id.tv_workshop_date);
        TextView tvTime = (TextView) view.findViewById(R.id.tv_workshop_time);

        tvName.setText(workshop.getName());
        tvDate.setText(workshop.getStartsAt());
        // The two times are joined with " - ", so a workshop from a to b reads "a - b".
        tvTime.setText(String.format("%s - %s", workshop.getStartsAtTime(), workshop.getEndsAtTime()));
    }

    /**
     * Moves the shared cursor to the row and leaves it there, and the position must be in range.
     */
    public Workshop getWorkshopForPosition(int position) {
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        return Workshop.getWithContact(cursor);
    }
}
