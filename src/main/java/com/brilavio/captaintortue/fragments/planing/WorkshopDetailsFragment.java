/*
 * Shows one workshop by id: name, time text, address with a map and a navigation link, optional
 * notes, and for ctg workshops the linked hostess with message and contact actions. onCreateView
 * reads the id from the arguments and fills the views from the database, while the map is a child
 * SupportMapFragment created in onActivityCreated. Because that fragment and its GoogleMap may not
 * be ready at first, configureMap is called from several points and does nothing until they exist.
 * An edit button opens the event editor for the same workshop.
 */
package com.brilavio.captaintortue.fragments.planing;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.activity.MainActivity;
import com.brilavio.captaintortue.fragments.contacts.MessagesAndCallsBaseFragment;
import com.brilavio.captaintortue.helpers.DbHelper;
import com.brilavio.captaintortue.helpers.DeviceHelper;
import com.brilavio.captaintortue.helpers.MapHelper;
import com.brilavio.captaintortue.model.objects.contacts.Customer;
import com.brilavio.captaintortue.model.objects.contacts.Email;
import com.brilavio.captaintortue.model.objects.contacts.Phone;
import com.brilavio.captaintortue.model.objects.workshops.Workshop;

public class WorkshopDetailsFragment extends MessagesAndCallsBaseFragment {

    private static String TAG = WorkshopDetailsFragment.class.getSimpleName();
    /**
     * 0 means not yet read; once set from the "id" argument it is kept when the view is recreated.
     */
    private int workshopId;

    public SupportMapFragment fragment;
    private GoogleMap map;
    private Workshop workshop;
    private Customer hostess;

    private TextView tvAddressDescription;
    private RelativeLayout rlMapContainer;
    private LinearLayout llNavigateContainer;

    @Override
    public String getScreenName() {
        return "Ateliers - détails";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_workshop_details, container, false);
        activity = (MainActivity) getActivity();

        if(workshopId == 0) workshopId = getArguments().getInt("id"); //$NON-NLS-1$

        configureBackButton(view);
        configureWorkshop(view);
        configureHostess(view);
        configureNavigation(view);
        configureEdit(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Initialize the MapFragment
        FragmentManager fm = getChildFragmentManager();
        // Looks in the child fragment manager first so a map fragment that survived recreation is
        // reused rather than added again.
        fragment = (SupportMapFragment) fm.findFragmentById(R.id.rl_map_container);
        if (fragment == null) {
            fragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.rl_map_container, fragment).commit();
            // The commit is not applied at once, so getMap may still return null here; onResume
            // calls configureMap again.
            configureMap();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        configureMap();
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

    private void configureWorkshop(View view) {
        // Loads the workshop row together with its contact data and takes the first entry of the
        // resulting list.
        workshop = Workshop.getListWithContact(DbHelper.getWorkshopById(workshopId)).get(0);

        ((TextView) view.findViewById(R.id.tv_workshop_name)).setText(workshop.getName());
        ((TextView) view.findViewById(R.id.tv_workshop_time_information)).setText(workshop.getTimeInformation());

        tvAddressDescription = (TextView) view.findViewById(R.id.tv_address_description);
        tvAddressDescription.setText(workshop.location);
        rlMapContainer = (RelativeLayout) view.findViewById(R.id.rl_map_container);
        llNavigateContainer = (LinearLayout) view.findViewById(R.id.ll_navigate_container);

        // The notes block is shown only when the comment has text; otherwise it keeps the layout's
        // own visibility.
        if(!TextUtils.isEmpty(workshop.comment)) {
            view.findViewById(R.id.ll_notes_container).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.tv_workshop_note)).setText(workshop.comment);
        }

        // On first build the map fragment field is still null, so this does nothing until
        // onActivityCreated or onResume.
        configureMap();
    }

    private void configureHostess(View view) {
        final LinearLayout llMessageContainer = (LinearLayout) view.findViewById(R.id.ll_message_container);
        final LinearLayout llContactContainer = (LinearLayout) view.findViewById(R.id.ll_contact_container);

        // Hostess actions apply only to ctg workshops; for other types both containers keep the
        // layout's own visibility.
        if(workshop.typeId == Workshop.TYPE_CTG) {
            try {
                hostess = Customer.getList(DbHelper.getByParameter("customers", "code_client", workshop.customerCuno)).get(0);
            } catch (Exception e) {
                llMessageContainer.setVisibility(View.GONE);
                llContactContainer.setVisibility(View.GONE);
                return;
            }

            // Phones and emails are looked up by the hostess's customer code, with "position" as
            // an extra query argument.
            phones = Phone.getList(DbHelper.getByParameter("phones", "customer_id", hostess.codeClient, "position"));
            emails = Email.getList(DbHelper.getByParameter("emails", "customer_id", hostess.codeClient, "position"));

            ImageView ivContact = (ImageView) view.findViewById(R.id.iv_contact);
            ImageView ivMessage = (ImageView) view.findViewById(R.id.iv_message);

            // The message icon is offered only when the hostess has at least one email or phone.
            if(emails.size() > 0 || phones.size() > 0) {
                llMessageContainer.setVisibility(View.VISIBLE);
            } else {
                llMessageContainer.setVisibility(View.GONE);
            }

            llContactContainer.setVisibility(View.VISIBLE);

            OnClickListener onClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                    case R.id.iv_message:
                        openMessagesPopup();
                        break;
                    case R.id.iv_contact:
                        activity.openContactDetails(hostess.id);
                        break;
                    default:
                        break;
                    }
                }
            };

            ivContact.setOnClickListener(onClickListener);
            ivMessage.setOnClickListener(onClickListener);
        }
    }

    private void configureNavigation(View view) {
        view.findViewById(R.id.iv_navigate).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the raw location text to the navigation helper; configureMap hides this
                // button when that text is empty.
                DeviceHelper.openNavigation(activity, workshop.location);
            }
        });
    }

    /**
     * Empty location hides the map, navigation and address; otherwise it shows them and places the
     * address on the map. The GoogleMap is fetched once and cached, and if getMap returns null it
     * stays null so the next call tries again.
     */
    private void configureMap() {
        if(fragment != null) {
            if(TextUtils.isEmpty(workshop.location)) {
                rlMapContainer.setVisibility(View.GONE);
                llNavigateContainer.setVisibility(View.GONE);
                tvAddressDescription.setVisibility(View.GONE);
            } else {
                rlMapContainer.setVisibility(View.VISIBLE);
                llNavigateContainer.setVisibility(View.VISIBLE);
                tvAddressDescription.setVisibility(View.VISIBLE);

                if (map == null) {
                    map = fragment.getMap();
                    if(map != null) {
                        MapHelper.setAddress(activity, workshop.location, map);
                    }
                } else {
                    MapHelper.setAddress(activity, workshop.location, map);
                }
            }
        }
    }

    private void configureEdit(View view) {
        view.findViewById(R.id.btn_event_edit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the editor with this workshop's id and type, whereas the add flow on the
                // planning screen passes 0 as the id.
                activity.openEventEdit(workshopId, workshop.typeId, 0);
            }
        });
    }
}
