package com.example.moniapplication;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Tells which of the permissions that the app asks for at run time are not granted yet.
 */
public class CheckPermissionUtils {

    private static final String[] permissions = {Manifest.permission.CAMERA};

    public static String[] checkPermission(Activity activity) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }
}
