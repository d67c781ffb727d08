/*
 * Drives the account tab end to end against the platform that App starts for each test. It checks
 * the user details the tab shows and the mobile and email it stores, the version and sign-out
 * rows, and the password change. The change test checks that a wrong old password and unequal new
 * passwords are refused, reads the verification code from standard output, and submits it. It then
 * signs in again to prove that only the new password works.
 */
package com.example.moniapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountTest extends App {

    /** The "my" tab of the home screen, once the user's info shows. */
    private Activity my() throws Exception {
        Activity home = home();
        ((BottomNavigationView) home.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.nav_my);
        // The mobile field exists only once the account fragment is attached, and its text fills
        // later, so non-empty text means the user's info has arrived.
        waitFor(() -> home.findViewById(R.id.tv_mobile) != null && text(home.getWindow().getDecorView(), R.id.tv_mobile).length() > 0);
        return home;
    }

    @Test
    public void myShowsTheUsersInfoAndStoresMobileAndEmail() throws Exception {
        Activity home = my();
        View page = home.getWindow().getDecorView();
        assertEquals("demo", text(page, R.id.tv_user_name));
        assertEquals("张工", text(page, R.id.tv_contact_name));
        assertEquals("￥88.00", text(page, R.id.tv_amt));
        // Mode 0 is MODE_PRIVATE, the same "login" preferences that sign-in writes.
        SharedPreferences login = home.getSharedPreferences("login", 0);
        assertEquals("13800000000", login.getString("mobile", ""));
        assertEquals("demo@example.com", login.getString("email", ""));
    }

    @Test
    public void checkForUpdatesShowsTheInstalledVersion() throws Exception {
        Activity home = my();
        home.findViewById(R.id.rl_check).performClick();
        assertEquals("当前版本 1.0", text(next(home).getWindow().getDecorView(), R.id.tv_version));
    }

    @Test
    public void signOutOpensSignIn() throws Exception {
        Activity home = my();
        home.findViewById(R.id.rl_sign_out).performClick();
        assertTrue(next(home) instanceof MainActivity);
    }

    @Test
    public void thePasswordChangesWithTheCodeAfterTheOldAndRepeatedPasswordsAreChecked() throws Exception {
        Activity home = my();
        home.findViewById(R.id.rl_password).performClick();
        Activity change = next(home);
        assertEquals("demo", text(change.getWindow().getDecorView(), R.id.tv_userName_edit));
        type(change, "wrong", "new-pass1", "new-pass1");
        waitForToast("原密码不对");
        type(change, "demo1234", "new-pass1", "new-pass2");
        waitForToast("确认密码不对");

        // Standard output is captured only while the code is requested, and finally restores it,
        // so a failed wait cannot leave it redirected.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            change.findViewById(R.id.btn_code).performClick();
            waitFor(() -> change.findViewById(R.id.tv_count_down_timer).getVisibility() == View.VISIBLE);
        } finally {
            System.setOut(console);
        }
        assertEquals(View.GONE, change.findViewById(R.id.btn_code).getVisibility());
        assertTrue(text(change.getWindow().getDecorView(), R.id.tv_count_down_timer).startsWith("1"));
        // The printed line carries the six-digit code for the account's mobile; group 1 holds the
        // code alone.
        Matcher code = Pattern.compile("verification code for 13800000000: (\\d{6})").matcher(printed.toString());
        assertTrue(code.find());
        ((EditText) change.findViewById(R.id.et_code)).setText(code.group(1));
        type(change, "demo1234", "new-pass1", "new-pass1");
        // A showing dialog marks the change as accepted.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // A new launch signs in twice: the old password must now fail, and the new one must open
        // the next screen.
        Activity main = launch();
        signIn(main, "demo", "demo1234");
        waitForToast("用户名或密码错误");
        signIn(main, "demo", "new-pass1");
        next(main);
    }

    /**
     * Fills all three password fields, clears earlier toasts so that waitForToast sees only this
     * submit's toast, and taps commit.
     */
    private static void type(Activity change, String oldPassword, String password, String again) {
        ((EditText) change.findViewById(R.id.et_oldPassword)).setText(oldPassword);
        ((EditText) change.findViewById(R.id.et_password)).setText(password);
        ((EditText) change.findViewById(R.id.et_password_again)).setText(again);
        ShadowToast.reset();
        change.findViewById(R.id.btn_commit).performClick();
    }
}
