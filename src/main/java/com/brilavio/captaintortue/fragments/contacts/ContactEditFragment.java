/*
 * Lets the user create, edit or delete a customer contact with name, address, country, phone and
 * email rows and a picture. onCreateView reads a contact id and an imported flag from the
 * arguments, then takes the customer from the local database, from JSON arguments or from a blank
 * record, and fills the form from it. Phone and email rows are CdRecordWidget children of two
 * containers, renumbered after each removal, and they are read back from those widgets at save
 * time rather than from the loaded lists. Saving and deleting touch only the local database for
 * customers of type other, and go through the server first for every other type.
 */
package com.brilavio.captaintortue.fragments.contacts;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.countrypicker.CountryPicker;
import com.countrypicker.CountryPickerListener;
import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.activity.MainActivity;
import com.brilavio.captaintortue.fragments.common.BaseAnalyticsFragment;
import com.brilavio.captaintortue.helpers.CommonHelper;
import com.brilavio.captaintortue.helpers.DbHelper;
import com.brilavio.captaintortue.helpers.DeviceHelper;
import com.brilavio.captaintortue.helpers.SaveContactsHelper;
import com.brilavio.captaintortue.model.objects.common.Image;
import com.brilavio.captaintortue.model.objects.contacts.Customer;
import com.brilavio.captaintortue.model.objects.contacts.Email;
import com.brilavio.captaintortue.model.objects.contacts.Phone;
import com.brilavio.captaintortue.server.Alerts;
import com.brilavio.captaintortue.server.ImageLoader;
import com.brilavio.captaintortue.server.Server;
import com.brilavio.captaintortue.widgets.CdRecordWidget;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactEditFragment extends BaseAnalyticsFragment {

    private static String TAG = ContactEditFragment.class.getSimpleName();

    // Activity
    private MainActivity activity;

    // Layout
    private Button btnTypeOther;
    private Button btnTypeHostes;
    private EditText etName;
    private EditText etSurname;
    private EditText etStreet;
    private EditText etPostalCode;
    private EditText etTown;
    private TextView tvCountry;
    private LinearLayout llPhonesContainer;
    private LinearLayout llEmailsContainer;
    private LinearLayout llAddPhone;
    private LinearLayout llAddEmail;
    private ImageView ivContactPicture;

    // Listeners
    CdRecordWidget.CdRecordRemoveListener phoneRemoveListener;
    CdRecordWidget.CdRecordRemoveListener emailRemoveListener;

    // Fields
    private ArrayList<Email> emails;
    private ArrayList<Phone> phones;
    /**
     * Shared by every listener: the form is copied into it by applyEnteredData, and its status
     * picks the save and delete paths.
     */
    private Customer customer;
    /**
     * Stored picture shown on open; stays null for new contacts and when no image row is linked.
     */
    private Image image;
    /**
     * Zero stands for a new contact and also hides the delete section; the imported flag takes
     * precedence over it in configureCustomer.
     */
    private int contactId;
    /**
     * Kept in a field because the camera writes to this file and onActivityResult needs the same
     * Uri after the picker returns.
     */
    private Uri outputFileUri;
    /**
     * Stays null unless a picture was picked or came with an imported contact; passed to the local
     * save as the new image.
     */
    private Uri newImageUri = null;
    private boolean importedContact;

    /**
     * Fixed label the base fragment asks for to name this screen.
     */
    @Override
    public String getScreenName() {
        return "Contacts - modification";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments must be non-null here, since both keys are read without a check; an absent
        // "id" reads as 0, so the form opens as a new contact.
        super.onCreateView(inflater, container, savedInstanceState);
        this.activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_contact_edit, container, false);

        // Gets the ID of the contact passed as parameter
        contactId = getArguments().getInt("id");
        importedContact = getArguments().getBoolean("imported_contact");

        // Order matters: configureAllControls must bind the views before configureCustomer writes
        // into them, and configureContactPicture needs the image that configureCustomer loads.
        configureBackButton(view);
        configureAllControls(view);
        configureCustomer(view);
        configureRadioButtons();
        configureSaveButton(view);
        configureContactPicture(view);
        configureDelete(view);

        return view;
    }

    private void configureBackButton(View view) {
        Button btnBack = (Button) view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation comes first, then the keyboard is hidden against the activity, which
                // stays valid after the fragment is popped.
                activity.onBackPressed();
                DeviceHelper.closeKeyboard(activity);
            }
        });
    }

    private void configureAllControls(View view) {
        etName = (EditText) view.findViewById(R.id.et_name);
        etSurname = (EditText) view.findViewById(R.id.et_surname);
        etStreet = (EditText) view.findViewById(R.id.et_street);
        etTown = (EditText) view.findViewById(R.id.et_town);
        etPostalCode = (EditText) view.findViewById(R.id.et_code_postal);
        tvCountry = (TextView) view.findViewById(R.id.tv_country);
        llPhonesContainer = (LinearLayout) view.findViewById(R.id.ll_phones_container);
        llEmailsContainer = (LinearLayout) view.findViewById(R.id.ll_emails_container);
        llAddPhone = (LinearLayout) view.findViewById(R.id.ll_add_telephone);
        llAddEmail = (LinearLayout) view.findViewById(R.id.ll_add_email);
        btnTypeOther = (Button) view.findViewById(R.id.btn_type_other);
        btnTypeHostes = (Button) view.findViewById(R.id.btn_type_hostes);
    }

    /**
     * Three modes: imported (type buttons shown, customer forced to host), new with id 0 (type
     * buttons shown, type other), or existing (type buttons hidden, so its type can't change
     * here). Each mode sets the customer, phones, emails and image before the shared code below
     * runs.
     */
    private void configureCustomer(View view) {
        if (importedContact) {
            LinearLayout llTypeContainer = (LinearLayout) view.findViewById(R.id.ll_type_container);
            llTypeContainer.setVisibility(View.VISIBLE);
            loadImportedCustomerInformation();

            final TextView tvEditContactTitle = (TextView) view.findViewById(R.id.tv_edit_contact_title);
            tvEditContactTitle.setText(R.string.new_contact);
        } else if (contactId == 0) {
            LinearLayout llTypeContainer = (LinearLayout) view.findViewById(R.id.ll_type_container);
            llTypeContainer.setVisibility(View.VISIBLE);
            loadDefaultCustomerInformation();

            final TextView tvEditContactTitle = (TextView) view.findViewById(R.id.tv_edit_contact_title);
            tvEditContactTitle.setText(R.string.new_contact);
        } else {
            LinearLayout llTypeContainer = (LinearLayout) view.findViewById(R.id.ll_type_container);
            llTypeContainer.setVisibility(View.GONE);
            loadExistingCustomerInformation();

            final TextView tvEditContactTitle = (TextView) view.findViewById(R.id.tv_edit_contact_title);
            tvEditContactTitle.setText(R.string.edit_contact);
        }

        etName.setText(customer.firstName);
        etSurname.setText(customer.secondName);
        etStreet.setText(customer.street);
        etTown.setText(customer.town);
        etPostalCode.setText(customer.postalCode);
        tvCountry.setText(customer.country);

        // Must follow the load, since it reads customer.status, which each load path sets.
        setCustomerType();

        // One listener per list; the widget reports its own stored position, which is why
        // positions are renumbered after each removal.
        phoneRemoveListener = new CdRecordWidget.CdRecordRemoveListener() {

            @Override
            public void onRemove(int position) {
                removePhone(position);
            }
        };

        emailRemoveListener = new CdRecordWidget.CdRecordRemoveListener() {

            @Override
            public void onRemove(int position) {
                removeEmail(position);
            }
        };

        // Each row's position is its list index, so the widget at index i starts with position i,
        // matching what removeViewAt expects.
        for (int i = 0; i < phones.size(); i++) {
            CdRecordWidget recordWidget;
            recordWidget = new CdRecordWidget(activity, null, 0);
            recordWidget.setContent(i, CommonHelper.CdRecordType.Phone, phones.get(i).telephone, phoneRemoveListener);
            llPhonesContainer.addView(recordWidget);
        }

        for (int i = 0; i < emails.size(); i++) {
            CdRecordWidget recordWidget;
            recordWidget = new CdRecordWidget(activity, null, 0);
            recordWidget.setContent(i, CommonHelper.CdRecordType.Email, emails.get(i).emailAddress, emailRemoveListener);
            llEmailsContainer.addView(recordWidget);
        }

        configureAddRecords();
        configureChangeCountry();
    }

    /**
     * The two buttons act as a radio pair: a click sets the status and setCustomerType redraws
     * both selections. Picking host also resets the country, since hosts can't change it later.
     */
    private void configureRadioButtons() {
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_type_other:
                        customer.status = Customer.TYPE_OTHER;
                        break;
                    case R.id.btn_type_hostes:
                        customer.status = Customer.TYPE_HOST;
                        setDefaultCountry();
                        break;
                }
                setCustomerType();
            }
        };

        btnTypeOther.setOnClickListener(onClickListener);
        btnTypeHostes.setOnClickListener(onClickListener);
    }

    private void configureSaveButton(View view) {
        Button btnSave = (Button) view.findViewById(R.id.btn_contact_save);
        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DeviceHelper.closeKeyboard(activity);
                // Nothing is saved if a required field is blank; checkFields has already shown the
                // message for the first blank one.
                if (checkFields()) {
                    applyEnteredData();
                    // Type other is stored only in the local database; other types go to the
                    // server first, and the customer the server hands back is the one written
                    // locally, so the local row gets the server's version.
                    if (customer.status == Customer.TYPE_OTHER) {
                        SaveContactsHelper.saveDataToLocalDatabase(customer, getPhonesToSave(), getEmailsToSave(), newImageUri, new SaveContactsHelper.SaveCustomerToLocalDbListener() {

                            @Override
                            public void onSave() {
                                activity.onBackPressed();
                            }
                        });
                    } else {
                        SaveContactsHelper.saveDataToServer(activity, customer, new SaveContactsHelper.SaveCustomerToServerListener() {

                            @Override
                            public void onSave(Customer customer) {
                                // Phones and emails are read again from the widgets at this point,
                                // so rows edited while the request was pending are included.
                                SaveContactsHelper.saveDataToLocalDatabase(customer, getPhonesToSave(), getEmailsToSave(), newImageUri, new SaveContactsHelper.SaveCustomerToLocalDbListener() {

                                    @Override
                                    public void onSave() {
                                        activity.onBackPressed();
                                    }
                                });
                            }
                        });
                    }
                }
            }
        });
    }

    private void configureContactPicture(View view) {
        ivContactPicture = (ImageView) view.findViewById(R.id.iv_contact_picture);
        RelativeLayout rlContactPicture = (RelativeLayout) view.findViewById(R.id.rl_contact_picture);
        rlContactPicture.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                changeContactPicture();
            }
        });
        // Only the stored image is shown here; a newly chosen picture is shown from
        // onActivityResult instead.
        if (image != null) {
            ImageLoader.imageLoader.displayImage(image.content, ivContactPicture, DisplayImageOptions.createSimple());
        }
    }

    private void loadExistingCustomerInformation() {
        // Takes the first row matched by id; phones, emails and images are then linked through
        // codeClient, not the local id, and phones and emails come back in "position" order.
        customer = Customer.getList(DbHelper.getById("customers", contactId)).get(0);
        phones = Phone.getList(DbHelper.getByParameter("phones", "customer_id", customer.codeClient, "position"));
        emails = Email.getList(DbHelper.getByParameter("emails", "customer_id", customer.codeClient, "position"));
        ArrayList<Image> images = Image.getList(DbHelper.getByParameter("images", "link", customer.codeClient));
        // Only the first linked image is used when several exist.
        if (images != null && images.size() > 0) {
            image = images.get(0);
        }
    }

    private void loadDefaultCustomerInformation() {
        customer = new Customer();
        phones = new ArrayList<>();
        emails = new ArrayList<>();
        image = null;
        customer.status = Customer.TYPE_OTHER;
    }

    /**
     * If any of the four JSON strings fails to parse, the form falls back to a blank customer. The
     * finally block still forces host type and the device country, so an imported contact is a
     * host either way.
     */
    private void loadImportedCustomerInformation() {
        try {
            customer = Customer.fromJson(new JSONObject(getArguments().getString("customer")));
            phones = Phone.fromJson(new JSONArray(getArguments().getString("phones")));
            emails = Email.fromJson(new JSONArray(getArguments().getString("emails")));
            image = Image.fromJson(new JSONObject(getArguments().getString("image")));

            // Marks the imported picture as a new image, so it is stored with the contact when
            // saved even though the user chose nothing.
            newImageUri = Uri.parse(image.content);
        } catch (JSONException e) {
            loadDefaultCustomerInformation();
        } finally {
            customer.status = Customer.TYPE_HOST;
            setDefaultCountry();
        }
    }

    /**
     * Host selects only the host button, TYPE_CTG selects neither, and any other status, type
     * other included, selects the other button.
     */
    private void setCustomerType() {
        switch (customer.status) {
            case Customer.TYPE_HOST:
                btnTypeOther.setSelected(false);
                btnTypeHostes.setSelected(true);
                break;
            case Customer.TYPE_CTG:
                btnTypeOther.setSelected(false);
                btnTypeHostes.setSelected(false);
                break;
            default:
                btnTypeOther.setSelected(true);
                btnTypeHostes.setSelected(false);
                break;
        }
    }

    private void configureAddRecords() {
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.ll_add_telephone:
                        addPhone();
                        break;
                    case R.id.ll_add_email:
                        addEmail();
                        break;
                }
            }
        };
        llAddEmail.setOnClickListener(onClickListener);
        llAddPhone.setOnClickListener(onClickListener);
    }

    /**
     * Host contacts keep the country set from the device and only get a toast. For others the
     * picker writes "CODE NAME" in upper case, for example code "de" and name "Germany" give "DE
     * GERMANY". customer.country is not changed until applyEnteredData reads the text view on
     * save.
     */
    private void configureChangeCountry() {
        tvCountry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (customer.status == Customer.TYPE_HOST) {
                    CommonHelper.showToast(getString(R.string.cant_change_country));
                } else {
                    final CountryPicker picker = CountryPicker.newInstance(getString(R.string.country));
                    picker.show(activity.getSupportFragmentManager(), "CountryPicker");
                    picker.setListener(new CountryPickerListener() {
                        @Override
                        public void onSelectCountry(String name, String code) {

                            try {
                                tvCountry.setText(String.format("%s %s", code.toUpperCase(), name.toUpperCase()));
                            } catch (Exception e) {
                                // Falls back to France when the country can't be formatted.
                                tvCountry.setText("FR FRANCE");
                            }

                            picker.dismiss();
                        }
                    });
                }
            }
        });
    }

    private void addPhone() {
        CdRecordWidget recordWidget;
        recordWidget = new CdRecordWidget(activity, null, 0);
        // The current child count is the index this row will take once appended, e.g. with 3 rows
        // the new one gets position 3.
        recordWidget.setContent(llPhonesContainer.getChildCount(), CommonHelper.CdRecordType.Phone, "", phoneRemoveListener);
        llPhonesContainer.addView(recordWidget);
        // Rechecked after every add so the add control hides once the limit is reached.
        checkPhonesCount();
    }

    private void addEmail() {
        CdRecordWidget recordWidget;
        recordWidget = new CdRecordWidget(activity, null, 0);
        recordWidget.setContent(llEmailsContainer.getChildCount(), CommonHelper.CdRecordType.Email, "", emailRemoveListener);
        llEmailsContainer.addView(recordWidget);
        checkEmailsCount();
    }

    /**
     * The position comes from the widget's own stored value, so it must match the child index; the
     * renumbering right after keeps that true for later removals.
     */
    private void removePhone(int position) {
        llPhonesContainer.removeViewAt(position);
        resetPhonesPositions();
        checkPhonesCount();
    }

    private void removeEmail(int position) {
        llEmailsContainer.removeViewAt(position);
        resetEmailsPositions();
        checkEmailsCount();
    }

    /**
     * After removing index 1 from rows 0,1,2, the old row 2 shifts to index 1 and is given
     * position 1 here.
     */
    private void resetPhonesPositions() {
        for (int i = 0; i < llPhonesContainer.getChildCount(); i++) {
            CdRecordWidget recordWidget;
            recordWidget = (CdRecordWidget) llPhonesContainer.getChildAt(i);
            recordWidget.setPosition(i);
        }
    }

    private void resetEmailsPositions() {
        for (int i = 0; i < llEmailsContainer.getChildCount(); i++) {
            CdRecordWidget recordWidget;
            recordWidget = (CdRecordWidget) llEmailsContainer.getChildAt(i);
            recordWidget.setPosition(i);
        }
    }

    /**
     * Offers one chooser with a gallery pick and every installed camera app. Each camera gets an
     * explicit intent aimed at its own activity and told to write to outputFileUri, a uniquely
     * named file under Server.EXTERNAL_DIR.
     */
    private void changeContactPicture() {
        File root = Server.EXTERNAL_DIR;
        String fname = CommonHelper.getUniqueImageFilename();
        final File sdImageMainDirectory = new File(root, fname);
        outputFileUri = Uri.fromFile(sdImageMainDirectory);

        // Camera.
        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = activity.getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            cameraIntents.add(intent);
        }

        // Filesystem.
        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");

        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
        // Request code 1001 is the one onActivityResult matches for this picker.
        startActivityForResult(chooserIntent, 1001);
    }

    /**
     * More than nine rows hides the add control, so it disappears at ten rows and comes back when
     * a removal drops the count to nine.
     */
    private void checkPhonesCount() {
        if (llPhonesContainer.getChildCount() > 9) {
            llAddPhone.setVisibility(View.GONE);
        } else {
            llAddPhone.setVisibility(View.VISIBLE);
        }
    }

    private void checkEmailsCount() {
        if (llEmailsContainer.getChildCount() > 9) {
            llAddEmail.setVisibility(View.GONE);
        } else {
            llAddEmail.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the form into the customer just before saving. The first non-empty phone and email
     * become the customer's main telephone and email; when none are entered, the previous values
     * are left as they were.
     */
    private void applyEnteredData() {
        customer.firstName = etName.getText().toString();
        customer.secondName = etSurname.getText().toString();
        customer.street = etStreet.getText().toString();
        customer.postalCode = etPostalCode.getText().toString();
        customer.town = etTown.getText().toString();
        customer.country = tvCountry.getText().toString();

        ArrayList<Phone> phonesToSave = getPhonesToSave();
        if (phonesToSave.size() > 0) {
            customer.telephone = phonesToSave.get(0).telephone;
        }
        ArrayList<Email> emailsToSave = getEmailsToSave();
        if (emailsToSave.size() > 0) {
            customer.email = emailsToSave.get(0).emailAddress;
        }
    }

    /**
     * Writes the same country to the model and the text view, so the two agree even before save.
     */
    private void setDefaultCountry() {
        customer.country = CommonHelper.getMyCountryName();
        tvCountry.setText(customer.country);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks change nothing, so the previous picture and newImageUri stay.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                // Contact's picture selection result.
                case 1001:
                    // A camera that wrote to EXTRA_OUTPUT may return a null intent or one with
                    // neither action nor data, and both count as camera. A gallery pick carries
                    // its content Uri in getData(), so for example an intent with no action and a
                    // data Uri is treated as a gallery result.
                    final boolean isCamera;
                    if (data == null) {
                        isCamera = true;
                    } else {
                        final String action = data.getAction();
                        if (action == null) {
                            isCamera = data.getData() == null;
                        } else {
                            isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                        }
                    }
                    // The camera result is the file prepared in changeContactPicture; a gallery
                    // result is the Uri the picker returned.
                    newImageUri = isCamera ? outputFileUri : (data == null ? null : data.getData());
                    ImageLoader.imageLoader.displayImage(newImageUri.toString(), ivContactPicture, DisplayImageOptions.createSimple());
                    break;
            }
        }
    }

    /**
     * Fields are checked in form order and only the first blank one is reported, so the user fixes
     * them one at a time. Phones and emails are not required.
     */
    private boolean checkFields() {
        boolean result = false;
        if (TextUtils.isEmpty(etName.getText().toString())) {
            Alerts.showError(activity, String.format(getString(R.string.field_is_mandatory), getString(R.string.name)));
        } else if (TextUtils.isEmpty(etSurname.getText().toString())) {
            Alerts.showError(activity, String.format(getString(R.string.field_is_mandatory), getString(R.string.surname)));
        } else if (TextUtils.isEmpty(etStreet.getText().toString())) {
            Alerts.showError(activity, String.format(getString(R.string.field_is_mandatory), getString(R.string.street)));
        } else if (TextUtils.isEmpty(etPostalCode.getText().toString())) {
            Alerts.showError(activity, String.format(getString(R.string.field_is_mandatory), getString(R.string.postal_code)));
        } else if (TextUtils.isEmpty(etTown.getText().toString())) {
            Alerts.showError(activity, String.format(getString(R.string.field_is_mandatory), getString(R.string.town)));
        } else if (TextUtils.isEmpty(tvCountry.getText().toString())) {
            Alerts.showError(activity, String.format(getString(R.string.field_is_mandatory), getString(R.string.country)));
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Builds new Phone objects from the widgets in display order, skipping blank rows; entries
     * that were loaded are not reused, so only the number text is carried.
     */
    private ArrayList<Phone> getPhonesToSave() {
        ArrayList<Phone> phonesToSave = new ArrayList<Phone>();
        for (int i = 0; i < llPhonesContainer.getChildCount(); i++) {
            CdRecordWidget recordWidget = (CdRecordWidget) llPhonesContainer.getChildAt(i);
            String phoneNumber = recordWidget.getContent();
            if (!TextUtils.isEmpty(phoneNumber)) {
                Phone phone = new Phone();
                phone.telephone = phoneNumber;
                phonesToSave.add(phone);
            }
        }
        return phonesToSave;
    }

    /**
     * Same as getPhonesToSave for email rows: blank rows are dropped and order follows the
     * container.
     */
    private ArrayList<Email> getEmailsToSave() {
        ArrayList<Email> emailsToSave = new ArrayList<Email>();
        for (int i = 0; i < llEmailsContainer.getChildCount(); i++) {
            CdRecordWidget recordWidget = (CdRecordWidget) llEmailsContainer.getChildAt(i);
            String emailAddress = recordWidget.getContent();
            if (!TextUtils.isEmpty(emailAddress)) {
                Email email = new Email();
                email.emailAddress = emailAddress;
                emailsToSave.add(email);
            }
        }
        return emailsToSave;
    }

    /**
     * Delete is offered only when contactId is non-zero; an imported contact opens with the
     * section hidden unless its arguments also carry an id.
     */
    private void configureDelete(View view) {
        LinearLayout llDeleteContainer = (LinearLayout) view.findViewById(R.id.ll_delete_container);
        if (contactId != 0) {
            llDeleteContainer.setVisibility(View.VISIBLE);
            Button btnDelete = (Button) view.findViewById(R.id.btn_contact_delete);
            btnDelete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DeviceHelper.closeKeyboard(activity);
                    // The prompt shows the first and second name as loaded or last saved, not text
                    // typed since then.
                    CommonHelper.showConfirmationDialog(activity, String.format(getResources().getString(R.string.delete_confirmation), String.format("%s %s", customer.firstName, customer.secondName)), new CommonHelper.ConfirmationListener() {

                        @Override
                        public void onPositivePressed() {
                            // Mirrors the save rule: type other is removed only locally, any other
                            // type is removed on the server first.
                            if (customer.status == Customer.TYPE_OTHER) {
                                deleteFromLocalDatabase();
                            } else {
                                deleteFromServer();
                            }
                        }

                        @Override
                        public void onNegativePressed() {
                        }
                    });
                }
            });
        } else {
            llDeleteContainer.setVisibility(View.GONE);
        }
    }

    private void deleteFromServer() {
        Server.deleteCustomer(activity, customer, new Server.DeleteCustomerFinished() {

            @Override
            public void deleteCustomerFinished(Boolean success) {
                // The local row is removed only when the server reports success; on failure the
                // screen stays open and the local row is kept.
                if (success)
                    deleteFromLocalDatabase();
            }
        });
    }

    private void deleteFromLocalDatabase() {
        SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
        // Matches the local _id held in customer.id and deletes only the customers row; the screen
        // then returns to the directory fragment.
        db.delete("customers", "_id = " + customer.id, null);
        activity.goBackToDirectoryFragment();
    }
}
