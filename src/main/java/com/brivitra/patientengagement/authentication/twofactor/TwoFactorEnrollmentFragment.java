/*
 * Shows the screen where a user starts or declines two factor enrollment, and sends each button to
 * the next fragment through the host. newInstance packs the user context and two factor
 * information into the arguments Bundle, and the private getters read them back on every use, so
 * fields hold only view references and the host. onAttach must run before onCreateView for the
 * host title to be set. onCreateView must bind the views before applyText, bindClickListeners and
 * applyTheme touch them. Every navigation goes through IComponentHost.launchComponentFragment and
 * does nothing when no host is attached.
 */
package com.brivitra.patientengagement.authentication.twofactor;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.authentication.utilities.TwoFactorFragmentRouter;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.utilities.AlertUtil;

/**
 * The fragment component that lets a user begin or skip two factor authentication enrollment
 */
public class TwoFactorEnrollmentFragment extends Fragment {
    /**
     * Argument keys shared by newInstance and the two getters. If a key does not match, the getter
     * returns null, and the screen falls back to its required-enrollment wording.
     */
    private static final String USER_CONTEXT = "userContext";
    private static final String TWO_FACTOR_INFORMATION = "twoFactorInformation";
    private TextView m_titleText;

    /**
     * Set in onAttach only when the attaching context implements IComponentHost; otherwise it
     * stays null, which is why each use of it is guarded.
     */
    @SuppressWarnings("ConstantConditions")
    private IComponentHost m_host;
    private TextView m_instructionsText;
    private Button m_onboardingButton;
    private BottomButton m_beginButton;
    private Button m_skipButton;

    /**
     * The framework uses this no-argument constructor to recreate the fragment, so state must
     * arrive through setArguments in newInstance rather than through constructor parameters.
     */
    public TwoFactorEnrollmentFragment() {
        /* Empty Constructor (Required) */
    }

    /**
     * The user context is stored as a Parcelable and the two factor information as a Serializable,
     * matching the calls that getUserContext and getTwoFactorInformation use to read them back.
     */
    public static TwoFactorEnrollmentFragment newInstance(UserContext userContext, TwoFactorInformation twoFactorInformation) {
        TwoFactorEnrollmentFragment twoFactorEnrollmentFragment = new TwoFactorEnrollmentFragment();
        Bundle args = new Bundle();
        args.putParcelable(USER_CONTEXT, userContext);
        args.putSerializable(TWO_FACTOR_INFORMATION, twoFactorInformation);
        twoFactorEnrollmentFragment.setArguments(args);
        return twoFactorEnrollmentFragment;
    }

    /**
     * The same title string goes to both the on-screen title and the host's component title.
     */
    private void applyText() {
        m_titleText.setText(R.string.wp_two_factor_enrollment_title);
        if (m_host != null) {
            m_host.setComponentTitle(getString(R.string.wp_two_factor_enrollment_title));
        }

        // Optional wording is shown only when the information exists and allows opt-in; a missing
        // argument gets the required wording.
        if (getTwoFactorInformation() != null && getTwoFactorInformation().allowOptIn()) {
            m_instructionsText.setText(R.string.wp_two_factor_enrollment_instructions_optional);
        } else {
            m_instructionsText.setText(R.string.wp_two_factor_enrollment_instructions_required);
        }

        m_onboardingButton.setText(R.string.wp_two_factor_onboarding_button);

        // toUpperCase() with no argument converts using the device's default locale.
        String beginButtonText = getString(R.string.wp_two_factor_enrollment_begin_button);
        m_beginButton.setText(beginButtonText.toUpperCase());

        m_skipButton.setText(R.string.wp_two_factor_enrollment_skip_button);
    }

