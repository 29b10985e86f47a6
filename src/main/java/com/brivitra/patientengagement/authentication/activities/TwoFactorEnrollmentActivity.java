/*
 * Subclass that changes only the first screen: makeIntent packs the user context and the
 * two-factor information, and the overridden createInitialFragment builds
 * TwoFactorEnrollmentFragment from them. Hosting, navigation and the end of the workflow come
 * unchanged from TwoFactorAuthenticationActivity, so a missing information extra closes the
 * activity just as the parent does when it has no first screen.
 */
package com.brivitra.patientengagement.authentication.activities;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.authentication.twofactor.TwoFactorEnrollmentFragment;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * Hosts the required two-factor enrollment at login, starting at TwoFactorEnrollmentFragment
 * (begin, learn more or skip). It ends the workflow like TwoFactorAuthenticationActivity.
 */
public class TwoFactorEnrollmentActivity extends TwoFactorAuthenticationActivity {

    private static final String EXTRA_TWO_FACTOR_INFORMATION = "twoFactorInformation";

    /**
     * Creates an intent that opens the two-factor enrollment for login.
     *
     * @param userContext the user logging in
     * @param twoFactorInformation the user's two-factor information
     * @return the intent
     */
    public static Intent makeIntent(Context context, UserContext userContext, TwoFactorInformation twoFactorInformation) {
        // Targets this subclass so the overridden createInitialFragment runs; the parent's
        // delivery methods and trust flag are not packed, since this activity never reads them.
        Intent intent = new Intent(context, TwoFactorEnrollmentActivity.class);
        intent.putExtra(EXTRA_USER_CONTEXT, userContext);
        intent.putExtra(EXTRA_TWO_FACTOR_INFORMATION, twoFactorInformation);
        return intent;
    }

    @Nullable
    @Override
    protected Fragment createInitialFragment() {
        Intent intent = getIntent();
        // Tests for the information key rather than the parent's delivery methods key, which this
        // intent never carries.
        if (intent == null || !intent.hasExtra(EXTRA_TWO_FACTOR_INFORMATION)) {
            return null;
        }
        UserContext userContext = intent.getParcelableExtra(EXTRA_USER_CONTEXT);
        // TwoFactorInformation travels as a Serializable and is cast back; the user context
        // arrives as null if it was not given.
        TwoFactorInformation twoFactorInformation = (TwoFactorInformation) intent.getSerializableExtra(EXTRA_TWO_FACTOR_INFORMATION);
        return TwoFactorEnrollmentFragment.newInstance(userContext, twoFactorInformation);
    }
}
