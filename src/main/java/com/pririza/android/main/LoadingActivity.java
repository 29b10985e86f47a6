package com.pririza.android.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.maps.MapsInitializer;
import com.pririza.android.R;
import com.pririza.android.maps.LocationClient;
import com.squareup.picasso.Picasso;

import timber.log.Timber;

/**
 * Splash screen. After SPLASH_TIME_OUT milliseconds it initializes maps, prefetches banner images
 * and opens SetupLocationActivity.
 */
public class LoadingActivity extends Activity {
    private static final String TAG = "LoadingActivity";
    private static int SPLASH_TIME_OUT = 1400;
    LocationClient locationClient;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loading);

        // The Runnable runs on the main thread after the delay. finish() removes the splash from
        // the back stack, so back from the next screen does not return here.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setupTimber();

                preLoadMainImages();

                Timber.d("Test LoadingActivity "," Timberd");

                // Initialize
                MapsInitializer.initialize(LoadingActivity.this);

                SharedPreferences mainPreferences = PreferenceManager.getDefaultSharedPreferences(LoadingActivity.this);
                mainPreferences.getInt("com.pririza.android.LOCATION", 0);
                mainPreferences.getBoolean("com.pririza.android.DONT_SHOW_WHATS_NEW", false);

                Intent intent = new Intent(LoadingActivity.this, SetupLocationActivity.class);
                startActivity(intent);
                finish();
            }
        }, SPLASH_TIME_OUT);
    }

    // Logging setup; currently does nothing
    private void  setupTimber(){
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Back ends the whole process instead of just finishing, so the pending delayed start never
     * runs.
     */
    @Override
    public void onBackPressed() {
        // Exit if back button is pressed
        System.exit(0);
    }

    private void preLoadMainImages() {
        // fetch() downloads into Picasso's cache with no target, so later loads of the same URLs
        // can be served from the cache.
        Picasso.with(LoadingActivity.this).load("https://feeds.example/images/mobile-app/mobile_app_banner.jpg")
                .fetch();
        Picasso.with(LoadingActivity.this).load("https://feeds.example/mobileassets/MobileBottomBanner@2x.png")
                .fetch();
    }


    /**
     * Compares dot-separated versions part by part and returns true as soon as a current part is
     * lower: "2.3" against "2.4" is true. Every compared part must be an integer, or
     * Integer.parseInt throws NumberFormatException, and an empty string also throws.
     */
    public boolean updateRequired(String cVersion, String vCheck) {
        String[] cVersionParts = cVersion.split("\\.");
        String[] vCheckParts = vCheck.split("\\.");

        int minLength = Math.min(cVersionParts.length, vCheckParts.length);
        boolean updateNotNeeded = false;

        // Go through the digits in the version string and compare them
        for (int i = 0; i < minLength; i++) {
            Log.v("cVersionDigit " + i, ": " + cVersionParts[i]);
            Log.v("vCheckParts " + i, ": " + vCheckParts[i]);
            int cVersionDigit = Integer.parseInt(cVersionParts[i]);
            int vCheckDigit = Integer.parseInt(vCheckParts[i]);
            // If the digit from the version string is greater
            // than the one from the vcheck string, then the update
            // is considered not needed
            if (cVersionDigit > vCheckDigit) {
                updateNotNeeded = true;
                break;
            }
            // If it is smaller, the current version is older and an update is needed
            if (cVersionDigit < vCheckDigit) {
                return true;
            }
        }

        // if the update check for the loop above is false, then check for a last minute
        // update situation. If the last digit in cVersion and vCheck match and the length
        // of the cVersionParts.length is not the same as vCheckParts.length we're going to
        // assume that we need an update
        if (!updateNotNeeded) {
            // When no part was greater, the last compared parts decide. "2.3.1" against "2.3" or
            // "2.3" against "2.3" returns false because vCheck has no further parts. "2.3" against
            // "2.3.1" returns true.
            int lastDigitPosition = minLength - 1;
            int cVersionDigit = Integer.parseInt(cVersionParts[lastDigitPosition]);
            int vCheckDigit = Integer.parseInt(vCheckParts[lastDigitPosition]);
            if (cVersionDigit == vCheckDigit && minLength == vCheckParts.length) {
                return false;
            }
        }

        return !updateNotNeeded;
    }
}
