/*
 * Draws the MyChart Now header from the NowInfo, patient context and button-plus features that
 * newInstance stores in its arguments. It shows the encounter title and icon, the start and end
 * dates, and the problem labels and button over a background animation. onCreateView reads each
 * argument back and returns the bare layout when any is missing; otherwise it binds the fields and
 * calls bindProblemButton. The encounter context needed for the security check and for launching
 * the Problems feature is looked up from ContextProvider on demand rather than stored. The
 * animation view is kept in a field so onDestroy can release it.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.GifView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.models.EncounterReason;
import com.brivitra.patientengagement.mychartnow.models.NowActivity;
import com.brivitra.patientengagement.mychartnow.models.NowEncounter;
import com.brivitra.patientengagement.mychartnow.models.NowFeature;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

import java.util.ArrayList;

/**
 * MyChartNowHeader holds the header to the MyChart Now experience: the encounter title and icon,
 * the start and end dates, and the problem labels with the problem button, which opens the
 * Problems feature.
 * <p>
 * The header will only display the problem button and associated labels if the Problems feature is
 * among the button plus features, the patient has security for it and the encounter has reasons.
 */
public class MyChartNowHeaderFragment extends Fragment {

    /**
     * Argument keys written by newInstance and read by the matching getters.
     */
    public static final String KEY_NOW_INFO = "com.brivitra.patientengagement.mychartnow.fragments.MyChartNowHeaderFragment.KEY_NOW_INFO";
    public static final String KEY_PATIENT_CONTEXT = "com.brivitra.patientengagement.mychartnow.fragments.MyChartNowHeaderFragment.KEY_PATIENT_CONTEXT";
    public static final String KEY_BUTTON_PLUS_FEATURES = "com.brivitra.patientengagement.mychartnow.fragments.MyChartNowHeaderFragment.KEY_BUTTON_PLUS_FEATURES";

    /**
     * Kept so onDestroy can release it; it stays null when onCreateView returned early.
     */
    private GifView headerAnimation;

