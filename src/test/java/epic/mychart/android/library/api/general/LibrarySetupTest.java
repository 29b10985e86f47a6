/*
 * Checks how the library is set up from the host on the Robolectric application. newProcess drops
 * the static MyChartManager so that the next initializeMyChartLibrary call acts as on a fresh
 * start, and setUp calls it before each test. The first test initializes twice and checks the
 * component API registration. It also checks FLAG_SECURE on new activities before and after
 * setScreenshotEnabled, then restarts to see that the choice lasts. The second test sets the
 * language and formatter locale overrides and then clears them with null.
 */
package epic.mychart.android.library.api.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.view.WindowManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentAPI;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.LocaleUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Setting up the library from the host: it is initialized once, registers the component APIs, and
 * blocks screenshots of every screen until the host allows them, a choice that is kept for the
 * next start; the host's language and format locales replace the device's.
 */
@RunWith(RobolectricTestRunner.class)
public class LibrarySetupTest {

    private Application app;

    /** Forgets the manager kept for the process, as a new start of the app would. */
    private void newProcess() throws Exception {
        Field manager = MyChartManager.class.getDeclaredField("sMyChartManager");
        manager.setAccessible(true);
        manager.set(null, null);
    }

    /**
     * FLAG_SECURE is one bit among the window's flags, so it is masked out; any result other than
     * zero means screenshots are blocked.
     */
    private static boolean isSecure(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        newProcess();
    }

    @Test
    public void initializesOnceAndGuardsScreenshotsUntilTheHostAllowsThem() throws Exception {
        WPAPIMyChartLibrary.initializeMyChartLibrary(app);
        try {
            // The second call must throw, and fail runs only if it returns; checking the message
            // keeps an unrelated exception from passing the test.
            WPAPIMyChartLibrary.initializeMyChartLibrary(app);
            fail("a second initialization was allowed");
        } catch (Exception expected) {
            assertEquals("The MyChart Library is already initialized", expected.getMessage());
        }
        // initializeMyChartLibrary has registered the MyChartRef API with the shared provider.
        assertNotNull(ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IComponentAPI.class));

        // An activity created after initialization gets FLAG_SECURE without the test asking for
        // it.
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(isSecure(first));
        // setScreenshotEnabled clears the flag on the given activity right away and records the
        // choice, which isScreenshotEnabled then reports.
        WPAPIMyChartLibrary.setScreenshotEnabled(first, true);
        assertTrue(!isSecure(first));
        assertTrue(WPAPIMyChartLibrary.isScreenshotEnabled());

        // After a simulated restart the new activity opens without FLAG_SECURE, so the choice was
        // kept outside the manager that newProcess dropped.
        newProcess();
        WPAPIMyChartLibrary.initializeMyChartLibrary(app);
        Activity later = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(!isSecure(later));
        // Setting it back to false means the stored choice blocks screenshots again for later
        // tests.
        WPAPIMyChartLibrary.setScreenshotEnabled(later, false);
    }

    @Test
    public void theHostsLocalesAreUsedForTextAndFormats() throws Exception {
        WPAPIMyChartLibrary.initializeMyChartLibrary(app);
        WPAPIMyChartLibrary library = WPAPIMyChartLibrary.getMyChartLibrary();

        library.setLanguageLocaleOverride(app, Locale.FRANCE);
        library.setFormatterLocaleOverride(app, Locale.GERMANY);
        // The language override is written into the application's resource configuration, so
        // FRANCE becomes the first locale there.
        assertEquals(Locale.FRANCE, app.getResources().getConfiguration().getLocales().get(0));
        // getLocaleString gives the language tag with a hyphen between language and country.
        assertEquals("fr-FR", LocaleUtil.getLocaleString());
        // Formats follow their own override, apart from the language.
        assertEquals(Locale.GERMANY, LocaleUtil.getFormatterLocale());

        library.setLanguageLocaleOverride(app, null);
        library.setFormatterLocaleOverride(app, null);
        // Passing null removes the override, and the language falls back to the JVM's default
        // locale.
        assertEquals(Locale.getDefault(), LocaleUtil.getLanguageLocale());
    }
}
