/*
 * Hosts the To-Do screen by packing the patient context, a changes-view flag and a deep-linked
 * task ID and instant into its arguments, then reading them back once its activity is created.
 * Both createFragment overloads go through buildFragment, and onActivityCreated reads the same
 * keys. It finds the inner host fragment by tag in the fragment manager, or builds a new one, and
 * adds it into the component frame. Last, it applies the organization's theme.
 */
package com.brivitra.patientengagement.todo.component;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.companion.CompanionTheme;

/**
 * This fragment provides access to the To Do functionality.
 */

public class ToDoComponentHostFragment extends Fragment {

    /**
     * Passes false for the changes view, so the deep-link IDs reach the inner fragment's normal
     * To-Do tab.
     */
    public static Fragment createFragment(PatientContext patientContext, String deepLinkTaskId, String deepLinkTaskInstant) {
        return buildFragment(patientContext, false, deepLinkTaskId, deepLinkTaskInstant);
    }

    public static Fragment createFragment(PatientContext patientContext, boolean showToDoChanges) {
        // Empty strings fill the deep-link arguments; when showToDoChanges is true,
        // onActivityCreated does not pass them on.
        return buildFragment(patientContext, showToDoChanges, "", "");
    }

    /**
     * A Bundle is used so the values survive when the system recreates the fragment. Any key
     * changed here must also change where it is read.
     */
    private static Fragment buildFragment(PatientContext patientContext, boolean showToDoChanges, String deepLinkTaskId, String deepLinkTaskInstant) {
        ToDoComponentHostFragment fragment = new ToDoComponentHostFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        args.putBoolean("ToDo.tasks.ToDoComponentHostFragment.showToDoChange", showToDoChanges);
        args.putString("ToDo.tasks.ToDoComponentHostFragment.deepLinkTaskID", deepLinkTaskId);
        args.putString("ToDo.tasks.ToDoComponentHostFragment.deepLinkTaskInstant", deepLinkTaskInstant);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    private PatientContext getPatientContext() {
        // Returns null when there are no arguments or the patient key is absent, so callers must
        // null-check.
        return getArguments() != null && getArguments().containsKey("ToDo_PatientContext") ?
                (PatientContext) getArguments().getParcelable("ToDo_PatientContext") : null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These defaults give the normal tab with no deep link when an argument is absent.
        boolean showToDoChanges = false;
        String deepLinkTaskId = "";
        String deepLinkTaskInstant = "";
        if (getArguments() != null) {
            if (getArguments().containsKey("ToDo.tasks.ToDoComponentHostFragment.showToDoChange")) {
                showToDoChanges = getArguments().getBoolean("ToDo.tasks.ToDoComponentHostFragment.showToDoChange");
            }

            if (getArguments().containsKey("ToDo.tasks.ToDoComponentHostFragment.deepLinkTaskID")) {
                deepLinkTaskId = getArguments().getString("ToDo.tasks.ToDoComponentHostFragment.deepLinkTaskID");
            }

            if (getArguments().containsKey("ToDo.tasks.ToDoComponentHostFragment.deepLinkTaskInstant")) {
                deepLinkTaskInstant = getArguments().getString("ToDo.tasks.ToDoComponentHostFragment.deepLinkTaskInstant");
            }
        }

        if(getFragmentManager() != null) {
            // Reusing a fragment already registered under the tag keeps a recreated activity from
            // stacking a second copy; the cast names the adapter-package class of the same simple
            // name.
            Fragment hostFragment = (com.brivitra.patientengagement.todo.adapter.ToDoComponentHostFragment) getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
            if (hostFragment == null) {
                if (showToDoChanges) {
                    hostFragment = com.brivitra.patientengagement.todo.adapter.ToDoComponentHostFragment.newInstance(getPatientContext(), com.brivitra.patientengagement.todo.adapter.ToDoComponentHostFragment.ToDoTab.TODO_CHANGES_ACTIVITY);
                } else {
                    hostFragment = com.brivitra.patientengagement.todo.adapter.ToDoComponentHostFragment.newInstance(getPatientContext(), com.brivitra.patientengagement.todo.adapter.ToDoComponentHostFragment.ToDoTab.TODO_ACTIVITY, deepLinkTaskId, deepLinkTaskInstant);
                }
            }

            // A fragment found by tag is normally already added, so this adds only a newly built
            // one, under the same tag used for the lookup.
            if (!hostFragment.isAdded()) {
                getFragmentManager().beginTransaction().add(R.id.wp_component_frame, hostFragment, "ToDo.tasks.ToDoHostFragment").commit();
            }
        }

        // The theme is applied only when both the patient context and its organization are
        // present.
        if (getPatientContext() != null && getPatientContext().getOrganization() != null) {
            CompanionTheme.setTheme(getPatientContext().getOrganization().getTheme(), getContext());
        }
    }
}
