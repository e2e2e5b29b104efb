/*
 * Holds a contact record and moves it between the remote API's short-keyed JSON, a local SQLite
 * table, the phone's contacts provider and the parameter maps sent when saving, assigning or
 * deleting. fromJson reads a full record with address and status, while fromJsonCTG reads a
 * shorter record whose status is always TYPE_CTG. getContentValues leaves the id to the
 * AUTOINCREMENT key, and get reads rows back by position, so the column order in createTable and
 * the indices in get must match. The two save builders add their own keys to a map, then pass it
 * to getParamsForSaveCommon for the shared fields.
 */
package com.brilavio.captaintortue.model.objects.contacts;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.brilavio.captaintortue.MainApplication;
import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.helpers.DatesHelper;
import com.brilavio.captaintortue.helpers.PreferenceHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Customer {
    // region Members
    public static final String table_name = "customers";
    public static final String column_id = BaseColumns._ID;
    public static final String column_codeClient = "code_client";
    public static final String column_firstName = "first_name";
    public static final String column_secondName = "second_name";
    public static final String column_email = "email";
    public static final String column_street = "street";
    public static final String column_country = "country";
    public static final String column_telephone = "telephone";
    public static final String column_postalCode = "postal_code";
    public static final String column_town = "town";
    public static final String column_status = "status";
    public static final String column_civilite = "civilite";
    public static final String column_dateOfBirth = "date_of_birth";
    public static final String column_codePays = "code_pays";

    public int id;
    public String codeClient = "";
    public String firstName = "";
    public String secondName = "";
    public String email = "";
    public String street = "";
    public String country = "";
    public String telephone = "";
    public String postalCode = "";
    public String town = "";
    /**
     * Holds one of the TYPE_ values below; getType turns it into a display label.
     */
    public int status;
    public String civilite = "";
    public String dateOfBirth = "";
    public String codePays = "";

    /**
     * These values are what MBST carries in JSON and what the status column stores.
     */
    public static final int TYPE_HOST = 1;
    public static final int TYPE_CTG = 3;
    public static final int TYPE_OTHER = 2;
    public static final int TYPE_CLIENT_AS_HOSTESS = 999;


    // endregion


    // region Json
    public static Customer fromJson(JSONObject object) {
        Customer model = new Customer();
        // Text fields are trimmed, but civilite, dateOfBirth and codePays are kept exactly as
        // received.
        model.codeClient = object.optString("CUNO", "").trim();
        model.firstName = object.optString("YRE2", "").trim();
        model.secondName = object.optString("YREF", "").trim();
        model.email = object.optString("MAIL", "").trim();
        model.street = object.optString("CUA1", "").trim();
        model.country = object.optString("CUA4", "").trim();
        // Every space is removed from the phone number, so "01 23 45" becomes "012345".
        model.telephone = object.optString("PHNO", "").replaceAll(" ", "");
        String town_postalCode = object.optString("CUA3", "").trim();
        try {
            // CUA3 holds the postal code and town in one string, split at the first space. "75001
            // Paris" gives postalCode "75001" and town "Paris", and "93200 Saint Denis" keeps
            // "Saint Denis" whole.
            model.postalCode = town_postalCode.substring(0, town_postalCode.indexOf(' '));
            model.town = town_postalCode.substring(town_postalCode.indexOf(' ') + 1);
        } catch (Exception e) {
            // With no space, for example just "Paris", indexOf returns -1 and substring throws, so
            // both fields end up empty.
            model.postalCode = "";
            model.town = "";
        }
        // A missing MBST defaults to TYPE_CTG.
        model.status = object.optInt("MBST", TYPE_CTG);
        model.civilite = object.optString("CIVI", "");
        model.dateOfBirth = object.optString("DTNA", "");
        model.codePays = object.optString("CSCD", "");
        return model;
    }

    public static ArrayList<Customer> fromJson(JSONArray array) {
        ArrayList<Customer> list = new ArrayList<>();
        if (array != null)
            for (int i = 0; i < array.length(); i++) {
                // Elements that aren't JSON objects throw JSONException and are skipped silently.
                // A null array gives an empty list.
                try {
                    Customer model = Customer.fromJson(array.getJSONObject(i));
                    if (model != null) {
                        list.add(model);
                    }
                } catch (JSONException e) {
                }
            }
        return list;
    }

    public static JSONArray toJson(ArrayList<Customer> list) {
        JSONArray array = new JSONArray();
        // Converts each customer in order with the single-object toJson below.
        for (int i = 0; i < list.size(); i++) {
            JSONObject object = Customer.toJson(list.get(i));
            if (object == null)
                continue;
            array.put(object);
        }
        return array;
    }

    /**
     * Writes the same keys that fromJson reads, so a round trip keeps the fields. The id is not
     * included.
     */
    public static JSONObject toJson(Customer model) {
        JSONObject object = new JSONObject();
        try {
            object.put("CUNO", model.codeClient);
            object.put("YRE2", model.firstName);
            object.put("YREF", model.secondName);
            object.put("MAIL", model.email);
            object.put("CUA1", model.street);
            object.put("CUA4", model.country);
            object.put("PHNO", model.telephone);
            // Joins postal code and town with one space, the format fromJson splits. With both
            // empty this writes " ", which fromJson trims and reads back as two empty fields.
            object.put("CUA3", String.format("%s %s", model.postalCode, model.town));
            object.put("MBST", model.status);
            object.put("CIVI", model.civilite);
            object.put("DTNA", model.dateOfBirth);
            object.put("CSCD", model.codePays);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static Customer fromJsonCTG(JSONObject object) {
        Customer model = new Customer();
        // This format reads the code from CHAI rather than CUNO. Address, civilite, date of birth
        // and codePays keep their empty defaults.
        model.codeClient = object.optString("CHAI", "").trim();
        model.firstName = object.optString("YRE2", "").trim();
        model.secondName = object.optString("YREF", "").trim();
        model.email = object.optString("MAIL", "").trim();
        model.telephone = object.optString("PHNO", "").replaceAll(" ", "");
        model.status = TYPE_CTG;
        return model;
    }

    public static ArrayList<Customer> fromJsonCTG(JSONArray array) {
        ArrayList<Customer> list = new ArrayList<>();
        if (array != null)
            for (int i = 0; i < array.length(); i++) {
                try {
                    Customer model = Customer.fromJsonCTG(array.getJSONObject(i));
                    if (model != null) {
                        list.add(model);
                    }
                } catch (JSONException e) {
                }
            }
        return list;
    }
    // endregion


    // region Db
    @SuppressWarnings("StringBufferReplaceableByString")
    public static String createTable() {
        // The column order here sets the indices that get reads.
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ").append(table_name).append(" (");
        builder.append(column_id).append(" INTEGER PRIMARY KEY AUTOINCREMENT ");
        builder.append(", ").append(column_codeClient).append(" TEXT NOT NULL ");
        builder.append(", ").append(column_firstName).append(" TEXT NOT NULL ");
        builder.append(", ").append(column_secondName).append(" TEXT NOT NULL ");
        builder.append(",  ").append(column_email).append(" TEXT NOT NULL ");
        builder.append(",  ").append(column_street).append(" TEXT NOT NULL ");
        builder.append(",  ").append(column_country).append(" TEXT NOT NULL ");
        builder.append(",  ").append(column_telephone).append(" TEXT NOT NULL ");
        builder.append(",  ").append(column_postalCode).append(" TEXT NOT NULL ");
        builder.append(",  ").append(column_town).append(" TEXT NOT NULL ");
        builder.append(",  ").append(column_status).append(" INTEGER NOT NULL ");
        builder.append(",  ").append(column_civilite).append(" TEXT NOT NULL ");
        builder.append(",  ").append(column_dateOfBirth).append(" TEXT NOT NULL ");
        builder.append(",  ").append(column_codePays).append(" TEXT NOT NULL ");
        builder.append(")");
        return builder.toString();
    }

    public static String dropTable() {
        return "DROP TABLE IF EXISTS " + table_name;
    }

    public static ContentValues getContentValues(Customer model) {
        // The id is left out, so an insert gets a new AUTOINCREMENT key.
        ContentValues values = new ContentValues();
        values.put(column_codeClient, model.codeClient);
        values.put(column_firstName, model.firstName);
        values.put(column_secondName, model.secondName);
        values.put(column_email, model.email);
        values.put(column_street, model.street);
        values.put(column_country, model.country);
        values.put(column_telephone, model.telephone);
        values.put(column_postalCode, model.postalCode);
        values.put(column_town, model.town);
        values.put(column_status, model.status);
        values.put(column_civilite, model.civilite);
        values.put(column_dateOfBirth, model.dateOfBirth);
        values.put(column_codePays, model.codePays);
        return values;
    }

    public static Customer get(Cursor cursor) {
        Customer model = new Customer();
        // Positional reads assume every column comes back in createTable order, as SELECT *
        // returns them.
        model.id = cursor.getInt(0);
        model.codeClient = cursor.getString(1);
        model.firstName = cursor.getString(2);
        model.secondName = cursor.getString(3);
        model.email = cursor.getString(4);
        model.street = cursor.getString(5);
        model.country = cursor.getString(6);
        model.telephone = cursor.getString(7);
        model.postalCode = cursor.getString(8);
        model.town = cursor.getString(9);
        model.status = cursor.getInt(10);
        model.civilite = cursor.getString(11);
        model.dateOfBirth = cursor.getString(12);
        model.codePays = cursor.getString(13);
        return model;
    }

    public static ArrayList<Customer> getList(Cursor cursor) {
        ArrayList<Customer> list = new ArrayList<>();
        // Reads from the cursor's current position to the end. The caller keeps ownership of the
        // cursor.
        while (cursor.moveToNext()) {
            list.add(get(cursor));
        }
        return list;
    }
    // endregion


    // region Static
    public static String getType(int type) {
        // Starts from the "other" label, so TYPE_OTHER, TYPE_CLIENT_AS_HOSTESS and any unknown
        // value all get it. Only TYPE_HOST and TYPE_CTG get their own labels.
        String ret = MainApplication.context().getString(R.string.other);
        switch (type) {

            case TYPE_HOST:
                ret = MainApplication.context().getString(R.string.hostess);
                break;
            case TYPE_CTG:
                ret = MainApplication.context().getString(R.string.ctg);
                break;

        }
        return ret;
    }

    /**
     * Builds a customer from one device contact. The name and the postal address come from two
     * queries on ContactsContract.Data, and the phone and email come from the lists the caller
     * passes in. Fields with no matching data keep their empty defaults.
     */
    public static Customer getCustomerFromPhoneContact(ContentResolver cr, String contactID, ArrayList<Phone> phones, ArrayList<Email> emails) {
        Customer customer = new Customer();
        // Get contacts name
        String where = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " =?";
        // The values must follow the order of the placeholders in the where clause: MIME type
        // first, then contact id.
        String[] params = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, contactID};

        // Results are sorted by given name, and only the first row is used.
        Cursor name = cr.query(ContactsContract.Data.CONTENT_URI, null, where, params, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);

        if (name.moveToFirst()) {
            customer.firstName = name.getString(name.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
            customer.secondName = name.getString(name.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
        }
        name.close();

        // Get address
        String addressWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
        // This where clause puts the contact id first, so the values are in the reverse order of
        // the name query.
        String[] addressParams = new String[]{contactID, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};

        Cursor address = cr.query(ContactsContract.Data.CONTENT_URI, null, addressWhere, addressParams, null);

        if (address.moveToFirst()) {
            customer.street = address.getString(address.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
            customer.town = address.getString(address.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
            customer.postalCode = address.getString(address.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
            customer.country = address.getString(address.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
        }

        // Each cursor is closed right after its first row is read.
        address.close();
        if (phones.size() > 0) {
            // Only the first phone and the first email in the lists are kept.
            customer.telephone = phones.get(0).telephone;
        }
        if (emails.size() > 0) {
            customer.email = emails.get(0).emailAddress;
        }
        return customer;
    }
    // endregion

    // region Methods
    public String getFullName() {
        String ret = "";
        // Returns "" when both names are empty. Otherwise the trim drops the stray space, so only
        // a family name of "Dupont" gives "Dupont".
        if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(secondName)) {
            ret = String.format("%s %s", firstName, secondName).trim();
        }
        return ret;
    }

    public String getFullAddress() {
        // Empty parts are not skipped: a customer with no address at all gives ",  , ".
        return String.format("%s, %s %s, %s", street, postalCode, town, country);
    }

    public Map<String, Object> getParamsForSaveExisting() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("CUNO", codeClient);
        // The first two letters of the country are sent as EDES and CSCD, so "FRANCE" gives "FR".
        // Shorter values leave both keys out.
        if (country.length() >= 2) {
            params.put("EDES", country.substring(0, 2));
            params.put("CSCD", country.substring(0, 2));
        }
        return getParamsForSaveCommon(params);
    }

    public Map<String, Object> getParamsForSaveNew() {
        HashMap<String, Object> params = new HashMap<>();
        // A new customer is sent with this fixed CUNO pattern instead of a real code.
        params.put("CUNO", "2??????");
        if (country.length() >= 2) {
            // "FRANCE" gives CUTM "HMODELEFR". If the country is shorter than two characters, the
            // key is left out.
            params.put("CUTM", "HMODELE" + country.substring(0, 2));
        }
        return getParamsForSaveCommon(params);
    }

    /**
     * Adds the shared fields to the given map and returns that same map. CONO is always "100", and
     * both CUNM and YREF take secondName.
     */
    public Map<String, Object> getParamsForSaveCommon(HashMap<String, Object> params) {
        params.put("CONO", "100");
        params.put("CUNM", secondName);
        params.put("CUA1", street);
        // Joins postal code and town with a space, in the same format toJson uses for CUA3.
        params.put("CUA3", String.format("%s %s", postalCode, town));
        params.put("CUA4", country);
        params.put("TOWN", town);
        params.put("PONO", postalCode);
        params.put("YREF", secondName);
        params.put("YRE2", firstName);

        params.put("MAIL", email);
        params.put("PHNO", telephone);

        return params;
    }

    public Map<String, Object> getParamsForAssignContactToUser() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("CONO", "100");
        // CHCT comes from the stored PREF_CUNO preference.
        params.put("CHCT", PreferenceHelper.getFromPref("PREF_CUNO"));
        params.put("CUNO", codeClient);
        // Today's date as eight digits, year first.
        params.put("DATE", DatesHelper.getCurrentDate("yyyyMMdd"));
        // MBST is sent as the text "1", the same value as TYPE_HOST.
        params.put("MBST", "1");
        return params;
    }

    public Map<String, Object> getParamsForDelete() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("CUNO", codeClient);
        return params;
    }

    /**
     * Builds a fixed in-memory customer with a preset name, phone, code and status TYPE_CTG.
     * Nothing is read from the database or JSON.
     */
    public static Customer getServiceCommercial() {
        Customer customer = new Customer();
        customer.firstName = "Service";
        customer.secondName = "Commercial";
        customer.status = TYPE_CTG;
        customer.telephone = "0100000000";
        customer.codeClient = "1000000";
        return customer;
    }

    public static String getNewCodeClient() {
        // The current time in milliseconds as a decimal string, so two calls in the same
        // millisecond return the same code.
        return "" + Calendar.getInstance().getTimeInMillis();
    }

    public static ArrayList<String> onUpgrade(int oldVersion) {
        // Returns no statements, so the customers table is not altered on upgrade.
        return new ArrayList<>();
    }
    // endregion
}
