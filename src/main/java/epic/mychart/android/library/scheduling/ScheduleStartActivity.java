/*
 * Runs the first step of appointment scheduling: the patient picks a reason for the visit and a
 * provider at a location, then moves on to the available-times screen. Loading is a chain of three
 * requests. prepareData fetches the scheduling information and its reasons, loadVisitTypes fetches
 * the visit types for the chosen reason, and loadProviders fetches the providers, after which
 * updateProviderSection draws the result. Each step stores its response in one SchedulingState
 * object, which is handed over through getRetainedData and accepts. The reason index and the
 * provider and center ids go into the saved Bundle instead. When no choice has been made yet, the
 * reason and provider are restored from per-user preferences, and saveSelection writes them back
 * when the patient asks for times. handleIntent reads the launch action, and on a completion
 * action it routes the user back according to the origin and finishes.
 */
package epic.mychart.android.library.scheduling;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.adapters.CategoryListAdapter;
import epic.mychart.android.library.adapters.GroupedListAdapter;
import epic.mychart.android.library.api.general.IWPProvider;
import epic.mychart.android.library.appointments.AppointmentListFragment;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.customviews.CustomButton;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.general.PatientContext2;
import epic.mychart.android.library.images.ImageSettings;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.springboard.MainActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceRequest;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * The base class decides when getLayoutId, prepareData, setupViews, onDataLoaded and the state
 * hooks below run. The code here must not call view fields before setupViews has assigned them.
 */
public class ScheduleStartActivity extends TitledMyChartActivity
{
    private TextView reasonText;
    private TextView providerText;
    private TextView locationText;
    private View reasonLoadingView;
    private View providerLoadingView;
    private CustomButton findTimesButton;
    private ProviderImageView providerImage;
    private View locationProviderContainer;

    private AlertDialog reasonDialog;
    private AlertDialog locationDialog;
    private GroupedListAdapter locationAdapter;
    private ListView locationListView;

    /**
     * Groups providers into sections by location, for the location-and-provider dialog, in the
     * order set by ProviderComparator. computeListPosition rebuilds it every time the dialog
     * opens, and the dialog's click handler reads it to map a row position back to a location.
     */
    private final TreeMap<Category, ArrayList<Provider>> providersByCategory = new TreeMap<>(new ProviderComparator());
    private ScheduleOrigin origin;
    /**
     * Becomes true once updateProviderDisplay has run and false again in showLoadingState.
     * onProviderLocation does nothing while it is false, so the dialog is never built from
     * half-loaded providers.
     */
    private boolean dataLoaded;

    /**
     * The origin only matters when the activity receives the completion action. It decides whether
     * handleIntent opens the main screen, opens the appointment list or sets a result. For
     * MESSAGE_BODY, handleIntent just finishes.
     */
    public enum ScheduleOrigin
    {
        APPOINTMENTS_ACTIVITY,
        MAIN_ACTIVITY,
        MESSAGE_BODY,
        LIBRARY
    }

    /**
     * Holds the loaded responses and the chosen provider as one object passed through getRetainedData and
     * accepts. reasonIndex and the ids go into the Bundle separately.
     */
    private class SchedulingState
    {
        public final ArrayList<Category> categories = new ArrayList<>();
        VisitTypeInformation visitTypes;
        SchedulingProvidersInformation providers;
        SchedulingInformation scheduling;

        public Provider selectedProvider;

        /**
         * Only true when all three responses are present and there is at least one reason, which
         * is what hasData needs.
         */
        public boolean isComplete()
        {
            return providers != null && visitTypes != null && scheduling != null && categories.size() > 0;
        }
    }

    /**
     * Swapped for the retained instance in accepts, so code must always reach the loaded data
     * through this field and must not cache its members.
     */
    private SchedulingState state = new SchedulingState();
    /**
     * providerId and centerId are both "" when there is no selection. findMatchingProviders reads
     * them as inputs and also rewrites them as a side effect.
     */
    private String providerId = "";
    private String centerId = "";

    /**
     * -1 means no reason has been chosen yet. updateReasonSelection turns it into a valid index
     * into state.categories, using the stored preference or falling back to 0.
     */
    private int reasonIndex = -1;
    /**
     * Set only after updateReasonSelection succeeds. Until then onReasonForVisit ignores taps,
     * because the reason dialog needs state.categories to be filled.
     */
    private boolean reasonReady;
    /**
     * Mirrors the button's pseudo-enabled flag so that onFindAvailableTimes and saveState can
     * check it. Always change it through setFindTimesEnabled so the two stay in step.
     */
    private boolean buttonEnabled;

