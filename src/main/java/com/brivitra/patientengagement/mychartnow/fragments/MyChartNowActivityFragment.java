/*
 * Shows an optional header and a grid of buttons, one for each Now feature whose activity passes
 * the encounter security check. All inputs come from the arguments set in newInstance.
 * onCreateView styles the header, finds the grid and registers a local broadcast receiver.
 * onViewCreated then fills the grid, and each patient-alert-invalidated broadcast rebuilds it
 * until onDestroyView unregisters the receiver. The whole fragment view is hidden when no feature
 * qualifies. Tapping a button passes the activity's launch fragment to a component host.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.SmartGridLayout;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.models.NowFeature;

import java.util.ArrayList;

/**
 * Displays small buttons for each activity that is part of the now activity list.
 */

public class MyChartNowActivityFragment extends Fragment {

    /**
     * These argument keys are written only by newInstance and read back by the private getters,
     * which return null when a key is absent.
     */
    private static final String KEY_PATIENT_CONTEXT = ".mychartnow.MyChartNowActivityFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_ENCOUNTER_CONTEXT = ".mychartnow.MyChartNowActivityFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_ACTIVITIES = ".mychartnow.MyChartNowActivityFragment.KEY_ACTIVITIES";
    private static final String KEY_ACTIVITY_HEADER_LABEL = ".mychartnow.MyChartNowActivityFragment.KEY_ACTIVITY_HEADER_LABEL";

