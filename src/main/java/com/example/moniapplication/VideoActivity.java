/*
 * Plays one of two stream addresses from the intent in a VideoView. The live address plays on
 * opening and on the live button; the replay address plays on the replay button.
 */
package com.example.moniapplication;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Plays a video sensor's live address, and its replay address on 回放.
 */
public class VideoActivity extends AppCompatActivity {

    private VideoView videoView;
    private String live, replay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        Toolbar toolbar = findViewById(R.id.toolbar_video);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle bundle = getIntent().getExtras();
        toolbar.setTitle(bundle.getString("sensorName"));
        live = bundle.getString("live");
        replay = bundle.getString("replay");
        videoView = findViewById(R.id.videoView);
        findViewById(R.id.btn_live).setOnClickListener(onClickListener);
        // Both buttons share one listener, which tells them apart by view id.
        findViewById(R.id.btn_replay).setOnClickListener(onClickListener);
        play(live);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any view other than btn_replay plays the live address.
            play(v.getId() == R.id.btn_replay ? replay : live);
        }
    };

    /**
     * Each call swaps the source and starts playback again. A null address from a missing extra
     * makes Uri.parse throw.
     */
    private void play(String address) {
        videoView.setVideoURI(Uri.parse(address));
        videoView.start();
    }
}
