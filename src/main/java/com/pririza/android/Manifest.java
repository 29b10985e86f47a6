/*
 * Declares the app's custom map-receiving permission name as a string constant.
 */
package com.pririza.android;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.pririza.android.permission.MAPS_RECEIVE";
    }
}
