package com.brilavio.captaintortue.fragments.contacts;

import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.activity.MainActivity;
import com.brilavio.captaintortue.fragments.common.BaseAnalyticsFragment;
import com.brilavio.captaintortue.helpers.CommonHelper;
import com.brilavio.captaintortue.helpers.DeviceHelper;
import com.brilavio.captaintortue.model.objects.contacts.Email;
import com.brilavio.captaintortue.model.objects.contacts.Phone;

import java.util.ArrayList;

/**
 * Base for screens that offer calls, SMS and email for one contact. Subclasses must set phones,
 * emails and activity before any of these methods run.
 */
public abstract class MessagesAndCallsBaseFragment extends BaseAnalyticsFragment {

    protected ArrayList<Phone> phones;
    protected ArrayList<Email> emails;

    protected MainActivity activity;

    protected void openMessagesPopup() {

        // Only channels that have at least one entry are offered. If both lists are empty, the
        // popup has no items.
        final ArrayList<String> names = new ArrayList<>();

        if (phones.size() > 0)
            names.add(getResources().getString(R.string.send_sms));

        if (emails.size() > 0)
            names.add(getResources().getString(R.string.send_email));


        CommonHelper.showPopupWithList(activity, names,
                getString(R.string.message), new CommonHelper.PopupChoiceListener() {
                    @Override
                    public void itemSelected(int no) {
                        // The choice is matched by its label rather than its index, because email
                        // can be item 0 when there are no phones.
                        if (names.get(no).equalsIgnoreCase(getResources().getString(R.string.send_sms))) {
                            showPhoneToSmsList();
                        } else {
                            showEmailsList();
                        }
                    }
                });
    }

    protected void showEmailsList() {
        // A single address skips the chooser. An empty list shows a chooser with no items.
        if (emails.size() == 1) {
            performEmail(emails.get(0).emailAddress);
        } else {
            ArrayList<String> names = new ArrayList<>();
            for (int i = 0; i < emails.size(); i++) {
                // Each label is the resource text formatted with a 1-based number, then two spaces
                // and the address; the first address gets number 1.
                names.add(String.format("%s  %s",
                        String.format(activity.getString(R.string.email), i + 1),
                        emails.get(i).emailAddress));
            }
            CommonHelper.showPopupWithList(activity, names,
                    getString(R.string.send_email),
                    new CommonHelper.PopupChoiceListener() {
                        @Override
                        public void itemSelected(int no) {
                            // The popup index matches the list index because the labels were built
                            // in list order.
                            performEmail(emails.get(no).emailAddress);
                        }
                    });
        }
    }

    protected void showPhoneToSmsList() {
        if (phones.size() == 1) {
            performSms(phones.get(0).telephone);
        } else {
            ArrayList<String> names = new ArrayList<>();
            for (int i = 0; i < phones.size(); i++) {
                names.add(String.format("%s  %s",
                        String.format(activity.getString(R.string.tel), i + 1),
                        phones.get(i).getFormattedPhone()));
            }
            CommonHelper.showPopupWithList(activity, names,
                    getString(R.string.send_sms),
                    new CommonHelper.PopupChoiceListener() {
                        @Override
                        public void itemSelected(int no) {
                            performSms(phones.get(no).telephone);
                        }
                    });
        }
    }

    /**
     * Unlike the SMS path, this always shows the chooser, even for a single phone.
     */
    protected void showPhoneToCallList() {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < phones.size(); i++) {
            names.add(String.format("%s  %s",
                    String.format(activity.getString(R.string.tel), i + 1),
                    phones.get(i).getFormattedPhone()));
        }
        CommonHelper.showPopupWithList(activity, names,
                getString(R.string.call),
                new CommonHelper.PopupChoiceListener() {
                    @Override
                    public void itemSelected(int no) {
                        // Dials the stored telephone value, not the formatted text shown in the
                        // list.
                        DeviceHelper.makeCall(activity, phones.get(no).telephone);
                    }
                });
    }

    protected void performCall(String telephone) {
        DeviceHelper.makeCall(activity, telephone);
    }

    protected void performEmail(String email) {
        DeviceHelper.sendEmail(activity, email);
    }

    protected void performSms(String telephone) {
        DeviceHelper.sendSms(activity, telephone);
    }

}
