package com.brivitra.patientengagement.testresults.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.ui.CommunityDataSourceRefreshView;
import com.brivitra.patientengagement.core.ui.H2GDataSourceFragment;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.brivitra.patientengagement.testresults.R;
import com.brivitra.patientengagement.testresults.TestResultsServiceProvider;
import com.brivitra.patientengagement.testresults.adapter.TestResultsAdapter;
import com.brivitra.patientengagement.testresults.callback.TestResultsListener;
import com.brivitra.patientengagement.testresults.model.LabMap;
import com.brivitra.patientengagement.testresults.model.TestResult;
import com.brivitra.patientengagement.testresults.model.TestResultList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fragment for showing test results (aka labs) for a single encounter or all encounters.
 */
public class TestResultsFragment
        extends Fragment
        implements IMyChartNowComponentAPI.OnMyChartNowContextSwitchListener, TestResultsListener
{
    private IMyChartNowComponentAPI.IMyChartNowSwitcher switcher;
    private TestResultsAdapter adapter;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private View loadingView;
    private boolean isEncounter;
    private String preText, postText;
    private View switcherContainer;

    private boolean isHappyTogether;
    private CommunityDataSourceRefreshView refreshBanner;
    private boolean isBannerShown;

    /**
     * Receiver for the refresh notification and notification that it has been completed.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A switch on a null String throws NullPointerException, so a missing intent or action
            // maps to the empty string, which matches no case.
            String action = intent != null && intent.getAction() != null ? intent.getAction() : "";

            switch (action)
            {
                case "epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE": //refresh completed
                    // Community data changed: drop all pages and load again from the start.
                    reload();
                    break;
                case "epic.mychart.android.library.utilities.COMMUNITY_REFRESH_BANNER_NEED_UPDATE": //quit without exiting refresh
                {
                    CommunityDataSourceRefreshView.CommunityDataRefreshStatus status = (CommunityDataSourceRefreshView.CommunityDataRefreshStatus)intent.getSerializableExtra("epic.mychart.android.library.utilities.COMMUNITY_NOTIFICATION_REFRESH_BANNER_UPDATE_KEY");

                    // Acts only when the banner was raised for this load. In the async case this
                    // broadcast carries the status that updateRefreshBanner() leaves pending.
                    if (isBannerShown)
                    {
                        refreshBanner.updateBannerText(getString(R.string.wp_test_results_activity_title).toLowerCase(), R.string.wp_community_organization_out_of_date_warning_testresult, status);
                        refreshBanner.setVisibility(View.VISIBLE);
                    }
                    break;
                }
            }
        }
    };

    //States for loading more data
    private enum LoadState { NOT_LOADED, ERROR, IN_PROGRESS, DONE, PARTIALLY_DONE };

    /**
     * load() sets IN_PROGRESS, handleResponse() sets DONE or PARTIALLY_DONE, showError() sets
     * ERROR, and resetState() returns to NOT_LOADED.
     */
    private LoadState loadState = LoadState.NOT_LOADED;
    /**
     * Raised by every load(), so the first request uses 2.
     */
    private int requestId = 1;
    private List<TestResult> items = new ArrayList<>();
    private EncounterContext encounterContext;
    @Nullable
    private PatientContext patientContext;
    /**
     * Paging cursor for plain patient context. It is empty both after a reset and once the last
     * page has arrived; loadState tells the two apart.
     */
    private String nextToken;
    /**
     * Paging cursor for lab-map loads, replaced as a whole by each response and by resetState().
     */
    private List<LabMap> labMaps = new ArrayList<>();

    private View h2gErrorBannerContainer;
    private static final String KEY_ENCOUNTER_CONTEXT =
            "com.brivitra.patientengagement.testresults.fragments.TestResultsFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_PATIENT_CONTEXT =
            "com.brivitra.patientengagement.testresults.fragments.TestResultsFragment.KEY_PATIENT_CONTEXT";

    /**
     * Utility to create an instance.
     * @param encounterContext The context to use for the encounter/patient.
     * @return An instance of this class.
     */
    public static TestResultsFragment newInstance(EncounterContext encounterContext)
    {
        TestResultsFragment fragment = new TestResultsFragment();
        Bundle bundle = new Bundle();
        // Only one of the two keys is set per instance. getPatientContext() checks both.
        bundle.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Utility to create an instance.
     * @param patientContext The context to use for the encounter/patient.
     * @return An instance of this class.
     */
    public static TestResultsFragment newInstance(PatientContext patientContext)
    {
        TestResultsFragment fragment = new TestResultsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Returns a new list with just the orgs that are not currently linked.
     * If there are no lab maps, then an empty list is returned.
     * @param organizations The full list of organizations.
     * @return The filtered list of organizations.
     */
    private List<PEOrganizationInfo> filterUnlinked(List<PEOrganizationInfo> organizations)
    {
        List<PEOrganizationInfo> filteredList = new ArrayList<>();

        if (organizations == null || organizations.size() == 0)
        {
            return filteredList;
        }

        //No lab maps
        if (labMaps.size() == 0)
        {
            // With no lab maps, no failed org is reported as unlinked, so showH2GErrorBanner()
            // stays hidden.
            return filteredList;
        }

        // Only orgs with a complete lab map count as linked. Example: failed orgs A and B, with a
        // complete map for A and an incomplete one for B, yields [B].
        Set<String> linkedOrgIds = new HashSet<>();
        for (LabMap map : labMaps)
        {
            if (map.isComplete()) {
                linkedOrgIds.add(map.getOrganization().getOrganizationID());
            }
        }

        //Only organizations that are not linked
        for (PEOrganizationInfo org : organizations)
        {
            if (!linkedOrgIds.contains(org.getOrganizationID()))
            {
                filteredList.add(org);
            }
        }

        return filteredList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        PatientContext patientContext = getPatientContext();
        if (patientContext == null)
        {
            // Without a patient context, isEncounter and isHappyTogether stay false and no
            // receiver is registered.
            return;
        }
        isEncounter = patientContext instanceof EncounterContext;

        IPEOrganization organization = patientContext.getOrganization();
        if (organization != null)
        {
            isHappyTogether = organization.isFeatureAvailable(SupportedFeature.HAPPY_TOGETHER);
        }

        if (getContext() != null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE");
            filter.addAction("epic.mychart.android.library.utilities.COMMUNITY_REFRESH_BANNER_NEED_UPDATE");
            // Unregistered in onDestroy().
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver, filter);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.wp_testresults_list_fragment, container, false);

        IPETheme theme = null;
        if (getPatientContext() != null && getPatientContext().getOrganization() != null)
        {
            PatientContext patientContext = getPatientContext();
            theme = patientContext.getOrganization().getTheme();
            view.setBackgroundColor(theme.getBackgroundColor());
        }

        recyclerView = view.findViewById(R.id.wp_testreults_recyclerview);
        recyclerView.setVisibility(View.GONE);
        setupRecyclerView(theme);

        emptyView = view.findViewById(R.id.wp_testresults_empty_view);
        emptyView.setText(R.string.wp_test_results_no_data);
        emptyView.setVisibility(View.GONE);

        loadingView = view.findViewById(R.id.wp_testresults_loading);

        switcherContainer = view.findViewById(R.id.wp_testresults_parent_fragment_switcher_layout);

        refreshBanner = view.findViewById(R.id.wp_h2g_refresh_banner);
        updateRefreshBanner();

        h2gErrorBannerContainer = view.findViewById(R.id.wp_testresults_h2g_error_banner_container);
        h2gErrorBannerContainer.setVisibility(View.GONE);

        IPEOrganization organization = getPatientContext().getOrganization();
        if (organization != null) {
            preText = organization.getCustomString(getActivity(), IPEOrganization.OrganizationCustomString.TestResultsPreText);
            postText = organization.getCustomString(getActivity(), IPEOrganization.OrganizationCustomString.TestResultsPostText);
        }

        return view;
    }

    /**
     * Loads test results for an encounter from the web service
     * @param encounterContext The encounter context to load for
     * @param nextLabMaps The labs maps to load
     * @param listener The listener to call on completion
     * @param errorListener The listener to call on error
     */
    private void loadEncounterResults(EncounterContext encounterContext,
                                       LabMap[] nextLabMaps,
                                       final OnWebServiceCompleteListener<TestResultList> listener,
                                       final OnWebServiceErrorListener errorListener)
    {
        IPEEncounter encounter = encounterContext.getEncounter();
        String nowEncounterCSN = null;
        String nowEncounterUCI = null;

        if (encounter != null)
        {
            nowEncounterCSN = encounter.getIdentifier();
            nowEncounterUCI = encounter.getUniversalIdentifier();
        }

        // Without an encounter, both identifiers are sent as null.
        final WebService service = (WebService) TestResultsServiceProvider.getInstance().buildEncounterRequest(encounterContext, nextLabMaps, true, nowEncounterCSN, nowEncounterUCI, true);
        service.addParameter("NowEncounterCSN", nowEncounterCSN)
                .addParameter("NowEncounterUCI", nowEncounterUCI)
                .addParameter("nextLabMaps", nextLabMaps)
                .addParameter("showExternal", true)
        .setCompleteListener(new OnWebServiceCompleteListener<TestResultList>() {
            @Override
            public void onWebServiceComplete(TestResultList result)
            {
                // Failed organizations are read from the service after it completes and travel
                // with the result to showH2GErrorBanner().
                result.setFailedOrgs(service.getFailedOrganizations());
                listener.onWebServiceComplete(result);
            }
        }).setErrorListener(errorListener).run();
    }

    /**
     * Utility to setup the recyclerview
     *
     * @param theme The theme to use in them recyclerview
     */
    private void setupRecyclerView(IPETheme theme)
    {
        if (getContext() == null || getPatientContext() == null)
        {
            return;
        }
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        String baseUrl = "";
        if(isEncounter && encounterContext.getEncounter() != null){
            baseUrl = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
        }

        // The copy button needs the patient's LABDETAILS security point.
        boolean showCopyButton = getPatientContext().getPatient() != null && getPatientContext().getPatient().hasSecurityPoint("LABDETAILS");
        adapter = new TestResultsAdapter(getPatientContext(),
                new ArrayList<TestResult>(),
                baseUrl,
                showCopyButton);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.HORIZONTAL));
        adapter.setCallback(this);
        if(theme != null) {
            recyclerView.setBackgroundColor(theme.getBackgroundColor());
        }
    }

    /**
     * Loads Test Result data using the webserver url and the next token.
     * @param patientContext The patient context to load for
     * @param nextToken The token from the next link in the previous {@link TestResultList}. Used to identify the next batch of data and offsets for loading.
     * @param listener The listener to call on completion
     * @param errorListener The listener to call on error
     */
    private void loadFromUrlSuffix(PatientContext patientContext, String nextToken, OnWebServiceCompleteListener<TestResultList> listener, OnWebServiceErrorListener errorListener)
    {
        IWebService<TestResultList> service =
                TestResultsServiceProvider.getInstance().buildPatientListRequest(patientContext).setCompleteListener(listener).setErrorListener(errorListener);
        // The paging token is appended to the request URL. A blank token, as after resetState(),
        // becomes the literal text "(null)". The URL is left as built when the service is not a
        // WebService.
        if(service instanceof  WebService)
        {
            ((WebService) service).setUrl(((WebService)service).getUrl() +
                    (StringUtils.isNullOrWhiteSpace(nextToken) ?"(null)":nextToken));
        }

        service.run();
    }

    /**
     * Load function to get results for all sources
     * @param patientContext The current patient context
     * @param nextLabMaps The list of labs maps needed for paging incremental loading
     * @param listener The listener to call when the response is received
     * @param errorListener The listener to call when a web service fails
     */
    private void loadPatientResults(PatientContext patientContext, LabMap[] nextLabMaps, final OnWebServiceCompleteListener<TestResultList> listener, final OnWebServiceErrorListener errorListener)
    {
        final WebService service = (WebService) TestResultsServiceProvider.getInstance().buildPatientTestResultsRequest(patientContext, nextLabMaps, true, true);
        service.addParameter("nextLabMaps", nextLabMaps)
                .addParameter("showExternal", true)
            .setCompleteListener(new OnWebServiceCompleteListener<TestResultList>()
                {
                    @Override
                    public void onWebServiceComplete(TestResultList result)
                    {
                        result.setFailedOrgs(service.getFailedOrganizations());
                        // The refreshable-link flag is copied only on this path, so only
                        // patient-context loads can raise the refresh banner.
                        result.setHasRefreshableOrganizationLink(service.hasRefreshableOrganizationLink());
                        listener.onWebServiceComplete(result);
                    }
                }).setErrorListener(errorListener).run();
    }


    /**
     * Utility callback to verify it was the latest request and that results have loaded from the web service
     * @param result The loaded results
     * @param currentRequestId The id of the request that produced the results
     */
    private void handleResponse(TestResultList result, int currentRequestId)
    {
        //Ignore out of date requests
        if (currentRequestId != requestId || getContext() == null)
        {
            // A newer load() has changed requestId since this request started, so these results
            // belong to an older context or page and must not be merged into items. A fragment
            // with no context is skipped too.
            return;
        }

        showContent();

        nextToken = result.getNextLabLink();

        if (isLoadingAllSources())
        {
            // Lab-map paging: the response's next lab maps replace the old ones and drive both the
            // next request and hasPartialResults().
            labMaps = Arrays.asList(result.getNextLabMap());
            loadState = hasPartialResults() ? LoadState.PARTIALLY_DONE  : LoadState.DONE;
        }
        else{
            // Token paging uses no lab maps. With the list empty, filterUnlinked() returns
            // nothing, so the error banner stays hidden in this mode.
            labMaps = new ArrayList<>();
            // Token paging: an empty next token from the server marks the last page.
            loadState = !nextToken.equals("") ? LoadState.PARTIALLY_DONE  : LoadState.DONE;
        }

        List<TestResult> resultsArray = Arrays.asList(result.getTestList());

        // The refresh banner is raised only in patient context and only once per reset.
        // loadEncounterResults() never copies the refreshable flag onto the result.
        if(!isEncounter && !isBannerShown && result.hasRefreshableOrganizationLink())
        {
            isBannerShown = true;
            updateRefreshBanner();
        }

        // Pages accumulate here. Only reload() and onSwitchContext() start a fresh list.
        items.addAll(resultsArray);
        if (items.isEmpty())
        {
            emptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyView.setVisibility(View.GONE);
            updateList();
        }

        showH2GErrorBanner(result.getFailedOrgs());
    }

    /**
     * Loads the next batch of data.
     * @param isChildFragment True to reset the loading state before loading.
     */
    private void refresh(boolean isChildFragment)
    {
        load(isChildFragment, false);
    }

    /**
     * Loads the next batch of data.
     * @param isChildFragment True to reset the loading state before loading.
     * @param isSwitching True if the load is caused by a context switch.
     */
    private void load(boolean isChildFragment, boolean isSwitching)
    {
        if (isChildFragment)
        {
            resetState();
            emptyView.setVisibility(View.GONE);

            // Switching into patient context keeps the current banner state. Any other reset hides
            // it until a response reports a refreshable organization link.
            if(!isSwitching || isEncounter) {
                isBannerShown = false; // Banner can only be shown for patient context
            }

            updateRefreshBanner();
        }

        if (loadState == LoadState.IN_PROGRESS || loadState == LoadState.DONE)
        {
            //Don't refresh
            return;
        }
        // Only NOT_LOADED, ERROR and PARTIALLY_DONE get past the check above. So at most one
        // request runs at a time, and after a failure onLoadMore() retries with the same nextToken
        // and labMaps.
        loadState = LoadState.IN_PROGRESS;

        // When items are already shown, the full-screen loading view is skipped and the list stays
        // visible.
        if (hasNoItems())
        {
            showLoading();
        }

        // Each load gets a fresh id. handleResponse() ignores any reply whose id no longer
        // matches, so a reset or context switch discards replies still in flight.
        requestId++;
        final int currentRequestId = requestId;

        // Lab maps drive paging for Happy Together and for every encounter load. Only plain
        // patient context pages by nextToken, which matches isLoadingAllSources().
        if(isHappyTogether) {
            if (!isEncounter) {
                //happy together patient context
                loadPatientResults(getPatientContext(),
                        labMaps.toArray(new LabMap[labMaps.size()]),
                        new OnWebServiceCompleteListener<TestResultList>() {
                            @Override
                            public void onWebServiceComplete(TestResultList result) {
                                handleResponse(result, currentRequestId);
                            }
                        }, new OnWebServiceErrorListener() {
                            @Override
                            public void onWebServiceError(WebServiceFailedException e) {
                                showError();
                            }
                        });
            } else {
                //happy together encounter context
                loadEncounterResults(encounterContext,
                        labMaps.toArray(new LabMap[labMaps.size()]),
                        new OnWebServiceCompleteListener<TestResultList>() {
                            @Override
                            public void onWebServiceComplete(TestResultList result) {
                                handleResponse(result, currentRequestId);
                            }
                        }, new OnWebServiceErrorListener() {
                            @Override
                            public void onWebServiceError(WebServiceFailedException e) {
                                showError();
                            }
                        });
            }
        } else {
            if (!isEncounter) {
                //patient context(no happy together)
                loadFromUrlSuffix(getPatientContext(),
                        nextToken,
                        new OnWebServiceCompleteListener<TestResultList>() {
                            @Override
                            public void onWebServiceComplete(TestResultList result) {
                                handleResponse(result, currentRequestId);
                            }
                        }, new OnWebServiceErrorListener() {
                            @Override
                            public void onWebServiceError(WebServiceFailedException e) {
                                showError();
                            }
                        });
            } else {
                //encounter context(no happy together)
                loadEncounterResults(encounterContext,
                        labMaps.toArray(new LabMap[labMaps.size()]),
                        new OnWebServiceCompleteListener<TestResultList>() {
                            @Override
                            public void onWebServiceComplete(TestResultList result) {
                                handleResponse(result, currentRequestId);
                            }
                        }, new OnWebServiceErrorListener() {
                            @Override
                            public void onWebServiceError(WebServiceFailedException e) {
                                showError();
                            }
                        });
            }
        }
    }

    /**
     * Utility to attach the child switcher to the current fragment, if available.
     */
    private void attachSwitcherFragment()
    {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // replace() keeps at most one switcher fragment in the container.
        transaction.replace(R.id.wp_testresults_parent_fragment_switcher_layout, switcher.getFragment());
        transaction.commit();
    }


    /**
     * Shows the H2G error banner if there is a failed organization that is not linked
     * @param orgs The list of failed orgs
     */
    private void showH2GErrorBanner(final List<PEOrganizationInfo> orgs)
    {
        // Only failed orgs without a complete lab map show the banner. resetState() hides it again
        // before each fresh load.
        if (filterUnlinked(orgs).size() == 0)
        {
            return;
        }

        h2gErrorBannerContainer.setVisibility(View.VISIBLE);

        TextView errorBannerTextView = h2gErrorBannerContainer.findViewById(R.id.wp_testresults_h2g_error_banner);
        errorBannerTextView.setText(getString(R.string.wp_test_results_h2g_error));

        // The popup receives the full failed list passed in, not the filtered one.
        h2gErrorBannerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment popup = H2GDataSourceFragment.newInstance(orgs, getString(R.string.wp_test_results_h2g_error_popup_title));
                FragmentManager manager = getFragmentManager();
                if (manager != null) {
                    popup.show(manager, ".testresults.H2GErrorPopupFragment#TAG_FRAGMENT_TEST_RESULTS_H2G_ERROR_ALERT");
                }
            }
        });

        // In right-to-left layouts the text is aligned to the end edge.
        if (getResources().getBoolean(R.bool.wp_is_right_to_left)){
            errorBannerTextView.setGravity(Gravity.END);
            errorBannerTextView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        }
    }



    /**
     * Reloads the data from scratch, getting the latest data and clearing the web server url.
     */
    private void reload()
    {
        // Empties the visible list before refresh(true) resets paging and requests the first page.
        items = new ArrayList<>();
        updateList();
        this.refresh(true);
    }

    /**
     * Resets the load state and next fields for paging.
     */
    private void resetState()
    {
        loadState = LoadState.NOT_LOADED;
        nextToken = "";
        labMaps = new ArrayList<>();
        // The next response shows the error banner again if organizations still fail.
        h2gErrorBannerContainer.setVisibility(View.GONE);
    }

    /**
     * Utility to check if this instance has any items in the list.
     *
     * @return True if there are no items in the list. False otherwise.
     */
    private boolean hasNoItems()
    {
        return items.size() == 0;
    }

    /**
     * Retrieves the patient context from the arguments and caches it for future use.
     *
     * @return The patient that was used for creating the list.
     */
    @Nullable
    private PatientContext getPatientContext()
    {
        // encounterContext is filled only here, as a side effect. onCreate() calls this first, so
        // later direct reads of the field in setupRecyclerView(), load() and onViewCreated() see
        // it.
        if (encounterContext == null && getArguments() != null && getArguments().containsKey(KEY_ENCOUNTER_CONTEXT))
        {
            encounterContext = getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }

        if(patientContext == null && getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT))
        {
            patientContext = getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }
        // An encounter context is also a patient context, so it backs patientContext when only the
        // encounter key was given.
        if(patientContext == null && encounterContext != null){
            patientContext = encounterContext;
        }
        // The encounter context wins when both are present.
        return encounterContext != null ? encounterContext : patientContext;
    }


    /**
     * Checks whether data is loaded through lab maps.
     *
     * @return True for Happy Together or encounter context, otherwise false.
     */
    private boolean isLoadingAllSources()
    {
        return isHappyTogether || isEncounter;
    }


    /**
     * Checks if there's one more load (if there's partial results).
     * Has to check several cases because LabMaps structure can change in H2G code.
     *
     * @return True if a lab map contains a next token for paging, otherwise false
     */
    private boolean hasPartialResults()
    {
        // No lab maps means nothing more to load, so the state becomes DONE.
        if (labMaps.size() == 0)
        {
            return false;
        }
        else if (labMaps.size() == 1)
        {
            // With one map, more data exists while its next link is non-empty.
            return !labMaps.get(0).getNextLink().equals("");
        }
        else
        {
            // With several maps, more data exists while any map is incomplete. For example, two
            // maps where only one is complete gives true.
            for (LabMap map : labMaps)
            {
                if (!map.isComplete())
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Shows a generic server error and marks the load as failed.
     */
    private void showError()
    {
        if (getContext() == null)
        {
            return;
        }

        showContent();
        // nextToken and labMaps are left as they were, so the next load() asks for the same page.
        loadState = LoadState.ERROR;
        ToastUtil.makeGenericServerErrorText(getContext(), Toast.LENGTH_LONG).show();
    }

    /**
     * Show a loading view on the screen and hide the recyclerview.
     */
    private void showLoading()
    {
        recyclerView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Show the content view on the screen and hide the loading view.
     */
    private void showContent()
    {
        loadingView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Updates the adapter with items and displays the view.
     */
    private void updateList()
    {
        recyclerView.setVisibility(View.VISIBLE);
        String baseUrl = "";
        // Encounter mode reads the encounter's URL and patient mode the patient's. Otherwise the
        // adapter gets an empty base URL.
        if(isEncounter && encounterContext.getEncounter() != null){
            baseUrl = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
        }else if (!isEncounter && getPatientContext().getPatient() != null){
            baseUrl = getPatientContext().getPatient().getWebServiceUrl(UrlType.Interconnect);
        }

        // adapter is null if setupRecyclerView() returned early. Post text appears only when every
        // page is loaded. The loading footer shows while a page is in flight or more pages remain.
        if(adapter != null)
            adapter.setItems(preText, loadState != LoadState.DONE ? null : postText, items, loadState == LoadState.IN_PROGRESS || loadState == LoadState.PARTIALLY_DONE, baseUrl);
    }

    /**
     * Updates the Refresh Banner's text and visibility
     */
    private void updateRefreshBanner()
    {
        final IH2GManageMyAccountComponentAPI managedCurrentAccountApi = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.HappyTogether, IH2GManageMyAccountComponentAPI.class);

        // set up banner delegate if not yet defined. since banner will show in different events,
        // should only do it at the first time needed
        if (!refreshBanner.isBannerSetup() && getPatientContext().getOrganization() != null)
        {
            // Setup runs once per banner, because it is shown from several events.
            IPETheme theme = getPatientContext().getOrganization().getTheme();

            refreshBanner.setupBanner(new CommunityDataSourceRefreshView.IOnRefreshBannerTappedDelegate() {
                @Override
                public void launchRefreshView() {
                    if (managedCurrentAccountApi != null) {
                        Intent refreshIntent = managedCurrentAccountApi.getCommunityRefreshActivityIntent(getPatientContext(), getContext(), IH2GManageMyAccountComponentAPI.CommunityUpdateContext.TESTRESULT);
                        if (refreshIntent != null) {
                            startActivity(refreshIntent);
                        }
                    }
                }
            }, theme.getInformationalBannerColor(), theme.getTintColor());
        }

        //Show refresh banner
        if (isBannerShown)
        {
            // Without the component, the banner keeps its current visibility.
            if (managedCurrentAccountApi == null)
                return;

            // In the async case the banner is not touched here. It is shown when the
            // COMMUNITY_REFRESH_BANNER_NEED_UPDATE broadcast arrives.
            if (managedCurrentAccountApi.canAsynLoadingExternalData())
            {
                managedCurrentAccountApi.setFeatureIsCurrentlyCheckingStatus("47");
                // wait for loading status result
                managedCurrentAccountApi.launchCommunityLoadingStatusRequest(getContext());
                return; // refresh banner should be updated in notification handler
            }
            else
            {
                refreshBanner.updateBannerText(getString(R.string.wp_test_results_activity_title).toLowerCase(), R.string.wp_community_organization_out_of_date_warning_testresult, CommunityDataSourceRefreshView.CommunityDataRefreshStatus.NORMAL);
                // if not synced loading, display it always
                refreshBanner.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            refreshBanner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoadMore()
    {
        refresh(false);
    }

    @Override
    public void onResultSelected(TestResult result)
    {
        // The popup shows only the organization the selected result came from.
        List<PEOrganizationInfo> organizations = new ArrayList<>();
        organizations.add(result.getOrganizationInfo().toPEOrganizationInfo());

        DialogFragment popup = H2GDataSourceFragment.newInstance(organizations, result.getName(), true);
        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            popup.show(manager, ".testresults.H2GErrorPopupFragment#TAG_FRAGMENT_TEST_RESULTS_H2G_ORG_ALERT");
        }
    }

    @Override
    public void onError(String error)
    {
        AlertUtil.AlertDialogFragment fragment = AlertUtil.makeAlertFragment(ContextProvider.get().getContext(), null, error);
        fragment.addOKButton(getContext(), null);
        FragmentManager manager = getFragmentManager();
        if (manager != null)
        {
            fragment.show(manager, null);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (getActivity() != null)
        {
            String screenName = getPatientContext() != null && getPatientContext().getOrganization() != null
                    ? getPatientContext().getOrganization().getCustomString(getActivity(), IPEOrganization.OrganizationCustomString.TestResults)
                    : getString(R.string.wp_test_results_activity_title);
            getActivity().setTitle(screenName);
        }

        //Rebind the list
        updateList();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (getContext() != null)
        {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
        }
    }

    @Override
    public void onSwitchContext(IMyChartNowComponentAPI.MyChartNowSwitcherContext context)
    {
        //Update other fields and reloads the list data
        isEncounter = context == IMyChartNowComponentAPI.MyChartNowSwitcherContext.Encounter;
        // isSwitching true lets a switch into patient context keep its refresh banner.
        items = new ArrayList<>();
        updateList();
        load(true, true);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        // encounterContext is set only for instances made by the encounter factory, so only those
        // offer the context switcher.
        if (encounterContext != null) {
            IMyChartNowComponentAPI componentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            if (componentAPI != null)
            {
                switcher = componentAPI.getMyChartNowSwitcherFragment(encounterContext, "WB_RESULTS");
                if (switcher != null)
                {
                    attachSwitcherFragment();
                    // This starts a load for the switcher's current context.
                    onSwitchContext(switcher.getCurrentContext());
                }
            }
        }
        else
        {
            switcherContainer.setVisibility(View.GONE);
        }

        // refresh(true) resets state and changes requestId again, so a reply to the load started
        // by onSwitchContext() above is ignored and only this request's reply is shown. It also
        // passes isSwitching false, so the refresh banner is cleared.
        refresh(true);
    }
}
