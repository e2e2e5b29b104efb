/*
 * Phone numbers tied to a customer by customerId, converted between server JSON, rows of the
 * SQLite "phones" table, Customer records and the device address book. Static factories build
 * instances from JSON or Customer data, and getContentValues produces the insert payload without
 * the key. get/getList read rows back by column index in createTable order. getFormattedPhone is
 * the only instance method and works from the telephone field alone.
 */
package com.brilavio.captaintortue.model.objects.contacts;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.brilavio.captaintortue.helpers.CommonHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Phone {

    //region Variables
    public static final String table_name = "phones";
    public static final String column_id = "_id";
    public static final String column_position = "position";
    public static final String column_telephone = "telephone";
    public static final String column_customer_id = "customer_id";

    public int id;
    public int position;
    public String telephone = "";
    public String customerId = "";
    //endregion

    //region Functions
    public static Phone fromJson(JSONObject json) {
        Phone ret = new Phone();

        ret.id = json.optInt("id", 0);
        ret.position = json.optInt("position", 0);
        ret.telephone = json.optString("telephone", "");
        ret.customerId = json.optString("customer_id", "");

        return ret;
    }

    public static ArrayList<Phone> fromJson(JSONArray jsonArr) {

        ArrayList<Phone> phones = new ArrayList<>();

        if (jsonArr != null) {

            // A non-object element throws inside getJSONObject and is skipped by the empty catch,
            // so the result can be shorter than jsonArr.
            for (int i = 0; i < jsonArr.length(); ++i) {
                try {
                    Phone phone = fromJson(jsonArr.getJSONObject(i));
                    if (phone != null) {
                        phones.add(phone);
                    }
                } catch (JSONException e) {
                }
            }
        }

        return phones;

    }

    public static JSONArray toJson(ArrayList<Phone> phones) {
        JSONArray ret = new JSONArray();

        // One JSON object per phone, in list order.
        for (int i = 0; i < phones.size(); ++i) {
            JSONObject json = toJson(phones.get(i));
            if (json != null) {
                ret.put(json);
            }
        }

        return ret;
    }

    public static JSONObject toJson(Phone phone) {
        JSONObject ret = new JSONObject();

        try {
            ret.put("id", phone.id);
            ret.put("position", phone.position);
            ret.put("telephone", phone.telephone);
            ret.put("customer_id", phone.customerId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static Phone saveFromCustomer(Customer customer) {
        Phone ret = new Phone();

        ret.position = 0;
        // Both strings lose every plain space through a regex replace, so "06 12 34" is stored as
        // "061234"; other whitespace stays.
        ret.customerId = customer.codeClient.replaceAll(" ", "");
        ret.telephone = customer.telephone.replaceAll(" ", "");

        return ret;
    }

    public static ArrayList<Phone> saveFromCustomer(ArrayList<Customer> customers) {
        ArrayList<Phone> ret = new ArrayList<>();

        if (customers != null) {

            for (int i = 0; i < customers.size(); ++i) {
                Phone phone = Phone.saveFromCustomer(customers.get(i));
                // Customers whose telephone is empty after the spaces are stripped are skipped: "
                // " becomes "" and produces no record.
                if (phone != null && !TextUtils.isEmpty(phone.telephone)) {
                    ret.add(phone);
                }
            }

        }

        return ret;
    }
    //endregion

    //region Database

    public static String dropTable() {
        return "DROP TABLE IF EXISTS " + table_name;
    }

    public static String createTable() {
        // The column order here fixes the indexes used by get: _id at 0, position at 1, telephone
        // at 2 and customer_id at 3.
        return "CREATE TABLE " + table_name + " ("
                + column_id + " INTEGER PRIMARY KEY AUTOINCREMENT , "
                + column_position + " INTEGER NOT NULL , "
                + column_telephone + " TEXT NOT NULL , "
                + column_customer_id + " TEXT NOT NULL "
                + ")";
    }

    public static ArrayList<String> onUpgrade(int oldDbVersion) {
        // Empty for every old version: the table has no migrations.
        ArrayList<String> ret = new ArrayList<>();

        return ret;
    }

    public static ContentValues getContentValues(Phone phone) {
        // _id is left out so SQLite's AUTOINCREMENT assigns it on insert.
        ContentValues ret = new ContentValues();

        ret.put(column_position, phone.position);
        ret.put(column_telephone, phone.telephone);
        ret.put(column_customer_id, phone.customerId);

        return ret;
    }

    public static Phone get(Cursor cursor) {
        Phone ret = new Phone();

        ret.id = cursor.getInt(0);
        ret.position = cursor.getInt(1);
        ret.telephone = cursor.getString(2);
        ret.customerId = cursor.getString(3);

        return ret;
    }

    public static ArrayList<Phone> getList(Cursor cursor) {
        ArrayList<Phone> ret = new ArrayList<>();

        // Iterates from the cursor's current position to its end; the caller keeps ownership and
        // closes it.
        while (cursor.moveToNext()) {
            Phone phone = Phone.get(cursor);
            ret.add(phone);
        }

        return ret;
    }
    //endregion

    public String getFormattedPhone() {

        // Passes the stored number, a distance of 2 and a space character to the CommonHelper
        // routine; the telephone field itself is not changed.
        return CommonHelper.insertCharacterForEveryNDistance(2, this.telephone, ' ');
    }

    public static ArrayList<Phone> getPhonesFromPhoneContact(ContentResolver cr, String id) {
        ArrayList<Phone> ret = new ArrayList<>();

        Uri phoneContentUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        // Queries the phone data rows of the contact whose id is bound to the placeholder, with
        // all columns and the provider's default order.
        Cursor pCur = cr.query(phoneContentUri, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{id}, null);

        while (pCur.moveToNext()) {
            // Only telephone is set, exactly as the provider returns it; unlike saveFromCustomer,
            // no spaces are stripped, and id, position and customerId keep their defaults.
            Phone phone = new Phone();

            String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            phone.telephone = phoneNo;

            ret.add(phone);
        }
        // Closed after the loop, so the provider cursor is not held once the list is built.
        pCur.close();

        return ret;
    }

}
