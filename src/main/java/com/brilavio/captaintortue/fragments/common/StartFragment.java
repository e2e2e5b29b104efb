/*
 * Builds the home dashboard from locally stored data: a lead news picture, a pager of games,
 * challenge progress, the first active lookbook, upcoming workshops, an order badge and a mail
 * button. onCreateView inflates the layout, binds the widget fields, sizes three containers from
 * their measured width once layout has run, and attaches touch and click listeners. It then either
 * runs a full content update, after which the activity reopens this fragment, or fills every
 * widget straight from DbHelper and preferences. Every click is routed by view id to a navigation
 * method on the hosting MainActivity, which is kept in a field set in onCreate.
 */
package com.brilavio.captaintortue.fragments.common;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brilavio.captaintortue.MainApplication;
import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.activity.MainActivity;
import com.brilavio.captaintortue.adapters.GamesAdapter;
import com.brilavio.captaintortue.helpers.CommonHelper;
import com.brilavio.captaintortue.helpers.DatesHelper;
import com.brilavio.captaintortue.helpers.DbHelper;
import com.brilavio.captaintortue.helpers.PreferenceHelper;
import com.brilavio.captaintortue.helpers.UpdateHelper;
import com.brilavio.captaintortue.interfaces.IUpdated;
import com.brilavio.captaintortue.misc.Constants;
import com.brilavio.captaintortue.model.objects.common.Challenge;
import com.brilavio.captaintortue.model.objects.common.Lookbook;
import com.brilavio.captaintortue.model.objects.games.Game;
import com.brilavio.captaintortue.model.objects.news.News;
import com.brilavio.captaintortue.model.objects.workshops.Season;
import com.brilavio.captaintortue.model.objects.workshops.Workshop;
import com.brilavio.captaintortue.server.Async;
import com.brilavio.captaintortue.server.ImageLoader;
import com.brilavio.captaintortue.widgets.ChallengesWidget;
import com.brilavio.captaintortue.widgets.LookBookWidget;
import com.brilavio.captaintortue.widgets.PlaningWidget;
import com.brilavio.captaintortue.widgets.TileWidget;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class StartFragment extends BaseAnalyticsFragment
{
    private static String TAG = StartFragment.class.getSimpleName();

    /**
     * Reloaded from DbHelper on each setNews call; only the first entry's picture is displayed.
     */
    private ArrayList<News> allNews;
    private ArrayList<Game> allGames;

    //Controls
    private MainActivity activity;
    private ImageView ivNews;
    private RelativeLayout rlGamesContainer;
    private ViewPager vpGames;
    private TileWidget twDirectory;
    private TileWidget twShop;
    private PlaningWidget pwPlanning;
    private ChallengesWidget cwChallenges;
    private LookBookWidget lbwLookbook;
    private CirclePageIndicator tpiGames;
    /**
     * Both listeners are built in onCreateView before they are attached, so each view gets a
     * single shared instance.
     */
    private View.OnClickListener onTileClickListener;
    private View.OnTouchListener onPagerTouchListener;
    private TileWidget twSitePro;
    private TileWidget twPlus;
    private Button btnMail;
    private Button btnMenu;
    private SwipeRefreshLayout srlStart;

    @Override
    public String getScreenName() {return "Accueil";}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // onCreate runs before onCreateView, so the layout callbacks, listeners and async work
        // that use this field always find it set. The cast throws ClassCastException if the host
        // is any other activity.
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_start, container, false);

        // Must run before the sizing and listener steps, which read the widget fields it assigns.
        configureAllControls(view);
        configureSwipeRefreshLayout(view);

        // Each sizing method only registers a global-layout callback, so sizes are applied after
        // the first measure pass, when widths are known.
        setNewsSize(view);
        // setGamesSize also assigns rlGamesContainer, which setGames later reads, so this call has
        // to come first.
        setGamesSize(view);
        setLookbookSize(view);

        onTileClickListener = createOnTileClickListener();
        onPagerTouchListener = createOnPagerTouchListener();

        setOnPagerTouchListener();
        setOnTileClickListener();

        // The flag is cleared before updating, so the fragment built again when the update
        // finishes takes the else branch and does not start another update.
        if (MainApplication.instance().getNeedToForceUpdate()) {
            MainApplication.instance().setNeedToForceUpdate(false);
            updateAllContent();
        } else {
            setNews();
            setNumbersOfNewOrders();
            setGames();
            setChallenges();
            setLookbook();
            setComingWorkshops();
            setMail();

            configureUpdateButton(view);
        }

        return view;
    }

    private void configureSwipeRefreshLayout(View view) {
        srlStart = (SwipeRefreshLayout)view.findViewById(R.id.srl_start);
        srlStart.setColorSchemeResources(R.color.pink_dark,
                R.color.pink,
                R.color.pink_light);
        srlStart.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is dismissed at once rather than held until the update finishes; on
                // completion the activity reopens this fragment with the new data.
                srlStart.setRefreshing(false);
                updateAllContent();
            }
        });
    }

    private void updateAllContent() {
        UpdateHelper.updateAllContent(activity, new IUpdated() {
            @Override
            public void onFinishUpdate() {
                activity.reopenStartFragment();
            }
        });
    }

    private void configureAllControls(View view)
    {
        ivNews = (ImageView) view.findViewById(R.id.iv_news);
        vpGames = (ViewPager) view.findViewById(R.id.vp_games);
        tpiGames = (CirclePageIndicator) view.findViewById(R.id.tpi_games);
        twDirectory = (TileWidget) view.findViewById(R.id.tw_directory);
        twShop = (TileWidget) view.findViewById(R.id.tw_shop);
        pwPlanning = (PlaningWidget) view.findViewById(R.id.pw_planning);
        cwChallenges = (ChallengesWidget) view.findViewById(R.id.cw_challenges);
        lbwLookbook = (LookBookWidget) view.findViewById(R.id.lbw_lookbook);
        twSitePro = (TileWidget) view.findViewById(R.id.tw_site_pro);
        twPlus = (TileWidget) view.findViewById(R.id.tw_plus);
        btnMenu = (Button) view.findViewById(R.id.btn_menu);
        btnMail = (Button) view.findViewById(R.id.btn_mail);
    }

    /**
     * Height is derived from width. For example, a measured width of 1080 with a ratio of 2.0
     * gives a height of 540. The int cast truncates any fraction.
     */
    private void setNewsSize(View view)
    {
        final RelativeLayout rlNewsContainer = (RelativeLayout) view.findViewById(R.id.rl_news_container);

        ViewTreeObserver vto = rlNewsContainer.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivNews
                        .getLayoutParams();
                params.width = ivNews.getMeasuredWidth();
                params.height = (int) (params.width / Constants.NEWS_IMAGE_RATIO);
                ivNews.setLayoutParams(params);

                ivNews.setLayoutParams(params);
            }
        });
    }

    /**
     * The cast to LinearLayout.LayoutParams requires the games container's parent to be a
     * LinearLayout, or a ClassCastException is thrown. Width stays at its measured value and
     * height is width / GAMES_IMAGE_RATIO.
     */
    private void setGamesSize(View view)
    {
        rlGamesContainer = (RelativeLayout) view.findViewById(R.id.rl_games_container);

        ViewTreeObserver vto = rlGamesContainer.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rlGamesContainer
                        .getLayoutParams();
                params.width = rlGamesContainer.getMeasuredWidth();
                params.height = (int) (params.width / Constants.GAMES_IMAGE_RATIO);
                rlGamesContainer.setLayoutParams(params);
            }
        });
    }

    /**
     * Only the container height changes; it is computed from the lookbook widget's own measured
     * width rather than from the container's width.
     */
    public void setLookbookSize(View view) {
        final LinearLayout llLookbookContainer = (LinearLayout) view.findViewById(R.id.ll_lookbook_container);

        ViewTreeObserver vto = lbwLookbook.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
               lbwLookbook.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)llLookbookContainer
                        .getLayoutParams();
                params.height = (int)(lbwLookbook.getMeasuredWidth() / Constants.LOOKBOOK_IMAGE_RATIO);
                llLookbookContainer.setLayoutParams(params);
            }
        });
    }

    /**
     * With no stored news the image view is left as the layout defines it.
     */
    private void setNews()
    {
        allNews = DbHelper.getNews();

        if (allNews.size() > 0)
            ImageLoader.displayImage(CommonHelper.getNewsPictureUrl(allNews.get(0).picture), ivNews, null);
    }

    /**
     * The container is hidden and the activity told when no games are stored. The adapter is still
     * set, so the pager and indicator are reset either way, and the first page is selected.
     */
    private void setGames()
    {
        allGames = DbHelper.getGames();
        if (allGames.size() == 0) {
            rlGamesContainer.setVisibility(View.GONE);
            activity.setGamesVisibility(false);
        } else {
            rlGamesContainer.setVisibility(View.VISIBLE);
            activity.setGamesVisibility(true);
        }

        vpGames.setAdapter(new GamesAdapter(allGames, activity));
        tpiGames.setViewPager(vpGames);
        vpGames.setCurrentItem(0);
    }

    /**
     * Both percentages start at 0, so when no challenge is stored the widget receives (0, 0) and
     * is flagged as having no data.
     */
    private void setChallenges()
    {
        double currentGoalByCurrentYear = 0;
        double currentGoalByToday = 0;

        Challenge currentChallenge = DbHelper.getChallenge(CommonHelper.SeasonType.Current);

        if (currentChallenge.challenge != 0)
        {
            cwChallenges.setDataStored(true);

            Season season = DbHelper.getSeason(CommonHelper.SeasonType.Current);
            // The season start is parsed from a "yyyyMMdd" string.
            Date startSeason = DatesHelper.getFormattedDate(season.startDate,
                    "yyyyMMdd");
            Calendar cStartSeason = new GregorianCalendar();
            cStartSeason.setTime(startSeason);
            Calendar cToday = Calendar.getInstance();
            // Whole weeks since the season start: elapsed milliseconds / ms per day gives days,
            // then integer division by 7. For example, 20 days gives 2 weeks.
            int weeksSinceStartSeason = (int) (((cToday.getTimeInMillis() - cStartSeason
                    .getTimeInMillis()) / (1000 * 60 * 60 * 24)) / 7);

            // le taux de progression dans la saison
            double weightCurrentWeek = DbHelper.getWeeksWeight(weeksSinceStartSeason,
                    season.seasonCode) / 100;

            // Example: a challenge of 200, a week weight of 0.4 and 60 workshops done give a
            // target today of round(200 × 0.4) = 80. The yearly goal is 60 × 100 / 200 = 30% and
            // today's goal is 60 × 100 / 80 = 75%.
            int numberOfWorkshopsUntilNow =  DbHelper
                    .getNumberOfWorkshopsDoneForChallenges(season, cToday);
            // valeur absolue du challenge
            int currentChallengeToday = (int) Math
                    .round(currentChallenge.challenge * weightCurrentWeek);

            if (currentChallenge.challenge != 0)
                currentGoalByCurrentYear = numberOfWorkshopsUntilNow * 100
                        / currentChallenge.challenge;

            // Early in a season the weighted target can round to 0; this guard avoids dividing by
            // it and leaves today's goal at 0.
            if (currentChallengeToday != 0)
                currentGoalByToday = numberOfWorkshopsUntilNow * 100 / currentChallengeToday;
        }
        else
        {
            cwChallenges.setDataStored(false);
        }

        cwChallenges.setContent((int) currentGoalByCurrentYear, (int)currentGoalByToday);
    }

    /**
     * Only rows with is_active set to the true value are read, ordered by order_number, so the
     * lowest-ordered active lookbook's picture is shown. An empty result leaves the widget
     * untouched.
     */
    private void setLookbook()
    {
        Cursor cursor = DbHelper.getByParameter("lookbooks", "is_active", Integer.toString(Constants.BOOLEAN_TRUE_TO_INT),
                "order_number");
        ArrayList<Lookbook> lookbooks = Lookbook.getList(cursor);

        if (!lookbooks.isEmpty())
            lbwLookbook.setImage(lookbooks.get(0).picture);
    }

    private void setOnPagerTouchListener()
    {
        vpGames.setOnTouchListener(onPagerTouchListener);
    }

    /**
     * Lets a tap on the games pager count as a click while still allowing swipes. Down only
     * records the x position and returns false, so the pager still gets the gesture. On up,
     * movement under sens pixels triggers performClick, which reaches the vp_games case of the
     * tile listener, and the event is consumed. For example, down at 100 and up at 103 is a tap,
     * while up at 150 resets both positions and returns false so the pager finishes its scroll.
     */
    private View.OnTouchListener createOnPagerTouchListener()
    {
        return new View.OnTouchListener()
        {
            float oldX, newX, sens;

            {
                oldX = 0;
                newX = 0;
                sens = 6;
            }

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch (motionEvent.getAction())
                {
                    case MotionEvent.ACTION_DOWN :
                    {
                        oldX = motionEvent.getX();

                        return false;
                    }

                    case MotionEvent.ACTION_UP :
                    {
                        newX = motionEvent.getX();

                        if (Math.abs(oldX - newX) < sens)
                        {
                            view.performClick();

                            return true;
                        }

                        oldX = 0;
                        newX =0;

                        return false;
                    }

                    default : return false;
                }
            }
        };
    }

    /**
     * The button is hidden when the mail_link string resource is empty. The click listener is
     * attached in either case.
     */
    private void setMail()
    {
        if (TextUtils.isEmpty(getString(R.string.mail_link)))
            btnMail.setVisibility(View.GONE);
        else
            btnMail.setVisibility(View.VISIBLE);

        btnMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.openWebMail();
            }
        });
    }

    private void setNumbersOfNewOrders()
    {
        // The badge count is read from preferences under NUMBER_OF_ORDER_NOTIFICATIONS.
        int numberOfNotifications = PreferenceHelper.getFromPrefInt("NUMBER_OF_ORDER_NOTIFICATIONS");

        // The null check means a layout without the shop tile skips the badge instead of failing.
        if (twShop != null)
            twShop.setNewItems(numberOfNotifications);
    }

    /**
     * All tiles share one listener, which tells them apart by view id.
     */
    private void setOnTileClickListener()
    {
        twDirectory.setOnClickListener(onTileClickListener);
        twShop.setOnClickListener(onTileClickListener);
        pwPlanning.setOnClickListener(onTileClickListener);
        ivNews.setOnClickListener(onTileClickListener);
        vpGames.setOnClickListener(onTileClickListener);
        cwChallenges.setOnClickListener(onTileClickListener);
        lbwLookbook.setOnClickListener(onTileClickListener);
        twSitePro.setOnClickListener(onTileClickListener);
        twPlus.setOnClickListener(onTileClickListener);
        btnMenu.setOnClickListener(onTileClickListener);
    }

    /**
     * Each known id maps to exactly one activity navigation method. Any other id falls to the
     * default branch and does nothing.
     */
    private View.OnClickListener createOnTileClickListener()
    {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                switch (view.getId())
                {
                    case R.id.tw_directory : {
                        activity.openDirectory();
                        break;
                    }
                    case R.id.tw_shop : {
                        activity.openOrders();
                        break;
                    }
                    case R.id.pw_planning : {
                        activity.openPlaning();
                        break;
                    }
                    case R.id.iv_news : {
                        activity.openNewsList();
                        break;
                    }
                    case R.id.vp_games : {
                        activity.openGames();
                        break;
                    }
                    case R.id.cw_challenges : {
                        activity.openChallenges();
                        break;
                    }
                    case R.id.lbw_lookbook : {
                        activity.openLookbooks();
                        break;
                    }
                    case R.id.tw_site_pro : {
                        activity.openSitePro();
                        break;
                    }
                    case R.id.tw_plus : {
                        activity.openPlus();
                        break;
                    }
                    case R.id.btn_menu : {
                        activity.openDrawer();
                        break;
                    }
                    default:
                        break;
                }
            }
        };
    }

    /**
     * DbHelper.getNumberWorkshopsAfterDate is queried in executeOperation with the current time
     * and the argument 6. The resulting cursor is turned into workshops with contacts in
     * operationCompleted, which fills the planning widget.
     */
    private void setComingWorkshops()
    {
        Async<Void, Cursor> async = new Async<Void, Cursor>(activity, false){
            @Override
            protected Cursor executeOperation(Void... params) throws Exception {
                return DbHelper.getNumberWorkshopsAfterDate(new Date(), 6);
            }

            @Override
            protected void operationCompleted(Cursor result)
            {
                pwPlanning.setContent(Workshop.getListWithContact(result));
            }
        };

        async.execute();
    }

    /**
     * Whether the button is shown is decided by UpdateHelper.showUpdateButton. The button hides
     * itself on click, so the same screen cannot start a second update, and the screen is reopened
     * once the update finishes.
     */
    private void configureUpdateButton(View view) {
        final Button btnUpdate = (Button) view.findViewById(R.id.btn_update);
        btnUpdate.setVisibility(UpdateHelper.showUpdateButton() ? View.VISIBLE : View.GONE);
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnUpdate.setVisibility(View.GONE);
                updateAllContent();
            }
        });
    }
}
