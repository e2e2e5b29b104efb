/*
 * Shows one contact, read from the local database by its id, and wires the actions on it: call,
 * message, edit and, for hosts, add a workshop. onCreateView reads the id, then sets up the back
 * button, the action icons and the customer content in that order; configureCustomer shows or
 * hides btnEdit, so configureMainActions must have looked it up first. Host contacts also get a
 * sales list and two call counters, one for the current season and one for the next. Each counter
 * tap changes the Call in memory, refreshes both labels and writes both rows to the "calls" table,
 * keeping the row ids that come back.
 */
package com.brilavio.captaintortue.fragments.contacts;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.activity.MainActivity;
import com.brilavio.captaintortue.adapters.SalesAdapter;
import com.brilavio.captaintortue.helpers.CommonHelper;
import com.brilavio.captaintortue.helpers.DbHelper;
import com.brilavio.captaintortue.helpers.DeviceHelper;
import com.brilavio.captaintortue.model.objects.contacts.Customer;
import com.brilavio.captaintortue.model.objects.contacts.Email;
import com.brilavio.captaintortue.model.objects.contacts.Phone;
import com.brilavio.captaintortue.model.objects.phoning.Call;
import com.brilavio.captaintortue.model.objects.workshops.Season;
import com.brilavio.captaintortue.widgets.AddressWidget;
import com.brilavio.captaintortue.widgets.ContactDetailsItemWidget;
import com.brilavio.captaintortue.widgets.ExpandableHeightListView;

import java.util.ArrayList;

public class ContactDetailsFragmentAndCalls extends MessagesAndCallsBaseFragment {

    private static String TAG = "ContactDetailsFragment";

    private Customer customer;
    private LinearLayout llCustomerContentContainer;
    private ImageView ivCall, ivAddWorkshop, ivMessage;
    private Button btnEdit;
    /**
     * Zero means no id has been read yet. onCreateView then takes it from the "id" argument, and
     * otherwise keeps the value already held.
     */
    private int contactId;

    // Calls
    private TextView tvCallsCurrent, tvCallsNext;
    private Button btnCallCurrentMinus, btnCallCurrentPlus, btnCallNextMinus, btnCallNextPlus;
    /**
     * Set only for host contacts, by configureCalls. For other contacts they stay null and the
     * counter buttons get no listeners.
     */
    private Call callCurrent, callNext;


    @Override
    public String getScreenName() {
        return "Contacts - détails";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        activity = (MainActivity)getActivity();
        View view = inflater.inflate(R.layout.fragment_contact_details, container, false);

        // getArguments() must carry an int "id" the first time. A missing key yields 0, which then
        // matches no customer row.
        if (contactId == 0)
            contactId = getArguments().getInt("id");

        // configureCustomer runs last because it uses btnEdit, which configureMainActions looks
        // up.
        configureBackButton(view);
        configureMainActions(view);
        configureCustomer(view);
        return view;
    }

