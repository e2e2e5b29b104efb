/*
 * Builds, once at class load, every endpoint URL string the app calls: ERP transaction URLs on one
 * base and web-service and upload-folder URLs on another. Each base can be overridden through a
 * JVM system property. Static fields initialise in declaration order, so each base must sit above
 * the fields derived from it. The public fields are plain mutable statics that callers read
 * directly.
 */
package com.brilavio.captaintortue.server;

public class UrlHolder {

    // ------------------------------------//
    // ------------- M3 URLS --------------//
    // ------------------------------------//

    static final String		M3_MAIN_URL		= System.getProperty("ctg.m3.url", "http://erp.example:30005/m3api-rest/execute/");

    /**
     * These are compile-time constants that the compiler inlines, so unlike the base URLs their
     * position relative to the fields using them does not matter.
     */
    private static final String		MAXRECS			= "maxrecs=0";
    private static final String		DISABLE_METADATA			= "metadata=false";
    private static final String		VALIDATE_USER		= "ZAPCAPMI/ValidateUser";
    private static final String		GET_OZUSMA		    = "ZAPCAPMI/GetOzusma";
    private static final String		SERVER_TIME			= "ABS100MI/GetServerTime";
    private static final String		BASIC_INFO			= "CRS610MI/GetBasicData";
    private static final String		WORKSHOP_LIST		= "OIZ060MI/LstCustBlkAgr";
    private static final String		BRANDS_LIST		    = "OIZ060MI/LstCustBlkAgrLn";
    private static final String		CUSTOMERS_LIST		= "ZOI038MI/LstBusChainCust";
    private static final String		CTG_CUSTOMERS_LIST		= "ZOI038MI/LstMailCustomer";
    private static final String		SEASONS_LIST		= "CRS912MI/LstSeason";
    private static final String		EDIT_CONTACT		= "CRS610MI/ChgBasicData";
    private static final String		ADD_CONTACT		    = "CRS610MI/Copy";
    private static final String		ASSIGN_CONTACT		= "ZOI038MI/AddBusChainCust";
    private static final String		DELETE_CONTACT		= "CRS610MI/Delete";
    private static final String		CONTRACT_NUMBER		= "ZAP002MI/RtvNbrCRS165";
    private static final String		ADD_WORKSHOP		= "OIS060MI/AddCustBlkAgr";
    private static final String		EDIT_WORKSHOP		= "OIS060MI/UpdCustBlkAgr";


    /**
     * Read once from the ctg.digitalia.url system property, falling back to the literal default;
     * it must stay above CtgWebservice, which copies its value at class load.
     */
    public static String			DIGITALIA_MAIN_URL			= System.getProperty("ctg.digitalia.url", "http://203.0.113.10/app/");

    // ------------------------------------//
    // ------------- URL HOLDER -----------//
    // ------------------------------------//

    public static String CheckHostessDuplicate = GetM3Url(GET_OZUSMA);
    public static String GetServerTimeUrl = GetM3Url(SERVER_TIME);
    public static String GetLoginUrl = GetM3Url(VALIDATE_USER);

    public static String GetBasicInfoUrl = GetM3Url(BASIC_INFO);
    /**
     * Built from the same transaction as GetWorkshopListUrl, so both fields hold identical
     * strings.
     */
    public static String GetPositionUrl = GetM3Url(WORKSHOP_LIST);
    public static String GetWorkshopListUrl = GetM3Url(WORKSHOP_LIST);
    public static String GetBrandsListUrl = GetM3Url(BRANDS_LIST);
    public static String GetCustomersListUrl = GetM3Url(CUSTOMERS_LIST);
    public static String GetCTGCustomersListUrl = GetM3Url(CTG_CUSTOMERS_LIST);
    public static String GetSeasonsListUrl = GetM3Url(SEASONS_LIST);

