/*
 * Checks that the activity behind the QUESTIONNAIRES springboard feature shows the page named
 * Questionnaires when HISTORYQUESTIONNAIRE is enabled and no extra login fragment is given.
 */
package epic.mychart.android.library.questionnaires;

import android.content.Intent;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.springboard.SpringboardFeature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 80: the questionnaires feature opens the portal's "Questionnaires" page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebQuestionnairesActivityTest extends PortalTestBase {

    @Test
    public void opensTheQuestionnairesPage() throws Exception {
        // The intent is built straight from SpringboardFeature.QUESTIONNAIRES, so the test follows
        // whichever activity class that feature maps to.
        opens(new String[]{"HISTORYQUESTIONNAIRE"}, "", context -> new Intent(context, SpringboardFeature.QUESTIONNAIRES.getActivityClass()),
                WebQuestionnairesActivity.class, "Questionnaires");
    }
}
