package com.brivitra.patientengagement.authentication.utilities;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.enums.DeliveryMethod;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.twofactor.DeliverySelectionFragment;
import com.brivitra.patientengagement.authentication.twofactor.TwoFactorAuthenticationFragment;
import com.brivitra.patientengagement.authentication.twofactor.TwoFactorMissingContactFragment;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.ArrayList;

/**
 * Handles the routing of the fragment based on what the user and system delivery methods are.
 */
public class TwoFactorFragmentRouter {



    /**
     * Picks the first two-factor screen from how many delivery methods are common to user and
     * system. commonDeliveryMethods must be non-null. Workflows other than Login and
     * LoginWithoutDeliverySelection pass through unchanged.
     */
    public static Fragment createFragment(UserContext userContext,
                                          ArrayList<DeliveryMethod> commonDeliveryMethods,
                                          boolean canTrustDevice, TwoFactorWorkflow twoFactorWorkflow){

        TwoFactorWorkflow deliveryWorkflow;
        Fragment twoFactorFragmentBase;

        /*
        * If there are multiple common delivery methods, the delivery selection page is shown with the Login workflow
        *   in place of the LoginWithoutDeliverySelection workflow.
        * If there is one common delivery method, the authentication page is shown directly with the
        *   LoginWithoutDeliverySelection workflow in place of the Login workflow.
        * If there are no common delivery methods, the missing contact information fragment is used.
        * */
        if (commonDeliveryMethods.size() > 1){
            // A choice must be offered, so the skip-selection workflow is mapped back to Login.
            deliveryWorkflow = twoFactorWorkflow == TwoFactorWorkflow.LoginWithoutDeliverySelection ? TwoFactorWorkflow.Login : twoFactorWorkflow;
            twoFactorFragmentBase = DeliverySelectionFragment.newInstance(userContext, canTrustDevice, deliveryWorkflow);
        }
        else if (commonDeliveryMethods.size() == 1){
            // With exactly one method there is nothing to choose, so Login becomes the
            // skip-selection workflow and that method is used directly.
            deliveryWorkflow = twoFactorWorkflow == TwoFactorWorkflow.Login ? TwoFactorWorkflow.LoginWithoutDeliverySelection : twoFactorWorkflow;
            twoFactorFragmentBase = TwoFactorAuthenticationFragment.newInstance(userContext, commonDeliveryMethods.get(0), canTrustDevice, deliveryWorkflow);
        }
        else{
            //Launch the Two-Factor contact information fragment when there is no common delivery method
            twoFactorFragmentBase = TwoFactorMissingContactFragment.newInstance(userContext, twoFactorWorkflow);
        }

        return twoFactorFragmentBase;

    }

    /**
     * Change the string delivery methods to their enums
     * @param deliveryMethods - the delivery methods received from the server.
     * @return - the converted delivery methods.
     */
    public static ArrayList<DeliveryMethod> parseDeliveryMethods(String[] deliveryMethods) {
        // Unrecognized strings are dropped rather than failing, so the result may be shorter than
        // the input or empty. Order and duplicates are kept, and the array itself must not be
        // null.
        ArrayList<DeliveryMethod> retMethods = new ArrayList<>();

        for (String method : deliveryMethods){
            DeliveryMethod deliveryMethod = DeliveryMethod.fromValue(method);
            if (deliveryMethod != null) {
                retMethods.add(deliveryMethod);
            }
        }
        return retMethods;
    }

    /**
     * Checks if the provided user context has AddressChange security, used to determine if 2FA missing contact info is allowed
     * @param userContext - the current user's information
     * @return - true if AddressChange security exists, false otherwise
     */
    public static boolean hasAddressChangeAccess(@Nullable UserContext userContext){
        // A null context or a context without a user counts as no access.
        if (userContext != null && userContext.getUser() != null){
            return userContext.getUser().hasSecurityPoint("AddressChange");
        } else {
            return false;
        }
    }



}
