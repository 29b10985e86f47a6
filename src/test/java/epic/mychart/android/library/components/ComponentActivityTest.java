/*
 * Exercises ComponentActivity, which takes a fragment through createIntent and shows it in
 * wp_component_frame under the tag "fragmentTag". LabelFragment is a minimal hosted fragment whose
 * text comes from its arguments, so tests can tell which fragment was rebuilt from the intent and
 * can trigger the base fragment's alert. The tests cover hosting, recreation, a care-team
 * fragment's coach marks across pause and resume, an intent without a fragment, and an alert
 * raised from the hosted fragment.
 */
package epic.mychart.android.library.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.brivitra.patientengagement.careteam.CareTeamComponentAPI;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialController;
import com.brivitra.patientengagement.mychartnow.TestSession;

import epic.mychart.android.library.R;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.utilities.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The component host screen: it rebuilds the fragment named in its intent into its frame, and the
 * hosted MyChart fragments reach the screen's dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentActivityTest
{
    /**
     * A hosted fragment that shows its "label" argument and can ask its host for an alert.
     */
    public static class LabelFragment extends MyChartFragment
    {
        /**
         * Builds its view in code from the "label" argument. requireArguments throws when no
         * arguments were set, so instances should come from labelFragment.
         */
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            TextView view = new TextView(inflater.getContext());
            view.setText(requireArguments().getString("label"));
            return view;
        }

        /**
         * Exposes displayOkAlertForFragment to the tests in this package, passing false through
         * unchanged.
         */
        void alert(String title, String message)
        {
            displayOkAlertForFragment(title, message, false);
        }
    }

    /** The host app initializes the library's preferences before any screen opens. */
    @Before
    public void setUp()
    {
        PreferenceStore.initialize(RuntimeEnvironment.getApplication());
    }

    /**
     * Arguments are set before the fragment goes into the intent, so the rebuilt fragment can read
     * its label back in onCreateView.
     */
    private static LabelFragment labelFragment(String label)
    {
        LabelFragment fragment = new LabelFragment();
        Bundle args = new Bundle();
        args.putString("label", label);
        fragment.setArguments(args);
        return fragment;
    }

    @Test
    public void hostsTheFragmentFromTheIntent()
    {
        Intent intent = ComponentActivity.createIntent(RuntimeEnvironment.getApplication(), labelFragment("Care Team"));
        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class, intent).setup().get();
        // Idling the main looper runs pending fragment transactions, so the fragment is attached
        // before the lookup.
        shadowOf(Looper.getMainLooper()).idle();

        Fragment hosted = activity.getSupportFragmentManager().findFragmentByTag("fragmentTag");
        assertNotNull(hosted);
        assertTrue(hosted instanceof LabelFragment);
        // The hosted view's parent must be the component frame, which shows the fragment went into
        // that container and not elsewhere in the layout.
        assertEquals(R.id.wp_component_frame, ((View) hosted.requireView().getParent()).getId());
        assertEquals("Care Team", ((TextView) hosted.requireView()).getText().toString());
    }

    @Test
    public void recreationKeepsASingleFragment()
    {
        Intent intent = ComponentActivity.createIntent(RuntimeEnvironment.getApplication(), labelFragment("Education"));
        ActivityController<ComponentActivity> controller = Robolectric.buildActivity(ComponentActivity.class, intent).setup();
        // recreate tears the activity down and builds a new one from saved state. A frame with
        // exactly one child shows that the restored fragment is not added a second time from the
        // intent.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        ComponentActivity activity = controller.get();
        ViewGroup frame = activity.findViewById(R.id.wp_component_frame);
        assertEquals(1, frame.getChildCount());
    }

    @Test
    public void aHostedCareTeamShowsItsCoachMarksUntilCompleted() throws Exception
    {
        try (TestSession session = new TestSession())
        {
            // The session answers the care team's provider request with one provider, and
            // awaitRequests(1) holds the test until that request has been made.
            session.respond("/ClinicalInfo/GetEncounterSpecificProviders", "{\"Providers\":[{\"ObjectID\":\"P1\",\"Name\":\"Dr. Dana Lee\",\"Roles\":[\"Attending\"]}]}");
            Intent intent = ComponentActivity.createIntent(RuntimeEnvironment.getApplication(),
                    new CareTeamComponentAPI().getTreatmentTeamListFragment(session.encounterContext()));
            ActivityController<ComponentActivity> controller = Robolectric.buildActivity(ComponentActivity.class, intent).setup();
            ComponentActivity activity = controller.get();
            session.awaitRequests(1);

            // The care team registers its coach marks each time it is resumed; once its views are
            // laid out they open by itself, and the user steps through them to the end.
            controller.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
            // The coach marks are a DialogFragment tagged "CareTeam". Its dialog is read once and
            // then clicked through.
            Dialog coachMarks = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CareTeam")).getDialog();
            // Clicks Next at most five times and stops early once the "CareTeam" fragment is gone.
            // A shorter tour ends the loop, and a longer one fails the null check after it.
            for (int step = 0; step < 5 && activity.getSupportFragmentManager().findFragmentByTag("CareTeam") != null; step++)
            {
                coachMarks.findViewById(com.brivitra.patientengagement.core.R.id.core_tutorial_next).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("CareTeam"));

            // Completed, they no longer open by themselves, but the help item still shows them.
            controller.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("CareTeam"));
            shadowOf(activity).clickMenuItem(R.id.wp_webview_help);
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("CareTeam"));
        }
        finally
        {
            // Resets PETutorialController with null even when an assertion fails, so tutorial
            // state from this test does not carry into later ones.
            PETutorialController.init(null);
        }
    }

    @Test
    public void intentWithoutAFragmentClosesTheScreen()
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComponentActivity.class);
        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class, intent).setup().get();
        // With no fragment in the intent, the activity finishes during setup instead of showing an
        // empty frame.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hostedFragmentAlertShowsOnTheScreen()
    {
        Intent intent = ComponentActivity.createIntent(RuntimeEnvironment.getApplication(), labelFragment("Messages"));
        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        LabelFragment hosted = (LabelFragment) activity.getSupportFragmentManager().findFragmentByTag("fragmentTag");
        // The alert is raised from the hosted fragment but must appear as a dialog of the
        // activity. The looper is idled so the dialog is shown before it is read.
        hosted.alert("Unavailable", "This message can't be shown.");
        shadowOf(Looper.getMainLooper()).idle();

        // getLatestDialog returns the last dialog shown. It is cast to the androidx AlertDialog so
        // the message view can be found by android.R.id.message.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("This message can't be shown.", message.getText().toString());
    }
}
