package com.brilavio.captaintortue;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brilavio.captaintortue.activity.LoginActivity;
import com.brilavio.captaintortue.activity.MainActivity;
import com.brilavio.captaintortue.backend.Backend;
import com.brilavio.captaintortue.helpers.DbHelper;
import com.brilavio.captaintortue.helpers.PreferenceHelper;
import com.brilavio.captaintortue.model.other.DrawerItem;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/* Shared steps of the tests: the backend stand-in in this JVM, the login, waiting for the servers' answers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    public static final String USER = "consultant";
    public static final String PASSWORD = "tortue";

    protected static Backend backend;

    @Before
    public void resetApp() throws Exception {
        // Must run before reset(). When some other process already listens on the port, backend
        // stays null and that server's store is left as it is.
        startBackend();
        if (backend != null) {
            backend.reset(); // every test starts from the seeded store
        }
        // The database helper is a static singleton: the next test has a new application
        Field instance = DbHelper.class.getDeclaredField("_instance");
        // The lookup throws NoSuchFieldException if DbHelper's field is renamed, so every test
        // fails at setup.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /* The app's background tasks run on one shared executor: let them end before the next test's database. */
    @After
    public void finishBackgroundWork() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The executor runs its tasks one at a time in order, so this countdown runs only after
        // every task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // Waits at most 30 s; the result of await is not checked.
        done.await(30, TimeUnit.SECONDS);
    }

    public static void startBackend() {
        int port = Integer.getInteger("backend.port", 18080);
        if (backend == null && !listening(port)) {
            backend = Backend.start(port);
        }
    }

    static boolean listening(int port) {
        // Any failure to connect, refused or otherwise, counts as a free port.
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /* Runs the main looper until the condition holds: the app's AsyncTasks answer on real threads. */
    public static void waitUntil(BooleanSupplier condition) {
        // 30 s deadline. Each round runs what the background threads posted to the main looper,
        // then checks, then sleeps 40 ms.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /* Logs in from the launcher screen and returns the started home screen. */
    protected MainActivity login() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        ((TextView) activity.findViewById(R.id.et_login_username)).setText(USER);
        ((TextView) activity.findViewById(R.id.et_login_password)).setText(PASSWORD);
        activity.findViewById(R.id.btn_login).performClick();
        // The login either starts the next activity or finishes itself; either one means the
        // answer has been handled.
        waitUntil(() -> shadowOf(activity).getNextStartedActivity() != null || activity.isFinishing());
        assertTrue(PreferenceHelper.isAlreadyLogin());
        // Robolectric records started intents without launching them, so the home screen is built
        // by hand.
        return startMain();
    }

    protected MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /* The texts shown on screen, in the order of the view tree. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE hides its whole subtree, INVISIBLE as well as GONE.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so indexes into the list count only views showing something.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /* The message of the dialog on top. */
    public static String latestMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        // Idles first so a dialog shown from a posted task exists. A null message becomes the
        // string "null".
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /* A finger pulling a SwipeRefreshLayout down from its top. */
    public static void pullDown(View view) {
        // All events share the down time t. Their event times step with y: 20 moves from y=40 to
        // y=420 in 20 px steps, then the lift at t+500.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 420; y += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 420, 0));
        // One second lets the spinner's animation run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Robolectric runs the spinner's animation but not the View.onAnimationEnd() hook a drawn frame calls at its
        // end, on which SwipeRefreshLayout tells its listener: call it as that frame would
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(view, "mCircleView"), "onAnimationEnd");
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void clickDrawerEntry(MainActivity main, String title) {
        // The sticky-header view wraps a plain ListView whose positions match the adapter's.
        ListView list = ((StickyListHeadersListView) main.findViewById(R.id.slhlv_navigation)).getWrappedList();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(((DrawerItem) adapter.getItem(i)).getTitle())) {
                // Clicks the first entry whose title is equal. A fresh row view stands for the
                // clicked child.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no drawer entry " + title);
    }

    /* The drawer slides on the frames' clock: run the frames of a slide (each frame settles the drawer a step). */
    public static void slide(MainActivity main) {
        DrawerLayout drawer = main.findViewById(R.id.dl_navigation);
        // 600 ms in 20 ms frames gives 30 frames. Each computeScroll() advances the drawer's
        // settle by the time just run.
        for (int t = 0; t < 600; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    public static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }
}
