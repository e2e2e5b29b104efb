/*
 * Wraps the app's single SQLite database: it creates and upgrades the schema by running the
 * CREATE, DROP and upgrade SQL that each model class supplies, and wipes all tables and stored
 * user preferences on logout or when upgrading from a version below 9. The static helpers reach
 * the database through the lazily built shared instance from getInstance(). Most of them return an
 * open Cursor that the caller must close, while the game, news and lookbook helpers turn rows into
 * model lists and then filter them in Java against region, position and brand preferences. Dates
 * are stored as yyyyMMdd-prefixed text and are compared as strings, so every bound date must use
 * the same digit layout.
 */
package com.brilavio.captaintortue.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.brilavio.captaintortue.MainApplication;
import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.activity.LoginActivity;
import com.brilavio.captaintortue.misc.Constants;
import com.brilavio.captaintortue.model.objects.common.CTGUser;
import com.brilavio.captaintortue.model.objects.common.Challenge;
import com.brilavio.captaintortue.model.objects.common.Image;
import com.brilavio.captaintortue.model.objects.common.Lookbook;
import com.brilavio.captaintortue.model.objects.contacts.Customer;
import com.brilavio.captaintortue.model.objects.contacts.Email;
import com.brilavio.captaintortue.model.objects.contacts.Phone;
import com.brilavio.captaintortue.model.objects.games.Answer;
import com.brilavio.captaintortue.model.objects.games.Game;
import com.brilavio.captaintortue.model.objects.games.Question;
import com.brilavio.captaintortue.model.objects.news.News;
import com.brilavio.captaintortue.model.objects.phoning.Call;
import com.brilavio.captaintortue.model.objects.phoning.Order;
import com.brilavio.captaintortue.model.objects.phoning.Phoning;
import com.brilavio.captaintortue.model.objects.phoning.Sale;
import com.brilavio.captaintortue.model.objects.workshops.Brand;
import com.brilavio.captaintortue.model.objects.workshops.Season;
import com.brilavio.captaintortue.model.objects.workshops.SeasonWeek;
import com.brilavio.captaintortue.model.objects.workshops.Workshop;
import com.brilavio.captaintortue.server.Alerts;
import com.brilavio.captaintortue.server.Async;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * SQLiteOpenHelper subclass: Android calls onCreate when the database file does not exist yet, and
 * onUpgrade when the stored version is lower than the version passed to the constructor.
 */
public class DbHelper extends SQLiteOpenHelper {

    /**
     * File name of the database; only the single-argument constructor uses it.
     */
    static final String DB_NAME = "CTG.sqlite3";
    /**
     * Raising this makes the next open call onUpgrade with the old number; any old number below 9
     * also triggers the full wipe at the end of onUpgrade.
     */
    static final int DB_VER = 9;

    /**
     * Set on the first getInstance() call and reused by every later call, so all static helpers
     * share one helper and its open database.
     */
    private static DbHelper _instance;

