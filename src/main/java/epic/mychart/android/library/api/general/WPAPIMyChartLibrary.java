package epic.mychart.android.library.api.general;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.api.geolocation.WPAPIAppointmentLocationManager.IWPAppointmentArrivalCallback;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.geofence.ArrivalMonitor;

import java.util.Locale;

/**
 * The interface to configure the library.
 */
@SuppressWarnings("unused")
public class WPAPIMyChartLibrary extends MyChartManager {
    /**
     * A null value means "use the superclass default", as checked in getMainActivityClass.
     */
    private Class<? extends Activity> mainActivityClass = null;
    private Class<? extends Activity> idleTimeoutActivityClass = null;
    /**
     * This separate flag lets a host explicitly set a null idle timeout class.
     * getIdleTimeoutActivityClass then returns null instead of falling back to the default.
     */
    private boolean idleTimeoutActivityClassSet = false;
    /**
     * A null value means the superclass callback is used.
     */
    private IWPAppointmentArrivalCallback appointmentArrivalCallback;

    private WPAPIMyChartLibrary() {}

    @Nullable
    public static WPAPIMyChartLibrary getMyChartLibrary() {
        // Returns null before initialization, and also when the shared manager is some other
        // MyChartManager subclass.
        if (sMyChartManager == null || !(sMyChartManager instanceof WPAPIMyChartLibrary)) {
            return null;
        }

        return (WPAPIMyChartLibrary)sMyChartManager;
    }

    /**
     * Only one initialization is allowed. The instance is assigned before init runs, so if init
     * throws, a later call still fails with "already initialized".
     */
    public static void initializeMyChartLibrary(Application application) throws Exception {
        if (sMyChartManager != null) {
            throw new Exception("The MyChart Library is already initialized");
        } else {
            sMyChartManager = new WPAPIMyChartLibrary();
            sMyChartManager.init(application);
        }
    }

    /**
     * These static helpers go through getMyChartManager and declare Exception, so callers must
     * handle or propagate it.
     */
    public static boolean isScreenshotEnabled() throws Exception {
        return getMyChartManager().isScreenshotEnabledInternal();
    }

    public static void setScreenshotEnabled(@NonNull Activity activity, boolean isEnabled) throws Exception {
        getMyChartManager().setScreenshotEnabledInternal(activity, isEnabled);
    }

    /**
     * Set the main activity class for this library
     * @param activityClass The new main activity; null to set it back to the default activity
     */
    public void setMainActivityClass(@Nullable Class<? extends Activity> activityClass) {
        // Passing null restores the default, because getMainActivityClass falls back when the
        // field is null.
        mainActivityClass = activityClass;
    }

    /**
     * Returns the configured main activity class for this library, or the default one if the host app didn't set one.
     */
    @Override
    protected Class<? extends Activity> getMainActivityClass() {
        if (mainActivityClass != null) {
            return mainActivityClass;
        }

        return super.getMainActivityClass();
    }

    /**
     * Set the idle timeout activity class for this library
     * @param activityClass The new activity class
     */
    public void setIdleTimeoutActivityClass(@Nullable Class<? extends Activity> activityClass) {
        // Passing null here differs from useDefaultIdleTimeoutActivityClass: the getter then
        // returns null, not the default.
        this.idleTimeoutActivityClass = activityClass;
        this.idleTimeoutActivityClassSet = true;
    }

    /**
     * Clears the idleTimeoutActivityClass, so it uses the default one
     */
    public void useDefaultIdleTimeoutActivityClass() {
        this.idleTimeoutActivityClass = null;
        this.idleTimeoutActivityClassSet = false;
    }

    /**
     * Returns the configured idle timeout activity class for this library, or the default one if the host app didn't set one.
     */
    @Override
    public Class<? extends Activity> getIdleTimeoutActivityClass() {
        // The flag, not the field, decides whether the default is used, so an explicitly set null
        // is returned as is.
        if (idleTimeoutActivityClassSet) {
            return idleTimeoutActivityClass;
        }

        return super.getIdleTimeoutActivityClass();
    }

    /**
     * Set the appointment arrival callback for this library
     * @param appointmentArrivalCallback The new callback; null to use the default one
     */
    public void setAppointmentArrivalCallback(@Nullable IWPAppointmentArrivalCallback appointmentArrivalCallback) {
        // Passing null restores the default, because getAppointmentArrivalCallback falls back when
        // the field is null.
        this.appointmentArrivalCallback = appointmentArrivalCallback;
        ArrivalMonitor.setArrivalListener(createArrivalCallback());
    }

    /**
     * Returns the configured appointment arrival callback for this library, or the default one if the host app didn't set one.
     */
    @Override
    protected IWPAppointmentArrivalCallback getAppointmentArrivalCallback() {
        if (appointmentArrivalCallback != null) {
            return appointmentArrivalCallback;
        }

        return super.getAppointmentArrivalCallback();
    }

    /**
     * Lets the library use a language locale that is different from the Android OS's locale.
     * If called with a locale value of null (default), the Android OS's locale is used.
     *
     * @param context The current context of the application.
     * @param locale A locale to use that is different from the Android locale, or null if that should not be the case.
     */
    public void setLanguageLocaleOverride(@NonNull Context context, @Nullable Locale locale) {
        setLanguageLocaleOverrideInternal(context, locale);
    }

    /**
     * Lets the library use a locale that is different from the Android OS's locale for formatting purposes.
     * If called with a locale value of null (default), the Android OS's locale is used.
     *
     * @param context The current context of the application.
     * @param locale A locale to use for formatting that is different from the Android locale, or null if
     *               that should not be the case.
     */
    public void setFormatterLocaleOverride(@NonNull Context context, @Nullable Locale locale) {
        setFormatterLocaleOverrideInternal(context, locale);
    }

    /**
     * Returns the language locale set through {@link #setLanguageLocaleOverride(Context, Locale)},
     * or null if the method was not called or explicitly called with null.
     * @return the language locale override.
     */
    @Nullable
    public Locale getLanguageLocaleOverride() {
        return getLanguageLocaleOverrideInternal();
    }

    /**
     * Returns the formatter locale set through {@link #setFormatterLocaleOverride(Context, Locale)},
     * or null if the method was not called or explicitly called with null.
     * @return the formatter locale override.
     */
    @Nullable
    public Locale getFormatterLocaleOverride() {
        return getFormatterLocaleOverrideInternal();
    }

    /**
     * Returns the language locale used by the MyChart library.
     *
     * @return the MyChart language locale.
     */
    @Nullable
    public Locale getMyChartLanguageLocale() {
        return getMyChartLanguageLocaleInternal();
    }

    /**
     * Returns the formatter locale used by the MyChart library.
     *
     * @return the MyChart formatter locale.
     */
    @Nullable
    public Locale getMyChartFormatterLocale() {
        return getMyChartFormatterLocaleInternal();
    }
}
