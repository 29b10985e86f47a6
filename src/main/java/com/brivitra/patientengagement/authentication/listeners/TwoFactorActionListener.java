package com.brivitra.patientengagement.authentication.listeners;

/**
 * Implemented by an activity that hosts a login-time two-factor workflow, to learn when the
 * workflow ends.
 */
public interface TwoFactorActionListener {

    /**
     * Called when the code entry workflow ends.
     *
     * @param success true when the code was validated, false when the user must log out
     */
    void onComplete(boolean success);

    /**
     * Called when the enrollment workflow ends with the user's two-factor setting changed or
     * skipped.
     *
     * @param success true when the workflow finished and login can continue
     */
    void onOptInChanged(boolean success);
}
