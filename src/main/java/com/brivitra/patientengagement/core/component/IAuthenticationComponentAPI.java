package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;

import java.io.Serializable;

/**
 * The 2FA flow runs in order: supportsTwoFactorOptIn, then loadTwoFactorInformation, which
 * delivers ITwoFactorInformation asynchronously through the callbacks. That object is then passed
 * to the opt-in fragment and the enrollment intent. It is Serializable, so it can travel in an
 * Intent extra or Bundle. RESULT_CONTINUE_LOGIN (10000) and RESULT_FORCE_LOGOUT (10001) must stay
 * distinct so a caller can tell continuing login apart from a forced logout.
 */
public interface IAuthenticationComponentAPI extends IComponentAPI {

    /**
     * Indicates that 2FA has succeeded and the login process should now continue.
     */
    int RESULT_CONTINUE_LOGIN = 10000;
    /**
     * Indicates that 2FA has failed and the user should be forced to log out.
     */
    int RESULT_FORCE_LOGOUT = 10001;

    /**
     * The key for a string extra of a boolean value that is true once the 2 factor workflow completes.
     */
    String EXTRA_TWO_FACTOR_WORKFLOW_COMPLETE = "twoFactorWorkflowComplete";

    /**
     * The action indicating that the 2 step authentication process is finished.
     */
    String ACTION_TWO_FACTOR_FINISHED = "twoFactorFinished";

    /**
     * Simple interface for use with 2FA (two-factor authentication). This interface is used to
     * determine if 2FA is enabled on the server.
     */
    interface ITwoFactorInformation extends Serializable {

        /**
         * @return True if 2FA is enabled for use on this organization.
         */
        boolean allowOptIn();

        /**
         * @return True if 2FA has been enabled for the user on this organization.
         */
        boolean isOptedIn();

    }

    /**
     * @param userContext A {@link UserContext} that indicates the logged in user to check 2FA
     *                    information for.
     * @return True if the specified user context supports 2FA opt-in on this organization.
     */
    boolean supportsTwoFactorOptIn(@Nullable UserContext userContext);

    /**
     * @param userContext The {@link UserContext} to load 2FA information for. The user context cannot be null.
     * @param onComplete  Callback triggered on web service success.
     * @param onError     Callback triggered on web service error
     */
    void loadTwoFactorInformation(@NonNull UserContext userContext, OnWebServiceCompleteListener<ITwoFactorInformation> onComplete, OnWebServiceErrorListener onError);

    /**
     * @return A fragment that shows initial 2-Factor Authentication onboarding screens
     */
    Fragment getFragmentForTwoFactorOnboarding(UserContext userContext);

    /**
     * @return A fragment that shows 2-Factor Authentication opt in screens
     */
    Fragment getFragmentForTwoFactorOptIn(UserContext userContext, ITwoFactorInformation optInInformation);

    /**
     * @return The intent for the 2-Factor Authentication enrollment screens
     */
    Intent getIntentForTwoFactorEnrollment(Context context, UserContext userContext, ITwoFactorInformation optInInformation);

    /**
     * @return The intent for the 2-Factor Authentication verification screens.
     */
    Intent getIntentForTwoFactorAuthentication(Context context, UserContext userContext, String[] availableDeliveryMethodIds, boolean hideCancelEarlyVerify);
}
