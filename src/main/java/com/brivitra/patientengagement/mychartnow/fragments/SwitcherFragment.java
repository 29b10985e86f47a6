/*
 * Builds a row of one or two tabs that lets the user move between an encounter view and a patient
 * view. The encounter context and the feature type come from the fragment arguments, and
 * onCreateView reads them to build the tabs. The encounter tab is always added once both are
 * present, and the patient tab is added only when the feature grants patient security. Each tab
 * click updates currentContext and is reported to the parent fragment when it listens for context
 * switches. Badge counts are worked out from alerts when the view is built and again on each
 * patient-alert-invalidated local broadcast, and the receiver is unregistered in onDestroyView.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import static com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI.MyChartNowSwitcherContext.Encounter;
import static com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI.MyChartNowSwitcherContext.Patient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.alerts.IPEAlert;
import com.brivitra.patientengagement.core.alerts.IPEAlert.PEAlertType;
import com.brivitra.patientengagement.core.alerts.IPEEncounterAlert;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI.IMyChartNowSwitcher;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI.MyChartNowSwitcherContext;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.models.NowActivity;
import com.brivitra.patientengagement.mychartnow.models.NowContextType;
import com.brivitra.patientengagement.mychartnow.views.NowSwitcherItemView;

import java.util.List;

/**
 * A {@link Fragment} that handles switching between the encounter and patient contexts in MyChart Now
 */
public class SwitcherFragment extends Fragment implements IMyChartNowSwitcher {
    /**
     * Argument bundle keys: newInstance writes them, and getEncounterContext and getFeatureType
     * read them back.
     */
    private static final String KEY_ENCOUNTER_CONTEXT = "com.brivitra.patientengagement.mychartnow.fragments.NowSwitcherFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_FEATURE_TYPE = "com.brivitra.patientengagement.mychartnow.fragments.NowSwitcherFragment.KEY_FEATURE_TYPE";

    private LinearLayout container;
    private NowSwitcherItemView encounterTab;
    private NowSwitcherItemView patientTab;

    /**
     * Defaults to Encounter. onTabSelected overwrites it, and onCreateView uses it to pick which
     * tab starts selected, so a rebuilt view keeps the last choice made on this instance.
     */
    private IMyChartNowComponentAPI.MyChartNowSwitcherContext currentContext = Encounter;