    /**
     * Builds the intent that returns here after booking. handleIntent sees the completion action,
     * routes by origin, passes the CSN to the appointment list when the origin is
     * APPOINTMENTS_ACTIVITY, and then finishes.
     */
    public static Intent createCompleteIntent(Context context, String csn,  ScheduleOrigin origin)
    {
        Intent intent = new Intent(context, ScheduleStartActivity.class);
        intent.setAction("epic.mychart.android.library.scheduling.library.ACTION_COMPLETE");
        intent.putExtra("epic.mychart.android.library.scheduling.library.EXTRA_CSN", csn);
        intent.putExtra("epic.mychart.android.library.scheduling.library.EXTRA_ORIGIN", origin);
        return intent;
    }

    public static Intent createDefaultIntent(final Context context, final ScheduleOrigin origin) {
        return createStartIntent(context, origin, null);
    }

    /**
     * Only the origin is put into the intent. With the start action, handleIntent just records the
     * origin and the normal loading proceeds.
     */
    public static Intent createStartIntent(final Context context, final ScheduleOrigin origin, IWPProvider provider)
    {
        Intent intent = new Intent(context, ScheduleStartActivity.class);
        intent.setAction("epic.mychart.android.library.scheduling.library.ACTION_START");
        intent.putExtra("epic.mychart.android.library.scheduling.library.EXTRA_ORIGIN", origin);
        return intent;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.wp_sch_schedule_start;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent runs after super.onCreate. A completion intent can therefore finish the
        // activity right away, even though the screen has been set up.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused instance must pick up the new origin, and the new action, if it is a
        // completion, so onNewIntent follows the same path as onCreate.
        handleIntent(intent);
    }

    @Override
    protected void prepareData() {
        // The scheduling information is fetched only when it was not retained. If it was retained,
        // the reason is checked again, and visit types are fetched only if they are still missing
        // (loadVisitTypes with false).
        if (state.scheduling == null) {
            ServiceRequest request = new ServiceRequest<>(this, new ResponseCallback<SchedulingInformation>() {
                @Override
                public void onResponse(SchedulingInformation response) {
                    state.scheduling = response;
                    // categories is cleared and refilled from the response's reasons, so positions
                    // in the reason dialog line up with indexes into getReasons(). Both
                    // loadVisitTypes and onFindAvailableTimes rely on that.
                    state.categories.clear();
                    state.categories.addAll(state.scheduling.getReasonSection().getReasons());
                    // The chain goes on only when the response is valid and has reasons. Passing
                    // true forces fresh visit types and providers for the reason just settled.
                    if (updateReasonSelection()) {
                        loadVisitTypes(true);
                    }

                }

                @Override
                public void onError(ServiceResponse error) {
                    handleServiceError(error, true);
                }
            });
            request.setRequiresLogin(false);
            request.setServiceVersion(ServiceRequest.ServiceVersion.MyChart_2011_Service);
            request.execute("scheduling/information", null, SchedulingInformation.class, "SchedulingInformation");
        } else if (updateReasonSelection()) {
            reloadVisitTypes();
        }
    }

    protected void loadVisitTypes(boolean isInitial){
        // Fetches when there is a reason and either nothing is cached or the caller forces it.
        // Otherwise it skips straight to the provider step. With reasonIndex still at -1 the else
        // branch runs, and loadProviders then only redraws the provider section.
        if (reasonIndex >= 0 && (state.visitTypes == null || isInitial)) {
            showLoadingState();
            ServiceRequest request = new ServiceRequest<>(this, new ResponseCallback<VisitTypeInformation>() {
                @Override
                public void onResponse(VisitTypeInformation response) {
                    state.visitTypes = response;
                    // isInitial is passed on, so a forced reload of visit types also forces a
                    // reload of providers and never shows providers cached for another reason.
                    loadProviders(isInitial);
                }

                @Override
                public void onError(ServiceResponse error) {
                    handleServiceError(error, false);
                }
            });
            request.setServiceVersion(ServiceRequest.ServiceVersion.MyChart_2011_Service);
            request.setRequiresLogin(false);
            // The request argument is the code of the chosen reason, taken from the same reason
            // list that fills categories.
            request.execute("scheduling/visitTypes", new String[]{state.scheduling.getReasonSection().getReasons().get(reasonIndex).getCode()},
                    VisitTypeInformation.class, "VisitTypeInformation");
        } else {
            reloadProviders();
        }
    }

