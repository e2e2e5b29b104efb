/*
 * Wraps each backend call the app makes in a static method. The method builds an anonymous Async,
 * performs one or more HTTP requests in executeOperation, turns the reply into model objects
 * through MiRecord or the models' fromJson methods, and passes the value from operationCompleted
 * to a caller-supplied listener. Most operations turn any exception into a ServerException
 * carrying a localized message, while a few swallow failures and return a default. Shared state
 * lives in two static cache directories, set by setDirectories and used by the PDF lookup and
 * download code. It also lives in PreferenceHelper: getRegion and saveGcmDeviceId write to it, and
 * several requests read the PREF_CUNO customer number from it, which this class never writes
 * itself.
 */
package com.brilavio.captaintortue.server;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;

import com.brilavio.captaintortue.MainApplication;
import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.exceptions.ServerException;
import com.brilavio.captaintortue.helpers.DatesHelper;
import com.brilavio.captaintortue.helpers.PreferenceHelper;
import com.brilavio.captaintortue.helpers.UrlParamsHelper;
import com.brilavio.captaintortue.model.objects.common.CTGUser;
import com.brilavio.captaintortue.model.objects.common.Challenge;
import com.brilavio.captaintortue.model.objects.common.Lookbook;
import com.brilavio.captaintortue.model.objects.contacts.Customer;
import com.brilavio.captaintortue.model.objects.games.Answer;
import com.brilavio.captaintortue.model.objects.games.Game;
import com.brilavio.captaintortue.model.objects.games.Question;
import com.brilavio.captaintortue.model.objects.m3parse.MiRecord;
import com.brilavio.captaintortue.model.objects.news.News;
import com.brilavio.captaintortue.model.objects.phoning.Order;
import com.brilavio.captaintortue.model.objects.phoning.Sale;
import com.brilavio.captaintortue.model.objects.workshops.Brand;
import com.brilavio.captaintortue.model.objects.workshops.Season;
import com.brilavio.captaintortue.model.objects.workshops.SeasonWeek;
import com.brilavio.captaintortue.model.objects.workshops.Workshop;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Server {

    /* ----------------------------------------------------------------------------------------*/
    /* ---------------------------------- Directories -----------------------------------------*/
    /* ----------------------------------------------------------------------------------------*/

    public static File EXTERNAL_DIR;
    /**
     * Internal cache directory. It stays null until setDirectories runs, and while it is null the
     * file lookups skip it and the constructor leaves it alone.
     */
    private static File INTERNAL_DIR;

    /**
     * Must run before any file lookup or download can use the caches. getExternalCacheDir can
     * return null when shared storage is unavailable; then every external-cache step is skipped
     * and the private downloadPdf returns null.
     */
    public static void setDirectories(Application app) {
        EXTERNAL_DIR = app.getExternalCacheDir();
        INTERNAL_DIR = app.getCacheDir();
    }

    /**
     * Performs the same three-step lookup as findFile. It tries the string as a literal path, then
     * its last path segment inside the internal cache, then inside the external cache, and returns
     * null when none of them exists.
     */
    public static File FindFile(String pdfUrl){
        File file = new File(pdfUrl);
        if(!file.exists()){
            File internalPath = (INTERNAL_DIR == null)? null : internalPath(pdfUrl);
            if(internalPath != null && internalPath.exists()){
                file = internalPath;
            }else {
                File externalPath = (EXTERNAL_DIR == null)? null : externalPath(pdfUrl);
                if(externalPath != null && externalPath.exists()){
                    file = externalPath;
                }else{
                    file = null;
                }
            }
        }
        return file;
    }

    /**
     * Fetches the file name from an url string.
     */
    private static String fileName(String urlString) {
        // lastIndexOf returns -1 when there is no slash, so the +1 makes the substring start at 0
        // and the whole string is returned. For example, 'docs/book.pdf' gives 'book.pdf',
        // 'book.pdf' stays 'book.pdf', and a string ending in a slash gives an empty name.
        return urlString.substring(urlString.lastIndexOf("/") + 1);
    }

    /**
     * Maps a URL or path to a file of the same name in the internal cache. new File(null, name)
     * behaves like new File(name), resolving against the working directory, so both callers check
     * INTERNAL_DIR for null before calling this.
     */
    private static File internalPath(String urlString) {
        return new File(INTERNAL_DIR, fileName(urlString));
    }

    /**
     * External-cache counterpart of internalPath. Two URLs whose last segments match map to the
     * same cache file, so 'a/x.pdf' and 'b/x.pdf' both become x.pdf.
     */
    private static File externalPath(String urlString) {
        return new File(EXTERNAL_DIR, fileName(urlString));
    }

    /**
     * Empties both cache directories every time an instance is built, deleting only top-level
     * entries. File.delete does not remove a directory that still holds files, and its false
     * return is not checked, so such entries remain. A directory is skipped while setDirectories
     * has not yet set it.
     */
    protected Server() {
        if (INTERNAL_DIR != null) {
            for (String child : INTERNAL_DIR.list()) {
                new File(INTERNAL_DIR, child).delete();
            }
        }

        if (EXTERNAL_DIR != null) {
            for (String child : EXTERNAL_DIR.list()) {
                new File(EXTERNAL_DIR, child).delete();
            }
        }
    }

    /* ---------------------------- Server time ------------------------------*/

    public interface GetServerTimeFinished {
        /**
         * Receives the server clock parsed by getServerTime.
         */
        public void getServerTimeFinished(Date currentDateTime);
    }

    /**
     * Fetches the server's current time with no parameters and reports it as a Date built from the
     * TIME field of the first formatted record.
     */
    public static void getServerTime(Context context, ProgressDialog progress, final GetServerTimeFinished listener) {
        new Async<Void, Date>(context, progress) {

            @Override
            protected Date executeOperation(Void... params) throws Exception {
                JSONObject response = HTTP.GET(UrlHolder.GetServerTimeUrl, new HashMap<String, String>(), new HashMap<String, Object>());
                JSONArray formattedJson = MiRecord.getFormattedJson(response);
                // Spaces are removed first because the pattern yyyyMMddHHmmss has no separators.
                // Only the first 14 characters are then kept, which is exactly 4 year digits plus
                // five 2-digit fields. A shorter string makes substring throw
                // StringIndexOutOfBoundsException, which reaches Async as a plain exception.
                String timeString = formattedJson.getJSONObject(0).getString("TIME").replaceAll(" ", "");
                timeString = timeString.substring(0, 14);
                return DatesHelper.getFormattedDate(timeString, "yyyyMMddHHmmss");
            }

            @Override
            protected void operationCompleted(Date serverDateTime) {
                listener.getServerTimeFinished(serverDateTime);
            }
        }.execute();
    }

    /* ---------------------------------- login ----------------------------------*/

    public static interface LoginFinished {
        public void loginFinished(CTGUser user);
    }

    /**
     * Authenticates by passing the username and password as parameters of a GET, built by
     * UrlParamsHelper, and hands the first user record of the reply to the listener.
     */
    public static void login(Context context, String username, String password, ProgressDialog progress, final LoginFinished listener) {
        new Async<Void, CTGUser>(context, progress) {

            @Override
            protected CTGUser executeOperation(Void... params) throws Exception {
                // Any failure is rethrown as the same wrong-credentials ServerException, so the
                // user sees that message even for a connection error. This covers network errors,
                // parsing errors and a result whose first element cannot be read.
                try {
                    JSONObject response = HTTP.GET(UrlHolder.GetLoginUrl, new HashMap<String, String>(), UrlParamsHelper.getLoginUrlParams(username, password));
                    return CTGUser.fromJson(MiRecord.getFormattedJson(response)).get(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new ServerException(context.getString(R.string.wrong_credentials));
                }
            }

            @Override
            protected void operationCompleted(CTGUser user) {
                listener.loginFinished(user);
            }
        }.execute();
    }

    /* ---------------------------------- Get Region ----------------------------------*/

    public static interface GetRegionFinished {
        public void getRegionFinished(boolean hasRegion);
    }

    /**
     * Loads the user's region codes, names and position into preferences. Every failure throws
     * instead of leaving hasRegion false, so the value returned from executeOperation can only be
     * true.
     */
    public static void getRegion(Context context, ProgressDialog progress, final GetRegionFinished listener) {
        new Async<Void, Boolean>(context, progress) {

            @Override
            protected Boolean executeOperation(Void... params) throws Exception {
                boolean hasRegion = false;

                // All values come from the first record of each reply. An empty reply array makes
                // getJSONObject(0) throw. optString yields an empty string for a missing key, so
                // absent fields are saved as empty preferences rather than causing a failure.
                try {
                    /* Get region 'LNCD' */
                    JSONObject response = HTTP.GET(UrlHolder.GetBasicInfoUrl, new HashMap<String, String>(), UrlParamsHelper.getBasicInfoUrlParams());
                    JSONArray formattedJson = MiRecord.getFormattedJson(response);
                    // The codes LNCD and CSCD have every space removed. The name fields YRE2 and
                    // YREF below are only trimmed, so spaces inside a name are kept.
                    String likeRegion = formattedJson.getJSONObject(0).optString("LNCD").replaceAll(" ", "");
                    PreferenceHelper.saveToPref("PREF_REGION", likeRegion);

                    /* Get region 'CSCD' (games) */
                    String likeRegionGames = formattedJson.getJSONObject(0).optString("CSCD").replaceAll(" ", "");
                    PreferenceHelper.saveToPref("PREF_REGION_GAMES", likeRegionGames);

                    String firstName = formattedJson.getJSONObject(0).optString("YRE2").trim();
                    PreferenceHelper.saveToPref("PREF_FIRST_NAME", firstName);
                    String secondName = formattedJson.getJSONObject(0).optString("YREF").trim();
                    PreferenceHelper.saveToPref("PREF_SECOND_NAME", secondName);

                    /* Get position 'SMCD' */
                    JSONObject responsePos = HTTP.GET(UrlHolder.GetPositionUrl, new HashMap<String, String>(), UrlParamsHelper.getPositionUrlParams());
                    // The position request runs only after the region and name preferences are
                    // saved. A failure here therefore leaves those preferences updated but
                    // PREF_POSITION unchanged.
                    JSONArray formattedJsonPos = MiRecord.getFormattedJson(responsePos);
                    String position = formattedJsonPos.getJSONObject(0).optString("SMCD").replaceAll(" ", "");
                    PreferenceHelper.saveToPref("PREF_POSITION", position);

                    hasRegion = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new ServerException(context.getString(R.string.server_error));
                }

                return hasRegion;
            }

            @Override
            protected void operationCompleted(Boolean success) {
                listener.getRegionFinished(success);
            }
        }.execute();
    }

    /* ---------------------------------- Get workshops list ----------------------------------*/

    public static interface GetWorkshopsListFinished {
        public void getWorkshopsListFinished(ArrayList<Workshop> workshops);
    }

    /**
     * Returns workshops from two GETs to the same URL, one with the actual parameter set and one
     * with the finished set.
     */
    public static void getWorkshopsList(Context context, ProgressDialog progress, final GetWorkshopsListFinished listener) {
        new Async<Void, ArrayList<Workshop>>(context, progress) {

            @Override
            protected ArrayList<Workshop> executeOperation(Void... params) throws Exception {
                ArrayList<Workshop> result = new ArrayList<>();

                /* Workshops actual */
                try {
                    // If the second request fails after the first succeeded, the whole call throws
                    // and the actual workshops already parsed are discarded, so no partial list is
                    // returned.
                    JSONObject response = HTTP.GET(UrlHolder.GetWorkshopListUrl, new HashMap<String, String>(), UrlParamsHelper.getWorkshopsListParamsActual());
                    result = Workshop.fromJson(MiRecord.getFormattedJson(response));
                    /* Workshops finished */
                    JSONObject responseFinished = HTTP.GET(UrlHolder.GetWorkshopListUrl, new HashMap<String, String>(), UrlParamsHelper.getWorkshopsListParamsFinished());
                    ArrayList<Workshop> workshopsFinished = Workshop.fromJson(MiRecord.getFormattedJson(responseFinished));
                    // Finished workshops go after the actual ones with no deduplication, so a
                    // workshop returned by both requests appears twice.
                    result.addAll(workshopsFinished);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new ServerException(context.getString(R.string.server_error));
                }
                return result;
            }

            @Override
            protected void operationCompleted(ArrayList<Workshop> result) {
                listener.getWorkshopsListFinished(result);
            }
        }.execute();
    }

    /* ---------------------------------- Get brands list ----------------------------------*/

    public static interface GetBrandsListFinished {
        public void getBrandsListFinished(ArrayList<Brand> brands);
    }

    /**
     * Single GET whose MiRecord-formatted reply is parsed by Brand.fromJson.
     */
    public static void getBrandsList(Context context, ProgressDialog progress, final GetBrandsListFinished listener) {
        new Async<Void, ArrayList<Brand>>(context, progress) {

            @Override
            protected ArrayList<Brand> executeOperation(Void... params) throws Exception {
                ArrayList<Brand> result = new ArrayList<>();
                try {
                    JSONObject response = HTTP.GET(UrlHolder.GetBrandsListUrl, new HashMap<String, String>(), UrlParamsHelper.getBrandsListParams());
                    result = Brand.fromJson(MiRecord.getFormattedJson(response));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new ServerException(context.getString(R.string.server_error));
                }
                return result;
            }

            @Override
            protected void operationCompleted(ArrayList<Brand> result) {
                listener.getBrandsListFinished(result);
            }
        }.execute();
    }


    /* ---------------------------------- Get customers list ----------------------------------*/

    public static interface GetCustomersListFinished {
        public void getCustomersListFinished(ArrayList<Customer> customers);
    }

    /**
     * Builds the contact list from two server lists plus a fixed service entry, then filters
     * host-type records. showProgress and ignoreExceptions go straight to the four-argument Async
     * constructor.
     */
    public static void getCustomersList(Context context, ProgressDialog progress, boolean showProgress, boolean ignoreExceptions, final GetCustomersListFinished listener) {
        new Async<Void, ArrayList<Customer>>(context, progress, showProgress, ignoreExceptions) {

            @Override
            protected ArrayList<Customer> executeOperation(Void... params) throws Exception {
                ArrayList<Customer> result = new ArrayList<>();
                try {
                    // The inner catch turns every Exception into a ServerException, which the
                    // outer catch rethrows unchanged. Only non-Exception Throwables, such as
                    // Errors, reach the empty handler; in that case whatever was already added to
                    // result is returned.
                    try {
                        /* Get customers list */
                        JSONObject response = HTTP.GET(UrlHolder.GetCustomersListUrl, new HashMap<String, String>(), UrlParamsHelper.getCustomersListParams());
                        ArrayList<Customer> customersIndl = Customer.fromJson(MiRecord.getFormattedJson(response));

                        /* Get CTG customers list */
                        JSONObject responseCtg = HTTP.GET(UrlHolder.GetCTGCustomersListUrl, new HashMap<String, String>(), UrlParamsHelper.getParamsForGetCTGCustomers());
                        ArrayList<Customer> allCustomers = Customer.fromJsonCTG(MiRecord.getFormattedJson(responseCtg));

                        /* Customers with status 2 are marked with status 999 */
                        for(Customer customer : customersIndl) {
                            // Only TYPE_OTHER records from the individual list are relabelled. CTG
                            // records keep the status that fromJsonCTG gave them, and every
                            // individual record is appended whatever its status, so the order is
                            // CTG customers first, then individual customers.
                            if(customer.status == Customer.TYPE_OTHER) {
                                customer.status = Customer.TYPE_CLIENT_AS_HOSTESS;
                            }
                            allCustomers.add(customer);
                        }
                        // The service entry is added after both server lists, so the host filter
                        // below also applies to it if its status is TYPE_HOST.
                        Customer serviceCommercial = Customer.getServiceCommercial();
                        allCustomers.add(serviceCommercial);

                        /* Customers with status 1 are kept only when they are master records */
                        for(Customer customer : allCustomers) {
                            // Each TYPE_HOST record costs one extra sequential request. With 40
                            // host records, for example, the operation makes 42 requests in total:
                            // 2 list requests plus 40 checks. Records of any other status are kept
                            // without a check.
                            if(customer.status == Customer.TYPE_HOST) {
                                Boolean isMasterRecord = getCustomerIsMaster(customer.codeClient);
                                if(isMasterRecord) {
                                    result.add(customer);
                                }
                            } else {
                                result.add(customer);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        throw new ServerException(context.getString(R.string.server_error));
                    }
                } catch (ServerException ex) {
                    throw ex;
                } catch (Throwable ignored) {
                }
                return result;
            }

            @Override
            protected void operationCompleted(ArrayList<Customer> result) {
                listener.getCustomersListFinished(result);
            }
        }.execute();
    }

    /**
     * Runs the duplicate check on the calling thread. It returns true when the request or parsing
     * throws, so a failed check keeps the customer in the list instead of hiding it.
     */
    public static Boolean getCustomerIsMaster(String codeClient) {
        Boolean isMasterRecord = true;
        try {
            JSONObject response = HTTP.GET(UrlHolder.CheckHostessDuplicate, new HashMap<String, String>(), UrlParamsHelper.getCheckCustomersIsDuplicateParams(codeClient));
            isMasterRecord = MiRecord.checkIsMasterRecordForMiRecord(response);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isMasterRecord;
    }


    /* ---------------------------------- Get seasons list ----------------------------------*/

    public static interface GetSeasonsListFinished {
        public void getSeasonsListFinished(ArrayList<Season> seasons);
    }

    public static void getSeasonsList(Context context, ProgressDialog progress, final GetSeasonsListFinished listener) {
        new Async<Void, ArrayList<Season>>(context, progress) {

            @Override
            protected ArrayList<Season> executeOperation(Void... params) throws Exception {
                ArrayList<Season> result = new ArrayList<>();
                try {
                    // Seasons are requested with an empty parameter map.
                    JSONObject response = HTTP.GET(UrlHolder.GetSeasonsListUrl, new HashMap<String, String>(), new HashMap<String, Object>());
                    result = Season.fromJson(MiRecord.getFormattedJson(response));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new ServerException(context.getString(R.string.server_error));
                }
                return result;
            }

            @Override
            protected void operationCompleted(ArrayList<Season> result) {
                listener.getSeasonsListFinished(result);
            }
        }.execute();
    }

    /* ---------------------------------- Get season week ----------------------------------*/

    public static interface GetSeasonWeeksFinished {
        public void getSeasonWeeksFinished(ArrayList<SeasonWeek> seasonWeeks);
    }

    public static void getSeasonWeeks(Context context, ProgressDialog progress, final GetSeasonWeeksFinished listener) {
        new Async<Void, ArrayList<SeasonWeek>>(context, progress) {

            @Override
            protected ArrayList<SeasonWeek> executeOperation(Void... params) throws Exception {
                ArrayList<SeasonWeek> result = new ArrayList<>();
                try {
                    // PREF_CUNO must already be stored. It is read when the operation runs, and
                    // the reply is used as a plain JSON array without MiRecord formatting.
                    Map<String,Object> urlParams = UrlParamsHelper.getCunoParams(PreferenceHelper.getFromPref("PREF_CUNO"));
                    JSONArray response = HTTP.GETToArray(UrlHolder.GetSeasonWeeksUrl, new HashMap<String, String>(), urlParams);
                    result = SeasonWeek.fromJson(response);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new ServerException(context.getString(R.string.server_error));
                }
                return result;
            }

            @Override
            protected void operationCompleted(ArrayList<SeasonWeek> result) {
                listener.getSeasonWeeksFinished(result);
            }
        }.execute();
    }

    /* ---------------------------------- Get news list ----------------------------------*/

    public static interface GetNewsListFinished {
        public void getNewsListFinished(ArrayList<News> newsList);
    }

    /**
     * News, questions, answers and lookbooks all use a parameterless GETToArray whose array is
     * parsed directly by the model's fromJson.
     */
    public static void getNewsList(Context context, ProgressDialog progress, final GetNewsListFinished listener) {
        new Async<Void, ArrayList<News>>(context, progress) {

            @Override
            protected ArrayList<News> executeOperation(Void... params) throws Exception {
                ArrayList<News> result = new ArrayList<>();
                try {
                    JSONArray response = HTTP.GETToArray(UrlHolder.GetNewsListUrl, new HashMap<String, String>(), new HashMap<String, Object>());
                    result = News.fromJson(response);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new ServerException(context.getString(R.string.server_error));
                }
                return result;
            }

            @Override
            protected void operationCompleted(ArrayList<News> result) {
                listener.getNewsListFinished(result);
            }
        }.execute();
    }

    /* ---------------------------------- Get games list ----------------------------------*/

    public static interface GetGamesListFinished {
        public void getGamesListFinished(ArrayList<Game> games);
    }

    /**
     * Hides games the current user has already completed, checking each game with its own request.
     */
    public static void getGamesList(Context context, ProgressDialog progress, final GetGamesListFinished listener) {
        new Async<Void, ArrayList<Game>>(context, progress) {

            @Override
            protected ArrayList<Game> executeOperation(Void... params) throws Exception {
                // gamesFinal is returned, not result, so only games that pass the completion
                // filter reach the listener. result holds the full, unfiltered list.
                ArrayList<Game> gamesFinal = new ArrayList<>();
                ArrayList<Game> result = new ArrayList<>();
                try {
                    JSONArray response = HTTP.GETToArray(UrlHolder.GetGamesListUrl, new HashMap<String, String>(), new HashMap<String, Object>());
                    result = Game.fromJson(response);

                    /* Check for game's completion */
                    for(Game game: result) {
                        // A failed check counts as not completed, so on request errors games are
                        // shown rather than hidden. With 10 games this makes 11 requests: one list
                        // request plus one per game.
                        Boolean completed = getCheckForGameCompletion(game.id);
                        if(!completed) {
                            gamesFinal.add(game);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new ServerException(context.getString(R.string.server_error));
                }
                return gamesFinal;
            }

            @Override
            protected void operationCompleted(ArrayList<Game> result) {
                listener.getGamesListFinished(result);
            }
        }.execute();
    }

    /**
     * Reads the POST reply as an integer count. '0' or '-1' means not completed and '3' means
     * completed. A non-numeric or padded reply such as ' 1' makes parseInt throw, which is caught
     * and yields false.
     */
    public static Boolean getCheckForGameCompletion(int gameId) {
        Boolean completed = false;
        try {
            String response = HTTP.POSTToString(UrlHolder.GetCheckForGameCompletion, new HashMap<String, String>(), UrlParamsHelper.getCheckGameCompleteParams(gameId));
            Integer resultInt = Integer.parseInt(response);
            completed = (resultInt > 0)? true : false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return completed;
    }


    /* ---------------------------------- Get questions list ----------------------------------*/

    public static interface GetQuestionsListFinished {
        public void getQuestionsListFinished(ArrayList<Question> questions);
    }

    public static void getQuestionsList(Context context, ProgressDialog progress, final GetQuestionsListFinished listener) {
        new Async<Void, ArrayList<Question>>(context, progress) {

            @Override
            protected ArrayList<Question> executeOperation(Void... params) throws Exception {
                ArrayList<Question> result = new ArrayList<>();
                try {
                    // Same parameterless array request and parsing as the news list.
                    JSONArray response = HTTP.GETToArray(UrlHolder.GetQuestionsListUrl, new HashMap<String, String>(), new HashMap<String, Object>());
                    result = Question.fromJson(response);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new ServerException(context.getString(R.string.server_error));
                }
                return result;
            }

            @Override
            protected void operationCompleted(ArrayList<Question> result) {
                listener.getQuestionsListFinished(result);
            }
        }.execute();
    }

    /* ---------------------------------- Get answers list ----------------------------------*/

    public static interface GetAnswersListFinished {
        public void getAnswersListFinished(ArrayList<Answer> answers);
    }

    public static void getAnswersList(Context context, ProgressDialog progress, final GetAnswersListFinished listener) {
        new Async<Void, ArrayList<Answer>>(context, progress) {

            @Override
            protected ArrayList<Answer> executeOperation(Void... params) throws Exception {
                ArrayList<Answer> result = new ArrayList<>();
                try {
                    // Same parameterless array request and parsing as the news list.
                    JSONArray response = HTTP.GETToArray(UrlHolder.GetAnswersListUrl, new HashMap<String, String>(), new HashMap<String, Object>());
                    result = Answer.fromJson(response);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new ServerException(context.getString(R.string.server_error));
                }
                return result;
            }

            @Override
            protected void operationCompleted(ArrayList<Answer> result) {
                listener.getAnswersListFinished(result);
            }
        }.execute();
    }

    /* ---------------------------------- Get books list ----------------------------------*/

    public static interface GetLookbooksListFinished {
        public void getLookbooksListFinished(ArrayList<Lookbook> lookbooks);
    }

    public static void getLookbooksList(Context context, ProgressDialog progress, final GetLookbooksListFinished listener) {
        new Async<Void, ArrayList<Lookbook>>(context, progress) {

            @Override
            protected ArrayList<Lookbook> executeOperation(Void... params) throws Exception {
                ArrayList<Lookbook> result = new ArrayList<>();
                try {
                    // Same parameterless array request and parsing as the news list.
                    JSONArray response = HTTP.GETToArray(UrlHolder.GetLookbooksListUrl, new HashMap<String, String>(), new HashMap<String, Object>());
                    result = Lookbook.fromJson(response);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new ServerException(context.getString(R.string.server_error));
                }
                return result;
            }

            @Override
            protected void operationCompleted(ArrayList<Lookbook> result) {
                listener.getLookbooksListFinished(result);
            }
        }.execute();
    }

    /* ---------------------------------- Save (post) answers ----------------------------------*/

    public static interface SaveAnswersFinished {
        public void saveAnswersFinished();
    }

    public static void saveAnswers(Context context, ProgressDialog progress, final List<com.brilavio.captaintortue.model.objects.games.Result> results, final SaveAnswersFinished listener) {
        // PREF_CUNO is read on the calling thread when saveAnswers is invoked, before the Async is
        // built. Every post therefore uses that value even if the preference changes later.
        final String cuno = PreferenceHelper.getFromPref("PREF_CUNO");
        new Async<Void, Void>(context, progress) {

            @Override
            protected Void executeOperation(Void... params) throws Exception {
                try {
                    // Posts each result separately, in list order. The first failing post stops
                    // the loop: results posted before it stay on the server and the rest are not
                    // sent. An empty list sends nothing and returns null.
                    for(com.brilavio.captaintortue.model.objects.games.Result result : results) {
                        HTTP.POSTAndIgnore(UrlHolder.SaveAnswersUrl, new HashMap<String, String>(), com.brilavio.captaintortue.model.objects.games.Result.getParamsForSave(result, cuno));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new ServerException(context.getString(R.string.server_error));
                }
                return null;
            }

            @Override
            protected void operationCompleted(Void result) {
                listener.saveAnswersFinished();
            }
        }.execute();
    }

    /* ---------------------------------- Get sales list ----------------------------------*/

    public static interface GetSalesListFinished {
        public void getSalesListFinished(ArrayList<Sale> sales);
    }

    public static void getSalesList(Context context, ProgressDialog progress, boolean showProgress, boolean ignoreExceptions, final GetSalesListFinished listener) {
        new Async<Void, ArrayList<Sale>>(context, progress, showProgress, ignoreExceptions) {

            @Override
            protected ArrayList<Sale> executeOperation(Void... params) throws Exception {
                ArrayList<Sale> result = new ArrayList<>();
                try {
                    Map<String,Object> urlParams = new HashMap<>();
                    // The customer number is read when the operation runs and is the only POST
                    // parameter, under the key 'cuno'.
                    String cuno = PreferenceHelper.getFromPref("PREF_CUNO");
                    urlParams.put("cuno", cuno);
                    JSONArray response = HTTP.POSTToArray(UrlHolder.GetSalesListUrl, new HashMap<String, String>(), urlParams);
                    result = Sale.fromJson(response);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new ServerException(context.getString(R.string.server_error));
                }
                return result;
            }

            @Override
            protected void operationCompleted(ArrayList<Sale> result) {
                listener.getSalesListFinished(result);
            }
        }.execute();
    }


    /* ---------------------------------- Save existing customer ----------------------------------*/

    public static interface SaveExistingCustomerFinished {
        public void saveExistingCustomerFinished(boolean saved);
    }

    /**
     * Passes true to the two-argument Async constructor instead of a caller-supplied dialog.
     * Success only means the GET returned a non-null object; the reply body is not inspected.
     */
    public static void saveExistingCustomer(Context context, final Customer customer, final SaveExistingCustomerFinished listener) {
        new Async<Void, Boolean>(context, true) {

            @Override
            protected Boolean executeOperation(Void... params) throws Exception {
                Boolean result = false;
                try {
                    JSONObject response = HTTP.GET(UrlHolder.SaveExistingCustomerUrl, new HashMap<String, String>(), customer.getParamsForSaveExisting());
                    if(response != null) {
                        result = true;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new ServerException(context.getString(R.string.server_error));
                }
                return result;
            }

            @Override
            protected void operationCompleted(Boolean result) {
                listener.saveExistingCustomerFinished(result);
            }
        }.execute();
    }

    /* ---------------------------------- Save new customer ----------------------------------*/

    public static interface SaveNewCustomerFinished {
        public void saveNewCustomerFinished(Customer customerSaved);
    }

    /**
     * Creates the customer, then assigns it to the current user. The listener gets the same
     * Customer object, now carrying its server-issued codeClient, or null if the assignment reply
     * was null.
     */
    public static void saveNewCustomer(Context context, final Customer customer, final SaveNewCustomerFinished listener) {
        new Async<Void, Customer>(context, true) {

            @Override
            protected Customer executeOperation(Void... params) throws Exception {
                Customer result = null;
                try {
                    JSONObject response = HTTP.GET(UrlHolder.SaveNewCustomerUrl, new HashMap<String, String>(), customer.getParamsForSaveNew());
                    JSONArray formattedJson = MiRecord.getFormattedJson(response);
                    // codeClient is trimmed and written onto the caller's object before
                    // getParamsForAssignContactToUser is called, so the assignment request is
                    // built after it is set. If the assignment then throws, the object keeps the
                    // new code even though a ServerException is raised.
                    String codeClient = formattedJson.getJSONObject(0).getString("CUNO").trim();
                    customer.codeClient = codeClient;

                    /* Assign new customer to current user. */
                    JSONObject responseAssign = HTTP.GET(UrlHolder.AssignNewCustomerUrl, new HashMap<String, String>(), customer.getParamsForAssignContactToUser());
                    if(responseAssign != null) {
                        result = customer;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new ServerException(context.getString(R.string.server_error));
                }
                return result;
            }

            @Override
            protected void operationCompleted(Customer result) {
                listener.saveNewCustomerFinished(result);
            }
        }.execute();
    }

    /* ---------------------------------- Delete customer ----------------------------------*/

    public static interface DeleteCustomerFinished {
        public void deleteCustomerFinished(Boolean deleted);
    }

    /**
     * Deletion is a GET with the customer's delete parameters, and true only signals a non-null
     * reply.
     */
    public static void deleteCustomer(Context context, final Customer customer, final DeleteCustomerFinished listener) {
        new Async<Void, Boolean>(context, true) {

            @Override
            protected Boolean executeOperation(Void... params) throws Exception {
                Boolean result = false;
                try {
                    JSONObject response = HTTP.GET(UrlHolder.DeleteCustomerUrl, new HashMap<String, String>(), customer.getParamsForDelete());
                    if(response != null) {
                        result = true;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new ServerException(context.getString(R.string.server_error));
                }
                return result;
            }

            @Override
            protected void operationCompleted(Boolean deleted) {
                listener.deleteCustomerFinished(deleted);
            }
        }.execute();
    }

    /* ---------------------------------- Save existing workshop (after date changes) ----------------------------------*/

    public static interface SaveExistingWorkshopFinished {
        public void saveExistingWorkshopFinished(Workshop workshop);
    }

    /**
     * Resaves a workshop whose dates changed, using the same URL and getParamsForSaveNew
     * parameters as saveNewWorkshop. No contract number is requested first, so the workshop's
     * current contractNumber is kept. The listener gets the same Workshop instance, or null for a
     * null reply.
     */
    public static void saveExistingWorkshopAfterDateChanges(Context context, final Workshop workshop, ProgressDialog progress, final SaveExistingWorkshopFinished listener) {
        new Async<Void, Workshop>(context, progress) {

            @Override
            protected Workshop executeOperation(Void... params) throws Exception {
                Workshop result = null;
                try {

                    JSONObject response = HTTP.GET(UrlHolder.SaveNewWorkshopUrl, new HashMap<String, String>(), workshop.getParamsForSaveNew());
                    if(response != null) {
                        result = workshop;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new ServerException(context.getString(R.string.server_error));
                }
                return result;
            }

            @Override
            protected void operationCompleted(Workshop workshop) {
                listener.saveExistingWorkshopFinished(workshop);
            }
        }.execute();
    }

    /* ---------------------------------- Save existing workshop (after time changes) ----------------------------------*/

    public static void saveExistingWorkshopAfterTimeChanges(Context context, final Workshop workshop, ProgressDialog progress, final SaveExistingWorkshopFinished listener) {
        // Time changes go to SaveExistingWorkshopUrl with the getParamsForSaveBase set, not the
        // save-new parameters used for date changes.
        new Async<Void, Workshop>(context, progress) {

            @Override
            protected Workshop executeOperation(Void... params) throws Exception {
                Workshop result = null;
                try {
                    JSONObject response = HTTP.GET(UrlHolder.SaveExistingWorkshopUrl, new HashMap<String, String>(), workshop.getParamsForSaveBase());
                    if(response != null) {
                        result = workshop;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new ServerException(context.getString(R.string.server_error));
                }
                return result;
            }

            @Override
            protected void operationCompleted(Workshop workshop) {
                listener.saveExistingWorkshopFinished(workshop);
            }
        }.execute();
    }

    /* ---------------------------------- Save new workshop ----------------------------------*/

    public static interface SaveNewWorkshopFinished {
        public void saveNewWorkshopFinished(Workshop workshopSaved);
    }

    /**
     * Runs two dependent requests: the first obtains a contract number and the second saves the
     * workshop.
     */
    public static void saveNewWorkshop(Context context, final Workshop workshop, ProgressDialog progress, final SaveNewWorkshopFinished listener) {
        new Async<Void, Workshop>(context, progress) {

            @Override
            protected Workshop executeOperation(Void... params) throws Exception {
                Workshop result = null;
                try {
                    JSONObject responseFirst = HTTP.GET(UrlHolder.GetContractNumberUrl, new HashMap<String, String>(), workshop.getParamsForContractNumber());
                    JSONArray formattedJsonFirst = MiRecord.getFormattedJson(responseFirst);
                    String contractNumber = formattedJsonFirst.getJSONObject(0).getString("NBNR").replaceAll(" ", "");
                    // The contract number, with every space removed, is stored on the workshop
                    // before getParamsForSaveNew is called, so the save request is built after it
                    // is set. It stays on the caller's object even if the save then fails.
                    workshop.contractNumber = contractNumber;
                    JSONObject responseSecond = HTTP.GET(UrlHolder.SaveNewWorkshopUrl, new HashMap<String, String>(), workshop.getParamsForSaveNew());
                    if (responseSecond != null) {
                        result = workshop;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new ServerException(context.getString(R.string.server_error));
                }
                return result;
            }

            @Override
            protected void operationCompleted(Workshop workshopSaved) {
                listener.saveNewWorkshopFinished(workshopSaved);
            }
        }.execute();
    }

    /* ---------------------------------- Delete workshop ----------------------------------*/

    public static interface DeleteWorkshopFinished {
        public void deleteWorkshopFinished(Boolean deleted);
    }

    /**
     * Deletion reuses SaveExistingWorkshopUrl and differs only through getParamsForDelete. A
     * non-null reply counts as deleted.
     */
    public static void deleteWorkshop(Context context, final Workshop workshop, ProgressDialog progress, final DeleteWorkshopFinished listener) {
        new Async<Void, Boolean>(context, progress) {

            @Override
            protected Boolean executeOperation(Void... params) throws Exception {
                Boolean result = false;
                try {
                    JSONObject response = HTTP.GET(UrlHolder.SaveExistingWorkshopUrl, new HashMap<String, String>(), workshop.getParamsForDelete());
                    if(response != null) {
                        result = true;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new ServerException(context.getString(R.string.server_error));
                }
                return result;
            }

            @Override
            protected void operationCompleted(Boolean deleted) {
                listener.deleteWorkshopFinished(deleted);
            }
        }.execute();
    }

    /* ---------------------------------- Get challenges ----------------------------------*/

    public static interface GetChallengesListFinished {
        public void getChallengesListFinished(ArrayList<Challenge> challenges);
    }

    /**
     * currentSeason and previousSeason must be non-null, because their seasonCode is read inside
     * the operation. A null season throws NullPointerException there, which is rethrown as
     * ServerException.
     */
    public static void getChallengesList(Context context, final String cuno, final Season currentSeason, final Season previousSeason, ProgressDialog progress, final GetChallengesListFinished listener) {
        new Async<Void, ArrayList<Challenge>>(context, progress) {

            @Override
            protected ArrayList<Challenge> executeOperation(Void... params) throws Exception {
                ArrayList<Challenge> result = new ArrayList<>();
                try {
                    Map<String,Object> urlParams = UrlParamsHelper.getChallengesParams(cuno, currentSeason.seasonCode, previousSeason.seasonCode);
                    // The POST reply is used as a plain array, unlike the MiRecord-formatted
                    // replies of the GET calls.
                    JSONArray response = HTTP.POSTToArray(UrlHolder.GetChallengesListUrl, new HashMap<String, String>(), urlParams);
                    result = Challenge.fromJson(response);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new ServerException(context.getString(R.string.server_error));
                }
                return result;
            }

            @Override
            protected void operationCompleted(ArrayList<Challenge> result) {
                listener.getChallengesListFinished(result);
            }
        }.execute();
    }

    /* ---------------------------------- Save challenges ----------------------------------*/

    public static interface SaveChallengesFinished {
        public void saveChallengesFinished(boolean success);
    }

    /**
     * Passes a null dialog and the flags false and true to Async. Failures are caught and returned
     * as false rather than thrown, so the outcome reaches the listener through success.
     */
    public static void saveChallenges(Context context, final Challenge currentChallenge, final Season season, final SaveChallengesFinished listener) {
        new Async<Void, Boolean>(context, null, false, true) {

            @Override
            protected Boolean executeOperation(Void... params) throws Exception {
                Boolean result = true;
                try {
                    // PREF_CUNO is read inside the operation, so the value current when the
                    // request runs is the one sent.
                    String cuno = PreferenceHelper.getFromPref("PREF_CUNO");
                    Map<String,Object> urlParams = Challenge.getParamsForSave(currentChallenge, season, cuno);
                    HTTP.POSTAndIgnore(UrlHolder.SaveChallengesUrl, new HashMap<String, String>(), urlParams);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    result = false;
                }
                return result;
            }

            @Override
            protected void operationCompleted(Boolean success) {
                listener.saveChallengesFinished(success);
            }
        }.execute();
    }

    /* ---------------------------------- Get events ----------------------------------*/

    public static interface GetEventsFinished {
        public void getEventsFinished(ArrayList<Workshop> events);
    }

    /**
     * Events are workshops parsed by fromJsonEvents from a POST keyed by the cuno argument, not by
     * the stored preference.
     */
    public static void getEventsList(Context context, final String cuno, ProgressDialog progress, final GetEventsFinished listener) {
        new Async<Void, ArrayList<Workshop>>(context, progress) {

            @Override
            protected ArrayList<Workshop> executeOperation(Void... params) throws Exception {
                ArrayList<Workshop> result = new ArrayList<>();
                try {
                    Map<String,Object> urlParams = UrlParamsHelper.getCunoParams(cuno);
                    JSONArray response = HTTP.POSTToArray(UrlHolder.GetEventsUrl, new HashMap<String, String>(), urlParams);
                    result = Workshop.fromJsonEvents(response);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new ServerException(context.getString(R.string.server_error));
                }
                return result;
            }

            @Override
            protected void operationCompleted(ArrayList<Workshop> result) {
                listener.getEventsFinished(result);
            }
        }.execute();
    }

    /* ---------------------------------- Save new event ----------------------------------*/

    public static interface SaveEventsFinished {
        public void saveEventsFinished(Workshop event);
    }

    /**
     * The server reply is the new event's number. After a successful save, the passed event
     * itself, carrying that number in contractNumber, goes to the listener.
     */
    public static void saveNewEvent(Context context, final Workshop event, ProgressDialog progress, final SaveEventsFinished listener) {
        new Async<Void, Workshop>(context, progress) {

            @Override
            protected Workshop executeOperation(Void... params) throws Exception {
                Workshop savedEvent = null;
                try {
                    Map<String, Object> urlParams = event.getParamsForSaveNewEvent();
                    String response = HTTP.POSTToString(UrlHolder.SaveEventsUrl, new HashMap<String, String>(), urlParams);
                    // Round-tripping through parseInt normalizes the number, so '0042' becomes
                    // '42'. A reply with spaces, a newline or letters makes parseInt throw
                    // NumberFormatException, which ends as ServerException and leaves
                    // contractNumber untouched.
                    response = Integer.toString(Integer.parseInt(response));
                    event.contractNumber = response;
                    savedEvent = event;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new ServerException(context.getString(R.string.server_error));
                }
                return savedEvent;
            }

            @Override
            protected void operationCompleted(Workshop event) {
                listener.saveEventsFinished(event);
            }
        }.execute();
    }

    /* ---------------------------------- Save existing event ----------------------------------*/

    public static void saveExistingEvent(Context context, final Workshop event, ProgressDialog progress, final SaveEventsFinished listener) {
        // The listener receives the event object that was passed in, not isSuccess, because
        // SaveEventsFinished only takes a Workshop. The POST's result is not read.
        new Async<Void, Boolean>(context, progress) {

            @Override
            protected Boolean executeOperation(Void... params) throws Exception {
                Boolean isSuccess = false;
                try {
                    Map<String, Object> urlParams = event.getParamsForSaveExistingEvent();
                    HTTP.POSTAndIgnore(UrlHolder.EditEventsUrl, new HashMap<String, String>(), urlParams);
                    isSuccess = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new ServerException(context.getString(R.string.server_error));
                }
                return isSuccess;
            }

            @Override
            protected void operationCompleted(Boolean isSuccess) {
                listener.saveEventsFinished(event);
            }
        }.execute();
    }

    /* ---------------------------------- Delete event ----------------------------------*/

    public static interface DeleteEventFinished {
        public void deleteEventFinished();
    }

    public static void deleteEvent(Context context, final Workshop event, ProgressDialog progress, final DeleteEventFinished listener) {
        // isDeleted is computed but not forwarded, since deleteEventFinished takes no arguments.
        new Async<Void, Boolean>(context, progress) {

            @Override
            protected Boolean executeOperation(Void... params) throws Exception {
                Boolean isDeleted = false;
                try {
                    Map<String, Object> urlParams = event.getParamsForDeleteEvent();
                    HTTP.POSTAndIgnore(UrlHolder.DeleteEventsUrl, new HashMap<String, String>(), urlParams);
                    isDeleted = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new ServerException(context.getString(R.string.server_error));
                }
                return isDeleted;
            }

            @Override
            protected void operationCompleted(Boolean isDeleted) {
                listener.deleteEventFinished();
            }
        }.execute();
    }

    /* ---------------------------------- Get orders ----------------------------------*/

    public static interface GetOrdersFinished {
        public void getOrdersFinished(ArrayList<Order> orders);
    }

    public static void getOrders(Context context, ProgressDialog progress, boolean showProgress, boolean ignoreExceptions, final GetOrdersFinished listener) {
        new Async<Void, ArrayList<Order>>(context, progress, showProgress, ignoreExceptions) {

            @Override
            protected ArrayList<Order> executeOperation(Void... params) throws Exception {
                ArrayList<Order> orders = new ArrayList<Order>();
                try {
                    // getOrdersParams builds the parameters on its own; this method passes it no
                    // customer number.
                    Map<String, Object> urlParams = UrlParamsHelper.getOrdersParams();
                    JSONArray response = HTTP.POSTToArray(UrlHolder.GetOrdersUrl, new HashMap<String, String>(), urlParams);
                    orders = Order.fromJson(response);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new ServerException(context.getString(R.string.server_error));
                }
                return orders;
            }

            @Override
            protected void operationCompleted(ArrayList<Order> orders) {
                listener.getOrdersFinished(orders);
            }
        }.execute();
    }

    /* ---------------------------------- Save GCM device ID ----------------------------------*/

    public static void saveGcmDeviceId(final String gcmDeviceId) {
        // Uses the application context from MainApplication because callers supply none, and
        // passes false to Async instead of a dialog.
        Context context = MainApplication.context();
        new Async<Void, Boolean>(context, false) {

            @Override
            protected Boolean executeOperation(Void... params) throws Exception {
                Boolean result = false;
                try {
                    Map<String, Object> urlParams = UrlParamsHelper.getGcmDeviceIdParams(gcmDeviceId);
                    JSONObject response = HTTP.POST(UrlHolder.SaveDeviceIdUrl, new HashMap<String, String>(), urlParams);
                    // optBoolean returns false when 'success' is absent or not a boolean, so only
                    // an explicit true stores the preferences. A null reply makes the call throw
                    // NullPointerException, which is caught like any other failure and leaves
                    // result false.
                    result = response.optBoolean("success", false);
                    if(result) {
                        // Records which customer number and device id were last registered
                        // together. On failure both preferences keep their previous values.
                        PreferenceHelper.saveToPref("PREF_GCM_CUNO", PreferenceHelper.getFromPref("PREF_CUNO"));
                        PreferenceHelper.saveToPref("PREF_GCM_SAVED_DEVICE_ID", gcmDeviceId);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return result;
            }

            // Nothing is reported back; the outcome is visible only through the two preferences.
            @Override
            protected void operationCompleted(Boolean aBoolean) {
            }
        }.execute();
    }


    /* ----------------------------------------------------------------------------------------*/
    /* -------------------------------- PDF Handling ------------------------------------------*/
    /* ----------------------------------------------------------------------------------------*/

    public static interface FileDownloaded {
        /**
         * Called with the original, unencoded URL and the file found in a cache or just
         * downloaded.
         */
        public void fileDownloaded(String fileUrl, File pdfFile);
        /**
         * Called with the same original URL when the download produced no file.
         */
        public void fileCancelled(String fileUrl);
    }

    /**
     * True when findFile locates the URL as a literal path or by name in either cache. It never
     * downloads.
     */
    public static boolean fileExist(String fileUrl) {
        File pdfFile = findFile(fileUrl);
        return pdfFile != null;
    }

    /**
     * A cache hit calls fileDownloaded straight away on the calling thread without creating an
     * Async. Only a miss starts a download.
     */
    public static void downloadPdf(Context context, final String fileUrl, final FileDownloaded listener) {
        // Only spaces are percent-encoded, and only for the request. 'docs/Spring book.pdf' is
        // fetched as 'docs/Spring%20book.pdf' but is looked up, cached as 'Spring book.pdf' and
        // reported under the original string.
        final String fixedFileUrl = fileUrl.replace(" ", "%20");
        File pdfFile = findFile(fileUrl);

        if (pdfFile != null) {
            listener.fileDownloaded(fileUrl, pdfFile);
        } else {
            new Async<Void, File>(context, true) {

                @Override
                protected File executeOperation(Void... params) throws Exception {
                    File result = null;

                    try {
                        // The private overload already catches download errors and returns null
                        // for them, as it does for a missing external cache directory. Both cases
                        // therefore end in fileCancelled.
                        result = downloadPdf(fixedFileUrl, fileUrl);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    return result;
                }

                @Override
                protected void operationCompleted(File result) {
                    if (result == null) {
                        listener.fileCancelled(fileUrl);
                    } else {
                        listener.fileDownloaded(fileUrl, result);
                    }
                }
            }.execute();
        }
    }

    /**
     * Downloads the file into the external cache directory.
     */
    private static File downloadPdf(String fixedFileUrl, String fileUrl) {
        // The target is named from the original URL rather than the encoded one, so a later
        // findFile with the same string finds this download in the external cache.
        File path = (EXTERNAL_DIR == null) ? null : externalPath(fileUrl);

        if (path != null) {
            try {
                HTTP.DOWNLOAD(fixedFileUrl, path);
                return path;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return null;
    }

    /* ---------------------------- helpers ----------------------------*/

    /**
     * Finds a file by its path, or by its name in the internal or external cache.
     */
    public static File findFile(String urlString) {
        // A string naming an existing file is returned as is. Otherwise only its last segment is
        // looked up, internal cache first, so a copy in the internal cache wins over one in the
        // external cache.
        File file = new File(urlString);
        if (!file.exists()) { // kind of url path
            File internalPath = ( INTERNAL_DIR == null )? null : internalPath(urlString);
            if(internalPath != null && internalPath.exists()) {
                file = internalPath;
            } else {
                File externalPath = ( EXTERNAL_DIR == null )? null : externalPath(urlString);
                if(externalPath != null && externalPath.exists()){
                    file = externalPath;
                } else {
                    file = null; // couldn't find the file in this specific path !
                }
            }
        }
        return file;
    }

}
