package epic.mychart.android.library.trackmyhealth;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.api.trackmyhealth.WPAPITrackMyHealth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 75: the host's Track My Health intent opens the portal's "pefltlst" page of patient-entered flowsheets.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackMyHealthActivityTest extends PortalTestBase {

    @Test
    public void opensTheFlowsheetListPage() throws Exception {
        opens(new String[]{"PTENTDFLSH"}, "<Available2014Features>" + AuthenticateResponse.AccessFeature.PatientEnteredFlowsheets.getValue() + "</Available2014Features>",
                WPAPITrackMyHealth::makeTrackMyHealthIntent, TrackMyHealthActivity.class, "pefltlst");
    }
}