    private void showLoadingState() {
        // Clearing the selected provider makes updateProviderDisplay resolve it again, from the
        // preference or the PCP, once new providers arrive.
        state.selectedProvider = null;
        providerText.setText(R.string.wp_loadingdialog_general);
        locationText.setText("");
        providerLoadingView.setVisibility(View.VISIBLE);
        providerImage.setVisibility(View.GONE);
        // Also blocks the location dialog, through onProviderLocation, and disables Find Times
        // until updateProviderDisplay finishes.
        dataLoaded = false;
        setFindTimesEnabled(false);
    }

    private void reloadVisitTypes() {
        loadVisitTypes(false);
    }

    private void reloadProviders() {
        loadProviders(false);
    }

    protected void loadProviders(boolean isInitial) {
        if (reasonIndex < 0) {
            updateProviderSection();
            return;
        }

        // Without visit types there is nothing to book for this reason. A message is shown and the
        // provider request is skipped, leaving the provider text and the disabled button from the
        // loading state.
        if (state.visitTypes == null || !state.visitTypes.getDetails().hasVisitTypes())
        {
            providerLoadingView.setVisibility(View.GONE);
            showMessage(R.string.wp_locationandprovider_cannotscheduleforreason, 0, false);
            return;
        }

        // As with visit types, a forced call or a missing cache sends the request. Otherwise the
        // cached providers are simply redrawn.
        if (state.providers == null || isInitial) {
            showLoadingState();
            ServiceRequest request = new ServiceRequest<>(this, new ResponseCallback<SchedulingProvidersInformation>() {
                @Override
                public void onResponse(SchedulingProvidersInformation response) {
                    state.providers = response;
                    updateProviderSection();
                }

                @Override
                public void onError(ServiceResponse error) {
                    handleServiceError(error, false);
                }
            });
            request.setServiceVersion(ServiceRequest.ServiceVersion.MyChart_2011_Service);
            request.setRequiresLogin(false);
            request.execute("scheduling/providers",
                    new String[]{state.scheduling.getReasonSection().getReasons().get(reasonIndex).getCode()},
                    SchedulingProvidersInformation.class, "SchedulingProvidersInformation");
        } else {
            updateProviderSection();
        }
    }

    protected boolean updateReasonSelection() {
        // An invalid or empty response shows an error and returns false, which stops the loading
        // chain in its callers.
        if (!state.scheduling.isValid() || state.categories.size() == 0) {
            showError(R.string.wp_reasonforvisit_empty);
            return false;
        }
        if (reasonIndex < 0) {
            // The saved reason is stored as a code under the user prefix. It is found through
            // indexOf with a Category carrying only that code, so whether it matches depends on
            // Category.equals. If nothing is found, the first reason is used.
            String code = PreferenceStore.getString(PreferenceStore.getUserPrefix() + "Preference_Scheduling_Reason", "");
            if (code.length() > 0) {
                Category category = new Category();
                category.setCode(code);
                reasonIndex = state.categories.indexOf(category);
            }
            if (reasonIndex < 0) {
                reasonIndex = 0;
            }
        }
        String reason = state.categories.get(reasonIndex).toString();
        reasonText.setText(reason);

        reasonLoadingView.setVisibility(View.GONE);
        reasonReady = true;
        return true;
    }

    protected void updateProviderSection() {
        // The loading spinner is hidden in both branches. When there are no providers, the
        // container stops taking focus and clicks, so the dialog cannot be opened over an empty
        // list.
        providerLoadingView.setVisibility(View.GONE);

        if (state.providers == null || state.providers.getProviderSection().getItems().size() == 0) {
            providerText.setText(R.string.wp_locationandprovider_cannotscheduleforreason);
            locationText.setText("");
            locationProviderContainer.setFocusable(false);
            locationProviderContainer.setClickable(false);
        } else {
            updateProviderDisplay();
            locationProviderContainer.setFocusable(true);
            locationProviderContainer.setClickable(true);
        }
    }

