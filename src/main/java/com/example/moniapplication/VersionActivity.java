/*
 * Shows the versionName of this app's own package after the 当前版本 label, under a toolbar whose up
 * arrow closes the screen.
 */
package com.example.moniapplication;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Shows the installed version, as the package manager reports it.
 */
public class VersionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version);
        Toolbar toolbar = findViewById(R.id.toolbar_version);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView tv_version = findViewById(R.id.tv_version);
        try {
            // Flag 0 asks for no extra package details; if the lookup fails, the text view keeps
            // its layout text.
            tv_version.setText("当前版本 " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up only finishes, returning to the screen that started this one.
        finish();
        return true;
    }
}
