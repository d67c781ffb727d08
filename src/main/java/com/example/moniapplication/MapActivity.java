/*
 * Draws a location sensor's day on an osmdroid map. onCreate centres the map on the sensor's last
 * position from the intent, adds markers for the sensor and the device, and asks for every reading
 * of the day of the last update. The callback turns the readings into points, oldest first, and
 * the handler hands them to the polyline added in onCreate, or shows a toast on failure.
 */
package com.example.moniapplication;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a location sensor on a map: its last position, the device's position, and its track through
 * the readings of the day of its last update.
 */
public class MapActivity extends AppCompatActivity {

    private MapView mapView;
    private Polyline polyline;
    /**
     * Filled on the OkHttp thread, then read by the polyline on the main thread only after the
     * handler gets message 100.
     */
    private ArrayList<GeoPoint> track;
    private String deviceId, sensorId, updateDateTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // osmdroid sends this value as the user agent when it fetches map tiles, and it has to be
        // set before the layout creates the MapView.
        Configuration.getInstance().setUserAgentValue(getPackageName());
        setContentView(R.layout.activity_map);
        Toolbar toolbar = findViewById(R.id.toolbar_map);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle bundle = getIntent().getExtras();
        deviceId = bundle.getString("deviceId");
        sensorId = bundle.getString("sensorId");
        updateDateTime = bundle.getString("updateDateTime");
        toolbar.setTitle(bundle.getString("sensorName"));

        // lat and lng arrive as strings; parseDouble throws on null or non-numeric text, so the
        // intent must carry both.
        GeoPoint sensorPoint = new GeoPoint(Double.parseDouble(bundle.getString("lat")), Double.parseDouble(bundle.getString("lng")));
        mapView = findViewById(R.id.mapView);
        mapView.getController().setZoom(15.0);
        mapView.getController().setCenter(sensorPoint);
        polyline = new Polyline();
        // Overlays draw in list order, so adding the polyline before the markers keeps the markers
        // on top of the track.
        mapView.getOverlays().add(polyline);
        addMarker(sensorPoint, bundle.getString("sensorName"), updateDateTime);
        // The second marker is the device's own position, taken from mLat and mLng, with no
        // snippet.
        addMarker(new GeoPoint(Double.parseDouble(bundle.getString("mLat")), Double.parseDouble(bundle.getString("mLng"))), "设备", null);
        track = new ArrayList<>();
        getSensorHistory();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Each call adds one more overlay; nothing here removes or replaces markers.
     */
    private void addMarker(GeoPoint point, String title, String snippet) {
        Marker marker = new Marker(mapView);
        marker.setPosition(point);
        marker.setTitle(title);
        marker.setSnippet(snippet);
        mapView.getOverlays().add(marker);
    }

    private void getSensorHistory() {
        SharedPreferences sharedPreferences = getSharedPreferences("login", MODE_PRIVATE);
        String userId = sharedPreferences.getString("userId", "");
        String clientId = sharedPreferences.getString("clientId", "");
        String accessToken = sharedPreferences.getString("access_token", "");
        // The whole day of the last update, in one page.
        String day = updateDateTime.substring(0, 10);
        OkHttpClient client = new OkHttpClient();
        MediaType mediaType = MediaType.parse("text/plain");
        // A single page of up to 1000 readings stands for the whole day.
        RequestBody body = RequestBody.create(mediaType, "{\"userId\":" + userId + ",\"deviceId\":" + deviceId + ",\"sensorId\":" + sensorId + ",\"startDate\" : \"" + day + " 00:00:00\",\"endDate\" : \"" + day + " 23:59:59\",\"currPage\":1,\"pageSize\":1000}");
        Request request = new Request.Builder()
                .url(Settings.api() + "/api/device/getSensorHistroy")
                .post(body)
                .addHeader("tlinkAppId", clientId)
                .addHeader("Authorization", "Bearer " + accessToken)
                .build();
        client.newCall(request).enqueue(callback);
    }

    private okhttp3.Callback callback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            handler.sendEmptyMessage(101);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            try {
                JSONArray jsonArray = new JSONObject(response.body().string()).getJSONArray("dataList");
                // Cleared first, so a repeated answer replaces the track rather than adding to it.
                track.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Every reading must carry numeric lat and lng; one without them throws, and
                    // the no-track toast shows.
                    track.add(new GeoPoint(jsonArray.getJSONObject(i).getDouble("lat"), jsonArray.getJSONObject(i).getDouble("lng")));
                }
                // The platform lists the newest reading first; the track runs from the oldest.
                Collections.reverse(track);
                handler.sendEmptyMessage(100);
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(102);
            }
        }
    };

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    // setPoints takes the list built by the callback. With zero readings the line
                    // draws nothing, and no toast shows.
                    polyline.setPoints(track);
                    // invalidate makes the map redraw so the new line appears.
                    mapView.invalidate();
                    break;
                case 101:
                    Toast.makeText(MapActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                    break;
                case 102:
                    Toast.makeText(MapActivity.this, "无轨迹", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
