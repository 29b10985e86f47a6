/*
 * Shows the medications tied to one hospital encounter as a list. The encounter context arrives as
 * a parcelable argument and is read once in onCreate; from then on the view setup, the web request
 * and the label text all share it. onCreateView builds the list with an empty adapter and keeps it
 * hidden. onViewCreated shows a loading view and starts the request. On success, updateEmptyState
 * shows either an empty-state label or, through showMedications, the filled list. On failure, the
 * component host handles the error first, and a toast is the fallback.
 */
package com.brivitra.patientengagement.medications.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.medications.EncounterMedicationsServiceProvider;
import com.brivitra.patientengagement.medications.R;
import com.brivitra.patientengagement.medications.adapter.MedicationsAdapter;
import com.brivitra.patientengagement.medications.encounter.EncounterMedications;

import java.util.HashMap;
import java.util.Map;

public class EncounterSpecificMedicationsFragment extends Fragment {

    /**
     * Bundle key that newInstance writes and getEncounterContextFromArgs reads; the two must use
     * the same key or the context comes back null.
     */
    private static final String KEY_ENCOUNTER_CONTEXT = "com.brivitra.patientengagement.medications.fragments.EncounterSpecificMedicationsFragment.KEY_ENCOUNTER_CONTEXT";

    /**
     * The context goes through the arguments Bundle rather than a constructor, so a fragment the
     * framework recreates with its no-argument constructor still finds it.
     */
    public static EncounterSpecificMedicationsFragment newInstance(EncounterContext encounterContext){
        EncounterSpecificMedicationsFragment fragment = new EncounterSpecificMedicationsFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        fragment.setArguments(args);

        return fragment;
    }

