/*
 * Lists Lookbook entries as rows of one fixed height, each with its localized title and a picture
 * loaded by ImageLoader. The caller gives the row height once, in pixels, and every row gets it
 * whatever the picture's size.
 */
package com.brilavio.captaintortue.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.model.objects.common.Lookbook;
import com.brilavio.captaintortue.server.ImageLoader;

import java.util.List;

public class LookbooksAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Lookbook> lookbooks;
    private int lookbookHeight;

    public LookbooksAdapter(Context context, List<Lookbook> lookbooks, int lookbookHeight) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.lookbooks = lookbooks;
        this.lookbookHeight = lookbookHeight;
    }

    @Override
    public int getCount() {
        return lookbooks.size();
    }

    @Override
    public Object getItem(int position) {
        return lookbooks.get(position);
    }

    /**
     * Typed counterpart of getItem, so callers need no cast.
     */
    public Lookbook getItemByPosition(int position) {
        return lookbooks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The lookbook's id is the row id that click listeners receive.
        return lookbooks.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.li_lookbook, parent, false);
        }

        // Applied on every bind, so recycled and new rows both get the same height.
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, lookbookHeight));

        Lookbook lookbook = lookbooks.get(position);

        ImageView ivImage = (ImageView) view.findViewById(R.id.iv_lookbook_image);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_lookbook_title);

        tvTitle.setText(lookbook.getLocalizedTitle());
        // The picture field is passed to the loader as the full url, with no folder prefix added.
        ImageLoader.displayImage(lookbook.picture, ivImage, null);

        return view;
    }
}