    /**
     * Resolves the selection only when none exists. A provider chosen in the dialog, where
     * selectedProvider is already set, is shown as it is, with the centerId the dialog computed.
     */
    private void updateProviderDisplay() {
        if (state.selectedProvider == null) {
            // For the purposes of retrieving the user preference location and provider, prepend the user prefix.
            // For the preference, first get the index of the selected visit type.
            // If the type of visit changes, then the location and provider may be different.
            String userIdPref = PreferenceStore.getUserPrefix() + reasonIndex + "^";
            // The value has the form center|provider^, the same form saveSelection writes. For
            // example, for reasonIndex 2 the key is the user prefix plus
            // "2^Preference_Scheduling_Provider", and the value "C1|S9^" gives centerId "C1" and
            // providerId "S9".
            String pref = PreferenceStore.getString(userIdPref + "Preference_Scheduling_Provider", "");
            if (pref.length() > 0) {
                int index = pref.indexOf("|");
                centerId = pref.substring(0, index);
                providerId = pref.substring(index + 1, pref.indexOf("^"));
                if (providerId.length() > 0 && centerId.length() > 0) {
                    ArrayList<Provider> providers = findMatchingProviders();
                    if (providers != null && providers.size() > 0)
                        state.selectedProvider = providers.get(0);
                }
            }

            // No stored provider matched, fall back to a default provider
            if (state.selectedProvider == null) {
                // Clearing both ids switches findMatchingProviders into PCP mode. There it picks
                // the patient's PCP and fills in centerId from that PCP's departments.
                providerId = "";
                centerId = "";
                ArrayList<Provider> providers = findMatchingProviders();
                if (providers != null && providers.size() > 0)
                    state.selectedProvider = providers.get(0);
            }
        }

        if (state.selectedProvider != null) {
            providerText.setText(state.selectedProvider.getName());
            // The location label is the category whose code equals centerId. The loop does not
            // stop at the first match, so if several categories match, the last one's name is
            // shown.
            for (Category cat : state.providers.getCategorySection().getItems()) {
                if (centerId.equals(cat.getCode())) {
                    locationText.setText(cat.getName());
                }
            }
            showProviderImage(state.selectedProvider, providerImage, providerLoadingView);
            // The button is enabled only when a reason has also been chosen.
            if (reasonIndex >= 0)
                setFindTimesEnabled(true);
        }
        // No provider or department selected
        else {
            // Both ids are cleared so that saveState and findSelectedPosition see no stale
            // selection.
            providerId = "";
            centerId = "";
            providerLoadingView.setVisibility(View.GONE);
            providerImage.setVisibility(View.GONE);
            providerText.setText(R.string.wp_locationandprovider_selectprovider);
            locationText.setText("");

            setFindTimesEnabled(false);
        }
        dataLoaded = true;
    }

    private void setFindTimesEnabled(boolean newValue)
    {
        this.buttonEnabled = newValue;
        // The button is only pseudo-enabled or disabled, so it still gets clicks. That is why
        // onFindAvailableTimes checks buttonEnabled itself.
        findTimesButton.setPseudoEnabled(newValue);
    }

