/*
 * Shows one of two fragments in a single container, fl_home: the bottom navigation swaps between a
 * new device grid and a new account fragment, and the grid shows first.
 */
package com.example.moniapplication;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * The home screen after sign-in: the device grid (HomeFragment) and the account (MyFragment),
 * switched by the bottom navigation.
 */
public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        BottomNavigationView bottomNavigation = findViewById(R.id.bottomNavigation);
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Any item other than nav_my falls back to the grid, and each tap builds a new
                // fragment, so a tab's state is not kept across switches.
                showFragment(item.getItemId() == R.id.nav_my ? new MyFragment() : new HomeFragment());
                return true;
            }
        });
        showFragment(new HomeFragment());
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_home, fragment).commit();
    }
}
