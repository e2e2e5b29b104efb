/*
 * Hosts every screen of the app in one content container and drives navigation between them from a
 * side drawer, notifications and calls made by fragments. Each top-level section first pops the
 * back stack down to its bottom entry, the start screen, then pushes its own fragment, so Back
 * from any section returns to the start screen. Detail and edit screens are pushed on top with
 * their ids passed in a Bundle under "id", and their tags double as back-stack names so later
 * calls can pop back to them by name. On launch the activity also checks Play Services, starts the
 * push-registration service and listens for its completion broadcast while in the foreground.
 */
package com.brilavio.captaintortue.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.adapters.DrawerAdapter;
import com.brilavio.captaintortue.fragments.common.ChallengesFragment;
import com.brilavio.captaintortue.fragments.common.LookbooksListFragment;
import com.brilavio.captaintortue.fragments.common.PlusFragment;
import com.brilavio.captaintortue.fragments.common.StartFragment;
import com.brilavio.captaintortue.fragments.common.WebFragment;
import com.brilavio.captaintortue.fragments.contacts.ContactDetailsFragmentAndCalls;
import com.brilavio.captaintortue.fragments.contacts.ContactEditFragment;
import com.brilavio.captaintortue.fragments.contacts.DirectoryFragment;
import com.brilavio.captaintortue.fragments.games.GamesFragment;
import com.brilavio.captaintortue.fragments.news.NewsFragment;
import com.brilavio.captaintortue.fragments.news.NewsListFragment;
import com.brilavio.captaintortue.fragments.phoning.OrdersFragment;
import com.brilavio.captaintortue.fragments.planing.EventEditFragment;
import com.brilavio.captaintortue.fragments.planing.PlanningFragment;
import com.brilavio.captaintortue.fragments.planing.WorkshopDetailsFragment;
import com.brilavio.captaintortue.fragments.planing.WorkshopEditFragment;
import com.brilavio.captaintortue.helpers.DbHelper;
import com.brilavio.captaintortue.helpers.DeviceHelper;
import com.brilavio.captaintortue.helpers.PreferenceHelper;
import com.brilavio.captaintortue.model.objects.news.News;
import com.brilavio.captaintortue.model.objects.workshops.Workshop;
import com.brilavio.captaintortue.model.other.DrawerItem;
import com.brilavio.captaintortue.notifications.NotificationHelper;
import com.brilavio.captaintortue.notifications.RegistrationIntentService;