    /**
     * Non-list URLs omit the maxrecs segment, giving the base followed by
     * CRS610MI/ChgBasicData;metadata=false; for this field.
     */
    public static String SaveExistingCustomerUrl = GetM3UrlNotList(EDIT_CONTACT);
    public static String SaveNewCustomerUrl = GetM3UrlNotList(ADD_CONTACT);
    public static String AssignNewCustomerUrl = GetM3UrlNotList(ASSIGN_CONTACT);
    public static String DeleteCustomerUrl = GetM3UrlNotList(DELETE_CONTACT);
    public static String GetContractNumberUrl = GetM3UrlNotList(CONTRACT_NUMBER);
    public static String SaveNewWorkshopUrl = GetM3UrlNotList(ADD_WORKSHOP);
    public static String SaveExistingWorkshopUrl = GetM3UrlNotList(EDIT_WORKSHOP);

    /**
     * List URLs append both parameters, each segment ending in a semicolon: for SERVER_TIME the
     * result is M3_MAIN_URL followed by ABS100MI/GetServerTime;metadata=false;maxrecs=0; and it
     * reads M3_MAIN_URL at call time, so every field calling it must be declared after that base.
     */
    private static String GetM3Url(String transaction) {
        return String.format("%s%s;%s;%s;", M3_MAIN_URL, transaction, DISABLE_METADATA, MAXRECS);
    }

    private static String GetM3UrlNotList(String transaction) {
        return String.format("%s%s;%s;", M3_MAIN_URL, transaction, DISABLE_METADATA);
    }
    /**
     * Must precede every field built by GetDigitaliaUrl: declared below them, it would still be
     * null while they initialise and String.format would write the text null at the start of each
     * URL.
     */
    public static String CtgWebservice = String.format("%s%s", DIGITALIA_MAIN_URL, "webservices/");
    /**
     * Each folder prefix ends with a slash, so appending a bare file name yields a path inside
     * that folder.
     */
    public static String CtgNewsFiles = String.format("%s%s", DIGITALIA_MAIN_URL, "web/uploads/news/");
    public static String CtgGamesFiles = String.format("%s%s", DIGITALIA_MAIN_URL, "web/uploads/pictures/");
    public static String CtgAnswersFiles = String.format("%s%s", DIGITALIA_MAIN_URL, "web/uploads/answer/");


    /**
     * Each field is CtgWebservice plus a script name; this one becomes DIGITALIA_MAIN_URL followed
     * by webservices/get_news.php.
     */
    public static String GetNewsListUrl = GetDigitaliaUrl("get_news.php");
    public static String GetGamesListUrl = GetDigitaliaUrl("get_games.php");
    public static String GetCheckForGameCompletion = GetDigitaliaUrl("check_for_game_completion.php");
    public static String GetOrdersUrl = GetDigitaliaUrl("get_orders.php");
    public static String GetQuestionsListUrl = GetDigitaliaUrl("get_questions.php");
    public static String GetAnswersListUrl = GetDigitaliaUrl("get_answers.php");
    public static String SaveAnswersUrl = GetDigitaliaUrl("save_answers_ordered.php");
    public static String GetSalesListUrl = GetDigitaliaUrl("get_sales.php");
    public static String GetLookbooksListUrl = GetDigitaliaUrl("get_lookbooks.php");
    public static String GetChallengesListUrl = GetDigitaliaUrl("get_challenges_history.php");
    public static String SaveChallengesUrl = GetDigitaliaUrl("save_challenges_history.php");
    public static String GetEventsUrl = GetDigitaliaUrl("get_events.php");
    public static String SaveEventsUrl = GetDigitaliaUrl("save_events.php");
    public static String EditEventsUrl = GetDigitaliaUrl("edit_events.php");
    public static String DeleteEventsUrl = GetDigitaliaUrl("delete_events.php");
    public static String GetSeasonWeeksUrl = GetDigitaliaUrl("get_seasons_weeks.php");
    public static String SaveDeviceIdUrl = GetDigitaliaUrl("save_device_id.php");

    /**
     * Reads CtgWebservice at call time, which is why every field using this helper sits below it.
     */
    private static String GetDigitaliaUrl(String methodName) {
        return String.format("%s%s", CtgWebservice, methodName);
    }
}
