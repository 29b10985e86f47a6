package epic.mychart.android.library.api.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.appointments.PortalStandIn;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.general.AuthenticateResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 72: for a patient with assigned tasks on a server with To Do, the host's To Do intent opens
 * the To Do component's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WPAPIToDoTest {

    private PortalStandIn server;

    @Before
    public void setUp() throws Exception {
        server = new PortalStandIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void toDoOpensTheComponentScreen() {
        server.login(new String[]{"ASSIGNEDTASKS", "HEALTHREMINDERS"},
                "<Available2017Features>" + AuthenticateResponse.MyChartFeature.TODO.getValue() + "</Available2017Features>");

        assertEquals(WPAccessResult.ACCESS_ALLOWED, WPAPIToDo.accessResultForToDo());
        Intent intent = WPAPIToDo.makeToDoIntent(RuntimeEnvironment.getApplication());
        assertNotNull(intent);
        // Only the target class of the intent is checked; the intent is never started.
        assertEquals(ComponentActivity.class.getName(), intent.getComponent().getClassName());
    }
}