    /**
     * Lets a caller pick its own file name, cursor factory and version instead of DB_NAME and
     * DB_VER.
     */
    public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Same as the constructor above, plus a handler SQLite calls when it detects a corrupt
     * database.
     */
    public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
                    DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    /**
     * Constructor used by getInstance(): fixed file name and version, default cursor factory.
     */
    public DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VER);
    }

    /**
     * The helper is built from MainApplication.context() on first use, so that context must
     * already be available by then.
     */
    public static DbHelper getInstance() {
        if (_instance == null) {
            _instance = new DbHelper(MainApplication.context());
        }
        return _instance;
    }


    /**
     * Runs the CREATE statement of each model table. clearAllData also calls this directly after
     * dropping the tables, so any table added here also needs a DROP in deleteAllTables and a
     * migration entry in onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {


        db.execSQL(Answer.createTable());

        db.execSQL(Brand.createTable());

        db.execSQL(CTGUser.createTable());

        db.execSQL(Challenge.createTable());

        db.execSQL(Customer.createTable());

        db.execSQL(Email.createTable());

        db.execSQL(Image.createTable());

        db.execSQL(Game.createTable());

        db.execSQL(Sale.createTable());

        db.execSQL(News.createTable());

        db.execSQL(Phone.createTable());

        db.execSQL(Question.createTable());

        db.execSQL(Season.createTable());

        db.execSQL(SeasonWeek.createTable());

        db.execSQL(Workshop.createTable());

        db.execSQL(Call.createTable());

        db.execSQL(com.brilavio.captaintortue.model.objects.games.Result.createTable());

        db.execSQL(Lookbook.createTable());

        db.execSQL(Order.createTable());
    }

    /**
     * Each model's onUpgrade(oldVersion) returns the SQL needed to bring its table up from that
     * version, and the statements run in the order listed; an empty list runs nothing. newVersion
     * is not read, so the migration lists must key only on the old version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        for (String item : Answer.onUpgrade(oldVersion))
            db.execSQL(item);

        for (String item : Brand.onUpgrade(oldVersion))
            db.execSQL(item);

        for (String item : Call.onUpgrade(oldVersion))
            db.execSQL(item);

        for (String item : Challenge.onUpgrade(oldVersion))
            db.execSQL(item);

        for (String item : CTGUser.onUpgrade(oldVersion))
            db.execSQL(item);

        for (String item : Customer.onUpgrade(oldVersion))
            db.execSQL(item);

        for (String item : Email.onUpgrade(oldVersion))
            db.execSQL(item);

        for (String item : Game.onUpgrade(oldVersion))
            db.execSQL(item);

        for (String item : Image.onUpgrade(oldVersion))
            db.execSQL(item);

        for (String item : Lookbook.onUpgrade(oldVersion))
            db.execSQL(item);

        for (String item : News.onUpgrade(oldVersion))
            db.execSQL(item);

        for (String item : Phone.onUpgrade(oldVersion))
            db.execSQL(item);

        for (String item : Phoning.onUpgrade(oldVersion))
            db.execSQL(item);

        for (String item : Question.onUpgrade(oldVersion))
            db.execSQL(item);

        for (String item : com.brilavio.captaintortue.model.objects.games.Result.onUpgrade(oldVersion))
            db.execSQL(item);

        for (String item : Sale.onUpgrade(oldVersion))
            db.execSQL(item);

        for (String item : Season.onUpgrade(oldVersion))
            db.execSQL(item);

        for (String item : SeasonWeek.onUpgrade(oldVersion))
            db.execSQL(item);

        for (String item : Workshop.onUpgrade(oldVersion))
            db.execSQL(item);

        for (String item : Order.onUpgrade(oldVersion))
            db.execSQL(item);

        // For databases older than 9, the per-model migrations above run first, then everything is
        // dropped and recreated, so no local rows or stored login details survive that upgrade.
        if (oldVersion < 9)
            clearAllData(db);

    }


    /**
     * Empties the stored user identity, region, name and password preferences, then recreates the
     * schema and clears the currency through CommonHelper. It works on whichever database it is
     * given, which is the one being upgraded when onUpgrade calls it and the writable shared
     * database when logout calls it.
     */
    public static void clearAllData(SQLiteDatabase db) {
        PreferenceHelper.saveToPref("PREF_CUNO", "");
        PreferenceHelper.saveToPref("PREF_REGION", "");
        PreferenceHelper.saveToPref("PREF_REGION_GAMES", "");
        PreferenceHelper.saveToPref("PREF_LOGIN", "");
        PreferenceHelper.saveToPref("PREF_FIRST_NAME", "");
        PreferenceHelper.saveToPref("PREF_SECOND_NAME", "");
        // Stored as the number 0 rather than an empty string, unlike the other keys.
        PreferenceHelper.saveToPref("PREF_LAST_SYNC", 0);
        PreferenceHelper.saveToPref("PREF_PASSWORD_OF_USER", "");

        // Drop all tables and create them again
        deleteAllTables(db);

        // onCreate only runs SQL on the database it is given and reads no instance state, so
        // calling it through the shared instance creates the tables in db even during an upgrade.
        getInstance().onCreate(db);

        CommonHelper.clearCurrency();
    }

    /**
     * Runs each model's DROP statement. Every query helper assumes the tables exist, so onCreate
     * must always follow this.
     */
    static private void deleteAllTables(SQLiteDatabase db) {
        db.execSQL(Answer.dropTable());
        db.execSQL(Brand.dropTable());
        db.execSQL(CTGUser.dropTable());
        db.execSQL(Challenge.dropTable());
        db.execSQL(Customer.dropTable());
        db.execSQL(Email.dropTable());
        db.execSQL(Game.dropTable());
        db.execSQL(Sale.dropTable());
        db.execSQL(Image.dropTable());
        db.execSQL(News.dropTable());
        db.execSQL(Phone.dropTable());
        db.execSQL(Question.dropTable());
        db.execSQL(Season.dropTable());
        db.execSQL(SeasonWeek.dropTable());
        db.execSQL(Workshop.dropTable());
        db.execSQL(Call.dropTable());
        db.execSQL(com.brilavio.captaintortue.model.objects.games.Result.dropTable());
        db.execSQL(Lookbook.dropTable());
        db.execSQL(Order.dropTable());
    }

    /**
     * Shows a loading dialog and then runs the logout work through Async. Once that work finishes,
     * operationCompleted opens LoginActivity, dismisses the dialog and finishes the calling
     * activity, so the user cannot go back to it.
     */
    public static void logout(final Activity activity) {

        final ProgressDialog progressDialog = Alerts.loadingDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.logging_out));

        new Async<Void, Boolean>(activity, progressDialog) {
            @Override
            protected Boolean executeOperation(Void... params) throws Exception {
                // Must come before clearAllData, because clearAllData empties PREF_LOGIN, and
                // onLogout would then receive an empty login.
                MainApplication.instance().onLogout(PreferenceHelper.getFromPref("PREF_LOGIN"));
                clearAllData(DbHelper.getInstance().getWritableDatabase());
                return true;
            }

            @Override
            protected void operationCompleted(Boolean aBoolean) {
                Intent intent = new Intent(activity, LoginActivity.class);
                activity.startActivity(intent);
                progressDialog.dismiss();
                activity.finish();
            }
        }.execute();
    }

    /**
     * A null where clause deletes every row but keeps the table and its schema.
     */
    public static void deleteAll(String table_name) {
        SQLiteDatabase db = getInstance().getWritableDatabase();
        db.delete(table_name, null, null);
    }

    /**
     * The table name is joined into the SQL text and not bound, so it must be a real table name.
     * The cursor starts before the first row.
     */
    public static Cursor getAll(String table_name) {
        String selectQuery = "SELECT  * FROM " + table_name;

        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        return cursor;
    }

    /**
     * COLLATE NOCASE ignores ASCII case, so the values "alpha", "Beta", "charlie" sort in that
     * order instead of "Beta" first.
     */
    public static Cursor getAllAsc(String table_name, String field_name) {
        String selectQuery = "SELECT  * FROM " + table_name + " ORDER BY " + field_name + " COLLATE NOCASE ASC  ";

        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        return cursor;
    }

    /**
     * Matches the _id column; the int is written straight into the SQL as a number.
     */
    public static Cursor getById(String table_name, int id) {
        String selectQuery = "SELECT  * FROM " + table_name + " WHERE _id = " + id;

        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        return cursor;
    }

    /**
     * Only the value is bound as an argument; the column and table names are inserted as text. The
     * match is exact equality.
     */
    public static Cursor getByParameter(String table_name, String parameter, String value) {
        String selectQuery = "SELECT  * FROM " + table_name + " WHERE " + parameter + " = ?";

        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{value});

        return cursor;
    }

    /**
     * Same exact match, with rows sorted case-insensitively by orderField.
     */
    public static Cursor getByParameter(String table_name, String parameter, String value, String orderField) {
        String selectQuery = "SELECT  * FROM " + table_name + " WHERE " + parameter + " = ? ORDER BY " + orderField + " COLLATE NOCASE ASC  ";

        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{value});

        return cursor;
    }

    /**
     * Without ORDER BY, the single row returned is whichever one SQLite reads first, so the order
     * is not defined.
     */
    public static Cursor getFirst(String table_name) {
        String selectQuery = "SELECT  * FROM " + table_name + " LIMIT 1 ";

        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        return cursor;
    }

    /**
     * Returns the row that sorts first case-insensitively by orderParameter, or an empty cursor
     * for an empty table.
     */
    public static Cursor getFirst(String table_name, String orderParameter) {
        String selectQuery = "SELECT  * FROM " + table_name + " ORDER BY " + orderParameter + " COLLATE NOCASE ASC  LIMIT 1 ";

        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        return cursor;
    }


    /**
     * Returns customers sorted by second_name. A selectedType other than 2 keeps only rows whose
     * status equals it. A non-empty constraint is matched anywhere in "first_name second_name"
     * with LIKE, which ignores ASCII case, so "an du" matches a customer named "Jean Dupont".
     */
    public static Cursor getCustomers(CharSequence constraint, int selectedType) {

        // type 2 means no status filter
        String typeQuery = "";
        if (selectedType != 2)
            typeQuery = "status = " + selectedType;


        Cursor cursor;
        String selectQuery;

        if (constraint != null && constraint.length() >= 1) {

            String typeQueryEdited = "";
            // The status test is joined to the name test with AND, so the name search stays
            // limited to the chosen status.
            if (!TextUtils.isEmpty(typeQuery))
                typeQueryEdited = typeQuery + " AND ";

            selectQuery = "SELECT * FROM customers WHERE " + typeQueryEdited
                    + "first_name|| ' ' ||second_name LIKE ? ORDER BY second_name COLLATE NOCASE ASC  ";

            SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
            cursor = db.rawQuery(selectQuery, new String[]{"%" + constraint.toString() + "%"});


        } else {

            String typeQueryEdited = "";
            // Without a search term the status test is the only condition, so it needs its own
            // WHERE.
            if (!TextUtils.isEmpty(typeQuery))
                typeQueryEdited = " WHERE " + typeQuery;

            selectQuery = "SELECT * FROM customers" + typeQueryEdited + " ORDER BY second_name COLLATE NOCASE ASC ";


            SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
            cursor = db.rawQuery(selectQuery, null);

        }

        return cursor;
    }

    /**
     * Both status codes are bound as strings, and each customer matching either code is returned
     * once, sorted by second_name.
     */
    public static Cursor getHostesWithClientsAsHostes() {
        String selectQuery = "SELECT  * FROM customers WHERE status = ? OR status = ?  ORDER BY second_name COLLATE NOCASE ASC  ";

        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{Integer.toString(Customer.TYPE_HOST), Integer.toString(Customer.TYPE_CLIENT_AS_HOSTESS)});

        return cursor;
    }

    /**
     * Get Workshops
     **/
    public static Cursor getWorkshopsForPlaning(Date date, int selectedType, int selectedView) {

        // selectedView 1 clears the date, which lists workshops of every day instead of one day.
        String typeQuery = "";
        if (selectedView == 1)
            date = null;

        // selectedType 3 adds no type filter, 2 keeps only type_id 2, and any other value keeps
        // every type except 2.
        if (selectedType != 3)
            typeQuery = " w.type_id" + ((selectedType == 2) ? " = " : " != ") + "2";

        String selectQuery;

        if (date == null) {

            String typeQueryEdited = "";
            if (!TextUtils.isEmpty(typeQuery))
                typeQueryEdited = " AND " + typeQuery;

            // A workshop is kept if it is done, or starts today or later, or has a type_id other
            // than 1, so only type-1 workshops that are past and not done are hidden. The LEFT
            // JOIN keeps workshops whose customer_cuno matches no customer, with null names, and
            // DISTINCT drops identical rows.
            selectQuery = "SELECT DISTINCT  w.*, customers.first_name, customers.second_name FROM workshops w LEFT JOIN customers ON  w.customer_cuno = customers.code_client WHERE ( w.status = ?  OR w.starts_at>= ? OR w. type_id != 1 ) "
                    + typeQueryEdited + " ORDER BY starts_at COLLATE NOCASE DESC ";

        } else {

            String typeQueryEdited = "";
            if (!TextUtils.isEmpty(typeQuery))
                typeQueryEdited = typeQuery + " AND ";

            String dateString = DatesHelper.getFormattedDate(date, "yyyyMMdd");

            // LIKE 'yyyyMMdd%' matches every start time on that day, whatever its hour and minute,
            // and the same visibility rule as the all-dates branch still applies.
            selectQuery = "SELECT DISTINCT  w.*, customers.first_name, customers.second_name FROM workshops w LEFT JOIN customers ON  w.customer_cuno = customers.code_client WHERE "
                    + typeQueryEdited + " w.starts_at LIKE '" + dateString
                    + "%'  AND ( w.status = ?  OR w.starts_at>= ? OR w. type_id != 1 )  ORDER BY  w.starts_at COLLATE NOCASE DESC  ";
        }

        Calendar calendar = Calendar.getInstance();
        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
        // The two arguments fill the two placeholders in order: the done status, then today's date
        // with "0000" appended, which is the first minute of today in the yyyyMMddHHmm layout.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{Integer.toString(Workshop.STATUS_DONE)
                , DatesHelper.getFormattedDate(calendar.getTime(), "yyyyMMdd") + "0000"
        });

        return cursor;
    }

    /**
     * Returns up to number workshops starting at or after date, to the minute, earliest first,
     * with the customer names joined in. A negative number is a negative LIMIT, which SQLite
     * treats as no limit.
     */
    public static Cursor getNumberWorkshopsAfterDate(Date date, int number) {
        String dateString = DatesHelper.getFormattedDate(date, "yyyyMMddHHmm");

        String selectQuery;

        selectQuery = "SELECT DISTINCT workshops.*, customers.first_name, customers.second_name FROM workshops LEFT JOIN customers ON workshops.customer_cuno = customers.code_client WHERE workshops.starts_at >= '"
                + dateString + "'  ORDER BY workshops.starts_at COLLATE NOCASE ASC   LIMIT " + number;

        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        return cursor;
    }

    /**
     * Returns the workshop with this _id together with its customer's names, or an empty cursor if
     * there is none.
     */
    public static Cursor getWorkshopById(int workshopId) {

        String selectQuery = "SELECT  workshops.*, customers.first_name, customers.second_name FROM workshops LEFT JOIN customers ON workshops.customer_cuno = customers.code_client WHERE workshops._id = '"
                + workshopId + "' ";

        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        return cursor;
    }

    /**
     * Returns only the distinct start times, using the same visibility rule as
     * getWorkshopsForPlaning. Here selectedType 2 keeps only type_id 2, and every other value
     * applies no type filter. There is no ORDER BY, so callers must not rely on the order.
     */
    public static Cursor getWorkshopDatesForPlaning(int selectedType) {

        String typeQuery = "";
        if (selectedType == 2)
            typeQuery = " AND w.type_id = 2";

        String selectQuery = "SELECT DISTINCT w.starts_at FROM workshops w  WHERE ( w.status = ?  OR w.starts_at>= ? OR w. type_id != 1 ) "
                + typeQuery;

        Calendar calendar = Calendar.getInstance();
        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{Integer.toString(Workshop.STATUS_DONE)
                , DatesHelper.getFormattedDate(calendar.getTime(), "yyyyMMdd") + "0000"
        });

        return cursor;
    }


    /**
     * brandsIds is placed inside IN (...) as raw SQL, so it must already be a comma-separated list
     * of values. For example, "12,15" gives IN (12,15) against ctg_number.
     */
    public static Cursor getBrandsForWorkshop(String brandsIds) {
        String select = String.format("SELECT * FROM %s b WHERE b.%s IN (%s)",
                "brands", "ctg_number", brandsIds);
        return getInstance().getReadableDatabase().rawQuery(select, null);
    }

    /**
     * Looks for the season whose start_date to valid_to range holds the date and returns an open
     * cursor over that match. If the date falls between seasons, it advances day by day until one
     * starts. If no season ends on or after the day being checked, it stops and returns an empty
     * cursor.
     */
    public static Cursor getSeason(Date date) {

        Season season = null;
        Cursor cursor = null;

        // move forward day by day until a season covering the date is found, while a season still ends on or after it
        while (season == null) {

            String dateString = DatesHelper.getFormattedDate(date, "yyyyMMdd");

            String selectQuery = "SELECT  * FROM seasons s WHERE s.start_date <= '" + dateString
                    + "' AND  s.valid_to >= '" + dateString + "'";

            Cursor seasonCursor = getInstance().getReadableDatabase().rawQuery(selectQuery, null);
            try {
                // Season.getList consumes this cursor. When no row matches, get(0) throws, the
                // catch swallows it, and season stays null so the loop goes on.
                season = Season.getList(seasonCursor).get(0);
            } catch (Exception e) {
            }
            // The cursor returned to the caller is a second run of the same query, because
            // seasonCursor has already been read. The cursor from the previous pass is closed so
            // that only the last one stays open.
            seasonCursor.close();
            if (cursor != null)
                cursor.close();
            cursor = getInstance().getReadableDatabase().rawQuery(selectQuery, null);
            // This check stops the loop. Without it, a date after the last season's valid_to would
            // advance forever.
            if (season == null && DatabaseUtils.queryNumEntries(getInstance().getReadableDatabase(), "seasons", "valid_to >= ?", new String[]{dateString}) == 0)
                break;

            Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.add(Calendar.DATE, 1);
            date = c.getTime();
        }

        return cursor;
    }


    /**
     * Current is the season holding today. Previous is the latest season that ends on or before
     * the current season's start date. Next is the earliest season that starts on or after the
     * current season's valid_to. Each case reads element 0, so it needs a current season and, for
     * Previous or Next, a neighbouring season to exist.
     */
    public static Season getSeason(CommonHelper.SeasonType seasonType) {
        Calendar calendar = Calendar.getInstance();
        Season season = null;
        switch (seasonType) {
            case Previous:
                season = Season.getList(DbHelper.getSeasonPrevious(Season.getList(DbHelper.getSeason(calendar.getTime())).get(0).startDate)).get(0);
                break;
            case Current:
                season = Season.getList(DbHelper.getSeason(calendar.getTime())).get(0);
                break;
            case Next:
                season = Season.getList(DbHelper.getSeasonNext(Season.getList(DbHelper.getSeason(calendar.getTime())).get(0).validTo)).get(0);
                break;
        }
        return season;
    }

    /**
     * Uses >=, so a season starting on the same day the current one ends counts as the next
     * season.
     */
    private static Cursor getSeasonNext(String previousValidToDate) {

        String selectQuery = "SELECT  * FROM seasons s WHERE s.start_date >= ? ORDER BY start_date ASC LIMIT 1";


        Cursor cursor = getInstance().getReadableDatabase().rawQuery(selectQuery, new String[]{previousValidToDate});

        return cursor;
    }

    /**
     * Sorts by start_date descending among seasons that end on or before the given date, so the
     * nearest earlier season comes first.
     */
    private static Cursor getSeasonPrevious(String nextStartDate) {

        String selectQuery = "SELECT  * FROM seasons s WHERE s.valid_to <= ? ORDER BY start_date DESC LIMIT 1";


        Cursor cursor = getInstance().getReadableDatabase().rawQuery(selectQuery, new String[]{nextStartDate});

        return cursor;
    }


    /**
     * Builds one row per status-1 customer with their call count for the season, sale count, sales
     * money total and latest workshop date. It then applies the optional threshold filters and
     * name search, and sorts as requested.
     */
    public static Cursor getPhonings(Season season, CharSequence constraint, CommonHelper.SortType sortType, CommonHelper.SortOrder sortOrder, int filterWorkshopsCount, int filterCallsCount, int filterSalesCount) {

        String filterQuery = "";
        String constraintArg = null;

        // Thresholds are strict: a value of 2 keeps rows with 3 or more, and 0 or less adds no
        // filter. A NULL count or sum never passes a threshold.
        if (filterWorkshopsCount > 0)
            filterQuery = String.format("%s%s", filterQuery, " AND  workshopsCount > " + filterWorkshopsCount + " ");

        if (filterCallsCount > 0)
            filterQuery = String.format("%s%s", filterQuery, " AND  callsCount > " + filterCallsCount + " ");

        if (filterSalesCount > 0)
            filterQuery = String.format("%s%s", filterQuery, " AND  moneySum > " + filterSalesCount + " ");

        // The search term is bound as the last argument, after the seven fixed ones, so it must be
        // added to args after them.
        if (constraint != null && constraint.length() > 0) {
            filterQuery = String.format("%s%s", filterQuery, " AND (firstName || ' ' || secondName LIKE ?) ");
            constraintArg = "%" + constraint + "%";
        }

        String orderQuery = "";

        String sortOrderString = "";
        if (sortOrder == CommonHelper.SortOrder.ASC)
            sortOrderString = " ASC ";
        else
            sortOrderString = " DESC ";

        // None always sorts by second_name ascending and ignores sortOrder, while the other types
        // use the chosen direction.
        switch (sortType) {
            case None:
                orderQuery = " ORDER BY secondName COLLATE NOCASE ASC  ";
                break;
            case Alphabetic:
                orderQuery = " ORDER BY secondName COLLATE NOCASE " + sortOrderString;
                break;
            case Date:
                orderQuery = " ORDER BY lastWorkshopDate COLLATE NOCASE " + sortOrderString;
                break;
            case Money:
                orderQuery = " ORDER BY moneySum COLLATE NOCASE " + sortOrderString;
                break;
        }


        // workshopsCount counts sales rows, not distinct workshops, and only client-flagged sales
        // (is_client = 0) add to moneySum. The join keeps customers whose call row belongs to this
        // season or who have no call row at all.
        String selectQuery = "SELECT cus._id, (cus.first_name) AS 'firstName' , (cus.second_name) AS 'secondName', calls.call_count AS 'callsCount', "
                + "(SELECT COUNT (s._id) FROM sales s LEFT JOIN workshops w ON s.workshop_contract_number = w.contract_number WHERE w.starts_at >= ? AND w.starts_at < ? AND cus.code_client = s.hostess_cuno)  AS 'workshopsCount',  "
                + "(SELECT SUM (s.sales_total_brut)  FROM sales s LEFT JOIN workshops w ON s.workshop_contract_number = w.contract_number WHERE w.starts_at >= ? AND w.starts_at < ? AND cus.code_client = s.hostess_cuno AND s.is_client = 0) AS 'moneySum',  "
                + "(SELECT w.starts_at AS 'wDate' FROM sales s LEFT JOIN workshops w ON s.workshop_contract_number = w.contract_number WHERE w.starts_at >= ? AND w.starts_at < ? AND cus.code_client = s.hostess_cuno ORDER BY wDate COLLATE NOCASE DESC LIMIT 1) AS 'lastWorkshopDate'  "
                + "FROM customers cus LEFT OUTER JOIN calls ON cus.code_client = calls.hostess_cuno WHERE  cus.status = 1 AND (calls.season_code = ? OR calls.season_code IS NULL)"
                + filterQuery
                + orderQuery;

        // Fourteen-digit timestamps: moneySum covers the year up to now, while the count and
        // latest date cover the season.
        String dateNow = DatesHelper.getCurrentDate("yyyyMMddHHmmss");
        String dateYearBefore = DatesHelper.getYearBefore("yyyyMMddHHmmss");

        // The order matches the placeholders: season start and end for the count, a year ago and
        // now for the sum, season start and end for the latest date, then the season code for the
        // calls join.
        List<String> args = new ArrayList<>(Arrays.asList(
                season.getStart(), season.getEnd(),
                dateYearBefore, dateNow,
                season.getStart(), season.getEnd()
                , season.seasonCode));
        if (constraintArg != null)
            args.add(constraintArg);

        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, args.toArray(new String[0]));

        return cursor;
    }


    /**
     * Get Sales
     **/
    public static Cursor getSalesForHostes(String hostesCuno) {

        // Sales of one hostess over the past year, newest workshop first. A sale with no matching
        // workshop has a null starts_at, fails both date tests and is left out.
        String dateNow = DatesHelper.getCurrentDate("yyyyMMddHHmmss");
        String dateYearBefore = DatesHelper.getYearBefore("yyyyMMddHHmmss");

        String selectQuery = " SELECT s.*, w.starts_at FROM sales s LEFT JOIN workshops w ON s.workshop_contract_number = w.contract_number WHERE s.hostess_cuno = ? AND w.starts_at >= ?  AND  w.starts_at < ? ORDER BY w.starts_at COLLATE NOCASE DESC";

        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{hostesCuno, dateYearBefore, dateNow});

        return cursor;
    }

    public static Cursor getOrders(CharSequence constraint) {

        String filterQuery = "";
        // An empty argument array matches the query when it has no placeholder.
        String[] args = new String[]{};
        if (constraint != null && constraint.length() > 0) {
            // Without a constraint all orders are returned; with one, the content text is matched
            // anywhere in it, ignoring ASCII case.
            filterQuery = " WHERE content LIKE ? ";
            args = new String[]{"%" + constraint + "%"};
        }


        String selectQuery = "SELECT * FROM orders" + filterQuery + " ORDER BY sent_date COLLATE NOCASE DESC  ";

        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, args);

        return cursor;
    }

    public static Cursor getCallForHostes(Season season, String hostesCuno) {

        // Returns at most one call row for the hostess in that season; the caller checks whether
        // it is empty.
        String selectQuery = "SELECT c.* FROM calls c WHERE c.hostess_cuno = ?  AND c.season_code = ? LIMIT 1";

        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{hostesCuno, season.seasonCode});

        return cursor;
    }

    /**
     * Loads active games ordered by game_number, then keeps only those whose own checks accept the
     * stored region, position and the full list of local brands.
     */
    public static ArrayList<Game> getGames() {

        String regionGames = PreferenceHelper.getFromPref("PREF_REGION_GAMES");
        String position = PreferenceHelper.getFromPref("PREF_POSITION");

        //filter by Brands
        List<Brand> brands = Brand.getList(DbHelper.getInstance().getReadableDatabase().rawQuery(
                String.format("SELECT * FROM %1$s;", "brands"), null));

        String selectQuery = "SELECT  * FROM games WHERE is_active = ? ORDER BY game_number COLLATE NOCASE ASC  ";

        ArrayList<Game> all = Game.getList(DbHelper.getInstance().getReadableDatabase()
                .rawQuery(selectQuery, new String[]{Integer.toString(Constants.BOOLEAN_TRUE_TO_INT)}));

        ArrayList<Game> avail = new ArrayList<Game>();

        //filter if is available for region, is available for position && if is available for specific brand
        for (Game game : all) {
            if (game.availableForCountry(regionGames) && game.availableForPosition(position)
                    && game.availableForBrands(brands))
                avail.add(game);

        }

        return avail;
    }

    /**
     * Returns the question with the lowest question_number in the game, with ties going to the
     * lowest id. getNextGameQuestion then walks onward from it.
     */
    public static Cursor getFirstGameQuestion(int gameId) {
        String select = String.format("SELECT * FROM %1$s WHERE %2$s = ? " +
                        "ORDER BY %3$s ASC, %4$s ASC LIMIT 1;",
                "questions", "game_id", "question_number",
                "id");

        return getInstance().getReadableDatabase().rawQuery(select,
                new String[]{Integer.toString(gameId)});

    }

    /**
     * Returns the question that comes right after (orderNumber, questionId) in (question_number,
     * id) order. With questions (1,10), (2,11), (2,14) and (3,12), the call after (2,11) returns
     * (2,14) and the call after (2,14) returns (3,12). The call after the last question returns an
     * empty cursor.
     */
    public static Cursor getNextGameQuestion(int gameId, int questionId, int orderNumber) {

        String select = String.format("SELECT * FROM %1$s WHERE %2$s = ? " +
                        "AND (%3$s > ? OR (%3$s = ? AND %4$s > ?)) " +
                        "ORDER BY %3$s ASC, %4$s ASC LIMIT 1;",
                "questions", "game_id", "question_number",
                "id");

        return getInstance().getReadableDatabase().rawQuery(select,
                new String[]{Integer.toString(gameId),
                        Integer.toString(orderNumber),
                        Integer.toString(orderNumber),
                        Integer.toString(questionId)});

    }

    /**
     * The positional specifiers put question_id, the third argument, in WHERE and answer_number,
     * the second argument, in ORDER BY.
     */
    public static Cursor getGameAnswersForQuestion(int questionId) {
        String select = String.format("SELECT * FROM %1$s WHERE %3$s = ? " +
                "ORDER BY %2$s;", "answers", "answer_number", "question_id");

        return getInstance().getReadableDatabase().rawQuery(select,
                new String[]{Integer.toString(questionId)});
    }

    /**
     * A game counts as completed as soon as it has at least one row in results. A count of 0, or
     * no row at all, gives false.
     */
    public static boolean isGameCompleted(int gameId) {

        boolean completed = true;
        String select = String.format("SELECT COUNT(%2$s) FROM %1$s WHERE %2$s = ?;",
                "results",
                "game_id");

        Cursor cursor = getInstance().getReadableDatabase().rawQuery(select,
                new String[]{Integer.toString(gameId)});

        if (cursor.moveToNext()) {
            int count = cursor.getInt(0);
            if (count == 0)
                completed = false;
        } else completed = false;
        cursor.close();
        return completed;
    }

    /**
     * CONFLICT_IGNORE skips any row that breaks a uniqueness constraint and keeps the stored row.
     * Each insert runs on its own, with no shared transaction, and an empty list writes nothing.
     */
    public static void updateGameResults(ArrayList<com.brilavio.captaintortue.model.objects
            .games.Result> results) {

        SQLiteDatabase db = getInstance().getWritableDatabase();
        for (com.brilavio.captaintortue.model.objects.games.Result result : results) {
            db.insertWithOnConflict("results", null, com.brilavio.captaintortue
                            .model.objects.games.Result.getContentValues(result),
                    SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    /**
     * Same region, position and brand filtering as getGames, but over all news ordered by
     * news_number, with no active flag.
     */
    public static ArrayList<News> getNews() {

        String regionGames = PreferenceHelper.getFromPref("PREF_REGION_GAMES");
        String position = PreferenceHelper.getFromPref("PREF_POSITION");

        List<Brand> brands = Brand.getList(getInstance().getReadableDatabase().rawQuery(
                String.format("SELECT * FROM %1$s;", "brands"), null));

        ArrayList<News> all = News.getList(getInstance().getReadableDatabase().rawQuery(
                "SELECT * FROM news ORDER BY news_number ASC", null));

        ArrayList<News> avail = new ArrayList<News>();

        for (News news : all) {
            if (news.availableForCountry(regionGames) && news.availableForPosition(position)
                    && news.availableForBrands(brands))
                avail.add(news);

        }

        return avail;
    }

    /**
     * Only active lookbooks are read, and only the region check is applied, not position or
     * brands.
     */
    public static ArrayList<Lookbook> getLookbooks() {

        String regionGames = PreferenceHelper.getFromPref("PREF_REGION_GAMES");

        String selectQuery = "SELECT  * FROM lookbooks WHERE is_active = 1  ORDER BY order_number COLLATE NOCASE ASC  ";

        List<Lookbook> all = Lookbook.getList(DbHelper.getInstance().getReadableDatabase().rawQuery(selectQuery, null));
        ArrayList<Lookbook> avail = new ArrayList<Lookbook>();
        for (Lookbook lookbook : all) {
            if (lookbook.availableForCountry(regionGames))
                avail.add(lookbook);
        }

        return avail;
    }


    /**
     * CHALLENGES
     **/

    public static int getNumberOfWorkshopsDoneForChallenges(Season season, Calendar nowCalendar) {

        // Counts done workshops of type TYPE_CTG from the season start up to, but not including,
        // the minute in nowCalendar.
        String query = " SELECT COUNT(*) FROM workshops w WHERE w.starts_at >= ? AND w.starts_at < ? AND w.type_id = ? AND w.status = ?";

        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{season.getStart(), DatesHelper.getFormattedDate(nowCalendar.getTime(), "yyyyMMddHHmm"), Integer.toString(Workshop.TYPE_CTG), Integer.toString(Workshop.STATUS_DONE)});
        // COUNT(*) always returns exactly one row, so the cursor can be read without an emptiness
        // check.
        cursor.moveToNext();
        int count = cursor.getInt(0);
        cursor.close();

        return count;
    }

    /**
     * Counts TYPE_CTG workshops of any status from the current minute up to the season end.
     */
    public static int getNumberOfWorkshopsPlannedForChallenges(Season season, Calendar nowCalendar) {

        String query = " SELECT COUNT(*) FROM workshops w WHERE w.starts_at >= ? AND w.starts_at < ?  AND w.type_id = ?";

        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{DatesHelper.getFormattedDate(nowCalendar.getTime(), "yyyyMMddHHmm"), season.getEnd(), Integer.toString(Workshop.TYPE_CTG)});
        cursor.moveToNext();
        int count = cursor.getInt(0);
        cursor.close();

        return count;
    }

    /**
     * Counts done TYPE_CTG workshops over the whole season.
     */
    public static int getNumberOfFinishedWorkshops(Season season) {

        String query = " SELECT COUNT(*) FROM workshops w WHERE w.starts_at >= ? AND w.starts_at < ?  AND w.type_id = ? AND w.status = ? ";

        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{season.getStart(), season.getEnd(), Integer.toString(Workshop.TYPE_CTG), Integer.toString(Workshop.STATUS_DONE)});
        cursor.moveToNext();
        int count = cursor.getInt(0);
        cursor.close();

        return count;
    }

    /**
     * Gets the challenge for the season, creating a row with a value of 0 if none exists. The row
     * is then read back, so the returned object is what the database stored.
     */
    public static Challenge getChallenge(CommonHelper.SeasonType seasonType) {
        String seasonCode = getSeason(seasonType).seasonCode;
        Challenge challenge = getChallengeBySeasonCode(seasonCode);
        if (challenge == null) {
            challenge = new Challenge();
            challenge.challenge = 0;
            challenge.seasonCode = seasonCode;

            DbHelper.getInstance().getWritableDatabase().insert("challenges", null, Challenge.getContentValues(challenge));

            challenge = getChallengeBySeasonCode(seasonCode);
        }
        return challenge;
    }

    private static Challenge getChallengeBySeasonCode(String seasonCode) {

        Challenge challenge = null;

        try {
            // Any exception, including an empty result where get(0) has no element, yields null,
            // which getChallenge takes as the sign to create the row.
            challenge = Challenge.getList(DbHelper.getInstance().getReadableDatabase().rawQuery("SELECT * FROM challenges WHERE season_code = ? ", new String[]{seasonCode})).get(0);
        } catch (Exception e) {
        }
        return challenge;
    }


    /**
     * Sums the weights of every week numbered up to weeks, for the stored region and the given
     * season. With weights 0.1, 0.2 and 0.3 for weeks 1 to 3, weeks = 2 gives 0.3.
     */
    public static Double getWeeksWeight(int weeks, String seasonCode) {
        String select = String.format("SELECT SUM(%1$s) FROM %2$s WHERE %3$s <= ? AND %4$s = ? AND %5$s = ? ;",
                "weight",
                "season_weeks",
                "week_number",
                "country_code",
                "season_code");

        Cursor cursor = getInstance().getReadableDatabase().rawQuery(select,
                new String[]{Integer.toString(weeks), PreferenceHelper.getFromPref("PREF_REGION"), seasonCode});
        cursor.moveToFirst();
        double weight = cursor.getDouble(0);
        cursor.close();
        return weight;
    }
}
