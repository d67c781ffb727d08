package com.example.moniapplication;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import standin.Platform;

/** Shared set-up of the job tests: a fresh platform stand-in for each test, and the steps a user takes. */
@RunWith(RobolectricTestRunner.class)
public abstract class App {
    protected Platform platform;

    @Before
    public void startPlatform() throws Exception {
        platform = new Platform();
        platform.start();
        System.setProperty("tlink.api", platform.api());
        System.setProperty("tlink.www", platform.api());
        System.setProperty("tlink.websocket", platform.websocket());
    }

    @After
    public void stopPlatform() throws Exception {
        platform.stop();
    }

    /** Idles the main looper, where the OkHttp and websocket threads post their results, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** Starts the manifest's launcher activity, as Android would. */
    public static Activity launch() throws ClassNotFoundException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.moniapplication");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
    }

    /** Types the user name and password into the sign-in screen and taps 登录. */
    public static void signIn(Activity main, String userName, String password) {
        ((EditText) main.findViewById(R.id.et_userName)).setText(userName);
        ((EditText) main.findViewById(R.id.et_password)).setText(password);
        main.findViewById(R.id.btn_login).performClick();
    }

    /** Signs in as the stand-in's user and returns the home screen once the first group's devices show. */
    public static Activity home() throws ClassNotFoundException {
        Activity main = launch();
        signIn(main, "demo", "demo1234");
        Activity home = next(main);
        waitFor(() -> list(home, R.id.recyclerView_deviceF).getAdapter().getItemCount() > 0);
        return home;
    }

    /** Taps the first device of the grid: the stand-in's device with a sensor of every type. */
    public static Activity console() throws ClassNotFoundException {
        Activity home = home();
        row(list(home, R.id.recyclerView_deviceF), 0).performClick();
        Activity console = next(home);
        waitFor(() -> list(console, R.id.recyclerView_console).getAdapter().getItemCount() > 0);
        return console;
    }

    /** The activity that the given one started, once it is up. */
    public static Activity next(Activity from) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static RecyclerView list(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** The row at the position, laid out. */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the row at the position and then the option of the bottom sheet that it opens. */
    public static void sheet(Activity console, int position, int option) {
        row(list(console, R.id.recyclerView_console), position).performClick();
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
    }

    /** Types the text into the latest dialog's field and confirms it. */
    public static void enter(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText_dialog)).setText(text);
        ShadowToast.reset();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** A call to the platform from another client, signed in as the stand-in's user. */
    public JSONObject call(String path, String body) {
        try {
            OkHttpClient client = new OkHttpClient();
            MediaType text = MediaType.parse("text/plain");
            JSONObject login = new JSONObject(client.newCall(new Request.Builder().url(platform.api() + "/api/user/login")
                    .post(RequestBody.create(text, "{\"userName\":\"demo\",\"password\":\"demo1234\"}")).build()).execute().body().string());
            return new JSONObject(client.newCall(new Request.Builder().url(platform.api() + path).post(RequestBody.create(text, body))
                    .addHeader("tlinkAppId", login.getString("clientId")).addHeader("Authorization", "Bearer " + login.getString("access_token"))
                    .build()).execute().body().string());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
