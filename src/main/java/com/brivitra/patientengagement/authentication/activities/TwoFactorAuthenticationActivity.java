/*
 * Activity that runs a two-factor workflow in a single fragment container. makeIntent packs the
 * user, the delivery methods and the trust flag; onCreate asks createInitialFragment for the first
 * screen, and later screens arrive through launchComponentFragment as the component host.
 * Fragments report the end through the TwoFactorActionListener callbacks, which all funnel into
 * finishWorkflow to broadcast the outcome locally, set the result and close. Subclasses change
 * only the first screen by overriding createInitialFragment, and they reuse the same user context
 * key.
 */
package com.brivitra.patientengagement.authentication.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.enums.DeliveryMethod;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.listeners.TwoFactorActionListener;
import com.brivitra.patientengagement.authentication.utilities.TwoFactorFragmentRouter;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.ArrayList;

/**
 * Hosts the two-factor code entry at login: delivery selection, code entry or the missing contact
 * screen, as TwoFactorFragmentRouter picks. When the workflow ends it broadcasts
 * {@link IAuthenticationComponentAPI#ACTION_TWO_FACTOR_FINISHED} so that login can go on.
 */
public class TwoFactorAuthenticationActivity extends AppCompatActivity implements IComponentHost, TwoFactorActionListener {

    /**
     * makeIntent writes these keys and createInitialFragment reads them back.
     */
    protected static final String EXTRA_USER_CONTEXT = "userContext";
    /**
     * The presence of this key is what createInitialFragment tests to decide whether the intent is
     * usable at all.
     */
    private static final String EXTRA_DELIVERY_METHODS = "deliveryMethods";
    private static final String EXTRA_CAN_TRUST_DEVICE = "canTrustDevice";

    /**
     * Shared by every screen and every dialog added here, so a lookup by this tag finds only the
     * most recently added one.
     */
    private static final String FRAGMENT_TAG = "fragmentTag";

    /**
     * Creates an intent that opens the two-factor code entry for login.
     *
     * @param userContext the user logging in
     * @param deliveryMethods the delivery methods the user may receive a code by
     * @param canTrustDevice whether the user may choose to trust this device
     * @return the intent
     */
    public static Intent makeIntent(Context context, UserContext userContext, ArrayList<DeliveryMethod> deliveryMethods, boolean canTrustDevice) {
        Intent intent = new Intent(context, TwoFactorAuthenticationActivity.class);
        // UserContext goes in as a Parcelable and the delivery methods as a Serializable list;
        // createInitialFragment reads them back in the same forms.
        intent.putExtra(EXTRA_USER_CONTEXT, userContext);
        intent.putExtra(EXTRA_DELIVERY_METHODS, deliveryMethods);
        intent.putExtra(EXTRA_CAN_TRUST_DEVICE, canTrustDevice);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_two_factor_activity);

        // After recreation the fragment manager restores the screens itself.
        if (savedInstanceState == null) {
            Fragment fragment = createInitialFragment();
            // With no first screen there is nothing to show, so the activity closes without
            // sending the finished broadcast or setting a result, leaving the caller the default
            // cancelled result.
            if (fragment == null) {
                finish();
                return;
            }
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.wp_two_factor_fragment_container, fragment, FRAGMENT_TAG)
                    .commit();
        }
    }

    /**
     * @return the first screen of the workflow, or null when the intent lacks its extras.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    protected Fragment createInitialFragment() {
        Intent intent = getIntent();
        // Only the delivery methods key is tested; a missing user context still reaches the
        // router, as null.
        if (intent == null || !intent.hasExtra(EXTRA_DELIVERY_METHODS)) {
            return null;
        }
        UserContext userContext = intent.getParcelableExtra(EXTRA_USER_CONTEXT);
        ArrayList<DeliveryMethod> deliveryMethods = (ArrayList<DeliveryMethod>) intent.getSerializableExtra(EXTRA_DELIVERY_METHODS);
        // Covers a key that is present but holds null, e.g. makeIntent called with a null list, so
        // the router always gets a list, possibly an empty one.
        if (deliveryMethods == null) {
            deliveryMethods = new ArrayList<>();
        }
        // Defaults to false when absent, so the trust option is off unless the intent asks for it.
        boolean canTrustDevice = intent.getBooleanExtra(EXTRA_CAN_TRUST_DEVICE, false);
        // Always passes the Login workflow; which screen comes back is left to the router.
        return TwoFactorFragmentRouter.createFragment(userContext, deliveryMethods, canTrustDevice, TwoFactorWorkflow.Login);
    }

    /**
     * Tells the login that the workflow ended and closes this screen. On success the login goes
     * on; otherwise the caller is told to log the user out.
     */
    private void finishWorkflow(boolean success) {
        Intent finished = new Intent(IAuthenticationComponentAPI.ACTION_TWO_FACTOR_FINISHED);
        finished.putExtra(IAuthenticationComponentAPI.EXTRA_TWO_FACTOR_WORKFLOW_COMPLETE, success);
        // The broadcast goes through LocalBroadcastManager, so only receivers in this process hear
        // it; the result code below also serves a caller that started this activity for a result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(finished);

        setResult(success ? IAuthenticationComponentAPI.RESULT_CONTINUE_LOGIN : IAuthenticationComponentAPI.RESULT_FORCE_LOGOUT);
        finish();
    }

    @Override
    public void onComplete(boolean success) {
        finishWorkflow(success);
    }

    @Override
    public void onOptInChanged(boolean success) {
        // Handled exactly like onComplete, so an opt-in change also ends this workflow, carrying
        // its success flag.
        finishWorkflow(success);
    }

    @Override
    public void launchComponentFragment(Fragment fragment, NavigationType navigationType) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        switch (navigationType) {
            case REPLACEMENT: {
                // Clear the back stack so that Back leaves the workflow instead of returning to
                // earlier screens.
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.wp_two_factor_fragment_container, fragment, FRAGMENT_TAG);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
                break;
            }
            case ALERT:
                // In ALERT mode a fragment that is not a DialogFragment is ignored and nothing is
                // shown.
                if (fragment instanceof DialogFragment) {
                    ((DialogFragment) fragment).show(fragmentManager, FRAGMENT_TAG);
                }
                break;
            default: {
                // The workflow has a single screen stack, so drill-downs and the other modes push
                // the screen onto it.
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.wp_two_factor_fragment_container, fragment, FRAGMENT_TAG);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Adding to the back stack lets Back, or handleWebServiceTaskFailedAndClose,
                // return to the previous screen.
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            }
        }
    }

    @Override
    public void setComponentTitle(String title) {
        setTitle(title);
    }

    @Override
    public boolean handleWebServiceTaskFailed(@Nullable WebServiceFailedException e) {
        // The screens show their own errors.
        return false;
    }

    @Override
    public boolean handleWebServiceTaskFailedAndClose(@Nullable WebServiceFailedException e) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // With an earlier screen on the stack a failure only steps back one screen; on the first
        // screen it closes the activity without the finished broadcast or a result.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            finish();
        }
        // Always true, reporting the failure as handled whichever branch ran.
        return true;
    }
}
