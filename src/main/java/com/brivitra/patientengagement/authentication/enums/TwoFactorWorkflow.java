/*
 * Plain constants plus one classifier; nothing here depends on the order of the constants, but any
 * new workflow started from settings has to be added to isPostLoginWorkflow to get the post-login
 * texts.
 */
package com.brivitra.patientengagement.authentication.enums;

/**
 * The workflow that started navigation to a two-factor screen. Passed between the two-factor
 * fragments as a Serializable argument.
 */
public enum TwoFactorWorkflow {
    /**
     * No workflow was given; the screens take the login paths.
     */
    Unknown,
    /**
     * Code entry at login, after choosing a delivery method.
     */
    Login,
    /**
     * Code entry at login with the only delivery method, so no selection screen is shown.
     */
    LoginWithoutDeliverySelection,
    /**
     * Required enrollment at login.
     */
    Enrollment,
    /**
     * Turning two-factor on from account settings.
     */
    OptIn,
    /**
     * Turning two-factor off from account settings.
     */
    OptOut;

    /**
     * @return true for the workflows started from account settings after login (opt in and opt
     * out), false for the login-time workflows.
     */
    public boolean isPostLoginWorkflow() {
        // Unknown counts as a login workflow here, as do Enrollment and both login variants.
        return this == OptIn || this == OptOut;
    }
}
