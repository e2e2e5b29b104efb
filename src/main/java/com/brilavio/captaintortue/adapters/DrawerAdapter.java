/*
 * Supplies the navigation drawer's rows from a list of DrawerItem objects, showing each item's
 * title under a single sticky header. The list is stored as given, not copied, and every count,
 * item and id is read from it on demand.
 */
package com.brilavio.captaintortue.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.activity.MainActivity;
import com.brilavio.captaintortue.model.other.DrawerItem;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class DrawerAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private final ArrayList<DrawerItem> items;
    private final LayoutInflater inflater;

    public DrawerAdapter(ArrayList<DrawerItem> items, MainActivity activity) {
        this.items = items;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DrawerItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Click listeners receive the item's own id, not its position.
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused when the list supplies one, and only the title is rebound.
        if (view == null) {
            view = inflater.inflate(R.layout.li_drawer, parent, false);
        }
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_drawer_title);
        tvTitle.setText(getItem(position).getTitle());
        return view;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // The header layout has no bound data, so a recycled header is returned unchanged.
        if (view == null) {
            view = inflater.inflate(R.layout.li_drawer_header, parent, false);
        }
        return view;
    }

    @Override
    public long getHeaderId(int position) {
        // One header for all the rows
        return 0;
    }
}
