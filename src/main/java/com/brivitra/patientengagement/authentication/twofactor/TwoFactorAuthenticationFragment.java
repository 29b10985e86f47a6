/*
 * Handles the entry and checking of a two-factor code sent by email or SMS, including sending or
 * resending the code and playing a success or failure animation. Arguments set by newInstance
 * carry the user context, delivery method, trust-device flag and workflow. The workflow picks
 * which send and validate services TwoFactorWebServiceProvider builds and where the screen goes
 * after success. onCreate marks a fresh creation so onStart sends the code once, except for
 * LoginWithoutDeliverySelection. Submitting shows a loading indicator and runs the validate
 * service, whose callbacks go to handleSuccess or handleError; these dismiss the indicator, play
 * an animation, then move on or reset the field.
 */
package com.brivitra.patientengagement.authentication.twofactor;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.TwoFactorWebServiceProvider;
import com.brivitra.patientengagement.authentication.enums.CodeRequestResult;
import com.brivitra.patientengagement.authentication.enums.DeliveryMethod;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.enums.ValidateCodeStatus;
import com.brivitra.patientengagement.authentication.listeners.TwoFactorActionListener;
import com.brivitra.patientengagement.authentication.models.DeviceInfo;
import com.brivitra.patientengagement.authentication.models.SendCodeResponse;
import com.brivitra.patientengagement.authentication.models.ValidateCodeResponse;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.ui.GifView;
import com.brivitra.patientengagement.core.ui.LoadingDialog;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.DeviceUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.concurrent.TimeUnit;

/**
 * Fragment where the user enters a two-factor authentication code.
 */
public class TwoFactorAuthenticationFragment extends Fragment {
    /**
     * Values are read back only through the private getters, which supply fallbacks when a key is
     * absent.
     */
    private static final String ARG_USER_CONTEXT = "userContext";
    private static final String ARG_DELIVERY_METHOD = "deliveryMethod";
    private static final String ARG_CAN_TRUST_DEVICE = "canTrustDevice";
    private static final String ARG_TWO_FACTOR_WORKFLOW = "twoFactorWorkflow";

    /**
     * Set in onAttach only when the context implements IComponentHost. When it is null, the title
     * update, navigation and the blocking error alert all silently do nothing.
     */
    private IComponentHost componentHost;

    private TextView titleView;
    private GifView gifView;
    private TextView instructionsView;
    private Button onboardingButton;
    private TextView promptView;
    private EditText codeEditText;
    private ViewGroup trustDeviceContainer;
    private SwitchCompat trustDeviceSwitch;
    private TextView trustDeviceLabel;
    private BottomButton authenticateButton;
    private TextView resendCodeView;
    private Button resendCodeButton;

    /**
     * Set only in onCreate on a fresh creation and cleared by onStart after the first send.
     * Because it is not saved in the instance state, a restored fragment never sends a code
     * automatically.
     */
    private boolean shouldSendCodeOnStart;

    /**
     * The attached context, when it implements TwoFactorActionListener. It gets onComplete(true)
     * after a successful non-opt workflow, and onComplete(false) after the account-disabled or
     * must-logout alert in non-opt workflows. When it is null, those outcomes end with no
     * notification.
     */
    private TwoFactorActionListener workflowListener;

