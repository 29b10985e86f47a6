/*
 * Checks that the symptom checker opens its portal page. It passes to the base class's opens
 * helper the SELFTRIAGE security point and an Available2018Features flag for the symptom checker.
 * It also passes an intent factory built from the springboard feature's activity class, the
 * expected SymptomCheckerWebViewActivity and the page name symptomchecker.
 */
package epic.mychart.android.library.symptomchecker;

import android.content.Intent;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.springboard.SpringboardFeature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 81: the symptom checker feature opens the portal's "symptomchecker" page.
 */
@RunWith(RobolectricTestRunner.class)
public class SymptomCheckerWebViewActivityTest extends PortalTestBase {

    @Test
    public void opensTheSymptomCheckerPage() throws Exception {
        opens(new String[]{"SELFTRIAGE"}, "<Available2018Features>" + AuthenticateResponse.UserFeature.MO_SYMPTOMCHECKER.getValue() + "</Available2018Features>",
                context -> new Intent(context, SpringboardFeature.SYMPTOMCHECKER.getActivityClass()), SymptomCheckerWebViewActivity.class, "symptomchecker");
    }
}
