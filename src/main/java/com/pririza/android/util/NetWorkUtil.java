/*
 * Reports whether the device is online, judged only by ConnectivityManager's active network.
 */
package com.pririza.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity check made before every screen or request that needs the feeds.
 */
public class NetWorkUtil {

    /**
     * @return true when the device has an active network that is connected
     */
    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated as offline rather than an error.
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // An active network can still be connecting, so it must also report isConnected; with no
        // active network at all the answer is false.
        return networkInfo != null && networkInfo.isConnected();
    }
}
