/*
 * Converts image records (id, link, content) between JSON, the images SQLite table, ContentValues
 * and Cursor rows, and builds one from a phone contact id. JSON uses the key "id" while the column
 * is "_id". getContentValues leaves the id out, so the autoincrement key assigns it on insert. get
 * reads columns by position in the order _id, link, content.
 */
package com.brilavio.captaintortue.model.objects.common;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Image {

    //object_fields
    public int id;
    /**
     * Unlike CTGUser.cuno, link and content start as null; getImageFromPhoneContact sets only
     * content.
     */
    public String link;
    public String content;

    //columns_for_db
    public static final String table_name = "images";

    public static final String column_id = "_id";
    public static final String column_link = "link";
    public static final String column_content = "content";



    public static Image fromJson(JSONObject jsonObject) {
        Image item = new Image();

        // A missing id gives 0, and missing strings give "".
        item.id = jsonObject.optInt("id", 0);
        item.link = jsonObject.optString("link", "");
        item.content = jsonObject.optString("content", "");

        return item;
    }

    public static ArrayList<Image> fromJson(JSONArray array) {
        ArrayList<Image> itemArrayList = new ArrayList<>();
        if (null != array) {
            // A non-object element throws JSONException and is skipped; a null array yields an
            // empty list.
            for (int i = 0; i < array.length(); i++) {
                try {
                    Image oneItem = fromJson(array.getJSONObject(i));
                    if (null != oneItem) {
                        itemArrayList.add(oneItem);
                    }
                } catch (JSONException e) {
                }
            }
        }
        return itemArrayList;
    }

    public static JSONArray toJson(ArrayList<Image> arrayList) {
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

    public static JSONObject toJson(Image item) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", item.id);
            // org.json's put with a null value removes the key, so a null link is left out and
            // reads back as "" through fromJson.
            jsonObject.put("link",item.link);
            jsonObject.put("content",item.content);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }





    public static String dropTable() {
        String sqlDrop = "DROP TABLE IF EXISTS " + Image.table_name;

        return sqlDrop;
    }

    public static String createTable() {
        // link and content are both NOT NULL, so any insert must supply non-null strings for them.
        String sqlCreate = "CREATE TABLE " + Image.table_name + " (" +
                Image.column_id + " INTEGER PRIMARY KEY AUTOINCREMENT , " +
                Image.column_link + " TEXT NOT NULL , " +
                " " + Image.column_content + " TEXT NOT NULL " +
                ")";

        return sqlCreate;
    }

    /**
     * No migration statements exist for this table at any old version.
     */
    public static ArrayList<String> onUpgrade(int oldVersionDB) {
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
    public static ContentValues getContentValues(Image item) {
        ContentValues values = new ContentValues();

        // _id is left out on purpose, so the database generates it on insert.
        values.put(Image.column_link, item.link);
        values.put(Image.column_content, item.content);


        return values;
    }




    /**
     * Get the Image from the current line in cursor
     *
     * @param cursor the cursor to extract
     * @return newly created Image
     */
    public static Image get(Cursor cursor) {
        Image item = new Image();

        int index = 0;

        // Reads rely on the query returning _id, link and content in that order.
        item.id = cursor.getInt(index++);
        item.link = cursor.getString(index++);
        item.content = cursor.getString(index++);


        return item;
    }

    /**
     * Get the list of Images from the current cursor
     *
     * @param cursor the cursor to extract
     * @return ArrayList with the list, empty if cursor is closed or empty
     */
    public static ArrayList<Image> getList(Cursor cursor) {
        ArrayList<Image> list = new ArrayList<>();

        // A new cursor sits before the first row, so this loop reads every row; if the cursor was
        // already advanced, reading starts at the next row.
        while (cursor.moveToNext()) {
            list.add(get(cursor));
        }

        return list;
    }


    public static Image getImageFromPhoneContact (String contactId){
        Image image = new Image();
        // Long.parseLong throws NumberFormatException for a non-numeric id. For "42", content
        // becomes the contacts content URI with "/42" appended, while id stays 0 and link stays
        // null.
        image.content = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId)).toString();
        return image;
    }
}
