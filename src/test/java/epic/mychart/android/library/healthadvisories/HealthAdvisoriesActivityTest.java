/*
 * Calls PortalTestBase.opens with the HEALTHREMINDERS feature and no extra login XML, building the
 * intent with WPAPIHealthReminders and expecting HealthAdvisoriesActivity to load the healthmaint
 * page.
 */
package epic.mychart.android.library.healthadvisories;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.api.healthreminders.WPAPIHealthReminders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 73: without To Do, the host's health reminders intent opens the portal's "healthmaint" page.
 */
@RunWith(RobolectricTestRunner.class)
public class HealthAdvisoriesActivityTest extends PortalTestBase {

    @Test
    public void opensTheHealthRemindersPage() throws Exception {
        opens(new String[]{"HEALTHREMINDERS"}, "", WPAPIHealthReminders::makeHealthRemindersIntent, HealthAdvisoriesActivity.class, "healthmaint");
    }
}
