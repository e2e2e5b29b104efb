/*
 * Resolves this app's launcher activity through the PackageManager, checks that it is
 * LoginActivity, starts it with that same launch intent, and checks that a fresh install with
 * nobody logged in shows the login form and starts no other activity.
 */
package com.brilavio.captaintortue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.brilavio.captaintortue.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class LauncherTest extends AppTestBase {

    @Test
    public void theLauncherShowsTheLoginForm() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // setPackage limits resolution to this app's own launcher activities.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertEquals(LoginActivity.class.getName(), launcher.activityInfo.name);

        launch.setClassName(pkg, launcher.activityInfo.name);
        // The activity is built from the resolved class name, so the test follows what the
        // manifest declares rather than a hard-coded class.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get();
        // Main-looper tasks due within the next second are run before the form is inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        ImageView logo = activity.findViewById(R.id.iv_logo_main);
        assertEquals(View.VISIBLE, logo.getVisibility());
        assertNotNull(logo.getDrawable());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_login_panel).getVisibility());
        EditText user = activity.findViewById(R.id.et_login_username);
        EditText password = activity.findViewById(R.id.et_login_password);
        assertEquals(View.VISIBLE, user.getVisibility());
        assertEquals("", user.getText().toString());
        // Only the variation bits are compared, because the input type also carries class bits:
        // TYPE_CLASS_TEXT (0x1) | TYPE_TEXT_VARIATION_PASSWORD (0x80) is 0x81, and masking with
        // TYPE_MASK_VARIATION leaves 0x80.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
        Button login = activity.findViewById(R.id.btn_login);
        assertEquals("Login", login.getText().toString());
        assertEquals(View.VISIBLE, login.getVisibility());
        // Nobody is logged in: it stays on the form
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
