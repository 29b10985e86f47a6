/*
 * Runs the screen where a user confirms or updates their two-factor email and phone and enters
 * their password before continuing a two-factor workflow. `newInstance` puts the user context, the
 * stored two-factor information and the workflow in the arguments bundle, and every later step
 * reads them back from there. `onCreateView` hides fields according to the system delivery
 * methods, the workflow and address-change access, and a shared text watcher re-runs
 * `isContactValid` to enable Continue. Continue sends a verify request; on success it reloads the
 * two-factor information, stores it back into the arguments and hands off to
 * `TwoFactorFragmentRouter` for the next screen. Failures clear the password and show a toast, or
 * show an alert that ends the activity.
 */
package com.brivitra.patientengagement.authentication.twofactor;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.TwoFactorWebServiceProvider;
import com.brivitra.patientengagement.authentication.enums.DeliveryMethod;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.authentication.models.TwoFactorResult;
import com.brivitra.patientengagement.authentication.utilities.TwoFactorFragmentRouter;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.ui.LoadingDialog;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.ArrayList;

public class TwoFactorVerifyInfoFragment extends Fragment {

    /**
     * Set only in `onAttach` when the hosting context implements `IComponentHost`; while null, the
     * component title, every navigation and the fatal-error alert are silently skipped.
     */
    private IComponentHost componentHost;
    private TextView titleView;
    private TextView instructionsView;
    private Button onboardingButton;
    private TextView promptView;
    private TextView emailLabel;
    private EditText emailEdit;
    private TextView phoneLabel;
    private EditText phoneEdit;
    private TextView passwordLabel;
    private EditText passwordEdit;
    private BottomButton continueButton;

    /**
     * All state lives in the arguments bundle so it survives fragment recreation; the private
     * getters read it back with these same keys, and `onInformationSaved` later overwrites the
     * information entry.
     */
    public static TwoFactorVerifyInfoFragment newInstance(UserContext userContext,
                                                          TwoFactorInformation twoFactorInformation,
                                                          TwoFactorWorkflow workflow) {
        TwoFactorVerifyInfoFragment fragment = new TwoFactorVerifyInfoFragment();
        Bundle args = new Bundle();
        args.putParcelable("userContext", userContext);
        args.putSerializable("twoFactorInformation", twoFactorInformation);
        args.putSerializable("twoFactorWorkflow", workflow);

        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_two_factor_verify_information_fragment, container, false);
        titleView = view.findViewById(R.id.wp_title_text_view);
        instructionsView = view.findViewById(R.id.wp_instructions_text_view);
        onboardingButton = view.findViewById(R.id.wp_two_factor_onboarding_button);
        promptView = view.findViewById(R.id.wp_prompt_text_view);
        emailLabel = view.findViewById(R.id.wp_email_text_view);
        emailEdit = view.findViewById(R.id.wp_email_edit_text);
        phoneLabel = view.findViewById(R.id.wp_phone_text_view);
        phoneEdit = view.findViewById(R.id.wp_phone_edit_text);
        passwordLabel = view.findViewById(R.id.wp_password_text_view);
        passwordEdit = view.findViewById(R.id.wp_password_edit_text);
        continueButton = view.findViewById(R.id.wp_continue_button);
        populateText();
        setClickListeners();
        addTextWatchers();
        applyTheme(view);

        // Each visibility rule below only hides views and never shows them again, so a field
        // hidden by any one rule stays hidden whatever the later rules decide.
        if (getTwoFactorInformation() != null) {
            ArrayList<DeliveryMethod> systemDeliveryMethods =
                    getTwoFactorInformation().getSystemDeliveryMethods();
            if (!systemDeliveryMethods.contains(DeliveryMethod.Email)) {
                emailLabel.setVisibility(View.GONE);
                emailEdit.setVisibility(View.GONE);
            }
            if (!systemDeliveryMethods.contains(DeliveryMethod.SMS)) {
                phoneLabel.setVisibility(View.GONE);
                phoneEdit.setVisibility(View.GONE);
            }
        }

