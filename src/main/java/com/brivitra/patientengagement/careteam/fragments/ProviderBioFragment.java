/*
 * Shows one provider's bio in a RecyclerView. The bio either arrives whole as a CareTeamMemberBio
 * or is fetched by provider ID. In onViewCreated, a bio that is already present is shown at once;
 * otherwise it is requested through ProviderWebServices, using one of two endpoints depending on
 * whether the organization supports TREATMENT_TEAM_2019. Both the response and errors funnel into
 * showProvider or showError. The loaded bio is saved in instance state, so a recreated fragment
 * shows it again without a request. A component host is required and is captured in onCreate.
 */
package com.brivitra.patientengagement.careteam.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.careteam.ProviderWebService;
import com.brivitra.patientengagement.careteam.ProviderWebServices;
import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.provider.CareTeamMemberBio;
import com.brivitra.patientengagement.careteam.providerbio.ProviderBioAdapter;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

/**
 * A bio request is sent only when no bio was passed in or saved.
 */
public class ProviderBioFragment extends Fragment {

    private static final String KEY_ENCOUNTER_CONTEXT = "com.brivitra.patientengagement.careteam.fragments.ProviderBioFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_PROVIDER = "com.brivitra.patientengagement.careteam.fragments.ProviderBioFragment.KEY_PROVIDER";
    private static final String KEY_PROVIDER_ID = "com.brivitra.patientengagement.careteam.fragments.ProviderBioFragment.KEY_PROVIDER_ID";
    private static final String KEY_IS_FEATURED = "com.brivitra.patientengagement.careteam.fragments.ProviderBioFragment.KEY_IS_FEATURED";

    @Nullable
    private EncounterContext encounterContext;
    @Nullable
    private ProviderBioAdapter adapter;
    @Nullable
    private View loadingView;
    @Nullable
    private CareTeamMemberBio provider;
    @Nullable
    private String providerId;
    /**
     * Captured once in onCreate, which throws if no host can be found.
     */
    private IComponentHost componentHost;
    /**
     * Passed to the adapter along with the bio.
     */
    private boolean isFeatured;

