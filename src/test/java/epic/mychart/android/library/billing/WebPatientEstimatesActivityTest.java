/*
 * Follows the same flow for estimates: a login with the PATIENT_ESTIMATES feature and the
 * PATIENTESTIMATES page served. After that, WPAPIBilling's estimates intent must target
 * WebPatientEstimatesActivity in "patientestimates" mode.
 */
package epic.mychart.android.library.billing;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.api.billing.WPAPIBilling;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 89: the host's estimates intent opens the portal's "patientestimates" page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPatientEstimatesActivityTest extends PortalTestBase {

    @Test
    public void opensTheEstimatesPage() throws Exception {
        // Unlike billing, this feature sits in the 2017 feature mask, so the XML element is
        // Available2017Features.
        opens(new String[]{"PATIENTESTIMATES"}, "<Available2017Features>" + AuthenticateResponse.MyChartFeature.PATIENT_ESTIMATES.getValue() + "</Available2017Features>",
                WPAPIBilling::makeBillingEstimatesIntent, WebPatientEstimatesActivity.class, "patientestimates");
    }
}
