/*
 * Shows customers from the local database in a sticky-header list that can be narrowed by a
 * category toggle and a search text, refreshed by swipe, and extended through a dialog that
 * creates a contact or imports one from the phone. The chosen category lives in selectedType and
 * the text in etFilter; updateAdapter hands both to the adapter's filter, whose
 * FilterQueryProvider re-queries DbHelper.getCustomers. Clicking a row, choosing "new", or picking
 * a phone contact all hand off to MainActivity screens, the last one with the contact serialized
 * to JSON in a Bundle.
 */
package com.brilavio.captaintortue.fragments.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;

import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.activity.MainActivity;
import com.brilavio.captaintortue.adapters.DirectoryAdapter;
import com.brilavio.captaintortue.fragments.common.BaseAnalyticsFragment;
import com.brilavio.captaintortue.helpers.DbHelper;
import com.brilavio.captaintortue.helpers.DeviceHelper;
import com.brilavio.captaintortue.helpers.UpdateHelper;
import com.brilavio.captaintortue.interfaces.IUpdated;
import com.brilavio.captaintortue.misc.Constants;
import com.brilavio.captaintortue.model.objects.common.Image;
import com.brilavio.captaintortue.model.objects.contacts.Customer;
import com.brilavio.captaintortue.model.objects.contacts.Email;
import com.brilavio.captaintortue.model.objects.contacts.Phone;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class DirectoryFragment extends BaseAnalyticsFragment {

    private static String TAG = "DirectoryFragment";

    private MainActivity activity;

    private StickyListHeadersListView slhlvContacts;

    private AlertDialog dlgAddContact;

    private DirectoryAdapter adapter;

    private EditText etFilter;

    private Button btnAllCustomers, btnCtgCustomers, btnHostesCustomers;

    /**
     * Zero means no category chosen yet; onCreateView turns it into 2.
     */
    private int selectedType; // 1: hostesses, 2: all customers, 3: customers only
    private SwipeRefreshLayout srlContacts;
    /**
     * Kept in a field so onDestroy can detach the same watcher it attached.
     */
    private TextWatcher searchTextWatcher;

    @Override
    public String getScreenName() {
        return "Annuaire";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The host must be a MainActivity, or this cast throws ClassCastException.
        activity = (MainActivity) getActivity();

        View v = inflater.inflate(R.layout.fragment_directory, container, false);

        // The field outlives the view while the fragment instance is kept, so a category chosen
        // earlier is preserved; only the unset value 0 falls back to all customers.
        if (selectedType == 0)
            selectedType = 2;

        slhlvContacts = v.findViewById(R.id.slhlv_contacts);

        configureSwipeRefreshLayout(v);

        configureBackButton(v);

        // Runs before configureContacts, so on first creation its updateAdapter call finds adapter
        // null and does nothing; configureContacts then loads the first cursor using selectedType
        // directly.
        configureRadioButtons(v);

        configureContacts();

        // Set up after the adapter so that typed text always has an adapter to filter.
        configureSearch(v);

        configureAddContact(v);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the watcher added in configureSearch.
        etFilter.removeTextChangedListener(searchTextWatcher);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Swaps in a null cursor so the adapter stops holding the query result once the list view
        // is gone.
        adapter.changeCursor(null);
    }

    private void configureSwipeRefreshLayout(View v) {
        srlContacts = v.findViewById(R.id.srl_contacts);

        srlContacts.setColorSchemeResources(R.color.pink_dark, R.color.pink, R.color.pink_light);

        srlContacts.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Shows the spinner until the update callback below turns it off.
                srlContacts.setRefreshing(true);
                UpdateHelper.updateCustomersList(activity, new IUpdated() {
                    @Override
                    public void onFinishUpdate() {
                        // Re-runs the query with the current category and text so rows changed by
                        // the update show up.
                        updateAdapter();
                        srlContacts.setRefreshing(false);
                    }
                });
            }
        });
    }

    private void configureSearch(View v) {
        etFilter = v.findViewById(R.id.et_directory_filter);

        searchTextWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including clearing the field, starts a new query through the adapter
                // filter.
                updateAdapter();
            }
        };


        etFilter.addTextChangedListener(searchTextWatcher);
    }

    private void configureContacts() {

        // A null constraint gives the unfiltered list for the current category.
        Cursor c = DbHelper.getCustomers(null, selectedType);

        adapter = new DirectoryAdapter(activity, c, 0);

        slhlvContacts.setAdapter(adapter);

        // runQuery reads selectedType when the filter runs, not when the provider is created, so a
        // category change followed by updateAdapter queries the new category.
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                return DbHelper.getCustomers(constraint, selectedType);
            }
        });

        slhlvContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The adapter maps the clicked position to its Customer; only the id is passed on.
                Customer customer = adapter.getCustomerForPosition(i);

                activity.openContactDetails(customer.id);

                // Clears the list selection and redraws the rows after opening the details screen.
                slhlvContacts.setSelection(-1);

                adapter.notifyDataSetChanged();
            }
        });
    }

    private void configureBackButton(View v) {
        Button btnBack = v.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
                // The keyboard may still be open from the search field.
                DeviceHelper.closeKeyboard(activity);
            }
        });
    }

    private void configureRadioButtons(View v) {
        btnAllCustomers = v.findViewById(R.id.btn_directory_all);
        btnCtgCustomers = v.findViewById(R.id.btn_directory_ctg);
        btnHostesCustomers = v.findViewById(R.id.btn_directory_hostes);

        setSelectedType();

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All → 2, ctg → 3, hostes → 1; only these three buttons get this listener, so one
                // case always matches.
                switch (view.getId()) {
                    case R.id.btn_directory_all:
                        selectedType = 2;
                        break;
                    case R.id.btn_directory_ctg:
                        selectedType = 3;
                        break;
                    case R.id.btn_directory_hostes:
                        selectedType = 1;
                        break;
                }

                setSelectedType();
            }
        };


        btnAllCustomers.setOnClickListener(onClickListener);
        btnCtgCustomers.setOnClickListener(onClickListener);
        btnHostesCustomers.setOnClickListener(onClickListener);
    }

    /**
     * Marks exactly one button as selected to match selectedType, then refilters; for a value
     * other than 1, 2 or 3 the buttons stay as they were, but the refilter still runs.
     */
    private void setSelectedType() {
        switch (selectedType) {
            case 2:
                btnAllCustomers.setSelected(true);
                btnCtgCustomers.setSelected(false);
                btnHostesCustomers.setSelected(false);
                break;
            case 3:
                btnAllCustomers.setSelected(false);
                btnCtgCustomers.setSelected(true);
                btnHostesCustomers.setSelected(false);
                break;
            case 1:
                btnAllCustomers.setSelected(false);
                btnCtgCustomers.setSelected(false);
                btnHostesCustomers.setSelected(true);
                break;
        }

        updateAdapter();
    }

    private void updateAdapter() {
        if (adapter != null) {
            // Filter.filter runs asynchronously, so the new cursor arrives after this returns; for
            // example choosing ctg with "du" typed queries getCustomers("du", 3).
            adapter.getFilter().filter(etFilter.getText());
            adapter.notifyDataSetChanged();
        }
    }

    private void configureAddContact(View v) {

        Button btnAddContact = v.findViewById(R.id.btn_add_contact);

        btnAddContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddContactDialog();
            }
        });
    }

    private void showAddContactDialog() {
        // The order here must match the position switch below: 0 creates, 1 imports.
        final String[] options = {
                getResources().getString(R.string.create_new_contact),
                getResources().getString(R.string.import_contact_from_phone)};

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

        View convertView = activity.getLayoutInflater().inflate(R.layout.dlg_list, null);

        alertDialog.setView(convertView);
        alertDialog.setTitle(activity.getString(R.string.add_contact));

        ListView lv = convertView.findViewById(R.id.lv_dlg);
        ArrayAdapter<String> optionsAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                options);
        lv.setAdapter(optionsAdapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        // Passes id 0, the same id the import path puts in its bundle.
                        activity.openContactEdit(0);
                        break;
                    case 1:
                        importContactFromPhone();
                        break;
                }
                // The dialog is closed for either choice; the import case has already launched the
                // picker.
                closeDialog();
            }
        });

        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                closeDialog();
            }
        });

        // Kept so closeDialog can reach the dialog from the list listener, which is created before
        // show() returns it.
        dlgAddContact = alertDialog.show();
    }

    private void closeDialog() {
        // Skips the close when the dialog was never shown or is already closed.
        if (dlgAddContact != null && dlgAddContact.isShowing()) {
            dlgAddContact.cancel();
            dlgAddContact.dismiss();
        }
    }

    private void importContactFromPhone() {
        // Asks the system contact picker for a single contact; the returned Intent carries its
        // content URI.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.
                Contacts.CONTENT_URI);

        // Started from the fragment so the result comes back to this fragment's onActivityResult
        // under this request code.
        startActivityForResult(intent, Constants.REQUEST_CONTACT_PICKER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or any other request code is ignored.
        if (requestCode == Constants.REQUEST_CONTACT_PICKER
                && resultCode == Activity.RESULT_OK) {

            ContentResolver cr = activity.getContentResolver();
            // The contact id is the URI's last segment, for example ".../contacts/42" gives "42".
            String contactId = data.getData().getLastPathSegment();

            // Phones and emails are read first because getCustomerFromPhoneContact takes them as
            // input.
            ArrayList<Phone> phones = Phone.getPhonesFromPhoneContact(cr, contactId);
            ArrayList<Email> emails = Email.getEmailsFromPhoneContact(cr, contactId);
            Image image = Image.getImageFromPhoneContact(contactId);

            Customer customer = Customer.getCustomerFromPhoneContact(cr, contactId, phones, emails);

            // Each part travels as a JSON string; imported_contact set to true and id 0 tell the
            // edit screen this data came from the phone.
            Bundle bundle = new Bundle();
            bundle.putString("customer", Customer.toJson(customer).toString());
            bundle.putString("phones", Phone.toJson(phones).toString());
            bundle.putString("emails", Email.toJson(emails).toString());
            bundle.putString("image", Image.toJson(image).toString());
            bundle.putBoolean("imported_contact", true);
            bundle.putInt("id", 0);

            activity.openContactEdit(bundle);

        }
    }
}