    /**
     * The bio's own ID is also stored, so both overloads leave the same set of argument keys.
     */
    public static ProviderBioFragment newInstance(@NonNull EncounterContext encounterContext, @NonNull CareTeamMemberBio provider, boolean isFeatured) {
        ProviderBioFragment fragment = new ProviderBioFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        args.putParcelable(KEY_PROVIDER, provider);
        args.putString(KEY_PROVIDER_ID, provider.getProviderID());
        args.putBoolean(KEY_IS_FEATURED, isFeatured);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores an explicit null under KEY_PROVIDER, so onCreate's containsKey check still passes and
     * the bio is later fetched by ID.
     */
    public static ProviderBioFragment newInstance(@NonNull EncounterContext encounterContext, @NonNull String providerId, boolean isFeatured) {
        ProviderBioFragment fragment = new ProviderBioFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        args.putParcelable(KEY_PROVIDER, null);
        args.putString(KEY_PROVIDER_ID, providerId);
        args.putBoolean(KEY_IS_FEATURED, isFeatured);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (adapter != null) {
            adapter.notifyItemChanged(0);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A bio saved in instance state takes precedence, and the argument value is used only when
        // none was saved.
        if (savedInstanceState != null) {
            provider = savedInstanceState.getParcelable(KEY_PROVIDER);
        }

        // All three keys must be present; otherwise the encounter, the ID and the flag stay unset
        // and onViewCreated reports an error. The featured flag's key is not checked, and
        // getBoolean gives false when it is missing.
        if (getArguments() != null && getArguments().containsKey(KEY_ENCOUNTER_CONTEXT) && getArguments().containsKey(KEY_PROVIDER) && getArguments().containsKey(KEY_PROVIDER_ID)) {
            encounterContext = getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
            providerId = getArguments().getString(KEY_PROVIDER_ID);
            isFeatured = getArguments().getBoolean(KEY_IS_FEATURED);

            if (provider == null) {
                provider = getArguments().getParcelable(KEY_PROVIDER);
            }
        }

        // Any Activity or parent fragment can host this fragment, but it must implement
        // IComponentHost.
        if (getComponentHost() == null) {
            throw new IllegalStateException("MyChartNowActivityFragment requires a component host");
        }
        componentHost = getComponentHost();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle args) {
        View rootView = inflater.inflate(R.layout.wp_careteam_providerbio_fragment, container, false);

        loadingView = rootView.findViewById(R.id.wp_careteam_providerbio_loadingview);

        // The adapter exists only when an encounter context is present. Without one, showProvider
        // only hides the loading view and sets the title.
        if (encounterContext != null) {
            adapter = new ProviderBioAdapter(encounterContext);
            RecyclerView recyclerView = rootView.findViewById(R.id.wp_careteam_providerbio_recyclerview);
            recyclerView.setAdapter(adapter);
        }

        return rootView;
    }

    /**
     * Sets the activity title to the provider's name. It also runs in onResume, so the title is
     * reapplied each time the fragment resumes.
     */
    private void updateTitle() {
        if (provider != null && getActivity() != null) {
            getActivity().setTitle(provider.getName());
        }
    }

    private void showProvider(@NonNull CareTeamMemberBio provider) {
        // Storing the bio lets onSaveInstanceState keep it, so a recreated fragment skips the
        // request.
        this.provider = provider;
        if (adapter != null && getContext() != null) {
            adapter.setProviderBio(getContext(), provider, isFeatured);
        }

        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        updateTitle();
    }

    /**
     * The loading view is hidden first, so the spinner never stays up after a failure.
     */
    private void showError(WebServiceFailedException exception) {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        // If the component handles the error, they will do standard error handling
        // Otherwise we show an error using a toast.
        if (componentHost == null || !componentHost.handleWebServiceTaskFailed(exception)) {
            if (getContext() != null) {
                Toast.makeText(getContext(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle();
    }

    @Nullable
    private IComponentHost getComponentHost() {
        IComponentHost componentHost = null;
        if (getParentFragment() instanceof IComponentHost) {
            componentHost = (IComponentHost) getParentFragment();

        } else if (getContext() instanceof IComponentHost) {
            componentHost = (IComponentHost) getContext();
        }
        return componentHost;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current bio, which is null if no load has succeeded yet.
        outState.putParcelable(KEY_PROVIDER, provider);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A bio that is already known is shown at once without a request.
        if (provider != null) {
            showProvider(provider);
        } else if (encounterContext == null || encounterContext.getEncounter() == null || StringUtils.isNullOrWhiteSpace(providerId)) {
            showError(new WebServiceFailedException(WebServiceExceptionType.WebUnknownError));
        } else {
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }
            IWebService<ProviderWebService.ProviderBioResponse> bioRequest;
            OnWebServiceErrorListener errorListener;
            // The endpoint depends on the organization: TREATMENT_TEAM_2019 uses
            // getProviderBioDetails, and any other case, including no organization, uses
            // getProviderBioDetails2018. Both take the encounter's identifier, universal
            // identifier and the provider ID.
            if (encounterContext.getOrganization() != null && encounterContext.getOrganization().isFeatureAvailable(SupportedFeature.TREATMENT_TEAM_2019)) {
                bioRequest = ProviderWebServices.getInstance().getProviderBioDetails(encounterContext,
                        encounterContext.getEncounter().getIdentifier(),
                        encounterContext.getEncounter().getUniversalIdentifier(),
                        providerId).setCompleteListener(new OnWebServiceCompleteListener<ProviderWebService.ProviderBioResponse>() {
                    @Override
                    public void onWebServiceComplete(ProviderWebService.ProviderBioResponse webServiceResponse) {
                        // A null response, or one without a provider, is treated as an unknown
                        // error rather than showing an empty bio.
                        if (webServiceResponse != null && webServiceResponse.getProvider() != null) {
                            showProvider(webServiceResponse.getProvider());
                        } else {
                            showError(new WebServiceFailedException(WebServiceExceptionType.WebUnknownError));
                        }
                    }
                });
                errorListener = new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException exception) {
                        showError(exception);
                    }
                };
            } else {
                bioRequest = ProviderWebServices.getInstance().getProviderBioDetails2018(encounterContext,
                        encounterContext.getEncounter().getIdentifier(),
                        encounterContext.getEncounter().getUniversalIdentifier(),
                        providerId).setCompleteListener(new OnWebServiceCompleteListener<ProviderWebService.ProviderBioResponse>() {
                    @Override
                    public void onWebServiceComplete(ProviderWebService.ProviderBioResponse webServiceResponse) {
                        if (webServiceResponse != null && webServiceResponse.getProvider() != null) {
                            showProvider(webServiceResponse.getProvider());
                        } else {
                            showError(new WebServiceFailedException(WebServiceExceptionType.WebUnknownError));
                        }
                    }
                });
                errorListener = new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException exception) {
                        showError(exception);
                    }
                };
            }
            // Both branches share this step: the error listener is attached and the request is
            // started only once both listeners are set.
            bioRequest.setErrorListener(errorListener).run();
        }
    }
}
