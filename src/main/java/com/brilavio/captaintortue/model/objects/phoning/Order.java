/*
 * Stores orders (a cuno, content text and a sent date) in the orders table and builds them from
 * JSON arrays. The content text may carry one link wrapped in a pair of '#' marks; getUrl pulls it
 * out and getContentWithUrl swaps it for an HTML anchor whose text is the click_here string
 * resource. Table creation is also run by onUpgrade for databases older than version 7.
 */
package com.brilavio.captaintortue.model.objects.phoning;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.brilavio.captaintortue.MainApplication;
import com.brilavio.captaintortue.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order {
    public static final String table_name = "orders";

    public static final String column_id = "_id";
    public static final String column_cuno = "cuno";
    public static final String column_content = "content";
    public static final String column_sentDate = "sent_date";

    public int id;
    public String cuno;
    public String content;
    public String sentDate;

    /**
     * DB actions
     */
    public static String createTable() {
        return new StringBuilder().append("CREATE TABLE ").append(table_name).append(" (")
                .append(column_id).append(" INTEGER PRIMARY KEY AUTOINCREMENT , ")
                .append(column_cuno).append(" TEXT NOT NULL , ")
                .append(column_content).append(" TEXT NOT NULL , ")
                .append(column_sentDate).append(" INTEGER NOT NULL ")
                .append(")")
                .toString();
    }

    public static String dropTable() {
        return "DROP TABLE IF EXISTS " + table_name;
    }

    public static ArrayList<String> onUpgrade(int version) {
        ArrayList<String> queries = new ArrayList<String>();

        // For versions below 7 the upgrade creates the table; version 7 and later get no
        // statements.
        if (version < 7) {
            queries.add(createTable());
        }

        return queries;
    }

    /**
     * Content values
     */
    public static ContentValues getContentValues(Order order) {
        ContentValues contentValues = new ContentValues();

        // Unlike Call, the id is written too, so ids taken from JSON are kept in the table.
        contentValues.put(column_id, order.id);
        contentValues.put(column_cuno, order.cuno);
        contentValues.put(column_content, order.content);
        contentValues.put(column_sentDate, order.sentDate);

        return contentValues;
    }

    /**
     * DB
     */
    public static Order get(Cursor cursor) {
        int index = 0;
        Order order = new Order();
        order.id = cursor.getInt(index++);
        order.cuno = cursor.getString(index++);
        order.content = cursor.getString(index++);
        order.sentDate = cursor.getString(index++);

        return order;
    }

    public static ArrayList<Order> getList(Cursor cursor) {
        ArrayList<Order> items = new ArrayList<Order>();
        while (cursor.moveToNext()) {
            items.add(get(cursor));
        }

        return items;
    }

    /**
     * JSON
     */
    public static Order fromJson(JSONObject jObject) {
        Order item = new Order();
        // Missing keys fall back to 0 or empty strings instead of throwing.
        item.id = jObject.optInt("id", 0);
        item.cuno = jObject.optString("cuno", "");
        item.content = jObject.optString("content", "");
        item.sentDate = jObject.optString("sent_date", "");

        return item;
    }

    public static ArrayList<Order> fromJson(JSONArray array) {
        ArrayList<Order> items = new ArrayList<Order>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // An entry that is not a JSON object makes getJSONObject throw; it is skipped and
                // the loop goes on with the rest.
                try {
                    Order item = fromJson(array.getJSONObject(i));
                    if (item != null) {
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
    public static String getUrl(String content) {
        // Counts every '#' in the text, and a link is taken only when there are exactly two. E.g.
        // "a#b#c" gives "b", while "a#b#c#d" or text without '#' gives "".
        Pattern p = Pattern.compile("[#]");
        Matcher m = p.matcher(content);
        int count = 0;

        while (m.find()) {
            count++;
        }

        String url = "";

        if (count == 2) {
            int first = content.indexOf('#') + 1;
            // Searching from just past the first '#' finds the closing mark, so the substring
            // excludes both marks.
            int last = content.indexOf('#', first);
            url = content.substring(first, last);
        }

        return url;
    }

    public String getCleanUrl() {
        // Removes each literal "<href>" tag from the extracted link.
        return Order.getUrl(content).replaceAll("<href>", "");
    }

    public String getContentWithUrl() {
        return Order.getContentWithUrl(content);
    }

    public static String getContentWithUrl(String content) {
        String contentsUrl = Order.getUrl(content);

        // Replaces the marked part, marks included, with a space-padded anchor: "Go #b# now"
        // becomes "Go  <a href="b">...</a>  now" with the click_here text inside. An empty link
        // (no pair, or "##") returns the content untouched. Reading the resource needs
        // MainApplication's context.
        return !TextUtils.isEmpty(contentsUrl) ? content.replace("#" + contentsUrl + "#", " <a href=\"" + contentsUrl + "\">" + MainApplication.context().getString(R.string.click_here) + "</a> ") : content;
    }

    public static String getStartDate() {
        // Returns a fixed timestamp string in yyyy-MM-dd HH:mm:ss form.
        return "2015-06-01 00:00:00";
    }
}
