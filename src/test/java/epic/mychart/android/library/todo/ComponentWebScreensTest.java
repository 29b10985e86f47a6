package epic.mychart.android.library.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.appointments.PortalStandIn;
import epic.mychart.android.library.utilities.MyChartRefComponentAPI;
import epic.mychart.android.library.utilities.SessionStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 77 and 80: the components open education material in the portal's "education" page and a
 * To Do questionnaire in its "Questionnaires" page, through the library's component API.
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentWebScreensTest {

    private PortalStandIn server;
    private String page;
    private PatientContext patientContext;

    @Before
    public void setUp() throws Exception {
        server = new PortalStandIn();
        page = server.servePages(new String[]{"ASSIGNEDTASKS"}, "");
        patientContext = ContextProvider.get().getContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getCurrentAccount());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String open(Class<? extends Activity> screen, Intent intent) throws Exception {
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        assertEquals(page, PortalStandIn.waitForPage(activity));
        return server.bodyOf("/GetMyChartLoginToken");
    }

    @Test
    public void educationMaterialOpensWithItsToken() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String body = open(EducationWebViewActivity.class, new MyChartRefComponentAPI()
                .getEducationActivityIntent(patientContext, context, "tok-5", "Healthy eating", null, null));

        assertTrue(body, body.contains("<Mode>education</Mode>"));
        assertTrue(body, body.contains("<Name>token</Name><Value>tok-5</Value>"));
    }

    @Test
    public void anAssignedQuestionnaireOpensById() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String body = open(PatientAssignedQuestionnaireWebViewActivity.class, new MyChartRefComponentAPI()
                .getPatientAssignedQuestionnaireActivityIntent(patientContext, context, "Q-3", "Sleep survey", null));

        assertTrue(body, body.contains("<Mode>Questionnaires</Mode>"));
        assertTrue(body, body.contains("<Name>id</Name><Value>Q-3</Value>"));
    }
}