    /**
     * Creates a new instance of {@link TwoFactorAuthenticationFragment}.
     *
     * @param userContext the {@link UserContext} instance
     * @param deliveryMethod the selected delivery method
     * @param canTrustDevice whether the trust device option should be shown
     * @param workflow an enum value representing which workflow started navigation to this fragment
     * @return an instance of {@link TwoFactorAuthenticationFragment}
     */
    public static TwoFactorAuthenticationFragment newInstance(UserContext userContext,
                                                              DeliveryMethod deliveryMethod,
                                                              boolean canTrustDevice,
                                                              TwoFactorWorkflow workflow) {
        // Every input goes into the arguments so it survives re-creation; a null delivery method
        // or workflow is read back as None or Unknown.
        TwoFactorAuthenticationFragment fragment = new TwoFactorAuthenticationFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_USER_CONTEXT, userContext);
        args.putSerializable(ARG_DELIVERY_METHOD, deliveryMethod);
        args.putBoolean(ARG_CAN_TRUST_DEVICE, canTrustDevice);
        args.putSerializable(ARG_TWO_FACTOR_WORKFLOW, workflow);
        fragment.setArguments(args);
        return fragment;
    }

    private void bindTexts() {
        titleView.setText(R.string.wp_two_factor_authentication_title);

        if (componentHost != null) {
            componentHost.setComponentTitle(getString(R.string.wp_two_factor_authentication_title));
        }

        // Starts empty so the None fallback from getDeliveryMethod reaches the default branch and
        // shows blank instructions.
        String instructions = "";
        switch (getDeliveryMethod()) {
            case Email:
                instructions = getString(R.string.wp_two_factor_authentication_instructions_email);
                break;
            case SMS:
                instructions = getString(R.string.wp_two_factor_authentication_instructions_sms);
                break;
            default:
                break;
        }
        instructionsView.setText(instructions);

        onboardingButton.setText(R.string.wp_two_factor_onboarding_button);
        promptView.setText(R.string.wp_two_factor_authentication_prompt);

        codeEditText.setHint(R.string.wp_two_factor_code_entry_hint);

        trustDeviceLabel.setText(R.string.wp_two_factor_trust_device_switch_label);

        String authenticateButtonLabel = getString(R.string.wp_two_factor_authenticate_code_button);
        // Upper-cased in code with the default locale, as in the delivery selection screen.
        authenticateButton.setText(authenticateButtonLabel.toUpperCase());

        resendCodeView.setText(R.string.wp_two_factor_resend_code_label);
        resendCodeButton.setText(getString(R.string.wp_two_factor_resend_code_button));
    }

    private void applyTheme(@NonNull View view) {
        if (getUserContext() == null || getUserContext().getOrganization() == null) {
            return;
        }
        IPETheme theme = getUserContext().getOrganization().getTheme();
        if (theme == null) {
            return;
        }
        // The tint color goes to the onboarding button, the trust switch and the resend button; a
        // missing user context, organization or theme leaves all three at their layout defaults.
        onboardingButton.setTextColor(theme.getTintColor());
        UiUtil.applyColorToSwitch(trustDeviceSwitch, theme.getTintColor());
        resendCodeButton.setTextColor(theme.getTintColor());

        // For post-login workflows, apply the theme background and a white code entry background
        if (getWorkflow().isPostLoginWorkflow()) {
            // The white drawable is set on the code field's parent, not on the field itself, so
            // this depends on the EditText staying inside its own container in the layout.
            view.setBackgroundColor(theme.getBackgroundColor());
            ((View) codeEditText.getParent()).setBackgroundResource(R.drawable.wp_two_factor_code_entry_background_white);
        }
    }

    private void handleSuccess(ValidateCodeStatus status) {
        // Dismisses the indicator shown by submitCode before the TalkBack success announcement.
        LoadingDialog.dismissLoadingIndicator(this);

        if (getContext() != null) {
            AccessibilityUtil.announceWithTalkBack(getContext(), R.string.wp_two_factor_authentication_success_accessibility_announcement);
        }

        // Block user interaction while the animation plays
        if (getView() != null) {
            // A clickable view matching the parent size is added last to the root, so it lies over
            // the other children and takes their touches. The cast assumes the root view is a
            // ViewGroup.
            View view = new View(getContext());
            view.setClickable(true);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                 ViewGroup.LayoutParams.MATCH_PARENT);
            ((ViewGroup) getView()).addView(view, params);
        }

        // Runs two seconds after the success animation starts. Opt-in and opt-out replace this
        // screen with the confirmation screen, while every other workflow reports success to the
        // listener, if there is one.
        playResultAnimation(status, new Runnable() {
            @Override
            public void run() {
                // For opt in/out workflows, navigate to confirmation page.
                // For other workflows, end the workflow immediately.
                if (getWorkflow() == TwoFactorWorkflow.OptIn ||
                        getWorkflow() == TwoFactorWorkflow.OptOut) {
                    navigateToReplacement();
                } else {
                    if (workflowListener != null) {
                        workflowListener.onComplete(true);
                    }
                }
            }
        });
    }

    private void playResultAnimation(ValidateCodeStatus status, @Nullable Runnable postAnimationRunnable) {
        // Only Success selects the success animation; every other status, including Unknown, plays
        // the failure one.
        int animationRes = 0;
        switch (status) {
            case Success:
                animationRes = R.raw.wp_two_factor_icon_animated_success;
                break;
            default:
                animationRes = R.raw.wp_two_factor_icon_animated_failure;
                break;
        }
        gifView.playGifResource(animationRes, 0);

        // Run the callback two seconds after the animation starts
        if (postAnimationRunnable != null) {
            // The two seconds count from this call on a main-looper Handler, not from the end of
            // the GIF.
            new Handler(Looper.getMainLooper())
                    .postDelayed(postAnimationRunnable, TimeUnit.SECONDS.toMillis(2));
        }
    }

    private void requestCode(boolean isResend) {
        // Returns without sending when there is no user context or no user. Opt-in, opt-out and
        // enrollment use the plain send service, while every other workflow, including Unknown,
        // also sends a device ID.
        if (getUserContext() == null || getUserContext().getUser() == null) {
            return;
        }
        UserContext userContext = getUserContext();
        String deliveryMethod = getDeliveryMethod().getValue();
        String appId = "";
        if (userContext.getUser() != null) {
            appId = userContext.getUser().getAppID();
        }
        IWebService webService = null;
        // Opt in, opt out and enrollment workflows send the code without a device ID
        if (getWorkflow() == TwoFactorWorkflow.OptIn ||
                getWorkflow() == TwoFactorWorkflow.OptOut ||
                getWorkflow() == TwoFactorWorkflow.Enrollment) {
            webService = TwoFactorWebServiceProvider.getInstance().createSendCodeService(userContext,
                                                                                         deliveryMethod,
                                                                                         appId,
                                                                                         isResend);
        } else {
            // The device ID comes from DeviceUtil for the same user context and goes only to the
            // device-bound send service.
            String deviceId = DeviceUtil.getID(userContext);
            webService = TwoFactorWebServiceProvider.getInstance().createSendCodeWithDeviceService(userContext,
                                                                                                   deliveryMethod,
                                                                                                   appId,
                                                                                                   deviceId,
                                                                                                   isResend);
        }
        // Resends should be able to provide the user a toast
        if (isResend) {
            // Listeners are attached only for resends. The first automatic send from onStart runs
            // without them, so its result shows nothing on this screen.
            webService.setCompleteListener(new OnWebServiceCompleteListener() {
                @Override
                public void onWebServiceComplete(Object response) {
                    // A null response and any status other than CodeDelivered both end in the
                    // generic error toast; both paths re-enable the resend button that the click
                    // handler disabled.
                    SendCodeResponse sendCodeResponse = (SendCodeResponse) response;
                    if (sendCodeResponse == null) {
                        showUnknownError();
                        return;
                    }
                    CodeRequestResult result = sendCodeResponse.getSendCodeStatus();
                    if (result == CodeRequestResult.CodeDelivered) {
                        showResendConfirmation();
                        return;
                    }
                    showUnknownError();
                }
            });
            webService.setErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException e) {
                    // A failed request takes the same path, so the resend button comes back on in
                    // every outcome that still has a context; with no context, showUnknownError
                    // returns before re-enabling it.
                    showUnknownError();
                }
            });
        }
        webService.run();
    }

    private void setListeners() {
        // Show the two-factor onboarding screen
        onboardingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToSettings();
            }
        });

        authenticateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide the keyboard
                if (getActivity() != null) {
                    // The tapped button's window token is used to hide the soft keyboard before
                    // the code is submitted.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                submitCode();
            }
        });

        resendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disable the button until the resend completes
                resendCodeButton.setEnabled(false);
                // Passing true makes requestCode attach the toast listeners, which are what turn
                // the button back on.
                requestCode(true);
            }
        });
    }

    private void focusViewDelayed(final View view) {
        if (getView() == null) {
            return;
        }
        // The focus event is posted with a 500 ms delay on the root view; with no view, nothing is
        // sent.
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, 500);
    }

    private void handleError(ValidateCodeStatus status) {
        // Clearing the field first also disables the authenticate button, so after a failure the
        // user must type a code again before retrying.
        resetCodeField();
        // Dismiss the loading dialog
        LoadingDialog.dismissLoadingIndicator(this);
        showErrorMessage(status);

        // Haptic feedback
        if (getView() != null) {
            // FLAG_IGNORE_GLOBAL_SETTING asks for the long-press vibration even when the user has
            // turned haptic feedback off.
            getView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
        // No follow-up Runnable is passed, so after a failure the screen stays up for another try.
        playResultAnimation(status, null);
    }

    private void addCodeTextWatcher() {
        codeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Whitespace-only input counts as empty, giving a disabled button and 24dp text;
                // any visible character enables the button and enlarges the text to 30dp.
                boolean isEnabled = !StringUtils.isNullOrWhiteSpace(charSequence);
                authenticateButton.setEnabled(isEnabled);
                codeEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isEnabled ? 30f : 24f);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    private void showErrorMessage(ValidateCodeStatus status) {
        // The status supplies both strings, and the message also varies with the workflow.
        String title = status.getTitleForErrorMessage(getContext());
        String message = status.getErrorMessage(getContext(), getWorkflow());
        // AccountDisabled and MustLogout get an alert whose OK action ends the flow; every other
        // error status only shows a long error toast and leaves the user on this screen.
        if (status == ValidateCodeStatus.AccountDisabled ||
                status == ValidateCodeStatus.MustLogout) {
            // AlertDialog with finish
            AlertUtil.AlertDialogFragment alertFragment = AlertUtil.makeAlertFragment(getUserContext(), title, message);
            alertFragment.addOKButton(getContext(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opt-in and opt-out finish the hosting activity with a fixed result code;
                    // other workflows report failure to the listener instead.
                    if (getWorkflow() == TwoFactorWorkflow.OptIn || getWorkflow() == TwoFactorWorkflow.OptOut) {
                        if (getActivity() != null) {
                            getActivity().setResult(10001);
                            getActivity().finish();
                        }
                        return;
                    }
                    if (workflowListener != null) {
                        workflowListener.onComplete(false);
                    }
                }
            });
            // Without a host the alert is never shown, so nothing in this method ends the flow in
            // that case.
            if (componentHost != null) {
                componentHost.launchComponentFragment(alertFragment, NavigationType.ALERT);
            }
            return;
        }
        // Toast only
        ToastUtil.makeErrorText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    private void showResendConfirmation() {
        // A resend answered after the screen was left or rotated has no context to show it in.
        if (getContext() == null) {
            return;
        }
        // A None delivery method matches neither case and leaves the text empty, yet the toast is
        // still shown.
        String confirmationText = "";
        switch (getDeliveryMethod()) {
            case Email:
                confirmationText = getString(R.string.wp_two_factor_resend_code_confirmation_email);
                break;
            case SMS:
                confirmationText = getString(R.string.wp_two_factor_resend_code_confirmation_sms);
                break;
            default:
                break;
        }
        ToastUtil.makeText(getContext(), confirmationText, Toast.LENGTH_LONG).show();

        // Re-enable the button
        resendCodeButton.setEnabled(true);
    }

    private void showUnknownError() {
        if (getContext() == null) {
            return;
        }
        String unknownErrorText = getString(R.string.wp_two_factor_error_unknown);
        ToastUtil.makeErrorText(getContext(), unknownErrorText, Toast.LENGTH_LONG).show();

        // Re-enable the button
        resendCodeButton.setEnabled(true);
    }

    private void submitCode() {
        // The code is trimmed before it is sent; by the text watcher's rule the button is enabled
        // only when the trimmed text is non-empty.
        if (codeEditText.getText() == null) {
            return;
        }

        String code = codeEditText.getText().toString().trim();

        boolean shouldTrustDevice = false;
        // Trust is requested only when the argument allows it and the switch is on. onCreateView
        // turns the switch on when trust is allowed, so trusting is the default.
        if (isTrustDeviceAllowed() && trustDeviceSwitch.isChecked()) {
            shouldTrustDevice = true;
        }

        UserContext userContext = getUserContext();
        DeviceInfo deviceInfo = new DeviceInfo(userContext);

        IWebService webService = null;
        // Opt in, opt out and enrollment workflows use the reauthentication service
        if (getWorkflow() == TwoFactorWorkflow.OptIn ||
                getWorkflow() == TwoFactorWorkflow.OptOut ||
                getWorkflow() == TwoFactorWorkflow.Enrollment) {
            // Enrollment calls the reauthentication service without the user key, while opt-in and
            // opt-out include it.
            boolean includeUserKey = getWorkflow() != TwoFactorWorkflow.Enrollment;
            webService = TwoFactorWebServiceProvider.getInstance().createValidateCodeForReauthService(userContext,
                    code,
                    shouldTrustDevice,
                    deviceInfo,
                    includeUserKey);
        } else {
            // Every other workflow, including Unknown, uses device-bound validation with the same
            // trimmed code, trust choice and DeviceInfo.
            webService = TwoFactorWebServiceProvider.getInstance().createValidateCodeWithDeviceService(userContext,
                                                                                                       code,
                                                                                                       shouldTrustDevice,
                                                                                                       deviceInfo);
        }

        webService.setCompleteListener(new OnWebServiceCompleteListener() {
            @Override
            public void onWebServiceComplete(Object response) {
                // A null response and a failed request both map to Unknown. Only Success takes the
                // success path, and every other status goes to handleError unchanged.
                ValidateCodeResponse validateCodeResponse = (ValidateCodeResponse) response;
                if (validateCodeResponse == null) {
                    handleError(ValidateCodeStatus.Unknown);
                    return;
                }
                ValidateCodeStatus status = validateCodeResponse.getValidateCodeStatus();
                if (status == ValidateCodeStatus.Success) {
                    handleSuccess(status);
                    return;
                }
                handleError(status);
            }
        });
        webService.setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException e) {
                handleError(ValidateCodeStatus.Unknown);
            }
        });

        // The indicator is shown before run so that whichever listener fires can dismiss it in
        // handleSuccess or handleError.
        LoadingDialog.showLoadingIndicator(this);
        webService.run();
    }

    @Nullable
    private UserContext getUserContext() {
        // Gives null when the arguments or the key are absent. requestCode and applyTheme check
        // for this, while submitCode and the navigation methods pass the value on as it is.
        if (getArguments() != null && getArguments().containsKey(ARG_USER_CONTEXT)) {
            return (UserContext) getArguments().getParcelable(ARG_USER_CONTEXT);
        }
        return null;
    }

    @NonNull
    private DeliveryMethod getDeliveryMethod() {
        // Falls back to None, which sends the switches in bindTexts and showResendConfirmation to
        // their default branch.
        if (getArguments() != null && getArguments().containsKey(ARG_DELIVERY_METHOD)) {
            DeliveryMethod deliveryMethod = (DeliveryMethod) getArguments().getSerializable(ARG_DELIVERY_METHOD);
            if (deliveryMethod != null) {
                return deliveryMethod;
            }
        }
        return DeliveryMethod.None;
    }

    private boolean isTrustDeviceAllowed() {
        // A missing bundle or key means false, which hides the trust container and keeps
        // shouldTrustDevice false.
        if (getArguments() != null && getArguments().containsKey(ARG_CAN_TRUST_DEVICE)) {
            return getArguments().getBoolean(ARG_CAN_TRUST_DEVICE, false);
        }
        return false;
    }

    @NonNull
    private TwoFactorWorkflow getWorkflow() {
        // The Unknown fallback is handled like a login workflow in requestCode and submitCode,
        // since only OptIn, OptOut and Enrollment are singled out there.
        if (getArguments() != null && getArguments().containsKey(ARG_TWO_FACTOR_WORKFLOW)) {
            TwoFactorWorkflow workflow = (TwoFactorWorkflow) getArguments().getSerializable(ARG_TWO_FACTOR_WORKFLOW);
            if (workflow != null) {
                return workflow;
            }
        }
        return TwoFactorWorkflow.Unknown;
    }

    private void resetCodeField() {
        // Sets the same 24dp size and disabled button that the text watcher applies to empty
        // input, so the field looks blank-ready whichever path cleared it.
        codeEditText.setText("");
        codeEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f);
        authenticateButton.setEnabled(false);
    }

    private void navigateToSettings() {
        if (componentHost == null) {
            return;
        }
        // Onboarding is opened as a drill-down with the user context and the workflow only.
        TwoFactorOnboardingFragment fragment = TwoFactorOnboardingFragment.newInstance(getUserContext(),
                getWorkflow());
        componentHost.launchComponentFragment(fragment, NavigationType.DRILLDOWN);
    }

    private void navigateToReplacement() {
        if (componentHost == null) {
            return;
        }
        // Uses REPLACEMENT, unlike the DRILLDOWN used for onboarding, to move from this screen to
        // the opt-in confirmation.
        TwoFactorOptInConfirmFragment fragment = TwoFactorOptInConfirmFragment.newInstance(getUserContext(),
                                                                                           getWorkflow());
        componentHost.launchComponentFragment(fragment, NavigationType.REPLACEMENT);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // One context may fill both roles; each cast is made separately, and a context that fits
        // neither leaves both fields null.
        if (context instanceof IComponentHost) {
            componentHost = (IComponentHost) context;
        }
        if (context instanceof TwoFactorActionListener) {
            workflowListener = (TwoFactorActionListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restore from saved state returns before the flag is set, so a re-created fragment does
        // not send the code again.
        if (savedInstanceState != null) {
            return;
        }
        // Send the code on first start unless delivery selection was skipped
        if (getWorkflow() != TwoFactorWorkflow.LoginWithoutDeliverySelection) {
            shouldSendCodeOnStart = true;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wp_two_factor_authentication_fragment, container, false);

        titleView = rootView.findViewById(R.id.wp_title_text_view);
        gifView = rootView.findViewById(R.id.wp_gif_view);
        instructionsView = rootView.findViewById(R.id.wp_instructions_text_view);
        onboardingButton = rootView.findViewById(R.id.wp_two_factor_onboarding_button);
        promptView = rootView.findViewById(R.id.wp_prompt_text_view);
        codeEditText = rootView.findViewById(R.id.wp_code_edit_text);
        trustDeviceContainer = rootView.findViewById(R.id.wp_trust_device_switch_container);
        trustDeviceSwitch = rootView.findViewById(R.id.wp_trust_device_switch);
        trustDeviceLabel = rootView.findViewById(R.id.wp_trust_device_text_view);
        authenticateButton = rootView.findViewById(R.id.wp_authenticate_code_button);
        resendCodeView = rootView.findViewById(R.id.wp_resend_code_text_view);
        resendCodeButton = rootView.findViewById(R.id.wp_resend_code_button);

        bindTexts();
        setListeners();
        addCodeTextWatcher();
        applyTheme(rootView);

        // Runs after the watcher is attached, so the screen opens with an empty field, 24dp text
        // and a disabled authenticate button.
        resetCodeField();
        // When trust is not allowed, the whole container is hidden and submitCode ignores the
        // switch; otherwise the switch starts on.
        if (!isTrustDeviceAllowed()) {
            trustDeviceContainer.setVisibility(View.GONE);
        } else {
            trustDeviceSwitch.setChecked(true);
        }

        // Hide title and onboarding for post login workflows
        if (getWorkflow().isPostLoginWorkflow()) {
            titleView.setVisibility(View.GONE);
            onboardingButton.setVisibility(View.GONE);
        }

        // Preload the icon animations
        int[] gifRes = new int[3];
        // Preloads the three icons this screen plays: the initial state, plus the failure and
        // success animations chosen by playResultAnimation.
        gifRes[0] = R.raw.wp_two_factor_icon_initial_state;
        gifRes[1] = R.raw.wp_two_factor_icon_animated_failure;
        gifRes[2] = R.raw.wp_two_factor_icon_animated_success;
        gifView.preloadGifResources(gifRes);

        gifView.playGifResource(R.raw.wp_two_factor_icon_initial_state, 0);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        View focusView = titleView;
        // Only the first start after a fresh creation sends the code and moves focus to the
        // instructions; later starts, such as a return from onboarding, only focus the title.
        if (shouldSendCodeOnStart) {
            requestCode(false);
            shouldSendCodeOnStart = false;
            // Focus instructions after sending code
            focusView = instructionsView;
        }
        focusViewDelayed(focusView);
    }
}