    /**
     * Create a new instance of a myChartNowHeaderFragment giving it all of the necessary info to
     * display the necessary elements.
     *
     * @param nowInfo The loaded nowInfo which exists for the currently loaded encounter
     */
    public static Fragment newInstance(PatientContext patientContext, NowInfo nowInfo, ArrayList<NowFeature> buttonPlusFeatures) {
        // All three values travel in the arguments bundle, so they are restored when the fragment
        // is recreated.
        Fragment myChartNowHeaderFragment = new MyChartNowHeaderFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_NOW_INFO, nowInfo);
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putParcelableArrayList(KEY_BUTTON_PLUS_FEATURES, buttonPlusFeatures);
        myChartNowHeaderFragment.setArguments(args);
        return myChartNowHeaderFragment;
    }

    @Nullable
    private NowInfo getNowInfo() {
        if (getArguments() != null && getArguments().containsKey(KEY_NOW_INFO)) {
            return getArguments().getParcelable(KEY_NOW_INFO);
        } else {
            return null;
        }
    }

    @Nullable
    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        } else {
            return null;
        }
    }
    @Nullable
    private NowEncounter getNowEncounter(){

        // Returns null when the NowInfo argument is missing, and callers then skip their work.
        if(getNowInfo() != null) {
            NowInfo nowInfo = getNowInfo();
            return nowInfo.getEncounter();
        }

        return null;
    }

    /**
     * Asks ContextProvider for the context of this patient and encounter; MyChartNowFragment
     * registers the encounter there before it creates this header. Returns null when either input
     * is missing.
     */
    @Nullable
    private EncounterContext getEncounterContext() {
        PatientContext patientContext = getPatientContext();
        NowEncounter encounter = getNowEncounter();

        if (patientContext != null && encounter != null) {
            return ContextProvider.get().getContext(patientContext.getOrganization(), patientContext.getUser(), patientContext.getPatient(), getNowEncounter());
        }

        return null;
    }

    /**
     * Does nothing when Problems gives no launch fragment or when no host is found.
     */
    private void openProblemsFeature() {
        PatientContext patientContext = getPatientContext();
        EncounterContext encounterContext = getEncounterContext();
        Fragment fragment = NowActivity.Problems.getLaunchFragment(patientContext, encounterContext);
        if (fragment != null) {
            IComponentHost host = null;
            // The parent fragment is preferred as host, with the context as fallback, the same
            // order MyChartNowFragment uses.
            if (getParentFragment() instanceof IComponentHost) {
                host = (IComponentHost) getParentFragment();
            } else if (getContext() instanceof IComponentHost) {
                host = (IComponentHost) getContext();
            } else {
                return;
            }

            // The Problems screen is opened as a new workflow through the host rather than added
            // by this fragment itself.
            host.launchComponentFragment(fragment, NavigationType.NEW_WORKFLOW);
        }
    }

    @Nullable
    ArrayList<NowFeature> getButtonPlusFeatures() {
        if (getArguments() != null && getArguments().containsKey(KEY_BUTTON_PLUS_FEATURES)) {
            return getArguments().getParcelableArrayList(KEY_BUTTON_PLUS_FEATURES);
        } else {
            return null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.wp_mychart_now_header_fragment, container, false);

        NowInfo nowInfo = getNowInfo();
        NowEncounter encounter = getNowEncounter();
        PatientContext patientContext = getPatientContext();

        Context context = getContext();

        // If any input is missing, the layout is returned unbound, with its default visibility and
        // text.
        if (nowInfo == null || encounter == null || patientContext == null || context == null) {
            return view;
        }
        TextView tv_encounterTitle = (TextView) view.findViewById(R.id.encounterTitle);
        tv_encounterTitle.setText(encounter.getShortDescription(context, getPatientContext()));

        ImageView ic_headerIcon = (ImageView) view.findViewById(R.id.nowHeaderImage);

        // A zero icon resource on the encounter hides the icon; otherwise the image comes from the
        // NowInfo context type.
        if(encounter.getIconRes() != 0){
            ic_headerIcon.setImageResource(nowInfo.getContextType().getIcon());
        }
        else{
            ic_headerIcon.setVisibility(View.GONE);
        }

        // Theme colouring applies only when the organization and its theme both exist; otherwise
        // the layout's own colours remain.
        if (patientContext.getOrganization() != null && patientContext.getOrganization().getTheme() != null) {
            IPETheme theme = patientContext.getOrganization().getTheme();
            int themeForegroundColor = theme.getPrimaryHeaderTextColor();
            tv_encounterTitle.setTextColor(themeForegroundColor);
            ic_headerIcon.setColorFilter(themeForegroundColor);
        }

        ImageView ic_startDate = (ImageView) view.findViewById(R.id.startDateImage);
        ic_startDate.setImageResource(nowInfo.getContextType().getStartDateIcon());
        ImageView ic_endDate = (ImageView) view.findViewById(R.id.endDateImage);
        ic_endDate.setImageResource(nowInfo.getContextType().getEndDateIcon());

        View startDateContainer = view.findViewById(R.id.startDateContainer);
        View endDateContainer = view.findViewById(R.id.endDateContainer);

        // A null or whitespace-only date text hides its whole container, label included; the end
        // date below follows the same rule, so either date can be shown alone.
        CharSequence startDateText = encounter.getStartDateText(getContext());
        boolean hasStartDate = !StringUtils.isNullOrWhiteSpace(startDateText);
        if (hasStartDate) {
            TextView startHeaderLabel = (TextView) view.findViewById(R.id.startHeaderLabel);
            startHeaderLabel.setText(nowInfo.getContextType().getStartDateLabel(context, false));
            startHeaderLabel.setContentDescription(nowInfo.getContextType().getStartDateLabel(context, true));
            ((TextView) view.findViewById(R.id.startDateLabel)).setText(startDateText);
            startDateContainer.setVisibility(View.VISIBLE);
        } else {
            startDateContainer.setVisibility(View.GONE);
        }

        CharSequence endDateText = encounter.getEndDateText(getContext());
        boolean hasEndDate = !StringUtils.isNullOrWhiteSpace(endDateText);
        if (hasEndDate) {
            TextView endHeaderLabel = (TextView) view.findViewById(R.id.endHeaderLabel);
            endHeaderLabel.setText(nowInfo.getContextType().getEndDateLabel(context, false));
            endHeaderLabel.setContentDescription(nowInfo.getContextType().getEndDateLabel(context, true));
            ((TextView) view.findViewById(R.id.endDateLabel)).setText(endDateText);
            endDateContainer.setVisibility(View.VISIBLE);
        } else {
            endDateContainer.setVisibility(View.GONE);
        }

        // Runs after the dates so that the problem section's visibility is settled before the view
        // is returned.
        bindProblemButton(view, patientContext, encounter);

        // The animation resource comes from the encounter's context type, while the icons above
        // take theirs from the NowInfo context type.
        int backgroundResource = encounter.getContextType().getHeaderBackgroundAnimation();
        headerAnimation = (GifView) view.findViewById(R.id.headerBackgroundAnimation);
        headerAnimation.preloadGifResources(new int[]{backgroundResource});
        // Preloading the resource just before playing it means the first frame is decoded when
        // play starts.
        headerAnimation.playGifResource(backgroundResource, -1);

        return view;
    }

    /**
     * Shows the problem button and labels only when Problems is among the button-plus features,
     * passes the security check for this encounter, and the encounter has at least one reason;
     * otherwise all three views are hidden and no click listener is set.
     */
    private void bindProblemButton(@NonNull View view, @NonNull PatientContext patientContext, @NonNull NowEncounter encounter) {
        TextView primaryProblemLabel = (TextView) view.findViewById(R.id.primaryProblemLabel);
        TextView secondaryProblemLabel = (TextView) view.findViewById(R.id.secondaryProblemLabel);
        Button problemButton = (Button) view.findViewById(R.id.problemButton);
        boolean hasProblemSecurity = false;

        EncounterContext encounterContext = getEncounterContext();
        ArrayList<NowFeature> buttonFeatures = getButtonPlusFeatures();
        // Only the first Problems entry is examined, and the loop stops there whether or not its
        // security check passes.
        if (buttonFeatures != null && encounterContext != null) {
            for (NowFeature feature : buttonFeatures) {
                if (feature.getActivity().equals(NowActivity.Problems)) {
                    if (NowActivity.Problems.hasSecurityForEncounter(encounterContext)){
                        hasProblemSecurity = true;
                    }
                    break;
                }
            }
        }

        ArrayList<EncounterReason> encounterReasons = encounter.getEncounterReasons();

        if (!hasProblemSecurity || encounterReasons == null || encounterReasons.isEmpty()) {
            primaryProblemLabel.setVisibility(View.GONE);
            secondaryProblemLabel.setVisibility(View.GONE);
            problemButton.setVisibility(View.GONE);
            return;
        }

        problemButton.setVisibility(View.VISIBLE);

        problemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openProblemsFeature();
            }
        });

        IPEPatient patient = patientContext.getPatient();
        String patientNickname = null;
        if (patient != null) {
            patientNickname = patient.getNickname();
        }

        String primaryString = "";
        String secondaryString = "";

        // The name of the first reason marked principal is used. If no reason is principal, the
        // first reason is used with the nonprincipal wording.
        String primaryProblem = null;
        for (EncounterReason reason : encounterReasons) {
            if (reason.isPrincipal()) {
                primaryProblem = reason.getName();
                break;
            }
        }

        // For a proxy with a non-blank nickname the bidi-aware string with the nickname is used.
        // If getContext is null, that string stays empty and the label is hidden below.
        if (primaryProblem != null) {
            if (patientContext.isPatientProxy() && !StringUtils.isNullOrWhiteSpace(patientNickname)) {
                if (getContext() != null) {
                    primaryString = StringUtils.getBidiStringFromResources(getContext(), R.string.wp_now_problem_label_one_problem_name_proxy, patientNickname, primaryProblem);
                }
            } else {
                primaryString =  getString(R.string.wp_now_problem_label_one_problem_name, primaryProblem);
            }
        } else {
            // Same proxy rule as above, but the text uses the first reason's name, since none is
            // principal.
            if (patientContext.isPatientProxy() && !StringUtils.isNullOrWhiteSpace(patientNickname)) {
                if (getContext() != null) {
                    primaryString =  StringUtils.getBidiStringFromResources(getContext(), R.string.wp_now_problem_label_one_problem_name_proxy, patientNickname, encounterReasons.get(0).getName());
                }
            } else {
                primaryString =  getString(R.string.wp_now_problem_label_one_problem_nonprincipal_name, encounterReasons.get(0).getName());
            }
        }
        // The secondary label counts the remaining reasons. With 3 reasons, the plural quantity
        // and the shown number are both 2; with 1 reason it stays empty.
        if (encounterReasons.size() > 1) {
            secondaryString = getResources().getQuantityString(R.plurals.wp_now_problem_label_multiple_problems, encounterReasons.size() - 1, Integer.toString(encounterReasons.size() - 1));
        }

        // A label whose text is empty or whitespace is hidden rather than shown blank.
        primaryProblemLabel.setVisibility(StringUtils.isNullOrWhiteSpace(primaryString) ? View.GONE : View.VISIBLE);
        secondaryProblemLabel.setVisibility(StringUtils.isNullOrWhiteSpace(secondaryString) ? View.GONE : View.VISIBLE);
        primaryProblemLabel.setText(primaryString);
        secondaryProblemLabel.setText(secondaryString);

        if (patientContext.getOrganization() != null && patientContext.getOrganization().getTheme() != null) {
            IPETheme theme = patientContext.getOrganization().getTheme();
            int themeForegroundColor = theme.getPrimaryHeaderTextColor();
            primaryProblemLabel.setTextColor(themeForegroundColor);
            problemButton.setTextColor(themeForegroundColor);
        }

        problemButton.setBackgroundColor(getResources().getColor(R.color.wp_VeryLightGrey));

        problemButton.setText(R.string.wp_now_problem_button_label);
        String buttonHint;
        // The accessibility hint names the patient's nickname only for a proxy with a non-blank
        // nickname.
        if (patientContext.isPatientProxy() && !StringUtils.isNullOrWhiteSpace(patientNickname)) {
            buttonHint = getString(R.string.wp_now_problem_button_acc_hint_proxy, patientNickname);
        } else {
            buttonHint = getString(R.string.wp_now_problem_button_acc_hint);
        }
        problemButton.setHint(buttonHint);
    }

    /**
     * Releases the animation started in onCreateView; the null check covers the early return
     * there.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (headerAnimation != null) {
            headerAnimation.release();
        }
    }
}
