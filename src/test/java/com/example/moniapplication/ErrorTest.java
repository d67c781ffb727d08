/*
 * Checks the toast each screen shows when the test platform is down or refuses the stored token;
 * the screens are opened straight from intents, not by navigating to them.
 */
package com.example.moniapplication;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ErrorTest extends App {

    private static Activity open(Class<? extends Activity> screen) {
        // Every screen gets device 201 and its name as extras; setup() takes it through create,
        // start and resume.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("deviceId", "201").putExtra("deviceName", "环境监测站");
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void aPlatformThatIsNotRunningGivesConnectionFailures() throws Exception {
        Activity home = home();
        platform.stop();
        ShadowToast.reset();
        open(HomeActivity.class);
        waitForToast("连接平台失败");
        ShadowToast.reset();
        open(ConsoleActivity.class);
        waitForToast("连接平台失败");
        platform.start();
    }

    @Test
    public void aRefusedTokenGivesTheScreensOwnFailures() throws Exception {
        // After home() signs in, the stored token is replaced with one the platform refuses;
        // commit() writes it synchronously, before the next screen reads it.
        home().getSharedPreferences("login", 0).edit().putString("access_token", "expired").commit();
        ShadowToast.reset();
        open(HomeActivity.class);
        waitForToast("无设备");
        ShadowToast.reset();
        open(ConsoleActivity.class);
        waitForToast("设备异常");
        ShadowToast.reset();
        open(TriggerActivity.class);
        waitForToast("无记录");
    }
}