    private void configureBackButton(View view) {
        Button btnBack = view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is closed after navigating back, so a field left focused on this
                // screen does not keep it open.
                activity.onBackPressed();
                DeviceHelper.closeKeyboard(activity);
            }
        });
    }

    private void configureMainActions(View view) {
        ivCall = view.findViewById(R.id.iv_call);
        ivAddWorkshop = view.findViewById(R.id.iv_add_workshop);
        btnEdit = view.findViewById(R.id.btn_contact_edit);
        ivMessage = view.findViewById(R.id.iv_message);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.iv_call:
                        // With no phone the tap does nothing, with exactly one the call starts at
                        // once, and with several a chooser is shown.
                        if (phones == null || phones.size() < 1)
                            return;
                        if (phones.size() == 1)
                            performCall(phones.get(0).telephone);
                        else
                            showPhoneToCallList();
                        break;
                    case R.id.iv_add_workshop:
                        // Passes the customer's database id, not its codeClient.
                        activity.openEventEdit(0, 1, customer.id);
                        break;
                    case R.id.btn_contact_edit:
                        activity.openContactEdit(contactId);
                        break;
                    case R.id.iv_message:
                        openMessagesPopup();
                        break;
                }
            }
        };
        ivCall.setOnClickListener(listener);
        ivAddWorkshop.setOnClickListener(listener);
        btnEdit.setOnClickListener(listener);
        ivMessage.setOnClickListener(listener);
    }

    private void configureCustomer(View view) {
        // get(0) expects the row to exist; an empty result throws IndexOutOfBoundsException.
        // Phones and emails below are matched on codeClient, not on this id, and sorted by
        // "position".
        customer = Customer.getList(DbHelper.getById("customers", contactId)).get(0);
        phones = Phone.getList(DbHelper.getByParameter("phones",
                "customer_id", customer.codeClient, "position"));
        emails = Email.getList(DbHelper.getByParameter("emails",
                "customer_id", customer.codeClient, "position"));

        TextView tvName = view.findViewById(R.id.tv_contact_name);
        tvName.setText(String.format("%s %s", customer.firstName, customer.secondName));

        TextView tvType = view.findViewById(R.id.tv_contact_type);
        tvType.setText(Customer.getType(customer.status));
        // TYPE_CTG contacts cannot be edited here and, further down, get no address widget.
        if (customer.status == Customer.TYPE_CTG)
            btnEdit.setVisibility(View.GONE);
        else
            btnEdit.setVisibility(View.VISIBLE);

        LinearLayout llAddWorkshopContainer = view.findViewById(R.id.ll_add_workshop_container);
        // Only hosts get the workshop action and the sales and call sections filled by
        // setHostessTools.
        if (customer.status == Customer.TYPE_HOST) {
            setHostessTools(view);
            llAddWorkshopContainer.setVisibility(View.VISIBLE);
        }
        else
            llAddWorkshopContainer.setVisibility(View.GONE);

        LinearLayout llMessageContainer = view.findViewById(R.id.ll_message_container);
        // The message action needs at least one email or one phone. A contact with a phone but no
        // email still shows it.
        if (emails.size() > 0 || phones.size() > 0)
            llMessageContainer.setVisibility(View.VISIBLE);
        else
            llMessageContainer.setVisibility(View.GONE);

        llCustomerContentContainer = view.findViewById(R.id.ll_customer_content_container);
        for (int i = 0; i < phones.size(); i++) {
            ContactDetailsItemWidget widget = new ContactDetailsItemWidget(activity, null, 0);
            // The label index is 1-based, so the first phone is formatted with 1 and the second
            // with 2.
            widget.setContent(phones.get(i).getFormattedPhone(), String.format(activity.getString(R.string.tel),i+1));
            // The loop index is copied into a final local so the click listener can read it. Each
            // widget then calls its own phone.
            final int finalI = i;
            widget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    performCall(phones.get(finalI).telephone);
                }
            });
            llCustomerContentContainer.addView(widget);
        }

        // Email rows are added after all phone rows, in "position" order.
        for(int i = 0; i < emails.size(); i++) {
            ContactDetailsItemWidget widget = new ContactDetailsItemWidget(activity, null, 0);
            widget.setContent(emails.get(i).emailAddress, String.format(activity.getString(R.string.email),i+1));
            final int finalI = i;
            widget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    performEmail(emails.get(finalI).emailAddress);
                }
            });
            llCustomerContentContainer.addView(widget);
        }

        // The address widget is appended last, below the phones and emails.
        if (customer.status != Customer.TYPE_CTG) {
            AddressWidget widget = new AddressWidget(activity, null, 0);
            widget.setContent(customer);
            llCustomerContentContainer.addView(widget);
        }
    }

    /**
     * Makes visible the workshop, current-season calls and next-season calls sections, then fills
     * them. customer must already be loaded.
     */
    private void setHostessTools(View view) {
        view.findViewById(R.id.ll_workshops_container).setVisibility(View.VISIBLE);
        view.findViewById(R.id.ll_customer_calls).setVisibility(View.VISIBLE);

        view.findViewById(R.id.ll_customer_calls_next).setVisibility(View.VISIBLE);
        configureSales(view);
        configureCalls(view);
    }

    private void configureSales(View view) {
        ExpandableHeightListView ehlvSales = view.findViewById(R.id.ehlv_sales);
        ehlvSales.setExpanded(true);
        // Sales are looked up by the host's codeClient. setExpanded(true) lets the list take its
        // full height inside the scrolling content.
        ehlvSales.setAdapter(new SalesAdapter(activity, DbHelper.getSalesForHostes(customer.codeClient), 0));
    }

    private void configureCalls(View view) {
        tvCallsCurrent = view.findViewById(R.id.tv_nb_calls_current);
        btnCallCurrentMinus = view.findViewById(R.id.btn_minus_calls_current);
        btnCallCurrentPlus = view.findViewById(R.id.btn_plus_calls_current);

        tvCallsNext = view.findViewById(R.id.tv_nb_calls_next);
        btnCallNextMinus = view.findViewById(R.id.btn_minus_calls_next);
        btnCallNextPlus = view.findViewById(R.id.btn_plus_calls_next);

        // One listener serves all four buttons and picks the Call and the step (+1 or -1) from the
        // clicked view's id.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.btn_minus_calls_current:
                        addCall(callCurrent, -1);
                        break;
                    case R.id.btn_plus_calls_current:
                        addCall(callCurrent, 1);
                        break;
                    case R.id.btn_minus_calls_next:
                        addCall(callNext, -1);
                        break;
                    case R.id.btn_plus_calls_next:
                        addCall(callNext, 1);
                        break;
                }
            }
        };

        btnCallCurrentMinus.setOnClickListener(listener);
        btnCallCurrentPlus.setOnClickListener(listener);
        btnCallNextMinus.setOnClickListener(listener);
        btnCallNextPlus.setOnClickListener(listener);

        // Loaded after the listeners are set. The counters are filled only after the TextViews are
        // found, because setCallValues writes to them.
        loadCalls();
    }

    private void loadCalls() {
        callCurrent = initCalls(CommonHelper.SeasonType.Current, customer.codeClient);
        callNext = initCalls(CommonHelper.SeasonType.Next, customer.codeClient);
        setCallValues();
    }

    /**
     * Reuses the first stored row for this season and host. If there is none, it builds an unsaved
     * Call holding the host code and the season code. changeCallInDb inserts that Call on the
     * first save when its id is 0.
     */
    private Call initCalls(CommonHelper.SeasonType seasonType, String codeClient) {
        Season season = DbHelper.getSeason(seasonType);
        ArrayList<Call> list = Call.getList(DbHelper.getCallForHostes(season, codeClient));
        Call call;
        if (list.size() > 0) {
            call = list.get(0);
        }
        else {
            call = new Call();
            call.hostessCuno = customer.codeClient;
            call.seasonCode = season.seasonCode;
        }
        return call;
    }

    /**
     * The count never goes below zero. For example, 0 with -1 gives -1, which is clamped back to
     * 0. That unchanged value is still displayed and saved.
     */
    private void addCall(Call call, int value) {
        if (call != null) {
            call.callCount = call.callCount + value;
            if (call.callCount < 0)
                call.callCount = 0;
        }
        // Both labels are refreshed and both rows are written, even when only one counter changed.
        setCallValues();
        saveCalls();
    }

    private void setCallValues() {
        changeCallValues(callCurrent, tvCallsCurrent);
        changeCallValues(callNext, tvCallsNext);
    }

    private void changeCallValues(Call call, TextView tv) {
        if (call != null) {
            // Concatenating with "" turns the int into text, so setText does not treat it as a
            // string resource id.
            tv.setText("" + call.callCount);
        }
    }

    private void saveCalls() {
        SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
        // Storing the returned id makes the next save update this row rather than insert another
        // one.
        callCurrent.id = (int)changeCallInDb(db, callCurrent);
        callNext.id = (int)changeCallInDb(db, callNext);
    }

    // Returns the row id of the call (new row id after insert, unchanged id after update)
    private long changeCallInDb(SQLiteDatabase db, Call call) {
        long result = 0;
        // insertWithOnConflict returns the new row id, or -1 if the insert fails.
        if (call.id == 0)
            result = db.insertWithOnConflict("calls", null, Call.getContentValues(call), SQLiteDatabase.CONFLICT_REPLACE);
        else {
            // The row is matched on "_id" with the numeric id written into the where clause, so no
            // selection arguments are passed.
            db.updateWithOnConflict("calls", Call.getContentValues(call), "_id = " + call.id, null, SQLiteDatabase.CONFLICT_REPLACE);
            result = call.id;
        }
        return result;
    }
}
