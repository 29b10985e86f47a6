/*
 * Calls PortalTestBase.opens with the LETTERS feature and login XML that lists the MO_LETTERS user
 * feature. It expects the letters intent to open WebLettersActivity on the letters page.
 */
package epic.mychart.android.library.letters;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.api.letters.WPAPILetters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 85: the host's letters intent opens the portal's "letters" page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebLettersActivityTest extends PortalTestBase {

    @Test
    public void opensTheLettersPage() throws Exception {
        opens(new String[]{"LETTERS"}, "<Available2018Features>" + AuthenticateResponse.UserFeature.MO_LETTERS.getValue() + "</Available2018Features>",
                WPAPILetters::makeLettersIntent, WebLettersActivity.class, "letters");
    }
}
