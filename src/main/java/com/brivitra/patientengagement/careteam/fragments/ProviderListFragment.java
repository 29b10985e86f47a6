/*
 * Shows a patient's care team, or the providers of the current encounter, as a grid of cards
 * backed by a ViewModel scoped to the activity. onCreate reads the arguments and finds the
 * component host. onCreateView builds the views and adapter, then onViewCreated adds the context
 * switcher and binds the LiveData. Each data change goes through onProvidersLoaded, which fills
 * the adapter and rebuilds the sort and inactive-member controls. Those controls appear either as
 * an options submenu or as an inline container with a spinner and checkbox. Choosing a sort or
 * toggling the filter changes the shared ProviderListFilter in place and renders it again.
 */
package com.brivitra.patientengagement.careteam.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.provider.AboutMeProfile;
import com.brivitra.patientengagement.careteam.provider.CareTeamListItem;
import com.brivitra.patientengagement.careteam.provider.CareTeamMember;
import com.brivitra.patientengagement.careteam.provider.CareTeamMemberBio;
import com.brivitra.patientengagement.careteam.provider.CareTeamProvider;
import com.brivitra.patientengagement.careteam.provider.CareTeamViewModel;
import com.brivitra.patientengagement.careteam.provider.ProviderListFilter;
import com.brivitra.patientengagement.careteam.providerbio.CareTeamAdapter;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialController;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialUIModel;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.ArrayList;
import java.util.List;