    /**
     * Schedules the focus event 500 ms later on the fragment's root view; when no view exists yet
     * it returns without scheduling anything.
     */
    private void requestFocusDelayed(final View viewToFocus) {
        if (getView() == null) {
            return;
        }

        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                //Give focus to the provided view
                viewToFocus.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, 500);
    }

    @SuppressWarnings("ConstantConditions")
    private void bindClickListeners() {
        m_onboardingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOnboarding();
            }
        });
        // Begin branches on whether the user context grants address change access: with it
        // TwoFactorVerifyInfoFragment opens, and without it the router picks the screen from the
        // stored delivery methods.
        m_beginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TwoFactorFragmentRouter.hasAddressChangeAccess(getUserContext())) {
                    openBeginEnrollment();
                } else {
                    // without address change access, fall back to the default flow
                    openDefaultFlow();
                }
            }
        });
        // Skip does not leave the screen directly. It asks for confirmation through an alert
        // launched by the host, and only the confirm choice moves on to openOptInConfirmation.
        m_skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String warningTitle = getString(R.string.wp_two_factor_enrollment_warning_title);
                String warningMessage = getString(R.string.wp_two_factor_enrollment_warning_message);
                AlertUtil.AlertDialogFragment alertDialogFragment = AlertUtil.makeAlertFragment(getUserContext(), warningTitle, warningMessage);

                // Cancel is wired as the positive button with no listener, and the confirming
                // choice as the negative button.
                alertDialogFragment.addPositiveButton(getString(R.string.wp_two_factor_enrollment_warning_cancel_button), null);
                alertDialogFragment.addNegativeButton(getString(R.string.wp_two_factor_enrollment_warning_confirm_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openOptInConfirmation();
                    }
                });

                // Without a host the alert is built but never shown, so tapping skip has no
                // visible effect.
                if (m_host != null) {
                    m_host.launchComponentFragment(alertDialogFragment, NavigationType.ALERT);
                }
            }
        });
    }

    @SuppressWarnings("ConstantConditions")
    private void applyTheme() {
        // A missing user context, organization or theme leaves the layout's own button colors in
        // place.
        if (getUserContext() == null || getUserContext().getOrganization() == null) {
            return;
        }

        IPETheme theme = getUserContext().getOrganization().getTheme();

        if (theme == null) {
            return;
        }

        m_onboardingButton.setTextColor(theme.getTintColor());
        m_skipButton.setTextColor(theme.getNegativeButtonColor());
    }

    // Requires @NonNull check because this is only called after checking this.getArguments()
    @SuppressWarnings("ConstantConditions")
    @Nullable
    private UserContext getUserContext() {
        if (getArguments() != null && getArguments().containsKey(USER_CONTEXT)) {
            return getArguments().getParcelable(USER_CONTEXT);
        }

        return null;
    }

    // Requires @NonNull check because this is only called after checking this.getArguments()
    @SuppressWarnings("ConstantConditions")
    @Nullable
    private TwoFactorInformation getTwoFactorInformation() {
        // Returns null when arguments were never set or lack the key; callers treat that as
        // required enrollment or as a reason to skip navigation.
        if (getArguments() != null && getArguments().containsKey(TWO_FACTOR_INFORMATION)) {
            return (TwoFactorInformation) getArguments().getSerializable(TWO_FACTOR_INFORMATION);
        }

        return null;
    }

    // Requires @NonNull check because this is only called from the button's onClick which cannot be invoked if the onClickListener is not set
    @SuppressWarnings("ConstantConditions")
    private void openOnboarding() {
        if (m_host == null) {
            return;
        }

        // Onboarding needs only the host, and it passes the Enrollment workflow along with the
        // user context.
        TwoFactorOnboardingFragment onboardingFragment = TwoFactorOnboardingFragment.newInstance(getUserContext(), TwoFactorWorkflow.Enrollment);
        m_host.launchComponentFragment(onboardingFragment, NavigationType.DRILLDOWN);
    }

    // Requires @NonNull check because this is only called from the button's onClick which cannot be invoked if the onClickListener is not set
    @SuppressWarnings("ConstantConditions")
    private void openBeginEnrollment() {
        // The next screen is built from the information, so both it and the host are required; if
        // either is absent the tap does nothing.
        if (m_host == null || getTwoFactorInformation() == null) {
            return;
        }

        TwoFactorVerifyInfoFragment twoFactorVerifyInfoFragment = TwoFactorVerifyInfoFragment.newInstance(getUserContext(), getTwoFactorInformation(), TwoFactorWorkflow.Enrollment);
        m_host.launchComponentFragment(twoFactorVerifyInfoFragment, NavigationType.DRILLDOWN);
    }

    @SuppressWarnings("ConstantConditions")
    private void openOptInConfirmation() {
        if (m_host == null || getTwoFactorInformation() == null) {
            return;
        }

        // Uses REPLACEMENT, unlike the DRILLDOWN of the other routes, and the Enrollment workflow,
        // which the confirm screen maps to its opt-out wording and continue button.
        TwoFactorOptInConfirmFragment optInConfirmFragment = TwoFactorOptInConfirmFragment.newInstance(getUserContext(), TwoFactorWorkflow.Enrollment);
        m_host.launchComponentFragment(optInConfirmFragment, NavigationType.REPLACEMENT);
    }

    // Requires @NonNull check because this is only called from the button's onClick which cannot be invoked if the onClickListener is not set
    @SuppressWarnings("ConstantConditions")
    private void openDefaultFlow() {
        if (m_host == null || getTwoFactorInformation() == null) {
            return;
        }

        // this is for the case where the user gets here without having the ability to update their delivery methods
        Fragment defaultFragment = TwoFactorFragmentRouter.createFragment(getUserContext(),
                getTwoFactorInformation().getUserDeliveryMethods(),
                getTwoFactorInformation().getCanTrustDevice(),
                TwoFactorWorkflow.Enrollment);
        m_host.launchComponentFragment(defaultFragment, NavigationType.DRILLDOWN);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A context that is not an IComponentHost leaves m_host null; the fragment still renders
        // but cannot set its host title or navigate.
        if (context instanceof IComponentHost) {
            m_host = (IComponentHost) context;
        }
    }

    /**
     * Called to inflate the {@link View} for this fragment
     * @param inflater {@link LayoutInflater} for inflating the layout
     * @param container The {@link ViewGroup} that the fragment is in (if any)
     * @param savedInstanceState The saved instance state (if any)
     * @return The view for this fragment
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up before the three setup calls because each of those calls
        // dereferences these fields.
        View view = inflater.inflate(R.layout.wp_two_factor_enrollment_fragment, container, false);

        m_titleText = (TextView) view.findViewById(R.id.wp_title_text_view);
        m_instructionsText = (TextView) view.findViewById(R.id.wp_instructions_text_view);
        m_onboardingButton = (Button) view.findViewById(R.id.wp_two_factor_onboarding_button);
        m_beginButton = (BottomButton) view.findViewById(R.id.wp_begin_enrollment_button);
        m_skipButton = (Button) view.findViewById(R.id.wp_skip_enrollment_button);

        applyText();
        bindClickListeners();
        applyTheme();

        // Hidden only when the information is present and disallows opt-in; with no information
        // the button keeps its layout visibility.
        if (getTwoFactorInformation() != null && !getTwoFactorInformation().allowOptIn()) {
            m_skipButton.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onStart() {
        // onStart runs each time the fragment is started, so the focus event is scheduled again
        // each time.
        super.onStart();

        // request accessibility focus on the title after a short delay
        requestFocusDelayed(m_titleText);
    }
}
