/*
 * Email addresses tied to a customer by customerId, moved between four forms: server JSON objects,
 * rows of the SQLite "emails" table, Customer records and the device address book. The static
 * factories turn JSON and Customer data into instances. getContentValues turns an instance into an
 * insert payload, and get/getList rebuild instances from a query cursor whose columns follow the
 * createTable order. Every member except the public fields is static, so an instance is plain
 * data.
 */
package com.brilavio.captaintortue.model.objects.contacts;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Email {

    //region Variables
    public static final String table_name = "emails";
    public static final String column_id = "_id";
    public static final String column_position = "position";
    public static final String column_email_address = "email_address";
    public static final String column_customer_id = "customer_id";

    /**
     * Local row key, filled from JSON "id" or cursor column 0. getContentValues leaves it out, so
     * on insert SQLite's AUTOINCREMENT picks it.
     */
    public int id;
    public int position;
    public String emailAddress = "";
    public String customerId = "";
    //endregion

    //region Functions
    public static Email fromJson(JSONObject json) {
        Email ret = new Email();

        ret.id = json.optInt("id", 0);
        ret.position = json.optInt("position", 0);
        ret.emailAddress = json.optString("email_address", "");
        ret.customerId = json.optString("customer_id", "");

        return ret;
    }

    public static ArrayList<Email> fromJson(JSONArray jsonArr) {

        ArrayList<Email> emails = new ArrayList<>();

        if (jsonArr != null) {

            // An element that is not a JSON object makes getJSONObject throw; the empty catch
            // drops only that element and the loop goes on, so ["x", {...}] gives a one-item list.
            for (int i = 0; i < jsonArr.length(); ++i) {
                try {
                    Email email = fromJson(jsonArr.getJSONObject(i));
                    if (email != null) {
                        emails.add(email);
                    }
                } catch (JSONException e) {
                }
            }
        }

        return emails;

    }

    public static JSONArray toJson(ArrayList<Email> emails) {
        JSONArray ret = new JSONArray();

        // Elements map one to one in list order, and toJson always returns an object, so the
        // output length equals emails.size().
        for (int i = 0; i < emails.size(); ++i) {
            JSONObject json = toJson(emails.get(i));
            if (json != null) {
                ret.put(json);
            }
        }

        return ret;
    }

    public static JSONObject toJson(Email email) {
        JSONObject ret = new JSONObject();

        try {
            ret.put("id", email.id);
            ret.put("position", email.position);
            ret.put("email_address", email.emailAddress);
            ret.put("customer_id", email.customerId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static Email saveFromCustomer(Customer customer) {
        // Builds an unsaved record: id stays 0 and position is fixed at 0.
        Email ret = new Email();

        ret.position = 0;
        // replaceAll treats " " as a pattern matching a single space, so only plain spaces are
        // removed; "AB 12 3" becomes "AB123" while tabs stay.
        ret.customerId = customer.codeClient.replaceAll(" ", "");
        ret.emailAddress = customer.email.replaceAll(" ", "");

        return ret;
    }

    public static ArrayList<Email> saveFromCustomer(ArrayList<Customer> customers) {
        ArrayList<Email> ret = new ArrayList<>();

        // A null list gives an empty result. Unlike the Phone version, entries whose address is
        // empty are kept.
        if (customers != null) {

            for (int i = 0; i < customers.size(); ++i) {
                Email email = Email.saveFromCustomer(customers.get(i));
                if (email != null) {
                    ret.add(email);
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
        // _id is the first column, so get reads it at index 0, then position, email_address and
        // customer_id at indexes 1 to 3.
        return "CREATE TABLE " + table_name + " ("
                + column_id + " INTEGER PRIMARY KEY AUTOINCREMENT , "
                + column_position + " INTEGER NOT NULL , "
                + column_email_address + " TEXT NOT NULL , "
                + column_customer_id + " TEXT NOT NULL "
                + ")";
    }

    /**
     * No migrations exist for this table: any old version yields an empty list, so the caller runs
     * nothing here.
     */
    public static ArrayList<String> onUpgrade(int oldDbVersion) {
        ArrayList<String> ret = new ArrayList<>();

        return ret;
    }

    public static ContentValues getContentValues(Email email) {
        ContentValues ret = new ContentValues();

        ret.put(column_position, email.position);
        ret.put(column_email_address, email.emailAddress);
        ret.put(column_customer_id, email.customerId);

        return ret;
    }

    public static Email get(Cursor cursor) {
        Email ret = new Email();

        // Reads by position, not by name, so the query must return all columns in createTable
        // order, as SELECT * on this table does.
        ret.id = cursor.getInt(0);
        ret.position = cursor.getInt(1);
        ret.emailAddress = cursor.getString(2);
        ret.customerId = cursor.getString(3);

        return ret;
    }

    public static ArrayList<Email> getList(Cursor cursor) {
        ArrayList<Email> ret = new ArrayList<>();

        // moveToNext starts from the cursor's current position, so rows the cursor has already
        // passed are not read; the cursor is left open for the caller.
        while (cursor.moveToNext()) {
            Email email = Email.get(cursor);
            ret.add(email);
        }

        return ret;
    }
    //endregion

    public static ArrayList<Email> getEmailsFromPhoneContact(ContentResolver cr, String id) {
        ArrayList<Email> ret = new ArrayList<>();

        Uri emailContentUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        // Asks the contacts provider for the email data rows of one contact, binding id to the
        // placeholder rather than splicing it into the selection.
        Cursor emailCur = cr.query(emailContentUri, null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                new String[]{id}, null);

        while (emailCur.moveToNext()) {
            // Only the address is filled; customerId, position and id keep their defaults, so
            // these records are not yet tied to a customer.
            Email email = new Email();

            String emailAddress = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
            email.emailAddress = emailAddress;

            ret.add(email);

        }
        // Closed once all rows are read, so the provider cursor is released before the list is
        // returned.
        emailCur.close();

        return ret;
    }

}
