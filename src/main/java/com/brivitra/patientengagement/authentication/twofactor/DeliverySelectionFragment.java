/*
 * Shows a screen offering two ways to receive a two-factor code, email or SMS, and passes the
 * choice on to TwoFactorAuthenticationFragment. newInstance stores the user context, the
 * trust-device flag and the workflow in the arguments bundle. Every later read goes back to that
 * bundle through the private getters, so the values survive re-creation of the fragment. onAttach
 * picks up the hosting context as the component host, onCreateView binds views, texts, listeners
 * and theme, and onStart sends a delayed accessibility focus event. Post-login workflows hide the
 * title and the onboarding button.
 */
package com.brivitra.patientengagement.authentication.twofactor;

import android.content.Context;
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
import com.brivitra.patientengagement.authentication.enums.DeliveryMethod;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.BottomButton;

/**
 * Fragment where the user chooses how to receive a two-factor code.
 */
public class DeliverySelectionFragment extends Fragment {
    /**
     * TwoFactorAuthenticationFragment declares the same key strings for the values this fragment
     * hands on to it.
     */
    private static final String ARG_USER_CONTEXT = "userContext";
    private static final String ARG_CAN_TRUST_DEVICE = "canTrustDevice";
    private static final String ARG_TWO_FACTOR_WORKFLOW = "twoFactorWorkflow";

    /**
     * Set in onAttach only when the context implements IComponentHost. Otherwise it stays null,
     * and every title update and navigation checks for that and then does nothing.
     */
    private IComponentHost componentHost;

    private TextView titleView;
    private TextView instructionsView;
    private Button onboardingButton;
    private TextView promptView;
    private BottomButton emailCodeButton;
    private BottomButton smsCodeButton;

