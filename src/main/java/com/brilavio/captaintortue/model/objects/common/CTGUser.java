/*
 * Converts a user record (id, cuno) between JSON, the ctgusers SQLite table, ContentValues and
 * Cursor rows. The JSON side uses the key "CUNO", but the table column is "cuno". toJson writes
 * the same "CUNO" key that fromJson reads, so a round trip keeps the value. get(Cursor) reads by
 * position, so queries must return columns in allColumns order.
 */
package com.brilavio.captaintortue.model.objects.common;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CTGUser {
    //object_fields
    public int id;
    /**
     * Starts as an empty string, so a fresh or JSON-built object never holds a null cuno.
     */
    public String cuno = "";

    //columns_for_db
    public static final String table_name = "ctgusers";
    public static final String column_id = "id";
    public static final String column_cuno = "cuno";

    /**
     * Array of all DB columns of table
     */
    public static String[] allColumns = new String[]{
            column_id,
            column_cuno
    };

    public static CTGUser fromJson(JSONObject jsonObject) {
        CTGUser item = new CTGUser();

        // A missing or non-numeric id becomes 0.
        item.id = jsonObject.optInt(column_id, 0);
        // Surrounding whitespace is trimmed, so "  C1 " is stored as "C1"; a missing key gives "".
        item.cuno = jsonObject.optString("CUNO", "").trim();

        return item;
    }

    public static ArrayList<CTGUser> fromJson(JSONArray array) {
        ArrayList<CTGUser> itemArrayList = new ArrayList<>();
        // A null array yields an empty list. An element that is not an object throws JSONException
        // and is skipped, so the result can be shorter than the input.
        if (null != array) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    CTGUser oneItem = fromJson(array.getJSONObject(i));
                    if (null != oneItem) {
                        itemArrayList.add(oneItem);
                    }
                } catch (JSONException e) {
                }
            }
        }
        return itemArrayList;
    }

    public static JSONArray toJson(ArrayList<CTGUser> arrayList) {
        JSONArray items = new JSONArray();
        // The list must not be null, since size() is called on it directly.
        for (int i = 0; i < arrayList.size(); i++) {
            JSONObject oneItem = toJson(arrayList.get(i));
            if (null != oneItem) {
                items.put(oneItem);
            }
        }
        return items;
    }

    public static JSONObject toJson(CTGUser item) {
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("CUNO", item.cuno);
            jsonObject.put(CTGUser.column_id, item.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public static String createTable() {
        // cuno is NOT NULL, so inserting a null cuno fails.
        String sqlCreate = "CREATE TABLE " + CTGUser.table_name + " (" +
                CTGUser.column_id + " INTEGER PRIMARY KEY AUTOINCREMENT , " +
                CTGUser.column_cuno + " TEXT NOT NULL " +
                ")";
        return sqlCreate;
    }

    public static String dropTable() {
        String sqlDrop = "DROP TABLE IF EXISTS " + CTGUser.table_name;

        return sqlDrop;
    }

    /**
     * No migration statements exist for this table at any old version.
     */
    public static ArrayList<String> onUpgrade(int oldVersion) {
        ArrayList<String> ret = new ArrayList<>();
        return ret;
    }

    /**
     * Construct the ContentValues using the given object
     *
     * @param item current object with data
     * @return created ContentValues
     * @see ContentValues
     */
    public static ContentValues getContentValues(CTGUser item) {
        ContentValues values = new ContentValues();

        // The id is included, so an insert stores the given value as the key; an id of 0 is stored
        // as 0 instead of a generated key.
        values.put(CTGUser.column_id, item.id);
        values.put(CTGUser.column_cuno, item.cuno);

        return values;
    }

    /**
     * Get the CTGUser from the current line in cursor
     *
     * @param cursor the cursor to extract
     * @return newly created CTGUser
     */
    public static CTGUser get(Cursor cursor) {
        CTGUser item = new CTGUser();

        int index = 0;

        // Column 0 must be id and column 1 cuno, in the allColumns order.
        item.id = cursor.getInt(index++);
        item.cuno = cursor.getString(index++);

        return item;
    }

}
