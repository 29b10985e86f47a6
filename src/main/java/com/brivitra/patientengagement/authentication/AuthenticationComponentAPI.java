package com.brivitra.patientengagement.authentication;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.activities.TwoFactorAuthenticationActivity;
import com.brivitra.patientengagement.authentication.activities.TwoFactorEnrollmentActivity;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.twofactor.TwoFactorOnboardingFragment;
import com.brivitra.patientengagement.authentication.twofactor.TwoFactorVerifyInfoFragment;
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.authentication.utilities.TwoFactorFragmentRouter;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;

/**
 * Entry point other modules use for two-factor screens, intents and the info request. Each method
 * only builds and returns the object; showing the fragment, starting the intent or handling
 * results is left to the caller.
 */
public class AuthenticationComponentAPI implements IAuthenticationComponentAPI {

    /**
     * Get a {@linkplain TwoFactorOnboardingFragment} for the two factor opt-in workflow.
     * @return a {@linkplain TwoFactorOnboardingFragment}.
     */
    @Override
    public Fragment getFragmentForTwoFactorOnboarding(UserContext userContext) {
        return TwoFactorOnboardingFragment.newInstance(userContext, TwoFactorWorkflow.OptIn);
    }

    /**
     * Get a {@linkplain TwoFactorVerifyInfoFragment} that opts the user out if already opted in, or in otherwise.
     * @return a {@linkplain TwoFactorVerifyInfoFragment}, or null if the information is not a {@linkplain TwoFactorInformation}.
     */
    @Override
    public Fragment getFragmentForTwoFactorOptIn(UserContext userContext, ITwoFactorInformation twoFactorInformation) {
        // Only the concrete TwoFactorInformation can be handed to the fragment. Any other
        // ITwoFactorInformation implementation, or null, falls through to a null return, so
        // callers must handle null.
        if (twoFactorInformation instanceof TwoFactorInformation) {
            // The workflow is the opposite of the current state: an opted-in user gets the opt-out
            // flow, anyone else the opt-in flow.
            TwoFactorWorkflow workflow = twoFactorInformation.isOptedIn() ? TwoFactorWorkflow.OptOut : TwoFactorWorkflow.OptIn;
            return TwoFactorVerifyInfoFragment.newInstance(userContext, (TwoFactorInformation)twoFactorInformation, workflow);
        }
        return null;
    }

    /**
     * Get the intent for the two-factor authentication activity.
     * @param userContext the userContext
     * @param deliveryTypes the delivery methods to offer.
     * @return an intent that opens TwoFactorAuthenticationActivity.
     */
    @Override
    public Intent getIntentForTwoFactorAuthentication(Context context, UserContext userContext, String[] deliveryTypes, boolean doAutomaticallyDocument) {
        // Raw delivery-type strings are parsed by TwoFactorFragmentRouter here, so the activity
        // receives parsed delivery methods rather than the strings.
        return TwoFactorAuthenticationActivity.makeIntent(context, userContext, TwoFactorFragmentRouter.parseDeliveryMethods(deliveryTypes), doAutomaticallyDocument);
    }

    /**
     * Construct an intent for the two-factor enrollment activity.
     * @param userContext the user context
     * @param twoFactorInformation the ITwoFactorInformation
     * @return an intent that opens TwoFactorEnrollmentActivity, or null if the information is not a {@linkplain TwoFactorInformation}.
     */
    @Override
    public Intent getIntentForTwoFactorEnrollment(Context context, UserContext userContext, ITwoFactorInformation twoFactorInformation) {
        // Same rule as the opt-in fragment: input that is not a TwoFactorInformation, including
        // null, yields a null intent.
        if (twoFactorInformation instanceof TwoFactorInformation) {
            return TwoFactorEnrollmentActivity.makeIntent(context, userContext, (TwoFactorInformation)twoFactorInformation);
        }
        return null;
    }

    /**
     * Use the provided on complete and on error listeners to obtain the TwoFactorInformation from the TwoFactorInformation web service.
     * @param context the {@linkplain UserContext} to be used when retrieving the TwoFactorInformation.
     * @param onComplete the {@linkplain OnWebServiceCompleteListener} to call when the web service is complete which will provide the user the retrieved {@linkplain ITwoFactorInformation}.
     * @param onError the {@linkplain OnWebServiceErrorListener} to call when the web service encounters an error.
     */
    @Override
    public void loadTwoFactorInformation(@NonNull UserContext context,
                                         OnWebServiceCompleteListener<ITwoFactorInformation> onComplete,
                                         OnWebServiceErrorListener onError) {
        // false for reloadDuringWorkflow, since this is a standalone load and not a reload inside
        // a running workflow. Both listeners are attached before run() so neither completion nor
        // error is missed.
        IWebService webService = TwoFactorWebServiceProvider.getInstance().createGetInfoService(context, false);
        webService.setCompleteListener(onComplete);
        webService.setErrorListener(onError);
        webService.run();
    }

    /**
     * Check if the current org supports Two Factor Opt-in
     * @param userContext the {@linkplain UserContext} that the application is currently using.
     * @return true if the current org supports Two Factor Opt-in, false otherwise.
     */
    @Override
    public boolean supportsTwoFactorOptIn(@Nullable UserContext userContext) {
        // A null context counts as unsupported. The && short-circuit keeps getOrganization() from
        // being called on null.
        return userContext != null && userContext.getOrganization().isFeatureAvailable(SupportedFeature.TWO_FACTOR_OPT_IN);
    }
}
