/*
 * Shows a list of PlusItem titles with a back button, and tapping a row passes that item's url to
 * the activity's openWeb. onCreateView keeps the host MainActivity and the item list in fields.
 * The click listener indexes that same list, so each shown title and the url it opens stay paired
 * by position.
 */
package com.brilavio.captaintortue.fragments.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.activity.MainActivity;
import com.brilavio.captaintortue.helpers.DeviceHelper;
import com.brilavio.captaintortue.misc.Constants;
import com.brilavio.captaintortue.model.objects.common.PlusItem;

import java.util.ArrayList;

public class PlusFragment extends BaseAnalyticsFragment {

    private MainActivity activity;
    private ArrayList<PlusItem> items;

    @Override
    public String getScreenName() {
        return Constants.SCREEN_NAME_PLUS;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The host must be a MainActivity, or this cast throws.
        activity = (MainActivity) getActivity();

        View view = inflater.inflate(R.layout.fragment_plus, container, false);

        configureBackButton(view);
        configureList(view);

        return view;
    }

    private void configureBackButton(View view) {
        Button btnBack = (Button) view.findViewById(R.id.btn_back);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back first, then hides the keyboard if a view still holds it.
                activity.onBackPressed();
                DeviceHelper.closeKeyboard(activity);
            }
        });
    }

    private void configureList(View view) {
        ListView lvPlus = (ListView) view.findViewById(R.id.lv_plus);
        items = PlusItem.getAllItems();

        // ArrayAdapter needs plain strings, so titles are copied in item order, and row i stays
        // items[i].
        ArrayList<String> titles = new ArrayList<>();
        for (PlusItem item : items) {
            titles.add(item.title);
        }

        lvPlus.setAdapter(new ArrayAdapter<>(activity, R.layout.li_plus, R.id.tv_plus_title, titles));
        lvPlus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes the list kept in the field, which matches the
                // titles built from it.
                activity.openWeb(items.get(position).url);
            }
        });
    }
}
