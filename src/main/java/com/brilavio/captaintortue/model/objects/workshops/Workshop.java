/*
 * Workshop model that moves data between two JSON feeds, rows of the workshops SQLite table and
 * request parameter maps. fromJson reads records with coded keys (AGNT, STDT, OREF…) into CTG
 * workshops, and fromJsonEvent reads web events with named keys. getContentValues writes rows and
 * get reads them back by column position in createTable order. startsAt and endsAt are kept as
 * 12-digit yyyyMMddHHmm strings, which nearly every display getter and getParamsFor* method parses
 * again. The public fields are shared, unguarded state that each of these paths reads or fills.
 */
package com.brilavio.captaintortue.model.objects.workshops;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.brilavio.captaintortue.MainApplication;
import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.helpers.CommonHelper;
import com.brilavio.captaintortue.helpers.DatesHelper;
import com.brilavio.captaintortue.helpers.PreferenceHelper;
import com.brilavio.captaintortue.misc.Constants;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Workshop {
    /**
     * Stored as an int flag so it maps directly onto the INTEGER column; only getEmailConfirmation
     * and setEmailConfirmation translate it to and from a boolean.
     */
    private int emailConfirmation;

    /**
     * Separator placed between brand codes in brandsIds; getParamsForSaveBase removes it again
     * before sending CUOR.
     */
    public static final char BRANDS_SEPARATOR = ';';
    public int id;
    public String customerCuno = "";
    public String contractNumber = "";
    /**
     * startsAt and endsAt must parse with "yyyyMMddHHmm"; createdAt is sent unchanged as AGDT, or
     * replaced by today's yyyyMMdd when empty.
     */
    public String startsAt = "";
    public String createdAt = "";
    public String endsAt = "";
    public String brandsIds = "";
    public int typeId;
    public int status;
    public String location = "";
    public String name = "";
    public long localId = 0;
    public static final int TYPE_CTG = 1;
    public static final int TYPE_PERSO = 2;
    public static final int TYPE_OTHER = 3;
    /**
     * fromJson copies AGST into status as sent, while getParamsForSaveBase always sends "10" and
     * getParamsForDelete sends "80".
     */
    public static final int STATUS_ACTUAL = 10;
    public static final int STATUS_DONE = 20;
    /**
     * Hours added to the start time in fromJson to derive endsAt, because those records carry no
     * end time.
     */
    public static final int DEFAULT_LENGTH = 3;  // By Hours
    /**
     * Filled only by getWithContact from cursor columns 14 and 15; never persisted, and read by
     * getName.
     */
    public String hostesFirstName;
    public String hostesSecondName;

    /**
     * Column names; createTable's column order fixes the cursor indices that get() reads.
     */
    public static final String column_id = "_id";
    public static final String column_customerCuno = "customer_cuno";
    public static final String column_contractNumber = "contract_number";
    public static final String column_starts_at = "starts_at";
    public static final String column_created_at = "created_at";
    public static final String column_ends_at = "ends_at";
    public static final String column_brandsIds = "brands_ids";
    public static final String column_typeId = "type_id";
    public static final String column_status = "status";
    public static final String column_location = "location";
    public static final String column_name = "name";
    public static final String column_localId = "local_id";
    public static final String column_comment = "comment";
    public static final String column_email_confirmation = "emailConfirmation";

    public static final String table_name = "workshops";
    public String comment = "";

    /**
     * Returns an empty list for every oldVersion, so the caller gets no upgrade statements for
     * this table.
     */
    public static ArrayList<String> onUpgrade(int oldVersion)
    {
        ArrayList<String> queries = new ArrayList<>();
        return queries;
    }

    public static Workshop fromJson(JSONObject object) {
        Workshop workshop = new Workshop();

        // replaceAll removes every space, both padding and any space inside the value.
        workshop.customerCuno = object.optString("AGNT", "").replaceAll(" ", "");
        workshop.contractNumber = object.optString("AGNO", "").replaceAll(" ", "");

        String date = object.optString("STDT", "").replaceAll(" ", "");
        String time = object.optString("OREF", "").replaceAll(" ", "").replaceAll(":", "");

        // OREF has its spaces and colons removed first: "14:30" becomes "1430" and is kept, while
        // "9:00" becomes "900" (three characters) and, like an empty value, falls back to "1400".
        if (time.length() != 4) {
            time = "1400";
        }

        // An 8-digit STDT date followed by the 4-digit time gives the 12 characters that the
        // "yyyyMMddHHmm" parse below expects.
        workshop.startsAt = String.format("%s%s", date, time);
        workshop.createdAt = object.optString("AGDT", "").replaceAll(" ", "");

        // The end time is the parsed start plus DEFAULT_LENGTH hours, so a 1400 start ends at
        // 1700, and a 2230 start ends at 0130 with Calendar rolling the date forward one day.
        Calendar endsAt = Calendar.getInstance();
        endsAt.setTime(DatesHelper.getFormattedDate(workshop.startsAt, "yyyyMMddHHmm"));
        endsAt.add(Calendar.HOUR, DEFAULT_LENGTH);

        workshop.endsAt = DatesHelper.getFormattedDate(endsAt.getTime(), "yyyyMMddHHmm");
        workshop.brandsIds = CommonHelper.insertCharacterForEveryNDistance(2, object.optString("CUOR", "").replaceAll(" ", ""), BRANDS_SEPARATOR);

        // Every record from this feed becomes TYPE_CTG, and name, location and comment stay empty.
        workshop.typeId = TYPE_CTG;

        // optInt gives 0 when AGST is missing or not numeric.
        workshop.status = object.optInt("AGST", 0);

        return workshop;
    }

    /**
     * A null array yields an empty list; entries that are not JSON objects throw JSONException and
     * are skipped, and the rest keep their order.
     */
    public static ArrayList<Workshop> fromJson(JSONArray array) {
        ArrayList<Workshop> workshops = new ArrayList<>();

        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    Workshop workshop = fromJson(array.getJSONObject(i));
                    if (workshop != null) {
                        workshops.add(workshop);
                    }
                } catch (JSONException ignored) {
                }
            }
        }

        return workshops;
    }

    // ----------- WEB EVENTS ------------ //

    public static Workshop fromJsonEvent(JSONObject object) {
        // Web events keep the server's event id in contractNumber, and
        // getParamsForSaveExistingEvent and getParamsForDeleteEvent send it back as id_event.
        Workshop workshop = new Workshop();

        workshop.customerCuno = object.optString("cuno", "").replaceAll(" ", "");
        workshop.contractNumber = object.optString("id", "");

        // A "yyyy-MM-dd HH:mm:ss" value loses its dashes, colons and space, leaving 14 digits; the
        // first 12 are yyyyMMddHHmm and the seconds are dropped. "length" carries the end
        // date-time in the same layout.
        String date = object.optString("date", "").replaceAll("-", "").replaceAll(":", "").replaceAll(" ", "");
        String endDate = object.optString("length", "").replaceAll("-", "").replaceAll(":", "").replaceAll(" ", "");

        // A date-only value such as "yyyy-MM-dd" leaves 8 digits and rejects the event;
        // fromJsonEvents drops the null.
        if (date.length() < 12 || endDate.length() < 12)
            return null;

        workshop.startsAt = date.substring(0, 12);
        workshop.endsAt = endDate.substring(0, 12);
        // Defaults to 0 when missing, which is no TYPE_ constant, so getType shows "other" and
        // getName takes the non-personal branch.
        workshop.typeId = object.optInt("id_type", 0);

        workshop.name = object.optString("name", "");
        workshop.location = object.optString("location", "");
        workshop.comment = object.optString("comment", "");

        return workshop;
    }

    /**
     * Same loop as fromJson(JSONArray), but it also discards the nulls that fromJsonEvent returns
     * for short dates.
     */
    public static ArrayList<Workshop> fromJsonEvents(JSONArray array) {
        ArrayList<Workshop> workshops = new ArrayList<>();

        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    Workshop workshop = fromJsonEvent(array.getJSONObject(i));
                    if (workshop != null) {
                        workshops.add(workshop);
                    }
                } catch (JSONException ignored) {
                }
            }
        }

        return workshops;
    }

    // ------------- Database ----------------//

    public static String createTable() {
        // Every column is NOT NULL, so each field that getContentValues writes must be non-null at
        // insert. Adding or reordering columns requires updating the positional reads in get() and
        // the 14/15 offsets in getWithContact.
        return  "CREATE TABLE " + table_name + " ("
                + column_id +" INTEGER PRIMARY KEY AUTOINCREMENT , "
                + column_customerCuno + " TEXT NOT NULL , "
                + column_contractNumber + " TEXT NOT NULL , "
                + column_starts_at + " TEXT NOT NULL ,  "
                + column_ends_at + " TEXT NOT NULL ,  "
                + column_brandsIds + " TEXT NOT NULL ,  "
                + column_typeId + " INTEGER NOT NULL ,  "
                + column_status + " INTEGER NOT NULL ,  "
                + column_location + " TEXT NOT NULL ,  "
                + column_name + " TEXT NOT NULL ,  "
                + column_localId + " INT64 NOT NULL ,  "
                + column_email_confirmation + " INTEGER NOT NULL ,  "
                + column_comment + " TEXT NOT NULL, "
                + column_created_at + " TEXT NOT NULL )";
    }

    public static String dropTable() {
        return "DROP TABLE IF EXISTS "+table_name;
    }

    /**
     * _id is left out so AUTOINCREMENT assigns it, and the hostess names are not stored.
     */
    public static ContentValues getContentValues(Workshop workshop) {

        ContentValues contentValues = new ContentValues();

        contentValues.put(column_customerCuno, workshop.customerCuno);
        contentValues.put(column_contractNumber, workshop.contractNumber);
        contentValues.put(column_starts_at, workshop.startsAt);
        contentValues.put(column_ends_at, workshop.endsAt);
        contentValues.put(column_brandsIds, workshop.brandsIds);
        contentValues.put(column_typeId, workshop.typeId);
        contentValues.put(column_status, workshop.status);
        contentValues.put(column_location, workshop.location);
        contentValues.put(column_name, workshop.name);
        contentValues.put(column_localId, workshop.localId);
        contentValues.put(column_email_confirmation, workshop.emailConfirmation);
        contentValues.put(column_comment, workshop.comment);
        contentValues.put(column_created_at, workshop.createdAt);

        return contentValues;
    }

    /**
     * Reads by position at the cursor's current row without moving it, so the query must return
     * the table's columns in createTable order.
     */
    public static Workshop get(Cursor cursor) {
        Workshop workshop = new Workshop();

        workshop.id = cursor.getInt(0);
        workshop.customerCuno = cursor.getString(1);
        workshop.contractNumber = cursor.getString(2);
        workshop.startsAt = cursor.getString(3);
        workshop.endsAt = cursor.getString(4);
        workshop.brandsIds = cursor.getString(5);
        workshop.typeId = cursor.getInt(6);
        workshop.status = cursor.getInt(7);
        workshop.location = cursor.getString(8);
        workshop.name = cursor.getString(9);
        workshop.localId = cursor.getLong(10);
        workshop.emailConfirmation = cursor.getInt(11);
        workshop.comment = cursor.getString(12);
        workshop.createdAt = cursor.getString(13);

        return workshop;
    }

    /**
     * Expects the 14 table columns followed by two extra columns holding the hostess first and
     * second names.
     */
    public static Workshop getWithContact(Cursor cursor) {
        Workshop workshop = get(cursor);

        workshop.hostesFirstName = cursor.getString(14);
        workshop.hostesSecondName = cursor.getString(15);

        return workshop;
    }

    /**
     * Advances with moveToNext, so a fresh cursor at position -1 yields all rows, and one already
     * moved yields only the rows after it; the cursor is not closed here.
     */
    public static ArrayList<Workshop> getList(Cursor cursor) {
        ArrayList<Workshop> workshops = new ArrayList<>();
        while (cursor.moveToNext()) {
            workshops.add(get(cursor));
        }
        return workshops;
    }

    public static ArrayList<Workshop> getListWithContact(Cursor cursor) {
        ArrayList<Workshop> workshops = new ArrayList<>();
        while (cursor.moveToNext()) {
            workshops.add(getWithContact(cursor));
        }
        return workshops;
    }


    // ------- Getters and Setters ---------//

    public static String getType(int type) {
        String typeString;
        // Any value other than TYPE_CTG or TYPE_PERSO, including TYPE_OTHER and 0, gets the
        // "other" string.
        switch (type) {
            case TYPE_CTG:
                typeString = MainApplication.context().getString(R.string.ctg);
                break;
            case TYPE_PERSO:
                typeString = MainApplication.context().getString(R.string.personal);
                break;
            default:
                typeString = MainApplication.context().getString(R.string.other);
        }

        return typeString;
    }

    /**
     * Column 0 of each row is parsed as yyyyMMddHHmm, so the query must select a date field stored
     * in that form first.
     */
    public static ArrayList<Date> getDates(Cursor cursor) {
        ArrayList<Date> dates = new ArrayList<>();
        while (cursor.moveToNext()) {
            dates.add(DatesHelper.getFormattedDate(cursor.getString(0),"yyyyMMddHHmm"));
        }
        return dates;
    }

    public String getName() {
        String name = "";
        // Personal and other workshops show their own name. The rest show the workshop_by template
        // filled with "first second" when both hostess names are non-empty, and otherwise the
        // generic ctg_workshop label.
        if (typeId == TYPE_PERSO || typeId == TYPE_OTHER) {
            name = this.name;
        } else if (!TextUtils.isEmpty(hostesFirstName) && !TextUtils.isEmpty(hostesSecondName))
            name = String.format(MainApplication.context().getString(R.string.workshop_by), String.format("%s %s", hostesFirstName, hostesSecondName));
        else {
            name = MainApplication.context().getString(R.string.ctg_workshop);
        }

        return name;
    }

    /**
     * Date and time parts are produced by parsing the full start or end string and formatting it
     * again with a shorter pattern.
     */
    private String getEndsDate() {
        return DatesHelper.getFormattedDate(DatesHelper.getFormattedDate(endsAt, "yyyyMMddHHmm"), "yyyyMMdd");
    }

    private String getStartsDate() {
        return DatesHelper.getFormattedDate(DatesHelper.getFormattedDate(startsAt, "yyyyMMddHHmm"), "yyyyMMdd");
    }

    private String getEndsTime() {
        return DatesHelper.getFormattedDate(DatesHelper.getFormattedDate(endsAt, "yyyyMMddHHmm"), "HHmm");
    }

    private String getStartsTime() {
        return DatesHelper.getFormattedDate(DatesHelper.getFormattedDate(startsAt, "yyyyMMddHHmm"), "HHmm");
    }

    private String dateFormat() {
        return "yyyyMMddHHmm";
    }

    public String getEndsAtTime() {
        return DatesHelper.getFormattedDate(DatesHelper.getFormattedDate(endsAt, dateFormat()), "HH:mm");
    }

    public String getStartsAtTime() {
        return DatesHelper.getFormattedDate(DatesHelper.getFormattedDate(startsAt, dateFormat()), "HH:mm");
    }

    /**
     * Produces "dd/MM/yy HH:mm - HH:mm" with only the start date, so a workshop crossing midnight
     * still shows its start day.
     */
    public String getTimeInformation() {
        return String.format("%s %s - %s", getStartsAt(), getStartsAtTime(), getEndsAtTime());
    }

    public String getEndsAt() {
        return DatesHelper.getFormattedDate(DatesHelper.getFormattedDate(endsAt, dateFormat()), "dd/MM/yy");
    }

    public String getStartsAt() {
        return DatesHelper.getFormattedDate(DatesHelper.getFormattedDate(startsAt, dateFormat()), "dd/MM/yy");
    }

    public String getEndsAtWithTime() {
        return DatesHelper.getFormattedDate(DatesHelper.getFormattedDate(endsAt, dateFormat()), "dd/MM/yy, HH:mm");
    }

    public String getStartsAtWithTime() {
        return DatesHelper.getFormattedDate(DatesHelper.getFormattedDate(startsAt, dateFormat()), "dd/MM/yy, HH:mm");
    }

    public Date getEndsAtDate() {
        return DatesHelper.getFormattedDate(endsAt, dateFormat());
    }

    public Date getStartsAtDate() {
        return DatesHelper.getFormattedDate(startsAt, dateFormat());
    }

    /**
     * The stored value must keep at least 8 characters after dashes are removed, or substring
     * throws StringIndexOutOfBoundsException.
     */
    public Date getEndsAtDateWithoutTime() {
        return DatesHelper.getFormattedDate(endsAt.replaceAll("-","").substring(0,8), "yyyyMMdd");
    }

    public Date getStartsAtDateWithoutTime() {
        return DatesHelper.getFormattedDate(startsAt.replaceAll("-","").substring(0,8), "yyyyMMdd");
    }

    /**
     * The helper's output is split on the separator; pieces that fail Integer.parseInt, including
     * empty ones, are skipped after their stack trace is printed. The local list shadows the
     * brandsIds field.
     */
    public ArrayList<Integer> getBrandsIds() {
        String[] brandsIdsStrings = CommonHelper.insertCharacterForEveryNDistance(2, brandsIds, Workshop.BRANDS_SEPARATOR).split(String.valueOf(Workshop.BRANDS_SEPARATOR));
        ArrayList<Integer> brandsIds = new ArrayList<>();
        for (int i = 0; i < brandsIdsStrings.length; i++) {
            try {
                brandsIds.add(Integer.parseInt(brandsIdsStrings[i]));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return brandsIds;
    }

    /**
     * Labels come in the order workshop, other_ctg, personal.
     */
    public static String[] getTypesOfEvents(){
        String[] typesOfEvents = {MainApplication.context().getResources().getString(R.string.workshop),
                MainApplication.context().getResources().getString(R.string.other_ctg),
                MainApplication.context().getResources().getString(R.string.personal)};
        return typesOfEvents;
    }

    /**
     * Fixed values that do not depend on any field of this workshop.
     */
    public Map<String,Object> getParamsForContractNumber() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("CONO", "100");
        params.put("NBTY", "ZZ");
        params.put("NBID", "A");
        return params;
    }

    /**
     * CUNO is the customer code stored in preferences, STDT is the start date as yyyyMMdd, and
     * OREF is the start time as "HH:mm". AGST is always "10", which equals STATUS_ACTUAL. AGNT is
     * added only when customerCuno is non-empty, and ACGR only when email confirmation is on.
     */
    public Map<String, Object> getParamsForSaveBase() {
        HashMap<String, Object> params = new HashMap<String, Object>();

        params.put("CUNO", PreferenceHelper.getFromPref("PREF_CUNO"));
        params.put("AGNO", contractNumber);
        params.put("STDT", getStartsDate());
        params.put("AGTP", "REU");
        params.put("AGST", "10");
        params.put("AGDT", TextUtils.isEmpty(createdAt) ? DatesHelper.getCurrentDate("yyyyMMdd") : createdAt);
        params.put("SPGR", "1");
        params.put("AGEC", "1");
        params.put("SEAH", "1");
        params.put("OREF", DatesHelper.getFormattedDate(DatesHelper.getFormattedDate(startsAt, "yyyyMMddHHmm"), "HH:mm"));

        if (!TextUtils.isEmpty(customerCuno)) {
            params.put("AGNT", customerCuno);
        }
        if (getEmailConfirmation()) {
            params.put("ACGR", "CF");
        }

        // Separators are removed to rebuild the form that fromJson reads, for example "01;07"
        // becomes "0107".
        params.put("CUOR", brandsIds.replaceAll(String.valueOf(Workshop.BRANDS_SEPARATOR), ""));

        return params;
    }

    /**
     * Adds PROJ, the season code found for the start date, and LVDT, which repeats the start date.
     */
    public Map<String, Object> getParamsForSaveNew() {
        Map<String, Object> params = getParamsForSaveBase();
        params.put("PROJ", Season.getSeasonCodeByDate(DatesHelper.getFormattedDate(startsAt, "yyyyMMddHHmm")));
        params.put("LVDT", getStartsDate());
        return params;
    }

    /**
     * Identifies the record by customer, contract number and start date, and sends AGST "80".
     */
    public Map<String, Object> getParamsForDelete() {
        HashMap<String, Object> params = new HashMap<String, Object>();

        params.put("CUNO", PreferenceHelper.getFromPref("PREF_CUNO"));
        params.put("AGNO", contractNumber);
        params.put("STDT", getStartsDate());
        params.put("AGST", "80");

        return params;
    }

    /**
     * Dates are formatted as "yyyy-MM-dd HH:mm:ss", the layout fromJsonEvent strips, with the end
     * sent under "length". id_contact is always 0, and updated_at is the current time.
     */
    public Map<String, Object> getParamsForSaveEventBase() {
        HashMap<String, Object> params = new HashMap<String, Object>();

        params.put("updated_at", DatesHelper.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
        params.put("name", name);
        params.put("date", DatesHelper.getFormattedDate(getStartsAtDate(), "yyyy-MM-dd HH:mm:ss"));
        params.put("length", DatesHelper.getFormattedDate(getEndsAtDate(), "yyyy-MM-dd HH:mm:ss"));
        params.put("comment", comment);
        params.put("id_type", typeId);
        params.put("location", location);
        params.put("id_contact", 0);

        return params;
    }

    /**
     * Creation adds the current time as created_at and the stored customer code as cuno; the
     * server's id is not known yet.
     */
    public Map<String, Object> getParamsForSaveNewEvent() {
        Map<String, Object> params = getParamsForSaveEventBase();
        params.put("created_at", DatesHelper.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
        params.put("cuno", PreferenceHelper.getFromPref("PREF_CUNO"));
        return params;
    }

    public Map<String, Object> getParamsForSaveExistingEvent() {
        Map<String, Object> params = getParamsForSaveEventBase();
        params.put("id_event", contractNumber);
        return params;
    }

    public Map<String, Object> getParamsForDeleteEvent() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id_event", contractNumber);
        return params;
    }

    /**
     * Returns true only when the stored int equals BOOLEAN_TRUE_TO_INT; any other value, including
     * a row's unexpected value, counts as false.
     */
    public boolean getEmailConfirmation() {
        return emailConfirmation == Constants.BOOLEAN_TRUE_TO_INT;
    }

    public void setEmailConfirmation(boolean emailConfirmation) {
        this.emailConfirmation = emailConfirmation ? Constants.BOOLEAN_TRUE_TO_INT : Constants.BOOLEAN_FALSE_TO_INT;
    }
}
