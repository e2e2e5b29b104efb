/*
 * Signs a user in and fills the local SQLite database before opening MainActivity, or goes
 * straight to MainActivity after a splash delay when PreferenceHelper reports an earlier login. A
 * login tap empties every table, then runs a strict chain of Server requests. In that chain each
 * callback stores its list in a field and starts the next request, advancing one shared
 * ProgressDialog. The user's cuno, saved to preferences after the login request, is read again by
 * the events and challenges requests, so that order matters. Once the last list arrives, every
 * field is written in one transaction, and MainActivity opens if a login is now recorded.
 */
package com.brilavio.captaintortue.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brilavio.captaintortue.MainApplication;
import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.helpers.DatesHelper;
import com.brilavio.captaintortue.helpers.DbHelper;
import com.brilavio.captaintortue.helpers.DeviceHelper;
import com.brilavio.captaintortue.helpers.PreferenceHelper;
import com.brilavio.captaintortue.interfaces.IHasScreenName;
import com.brilavio.captaintortue.misc.Constants;
import com.brilavio.captaintortue.model.objects.common.CTGUser;
import com.brilavio.captaintortue.model.objects.common.Challenge;
import com.brilavio.captaintortue.model.objects.common.Lookbook;
import com.brilavio.captaintortue.model.objects.contacts.Customer;
import com.brilavio.captaintortue.model.objects.contacts.Email;
import com.brilavio.captaintortue.model.objects.contacts.Phone;
import com.brilavio.captaintortue.model.objects.games.Answer;
import com.brilavio.captaintortue.model.objects.games.Game;
import com.brilavio.captaintortue.model.objects.games.Question;
import com.brilavio.captaintortue.model.objects.news.News;
import com.brilavio.captaintortue.model.objects.phoning.Order;
import com.brilavio.captaintortue.model.objects.phoning.Sale;
import com.brilavio.captaintortue.model.objects.workshops.Brand;
import com.brilavio.captaintortue.model.objects.workshops.Season;
import com.brilavio.captaintortue.model.objects.workshops.SeasonWeek;
import com.brilavio.captaintortue.model.objects.workshops.Workshop;
import com.brilavio.captaintortue.server.Alerts;
import com.brilavio.captaintortue.server.Async;
import com.brilavio.captaintortue.server.Server;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class LoginActivity extends Activity implements View.OnClickListener, IHasScreenName {

    private static String TAG = "LoginActivity";

    /**
     * Created anew on each login tap. The download chain advances it, and closeProgress and the
     * save error path dismiss it through this field.
     */
    private ProgressDialog progressDialog;

    private Button btnLogin;
    private EditText etUsername, etPassword;
    private RelativeLayout rlUsername, rlPassword;
    private LinearLayout llLoginPanel;
    private ImageView ivLogoMain;

    /**
     * Holds only the user returned by the login request, so the save loop writes exactly one row
     * to ctgusers.
     */
    private ArrayList<CTGUser> users;
    /**
     * Starts as the downloaded workshop list; the events request later appends its results here,
     * so both end up in the workshops table.
     */
    private ArrayList<Workshop> workshops;
    private ArrayList<Brand> brands;
    private ArrayList<Customer> customers;
    private ArrayList<Season> seasons;
    private ArrayList<SeasonWeek> seasonWeeks;
    private ArrayList<News> newsList;
    private ArrayList<Game> games;
    private ArrayList<Sale> sales;
    private ArrayList<Question> questions;
    private ArrayList<Answer> answers;
    private ArrayList<Challenge> challenges;
    private ArrayList<Order> ordersList;
    private ArrayList<Lookbook> lookbookList;

    /**
     * Filled in the login callback and written to preferences only inside saveAllDataToDatabase;
     * startLogin resets the login to an empty string first.
     */
    private String loginToSave;
    private String passwordToSave;

    private DbHelper dbHelper;

    /**
     * Label passed to the analytics tracker when the login form is shown.
     */
    @Override
    public String getScreenName() {
        return "Page de login";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etUsername = findViewById(R.id.et_login_username);
        etPassword = findViewById(R.id.et_login_password);
        btnLogin = findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(this);

        llLoginPanel = findViewById(R.id.ll_login_panel);
        rlUsername = findViewById(R.id.rl_login_username);
        rlPassword = findViewById(R.id.rl_login_password);

        ivLogoMain = findViewById(R.id.iv_logo_main);

        // setAppVersion only attaches a long-press listener to the logo here; nothing is read
        // until the logo is pressed.
        setAppVersion();
        setDefaultCredentials();

        dbHelper = DbHelper.getInstance();

        // Opening a writable database here creates or upgrades it before any login step clears or
        // fills it.
        dbHelper.getWritableDatabase();

        // With a remembered login nothing is downloaded: the panel and logo stay hidden and
        // MainActivity opens after the splash delay.
        if (PreferenceHelper.isAlreadyLogin()) {
            llLoginPanel.setVisibility(View.GONE);
            ivLogoMain.setVisibility(View.GONE);

            openMainActivity(Constants.SPLASH_DISPLAY_LENGTH);
        } else {
            llLoginPanel.setVisibility(View.VISIBLE);
            ivLogoMain.setVisibility(View.VISIBLE);

            // The screen view is reported only when the form is actually shown.
            MainApplication.instance().onScreenShowed(getScreenName(), MainApplication.TrackerName.APP_TRACKER);
        }

        // Runs in both branches; when the views are GONE the fade has no visible effect.
        applyAnimation();
    }

    /**
     * The delay is in milliseconds; even 0 goes through the handler, so the launch runs after the
     * current message. finish() drops this activity, so Back from MainActivity does not return to
     * the login form.
     */
    private void openMainActivity(int delay) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Intent i = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(i);
                finish();
            }
        }, delay);
    }

    /**
     * Posting with zero delay defers the fade until after onCreate returns. One AlphaAnimation
     * from transparent to opaque over 1000 ms is shared by both views, and fillAfter keeps them at
     * full opacity when it ends.
     */
    private void applyAnimation() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Animation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setInterpolator(new LinearInterpolator());
                animation.setDuration(1000);
                animation.setFillAfter(true);
                llLoginPanel.startAnimation(animation);
                ivLogoMain.startAnimation(animation);
            }
        }, 0);
    }

    /**
     * Long-pressing the logo shows a toast with the app name, then versionName, then versionCode
     * in parentheses. Returning true consumes the long press so no normal click follows.
     */
    private void setAppVersion() {
        ivLogoMain.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    PackageManager manager = getPackageManager();
                    PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
                    String version = String.format("%s %s (%d)", getString(R.string.app_name), info.versionName, info.versionCode);
                    Toast.makeText(LoginActivity.this, version, Toast.LENGTH_LONG).show();
                } catch (PackageManager.NameNotFoundException e) {
                }
                return true;
            }
        });
    }

    private void setDefaultCredentials() {
    }

    /**
     * Only the login button is handled; the keyboard is closed before the progress dialog appears
     * over the form.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                DeviceHelper.closeKeyboard(LoginActivity.this);

                startLogin();
                break;
        }
    }

    /**
     * The dialog is shown before the Async starts, so the clear step and every download step can
     * use it. The download chain starts only from operationCompleted, after clearAllData has
     * emptied the tables, so rows from an earlier session are not mixed with the new download.
     */
    private void startLogin() {
        loginToSave = "";

        configureProgress();

        new Async<Void, Boolean>(LoginActivity.this, progressDialog) {
            @Override
            protected Boolean executeOperation(Void... params) throws Exception {

                DbHelper.clearAllData(dbHelper.getWritableDatabase());
                return true;
            }

            @Override
            protected void operationCompleted(Boolean result) {
                preLoadAllData();
            }
        }.execute();
    }

    /**
     * Catches only exceptions thrown while the login request is being started. It then empties the
     * tables again and closes the dialog, leaving the form ready for another try.
     */
    private void preLoadAllData() {
        try {
            login(progressDialog);
        } catch (Exception e) {
            DbHelper.clearAllData(dbHelper.getWritableDatabase());
            closeProgress();
        }
    }

    /**
     * Called at the end of a successful chain and when the chain stops with an error.
     */
    private void closeProgress() {
        progressDialog.hide();
        progressDialog.dismiss();
    }

    /**
     * The maximum of 15 matches the fifteen step methods from getBaseInfoAndRegion to
     * getLookbooksList, each adding one before its request.
     */
    private void configureProgress() {
        progressDialog = new ProgressDialog(LoginActivity.this);
        progressDialog.setTitle(getString(R.string.app_name));
        progressDialog.setMessage(getString(R.string.logging_in));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(15);
        progressDialog.show();
    }

    private void increaseProgressValue(ProgressDialog progress) {
        progress.setProgress(progress.getProgress() + 1);
    }

    /**
     * Always writes to the progressDialog field; the chain passes that same dialog around, so the
     * field and the argument are the same object here.
     */
    private void changeProgressMessage(ProgressDialog progress, String message) {
        progressDialog.setMessage(message);
    }

    /**
     * Sends the typed name, with the default domain appended when it has no @, plus the typed
     * password. The chain continues only from loginFinished.
     */
    private void login(final ProgressDialog _progressDialog) {
        String valueLogin = etUsername.getText().toString();

        // A bare user name gets the default domain appended
        if (!valueLogin.contains("@")) {
            valueLogin = String.format("%s%s", valueLogin, "@corp.example");
        }

        final String finalValueLogin = valueLogin;

        Server.login(LoginActivity.this, valueLogin, etPassword.getText().toString(), _progressDialog, new Server.LoginFinished() {
            @Override
            public void loginFinished(CTGUser user) {
                // The saved login drops everything from the last @ onward. For example, jane is
                // sent with the default domain and saved back as jane, while a@b@c is saved as
                // a@b.
                String valueLogin = finalValueLogin;

                if (valueLogin.contains("@")) {
                    valueLogin = valueLogin.substring(0, valueLogin.lastIndexOf("@"));
                }

                loginToSave = valueLogin;
                // Read from the box again at callback time, so it is whatever the field holds when
                // the login answer arrives.
                passwordToSave = etPassword.getText().toString();

                // Must be saved before the chain reaches getEventsList and getChallengesList,
                // which read this preference for their requests.
                PreferenceHelper.saveToPref("PREF_CUNO", user.cuno);

                users = new ArrayList<>();
                users.add(user);

                getBaseInfoAndRegion(_progressDialog);
            }
        });
    }

    /**
     * The region step stores nothing, and needUpdateCustomers is ignored; the chain always moves
     * on to workshops.
     */
    private void getBaseInfoAndRegion(final ProgressDialog progress) {
        increaseProgressValue(progress);

        Server.getRegion(LoginActivity.this, progress, new Server.GetRegionFinished() {
            @Override
            public void getRegionFinished(boolean needUpdateCustomers) {
                getWorkshopsList(progress);
            }
        });
    }

    private void getWorkshopsList(final ProgressDialog progress) {
        increaseProgressValue(progress);
        // The message changes only at steps 2, 5 and 10 of 15, splitting the bar into three
        // labelled phases.
        changeProgressMessage(progress, getString(R.string.login_step_1));

        Server.getWorkshopsList(LoginActivity.this, progress, new Server.GetWorkshopsListFinished() {
            @Override
            public void getWorkshopsListFinished(ArrayList<Workshop> _workshops) {
                // Events are appended to this same list object in getEventsList.
                workshops = _workshops;

                getBrandsList(progress);
            }
        });
    }

    private void getBrandsList(final ProgressDialog progress) {
        increaseProgressValue(progress);

        Server.getBrandsList(LoginActivity.this, progress, new Server.GetBrandsListFinished() {
            @Override
            public void getBrandsListFinished(ArrayList<Brand> _brands) {
                brands = _brands;

                getCustomersList(progress);
            }
        });
    }

    private void getCustomersList(final ProgressDialog progress) {
        increaseProgressValue(progress);

        // Customers fetched here are used at save time for their own rows, for workshop locations,
        // and to build the phone and email rows.
        Server.getCustomersList(LoginActivity.this, progress, true, false, new Server.GetCustomersListFinished() {
            @Override
            public void getCustomersListFinished(ArrayList<Customer> _customers) {
                customers = _customers;

                getSeasonsList(progress);
            }
        });
    }

    private void getSeasonsList(final ProgressDialog progress) {
        increaseProgressValue(progress);
        changeProgressMessage(progress, getString(R.string.login_step_2));

        Server.getSeasonsList(LoginActivity.this, progress, new Server.GetSeasonsListFinished() {
            @Override
            public void getSeasonsListFinished(ArrayList<Season> _seasonsList) {
                seasons = _seasonsList;

                getSeasonWeeks(progress);
            }
        });
    }

    private void getSeasonWeeks(final ProgressDialog progress) {
        increaseProgressValue(progress);

        Server.getSeasonWeeks(LoginActivity.this, progress, new Server.GetSeasonWeeksFinished() {
            @Override
            public void getSeasonWeeksFinished(ArrayList<SeasonWeek> _seasonWeeksList) {
                seasonWeeks = _seasonWeeksList;

                getNewsList(progress);
            }
        });
    }

    private void getNewsList(final ProgressDialog progress) {
        increaseProgressValue(progress);

        Server.getNewsList(LoginActivity.this, progress, new Server.GetNewsListFinished() {
            @Override
            public void getNewsListFinished(ArrayList<News> _newsList) {
                newsList = _newsList;

                getGamesList(progress);
            }
        });
    }

    private void getGamesList(final ProgressDialog progress) {
        increaseProgressValue(progress);

        Server.getGamesList(LoginActivity.this, progress, new Server.GetGamesListFinished() {
            @Override
            public void getGamesListFinished(ArrayList<Game> _games) {
                games = _games;

                getSalesList(progress);
            }
        });
    }

    private void getSalesList(final ProgressDialog progress) {
        increaseProgressValue(progress);

        Server.getSalesList(LoginActivity.this, progress, true, false, new Server.GetSalesListFinished() {
            @Override
            public void getSalesListFinished(ArrayList<Sale> _sales) {
                sales = _sales;

                getQuestionsList(progress);
            }
        });
    }

    private void getQuestionsList(final ProgressDialog progress) {
        increaseProgressValue(progress);
        changeProgressMessage(progress, getString(R.string.login_step_3));

        Server.getQuestionsList(LoginActivity.this, progress, new Server.GetQuestionsListFinished() {
            @Override
            public void getQuestionsListFinished(ArrayList<Question> _questions) {
                questions = _questions;

                getAnswersList(progress);
            }
        });
    }

    private void getAnswersList(final ProgressDialog progress) {
        increaseProgressValue(progress);

        Server.getAnswersList(LoginActivity.this, progress, new Server.GetAnswersListFinished() {
            @Override
            public void getAnswersListFinished(ArrayList<Answer> _answers) {
                answers = _answers;

                getEventsList(progress);
            }
        });
    }

    private void getEventsList(final ProgressDialog progress) {
        increaseProgressValue(progress);

        // Reads the cuno saved by the login callback.
        Server.getEventsList(LoginActivity.this, PreferenceHelper.getFromPref("PREF_CUNO"), progress, new Server.GetEventsFinished() {
            @Override
            public void getEventsFinished(ArrayList<Workshop> _events) {
                // Events arrive as Workshop objects and are saved in the workshops table alongside
                // the regular workshops.
                workshops.addAll(_events);

                getChallengesList(progress);
            }
        });
    }

    /**
     * Picks the season covering today, or failing that the next one to start, plus the season that
     * ended last before it. It then requests challenges for both.
     */
    private void getChallengesList(final ProgressDialog progress) {
        increaseProgressValue(progress);

        Season currentSeason = null;
        Season previousSeason = null;


        Calendar cal = Calendar.getInstance();
        Date dateRefNow = cal.getTime();

        // Stays true only while at least one season ends after the reference date. Once none does,
        // stepping forward can never find a match, so the loop stops.
        boolean seasonAhead = true;

        // Move the reference date forward one day at a time until a season covers it, while a season still ends later
        while (currentSeason == null && seasonAhead) {
            seasonAhead = false;

            for (Season season : seasons) {
                Date startSeason = DatesHelper.getFormattedDate(season.startDate, "yyyyMMdd");
                Date endSeason = DatesHelper.getFormattedDate(season.validTo, "yyyyMMdd");

                // Both bounds are strict. Because the reference keeps the current time of day, a
                // season starting today at midnight already counts. If several seasons match, the
                // last one in the list wins.
                if (startSeason.before(dateRefNow) && endSeason.after(dateRefNow)) {

                    currentSeason = season;
                }
                seasonAhead |= endSeason.after(dateRefNow);
            }

            // Example: today falls in a gap and the next season starts three days later. The first
            // three passes find no match but see that season ending later, so the date moves
            // forward once each time. The fourth pass then selects that season.
            if (currentSeason == null) {
                cal.setTime(dateRefNow);
                cal.add(Calendar.DATE, 1);
                dateRefNow = cal.getTime();
            }
        }


        // Reached when the list is empty or every season ended before the reference date; the
        // chain stops here with an error and nothing is saved.
        if (currentSeason == null) {
            closeProgress();
            Alerts.showError(LoginActivity.this, getString(R.string.server_error));
            return;
        }

        Date seasonStartDate = DatesHelper.getFormattedDate(currentSeason.startDate, "yyyyMMdd");

        // The previous season is the one ending last before the current season starts
        for (Season season : seasons) {
            Date endLoopSeason = DatesHelper.getFormattedDate(season.validTo, "yyyyMMdd");

            // Seasons ending on or after the current start are skipped. On equal end dates the
            // first one in list order is kept. previousSeason stays null when no season ended
            // earlier, and is then passed to the request as null.
            if (endLoopSeason.before(seasonStartDate)) {
                if (previousSeason == null) {
                    previousSeason = season;
                } else {
                    Date endSeason = DatesHelper.getFormattedDate(season.validTo, "yyyyMMdd");
                    Date endPreviousSeason = DatesHelper.getFormattedDate(previousSeason.validTo, "yyyyMMdd");
                    if (endSeason.after(endPreviousSeason)) {
                        previousSeason = season;
                    }
                }
            }
        }

        Server.getChallengesList(LoginActivity.this, PreferenceHelper.getFromPref("PREF_CUNO"), currentSeason, previousSeason, progress, new Server.GetChallengesListFinished() {
            @Override
            public void getChallengesListFinished(ArrayList<Challenge> _challenges) {
                challenges = _challenges;

                getOrdersList(progress);
            }
        });
    }

    private void getOrdersList(final ProgressDialog progress) {
        increaseProgressValue(progress);

        Server.getOrders(LoginActivity.this, progress, true, false, new Server.GetOrdersFinished() {
            @Override
            public void getOrdersFinished(ArrayList<Order> _orders) {
                ordersList = _orders;

                getLookbooksList(progress);
            }
        });
    }

    private void getLookbooksList(final ProgressDialog progress) {
        increaseProgressValue(progress);

        Server.getLookbooksList(LoginActivity.this, progress, new Server.GetLookbooksListFinished() {

            @Override
            public void getLookbooksListFinished(ArrayList<Lookbook> _lookbooks) {
                lookbookList = _lookbooks;

                increaseProgressValue(progress);
                // Saving happens inside this callback, before the dialog closes; if the save
                // fails, the dialog has already been dismissed inside saveAllDataToDatabase.
                saveAllDataToDatabase();

                closeProgress();
            }
        });
    }

    /**
     * Writes every downloaded list in one transaction with CONFLICT_REPLACE, so a row whose key or
     * unique column matches an existing one replaces it. The credentials go to preferences first,
     * outside the database transaction, so they stay saved even when the inserts are rolled back.
     */
    private void saveAllDataToDatabase() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            PreferenceHelper.saveToPref("PREF_LOGIN", loginToSave);
            PreferenceHelper.saveToPref("PREF_PASSWORD_OF_USER", passwordToSave);

            for (Answer item : answers) {
                db.insertWithOnConflict("answers", null, Answer.getContentValues(item), SQLiteDatabase.CONFLICT_REPLACE);
            }

            for (Brand item : brands) {
                db.insertWithOnConflict("brands", null, Brand.getContentValues(item), SQLiteDatabase.CONFLICT_REPLACE);
            }

            for (CTGUser item : users) {
                db.insertWithOnConflict("ctgusers", null, CTGUser.getContentValues(item), SQLiteDatabase.CONFLICT_REPLACE);
            }

            for (Challenge item : challenges) {
                db.insertWithOnConflict("challenges", null, Challenge.getContentValues(item), SQLiteDatabase.CONFLICT_REPLACE);
            }

            for (Customer item : customers) {
                db.insertWithOnConflict("customers", null, Customer.getContentValues(item), SQLiteDatabase.CONFLICT_REPLACE);
            }

            for (Game item : games) {
                db.insertWithOnConflict("games", null, Game.getContentValues(item), SQLiteDatabase.CONFLICT_REPLACE);
            }

            for (Sale item : sales) {
                db.insertWithOnConflict("sales", null, Sale.getContentValues(item), SQLiteDatabase.CONFLICT_REPLACE);
            }

            for (News item : newsList) {
                db.insertWithOnConflict("news", null, News.getContentValues(item), SQLiteDatabase.CONFLICT_REPLACE);
            }

            for (Lookbook item : lookbookList) {
                db.insertWithOnConflict("lookbooks", null, Lookbook.getContentValues(item), SQLiteDatabase.CONFLICT_REPLACE);
            }

            for (Question item : questions) {
                db.insertWithOnConflict("questions", null, Question.getContentValues(item), SQLiteDatabase.CONFLICT_REPLACE);
            }

            for (Season item : seasons) {
                db.insertWithOnConflict("seasons", null, Season.getContentValues(item), SQLiteDatabase.CONFLICT_REPLACE);
            }

            for (SeasonWeek item : seasonWeeks) {
                db.insertWithOnConflict("season_weeks", null, SeasonWeek.getContentValues(item), SQLiteDatabase.CONFLICT_REPLACE);
            }

            for (Workshop item : workshops) {
                // Workshops of type 1 take their location from the matching customer's address
                if (item.typeId == Workshop.TYPE_CTG) {

                    // The first customer whose codeClient equals the workshop's customerCuno
                    // supplies the address; with no match, the workshop keeps the location it
                    // arrived with.
                    for (int i = 0; i < customers.size(); i++) {
                        if (item.customerCuno.equals(customers.get(i).codeClient)) {

                            item.location = customers.get(i).getFullAddress();
                            break;
                        }
                    }
                }

                db.insertWithOnConflict("workshops", null, Workshop.getContentValues(item), SQLiteDatabase.CONFLICT_REPLACE);
            }

            // Phone and email rows are derived from the customer list, and entries with an empty
            // number or address are not stored.
            ArrayList<Phone> phones = Phone.saveFromCustomer(customers);
            for (Phone phone : phones) {
                if (!TextUtils.isEmpty(phone.telephone)) {
                    db.insertWithOnConflict("phones", null, Phone.getContentValues(phone), SQLiteDatabase.CONFLICT_REPLACE);
                }
            }

            ArrayList<Email> emails = Email.saveFromCustomer(customers);
            for (Email email : emails) {
                if (!TextUtils.isEmpty(email.emailAddress)) {
                    db.insertWithOnConflict("emails", null, Email.getContentValues(email), SQLiteDatabase.CONFLICT_REPLACE);
                }
            }

            for (Order order : ordersList) {
                db.insertWithOnConflict("orders", null, Order.getContentValues(order), SQLiteDatabase.CONFLICT_REPLACE);
            }

            // Marks the transaction for commit; the sync timestamp below is written only after
            // every insert has succeeded.
            db.setTransactionSuccessful();

            PreferenceHelper.saveToPref("PREF_LAST_SYNC", DatesHelper.getCurrentTimestamp());
        } catch (Exception e) {
            // On any failure the tables are cleared, the dialog is dismissed and an error is
            // shown; the uncommitted inserts are rolled back by endTransaction in finally.
            DbHelper.clearAllData(db);

            progressDialog.dismiss();

            Alerts.showError(LoginActivity.this, getResources().getString(R.string.server_error));
        } finally {
            // Runs on both paths, committing or rolling back, and then closes the helper's
            // database.
            db.endTransaction();
            dbHelper.close();
        }

        // MainActivity opens, with no delay, only if PreferenceHelper now reports a stored login.
        // The login sent to analytics is the name without its domain.
        if (PreferenceHelper.isAlreadyLogin()) {
            openMainActivity(0);

            MainApplication.instance().onLogin(loginToSave);
        }
    }
}
