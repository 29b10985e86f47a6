/*
 * Calls PortalTestBase.opens with the INSURANCEIDCARD feature and login XML that lists the
 * Insurance access feature. It expects the insurance intent to open InsuranceActivity on the
 * insurance page.
 */
package epic.mychart.android.library.insurance;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.api.insurance.WPAPIInsurance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 86: the host's insurance intent opens the portal's "insurance" page.
 */
@RunWith(RobolectricTestRunner.class)
public class InsuranceActivityTest extends PortalTestBase {

    @Test
    public void opensTheInsurancePage() throws Exception {
        opens(new String[]{"INSURANCEIDCARD"}, "<Available2014Features>" + AuthenticateResponse.AccessFeature.Insurance.getValue() + "</Available2014Features>",
                WPAPIInsurance::makeInsuranceIntent, InsuranceActivity.class, "insurance");
    }
}
