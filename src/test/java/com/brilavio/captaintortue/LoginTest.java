package com.brilavio.captaintortue;

import android.widget.TextView;

import com.brilavio.captaintortue.activity.LoginActivity;
import com.brilavio.captaintortue.activity.MainActivity;
import com.brilavio.captaintortue.backend.Backend;
import com.brilavio.captaintortue.helpers.DbHelper;
import com.brilavio.captaintortue.helpers.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {

    @Test
    public void wrongPasswordStaysThenRightOneOpensHomeWithTheDataStored() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.et_login_username)).setText(USER);
        ((TextView) activity.findViewById(R.id.et_login_password)).setText("wrong");
        activity.findViewById(R.id.btn_login).performClick();
        String wrong = activity.getString(R.string.wrong_credentials);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && wrong.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertFalse(PreferenceHelper.isAlreadyLogin());
        assertNotNull(activity.findViewById(R.id.btn_login));

        MainActivity main = login();
        assertEquals(Backend.CONSULTANT_CUNO, PreferenceHelper.getFromPref("PREF_CUNO"));
        assertEquals(USER, PreferenceHelper.getFromPref("PREF_LOGIN"));
        assertTrue(DbHelper.getAll("customers").getCount() > 0);
        assertTrue(texts(root(main)).size() > 0);
    }

}
