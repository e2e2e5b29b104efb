/*
 * Turns JSON shaped as an "MIRecord" array of entries, each with a "RowIndex" and a "NameValue"
 * list of pairs, into MiRecord objects by way of Record. getFormattedJson flattens those objects
 * back into plain JSON objects keyed by pair name. checkIsMasterRecordForMiRecord scans the same
 * structure for a "DOUB" pair. JSON errors are caught, which yields empty lists, empty arrays or
 * false instead of exceptions.
 */
package com.brilavio.captaintortue.model.objects.m3parse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiRecord {
    public String rowIndex;
    public ArrayList<Record> records;

    private static MiRecord fromJson(JSONObject json) {
        MiRecord item = new MiRecord();

        // A missing "RowIndex" leaves an empty string.
        item.rowIndex = json.optString("RowIndex", "");
        item.records = null;

        // When "NameValue" is not an array, getJSONArray throws and the single-object form is
        // tried next; if neither form is present, records ends up as an empty list, not null, so
        // callers can iterate it.
        try {
            JSONArray recordsJson = json.getJSONArray("NameValue");
            item.records = Record.fromJson(recordsJson);
        } catch (JSONException ignore) {
            item.records = null;
        }
        // "NameValue" may hold a single object instead of an array
        if (item.records == null) {
            item.records = new ArrayList<>();

            try {
                JSONObject recordJson = json.getJSONObject("NameValue");
                item.records.add(Record.fromJson(recordJson));
            } catch (JSONException ignore) {
            }
        }

        return item;
    }

    public static ArrayList<MiRecord> fromJson(JSONArray jsonArray) {
        ArrayList<MiRecord> items = new ArrayList<>();

        // A null array gives an empty list, and entries that are not objects are skipped through
        // the caught JSONException.
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    MiRecord item = MiRecord.fromJson(jsonArray.getJSONObject(i));

                    if (item != null) {
                        items.add(item);
                    }
                } catch (JSONException ignore) {
                }
            }
        }

        return items;
    }

    public static Boolean checkIsMasterRecordForMiRecord(JSONObject json){
        try {
            JSONArray miRecords = json.getJSONArray("MIRecord");
            for (int i = 0; i < miRecords.length(); i++) {

                // If an entry's "NameValue" is a single object rather than an array, this throws
                // and the whole scan ends with false.
                ArrayList<Record> records = Record.fromJson(miRecords.getJSONObject(i).getJSONArray("NameValue"));
                for (Record item: records) {
                    // Only the first "DOUB" pair found across all entries decides: a trimmed value
                    // of "MASTER" or blank gives true, anything else gives false; with no "DOUB"
                    // at all the method returns false.
                    if (item.name.trim().equals("DOUB"))
                        return item.value.trim().equals("MASTER")  || item.value.trim().isEmpty();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    private static JSONArray toJson(ArrayList<MiRecord> miRecords) {
        JSONArray jsonArray = new JSONArray();

        try {
            for (int j = 0; j < miRecords.size(); j++) {
                JSONObject obj = new JSONObject();
                // RowIndex is dropped, and when one entry repeats a name the last value wins
                // because put replaces.
                for (int i = 0; i < miRecords.get(j).records.size(); i++) {
                    obj.put(miRecords.get(j).records.get(i).name, miRecords.get(j).records.get(i).value);
                }

                jsonArray.put(obj);
            }

        } catch (JSONException e){
            e.printStackTrace();
        }

        return jsonArray;
    }

    public static JSONArray getFormattedJson(JSONObject json){
        JSONArray result;
        try {
            // For {"MIRecord":[{"RowIndex":"0","NameValue":[{"Name":"A","Value":"1"}]}]} the
            // result is [{"A":"1"}]; a missing "MIRecord" gives an empty array.
            JSONArray miRecords = json.getJSONArray("MIRecord");
            ArrayList<MiRecord> miRecordsList = MiRecord.fromJson(miRecords);

            result = toJson(miRecordsList);

        } catch (JSONException e) {
            e.printStackTrace();
            result = new JSONArray();
        }

        return result;
    }

    public static ArrayList<String> onUpgrade(int oldDbVersion) {
        ArrayList<String> ret = new ArrayList<>();

        return ret;
    }

}