    /**
     * Creates a new instance of {@link DeliverySelectionFragment}.
     *
     * @param userContext the {@link UserContext} instance
     * @param canTrustDevice whether the trust device option should be shown
     * @param workflow an enum value representing which workflow started navigation to this fragment
     * @return an instance of {@link DeliverySelectionFragment}
     */
    public static DeliverySelectionFragment newInstance(UserContext userContext,
                                                        boolean canTrustDevice,
                                                        TwoFactorWorkflow workflow) {
        // Values go into the arguments bundle rather than fields so the framework restores them
        // with the fragment; a null workflow is read back later as Unknown.
        DeliverySelectionFragment fragment = new DeliverySelectionFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_USER_CONTEXT, userContext);
        args.putBoolean(ARG_CAN_TRUST_DEVICE, canTrustDevice);
        args.putSerializable(ARG_TWO_FACTOR_WORKFLOW, workflow);
        fragment.setArguments(args);
        return fragment;
    }

    private void bindTexts() {
        // The same title is set on the in-layout view and, when a host exists, as the host's
        // component title; onCreateView hides the in-layout view for post-login workflows, leaving
        // only the host title.
        titleView.setText(R.string.wp_two_factor_delivery_selection_title);

        if (componentHost != null) {
            componentHost.setComponentTitle(getString(R.string.wp_two_factor_delivery_selection_title));
        }

        // Opt-in and opt-out get the opt-in instructions; every other workflow, including Unknown
        // when no workflow argument is present, gets the login instructions.
        if (getWorkflow() == TwoFactorWorkflow.OptIn ||
                getWorkflow() == TwoFactorWorkflow.OptOut) {
            instructionsView.setText(R.string.wp_two_factor_delivery_selection_instructions_opt_in);
        } else {
            instructionsView.setText(R.string.wp_two_factor_delivery_selection_instructions_login);
        }

        onboardingButton.setText(R.string.wp_two_factor_onboarding_button);
        promptView.setText(R.string.wp_two_factor_delivery_selection_prompt);
        String emailLabel = getString(R.string.wp_two_factor_send_code_email_button);
        // Button labels are upper-cased in code using the default locale, not in the string
        // resources.
        emailCodeButton.setText(emailLabel.toUpperCase());
        String smsLabel = getString(R.string.wp_two_factor_send_code_sms_button);
        smsCodeButton.setText(smsLabel.toUpperCase());
    }

    private void applyTheme(@NonNull View view) {
        // A missing user context, organization or theme returns early and leaves every layout
        // default color in place.
        if (getUserContext() == null || getUserContext().getOrganization() == null) {
            return;
        }
        IPETheme theme = getUserContext().getOrganization().getTheme();
        if (theme == null) {
            return;
        }
        onboardingButton.setTextColor(theme.getTintColor());

        // For post login workflows, apply the theme background to this fragment
        if (getWorkflow().isPostLoginWorkflow()) {
            view.setBackgroundColor(theme.getBackgroundColor());
        }
    }

    private void navigateToCodeEntry(DeliveryMethod deliveryMethod) {
        // With no host, a tap on either send button does nothing; otherwise this fragment's own
        // user context, trust flag and workflow travel on with the chosen method.
        if (componentHost == null) {
            return;
        }
        TwoFactorAuthenticationFragment fragment = TwoFactorAuthenticationFragment.newInstance(getUserContext(),
                                                                                               deliveryMethod,
                                                                                               isTrustDeviceAllowed(),
                                                                                               getWorkflow());
        componentHost.launchComponentFragment(fragment, NavigationType.DRILLDOWN);
    }

    private void setListeners() {
        // The two send buttons differ only in the DeliveryMethod they pass, which the next screen
        // uses to pick its instructions and resend confirmation.
        onboardingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToSettings();
            }
        });

        emailCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToCodeEntry(DeliveryMethod.Email);
            }
        });

        smsCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToCodeEntry(DeliveryMethod.SMS);
            }
        });
    }

    private void focusViewDelayed(final View view) {
        if (getView() == null) {
            return;
        }
        // The focus event is posted on the root view with a 500 ms delay; before a view exists,
        // nothing is sent.
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, 500);
    }

    @Nullable
    private UserContext getUserContext() {
        // Null arguments and a missing key both give null, so callers must check the result, as
        // applyTheme does.
        if (getArguments() != null && getArguments().containsKey(ARG_USER_CONTEXT)) {
            return (UserContext) getArguments().getParcelable(ARG_USER_CONTEXT);
        }
        return null;
    }

    private boolean isTrustDeviceAllowed() {
        if (getArguments() != null && getArguments().containsKey(ARG_CAN_TRUST_DEVICE)) {
            // A missing bundle or key means false, so the trust option stays off unless
            // newInstance turned it on.
            return getArguments().getBoolean(ARG_CAN_TRUST_DEVICE, false);
        }
        return false;
    }

    @NonNull
    private TwoFactorWorkflow getWorkflow() {
        // A missing key or a null stored value both fall back to Unknown, which keeps the @NonNull
        // promise so callers can call isPostLoginWorkflow without a check.
        if (getArguments() != null && getArguments().containsKey(ARG_TWO_FACTOR_WORKFLOW)) {
            TwoFactorWorkflow workflow = (TwoFactorWorkflow) getArguments().getSerializable(ARG_TWO_FACTOR_WORKFLOW);
            if (workflow != null) {
                return workflow;
            }
        }
        return TwoFactorWorkflow.Unknown;
    }

    private void navigateToSettings() {
        if (componentHost == null) {
            return;
        }
        // Only the user context and the workflow are passed to onboarding; the trust-device flag
        // is not.
        TwoFactorOnboardingFragment fragment = TwoFactorOnboardingFragment.newInstance(getUserContext(),
                                                                                        getWorkflow());
        componentHost.launchComponentFragment(fragment, NavigationType.DRILLDOWN);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that is not an IComponentHost leaves componentHost null, which turns off
        // navigation and the host title without any error.
        if (context instanceof IComponentHost) {
            componentHost = (IComponentHost) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wp_two_factor_delivery_selection_fragment, container, false);

        titleView = rootView.findViewById(R.id.wp_title_text_view);
        instructionsView = rootView.findViewById(R.id.wp_instructions_text_view);
        onboardingButton = rootView.findViewById(R.id.wp_two_factor_onboarding_button);
        promptView = rootView.findViewById(R.id.wp_prompt_text_view);
        emailCodeButton = rootView.findViewById(R.id.wp_send_code_email_button);
        smsCodeButton = rootView.findViewById(R.id.wp_send_code_sms_button);

        // These three calls use the view fields assigned just above, so they must stay after the
        // findViewById calls.
        bindTexts();
        setListeners();
        applyTheme(rootView);

        // Hide title and onboarding for post login workflows
        if (getWorkflow().isPostLoginWorkflow()) {
            titleView.setVisibility(View.GONE);
            onboardingButton.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Focus instructions instead of title for post login workflows
        View focusView = titleView;
        if (getWorkflow().isPostLoginWorkflow()) {
            focusView = instructionsView;
        }
        // Runs on every start, including a return from the code-entry or onboarding screen, so the
        // focus announcement repeats each time the fragment starts again.
        focusViewDelayed(focusView);
    }
}