    /**
     * Works in two modes. When providerId is set, it finds that provider and returns it if at
     * least one of its departments matches, keeping only departments in centerId when a center is
     * set. When providerId is blank, it looks for a PCP whose departments all lie in one center,
     * setting providerId and centerId from it. The result is null, with both ids cleared, when the
     * choice is ambiguous. Otherwise it is a list of zero or one provider.
     */
    private ArrayList<Provider> findMatchingProviders()
    {
        ArrayList<Department> matchingDepartments = new ArrayList<>();
        ArrayList<Provider> matchingProviders = new ArrayList<>(1);

        boolean isProviderEmpty = StringUtils.isNullOrWhiteSpace(providerId);
        boolean isCenterEmpty = StringUtils.isNullOrWhiteSpace(centerId);
        Category previousCenter = null;
        for (Provider provider : state.providers.getProviderSection().getItems()) {
            // check to see if either you find the same provider or if your provider is empty and this is a PCP
            if ((isProviderEmpty && provider.isPcp()) || providerId.equals(provider.getId())) {
                // providerId is set here only if an earlier PCP already matched, so a second PCP
                // makes the default ambiguous. For example, with PCPs S1 and S2 both in known
                // departments, S1 sets providerId and reaching S2 returns null.
                if (isProviderEmpty && !StringUtils.isNullOrWhiteSpace(providerId)) {
                    providerId = centerId = "";
                    return null;
                }

                for (Department department : state.providers.getDepartmentSection().getItems()) {
                    // See if this provider belongs to the department
                    int index = provider.getDepartmentIds().indexOf(department.getId());
                    if (index >= 0) {
                        // This department matches
                        Category center = department.getCenter();
                        // matchingDepartments and previousCenter are not reset between providers.
                        // In center-less mode, every matched department must therefore share one
                        // center, and a PCP whose departments lie in two centers is rejected.
                        if (isCenterEmpty) {
                            // Make sure that if this isn't the first department to match that this is the same center as
                            // all of the other matches.
                            if (previousCenter != null) {
                                if (!previousCenter.equals(center)) {
                                    providerId = centerId = "";
                                    return null;
                                }
                            }
                            // When no center was given, the matched department's center becomes
                            // the selected center. This is how centerId gets its value in PCP
                            // mode.
                            centerId = center.getCode();
                        } else {
                            // If a center id has been set, only matching departments associated with that
                            // center are returned
                            if (!center.getCode().equals(centerId))
                                continue;
                        }
                        matchingDepartments.add(department);
                        previousCenter = center;
                    }
                }
                // Without a stored provider, a PCP is only used if it has at least 1 matching department
                if (isProviderEmpty) {
                    if (matchingDepartments.size() > 0) {
                        providerId = provider.getId();
                        matchingProviders.add(provider);
                    }
                } else {
                    // The stored provider is only returned if it has at least 1 matching department
                    if (matchingDepartments.size() > 0)
                        matchingProviders.add(provider);
                    // A stored provider id is looked up only once. The method returns at the first
                    // provider with that id, even if none of its departments matched.
                    return matchingProviders;
                }
            }
        }
        return matchingProviders;
    }

    @Override
    protected void saveState(Bundle state)
    {
        // Only the small values go into the Bundle. The loaded responses and the selected provider
        // survive through getRetainedData and accepts.
        state.putBoolean("is_button_enabled", buttonEnabled);
        state.putInt("reason_for_visit_index", reasonIndex);
        state.putString("ser_id", providerId);
        state.putString("center_id", centerId);
    }

    @Override
    protected void loadState(Bundle state)
    {
        this.buttonEnabled = state.getBoolean("is_button_enabled");
        this.reasonIndex = state.getInt("reason_for_visit_index");
        this.providerId = state.getString("ser_id");
        this.centerId = state.getString("center_id");
    }

    /**
     * accepts casts this object back, so it must stay a SchedulingState.
     */
    @Override
    protected Object getRetainedData() {
        return this.state;
    }

    @Override
    protected boolean accepts(Object state) {
        if(state!=null) {
            this.state = (SchedulingState)state;
        }
        return false;
    }

