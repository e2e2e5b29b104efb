/*
 * Shows shipped orders from the local database in a searchable list that can be refreshed by a
 * swipe, and opens an order's web page on tap. onCreateView binds the views first, because the
 * swipe, search and list setup all use those fields. It then builds the adapter with a filter
 * provider that queries the database again. Typing in the search box and finishing a refresh both
 * call updateAdapter, which reruns the filter with the current search text. The cursor is detached
 * from the adapter when the view is destroyed.
 */
package com.brilavio.captaintortue.fragments.phoning;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;

import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.activity.MainActivity;
import com.brilavio.captaintortue.adapters.OrdersAdapter;
import com.brilavio.captaintortue.fragments.common.BaseAnalyticsFragment;
import com.brilavio.captaintortue.helpers.DbHelper;
import com.brilavio.captaintortue.helpers.DeviceHelper;
import com.brilavio.captaintortue.helpers.UpdateHelper;
import com.brilavio.captaintortue.interfaces.IUpdated;
import com.brilavio.captaintortue.model.objects.phoning.Order;

public class OrdersFragment extends BaseAnalyticsFragment {
    private static String TAG = "PhoningFragment";
    private MainActivity activity;
    /**
     * Null until configureOrders runs. updateAdapter checks for null because the text watcher is
     * registered before the adapter exists.
     */
    private OrdersAdapter adapter;
    private SwipeRefreshLayout srlOrders;
    private ListView lvOrders;
    private EditText etFilter;

    @Override
    public String getScreenName() {
        return "Commandes expédiées";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_orders, container, false);
        configureBackButton(view);
        // Must run before the three configure calls below, which use the fields it sets.
        configureAllControls(view);
        configureSwipeRefreshLayout();
        configureSearch();
        configureOrders();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the cursor held by the adapter. adapter is set here because configureOrders always
        // runs in onCreateView.
        adapter.changeCursor(null);
    }

    private void configureBackButton(View view) {
        Button btnBack = (Button) view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
                // The search field may have opened the keyboard, so it is closed when leaving the
                // screen.
                DeviceHelper.closeKeyboard(activity);
            }
        });
    }

    private void configureSwipeRefreshLayout() {
        srlOrders.setColorSchemeResources(R.color.pink_dark, R.color.pink, R.color.pink_light);
        srlOrders.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Shows the spinner until the update callback turns it off.
                srlOrders.setRefreshing(true);
                UpdateHelper.updateOrders(activity, true, new IUpdated() {
                    @Override
                    public void onFinishUpdate() {
                        // Reapplies the current search text, so the refreshed rows stay filtered.
                        updateAdapter();
                        srlOrders.setRefreshing(false);
                    }
                });
            }
        });
    }

    private void configureAllControls(View view) {
        srlOrders = (SwipeRefreshLayout) view.findViewById(R.id.srl_orders);
        lvOrders = (ListView) view.findViewById(R.id.lv_orders);
        etFilter = (EditText) view.findViewById(R.id.et_orders_filter);
    }

    private void configureSearch() {
        TextWatcher searchTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so each keystroke queries the database again with the
                // full text.
                updateAdapter();
            }
        };
        etFilter.removeTextChangedListener(searchTextWatcher);
        etFilter.addTextChangedListener(searchTextWatcher);
    }

    private void configureOrders() {
        // The first query uses an empty constraint, the same text the filter receives when the
        // search box is cleared.
        Cursor cursor = DbHelper.getOrders("");
        adapter = new OrdersAdapter(activity, cursor, 0);
        lvOrders.setAdapter(adapter);
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                return DbHelper.getOrders(constraint);
            }
        });

        lvOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Order order = adapter.getOrderForPosition(position);
                String url = order.getCleanUrl();
                // TextUtils.isEmpty is true for null as well as for an empty string, so a tap on
                // an order without a usable link does nothing.
                if (!TextUtils.isEmpty(url)) {
                    activity.openWeb(url);
                }
            }
        });
    }

    private void updateAdapter() {
        if (adapter != null) {
            // The Filter takes the Editable from the search box as its constraint text.
            adapter.getFilter().filter(etFilter.getText());
            adapter.notifyDataSetChanged();
        }
    }
}