    private TextView emptyListTextView;
    private EncounterContext encounterContext;
    private TextView bottomWarningTextView;
    private RecyclerView recyclerView;
    private View loadingView;
    private View warningView;
    private MedicationsAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read here, before onCreateView, because the theme, the adapter and the request all
        // depend on it; it stays null when no argument was given.
        encounterContext = getEncounterContextFromArgs();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_med_encounterspecific_list_fragment, container, false);

        // theme stays null when there is no organization, and setupRecyclerView then leaves the
        // list background unchanged.
        IPETheme theme = null;
        if(encounterContext != null && encounterContext.getOrganization() != null) {
            theme = encounterContext.getOrganization().getTheme();
            view.setBackgroundColor(theme.getBackgroundColor());
        }

        recyclerView = view.findViewById(R.id.wp_recyclerview);
        recyclerView.setVisibility(View.GONE);  // initially gone until we load details
        // The adapter starts with an empty EncounterMedications; the loaded result is pushed into
        // it later by showMedications.
        setupRecyclerView(theme);

        emptyListTextView = view.findViewById(R.id.wp_emptylist_textview);
        loadingView = view.findViewById(R.id.wp_loadingview);
        bottomWarningTextView = view.findViewById(R.id.wp_bottom_warning_textview);
        warningView = view.findViewById(R.id.wp_warningview);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Both listeners below hide this loading view again, whichever way the request ends.
        loadingView.setVisibility(View.VISIBLE);
        loadMedications(encounterContext, new OnWebServiceCompleteListener<EncounterMedications>() {
            @Override
            public void onWebServiceComplete(EncounterMedications result) {
                loadingView.setVisibility(View.GONE);
                updateEmptyState(result, encounterContext);
            }
        }, new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException exception) {
                loadingView.setVisibility(View.GONE);
                // Only the hosting context is checked here, not a parent fragment; a toast appears
                // when there is no such host or the host returns false from
                // handleWebServiceTaskFailed.
                IComponentHost componentHost = getContext() instanceof IComponentHost ? (IComponentHost) getContext() : null;
                if(componentHost == null || !componentHost.handleWebServiceTaskFailed(exception)){
                    showServerError();
                }
            }
        });
    }

    /**
     * A proxy viewer with a known patient gets the organization's proxy banner string, filled with
     * the patient's nickname; everyone else gets the organization's plain banner string. When the
     * custom string is null or whitespace, or there is no organization, the matching resource
     * string is used instead. Returns "" when there is no encounter context.
     */
    private String getBannerText(){
        if(encounterContext == null) {
            return "";
        }
        IPEOrganization organization = encounterContext.getOrganization();
        String bannerText = "";
        if(encounterContext.isPatientProxy() && encounterContext.getPatient() != null) {

            if(organization != null){
                // The nickname goes to the organization lookup in a parameter map under the
                // "PatientNickname" key.
                Map<String, String> params = new HashMap<>();
                params.put("PatientNickname", encounterContext.getPatient().getNickname());
                bannerText = organization.getCustomString(getContext(), IPEOrganization.OrganizationCustomString.MedicationsHospitalAdmissionBannerProxyText, params);
            }
            if(StringUtils.isNullOrWhiteSpace(bannerText)) {
                bannerText = getString(R.string.wp_medications_encounterspecific_administer_warning_label_proxy, encounterContext.getPatient().getNickname());
            }
        } else {

            if(organization != null) {
                bannerText = organization.getCustomString(getContext(), IPEOrganization.OrganizationCustomString.MedicationsHospitalAdmissionBannerText);
            }
            if(StringUtils.isNullOrWhiteSpace(bannerText)) {
                bannerText = getString(R.string.wp_medications_encounterspecific_administer_warning_label);
            }
        }

        return bannerText;
    }

    /**
     * Sends the encounter-specific request with the encounter's CSN and UCI as parameters. When
     * the context or its encounter is missing it returns without running either listener.
     */
    private void loadMedications(EncounterContext encounterContext,
                                  OnWebServiceCompleteListener<EncounterMedications> onWebServiceCompleteListener,
                                  OnWebServiceErrorListener onWebServiceErrorListener){

        if(encounterContext == null || encounterContext.getEncounter() == null){
            return;
        }

        EncounterMedicationsServiceProvider.getInstance().createEncounterSpecificMedicationsRequest(encounterContext)
                .addParameter("NowEncounterCSN", encounterContext.getEncounter().getIdentifier())
                .addParameter("NowEncounterUCI", encounterContext.getEncounter().getUniversalIdentifier())
                .setCompleteListener(onWebServiceCompleteListener)
                .setErrorListener(onWebServiceErrorListener)
                .run();
    }

    private void setupRecyclerView(IPETheme theme) {
        // Without a context or encounter context, adapter stays null and showMedications later does nothing.
        if(getContext() == null || encounterContext == null){
            return;
        }

        // Sets a vertical LinearLayoutManager and binds an adapter to the encounter context and to
        // the host found by getComponentHost.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new MedicationsAdapter(getContext(), encounterContext, new EncounterMedications(), getComponentHost(), this);
        recyclerView.setAdapter(adapter);

        if(theme != null){
            recyclerView.setBackgroundColor(theme.getBackgroundColor());
        }
    }

    /**
     * Pushes the loaded result into the adapter, then reveals the list with the warning banner
     * beneath it. Nothing happens when no adapter was created or the fragment has no context.
     */
    private void showMedications(@NonNull EncounterMedications result){

        if(adapter != null) {
            if(getContext() == null){
                return;
            }

            adapter.loadMedications(getContext(), result);
            adapter.notifyDataSetChanged();

            // The filter warning is only ever switched on here, never hidden again.
            if (result.getPossibleFilter()) {
                warningView.setVisibility(View.VISIBLE);
            }

            bottomWarningTextView.setText(getBannerText());
            bottomWarningTextView.setVisibility(View.VISIBLE);

            // Measures the banner at its parent's current width with an unconstrained height, so
            // its height is known before the next layout pass. For example, a measured height of
            // 48 pixels gives the list a bottom padding of 60.
            bottomWarningTextView.measure(View.MeasureSpec.makeMeasureSpec(((View)bottomWarningTextView.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            recyclerView.setPadding(0, 0, 0, bottomWarningTextView.getMeasuredHeight() + 12); // Bottom padding keeps the last item from being hidden behind the warning banner.
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null result, or one with no medications, shows the empty-state label; otherwise the label
     * is hidden and showMedications fills the list. Without a context or encounter context it
     * returns early, leaving both the label and the list hidden.
     */
    private void updateEmptyState(EncounterMedications result, EncounterContext encounterContext){

        if(encounterContext == null){
            return;
        }

        if(getContext() == null){
            return;
        }

        String noMedicationLabel;
        if (result == null || !result.hasAnyMedications()) {
            // Proxy viewers see the wording that includes the patient's nickname, but only when a
            // patient is set; otherwise the generic label is used.
            if(encounterContext.isPatientProxy() && encounterContext.getPatient() != null) {
                noMedicationLabel =  getString(R.string.wp_medications_encounterspecific_no_meds_label_proxy, encounterContext.getPatient().getNickname());
            } else {
                noMedicationLabel = getString(R.string.wp_medications_encounterspecific_no_meds_label);
            }
            emptyListTextView.setText(noMedicationLabel);
            emptyListTextView.setVisibility(View.VISIBLE);
        } else {
            emptyListTextView.setVisibility(View.GONE);
            showMedications(result);
        }

    }

    @Nullable
    private EncounterContext getEncounterContextFromArgs(){
        // Returns null when there are no arguments or the key is absent, rather than reading a
        // missing entry.
        if(getArguments() != null && getArguments().containsKey(KEY_ENCOUNTER_CONTEXT)){
            return getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }
        return null;
    }

    private void showServerError(){
        // getContext() is null once the fragment is detached, so the toast is skipped then.
        if(getContext() != null){
            Toast.makeText(getContext(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A parent fragment that implements IComponentHost takes precedence over the context; null is
     * returned when neither implements it.
     */
    private IComponentHost getComponentHost(){
        if(getParentFragment() instanceof IComponentHost){
            return (IComponentHost)getParentFragment();
        }else if(getContext() instanceof IComponentHost){
            return (IComponentHost)getContext();
        }else{
            return null;
        }
    }
}