    /**
     * Registered in onCreateView and unregistered in onDestroyView. On any matching broadcast it
     * recomputes both badges from the argument contexts, since the intent itself is ignored.
     */
    private final BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            updateBadgeCounts();
        }
    };

    public SwitcherFragment() {
        super();
    }

    /**
     * The feature type is stored as its enum ordinal, with -1 standing for null, and
     * getFeatureType reverses this. For example, the third NowActivity constant is stored as 2 and
     * read back as values()[2].
     */
    public static IMyChartNowSwitcher newInstance(EncounterContext encounterContext, NowActivity featureType) {
        SwitcherFragment fragment = new SwitcherFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        args.putInt(KEY_FEATURE_TYPE, featureType == null ? -1 : featureType.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    private EncounterContext getEncounterContext() {
        // Returns null when there are no arguments or the key is absent, and onCreateView then
        // shows no tabs.
        if (getArguments() == null || !getArguments().containsKey(KEY_ENCOUNTER_CONTEXT)) return null;
        return getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
    }

    /**
     * The label and icon depend on both the context type and the feature type. A width of 0 with
     * weight 1.0 makes every added tab share the row equally, so one tab fills it and two tabs
     * split it in half. The container must already be inflated because the tab is appended to it
     * here.
     */
    private NowSwitcherItemView createTab(MyChartNowSwitcherContext context, @NonNull NowContextType contextType) {
        NowSwitcherItemView tab = new NowSwitcherItemView(getContext());
        tab.setSwitcherContext(context);
        NowActivity featureType = getFeatureType();
        tab.setLabel(contextType.getTabName(featureType));
        tab.setImage(contextType.getTabIcon(featureType));
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only NowSwitcherItemView clicks carry a switcher context, so any other view is
                // ignored.
                if (v instanceof NowSwitcherItemView) {
                    NowSwitcherItemView tab = (NowSwitcherItemView) v;
                    onTabSelected(tab);
                }
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        container.addView(tab, params);
        return tab;
    }

    private void onTabSelected(@Nullable NowSwitcherItemView selectedTab) {
        // A null tab, or a tab without a context, changes nothing and notifies no one.
        if (selectedTab == null) return;

        MyChartNowSwitcherContext selectedContext = selectedTab.getSwitcherContext();
        if (selectedContext != null) {
            currentContext = selectedContext;

            // Update the UI
            boolean encounterTabSelected = selectedContext == Encounter;
            // Exactly one tab ends up selected. Both tabs animate, so the old tab deselects while
            // the new one selects.
            boolean personalTabSelected = selectedContext == Patient;
            // Either tab may be null: the patient tab is absent without patient security, and both
            // are absent when onCreateView returned early.
            if (encounterTab != null) {
                encounterTab.setSelectedAnimated(encounterTabSelected, true);
            }
            if (patientTab != null) {
                patientTab.setSelectedAnimated(personalTabSelected, true);
            }

            // Call the callback
            Fragment parent = getParentFragment();
            // Only the parent fragment is notified, not the activity, and only when it implements
            // the listener interface.
            if (parent != null && parent instanceof IMyChartNowComponentAPI.OnMyChartNowContextSwitchListener) {
                ((IMyChartNowComponentAPI.OnMyChartNowContextSwitchListener)parent).onSwitchContext(selectedContext);
            }
        }
    }

    @Nullable
    private NowActivity getFeatureType() {
        NowActivity featureType = null;
        if (getArguments() != null && getArguments().containsKey(KEY_FEATURE_TYPE)) {
            int feature = getArguments().getInt(KEY_FEATURE_TYPE);
            // The stored value is either -1 or an ordinal written by newInstance. -1 maps back to
            // null, and any other value indexes values() directly.
            featureType = feature == -1 ? null : NowActivity.values()[feature];
        }
        return featureType;
    }

    /**
     * Each badge falls back to 0 when its encounter or patient, or the feature type, is missing,
     * so a tab never keeps a stale count.
     */
    private void updateBadgeCounts() {
        EncounterContext encounterContext = getEncounterContext();
        NowActivity featureType = getFeatureType();
        IPEEncounter encounter = null;
        IPEPatient patient = null;
        if (encounterContext != null) {
            encounter = encounterContext.getEncounter();
            patient = encounterContext.getPatient();
        }

        if (encounterTab != null) {
            int badgeCount = 0;
            if (encounter != null && featureType != null) {
                // Encounter alerts are fetched for this context's patient and counted against the
                // feature's encounter-specific alert types. The patient tab below counts the
                // patient's own alerts against the feature's general alert types.
                List<IPEEncounterAlert> alerts = encounter.getAlerts(encounterContext.getPatient());
                badgeCount = PEAlertType.getEncounterBadgeCountForAlertTypes(alerts, featureType.getEncounterSpecificAlertTypes());
            }
            encounterTab.setBadgeCount(badgeCount);
        }
        if (patientTab != null) {
            int badgeCount = 0;
            if (patient != null && featureType != null) {
                List<? extends IPEAlert> alerts = patient.getAlerts();
                badgeCount = PEAlertType.getBadgeCountForAlertTypes(alerts, featureType.getAlertTypes());
            }
            patientTab.setBadgeCount(badgeCount);
        }
    }

    @Override
    public MyChartNowSwitcherContext getCurrentContext() {
        return currentContext;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view can be created more than once on the same instance. Old tabs are removed and
        // their references dropped, so badge updates and selection never touch views from a
        // discarded layout.
        if (this.container != null) {
            this.container.removeAllViews();
            this.container = null;
            encounterTab = null;
            patientTab = null;
        }
        this.container = (LinearLayout)inflater.inflate(R.layout.wp_mychart_now_switcher_fragment, container, false);

        NowActivity featureType = getFeatureType();
        EncounterContext context = getEncounterContext();
        // Missing feature, context or encounter returns an empty row, with no tabs built and no
        // receiver registered.
        if (featureType == null || context == null || context.getEncounter() == null) return this.container;

        // Parses the encounter's now-context string. An unrecognised value yields null, and the
        // row is then left empty.
        NowContextType nowContextType = NowContextType.getValueFromString(context.getEncounter().getNowContext());
        if (nowContextType == null) {
            return this.container;
        }

        // Set up the elevation outline
        if (container != null) {
            Context fragContext = getContext();
            // Elevation and the bounds outline are set on the parent ViewGroup passed in, not on
            // the inflated row. The elevation falls back to 0 when the fragment has no context.
            float elevation = fragContext != null ? fragContext.getResources().getDimensionPixelSize(R.dimen.wp_mychart_now_switcher_elevation) : 0f;
            container.setOutlineProvider(ViewOutlineProvider.BOUNDS);
            container.setElevation(elevation);
        }

        // Set up the tab entries
        encounterTab = createTab(Encounter, nowContextType);
        // The tabs start selected without animation, matching currentContext.
        encounterTab.setSelectedAnimated(currentContext == Encounter, false);

        // The patient tab uses NowContextType.None for its label and icon rather than the
        // encounter's context type.
        if (featureType.hasSecurityForPatient(context)) {
            patientTab = createTab(Patient, NowContextType.None);
            patientTab.setSelectedAnimated(currentContext == Patient, false);
        }

        // Set up the listener to update the badge count
        final Context context1 = getContext();
        if (context1 != null) {
            // Listens only for the patient-alert-invalidated action, through the app-local
            // broadcast manager.
            LocalBroadcastManager.getInstance(context1).registerReceiver((alertReceiver), new IntentFilter("WPAPIAlerts.Patient_Alert_Invalidated"));
        }

        // Set the initial badge counts
        updateBadgeCounts();
        // Returns the row whether or not a patient tab was added.
        return this.container;
    }

    @Override
    public void onDestroyView() {
        // Unregisters before super.onDestroyView so no badge update runs against a destroyed view.
        Context context1 = getContext();
        if (context1 != null) {
            LocalBroadcastManager.getInstance(context1).unregisterReceiver(alertReceiver);
        }
        super.onDestroyView();
    }

}
