/*
 * Opens TestResultDetailActivity for result R-1 against a canned labs/details reply and reads back
 * what it renders. The container's children are joined into one string, one line per child. The
 * checks then look for the status, the ordering provider, a component line made of name, value and
 * units, and the reference range, without depending on the order of the rows.
 */
package epic.mychart.android.library.testresults;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.PortalStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 70: a test result opens with its details read from labs/details: the components with
 * their values, units, ranges and flags.
 */
@RunWith(RobolectricTestRunner.class)
public class TestResultDetailActivityTest extends PortalTestBase {

    @Before
    public void setUp() throws Exception {
        server.login(new String[]{"LABRESULTS"}, "");
    }

    /**
     * Every child must be a TextView or the cast throws; each text is followed by a newline.
     */
    private static String text(ViewGroup container) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < container.getChildCount(); i++) {
            all.append(((TextView) container.getChildAt(i)).getText()).append('\n');
        }
        return all.toString();
    }

    @Test
    public void theResultShowsItsComponents() throws Exception {
        // One abnormal LDL component with its value, units and reference range.
        server.reply("/labs/details/", "<TestResultDetail><Name>Lipid panel</Name><Status>Final</Status><OrderedBy>Dr. Ames</OrderedBy>"
                + "<Components><Component><Name>LDL</Name><Value>162</Value><Units>mg/dL</Units><ReferenceRange>0 - 129</ReferenceRange>"
                + "<IsAbnormal>true</IsAbnormal></Component></Components></TestResultDetail>");
        Context context = RuntimeEnvironment.getApplication();

        TestResultDetailActivity activity = Robolectric.buildActivity(TestResultDetailActivity.class,
                TestResultDetailActivity.makeIntent(context, 0, "R-1")).setup().get();
        ViewGroup container = activity.findViewById(R.id.wp_test_result_container);
        // The details load after setup, so wait until the first row has been added.
        PortalStandIn.waitFor(() -> container.getChildCount() > 0);

        // The result id passed to makeIntent ends the request path.
        assertTrue(server.requests.toString(), server.requests.toString().contains("labs/details/R-1"));
        String shown = text(container);
        assertTrue(shown, shown.contains("Final") && shown.contains("Dr. Ames"));
        // Name, value and units must appear together as one line, e.g. LDL: 162 mg/dL.
        assertTrue(shown, shown.contains("LDL: 162 mg/dL"));
        assertTrue(shown, shown.contains("0 - 129"));
    }
}