public class ProviderListFragment extends Fragment
        implements View.OnClickListener,
        AdapterView.OnItemSelectedListener,
        Observer<ProviderListFilter>,
        CareTeamViewModel.ErrorCallback,
        IMyChartNowComponentAPI.OnMyChartNowContextSwitchListener {

    /**
     * required parameter for newInstance()
     */
    public static final String KEY_PATIENT_CONTEXT = "com.brivitra.patientengagement.careteam.fragments.ProviderListFragment.KEY_PATIENT_CONTEXT";
    /**
     * Both keys must be present in the arguments; onCreate reads neither value unless it finds
     * both.
     */
    public static final String KEY_IS_ENCOUNTER_SPECIFIC = "com.brivitra.patientengagement.careteam.fragments.ProviderListFragment.KEY_IS_ENCOUNTER_SPECIFIC";

    /**
     * Read once in onCreate; a null value leaves binding, the adapter and cell clicks inert.
     */
    @Nullable
    private PatientContext patientContext;
    /**
     * Selects which LiveData bindViewModel observes. onSwitchContext flips it when the switcher
     * changes context.
     */
    private boolean encounterSpecific;

    /**
     * Set in onCreate, which throws if no host is found. It launches drill-down fragments and gets
     * the first chance to handle web-service failures.
     */
    @Nullable
    private IComponentHost componentHost;

    /**
     * The LiveData currently observed. It is replaced on each bind, and the previous one is
     * detached first so only one source calls onChanged.
     */
    @Nullable
    private LiveData<ProviderListFilter> viewModelData;

    /**
     * Rebuilt in onSwitchContext so rows from the previous context do not carry over.
     */
    @Nullable
    private CareTeamAdapter adapter;

    @Nullable
    private RecyclerView recyclerView;

    @Nullable
    private View emptyListView;

    @Nullable
    private View loadingView;

    @Nullable
    private View switcherContainer;

    /**
     * Used when the filters appear in the options menu. It stays null when the layout supplies an
     * inline filter container, because onCreateOptionsMenu then returns early.
     */
    @Nullable
    private MenuItem filterMenuItem;

    /**
     * Inline filter panel from the layout. When present, the spinner and checkbox below are looked
     * up inside it by updateFilterViews.
     */
    @Nullable
    private View filterMenuContainer;

    @Nullable
    private CheckBox inactiveMembersCheckBox;

    @Nullable
    private AppCompatSpinner filterSpinner;

    @Nullable
    private TextView filterSpinnerLabel;

    /**
     * Loaded in onCreateView, registered on every resume and unregistered on every pause.
     */
    private PETutorialUIModel tutorialModel;

    /**
     * creates a new fragment with the required parameters
     *
     * @param patientContext     The current context for the patient
     * @param encounterSpecific  Indicates whether this list should display providers for the current encounter or populate the patient-wide care team.
     * @return A new instance of ProviderListFragment.
     */
    public static ProviderListFragment newInstance(@NonNull PatientContext patientContext, boolean encounterSpecific) {
        // The patient context goes into the arguments Bundle as a Parcelable, so the fragment can
        // be recreated from it.
        ProviderListFragment fragment = new ProviderListFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putBoolean(KEY_IS_ENCOUNTER_SPECIFIC, encounterSpecific);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Using the ViewModel architecture to ensure data survives rotations, also with callback to deal with errors on refresh.
     */
    private void bindViewModel() {
        // All three are needed: the activity scopes the ViewModel, the context is passed to the
        // loaders, and the patient context picks the data to load.
        if (getActivity() == null || getContext() == null || patientContext == null) {
            return;
        }

        // Puts the screen into a loading state: the empty message is hidden, the spinner shown and
        // every filter control dimmed and disabled until onProvidersLoaded or onFailure runs.
        if (emptyListView != null) {
            emptyListView.setVisibility(View.GONE);
        }

        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }

        if (filterMenuItem != null) {
            filterMenuItem.setEnabled(false);
            // An alpha of 100 out of 255 greys the icon; updateFilterMenu restores 255 once
            // options exist.
            filterMenuItem.getIcon().setAlpha(100);
        }

        if (filterMenuContainer != null) {
            if (filterSpinner != null && filterSpinnerLabel != null) {
                filterSpinner.setEnabled(false);
                filterSpinner.setAlpha(.5f);
                filterSpinnerLabel.setAlpha(.5f);
            }

            if (inactiveMembersCheckBox != null) {
                inactiveMembersCheckBox.setEnabled(false);
                inactiveMembersCheckBox.setAlpha(.5f);
            }
        }

        // Scoped to the activity, so loaded lists survive configuration changes and are shared
        // with other fragments of the same activity.
        CareTeamViewModel model = ViewModelProviders.of(getActivity()).get(CareTeamViewModel.class);
        if (viewModelData != null) {
            // Detaches from the previous source, such as the other context's list after a switch,
            // so stale data cannot overwrite the new list.
            viewModelData.removeObserver(this);
        }
        // Encounter providers need an EncounterContext. If encounterSpecific is true but the
        // context is patient-wide, the patient-wide list is loaded instead.
        if (encounterSpecific && patientContext instanceof EncounterContext) {
            viewModelData = model.getEncounterProviders(getContext(), (EncounterContext)patientContext, this);
        }
        else {
            viewModelData = model.getPatientProviders(getContext(), patientContext, this);
        }

        // Data already cached in the ViewModel is rendered at once, without waiting for the
        // observer to be dispatched once the lifecycle becomes active.
        ProviderListFilter cachedData = viewModelData.getValue();
        if (cachedData != null) {
            onProvidersLoaded(cachedData);
        }
        viewModelData.observe(this, this);
    }

    /**
     * Called from the inline checkbox. It changes the filter object held by the LiveData in place,
     * so it re-renders directly because no new value is posted.
     */
    private void applyInactiveFilter(CheckBox checkBox) {
        if (viewModelData == null) {
            return;
        }

        ProviderListFilter data = viewModelData.getValue();
        if (data == null || getContext() == null) {
            return;
        }

        // Re-renders only when the checkbox and the stored flag differ, which avoids needless
        // rebinds.
        if (data.isFilterEnabled() != checkBox.isChecked()) {
            data.setFilterEnabled(checkBox.isChecked());
            onProvidersLoaded(data);
        }
    }

    private void updateTitle() {
        if (getActivity() != null) {
            // The title follows the current context and is refreshed both on resume and after a
            // context switch.
            getActivity().setTitle(getString(encounterSpecific ? R.string.wp_treatment_team_activity_title : R.string.wp_care_team_activity_title));
        }
    }

    @Nullable
    private IComponentHost findComponentHost() {
        // The parent fragment is checked before the hosting context, so a host fragment nested in
        // an activity that is also a host takes priority.
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost)getParentFragment();
        }
        else if (getContext() instanceof IComponentHost) {
            return (IComponentHost)getContext();
        }

        return null;
    }

    private void setupSwitcher() {
        // The switcher only applies to an encounter; for a patient-wide context the container is
        // left as laid out.
        if (!(patientContext instanceof EncounterContext)) {
            return;
        }
        EncounterContext encounterContext = (EncounterContext)patientContext;
        // The switcher comes from an optional component API. If that API or its fragment is
        // unavailable, the container is hidden and the list keeps its initial context.
        IMyChartNowComponentAPI myChartNowComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        if (myChartNowComponentAPI == null) {
            switcherContainer.setVisibility(View.GONE);
            return;
        }

        IMyChartNowComponentAPI.IMyChartNowSwitcher myChartNowSwitcherFragment =
                myChartNowComponentAPI.getMyChartNowSwitcherFragment(encounterContext, "WB_CARETEAM");
        if (myChartNowSwitcherFragment == null) {
            switcherContainer.setVisibility(View.GONE);
            return;
        }

        // Evaluated left to right as (switcher shows Encounter) != encounterSpecific. If the
        // switcher's saved state disagrees with this fragment, for example the switcher is on
        // Encounter while encounterSpecific is false, the fragment adopts the switcher's context
        // before the list is bound.
        if (myChartNowSwitcherFragment.getCurrentContext() == IMyChartNowComponentAPI.MyChartNowSwitcherContext.Encounter != encounterSpecific) {
            onSwitchContext(myChartNowSwitcherFragment.getCurrentContext());
        }

        // The switcher fragment is a child of this fragment, placed in the switcher container
        // view.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.wp_careteam_providerlist_switchercontainerview, myChartNowSwitcherFragment.getFragment());
        transaction.commit();
    }

    /**
     * Rebuilds the options submenu from the current filter data. It starts disabled, and only an
     * inactive-member toggle or at least one sort option enables it again.
     */
    private void updateFilterMenu() {
        if (filterMenuItem == null) {
            return;
        }

        filterMenuItem.setEnabled(false);
        filterMenuItem.getIcon().setAlpha(100);

        if (viewModelData == null) {
            return;
        }

        ProviderListFilter data = viewModelData.getValue();
        if (data == null) {
            return;
        }

        if (viewModelData != null) {
            boolean enabled = false;
            SubMenu menu = filterMenuItem.getSubMenu();

            // The show-inactive toggle exists only for provider-only lists, and its check mark
            // mirrors the stored filter flag.
            MenuItem inactiveMenuItem = menu.findItem(R.id.wp_careteam_providerlist_filter_menu_showinactive_item);
            if (data.isProviderOnlyList()) {
                inactiveMenuItem.setVisible(true);
                inactiveMenuItem.setChecked(data.isFilterEnabled());
                enabled = true;
            }
            else {
                inactiveMenuItem.setVisible(false);
            }

            ArrayList<ProviderListFilter.SortOption> sortOptions = null;
            if (getContext() != null) {
                sortOptions = data.getSortOptions(getContext());
            }
            MenuItem sortMenuItem = menu.findItem(R.id.wp_careteam_providerlist_filter_menu_sortby_item);
            // clear any old sort items
            menu.removeGroup(R.id.wp_careteam_providerlist_filter_menu_sortby_group);
            if (sortOptions != null && !sortOptions.isEmpty()) {
                sortMenuItem.setVisible(true);

                ProviderListFilter.SortOption selectedOption = data.getSortOption();
                for (ProviderListFilter.SortOption item : sortOptions) {
                    // The most-recently-visited option is skipped when there is no linked
                    // organization; the remaining options are still added.
                    if(item.getId() == R.id.wp_careteam_providerlist_filter_menu_sortby_most_recently_visited_item && !data.hasLinkedOrganization()){
                        continue;
                    }
                    MenuItem sortOption = menu.add(R.id.wp_careteam_providerlist_filter_menu_sortby_group, item.getId(), 0, item.getLabel());
                    // Matching is by id, which marks the active sort even when the option object
                    // is a new instance.
                    if (item.getId() == selectedOption.getId()) {
                        sortOption.setChecked(true);
                    }
                }
                // Makes the sort group exclusive, so checking one option unchecks the others as
                // with radio buttons.
                menu.setGroupCheckable(R.id.wp_careteam_providerlist_filter_menu_sortby_group, true, true);
                enabled = true;
            }
            else {
                sortMenuItem.setVisible(false);
            }

            filterMenuItem.setEnabled(enabled);
            // Full opacity when something can be chosen, otherwise the same greyed alpha used
            // while loading.
            filterMenuItem.getIcon().setAlpha(enabled ? 255 : 100);
        }
    }

    /**
     * Fills the inline filter panel. The child views are looked up again on every call, and the
     * method stops quietly if any is missing or no data is loaded yet.
     */
    private void updateFilterViews() {
        if (filterMenuContainer == null || getContext() == null) {
            return;
        }

        filterSpinner = filterMenuContainer.findViewById(R.id.wp_careteam_filter_spinner);
        filterSpinnerLabel = filterMenuContainer.findViewById(R.id.wp_careteam_filter_spinner_label);
        inactiveMembersCheckBox = filterMenuContainer.findViewById(R.id.wp_careteam_inactive_members_checkbox);
        if (filterSpinner == null || filterSpinnerLabel == null || inactiveMembersCheckBox == null) {
            return;
        }

        if (viewModelData == null) {
            return;
        }

        ProviderListFilter data = viewModelData.getValue();
        if (data == null) {
            return;
        }

        boolean enabled = false;

        // The checkbox is made invisible rather than gone, so the row keeps its layout space.
        if (data.isProviderOnlyList()) {
            inactiveMembersCheckBox.setOnClickListener(this);
            inactiveMembersCheckBox.setChecked(data.isFilterEnabled());
            inactiveMembersCheckBox.setVisibility(View.VISIBLE);
            inactiveMembersCheckBox.setEnabled(true);
            inactiveMembersCheckBox.setAlpha(1.0f);
            enabled = true;
        }
        else {
            inactiveMembersCheckBox.setVisibility(View.INVISIBLE);
        }

        ArrayList<ProviderListFilter.SortOption> sortOptions = data.getSortOptions(getContext());
        if (!sortOptions.isEmpty()) {
            // The spinner labels come from the full option list. The most-recently-visited entry
            // is then removed from both the adapter and sortOptions, so spinner positions and list
            // indices stay aligned.
            ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<>(getContext(), R.layout.wp_careteam_spinner_item, data.getSortOptionLabels(getContext()));
            spinnerAdapter.setDropDownViewResource(R.layout.wp_careteam_spinner_dropdown_item);
            ProviderListFilter.SortOption selectedOption = data.getSortOption();
            for(ProviderListFilter.SortOption item : sortOptions){
                if(item.getId() == R.id.wp_careteam_providerlist_filter_menu_sortby_most_recently_visited_item && !data.hasLinkedOrganization()){
                    spinnerAdapter.remove(item.getLabel());
                    sortOptions.remove(item);
                    // Only one such entry is expected, so breaking right after removal avoids
                    // iterating over a list that was just changed.
                    break;
                }
            }

            filterSpinner.setAdapter(spinnerAdapter);
            filterSpinner.setOnItemSelectedListener(this);

            // Finds the index of the stored sort by id. For example, with options [Name,
            // Specialty] and Specialty stored, the selection becomes 1.
            for (int i = 0; i < sortOptions.size(); i++) {
                if (sortOptions.get(i).getId() == selectedOption.getId()) {
                    filterSpinner.setSelection(i);
                }
            }
            filterSpinner.setVisibility(View.VISIBLE);
            filterSpinner.setEnabled(true);
            filterSpinner.setAlpha(1.0f);
            // Reads "sort by" followed by the selected label, so accessibility services announce
            // the current choice.
            filterSpinner.setContentDescription(getContext().getResources().getString(R.string.wp_care_team_sorting_sort_by_label) + " " + filterSpinner.getSelectedItem());

            filterSpinnerLabel.setAlpha(1.0f);
            filterMenuContainer.findViewById(R.id.wp_careteam_filter_spinner_label).setVisibility(View.VISIBLE);
            enabled = true;
        }
        else {
            filterSpinner.setVisibility(View.GONE);
            filterMenuContainer.findViewById(R.id.wp_careteam_filter_spinner_label).setVisibility(View.GONE);
        }

        // The whole panel is hidden when it has neither the checkbox nor the spinner to show.
        if (!enabled) {
            filterMenuContainer.setVisibility(View.GONE);
        }
        else {
            filterMenuContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The single render path for new data, cached data and local filter or sort changes. A null
     * filter renders as an empty list, and the loading view is hidden last, after both filter UIs
     * are rebuilt.
     */
    public void onProvidersLoaded(@Nullable ProviderListFilter providerListFilter) {
        if (adapter != null) {
            adapter.setTeamData(providerListFilter);
        }
        if (emptyListView != null) {
            boolean hasProviders = providerListFilter != null && providerListFilter.hasAnyProviders();
            emptyListView.setVisibility(!hasProviders ? View.VISIBLE : View.GONE);
        }
        updateFilterMenu();
        updateFilterViews();
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFailure(WebServiceFailedException error) {
        if (emptyListView != null) {
            emptyListView.setVisibility(View.VISIBLE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        if (componentHost == null || !componentHost.handleWebServiceTaskFailed(error)) {
            if (getContext() != null) {
                Toast.makeText(getContext(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fires when the LiveData viewModelData has data to display, or when data is updated.
     */
    @Override
    public void onChanged(@Nullable ProviderListFilter providerListFilter) {
        onProvidersLoaded(providerListFilter);
    }

    /**
     * Click handler for the inactive member checkbox and provider list cells.
     * @param view the cell that was clicked on.
     */
    @Override
    public void onClick(View view) {
        // The inline checkbox shares this listener with the list cells and is told apart by its
        // view id.
        if (view.getId() == R.id.wp_careteam_inactive_members_checkbox) {
            applyInactiveFilter((CheckBox)view);
            return;
        }

        if (recyclerView == null || adapter == null || componentHost == null) {
            return;
        }

        // Maps the clicked cell to its adapter position. Positions past the end, and entries that
        // are not care-team items, are ignored.
        int itemPosition = recyclerView.getChildLayoutPosition(view);
        List<Object> items = adapter.getItems();
        if (itemPosition >= items.size()) {
            return;
        }

        Object item = items.get(itemPosition);
        if (!(item instanceof CareTeamListItem)) {
            return;
        }

        CareTeamListItem listItem = (CareTeamListItem)item;
        // launch a ProviderBioFragment since we are given an EncounterContext
        if (listItem instanceof CareTeamMember && patientContext instanceof EncounterContext) {
            CareTeamMember ctm = (CareTeamMember)listItem;
            ProviderBioFragment fragment;
            if (listItem instanceof AboutMeProfile) {
                fragment = ProviderBioFragment.newInstance((EncounterContext) patientContext, new CareTeamMemberBio((AboutMeProfile) ctm), ctm.isFeatured());
            }
            else {
                fragment = ProviderBioFragment.newInstance((EncounterContext) patientContext, ctm.getProviderID(), ctm.isFeatured());
            }
            componentHost.launchComponentFragment(fragment, NavigationType.DRILLDOWN);
        }
        // show an OutpatientProviderDetailFragment for this CareTeamProvider
        else if (listItem instanceof CareTeamProvider && patientContext != null && getFragmentManager() != null) {
            OutpatientProviderDetailFragment providerDetailFragment = OutpatientProviderDetailFragment.newInstance(patientContext, (CareTeamProvider)listItem);
            providerDetailFragment.show(getFragmentManager(), "com.brivitra.patientengagement.careteam.fragments.ProviderListFragment#providerDetailFragment");
        }
    }

    /**
     * standard onCreate lifecycle hook
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments missing either key leave patientContext null and encounterSpecific false.
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT) && getArguments().containsKey(KEY_IS_ENCOUNTER_SPECIFIC)) {
            patientContext = getArguments().getParcelable(KEY_PATIENT_CONTEXT);
            encounterSpecific = getArguments().getBoolean(KEY_IS_ENCOUNTER_SPECIFIC);
        }

        // A host is required, so the fragment fails on creation rather than later on the first
        // click or failure.
        if (findComponentHost() == null) {
            throw new IllegalStateException("ProviderListFragment requires a component host");
        }

        componentHost = findComponentHost();
        // Registers for onCreateOptionsMenu and onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    /**
     * standard onCreateOptionsMenu lifecycle hook
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // When the layout provides the inline filter panel, the menu version is not added.
        if (filterMenuContainer != null) {
            return;
        }

        // The menu is inflated only if the item is not already there, which keeps repeated menu
        // creation from adding duplicates.
        filterMenuItem = menu.findItem(R.id.wp_careteam_providerlist_filter_menu);
        if (filterMenuItem == null) {
            inflater.inflate(R.menu.wp_careteam_providerlist_filter_menu, menu);
            filterMenuItem = menu.findItem(R.id.wp_careteam_providerlist_filter_menu);
        }
        updateFilterMenu();
    }

    /**
     * standard onCreateView lifecycle hook
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_careteam_providerlist_fragment, container, false);

        loadingView = view.findViewById(R.id.wp_careteam_providerlist_loadingview);
        emptyListView = view.findViewById(R.id.wp_careteam_providerlist_emptylist_textview);
        switcherContainer = view.findViewById(R.id.wp_careteam_providerlist_switchercontainerview);

        filterMenuContainer = view.findViewById(R.id.wp_careteam_providerlist_menucontainerview);
        // Data is usually not loaded yet, so this call normally returns early; bindViewModel fills
        // the panel later.
        updateFilterViews();

        if (patientContext != null && getContext() != null) {
            recyclerView = view.findViewById(R.id.wp_careteam_providerlist_recyclerview);
            // Sets RecyclerView's fixed-size hint.
            recyclerView.setHasFixedSize(true); // performance: tells RecyclerView layout changes do not change content size

            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            adapter = new CareTeamAdapter(patientContext, this, layoutManager, getContext());
            recyclerView.setAdapter(adapter);

            if (layoutManager instanceof GridLayoutManager) {
                final GridLayoutManager gridLayoutManager = (GridLayoutManager)layoutManager;
                // Recomputes the column count whenever the fragment's root width changes.
                view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        int width = right - left;
                        // Same width as before, so the card is not measured again on every layout
                        // pass.
                        if (width == oldRight - oldLeft) {
                            return;
                        }

                        // work out how many cards fit in a row from the measured width of one card and the margins
                        LayoutInflater inflater = LayoutInflater.from(recyclerView.getContext());
                        View item = inflater.inflate(R.layout.wp_careteam_providerlist_item, recyclerView, false);
                        item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        int idealItemWidth = item.getMeasuredWidth();
                        // Usable width is the view width minus a general margin on each side. Each
                        // card takes its measured width plus twice the margin sum. For example, a
                        // width of 1080 with margins of 16 and 8 gives 1048 / (300 + 48) ≈ 3.01,
                        // so 3 columns for a 300-wide card.
                        double screenWidth = (double) width - getResources().getDimension(R.dimen.wp_general_margin) * 2.0F;
                        float defaultMargin = getResources().getDimension(R.dimen.wp_general_margin);
                        float smallMargin = getResources().getDimension(R.dimen.wp_general_margin_half);
                        float horizontalMargin = defaultMargin + smallMargin;
                        double itemsPerScreenWidth = screenWidth / ((double) idealItemWidth + horizontalMargin * 2.0F);
                        // The cast truncates, and the floor of 1 keeps a column when a card is
                        // wider than the screen.
                        int columns = Math.max(1, (int) itemsPerScreenWidth);
                        boolean gridChanged = columns != gridLayoutManager.getSpanCount();
                        if (gridChanged) {
                            gridLayoutManager.setSpanCount(columns);
                            // A full refresh is done because changing the span count alters how
                            // every cell is laid out.
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }

            // The organization's theme background is applied to both the root view and the list.
            if (patientContext.getOrganization() != null) {
                int color = patientContext.getOrganization().getTheme().getBackgroundColor();
                view.setBackgroundColor(color);
                recyclerView.setBackgroundColor(color);
            }
        }
        tutorialModel = PETutorialController.loadTutorialFromJsonRes(getContext(), R.raw.care_team_tutorial, patientContext);
        return view;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Handles picks in the inline sort spinner, whose positions index the shown options.
        if (viewModelData == null || getContext() == null) {
            return;
        }

        ProviderListFilter data = viewModelData.getValue();
        if (data == null) {
            return;
        }

        ArrayList<ProviderListFilter.SortOption> sortOptions = data.getSortOptions(getContext());
        // The position is checked against the options shown in the spinner, which leave out the
        // most-recently-visited option when there is no linked organization.
        if (!data.hasLinkedOrganization()) {
            for (int i = 0; i < sortOptions.size(); i++) {
                if (sortOptions.get(i).getId() == R.id.wp_careteam_providerlist_filter_menu_sortby_most_recently_visited_item) {
                    sortOptions.remove(i);
                    break;
                }
            }
        }
        if (position < sortOptions.size()) {
            ProviderListFilter.SortOption item = sortOptions.get(position);
            // The spinner also reports its initial selection, so a re-render happens only when the
            // sort really changes.
            if (data.getSortOption().getId() != item.getId()) {
                data.setSortOption(item);
                onProvidersLoaded(data);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Handles when someone chooses a sort option or toggles the inactive filter from the options menu.
     * @param item The sort option or filter item that was toggled.
     * @return True if the item was handled here, otherwise the result of the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns true without handling anything when no list is loaded.
        if (viewModelData == null) {
            return true;
        }

        ProviderListFilter data = viewModelData.getValue();
        if (data == null || getContext() == null) {
            return true;
        }

        if (item.getItemId() == R.id.wp_careteam_providerlist_filter_menu_showinactive_item) {
            // The check mark of the inactive-member toggle is flipped here by hand, then the
            // filter flag is synced to it.
            item.setChecked(!item.isChecked());
            if (data.isFilterEnabled() != item.isChecked()) {
                data.setFilterEnabled(item.isChecked());
                onProvidersLoaded(data);
            }
            return true;
        }

        // Sort items were added to the menu with each option's id as the item id, so the option is
        // found by matching ids.
        ArrayList<ProviderListFilter.SortOption> sortOptions = data.getSortOptions(getContext());
        for (ProviderListFilter.SortOption sortOption : sortOptions) {
            if (item.getItemId() == sortOption.getId()) {
                item.setChecked(true);

                if (data.getSortOption().getId() != sortOption.getId()) {
                    data.setSortOption(sortOption);
                    onProvidersLoaded(data);
                }

                return true;
            }
        }

        // Items that are neither the toggle nor a sort option go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        PETutorialController.unregisterTutorial(tutorialModel);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle();
        // Requested again on resume so the menu is rebuilt when the fragment comes back.
        setHasOptionsMenu(true);
        PETutorialController.registerTutorial(tutorialModel, this);
    }

    /**
     * Switches the context to current encounter or patient-wide.
     * @param context Represents the context the viewModelData list should display data in.
     */
    @Override
    public void onSwitchContext(IMyChartNowComponentAPI.MyChartNowSwitcherContext context) {
        // Any context other than Encounter means patient-wide, and repeating the current context
        // does nothing.
        boolean newContext = context == IMyChartNowComponentAPI.MyChartNowSwitcherContext.Encounter;
        if (newContext == encounterSpecific) {
            return;
        }

        encounterSpecific = newContext;

        // reload the adapter in light of the new context
        if (patientContext != null && recyclerView != null && getContext() != null) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            // A new adapter drops the rows of the previous context before the other list is bound.
            adapter = new CareTeamAdapter(patientContext, this, layoutManager, getContext());
            recyclerView.setAdapter(adapter);
        }

        updateTitle();
        // Swaps observation to the other context's LiveData and shows the loading state until it
        // delivers.
        bindViewModel();
    }

    /**
     * standard onViewCreated lifecycle hook; sets up switcher and binds view model
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The switcher is set up before binding, so a context adopted from the switcher decides
        // which list is loaded first.
        setupSwitcher();
        bindViewModel();
    }
}
