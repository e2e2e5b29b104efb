/*
 * Shows the agenda screen: a month calendar, a one-day pager and a list of workshops read from the
 * database, filtered by two button groups for event type and view mode. The three state fields
 * selectedType, selectedView and selectedDate outlive view recreation and feed every query. Each
 * change goes through setSelectedType, setSelectedView or setDate, which then reload the list
 * through the adapter's query provider. onCreateView wires the parts in a fixed order, because
 * later steps read views and the calendar fragment set up by earlier ones. Dates with workshops
 * are marked on the calendar, and an add button opens a dialog to pick the kind of new event.
 */
package com.brilavio.captaintortue.fragments.planing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.activity.MainActivity;
import com.brilavio.captaintortue.adapters.WorkshopsAdapter;
import com.brilavio.captaintortue.calendar.CtgCaldroidFragment;
import com.brilavio.captaintortue.fragments.common.BaseAnalyticsFragment;
import com.brilavio.captaintortue.helpers.DatesHelper;
import com.brilavio.captaintortue.helpers.DbHelper;
import com.brilavio.captaintortue.helpers.DeviceHelper;
import com.brilavio.captaintortue.model.objects.workshops.Workshop;
import com.roomorama.caldroid.CaldroidListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class PlanningFragment extends BaseAnalyticsFragment {

    private static String TAG = PlanningFragment.class.getSimpleName();
    private MainActivity activity;
    /**
     * The same three values, 1 to 3, serve both as view modes for selectedView and as event-type
     * codes for selectedType, where 1, 2 and 3 stand for the ctg, perso and all buttons.
     */
    public final static int VIEW_LIST = 1;
    public final static int VIEW_DAY = 2;
    public final static int VIEW_MONTH = 3;
    /**
     * Holds 0 until the first onCreateView, which sets it to 3 (the all button); it keeps its
     * value when the view is rebuilt because it lives in the fragment instance.
     */
    private int selectedType;

    private Button btnCtgType;
    private Button btnPersoType;
    private Button btnAllType;

    private int selectedView;
    private Button btnList;
    private Button btnDay;
    private Button btnMonth;
    private CtgCaldroidFragment caldroidFragment;
    private ListView lvWorkshops;
    private WorkshopsAdapter adapter;
    private Button btnAddEvent;
    private Dialog dlgTypeOfNewEvent;

    /**
     * Null until configureCalendarView runs; after that it is set only through setDate and is read
     * by the day buttons and by every workshop query.
     */
    private Date selectedDate = null;
    private Button btnDayBack;
    private Button btnDayForward;
    private TextView tvDayDescription;
    private LinearLayout llCalendarContainer;
    private LinearLayout llDayContainer;

    @Override
    public String getScreenName() {
        return "Agenda";
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_planning, container,
                false);
        activity = (MainActivity) getActivity();

        // Java int fields start at 0, so these checks apply defaults only on the first build and
        // keep the user's choices when the view is recreated from the back stack.
        if(selectedType == 0) selectedType = PlanningFragment.VIEW_MONTH;
        if(selectedView == 0) selectedView = PlanningFragment.VIEW_MONTH;

        configureBackButton(view);
        // Must run before configureViewRadioButtons, since setSelectedView changes the visibility
        // of these two containers.
        configureCalendarContainers(view);
        // The adapter does not exist yet, so the list refresh inside setSelectedType is skipped;
        // the calendar marking is also skipped while caldroidFragment is still null.
        configureTypeRadioButtons(view);
        configureViewRadioButtons(view);
        // Sets selectedDate through setDate before configureEvents builds the first query, so that
        // query does not get a null date from this path.
        configureCalendarView(view);
        configureDay(view);
        configureEvents(view);
        // Called again here because on first build the earlier call from setSelectedType ran
        // before the calendar fragment existed.
        configureDatesWithWorkshops();
        configureAddNew(view);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the adapter's cursor so the list no longer holds database results once its view is
        // gone.
        adapter.changeCursor(null);
    }

    private void configureBackButton(View view) {
        Button btnBack = (Button) view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
                DeviceHelper.closeKeyboard(activity);
            }
        });
    }

    private void configureTypeRadioButtons(View view) {
        btnCtgType = (Button) view.findViewById(R.id.btn_planning_ctg);
        btnPersoType = (Button) view.findViewById(R.id.btn_planning_perso);
        btnAllType = (Button) view.findViewById(R.id.btn_planning_all);

        setSelectedType();

        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.btn_planning_ctg:
                    // Type buttons reuse the view-mode constants as codes: ctg maps to 1, perso to
                    // 2, all to 3, and these values go to the database queries as the type filter.
                    selectedType = VIEW_LIST;
                    break;
                case R.id.btn_planning_perso:
                    selectedType = VIEW_DAY;
                    break;
                case R.id.btn_planning_all:
                    selectedType = VIEW_MONTH;
                    break;

                default:
                    break;
                }
                // Runs after each click, even for an unmatched id, so button states, list and
                // calendar marks are rebuilt from the current selectedType.
                setSelectedType();
            }
        };

        btnCtgType.setOnClickListener(onClickListener);
        btnPersoType.setOnClickListener(onClickListener);
        btnAllType.setOnClickListener(onClickListener);
    }

    private void configureCalendarContainers(View view) {
        llCalendarContainer = (LinearLayout) view.findViewById(R.id.ll_calendar);
        llDayContainer= (LinearLayout) view.findViewById(R.id.ll_day);
    }

    /**
     * Exactly one of the three type buttons is marked selected; an unknown value leaves their
     * states unchanged but still requeries.
     */
    private void setSelectedType() {
        switch (selectedType) {
        case VIEW_LIST:
            btnCtgType.setSelected(true);
            btnPersoType.setSelected(false);
            btnAllType.setSelected(false);
            break;
        case VIEW_DAY:
            btnCtgType.setSelected(false);
            btnPersoType.setSelected(true);
            btnAllType.setSelected(false);
            break;
        case VIEW_MONTH:
            btnCtgType.setSelected(false);
            btnPersoType.setSelected(false);
            btnAllType.setSelected(true);
            break;

        default:
            break;
        }
        updateAdapter();
        // Calendar marks are redone because the set of dates with workshops depends on the type
        // filter.
        configureDatesWithWorkshops();
    }

    private void configureViewRadioButtons(View view) {
        btnList = (Button) view.findViewById(R.id.btn_planning_list);
        btnDay = (Button) view.findViewById(R.id.btn_planning_day);
        btnMonth = (Button) view.findViewById(R.id.btn_planning_month);

        setSelectedView();

        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.btn_planning_list:
                    selectedView = VIEW_LIST;
                    break;
                case R.id.btn_planning_day:
                    selectedView = VIEW_DAY;
                    break;
                case R.id.btn_planning_month:
                    selectedView = VIEW_MONTH;
                    break;

                default:
                    break;
                }
                setSelectedView();
            }
        };

        btnList.setOnClickListener(onClickListener);
        btnDay.setOnClickListener(onClickListener);
        btnMonth.setOnClickListener(onClickListener);
    }

    /**
     * List mode hides both the calendar and the day pager so only the list shows; day shows the
     * pager, month shows the calendar. The list query also depends on selectedView, so it is
     * refreshed each time.
     */
    private void setSelectedView() {
        switch (selectedView) {
        case VIEW_LIST:
            btnList.setSelected(true);
            btnDay.setSelected(false);
            btnMonth.setSelected(false);

            llCalendarContainer.setVisibility(View.GONE);
            llDayContainer.setVisibility(View.GONE);
            break;
        case VIEW_DAY:
            btnList.setSelected(false);
            btnDay.setSelected(true);
            btnMonth.setSelected(false);

            llCalendarContainer.setVisibility(View.GONE);
            llDayContainer.setVisibility(View.VISIBLE);
            break;
        case VIEW_MONTH:
            btnList.setSelected(false);
            btnDay.setSelected(false);
            btnMonth.setSelected(true);

            llCalendarContainer.setVisibility(View.VISIBLE);
            llDayContainer.setVisibility(View.GONE);
            break;

        default:
            break;
        }
        updateAdapter();
    }

    private void configureCalendarView(View view) {
        tvDayDescription = (TextView) view.findViewById(R.id.tv_day_description);
        caldroidFragment = new CtgCaldroidFragment();
        Bundle args = new Bundle();

        // Get today's date
        Calendar cal = Calendar.getInstance();

        // Calendar.MONTH counts from 0 while Caldroid takes months from 1, so March gives 2 + 1 =
        // 3.
        args.putInt("month", cal.get(Calendar.MONTH) + 1);
        args.putInt("year", cal.get(Calendar.YEAR));
        // Fixes the grid at six week rows so its height does not change between months.
        args.putBoolean("sixWeeksInCalendar", true);

        caldroidFragment.setArguments(args);
        caldroidFragment.setCaldroidListener(configureCaldroidListener());

        // Keeps a date picked before the view was recreated; otherwise starts on today.
        if (selectedDate == null) {
            setDate(cal.getTime());
        } else {
            setDate(selectedDate);
        }

        FragmentManager fragManager = activity.getSupportFragmentManager();
        FragmentTransaction t = fragManager.beginTransaction();
        // Places the calendar inside ll_calendar through the activity's fragment manager; the
        // commit is not applied at once.
        t.replace(R.id.ll_calendar, caldroidFragment);
        t.commit();
    }

    private CaldroidListener configureCaldroidListener() {
        return new CaldroidListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onSelectDate(Date date, View view) {
                setDate(date);
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onCaldroidViewCreated() {
                // Runs only once Caldroid has built its views, because the arrow buttons and month
                // title do not exist before then.
                Button leftButton = caldroidFragment.getLeftArrowButton();
                leftButton.setBackground(activity.getResources().getDrawable(R.drawable.btn_back_date));
                leftButton.setText(R.string.planning_previous_month);
                leftButton.setTextSize(14);

                Button rightButton = caldroidFragment.getRightArrowButton();
                rightButton.setBackground(activity.getResources().getDrawable(R.drawable.btn_forward_date));
                rightButton.setText(R.string.planning_next_month);
                rightButton.setTextSize(14);

                caldroidFragment.getMonthTitleTextView().setTextColor(activity.getResources().getColor(R.color.grey_dark));
            }
        };
    }

    private void configureDatesWithWorkshops() {
        // Mark the dates that have workshops in the calendar
        if(this.caldroidFragment != null) {
            // Queries dates for the current type filter and maps each to 0 in Caldroid's
            // text-color map; repeated dates collapse into one key.
            ArrayList<Date> dates = Workshop.getDates(DbHelper.getWorkshopDatesForPlaning(selectedType));
            HashMap<Date, Integer> mapForDots = new HashMap<Date, Integer>();
            for (int i = 0; i < dates.size(); i++) {
                mapForDots.put(dates.get(i), 0);
            }
            // Clears old marks first so dates from a previously chosen type do not stay
            // highlighted.
            this.caldroidFragment.clearTextColorForDateTimeMap();
            this.caldroidFragment.setTextColorForDates(mapForDots);
            this.caldroidFragment.refreshView();
        }
    }

    private void configureDay(View view) {
        btnDayBack = (Button) view.findViewById(R.id.btn_day_back);
        btnDayForward = (Button) view.findViewById(R.id.btn_day_forward);

        OnClickListener onClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Steps from selectedDate, which configureCalendarView has already set;
                // Calendar.add rolls over month and year, so going back from January 1 gives
                // December 31 of the previous year.
                Calendar c = Calendar.getInstance();
                c.setTime(selectedDate);

                switch (v.getId()) {
                case R.id.btn_day_back:
                    c.add(Calendar.DATE, -1);
                    setDate(c.getTime());
                    break;
                case R.id.btn_day_forward:
                    c.add(Calendar.DATE, 1);
                    setDate(c.getTime());
                    break;
                default:
                    break;
                }
            }
        };

        btnDayBack.setOnClickListener(onClickListener);
        btnDayForward.setOnClickListener(onClickListener);
    }

    @SuppressWarnings("deprecation")
    private void setDate(Date date) {
        // Passing the same date as start and end selects a single day on the calendar.
        caldroidFragment.setSelectedDates(date, date);

        // Stored before the list refresh so the query run by updateAdapter uses the new date.
        selectedDate = date;
        caldroidFragment.refreshView();

        // Label for the day pager, showing weekday, month, day of month and year.
        tvDayDescription.setText(DatesHelper.getFormattedDate(date, "EEE MMM dd yyyy"));
        updateAdapter();
    }

    private void configureEvents(View view) {
        lvWorkshops = (ListView) view.findViewById(R.id.lv_workshops);

        // First cursor for the list; later cursors come from the query provider below with the
        // same three arguments.
        Cursor cursor = DbHelper.getWorkshopsForPlaning(selectedDate, selectedType, selectedView);
        adapter = new WorkshopsAdapter(activity, cursor, 0);
        lvWorkshops.setAdapter(adapter);

        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // Ignores the constraint text and re-reads the current date, type and view fields,
                // so any filter call reloads the list for the present state.
                return DbHelper.getWorkshopsForPlaning(selectedDate, selectedType, selectedView);
            }
        });

        lvWorkshops.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the details screen by the id of the tapped row's workshop; resetting the
                // selection and notifying redraws the list without a highlighted row.
                Workshop workshop = adapter.getWorkshopForPosition(position);
                activity.openWorkshopDetails(workshop.id);
                lvWorkshops.setSelection(-1);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void updateAdapter() {
        // Null before configureEvents has run, which is the case during the first calls from
        // onCreateView.
        if(adapter != null) {
            // "a" only triggers filtering; the provider does not read it. Filtering runs the query
            // off the UI thread and swaps in the new cursor when it finishes.
            adapter.getFilter().filter("a");
            adapter.notifyDataSetChanged();
        }
    }

    private void configureAddNew(final View view) {
        btnAddEvent = (Button) view.findViewById(R.id.btn_add_event);

        btnAddEvent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTypeOfNewEvent();
            }
        });
    }

    /**
     * Builds a list dialog of event type names; the row position decides the type, so the order
     * returned by getTypesOfEvents must match the switch: 0 is TYPE_CTG, 1 TYPE_OTHER, 2
     * TYPE_PERSO.
     */
    private void selectTypeOfNewEvent() {
        final String[] names = Workshop.getTypesOfEvents();
        final String title = getString(R.string.choose_type);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        View convertView = activity.getLayoutInflater().inflate(
                R.layout.dlg_list, null);
        alertDialog.setView(convertView);
        alertDialog.setTitle(title);
        ListView lv = (ListView) convertView.findViewById(R.id.lv_dlg);
        // This local adapter shadows the workshop adapter field inside this method.
        android.widget.ArrayAdapter<String> adapter = new android.widget.ArrayAdapter<String>(
                activity, android.R.layout.simple_list_item_1, names);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                switch (position) {
                case 0:
                    openNewEvent(Workshop.TYPE_CTG);
                    break;
                case 1:
                    openNewEvent(Workshop.TYPE_OTHER);
                    break;
                case 2:
                    openNewEvent(Workshop.TYPE_PERSO);
                    break;
                // Any other row only closes the dialog.
                default:
                    break;
                }
                closeDialog();
            }
        });

        alertDialog.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        closeDialog();
                    }
                });

        // Kept in a field so closeDialog can close it from both the list click and the cancel
        // button.
        dlgTypeOfNewEvent = alertDialog.show();
    }

    private void closeDialog() {
        // Guards against a dialog that was never shown or is already closed.
        if (dlgTypeOfNewEvent != null && dlgTypeOfNewEvent.isShowing()) {
            dlgTypeOfNewEvent.cancel();
            dlgTypeOfNewEvent.dismiss();
        }
    }

    private void openNewEvent(int type) {
        // Passes 0 where the details screen passes a workshop id, with the same trailing 0.
        activity.openEventEdit(0, type, 0);
    }
}
