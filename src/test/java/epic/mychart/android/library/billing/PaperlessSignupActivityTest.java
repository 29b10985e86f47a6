/*
 * Checks that the paperless-signup and financial-assistance alerts target their own web screens,
 * and that each screen, once started, opens the expected portal mode. setUp has the shared test
 * server serve the ACCOUNTINQUIRY page and keeps the returned page. assertOpens hands that page to
 * the base class's opens check, together with the screen, intent and mode.
 */
package epic.mychart.android.library.billing;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.alerts.models.DummyAlert;
import epic.mychart.android.library.alerts.models.FinancialAssistanceAlert;
import epic.mychart.android.library.alerts.models.PaperlessSignupAlert;
import epic.mychart.android.library.utilities.XmlUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 91: the paperless and financial assistance alerts open the portal's "paperlessbilling" and
 * "financialassistance" workflows for the alert's patient.
 */
@RunWith(RobolectricTestRunner.class)
public class PaperlessSignupActivityTest extends PortalTestBase {

    private String page;

    @Before
    public void setUp() {
        page = server.servePages(new String[]{"ACCOUNTINQUIRY"}, "");
    }

    /**
     * Compares the intent's target class first, so a wrong target fails with a plain class-name
     * mismatch before the screen is launched through opens.
     */
    private void assertOpens(Class<? extends Activity> screen, Intent intent, String mode) throws Exception {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        opens(screen, intent, page, mode);
    }

    @Test
    public void billingAlertsOpenTheirWorkflows() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Both alerts are built from the same parsed alert, with a count of 1 and patient index 0,
        // so only the alert type differs between the two checks.
        DummyAlert dummy = XmlUtils.parse("<Alert><Count>1</Count><PatientIndex>0</PatientIndex></Alert>", null, DummyAlert.class);

        assertOpens(PaperlessSignupActivity.class, new PaperlessSignupAlert(dummy).getIntent(context), "paperlessbilling");
        assertOpens(WebFinancialAssistanceActivity.class, new FinancialAssistanceAlert(dummy).getIntent(context), "financialassistance");
    }
}
