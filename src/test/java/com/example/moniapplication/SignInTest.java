/*
 * Checks sign-in against the test platform: a right password opens the home screen and saves the
 * session in the login preferences, a wrong one stays on sign-in.
 */
package com.example.moniapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;

import org.junit.Test;

public class SignInTest extends App {

    @Test
    public void signInOpensTheHomeScreenWithTheFirstGroupsDevices() throws Exception {
        Activity home = home();
        assertTrue(home instanceof HomeActivity);
        assertEquals("环境监测站", text(row(list(home, R.id.recyclerView_deviceF), 0), R.id.textView_device_deviceName));
        SharedPreferences login = home.getSharedPreferences("login", 0);
        // The session keeps the user id and the typed password; the three keys below only need to
        // be present and non-empty.
        assertEquals("1001", login.getString("userId", ""));
        assertEquals("demo1234", login.getString("password", ""));
        for (String key : new String[]{"clientId", "access_token", "websocket_key"}) {
            assertTrue(key, login.getString(key, "").length() > 0);
        }
    }

    @Test
    public void aWrongPasswordStaysOnSignInWithThePlatformsMessage() throws Exception {
        Activity main = launch();
        signIn(main, "demo", "wrong");
        waitForToast("用户名或密码错误");
        assertFalse(main.isFinishing());
        // No activity was started, so sign-in did not move on.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
