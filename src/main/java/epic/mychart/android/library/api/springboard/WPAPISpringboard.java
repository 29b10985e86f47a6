/*
 * Offers the host a single static factory for the intent that opens the springboard; the class
 * keeps no state and cannot be instantiated, so the target screen is chosen anew on every call.
 */
package epic.mychart.android.library.api.springboard;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import epic.mychart.android.library.general.DeepLinkLauncher;
import epic.mychart.android.library.springboard.DeepLinkMainActivity;
import epic.mychart.android.library.springboard.MainActivity;

/**
 * WPAPISpringboard lets the host app show the MyChart springboard (the home screen of tiles).
 */
public final class WPAPISpringboard {

    /**
     * Private constructor
     */
    private WPAPISpringboard() {}

    /**
     * Creates an intent that opens the library's springboard, even when the host has set its own
     * main screen (which may embed this one). With a pending deep link the springboard opens it.
     * @param context The context that opens the springboard.
     * @return The intent that opens the springboard.
     */
    public static Intent makeSpringboardIntent(@NonNull Context context) {
        // The pending deep link is checked when the intent is built, not when it is started, so a
        // deep link queued after this call still leaves the intent aimed at MainActivity.
        return new Intent(context, DeepLinkLauncher.hasPendingDeepLink() ? DeepLinkMainActivity.class : MainActivity.class);
    }
}
