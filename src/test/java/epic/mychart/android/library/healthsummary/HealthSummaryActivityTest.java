package epic.mychart.android.library.healthsummary;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.api.healthsummary.WPAPIHealthSummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 74: the host's health summary intent opens the portal's "snapshot" page.
 */
@RunWith(RobolectricTestRunner.class)
public class HealthSummaryActivityTest extends PortalTestBase {

    @Test
    public void opensTheHealthSummaryPage() throws Exception {
        opens(new String[]{"ALLERGIES"}, "", WPAPIHealthSummary::makeHealthSummaryIntent, HealthSummaryActivity.class, "snapshot");
    }
}
