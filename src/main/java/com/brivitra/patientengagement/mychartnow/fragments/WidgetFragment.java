/*
 * Shows a header with a feature's display name above a holder, and places that feature's launch
 * fragment into the holder. It also acts as the component host for that child, passing title,
 * failure and navigation calls to the nearest host above it. That host is the parent fragment if
 * it implements IComponentHost, otherwise the context. The patient context, encounter context and
 * NowFeature arrive as arguments; onCreateView sets up the header, and onResume adds the child
 * once, guarded by launched.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.models.NowFeature;

/**
 * A {@link Fragment} that hosts a sub-fragment (specified in the NowFeature) for the MyChartNow widget layout.
 */
public class WidgetFragment extends Fragment implements IComponentHost {

    /**
     * Argument bundle keys written by newInstance and read by the private getters.
     */
    private static final String KEY_PATIENT_CONTEXT = ".mychartnow.MyChartNowWidgetFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_ENCOUNTER_CONTEXT = ".mychartnow.MyChartNowWidgetFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_FEATURE = ".mychartnow.MyChartNowWidgetFragment.KEY_FEATURE";

    /**
     * Stays false until a child fragment is committed. If the feature yields no launch fragment,
     * each later resume tries again.
     */
    private boolean launched;

    public WidgetFragment() {
        super();
    }

    /**
     * Creates a new instance of the {@link WidgetFragment}
     *
     * @param patientContext The current patient context
     * @param encounterContext The current encounter context
     * @param feature The feature to be displayed
     * @return A new {@link WidgetFragment} instance.
     */
    public static Fragment newInstance(@Nullable PatientContext patientContext, @Nullable EncounterContext encounterContext, @Nullable NowFeature feature) {
        Fragment fragment = new WidgetFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        args.putParcelable(KEY_FEATURE, feature);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    private PatientContext getPatientContext() {
        if (getArguments() == null || !getArguments().containsKey(KEY_PATIENT_CONTEXT)) return null;
        return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
    }

    @Nullable
    private EncounterContext getEncounterContext() {
        if(getArguments() == null || !getArguments().containsKey(KEY_ENCOUNTER_CONTEXT)) return null;
        return getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
    }

    @Nullable
    private NowFeature getFeature() {
        if(getArguments() == null || !getArguments().containsKey(KEY_FEATURE)) return null;
        return getArguments().getParcelable(KEY_FEATURE);
    }

    @Nullable
    private IComponentHost getComponentHost() {
        // The parent fragment takes priority over the context. Returns null when neither
        // implements IComponentHost.
        if (getParentFragment() instanceof IComponentHost)
            return (IComponentHost) getParentFragment();
        else if (getContext() instanceof IComponentHost)
            return (IComponentHost) getContext();
        return null;
    }

    @Override
    public void setComponentTitle(String title) {
        //No-op.
    }

    @Override
    public boolean handleWebServiceTaskFailed(@Nullable WebServiceFailedException exception) {
        // Returns false when there is no host, so the failure counts as unhandled. Otherwise it
        // returns the host's own answer.
        return getComponentHost() != null && getComponentHost().handleWebServiceTaskFailed(exception);
    }

    @Override
    public boolean handleWebServiceTaskFailedAndClose(@Nullable WebServiceFailedException exception) {
        return getComponentHost() != null && getComponentHost().handleWebServiceTaskFailedAndClose(exception);
    }

    @Override
    public void launchComponentFragment(Fragment fragment, NavigationType navigationType) {
        // Without a host the navigation request is dropped without notice.
        if (getComponentHost() != null) {
            getComponentHost().launchComponentFragment(fragment, navigationType);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.wp_mychart_now_widget_fragment, container, false);

        NowFeature feature = getFeature();
        // The title is null when there is no feature, and the header is then hidden.
        String title = feature == null ? null : feature.getDisplayName(fragmentView.getContext());

        // Update the title here
        TextView headerTextView = (TextView) fragmentView.findViewById(R.id.wp_mychart_now_widget_header);
        // A null or whitespace-only title hides the header. The secondary header colour is applied
        // only when the patient context, its organization and its theme are all present; otherwise
        // the layout's text colour stays.
        if (!StringUtils.isNullOrWhiteSpace(title)) {
            if (getPatientContext() != null && getPatientContext().getOrganization() != null && getPatientContext().getOrganization().getTheme() != null) {
                headerTextView.setTextColor(getPatientContext().getOrganization().getTheme().getSecondaryHeaderTextColor());
            }
            headerTextView.setText(title);
            headerTextView.setVisibility(View.VISIBLE);
        } else {
            headerTextView.setVisibility(View.GONE);
        }
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Guards against replacing the child, and so resetting its state, each time the fragment
        // resumes.
        if (!launched) {
            // Grab the subcomponent
            NowFeature feature = getFeature();
            // The feature's activity supplies the child fragment from both contexts, either of
            // which may be null.
            Fragment fragment = feature == null ? null : feature.getActivity().getLaunchFragment(getPatientContext(), getEncounterContext());
            if (fragment != null) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                // replace swaps out anything already in the holder, so at most one feature
                // fragment is ever shown there.
                transaction.replace(R.id.wp_mychart_now_widget_holder, fragment);
                transaction.commit();

                // Set only after a commit, so a feature that returns no fragment leaves launched
                // false.
                launched = true;
            }
        }
    }
}
