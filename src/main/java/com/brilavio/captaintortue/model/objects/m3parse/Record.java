/*
 * Holds one name/value pair read from a JSON object's "Name" and "Value" keys, both defaulting to
 * empty strings, and parses arrays of such pairs for MiRecord; onUpgrade adds no schema
 * statements.
 */
package com.brilavio.captaintortue.model.objects.m3parse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Record {
    public String name;
    public String value;

    public Record() {
        this.name = "";
        this.value = "";
    }

    public static Record fromJson(JSONObject json) {
        Record item = new Record();

        item.name = json.optString("Name", "");
        item.value = json.optString("Value", "");

        return item;
    }

    public static ArrayList<Record> fromJson(JSONArray jsonArray) {
        ArrayList<Record> items = new ArrayList<>();

        // A null array gives an empty list, and entries that are not objects are skipped through
        // the caught JSONException.
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    Record item = Record.fromJson(jsonArray.getJSONObject(i));

                    if (item != null) {
                        items.add(item);
                    }
                } catch (JSONException ignore) {}
            }
        }

        return items;
    }

    // update db script
    public static ArrayList<String> onUpgrade(int oldDbVersion) {
        ArrayList<String> ret = new ArrayList<>();

        return ret;
    }

}