    @Override
    protected void setupViews()
    {
        // The header colours and text come from the session and the patient context, so they
        // follow the server settings and not the layout.
        setTitle(SpringboardFeature.SCHEDULE_APPOINTMENT.getName(this));
        findViewById(R.id.ScheduleStart_Content).setBackgroundColor(SessionStore.getServerColor6());
        ((TextView)findViewById(R.id.ScheduleStart_Header)).setText(PatientContext2.getInstructionText(this, PatientContext2.InstructionType.ScheduleHeader));
        ((TextView)findViewById(R.id.ScheduleStart_ReasonForVisitHeader)).setTextColor(SessionStore.getServerColor4());
        ((TextView)findViewById(R.id.ScheduleStart_LocationProviderHeader)).setTextColor(SessionStore.getServerColor4());
        reasonText = (TextView)findViewById(R.id.ScheduleStart_ReasonForVisitValue);
        providerText = (TextView)findViewById(R.id.ScheduleStart_LocationProviderValue);
        locationText = (TextView)findViewById(R.id.ScheduleStart_LocationProviderLocation);
        findTimesButton = (CustomButton)findViewById(R.id.ScheduleStart_FindAvailableTimes);
        findTimesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFindAvailableTimes(v);
            }
        });


        reasonLoadingView = findViewById(R.id.ScheduleStart_ReasonForVisitLoading);
        providerImage = (ProviderImageView)findViewById(R.id.ScheduleStart_LocationProviderImage);
        providerLoadingView = findViewById(R.id.ScheduleStart_LocationProviderImageLoading);
        locationProviderContainer = findViewById(R.id.ScheduleStart_LocationProviderContainer);

        reasonText.setText(R.string.wp_loadingdialog_general);
        reasonLoadingView.setVisibility(View.VISIBLE);
        // This runs after every view field is assigned, because showLoadingState touches the
        // provider text, location text, image, spinner and button.
        showLoadingState();
    }

    @Override
    protected void onDataLoaded()
    {
        // Both sections are drawn from data already held in state, and no request is made.
        // updateReasonSelection needs state.scheduling to be present.
        updateReasonSelection();
        updateProviderSection();
    }

    @Override
    protected boolean hasData()
    {
        // Fully loaded retained state counts as data. Partly loaded state, for example with
        // providers missing, does not.
        return state != null && state.isComplete();
    }

    @SuppressLint("InflateParams")
    public void onReasonForVisit(View v)
    {
        // The dialog is built once and reused. Its adapter wraps state.categories directly, and
        // the checked row is set only when the dialog is built.
        if (reasonReady) {
            if (reasonDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setInverseBackgroundForced(true);
                builder.setTitle(R.string.wp_reasonforvisit_title);
                reasonDialog = builder.create();
                View contentView = reasonDialog.getLayoutInflater().inflate(R.layout.wp_sch_reason_for_visit, null);
                ((TextView)contentView.findViewById(R.id.ReasonForVisit_Instructions)).setText(PatientContext2.getInstructionText(this,
                        PatientContext2.InstructionType.ScheduleReasonForVisitNote));
                CategoryListAdapter categoryListAdapter = new CategoryListAdapter<>(this, state.categories);
                ListView listView = (ListView)contentView.findViewById(R.id.ReasonForVisit_Reasons);
                listView.setAdapter(categoryListAdapter);
                listView.setItemChecked(reasonIndex, true);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // A new reason throws away the location dialog and reloads visit types and
                        // providers with force. Re-picking the same reason reloads nothing.
                        if (position != reasonIndex) {
                            locationDialog = null;     // Rebuild the location dialog if reason for visit changes.
                            reasonIndex = position;
                            if (updateReasonSelection()) {
                                loadVisitTypes(true);
                            }
                        }
                        // After a new reason, the forced reload has already cleared
                        // selectedProvider through showLoadingState. So this only turns the button
                        // back on when the same reason is picked again and a provider is still
                        // selected.
                        if (state.selectedProvider != null)
                            setFindTimesEnabled(true);
                        reasonDialog.dismiss();
                    }
                });
                reasonDialog.setView(contentView);
                reasonDialog.setOwnerActivity(this);
            }
            reasonDialog.show();
        }
    }

    @SuppressLint("InflateParams")
    public void onProviderLocation(View v)
    {
        if (dataLoaded) {
            // The sections are rebuilt before the dialog is shown, so the dialog always reflects
            // the current providers. The return value is the row of the current selection, or -1.
            int position = computeListPosition(providersByCategory);

            // If the dialog hasn't been created, create the dialog in its entirety, otherwise just refresh its contents
            if (locationDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View contentView = getLayoutInflater().inflate(R.layout.wp_sch_location_and_provider, null);
                builder.setInverseBackgroundForced(true);
                locationAdapter = new GroupedListAdapter(this);
                locationListView = (ListView)contentView.findViewById(R.id.LocationAndProvider_List);
                locationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The click handler is created once but reads providersByCategory, the
                        // field that is rebuilt on every open, so it works against the sections
                        // currently shown.
                        state.selectedProvider = (Provider)locationAdapter.getItem(position);
                        providerId = state.selectedProvider.getId();
                        int count = 0;
                        // Each section takes one header row plus one row per provider, so the
                        // first section whose running total passes the clicked position is the
                        // clicked provider's location. For example, with sections A holding 2
                        // providers and B holding 3, position 5 gives A a total of 3 and B a total
                        // of 7, so the location is B.
                        for (Category category : providersByCategory.keySet()) {
                            count += providersByCategory.get(category).size() + 1;
                            if (count > position) {
                                centerId = category.getCode();
                                break;
                            }
                        }

                        // selectedProvider is now set, so updateProviderDisplay skips resolving
                        // from preferences. It shows this provider with the location just
                        // computed.
                        updateProviderSection();
                        locationDialog.dismiss();
                    }
                });
                builder.setView(contentView);
                locationDialog = builder.create();
            }
            // Clear the list because we are about to reload the entire list
            locationAdapter.clear();
            // Put all of the lists into the adapter
            for (Category cat : providersByCategory.keySet()) {
                locationAdapter.addSection(cat.getName(), new ProviderRow(this, providersByCategory.get(cat)));
            }
            // Set once the sections are in, so the list keeps a view type for headers and one per section.
            locationListView.setAdapter(locationAdapter);
            locationAdapter.notifyDataSetChanged();
            locationDialog.show();
            if (position >= 0) {
                locationListView.setItemChecked(position, true);
                // The selection is scrolled into view 80 pixels below the top of the list. With no
                // match, choices are cleared and the list starts at the top.
                locationListView.setSelectionFromTop(position, 80);
            } else {
                locationListView.clearChoices();
                locationListView.setSelectionFromTop(0, 0);
            }
        }
    }

    private int computeListPosition(TreeMap<Category, ArrayList<Provider>> list) {
        // The map passed in, which is the dialog's field, is cleared and rebuilt. Each location
        // category gets a list, the providers are added to it, and empty categories are then
        // removed by findSelectedPosition.
        list.clear();
        ArrayList<Department> departments = state.providers.getDepartmentSection().getItems();
        HashMap<String, Category> hashMap = new HashMap<>();
        indexCategories(hashMap, list);
        assignProvidersToCategories(departments, hashMap, list);
        int position = findSelectedPosition(list);
        return position;
    }

    private void indexCategories(HashMap<String, Category> hashMap,
                                 TreeMap<Category, ArrayList<Provider>> list) {
        for (Category category : this.state.providers.getCategorySection().getItems()) {
            list.put(category, new ArrayList<Provider>());
            hashMap.put(category.getCode(), category);
        }
    }

    private int findSelectedPosition(TreeMap<Category, ArrayList<Provider>> list) {
        boolean matched = false;
        int position = 0;
        ArrayList<Category> categories = new ArrayList<>();
        for (Category category : list.keySet()) {
            // Empty categories are removed after the loop, not during it, so the TreeMap is not
            // changed while its keys are being iterated. They add no rows, which matches their
            // absence from the adapter.
            if (list.get(category).size() == 0) {
                categories.add(category);
                continue;
            }
            // Each section is sorted here. The adapter later shows the providers in this same
            // order, so the computed position lines up with the rows.
            Collections.sort(list.get(category));
            if (centerId.equals(category.getCode())) {
                int index = 0;
                for (Provider provider : list.get(category)) {
                    if (providerId.equals(provider.getId())) {
                        matched = true;
                        // The position is the rows of all earlier sections plus this section's
                        // header plus the provider's place in it. For example, with A holding 2
                        // providers and B holding 3, the second provider in B gives 3 + 2 = 5.
                        // Once matched, later sections add nothing.
                        position += ++index;
                        break;
                    }
                    index++;
                }
            }
            if (!matched) {
                position += list.get(category).size() + 1;
            }
        }
        for (Category category : categories) {
            list.remove(category);
        }
        return matched ? position : -1;
    }

    private void assignProvidersToCategories(
            ArrayList<Department> departments, HashMap<String, Category> hashMap,
            TreeMap<Category, ArrayList<Provider>> list) {
        for (Provider provider : state.providers.getProviderSection().getItems()) {
            for (String department : provider.getDepartmentIds()) {
                // Looks a department up through indexOf with a new Department made from the id, so
                // the lookup depends on Department.equals. Ids with no matching department are
                // skipped.
                int index = departments.indexOf(new Department(department));
                if (index >= 0) {
                    Category category = departments.get(index).getCenter();
                    // The department's center is mapped to the category instance held in the map
                    // by its code. A center with no category gives a null list and is skipped. The
                    // contains check stops a provider from being listed twice under one location
                    // when several of its departments share that center.
                    ArrayList<Provider> providers = list.get(hashMap.get(category.getCode()));
                    if (providers != null && !providers.contains(provider)) {
                        providers.add(provider);
                    }
                }
            }
        }
    }

    public void onFindAvailableTimes(View v)
    {
        if (buttonEnabled) {
            // Save the selection as the user's preference.
            saveSelection();
            // Sends only the selected provider's departments in the chosen center. For example,
            // with departments D1 in C1, D2 in C2 and D3 unknown, and centerId C1, the list sent
            // is [D1].
            HashMap<String, ArrayList<String>> providers = new HashMap<>(1);
            providers.put(state.selectedProvider.getId(), new ArrayList<>(state.selectedProvider.getDepartmentIds().size()));
            ArrayList<Department> departments = this.state.providers.getDepartmentSection().getItems();
            for (String id : state.selectedProvider.getDepartmentIds()) {
                int deptIndex = departments.indexOf(new Department(id));
                if (deptIndex < 0) {
                    continue;
                }
                Department provDept = departments.get(deptIndex);
                if (centerId.equals(provDept.getCenter().getCode())) {
                    providers.get(state.selectedProvider.getId()).add(id);
                }
            }
            // The visit type ids and center ids come from the visit-type response, and the service
            // id from the chosen reason. The origin is passed on so that the booking flow can
            // later send the completion intent.
            Intent intent = SlotsViewActivity.createIntent(this, providers,
                    state.visitTypes.getDetails().getVisitTypeIds(),
                    state.visitTypes.getDetails().getCenterIds(),
                    state.scheduling.getReasonSection().getReasons().get(reasonIndex).getServiceId(),
                    state.selectedProvider, origin);
            // FLAG_ACTIVITY_SINGLE_TOP reuses the slots screen if it is already on top instead of
            // stacking a copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        // The button is only pseudo-disabled, so ask the user to select a provider.
        else {
            showMessage(R.string.wp_locationandprovider_selectprovider, 0, false);
        }
    }

    private void saveSelection()
    {
        // Saves the reason by its code, but keys the provider preference by the reason's index, in
        // the same form that updateProviderDisplay parses.
        Category category = state.categories.get(reasonIndex);
        PreferenceStore.putString(PreferenceStore.getUserPrefix() + "Preference_Scheduling_Reason", category.getCode());
        // For the purposes of setting the user preference location and provider, prepend the user prefix.
        // For the preference, first get the index of the selected visit type.
        // If the type of visit changes, then the location and provider may be different.
        String userIdPref = PreferenceStore.getUserPrefix() + reasonIndex + "^";
        String providerId = state.selectedProvider.getId();
        PreferenceStore.putString(userIdPref + "Preference_Scheduling_Provider", centerId +
                "|" + providerId + "^");
    }

    // This method handles the view based on the intent.  The default case is
    // schedule an appointment but the end result for the user after the appointment is scheduled differs.
    // This method allows logic in one activity to be reused in multiple views.
    private void handleIntent(Intent intent) {
        origin = (ScheduleOrigin)intent.getSerializableExtra("epic.mychart.android.library.scheduling.library.EXTRA_ORIGIN");
        // Intents without an origin extra are treated as coming from the main screen.
        if (origin == null) {
            origin = ScheduleOrigin.MAIN_ACTIVITY;
        }

        String action = intent.getAction();
        // Any action other than the completion action only records the origin and leaves the
        // screen to load normally.
        if (action != null && action.equals("epic.mychart.android.library.scheduling.library.ACTION_COMPLETE")) {
            // Return to the main activity or what ever the previous activity is
            switch (origin) {
                case MAIN_ACTIVITY:
                    Intent mainIntent = new Intent(this, MainActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainIntent);
                    break;
                case APPOINTMENTS_ACTIVITY:
                    // The appointment list is opened only when it can be shown and the intent for
                    // the CSN can be built. If not, the activity still finishes below.
                    if (AppointmentListFragment.canShowAppointments()) {
                        Intent appointmentList = AppointmentListFragment.createIntentForCsn(this, intent.getStringExtra("epic.mychart.android.library.scheduling.library.EXTRA_CSN"));
                        // This case is unlikely hit
                        if (appointmentList == null) {
                            break;
                        }
                        appointmentList.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(appointmentList);
                    }
                    break;
                case LIBRARY:
                    setResult(RESULT_OK);
                    break;
            }
            // The activity finishes for every origin after the completion action, including
            // MESSAGE_BODY, which has no case of its own.
            finish();
        }
    }

    private void showProviderImage(Provider provider, ProviderImageView imageView, View loadingView) {
        // Hide the loading view as well as the provider image when images aren't enabled
        loadingView.setVisibility(View.GONE);
        if (ImageSettings.isEnabled()) {
            imageView.setVisibility(View.VISIBLE);
            // The image view receives both the provider and its name.
            imageView.setProviderImage(provider, provider.getName());
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false in every case. Progress on this screen is shown through the reason and
     * provider loading views.
     */
    @Override
    protected boolean isLoading()
    {
        return false;
    }
}
