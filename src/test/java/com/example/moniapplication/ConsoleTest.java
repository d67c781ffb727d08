/*
 * Robolectric tests of the device console: they check what the screen shows and what the test
 * platform ends up storing. Each test opens the console with console() and picks a sensor's option
 * with sheet(console, row, option). It then follows that option to the next screen with next(...),
 * or types a value with enter(...) and waits for the 发送成功 toast. Stored state is read back over
 * call() in sensor(), not from the app. Row positions stand for fixed sensors across tests: row 0
 * is sensor 3001, row 1 the switch 3002, row 6 the video 3007 and row 7 the text sensor 3008.
 */
package com.example.moniapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

public class ConsoleTest extends App {

    @Test
    public void theConsoleListsTheDevicesSensorsPagedAndOffersTheOptionsOfTheirType() throws Exception {
        Activity console = console();
        assertEquals("环境监测站", ((AppCompatActivity) console).getSupportActionBar().getTitle().toString());
        RecyclerView sensors = list(console, R.id.recyclerView_console);
        assertEquals(20, sensors.getAdapter().getItemCount());
        assertEquals("温度", text(row(sensors, 0), R.id.textView_sensorName));
        // Row 19, the last of the first page of 20, is asked for and dropped; the wait below
        // expects this to bring a second page of 4, for 24 sensors.
        row(sensors, 19);
        waitFor(() -> sensors.getAdapter().getItemCount() == 24);

        // Row 7, the text sensor, offers the history list and 发送 but not the history curve.
        row(sensors, 7).performClick();
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.tv_dg_cc).getRootView();
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.tv_dg_hl).getVisibility());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.tv_dg_send).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.tv_dg_hc).getVisibility());
        // Row 2's options are read from the same sheet view found above, so the test expects the
        // sheet to be reused with its options switched to the new sensor's type: the track appears
        // and 发送 goes.
        row(sensors, 2).performClick();
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.tv_dg_ht).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.tv_dg_send).getVisibility());

        // A row recycled from the switch to the video sensor keeps no switch of the other sensor.
        RecyclerView.Adapter adapter = sensors.getAdapter();
        // A holder of view type 0 is bound first to row 1, the switch, then to row 6, the video
        // sensor, as when the list recycles one row view for another.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(sensors, 0);
        adapter.bindViewHolder(holder, 1);
        adapter.bindViewHolder(holder, 6);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.switch_switcher).getVisibility());
    }

    @Test
    public void aValueChangedByAnotherClientShowsThroughTheWebsocketAlsoAfterAReconnect() throws Exception {
        Activity console = console();
        RecyclerView sensors = list(console, R.id.recyclerView_console);
        // Written again until the console's websocket, opened after the first page, has connected.
        waitFor(() -> pushed(sensors, "33"));
        // The platform's restart closes the websocket abnormally; the console reconnects 2 s later.
        platform.stop();
        platform.start();
        waitFor(() -> {
            // Robolectric's main looper runs on a clock that moves only when advanced, so each
            // poll moves it 500 ms; about four polls cover a 2 s delay posted there.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return pushed(sensors, "34");
        });
    }

    /**
     * Writes the value as a second client through the platform's write API, then reports whether
     * row 0 shows it yet; waitFor repeats it until it does, so each failed try writes again.
     */
    private boolean pushed(RecyclerView sensors, String value) {
        // Sensor 3001 is the one shown in row 0, as the send test confirms for row 0.
        call("/api/device/deviceWrite", "{\"userId\":1001,\"deviceNo\":\"GW201\",\"value\":\"" + value + "\",\"sensorId\":3001}");
        return text(row(sensors, 0), R.id.textView_value).equals(value);
    }

    @Test
    public void turningASwitchOnStoresOneOnThePlatform() throws Exception {
        Activity console = console();
        Switch fan = row(list(console, R.id.recyclerView_console), 1).findViewById(R.id.switch_switcher);
        fan.performClick();
        waitForToast("发送成功");
        assertEquals("1", sensor(3002).getString("switcher"));
    }

    @Test
    public void sendingStoresTheTypedNumberOrTextQuotesIncluded() throws Exception {
        Activity console = console();
        sheet(console, 0, R.id.tv_dg_send);
        enter("25.5");
        waitForToast("发送成功");
        assertEquals("25.5", sensor(3001).getString("value"));
        // The second send goes to row 7, sensor 3008, with double quotes in the text; the stored
        // value must match it exactly, so the quotes must reach the platform unchanged.
        sheet(console, 7, R.id.tv_dg_send);
        enter("他说\"好\"");
        waitForToast("发送成功");
        assertEquals("他说\"好\"", sensor(3008).getString("value"));
    }

    @Test
    public void theSensorsAlarmRecordsGainOneWhenAValuePassesItsLimit() throws Exception {
        Activity console = console();
        sheet(console, 0, R.id.tv_dg_tg);
        Activity alarms = next(console);
        waitFor(() -> list(alarms, R.id.recyclerView_trigger).getAdapter().getItemCount() == 1);
        sheet(console, 0, R.id.tv_dg_send);
        enter("45");
        waitForToast("发送成功");
        // A fresh alarm screen is opened and counted instead of the first one, whose list the test
        // does not expect to refresh.
        sheet(console, 0, R.id.tv_dg_tg);
        Activity after = next(console);
        waitFor(() -> list(after, R.id.recyclerView_trigger).getAdapter().getItemCount() == 2);
        // Row 0 holds the new record, so records are listed newest first.
        assertEquals("45", text(row(list(after, R.id.recyclerView_trigger), 0), R.id.tv_triggerVal));
    }

    @Test
    public void theHistoryListShowsTheStringSensorsReadings() throws Exception {
        Activity console = console();
        sheet(console, 7, R.id.tv_dg_send);
        enter("检修中");
        waitForToast("发送成功");
        sheet(console, 7, R.id.tv_dg_hl);
        Activity readings = next(console);
        RecyclerView rows = list(readings, R.id.recyclerView_list);
        waitFor(() -> rows.getAdapter().getItemCount() == 3);
        // Row 0 is the text just sent and row 2 the oldest reading, 待机, so the three readings run
        // newest first.
        assertEquals("检修中", text(row(rows, 0), R.id.tv_history_value));
        assertEquals("待机", text(row(rows, 2), R.id.tv_history_value));
    }

    @Test
    public void theTrackShowsBothMarkersAndTheDaysReadings() throws Exception {
        Activity console = console();
        sheet(console, 2, R.id.tv_dg_ht);
        Activity map = next(console);
        org.osmdroid.views.MapView mapView = map.findViewById(R.id.mapView);
        org.osmdroid.views.overlay.Polyline track = (org.osmdroid.views.overlay.Polyline) mapView.getOverlays().get(0);
        waitFor(() -> track.getActualPoints().size() == 3);
        assertEquals(30.2740, track.getActualPoints().get(0).getLatitude(), 1e-6);
        // Three overlays: the line plus the two markers.
        assertEquals(3, mapView.getOverlays().size());
    }

    @Test
    public void theVideoPlaysTheLiveAddressAndReplayOnRequest() throws Exception {
        Activity console = console();
        sheet(console, 6, R.id.tv_dg_rv);
        Activity video = next(console);
        android.widget.VideoView view = video.findViewById(R.id.videoView);
        // The live address joins the platform's base from platform.api() with sensor 3007, the one
        // in row 6.
        assertEquals(platform.api() + "/video/3007/live.m3u8", shadowOf(view).getVideoURIString());
        video.findViewById(R.id.btn_replay).performClick();
        assertEquals(platform.api() + "/video/3007/replay.m3u8", shadowOf(view).getVideoURIString());
    }

    @Test
    public void theUpArrowReturnsFromTheHistoryCurveAndFromTheConsole() throws Exception {
        Activity console = console();
        sheet(console, 0, R.id.tv_dg_hc);
        Activity history = next(console);
        up(history);
        // Up from the curve finishes only that screen, leaving the console open beneath it.
        assertTrue(history.isFinishing());
        assertFalse(console.isFinishing());
        up(console);
        assertTrue(console.isFinishing());
    }

    /** Taps the toolbar's up arrow. */
    private static void up(Activity activity) {
        ArrayList<View> found = new ArrayList<>();
        // AppCompat gives the up button this content description, so it is found without its view
        // id; with no up arrow on screen the list stays empty and get(0) throws
        // IndexOutOfBoundsException.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.abc_action_bar_up_description), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
    }

    /** The sensor as the platform now holds it. */
    private JSONObject sensor(int id) throws JSONException {
        // One page of 30 holds all 24 sensors the console lists, so no sensor falls onto a second
        // page.
        JSONArray list = call("/api/device/getSingleDeviceDatas", "{\"userId\": \"1001\",\"deviceId\":201,\"currPage\":1,\"pageSize\":30}")
                .getJSONObject("device").getJSONArray("sensorsList");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getInt("id") == id) return list.getJSONObject(i);
        }
        // An absent id fails the test here instead of passing null to the assertion.
        throw new AssertionError("no sensor " + id);
    }
}
