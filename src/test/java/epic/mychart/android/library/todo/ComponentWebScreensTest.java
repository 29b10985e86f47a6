/*
 * Builds component API intents for education material and for an assigned questionnaire. Each
 * intent goes to the base class's opens helper together with the page that servePages returned and
 * the expected page name. After opening, the test reads the body of the login-token request and
 * checks that the item's key travelled as a Name/Value parameter. The patient context is read from
 * the session that servePages set up, so servePages has to run first in setUp.
 */
package epic.mychart.android.library.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.utilities.MyChartRefComponentAPI;
import epic.mychart.android.library.utilities.SessionStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 77 and 80: the components open education material in the portal's "education" page and a
 * To Do questionnaire in its "Questionnaires" page, through the library's component API.
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentWebScreensTest extends PortalTestBase {

    private String page;
    private PatientContext patientContext;

    @Before
    public void setUp() {
        page = server.servePages(new String[]{"ASSIGNEDTASKS"}, "");
        patientContext = ContextProvider.get().getContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getCurrentAccount());
    }

    /**
     * Checks the intent's target class after opening and returns the recorded body of the
     * /GetMyChartLoginToken request, where the screen's parameters are sent.
     */
    private String open(Class<? extends Activity> screen, Intent intent, String mode) throws Exception {
        opens(screen, intent, page, mode);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return server.bodyOf("/GetMyChartLoginToken");
    }

    @Test
    public void educationMaterialOpensWithItsToken() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String body = open(EducationWebViewActivity.class, new MyChartRefComponentAPI()
                .getEducationActivityIntent(patientContext, context, "tok-5", "Healthy eating", null, null), "education");

        // The education token is sent under the parameter name token.
        assertTrue(body, body.contains("<Name>token</Name><Value>tok-5</Value>"));
    }

    @Test
    public void anAssignedQuestionnaireOpensById() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String body = open(PatientAssignedQuestionnaireWebViewActivity.class, new MyChartRefComponentAPI()
                .getPatientAssignedQuestionnaireActivityIntent(patientContext, context, "Q-3", "Sleep survey", null), "Questionnaires");

        // The questionnaire's id Q-3 is sent under the parameter name id.
        assertTrue(body, body.contains("<Name>id</Name><Value>Q-3</Value>"));
    }
}
