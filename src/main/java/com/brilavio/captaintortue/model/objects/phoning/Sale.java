/*
 * Stores sales in the sales table and builds them from JSON arrays, tying a user cuno, a hostess
 * cuno and a workshop contract number to a gross total and a client flag. Rows come back through
 * get or getList; getWithWorkshop also keeps the start time of a joined workshop so
 * getWorkshopDateValue can show it.
 */
package com.brilavio.captaintortue.model.objects.phoning;

import android.content.ContentValues;
import android.database.Cursor;

import com.brilavio.captaintortue.helpers.DatesHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sale {
    public static final String table_name = "sales";

    public static final String column_id = "_id";
    public static final String column_userCuno = "user_cuno";
    public static final String column_hostessCuno = "hostess_cuno";
    public static final String column_workshopContractNumber = "workshop_contract_number";
    public static final String column_countryCode = "country_code";
    public static final String column_salesTotalBrut = "sales_total_brut";
    public static final String column_isClient = "is_client";

    public int id;
    public String userCuno = "";
    public String hostessCuno = "";
    public String workshopContractNumber = "";
    public String countryCode = "";
    public int salesTotalBrut;
    public int isClient;
    /**
     * Stays null unless getWithWorkshop filled it, in which case getWorkshopDateValue shows
     * "-/-/-".
     */
    private String workshopStartAt; // Used to store start_at in Workshops. Not in DB or in json

    /**
     * DB actions
     */
    public static String createTable() {
        // The extra " " appends only add whitespace between column definitions, which SQLite
        // ignores.
        return new StringBuilder().append("CREATE TABLE ").append(table_name).append(" (")
                .append(column_id).append(" INTEGER PRIMARY KEY AUTOINCREMENT , ")
                .append(column_userCuno).append(" TEXT NOT NULL , ")
                .append(column_hostessCuno).append(" TEXT NOT NULL , ")
                .append(column_workshopContractNumber).append(" INTEGER NOT NULL , ")
                .append(" ")
                .append(column_countryCode).append(" TEXT NOT NULL , ")
                .append(" ")
                .append(column_salesTotalBrut).append(" INTEGER NOT NULL , ")
                .append(" ")
                .append(column_isClient).append(" INTEGER NOT NULL ")
                .append(")")
                .toString();
    }

    public static String dropTable() {
        return "DROP TABLE IF EXISTS " + table_name;
    }

    public static ArrayList<String> onUpgrade(int version) {
        // No statements for any version; the sales table is left as it is.
        ArrayList<String> queries = new ArrayList<String>();

        return queries;
    }

    /**
     * Content values
     */
    public static ContentValues getContentValues(Sale sale) {
        ContentValues contentValues = new ContentValues();

        // The id is written too, so ids from JSON keep their value in the table.
        contentValues.put(column_id, sale.id);
        contentValues.put(column_userCuno, sale.userCuno);
        contentValues.put(column_hostessCuno, sale.hostessCuno);
        contentValues.put(column_workshopContractNumber, sale.workshopContractNumber);
        contentValues.put(column_countryCode, sale.countryCode);
        contentValues.put(column_salesTotalBrut, sale.salesTotalBrut);
        contentValues.put(column_isClient, sale.isClient);

        return contentValues;
    }

    /**
     * DB
     */
    public static Sale get(Cursor cursor) {
        // Positional reads: the cursor must give the seven sales columns in table order starting
        // at index 0.
        int index = 0;
        Sale sale = new Sale();
        sale.id = cursor.getInt(index++);
        sale.userCuno = cursor.getString(index++);
        sale.hostessCuno = cursor.getString(index++);
        sale.workshopContractNumber = cursor.getString(index++);
        sale.countryCode = cursor.getString(index++);
        sale.salesTotalBrut = cursor.getInt(index++);
        sale.isClient = cursor.getInt(index++);

        return sale;
    }

    // Join
    public static Sale getWithWorkshop(Cursor cursor) {
        Sale sale = get(cursor);
        // Index 7 is the column right after the seven sales columns, so a join query must select
        // the sales columns first and the workshop start time eighth.
        sale.workshopStartAt = cursor.getString(7);

        return sale;
    }

    public static ArrayList<Sale> getList(Cursor cursor) {
        ArrayList<Sale> sales = new ArrayList<Sale>();
        while (cursor.moveToNext()) {
            // Uses get, not getWithWorkshop, so items built here carry no workshop start and show
            // "-/-/-".
            sales.add(get(cursor));
        }

        return sales;
    }

    /**
     * JSON
     */
    public static Sale fromJson(JSONObject jObject) {
        Sale sale = new Sale();
        sale.id = jObject.optInt("id", 0);
        // JSON keys differ from the column names: user_number, hostess_number and workshop_number
        // feed the three number fields. Missing keys give "" or 0.
        sale.userCuno = jObject.optString("user_number", "");
        sale.hostessCuno = jObject.optString("hostess_number", "");
        sale.workshopContractNumber = jObject.optString("workshop_number", "");
        sale.countryCode = jObject.optString("country_code", "");
        sale.salesTotalBrut = jObject.optInt("sales_total_brut", 0);
        sale.isClient = jObject.optInt("is_client", 0);

        return sale;
    }

    public static ArrayList<Sale> fromJson(JSONArray array) {
        ArrayList<Sale> sales = new ArrayList<Sale>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    // Entries that are not JSON objects throw and are skipped; the rest are kept.
                    Sale sale = fromJson(array.getJSONObject(i));
                    if (sale != null) {
                        sales.add(sale);
                    }
                } catch (JSONException e) {

                }
            }
        }
        return sales;
    }

    /**
     * Misc
     */
    public String getWorkshopDateValue() {
        // Null gives "-/-/-"; otherwise the start value passes through DatesHelper, first with the
        // stored pattern yyyyMMddHHmm and then with the display pattern dd/MM/yy.
        return workshopStartAt == null ? "-/-/-" : DatesHelper.getFormattedDate(DatesHelper.getFormattedDate(workshopStartAt, "yyyyMMddHHmm"), "dd/MM/yy");
    }
}
