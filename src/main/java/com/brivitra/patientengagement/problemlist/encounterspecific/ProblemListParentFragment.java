/*
 * Hosts a context switcher supplied by another component and swaps the content area between the
 * encounter problem list and a health issues view. onCreate reads the encounter context.
 * onViewCreated gets the switcher through ComponentAPIProvider, places its fragment, and at once
 * applies the switcher's current context. Later switches arrive through onSwitchContext. If the
 * component or the switcher is unavailable, neither area gets a fragment.
 */
package com.brivitra.patientengagement.problemlist.encounterspecific;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IHealthSummaryBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.problemlist.R;

/**
 * Parent fragment that displays the correct child fragment corresponding to current encounter context.
 */
public class ProblemListParentFragment extends Fragment implements IMyChartNowComponentAPI.OnMyChartNowContextSwitchListener {
    private static final String KEY_ENCOUNTER_CONTEXT = "com.brivitra.patientengagement.problemlist.encounterspecific.ProblemListParentFragment.KEY_ENCOUNTER_CONTEXT";

    /**
     * Set in onViewCreated. showContextSwitcher must run only after it is non-null.
     */
    private IMyChartNowComponentAPI.IMyChartNowSwitcher contextSwitcher;
    private EncounterContext encounterContext;

    /**
     * Factory method to create instance of ProblemListParentFragment
     *
     * @param encounterContext the current encounter context
     * @return the newly created ProblemListParentFragment
     */
    public static ProblemListParentFragment newInstance(EncounterContext encounterContext) {
        ProblemListParentFragment fragment = new ProblemListParentFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        fragment.setArguments(args);
        return fragment;
    }

    private void showContextSwitcher() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Replace leaves at most one switcher fragment in its container.
        transaction.replace(R.id.wp_problemlist_parent_fragment_switcher_layout, contextSwitcher.getFragment());
        transaction.commit();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            encounterContext = getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wp_problemlist_parent_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // The activity title is set again on each resume.
            getActivity().setTitle(getString(R.string.wp_problem_list_activity_title));
        }
    }

    @Override
    public void onSwitchContext(IMyChartNowComponentAPI.MyChartNowSwitcherContext myChartNowSwitcherContext) {
        Fragment fragment = null;
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Only the Encounter value selects the encounter list. Every other value falls through to
        // health issues.
        if (myChartNowSwitcherContext == IMyChartNowComponentAPI.MyChartNowSwitcherContext.Encounter) {
            fragment = EncounterSpecificProblemListFragment.newInstance(encounterContext);
        } else {
            IHealthSummaryBridgingComponentAPI healthSummaryBridgingComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.HealthSummaryBridging, IHealthSummaryBridgingComponentAPI.class);
            // Returning here drops the transaction that was begun, so the content area is left
            // unchanged.
            if (healthSummaryBridgingComponentAPI == null) return;
            fragment = healthSummaryBridgingComponentAPI.getHealthIssuesFragment(getContext());
        }

        // Replace keeps exactly one content fragment in the layout.
        transaction.replace(R.id.wp_problemlist_parent_fragment_content_layout, fragment);

        transaction.commit();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        IMyChartNowComponentAPI myChartNowComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        if (myChartNowComponentAPI == null) return;
        // The switcher is built from the encounter context and this fixed string, and a null
        // result leaves the screen empty.
        contextSwitcher = myChartNowComponentAPI.getMyChartNowSwitcherFragment(encounterContext, "WB_PROBLEMS");
        if (contextSwitcher == null) return;
        showContextSwitcher();
        // The switcher's starting context is applied here directly so that content appears before
        // any switch event.
        onSwitchContext(contextSwitcher.getCurrentContext());

    }
}
