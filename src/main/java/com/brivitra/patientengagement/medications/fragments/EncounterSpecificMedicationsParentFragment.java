/*
 * Hosts a switcher and a content area for medications, filling the content area with either the
 * encounter-specific list or the general medications screen. On view creation it gets the
 * MyChartNow API from the component provider, asks it for a switcher for "WB_MEDICATIONS" and
 * places the switcher's fragment in the switcher container. It then calls onSwitchContext with the
 * switcher's current context to fill the content area. If the API or the switcher is unavailable,
 * both containers stay empty. onResume sets the activity title.
 */
package com.brivitra.patientengagement.medications.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMedicationsBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.medications.R;

public class EncounterSpecificMedicationsParentFragment extends Fragment implements IMyChartNowComponentAPI.OnMyChartNowContextSwitchListener {

    private static final String KEY_ENCOUNTER_CONTEXT = "com.brivitra.patientengagement.medications.EncounterSpecificMedicationsParentFragment.KEY_ENCOUNTER_CONTEXT";

    public static EncounterSpecificMedicationsParentFragment newInstance(EncounterContext encounterContext){
        EncounterSpecificMedicationsParentFragment fragment = new EncounterSpecificMedicationsParentFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        fragment.setArguments(args);
        return fragment;
    }
    private EncounterContext encounterContext;

    /**
     * Assigned in onViewCreated; showSwitcher reads its fragment, so it must not run earlier.
     */
    private IMyChartNowComponentAPI.IMyChartNowSwitcher switcher;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            // Left null when there are no arguments; the value is handed on unchanged to the
            // switcher and to the encounter-specific child.
            encounterContext = getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wp_med_encounterspecific_parent_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        IMyChartNowComponentAPI componentApi = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        if(componentApi == null){
            return;
        }

        switcher = componentApi.getMyChartNowSwitcherFragment(encounterContext, "WB_MEDICATIONS");
        if(switcher == null){
            return;
        }

        showSwitcher();
        onSwitchContext(switcher.getCurrentContext());
    }

    private void showSwitcher() {
        // The child fragment manager keeps the switcher and the content nested inside this
        // fragment.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.wp_switcher_layout, switcher.getFragment());
        ft.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getActivity() != null){
            // Set on every resume, so the title is reapplied whenever this screen comes back to
            // the foreground.
            getActivity().setTitle(getTitleText());
        }
    }

    @NonNull
    private String getTitleText() {
        String title = "";
        if (encounterContext != null && encounterContext.getOrganization() != null && getContext() != null) {
            title = encounterContext.getOrganization().getCustomString(getContext(), IPEOrganization.OrganizationCustomString.Medications);
        }
        // Falls back to the resource title when there is no organization or context, or the custom
        // string is blank.
        return StringUtils.isNullOrWhiteSpace(title) ? getString(R.string.wp_medications_activity_title) : title;
    }

    @Override
    public void onSwitchContext(IMyChartNowComponentAPI.MyChartNowSwitcherContext myChartNowSwitcherContext) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        if (myChartNowSwitcherContext == IMyChartNowComponentAPI.MyChartNowSwitcherContext.Encounter) {
            ft.replace(R.id.wp_content_layout, EncounterSpecificMedicationsFragment.newInstance(encounterContext));
        } else {
            IMedicationsBridgingComponentAPI medicationApi = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MedicationsBridging, IMedicationsBridgingComponentAPI.class);
            if (medicationApi != null) {
                ft.replace(R.id.wp_content_layout, medicationApi.getMedicationsFragment(getContext()));
            } else {
                // Without the bridging API the transaction is dropped uncommitted, so the content
                // area keeps what it had.
                return;
            }
        }
        ft.commit();
    }
}