    private SmartGridLayout activityGrid;
    /**
     * One receiver object lives as long as the fragment, so the unregister call in onDestroyView
     * removes the same instance that onCreateView registered.
     */
    private BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MyChartNowActivityFragment.this.refreshActivities();
        }
    };

    /**
     * All inputs go into the arguments bundle rather than fields, so the fragment can be rebuilt
     * from them when it is recreated.
     */
    public static Fragment newInstance(PatientContext patientContext, EncounterContext encounterContext, ArrayList<NowFeature> activities, CharSequence activityHeaderLabel) {
        Fragment activityFragment = new MyChartNowActivityFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        args.putParcelableArrayList(KEY_ACTIVITIES, activities);
        args.putCharSequence(KEY_ACTIVITY_HEADER_LABEL, activityHeaderLabel);
        activityFragment.setArguments(args);
        return activityFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wp_mychart_now_activity_fragment, container, false);
        CharSequence headerLabel = getHeaderLabel();
        TextView headerTextView = (TextView) v.findViewById(R.id.wp_mychart_now_activities_header);
        // A null, empty or whitespace-only label hides the header entirely.
        if (headerLabel == null || StringUtils.isNullOrWhiteSpace(headerLabel)) {
            headerTextView.setVisibility(View.GONE);
        } else {
            // The theme colour is applied only when the organization and its theme exist;
            // otherwise the layout's own text colour stays.
            if (getPatientContext() != null && getPatientContext().getOrganization() != null && getPatientContext().getOrganization().getTheme() != null) {
                headerTextView.setTextColor(getPatientContext().getOrganization().getTheme().getSecondaryHeaderTextColor());
            }
            // The label is upper-cased, using the default locale, only when the
            // wp_is_right_to_left resource is false.
            if (getContext() != null && getContext().getResources() != null && !getContext().getResources().getBoolean(com.brivitra.patientengagement.core.R.bool.wp_is_right_to_left)){
                headerLabel = headerLabel.toString().toUpperCase();
            }
            headerTextView.setText(headerLabel);
            headerTextView.setVisibility(View.VISIBLE);
        }

        activityGrid = v.findViewById(R.id.activity_grid);
        // The item width dimension is rounded to whole pixels, for example 88.6 becomes 89.
        activityGrid.setItemWidth(Math.round(getResources().getDimension(R.dimen.wp_main_pt_activity_item_width)));

        Context context = getContext();
        if (context != null) {
            // The action string must match the broadcast sender's action exactly, or refreshes
            // never arrive.
            LocalBroadcastManager.getInstance(context).registerReceiver(alertReceiver, new IntentFilter("WPAPIAlerts.Patient_Alert_Invalidated"));
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        Context context = getContext();
        if (context != null) {
            // This unregisters the receiver before the view goes away, pairing with the
            // registration in onCreateView.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(alertReceiver);
        }

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The grid is filled here because activityGrid has already been assigned in onCreateView.
        updateVisibility(view);
    }

    /**
     * Rebuilds the activity buttons and updates the view visibility based on whether any activity is available
     * for the encounter.
     *
     * @param view The root view of this fragment. Will be shown or hidden depending on the functionality of this class.
     */
    private void updateVisibility(@NonNull View view) {
        ArrayList<NowFeature> activities = getActivities();
        PatientContext patientContext = getPatientContext();
        EncounterContext encounterContext = getEncounterContext();
        // Without both contexts this returns early and leaves the view's current visibility and
        // buttons as they are.
        if (patientContext == null || encounterContext == null) {
            return;
        }
        boolean hasValidActivities = false;
        // A null activity list leaves hasValidActivities false, so the view is hidden below.
        if (activities != null && activityGrid != null) { //there are activities to display
            // Old buttons are cleared first so a broadcast-driven rebuild does not duplicate them.
            activityGrid.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (final NowFeature feature : activities) {
                // Only features that pass the security check get buttons. For example, with three
                // features where one fails, two buttons are shown.
                if (feature.getActivity().hasSecurityForEncounter(encounterContext)) {
                    hasValidActivities = true;
                    View activityView = createActivityButton(inflater, feature);
                    activityView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchActivity(feature);
                        }
                    });
                    activityGrid.addView(activityView);
                }
            }
        }

        // Hiding also covers an empty list and a list where every feature fails the security
        // check.
        if (!hasValidActivities) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Create a button for the given feature, showing its icon, name and badge count.
     *
     * @param inflater Used to inflate the button layout.
     * @param f The NowFeature that contains the information necessary to create this activity view.
     * @return The activity view, not yet attached to the parent view.
     */
    private View createActivityButton(LayoutInflater inflater, NowFeature f) {
        // Inflating against the grid without attaching it gives the button the grid's layout
        // params; updateVisibility adds it afterwards.
        View v = inflater.inflate(R.layout.wp_mychart_now_activity_button, activityGrid, false);
        ImageView activityImage = v.findViewById(R.id.MainMenuButton_Image);
        TextView activityBadge = v.findViewById(R.id.MainMenuButton_Badge);
        TextView activityName = v.findViewById(R.id.MainMenuButton_Text);

        activityImage.setImageDrawable(f.getDrawable(getContext()));
        String displayName = f.getDisplayName(getContext());
        activityName.setText(displayName);

        // A zero or negative count clears and hides the badge.
        int badgeCount = f.getBadgeCount(getEncounterContext());
        if (badgeCount > 0) {
            activityBadge.setText(String.valueOf(badgeCount));
            activityBadge.setVisibility(View.VISIBLE);
        } else {
            activityBadge.setText("");
            activityBadge.setVisibility(View.GONE);
        }

        // With a badge, the accessibility label is formatted from the name and count, for example
        // the name and "3". Otherwise, or without a context, it is just the name.
        if (getContext() != null && badgeCount > 0) {
            v.setContentDescription(getContext().getString(R.string.wp_now_activity_button_acc_label, displayName, String.valueOf(badgeCount)));
        } else {
            v.setContentDescription(displayName);
        }

        return v;
    }

    private void launchActivity(NowFeature feature) {
        // A null launch fragment makes the tap do nothing.
        Fragment fragment = feature.getActivity().getLaunchFragment(getPatientContext(), getEncounterContext());
        if (fragment != null) {
            IComponentHost componentHost = null;
            // A parent fragment that is a host is preferred over the hosting context. If neither
            // implements IComponentHost, the tap does nothing.
            if (getParentFragment() instanceof IComponentHost) {
                componentHost = ((IComponentHost) getParentFragment());
            } else if (getContext() instanceof IComponentHost) {
                componentHost = ((IComponentHost) getContext());
            }
            if (componentHost != null) {
                componentHost.launchComponentFragment(fragment, NavigationType.NEW_WORKFLOW);
            }
        }
    }

    @Nullable
    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }
        return null;
    }

    @Nullable
    private EncounterContext getEncounterContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_ENCOUNTER_CONTEXT)) {
            return getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }
        return null;
    }

    @Nullable
    private ArrayList<NowFeature> getActivities() {
        if (getArguments() != null && getArguments().containsKey(KEY_ACTIVITIES)) {
            return getArguments().getParcelableArrayList(KEY_ACTIVITIES);
        }
        return null;
    }

    @Nullable
    private CharSequence getHeaderLabel() {
        if (getArguments() != null && getArguments().containsKey(KEY_ACTIVITY_HEADER_LABEL)) {
            return getArguments().getCharSequence(KEY_ACTIVITY_HEADER_LABEL);
        }
        return null;
    }

    /**
     * Called from the broadcast receiver; it does nothing when the view does not exist.
     */
    private void refreshActivities() {
        View v = getView();
        if (v != null) {
            updateVisibility(v);
        }
    }
}
