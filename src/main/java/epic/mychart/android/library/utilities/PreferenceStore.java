package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The library's saved settings, kept in the app's default SharedPreferences (the same file the
 * settings screens write). {@link #initialize(Context)} must run first; the library does it in
 * MyChartManager.init.
 */
public final class PreferenceStore
{
    private static SharedPreferences sPreferences;
    private static Context sContext;

    private PreferenceStore() {
    }

    /**
     * Opens the preferences.
     * @param context Any context of the app.
     */
    public static synchronized void initialize(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sContext = app;
        sPreferences = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Reopens the preferences, so values another process or screen wrote are seen.
     * @param context Any context of the app.
     */
    public static void refresh(Context context) {
        initialize(context);
    }

    /**
     * @return The app's context, or null before {@link #initialize(Context)}.
     */
    public static Context getContext() {
        return sContext;
    }

    private static SharedPreferences prefs() {
        if (sPreferences == null) {
            throw new IllegalStateException("PreferenceStore.initialize was not called");
        }
        return sPreferences;
    }

    /** @return The saved text, or the default. */
    public static String getString(String key, String defaultValue) {
        try {
            return prefs().getString(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    /** @return The saved text, or null. */
    public static String getStoredValue(String key) {
        if (key == null) {
            return null;
        }
        return getString(key, null);
    }

    /** Saves a text. */
    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /** @return The saved flag, or the default. */
    public static boolean getBoolean(String key, boolean defaultValue) {
        try {
            return prefs().getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            return Boolean.parseBoolean(getString(key, String.valueOf(defaultValue)));
        }
    }

    /** @return The saved flag, or false. */
    public static boolean getFlag(String key) {
        return getBoolean(key, false);
    }

    /** Saves a flag. */
    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /** Same as {@link #putBoolean(String, boolean)}. */
    public static void setBoolean(String key, boolean value) {
        putBoolean(key, value);
    }

    /** @return The saved number, or the default. */
    public static int getInt(String key, int defaultValue) {
        try {
            return prefs().getInt(key, defaultValue);
        } catch (ClassCastException e) {
            return TextUtil.parseIntOrDefault(getString(key, null), defaultValue);
        }
    }

    /** Saves a number. */
    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    /** @return The saved number, or the default. */
    public static long getLong(String key, long defaultValue) {
        try {
            return prefs().getLong(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    /** Saves a number. */
    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    /** @return A copy of the saved set, empty if none. */
    public static Set<String> getStringSet(String key) {
        return new HashSet<>(prefs().getStringSet(key, new HashSet<String>()));
    }

    /** Saves a set of texts. */
    public static void putStringSet(String key, Set<String> values) {
        prefs().edit().putStringSet(key, new HashSet<>(values)).apply();
    }

    /** Same as {@link #putStringSet(String, Set)}. */
    public static void setStringSet(String key, Set<String> values) {
        putStringSet(key, values);
    }

    /** @return True if a value of any type is saved under the key. */
    public static boolean contains(String key) {
        return prefs().contains(key);
    }

    /** Removes a saved value. */
    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }

    /** Drops a cached value, so it is loaded again. */
    public static void invalidate(String key) {
        remove(key);
    }

    /**
     * @return The prefix of the logged-in user's own settings: the organization's tag and the
     * user's account id.
     */
    public static String getUserPrefix() {
        String tag = SessionStore.getServer() == null ? "" : SessionStore.getServer().getTag();
        return tag + "#" + SessionStore.getUserAccountId() + "#";
    }
}