        if (getWorkflow().isPostLoginWorkflow()) {
            titleView.setVisibility(View.GONE);
            onboardingButton.setVisibility(View.GONE);
        }

        // Without address editing, both contact fields go away, which matches the password-only
        // wording chosen in `populateText` and the early true returns in `isContactValid`.
        if (getWorkflow() == TwoFactorWorkflow.OptOut ||
                !TwoFactorFragmentRouter.hasAddressChangeAccess(getUserContext())) {
            emailLabel.setVisibility(View.GONE);
            emailEdit.setVisibility(View.GONE);
            phoneLabel.setVisibility(View.GONE);
            phoneEdit.setVisibility(View.GONE);
        }

        // Enrollment needs no password, and `isContactValid` skips the password check for the same
        // workflow.
        if (getWorkflow() == TwoFactorWorkflow.Enrollment) {
            passwordLabel.setVisibility(View.GONE);
            passwordEdit.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to this screen (for example after Back from a later step) always requires the
        // password again, and Continue is re-evaluated against the now-empty password.
        clearPassword();
        updateContinueState();
    }

    @Override
    public void onStart() {
        super.onStart();
        // `onStart` runs after `onCreateView`, so `getView` is normally non-null and the delayed
        // announcement can be posted.
        announceView(instructionsView);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IComponentHost) {
            componentHost = (IComponentHost) context;
        }
    }

    private void populateText() {
        titleView.setText(R.string.wp_two_factor_verify_info_title);

        if (componentHost != null) {
            // `componentHost` is already assigned here because `onAttach` runs before
            // `onCreateView`.
            componentHost.setComponentTitle(getString(R.string.wp_two_factor_verify_info_title));
        }

        // The same condition that hides the contact fields in `onCreateView` selects the
        // password-only instructions and prompt here.
        if (getWorkflow() != TwoFactorWorkflow.OptOut &&
                TwoFactorFragmentRouter.hasAddressChangeAccess(getUserContext())) {
            instructionsView.setText(R.string.wp_two_factor_verify_info_instructions);
            promptView.setText(R.string.wp_two_factor_verify_info_prompt);
        } else {
            instructionsView.setText(R.string.wp_two_factor_verify_info_instructions_password_only);
            promptView.setText(R.string.wp_two_factor_verify_info_prompt_password_only);
        }

        onboardingButton.setText(R.string.wp_two_factor_onboarding_button);

        emailLabel.setText(R.string.wp_two_factor_email_label);
        // The stored email is both the starting text and the hint, so if the user clears the field
        // the old value still shows; `isContactValid` likewise accepts a blank field when a stored
        // email exists.
        String existingEmail = getTwoFactorInformation().getEmail();
        emailEdit.setText(existingEmail);
        String emailHint = existingEmail;
        if (StringUtils.isNullOrWhiteSpace(emailHint)) {
            emailHint = getString(R.string.wp_two_factor_email_hint);
        }
        emailEdit.setHint(emailHint);

        phoneLabel.setText(R.string.wp_two_factor_phone_label);
        // Same prefill-and-hint scheme as the email field, using the stored phone or the generic
        // phone hint when none is stored.
        String existingPhone = getTwoFactorInformation().getPhone();
        phoneEdit.setText(existingPhone);
        String phoneHint = existingPhone;
        if (StringUtils.isNullOrWhiteSpace(phoneHint)) {
            phoneHint = getString(R.string.wp_two_factor_phone_hint);
        }
        phoneEdit.setHint(phoneHint);

        passwordLabel.setText(R.string.wp_two_factor_password_label);
        passwordEdit.setHint(R.string.wp_two_factor_password_hint);

        String continueButtonText = getString(R.string.wp_two_factor_verify_info_continue_button);
        // `toUpperCase()` with no locale argument uses the device's default locale.
        continueButton.setText(continueButtonText.toUpperCase());
    }

    private void applyTheme(@NonNull View rootView) {
        if (getUserContext() != null && getUserContext().getOrganization() != null &&
                getUserContext().getOrganization().getTheme() != null) {
            IPETheme theme = getUserContext().getOrganization().getTheme();
            onboardingButton.setTextColor(theme.getTintColor());

            // Only post-login workflows paint the root with the organization background, so the
            // edit fields get white backgrounds to stay readable on it.
            if (getWorkflow().isPostLoginWorkflow()) {
                rootView.setBackgroundColor(theme.getBackgroundColor());
                emailEdit.setBackgroundResource(R.color.wp_White);
                phoneEdit.setBackgroundResource(R.color.wp_White);
                passwordEdit.setBackgroundResource(R.color.wp_White);
            }
        }
    }

    /**
     * Final step of a successful submit: the refreshed information replaces the arguments entry so
     * `navigateToNextStep` routes on the server's latest delivery methods and trust flag.
     */
    private void onInformationSaved(TwoFactorInformation twoFactorInformation) {
        LoadingDialog.dismissLoadingIndicator(this);
        if (getArguments() != null) {
            getArguments().putSerializable("twoFactorInformation", twoFactorInformation);
        }
        navigateToNextStep();
    }

    /**
     * Clearing the password before `updateContinueState` keeps Continue disabled until the
     * password is retyped, except in Enrollment, where the button can re-enable at once.
     */
    private void onVerifyError(TwoFactorResult errorResult) {
        clearPassword();
        updateContinueState();
        LoadingDialog.dismissLoadingIndicator(this);
        showError(errorResult);

        if (getView() != null) {
            getView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
    }

    /**
     * Decides whether Continue is enabled, checking in order: password, opt-out, address access,
     * then contact fields. Example: system methods are Email only, the email field is blank and no
     * email is stored, so `isEmailValid` is false and the result is false. With both methods
     * configured, a blank email but a stored phone gives true.
     */
    private boolean isContactValid(String email, String phone, String password) {
        // Every workflow except Enrollment requires a non-blank password; Enrollment falls through
        // with any password, including an empty one.
        if (StringUtils.isNullOrWhiteSpace(password) && getWorkflow() != TwoFactorWorkflow.Enrollment) {
            return false;
        }

        if (getWorkflow() == TwoFactorWorkflow.OptOut) {
            return true;
        }

        if (!TwoFactorFragmentRouter.hasAddressChangeAccess(getUserContext())) {
            return true;
        }

        if (getTwoFactorInformation() == null) {
            return false;
        }

        ArrayList<DeliveryMethod> systemDeliveryMethods =
                getTwoFactorInformation().getSystemDeliveryMethods();

        boolean hasEmailField = systemDeliveryMethods.contains(DeliveryMethod.Email);
        boolean hasPhoneField = systemDeliveryMethods.contains(DeliveryMethod.SMS);

        // A field counts as filled if the user typed something or the server already holds a
        // value, so leaving a prefilled field untouched is enough.
        boolean isEmailValid = !StringUtils.isNullOrWhiteSpace(email) ||
                !StringUtils.isNullOrWhiteSpace(getTwoFactorInformation().getEmail());
        boolean isPhoneValid = !StringUtils.isNullOrWhiteSpace(phone) ||
                !StringUtils.isNullOrWhiteSpace(getTwoFactorInformation().getPhone());
        // When both methods are configured, either one suffices. When only email is configured,
        // email is required. Otherwise, including when neither method is listed, the phone rule
        // decides.
        if (hasEmailField && hasPhoneField) {
            return isEmailValid || isPhoneValid;
        } else if (hasEmailField) {
            return isEmailValid;
        } else {
            return isPhoneValid;
        }
    }

    private void setClickListeners() {
        onboardingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openEnrollment();
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // Disabling before the request stops a second tap from starting a parallel
                // submission; the error paths re-enable it through `updateContinueState`.
                continueButton.setEnabled(false);
                submitVerification();
            }
        });
    }

    private void announceView(final View view) {
        if (getView() == null) {
            return;
        }

        final int ANNOUNCEMENT_DELAY_MILLIS = 500;
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, ANNOUNCEMENT_DELAY_MILLIS);
    }

    private void showError(@Nullable final TwoFactorResult twoFactorResult) {
        // A null result (a transport failure or an empty response) gets an empty title and the
        // generic unknown-error message, and always takes the toast branch.
        String errorTitle = twoFactorResult != null ? twoFactorResult.getErrorTitle(getContext()) : "";
        String errorDescription;
        if (twoFactorResult != null) {
            errorDescription = twoFactorResult.getErrorMessage(getContext(), getWorkflow());
        } else {
            errorDescription = getString(R.string.wp_two_factor_error_unknown);
        }

        // Fatal results show a modal alert whose OK button ends the whole activity; non-fatal ones
        // only toast and leave the user on this screen to retry.
        if (twoFactorResult != null && twoFactorResult.isFatalError()) {
            AlertUtil.AlertDialogFragment alertDialogFragment = AlertUtil.makeAlertFragment(
                    getUserContext(), errorTitle, errorDescription);
            alertDialogFragment.addOKButton(getContext(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (getActivity() != null) {
                        // Ends the two-factor flow with a result code for the caller
                        getActivity().setResult(10001);
                        getActivity().finish();
                    }
                }
            });

            if (componentHost != null) {
                componentHost.launchComponentFragment(alertDialogFragment, NavigationType.ALERT);
            }

        } else {
            ToastUtil.makeErrorText(getContext(), errorDescription, Toast.LENGTH_LONG).show();
        }
    }

    private void addTextWatchers() {
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Fires on every keystroke in any of the three fields, so the button state always
                // reflects the current text.
                updateContinueState();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };

        emailEdit.addTextChangedListener(textWatcher);
        phoneEdit.addTextChangedListener(textWatcher);
        passwordEdit.addTextChangedListener(textWatcher);
    }

    private void submitVerification() {
        boolean hasAddressAccess = TwoFactorFragmentRouter.hasAddressChangeAccess(getUserContext());
        // Without address-change access, empty strings are sent instead of whatever the hidden
        // fields hold.
        String newEmail = hasAddressAccess ? emailEdit.getText().toString().trim() : "";
        String newPhone = hasAddressAccess ? phoneEdit.getText().toString().trim() : "";
        // Unlike email and phone, the password is sent untrimmed, exactly as typed.
        String password = passwordEdit.getText().toString();

        UserContext userContext = getUserContext();
        IWebService verifyWebService = TwoFactorWebServiceProvider.getInstance()
                .createVerifyContactInfoService(userContext, newEmail, newPhone, password,
                        getWorkflow() == TwoFactorWorkflow.Enrollment);
        verifyWebService.setCompleteListener(new OnWebServiceCompleteListener() {
            @Override
            public void onWebServiceComplete(Object result) {
                TwoFactorResult twoFactorResult = (TwoFactorResult) result;
                // A null or non-`TwoFactorResult`-shaped success payload is treated as a generic
                // failure rather than a success.
                if (twoFactorResult == null) {
                    onVerifyError(null);
                    return;
                }

                if (twoFactorResult.isSuccess()) {
                    onVerificationSuccess();
                } else {
                    onVerifyError(twoFactorResult);
                }
            }
        });
        verifyWebService.setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException error) {
                onVerifyError(null);
            }
        });

        // The indicator stays up through success: `loadTwoFactorInfo` shows it again, and it is
        // dismissed only by `onInformationSaved`, `onVerifyError` or `onInfoLoadError`.
        LoadingDialog.showLoadingIndicator(this);
        verifyWebService.run();
    }

    /**
     * Verification alone does not navigate; the information is reloaded first so routing uses
     * up-to-date delivery methods.
     */
    private void onVerificationSuccess() {
        loadTwoFactorInfo();
    }

    private void loadTwoFactorInfo() {
        UserContext userContext = getUserContext();
        IWebService twoFactorInfoService = TwoFactorWebServiceProvider.getInstance()
                .createGetInfoService(userContext, true);
        twoFactorInfoService.setCompleteListener(new OnWebServiceCompleteListener() {
            @Override
            public void onWebServiceComplete(Object result) {
                TwoFactorInformation twoFactorInformation = (TwoFactorInformation) result;
                if (twoFactorInformation == null) {
                    onInfoLoadError();
                    return;
                }

                onInformationSaved(twoFactorInformation);
            }
        });
        twoFactorInfoService.setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException error) {
                // A transport failure while reloading reuses the verify error path with null,
                // producing the generic toast plus haptic feedback.
                onVerifyError(null);
            }
        });

        LoadingDialog.showLoadingIndicator(this);
        twoFactorInfoService.run();
    }

    /**
     * Used when the reload completes with no information; unlike `onVerifyError` it gives no
     * haptic feedback and always shows the generic toast.
     */
    private void onInfoLoadError() {
        clearPassword();
        updateContinueState();
        LoadingDialog.dismissLoadingIndicator(this);
        String errorDescription = getString(R.string.wp_two_factor_error_unknown);
        ToastUtil.makeErrorText(getContext(), errorDescription, Toast.LENGTH_LONG).show();
    }

    @Nullable
    private UserContext getUserContext() {
        if (getArguments() != null && getArguments().containsKey("userContext")) {
            return getArguments().getParcelable("userContext");
        } else {
            return null;
        }
    }

    @Nullable
    private TwoFactorInformation getTwoFactorInformation() {
        if (getArguments() != null && getArguments().containsKey("twoFactorInformation")) {
            return (TwoFactorInformation) getArguments().getSerializable("twoFactorInformation");
        } else {
            return null;
        }
    }

    @NonNull
    private TwoFactorWorkflow getWorkflow() {
        if (getArguments() != null && getArguments().containsKey("twoFactorWorkflow")) {
            TwoFactorWorkflow workflow =
                    (TwoFactorWorkflow) getArguments().getSerializable("twoFactorWorkflow");
            // Missing or null workflow falls back to `Unknown`, so callers can call methods such
            // as `isPostLoginWorkflow` on the result without a null check.
            return workflow != null ? workflow : TwoFactorWorkflow.Unknown;
        } else {
            return TwoFactorWorkflow.Unknown;
        }
    }

    private void clearPassword() {
        passwordEdit.setText("");
    }

    /**
     * Reads all three fields even when hidden; `isContactValid` decides which of them matter for
     * the current workflow and access.
     */
    private void updateContinueState() {
        String email = emailEdit.getText().toString();
        String phone = phoneEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        continueButton.setEnabled(isContactValid(email, phone, password));
    }

    /**
     * Starts a fresh Enrollment onboarding screen on top of this one, using only the user context.
     */
    private void openEnrollment() {
        if (componentHost == null) {
            return;
        }

        Fragment fragment = TwoFactorOnboardingFragment.newInstance(getUserContext(),
                TwoFactorWorkflow.Enrollment);
        componentHost.launchComponentFragment(fragment, NavigationType.DRILLDOWN);
    }

    private void navigateToNextStep() {
        if (componentHost == null || getTwoFactorInformation() == null) {
            return;
        }

        // Trusting the device is offered only when the server allows it and the workflow is not
        // post-login.
        boolean canTrustDevice = getTwoFactorInformation().getCanTrustDevice() &&
                !getWorkflow().isPostLoginWorkflow();
        // The router picks the next screen from the user's delivery methods in the refreshed
        // information saved by `onInformationSaved`.
        Fragment fragment = TwoFactorFragmentRouter.createFragment(getUserContext(),
                getTwoFactorInformation().getUserDeliveryMethods(), canTrustDevice, getWorkflow());
        componentHost.launchComponentFragment(fragment, NavigationType.DRILLDOWN);
    }
}
