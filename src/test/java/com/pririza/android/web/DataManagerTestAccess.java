/*
 * Lets tests in other packages reach DataManager's cached instance and feed base-URL key. reset
 * clears the cached instance, so the next get builds a new one that reads the preference again.
 * start builds DataManager and swaps its Retrofit for one that posts replies on the main looper,
 * so tests can idle that looper to receive callbacks.
 */
package com.pririza.android.web;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;

import retrofit2.Retrofit;

/**
 * Lets tests in other packages start DataManager afresh, so that it reads the feed base-URL
 * preference again.
 */
public final class DataManagerTestAccess {

    /**
     * The same key that DataManager reads, so tests write the base URL under exactly that
     * preference name.
     */
    public static final String PREF_FEED_BASE_URL = DataManager.PREF_FEED_BASE_URL;

    private DataManagerTestAccess() {
    }

    public static void reset() {
        // Clearing the cached instance makes the next DataManager.get construct a new one, which
        // picks up a changed base-URL preference.
        DataManager.sDataManager = null;
    }

    /**
     * Starts DataManager as the screens do, with its replies delivered on the main thread as on a
     * device. Retrofit picks its main-thread delivery once per test process, from the VM name, so a
     * test that reached Retrofit before the name was set would leave the replies on OkHttp's threads.
     */
    public static DataManager start(android.content.Context context) throws ReflectiveOperationException {
        DataManager dataManager = DataManager.get(context);
        // mRetrofit is replaced through reflection. Retrofit's newBuilder keeps the existing base
        // URL, converters and client, and only the callback executor changes: it now posts each
        // reply to a handler on the main looper.
        Field retrofitField = DataManager.class.getDeclaredField("mRetrofit");
        retrofitField.setAccessible(true);
        final Handler mainThread = new Handler(Looper.getMainLooper());
        Retrofit retrofit = (Retrofit) retrofitField.get(dataManager);
        retrofitField.set(dataManager, retrofit.newBuilder().callbackExecutor(mainThread::post).build());
        return dataManager;
    }
}
