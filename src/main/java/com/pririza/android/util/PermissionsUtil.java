/*
 * Holds the location permission check and the two dialogs that go with it. checkLocationPermission
 * tests for fine location only. showMessageOKCancel shows a message before the permission is asked
 * for. locationPermissionsDialog sends the user to this app's settings page. Both dialogs are
 * built and shown at once, so the context passed in must be one that can show a dialog, such as an
 * Activity.
 */
package com.pririza.android.util;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

/**
 * The location permission checks and dialogs shared by the location chooser, the search bar, the
 * maps and the location client.
 */
public class PermissionsUtil {

    private static final String TAG = "PermissionsUtil";

    /**
     * @return true when ACCESS_FINE_LOCATION has been granted to the app
     */
    public static boolean checkLocationPermission(Context context) {
        // Only fine location counts, so an app that holds only coarse location gets false here.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shows message with OK, which runs okListener, and Cancel, which only closes the dialog.
     */
    public static void showMessageOKCancel(Context context, String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * For a permission the user refused for good: explains it and offers the app's settings page,
     * where the permission can be turned on.
     */
    public static void locationPermissionsDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Location Permission Needed")
                .setMessage("To use current location, please allow the location permission in the app settings.")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The "package:" URI with this app's package name opens this app's own
                            // details page, not the general settings list.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", context.getPackageName(), null));
                            // Uses the same context the dialog was built with.
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, "Could not open the app settings", e);
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }
}
