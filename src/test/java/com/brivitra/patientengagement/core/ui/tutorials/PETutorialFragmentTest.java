/*
 * Drives a tutorial end to end. A test Host is installed on the static PETutorialController, a
 * fragment with a wp_loading_message view is added, and a tutorial model parsed from JSON is
 * registered against that fragment. Registration alone opens the PETutorialFragment dialog, which
 * is found by the tutorial id used as its tag, because the host asks for tutorials to show
 * automatically. Clicks on the next button walk the steps, and the last click reports completion
 * to the host and removes the fragment. reset() installs a null host afterwards so the static
 * controller does not carry this host into other tests.
 */
package com.brivitra.patientengagement.core.ui.tutorials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.utilities.GsonUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A registered tutorial opens by itself over its screen, shows its valid steps and, once the user
 * reaches the end, is recorded as completed by the host.
 */
@RunWith(RobolectricTestRunner.class)
public class PETutorialFragmentTest {

    /**
     * Stands in for the screen the tutorial points at; its only view carries the
     * wp_loading_message id, which the first step's ViewId names.
     */
    public static class ListFragment extends Fragment {
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            FrameLayout root = new FrameLayout(inflater.getContext());
            TextView filter = new TextView(inflater.getContext());
            filter.setId(R.id.wp_loading_message);
            filter.setText("Filter");
            root.addView(filter, new FrameLayout.LayoutParams(200, 80));
            return root;
        }
    }

    /**
     * Records completions in a list and reports a tutorial as completed once its id is in that
     * list, so the test can see how many didCompleteTutorial calls arrived and with which id.
     */
    private static class Host implements IPETutorialHost {
        final List<String> completed = new ArrayList<>();

        @Nullable @Override public HashMap<String, CharSequence> getGlobalReplacementMap() { return null; }
        @Override public boolean isTutorialCompleted(@Nullable String tutorialId) { return completed.contains(tutorialId); }
        /**
         * Returning true lets registerTutorial open the tutorial without any further call from the
         * test.
         */
        @Override public boolean getShowTutorialsAutomatically() { return true; }
        @Override public void didCompleteTutorial(@Nullable String completedTutorialId) { completed.add(completedTutorialId); }
        @Override public void tutorialIsAvailable(boolean isAvailable) { }
    }

    @After
    public void reset() {
        PETutorialController.init(null);
    }

    @Test
    public void registeredTutorialShowsItsValidStepsAndIsCompletedAtTheEnd() {
        Host host = new Host();
        PETutorialController.init(host);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ListFragment source = new ListFragment();
        // commitNow attaches the fragment and builds its view at once, so the view named by the
        // first step exists before the tutorial is registered.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, source).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // Three steps: one naming a view that is on screen, one naming wp_pdf_view, which
        // ListFragment lacks, and one with no ViewId. Text holds a string-resource name, and the
        // dialog shows that resource's text.
        PETutorialUIModel model = GsonUtil.getGson().fromJson("{\"Id\":\"care_team_tutorial\",\"Steps\":["
                + "{\"ViewId\":\"wp_loading_message\",\"Text\":\"core_tutorial_next\"},"
                + "{\"ViewId\":\"wp_pdf_view\",\"Text\":\"core_tutorial_done\"},"
                + "{\"Text\":\"core_tutorial_close\"}]}", PETutorialUIModel.class);

        PETutorialController.registerTutorial(model, source);
        // Idling runs the transaction that shows the tutorial dialog.
        shadowOf(Looper.getMainLooper()).idle();

        PETutorialFragment tutorial = (PETutorialFragment) activity.getSupportFragmentManager().findFragmentByTag("care_team_tutorial");
        assertNotNull(tutorial);
        Dialog dialog = tutorial.getDialog();
        TextView text = dialog.findViewById(R.id.core_tutorial_text);
        assertEquals(activity.getString(R.string.core_tutorial_next), text.getText().toString());

        // The step whose view is not on screen is skipped; the one without a view is shown last.
        dialog.findViewById(R.id.core_tutorial_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.core_tutorial_close), text.getText().toString());
        // On the last step the next button shows the core_tutorial_done text, and nothing has been
        // reported complete yet.
        assertEquals(activity.getString(R.string.core_tutorial_done), ((TextView) dialog.findViewById(R.id.core_tutorial_next)).getText().toString());
        assertEquals(0, host.completed.size());

        // Pressing the button on the last step completes the tutorial: the host gets its id
        // exactly once, and the fragment is gone from the manager.
        dialog.findViewById(R.id.core_tutorial_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, host.completed.size());
        assertEquals("care_team_tutorial", host.completed.get(0));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("care_team_tutorial"));
    }
}
