/*
 * Stores product brands in the brands table and builds them from JSON, where each entry carries
 * only a ctg number under OBV1. restoreNameAndIdOfBrand fills id and name for the known numbers
 * and the array parser drops the rest. A selected flag held only in memory, toggled by
 * changeSelection, decides which brands makeBrandsCtgNumbers puts into its code string.
 */
package com.brilavio.captaintortue.model.objects.workshops;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.brilavio.captaintortue.MainApplication;
import com.brilavio.captaintortue.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Brand {
    public static final String table_name = "brands";

    /**
     * This table's key column is "id", not "_id" as in the other tables.
     */
    public static final String column_id = "id";
    public static final String column_name = "name";
    public static final String column_ctgNumber = "ctg_number";

    public int id;
    public String name;
    public int ctgNumber;

    /**
     * Not written by getContentValues or read by get, so a selection lives only in memory and
     * starts false.
     */
    private boolean selected;

    /**
     * DB actions
     */
    public static String createTable() {
        return new StringBuilder().append("CREATE TABLE ").append(table_name).append(" (")
                .append(column_id).append(" INTEGER PRIMARY KEY AUTOINCREMENT , ")
                .append(column_name).append(" TEXT NOT NULL , ")
                .append(column_ctgNumber).append(" INTEGER NOT NULL ")
                .append(")")
                .toString();
    }

    public static String dropTable() {
        return "DROP TABLE IF EXISTS " + table_name;
    }

    public static ArrayList<String> onUpgrade(int version) {
        ArrayList<String> queries = new ArrayList<String>();

        return queries;
    }

    /**
     * Content values
     */
    public static ContentValues getContentValues(Brand item) {
        ContentValues contentValues = new ContentValues();

        // id is written as given, so the fixed ids set from the ctg number are kept.
        contentValues.put(column_id, item.id);
        contentValues.put(column_name, item.name);
        contentValues.put(column_ctgNumber, item.ctgNumber);

        return contentValues;
    }

    /**
     * DB
     */
    public static Brand get(Cursor cursor) {
        int index = 0;
        Brand item = new Brand();
        item.id = cursor.getInt(index++);
        item.name = cursor.getString(index++);
        item.ctgNumber = cursor.getInt(index++);

        return item;
    }

    public static ArrayList<Brand> getList(Cursor cursor) {
        ArrayList<Brand> items = new ArrayList<Brand>();
        while (cursor.moveToNext()) {
            items.add(get(cursor));
        }

        return items;
    }

    /**
     * JSON
     */
    public static Brand fromJson(JSONObject jObject) {
        Brand item = new Brand();
        // Only the ctg number is read; if the switch below knows no match, id stays 0 and name
        // stays null.
        item.ctgNumber = jObject.optInt("OBV1", 0);

        return restoreNameAndIdOfBrand(item);
    }

    public static ArrayList<Brand> fromJson(JSONArray array) {
        ArrayList<Brand> items = new ArrayList<Brand>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    Brand item = fromJson(array.getJSONObject(i));
                    // Drops entries whose ctg number was not mapped, since their name is null;
                    // only ctg 1, 6 and 7 come through.
                    if (item != null && !TextUtils.isEmpty(item.name)) {
                        items.add(item);
                    }
                } catch (JSONException e) {

                }
            }
        }
        return items;
    }

    /**
     * Helpers
     */
    // The response only carries the ctg number, so the name and id of the brand are restored from it
    private static Brand restoreNameAndIdOfBrand(Brand response) {
        // Fixed mapping: ctg 1 gives id 2, ctg 6 gives id 1, ctg 7 gives id 3, each with its brand
        // string resource. Any other number leaves the object unchanged.
        switch (response.ctgNumber){
            case 1:
                response.id = 2;
                response.name = MainApplication.context().getString(R.string.brand_1);

                break;
            case 6:
                response.id = 1;
                response.name = MainApplication.context().getString(R.string.brand_2);
                break;
            case 7:
                response.id = 3;
                response.name = MainApplication.context().getString(R.string.brand_3);
                break;
        }

        return response;
    }

    /**
     * Builds the same three brands by ctg number and name, with id left at 0.
     */
    @Deprecated
    private static ArrayList<Brand> getDefaultBrands() {
        ArrayList<Brand> brands = new ArrayList<Brand>();

        Brand brand = new Brand();
        brand.name = MainApplication.context().getString(R.string.brand_1);
        brand.ctgNumber = 1;
        brands.add(brand);

        brand = new Brand();
        brand.name = MainApplication.context().getString(R.string.brand_2);
        brand.ctgNumber = 6;
        brands.add(brand);

        brand = new Brand();
        brand.name = MainApplication.context().getString(R.string.brand_3);
        brand.ctgNumber = 7;
        brands.add(brand);

        return brands;
    }

    public boolean getSelected() {
        return selected;
    }

    public void changeSelection() {
        selected = !selected;
    }

    public static String makeBrandsCtgNumbers(ArrayList<Brand> brands) {
        String brandsStr = "";

        for (int i = 0; i < brands.size(); i++) {
            if (brands.get(i).getSelected()) {
                // Appends each selected ctg number as at least two digits in list order: selecting
                // ctg 1 and 7 gives "0107", and nothing selected gives "". Numbers of 100 or more
                // take three digits.
                brandsStr = String.format("%s%02d", brandsStr, brands.get(i).ctgNumber);
            }
        }

        return brandsStr;
    }
}