import java.io.File;
import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MainActivity extends FragmentActivity {

    /**
     * List view inside the drawer; it is also the view that openDrawer and isDrawerOpen refer to.
     */
    private StickyListHeadersListView slhlvNavigation;
    private DrawerLayout dlNavigation;

    /**
     * Backing list for the drawer adapter; the click listener reads item ids from it by list
     * position, so it must match what the adapter shows.
     */
    private ArrayList<DrawerItem> navigationItems;

    public static final int LOAD_IMAGE = 1001;

    private String TAG = "MainActivity";

    /**
     * Request code handed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    /**
     * Starts true so the games entry is shown; changing it only takes effect through
     * setGamesVisibility, which rebuilds the drawer.
     */
    private boolean gamesVisibility = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        dlNavigation = (DrawerLayout) findViewById(R.id.dl_navigation);
        slhlvNavigation = (StickyListHeadersListView) findViewById(R.id.slhlv_navigation);

        configureDrawer();

        // Only on a fresh launch: after recreation the FragmentManager restores its own back
        // stack, and opening the start screen again would wipe it.
        if (savedInstanceState == null) {
            openStartFragment();
        }

        configureRegistrationBroadcastReceiver();

        // The registration service is started only when Play Services is usable; otherwise
        // checkPlayServices has already shown a dialog or finished the activity.
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }

    /**
     * Unlike replaceFragment, the current fragment stays in the container underneath the new one;
     * the tag is also the back-stack name.
     */
    public void addFragment(Fragment fragment, String tag) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();

        fragmentTransaction.add(R.id.fl_main_content, fragment, tag);
        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.commit();
    }

    private void removeFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();

        // popBackStack only queues the pop, and the transaction committed after it holds no
        // operations.
        getSupportFragmentManager().popBackStack();
        fragmentTransaction.commit();
    }

    /**
     * popBackStack is asynchronous, so the entry count does not drop while the loop runs and it
     * queues one pop per entry; with 3 entries, 3 pops are queued and the stack ends empty.
     */
    private void clearFragmentStack() {
        FragmentManager fm = getSupportFragmentManager();
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            fm.popBackStack();
        }
    }

    /**
     * Same as clearFragmentStack but queues one pop fewer, keeping the bottom entry, which
     * openStartFragment makes the start screen; with 4 entries, 3 pops leave only fragment_start.
     */
    private void clearFragmentStackToStartFragment() {
        FragmentManager fm = getSupportFragmentManager();
        for (int i = 0; i < fm.getBackStackEntryCount() - 1; i++) {
            fm.popBackStack();
        }
    }

    /**
     * Swaps the container content and records it on the back stack under the tag, so Back restores
     * the previous fragment and popBackStack by name can find this entry.
     */
    public void replaceFragment(Fragment fragment, String tag) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();

        fragmentTransaction.replace(R.id.fl_main_content, fragment, tag);
        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.commit();
    }

    /**
     * The pop is queued before this transaction is committed, so it runs first and the new
     * fragment takes the place of the top entry; [start, list] becomes [start, new] and the stack
     * depth stays the same.
     */
    public void removeAndAddFragment(Fragment fragment, String tag) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();

        fragmentTransaction.replace(R.id.fl_main_content, fragment, tag);
        getSupportFragmentManager().popBackStack();
        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        // An open drawer absorbs Back so the screen underneath does not change.
        if (dlNavigation.isDrawerOpen(slhlvNavigation)) {
            closeDrawer();
        } else {
            // At one entry or fewer only the start screen (or nothing) is left, so the activity
            // finishes instead of leaving an empty container.
            if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                this.finish();
            }
            super.onBackPressed();
        }
    }

    /**
     * Called on creation and again whenever the games visibility changes; it rebuilds the item
     * list, the adapter and the click listener together.
     */
    private void configureDrawer() {
        prepareNavigationList();
        DrawerAdapter adapter = new DrawerAdapter(navigationItems, this);
        slhlvNavigation.setAdapter(adapter);
        configureNavigationItemClickListener();
    }

    /**
     * Empties the back stack first so the start fragment becomes its single, bottom entry, which
     * clearFragmentStackToStartFragment relies on keeping.
     */
    public void openStartFragment() {
        clearFragmentStack();
        replaceFragment(new StartFragment(), "fragment_start");
    }

    public void openDrawer() {
        dlNavigation.openDrawer(slhlvNavigation);
    }

    public void closeDrawer() {
        dlNavigation.closeDrawers();
    }

    /**
     * Ids are fixed per destination while list positions are not: id 2 is never used, and when
     * games are hidden every later item moves up one position.
     */
    private void prepareNavigationList() {
        navigationItems = new ArrayList<>();

        navigationItems.add(new DrawerItem(0, getResources().getString(R.string.home)));
        navigationItems.add(new DrawerItem(1, getResources().getString(R.string.news)));
        navigationItems.add(new DrawerItem(3, getResources().getString(R.string.directory)));
        navigationItems.add(new DrawerItem(4, getResources().getString(R.string.orders_shipped)));
        navigationItems.add(new DrawerItem(5, getResources().getString(R.string.planning)));
        if (gamesVisibility) {
            navigationItems.add(new DrawerItem(6, getResources().getString(R.string.games)));
        }
        navigationItems.add(new DrawerItem(7, getResources().getString(R.string.challenges)));
        navigationItems.add(new DrawerItem(8, getResources().getString(R.string.lookboks)));
        navigationItems.add(new DrawerItem(9, getResources().getString(R.string.site_pro)));
        navigationItems.add(new DrawerItem(10, getResources().getString(R.string.plus)));
        navigationItems.add(new DrawerItem(11, getResources().getString(R.string.logout)));
    }

    private void configureNavigationItemClickListener() {
        slhlvNavigation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dispatches on the item id rather than the position; with games hidden, position
                // 5 holds id 7 and so opens challenges.
                int drawerId = navigationItems.get(position).getId();
                switch (drawerId) {
                    case 0:
                        // Home does not create a new start fragment; it pops back to the one
                        // already at the bottom of the stack.
                        clearFragmentStackToStartFragment();
                        break;
                    case 1:
                        openNewsList();
                        break;
                    case 3:
                        openDirectory();
                        break;
                    case 4:
                        openOrders();
                        break;
                    case 5:
                        openPlaning();
                        break;
                    case 6:
                        openGames();
                        break;
                    case 7:
                        openChallenges();
                        break;
                    case 8:
                        openLookbooks();
                        break;
                    case 9:
                        openSitePro();
                        break;
                    case 10:
                        openPlus();
                        break;
                    case 11:
                        logout();
                        break;
                }
                // The drawer is closed after any item, including logout.
                dlNavigation.closeDrawers();
            }
        });
    }

    public void openNews(News news) {
        NewsFragment fragment = new NewsFragment();
        Bundle bundle = new Bundle();
        // The fragment receives only the news id, not the News object.
        bundle.putInt("id", news.id);
        fragment.setArguments(bundle);
        replaceFragment(fragment, "fragment_news");
    }

    public void openNewsList() {
        DeviceHelper.closeKeyboard(this);
        clearFragmentStackToStartFragment();
        NewsListFragment fragment = new NewsListFragment();
        replaceFragment(fragment, "fragment_news_list");
    }

    public void openOrders() {
        // The pending order-notification count is reset as soon as the orders screen is opened,
        // whether from the drawer or from a notification.
        NotificationHelper.resetNotificationsOrderCount();

        DeviceHelper.closeKeyboard(this);
        clearFragmentStackToStartFragment();
        replaceFragment(new OrdersFragment(), "fragment_orders");
    }

    public void openDirectory() {
        DeviceHelper.closeKeyboard(this);
        clearFragmentStackToStartFragment();
        replaceFragment(new DirectoryFragment(), "fragment_directory");
    }

    public void openPlaning() {
        DeviceHelper.closeKeyboard(this);
        clearFragmentStackToStartFragment();
        replaceFragment(new PlanningFragment(), "fragment_planning");
    }

    public void openGames() {
        DeviceHelper.closeKeyboard(this);
        clearFragmentStackToStartFragment();
        GamesFragment fragment = new GamesFragment();
        replaceFragment(fragment, "fragment_games");
    }

    public void openChallenges() {
        DeviceHelper.closeKeyboard(this);
        clearFragmentStackToStartFragment();
        ChallengesFragment fragment = new ChallengesFragment();
        replaceFragment(fragment, "fragment_challenges");
    }

    public void openLookbooks() {
        DeviceHelper.closeKeyboard(this);
        clearFragmentStackToStartFragment();
        LookbooksListFragment fragment = new LookbooksListFragment();
        replaceFragment(fragment, "fragment_lookboks_list");
    }

    /**
     * No fragment is pushed here: the stack is trimmed to the start screen and the link opens
     * outside the app.
     */
    public void openSitePro() {
        DeviceHelper.closeKeyboard(this);
        clearFragmentStackToStartFragment();
        openWebOutside(getString(R.string.site_pro_link));
    }

    public void openPlus() {
        DeviceHelper.closeKeyboard(this);
        clearFragmentStackToStartFragment();
        PlusFragment fragment = new PlusFragment();
        replaceFragment(fragment, "fragment_plus");
    }

    /**
     * Clears data through DbHelper and removes shown notifications; this method does not navigate
     * or close the drawer itself.
     */
    public void logout() {
        DbHelper.logout(this);

        NotificationHelper.cancelAllNotifications();
    }


    public void openContactDetails(int contactId) {
        DeviceHelper.closeKeyboard(this);

        Bundle bundle = new Bundle();
        bundle.putInt("id", contactId);
        ContactDetailsFragmentAndCalls fragment = new ContactDetailsFragmentAndCalls();
        fragment.setArguments(bundle);
        replaceFragment(fragment, "fragment_contact_details");
    }

    /**
     * Wraps the id into a Bundle and delegates, so both overloads build the same fragment.
     */
    public void openContactEdit(int contactId) {
        DeviceHelper.closeKeyboard(this);
        Bundle bundle = new Bundle();
        bundle.putInt("id", contactId);
        openContactEdit(bundle);
    }

    /**
     * Takes a ready Bundle so callers can pass arguments other than the contact id.
     */
    public void openContactEdit(Bundle bundle) {
        DeviceHelper.closeKeyboard(this);
        ContactEditFragment fragment = new ContactEditFragment();
        fragment.setArguments(bundle);
        replaceFragment(fragment, "fragment_contact_edit");
    }

    public void openWorkshopDetails(int workshopId) {
        DeviceHelper.closeKeyboard(this);
        Bundle bundle = new Bundle();
        bundle.putInt("id", workshopId);
        WorkshopDetailsFragment fragment = new WorkshopDetailsFragment();
        fragment.setArguments(bundle);
        replaceFragment(fragment, "fragment_workshop_details");
    }

    public void openEventEdit(int eventId, int type, int hostesId) {
        DeviceHelper.closeKeyboard(this);
        Bundle bundle = new Bundle();
        bundle.putInt("id", eventId);

        // Workshops of the CTG type get the workshop editor, which also receives the hostess id;
        // every other type goes to the generic event editor, which receives the type instead.
        if (type == Workshop.TYPE_CTG) {
            bundle.putInt("hostess_id", hostesId);
            WorkshopEditFragment fragment = new WorkshopEditFragment();
            fragment.setArguments(bundle);
            replaceFragment(fragment, "fragment_workshop_edit");
        } else {
            bundle.putInt("type", type);
            EventEditFragment fragment = new EventEditFragment();
            fragment.setArguments(bundle);
            replaceFragment(fragment, "fragment_event_edit");
        }
    }

    public void goBackToPlanningFragment() {
        // Pops by back-stack name, inclusive, so the workshop details entry and everything above
        // it (for example an edit screen) go, leaving the screen that opened the details.
        getSupportFragmentManager().popBackStack("fragment_workshop_details", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void goBackToDirectoryFragment() {
        // Same by-name inclusive pop as above, for the contact details entry.
        getSupportFragmentManager().popBackStack("fragment_contact_details", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Shows the URL in an in-app fragment; openWebOutside hands it to an external app instead.
     */
    public void openWeb(String url) {
        DeviceHelper.closeKeyboard(this);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        WebFragment fragment = new WebFragment();
        fragment.setArguments(bundle);
        replaceFragment(fragment, "fragment_web");
    }

    public void openWebOutside(String url) {
        DeviceHelper.closeKeyboard(this);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    public void openWebMail() {
        // The stored login is inserted into the mail link string resource as its format argument.
        String user = PreferenceHelper.getFromPref("PREF_LOGIN");
        DeviceHelper.closeKeyboard(this);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getUrlForMail(user)));
        startActivity(browserIntent);
    }

    private String getUrlForMail(String user) {
        return getString(R.string.mail_link_auth, user);
    }

    public void reopenStartFragment() {
        openStartFragment();
    }

    public void openPdf(File file) {
        DeviceHelper.closeKeyboard(this);
        // Uses a plain file URI with the PDF MIME type so that a viewer app can be chosen for it;
        // NEW_TASK starts that viewer in its own task.
        Uri uri = Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The support FragmentActivity forwards results to the fragment that started the request,
        // so this call must stay.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Rebuilds the whole drawer so the games entry appears or disappears at once.
     */
    public void setGamesVisibility(boolean visibility) {
        gamesVisibility = visibility;
        configureDrawer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so the registration result is only handled
        // while the activity is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);

        // A missing "id" extra reads as 0; only the orders notification id leads anywhere, and any
        // other value leaves the current screen as it is.
        int notificationId = intent.getIntExtra("id", 0);
        switch (notificationId) {
            case NotificationHelper.NOTIFICATION_ORDERS_ID:
                openOrders();
                break;
        }

    }

    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Returns false for every outcome other than SUCCESS, so the caller does not start the
        // registration service.
        if (resultCode != ConnectionResult.SUCCESS) {
            // A fixable problem shows the Play Services dialog; an unfixable one finishes the
            // activity.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    private void configureRegistrationBroadcastReceiver() {
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The result is read from the stored "sentTokenToServer" flag, not from the
                // broadcast intent, and is only logged.
                boolean sentToken = PreferenceHelper.getFromPrefBool("sentTokenToServer");
                if (sentToken) {
                    Log.d("GCM", "Token retrieved and sent to server! You can now use gcmsender to send downstream messages to this app.");
                } else {
                    Log.d("GCM", " An error occurred while either fetching the InstanceID token," +
                            " sending the fetched token to the server or subscribing to the PubSub topic. Please try" +
                            " running the sample again.");
                }
            }
        };
    }
}
