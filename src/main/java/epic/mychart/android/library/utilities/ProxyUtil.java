/*
 * Decides whether the logged-in user sees a patient as a proxy: it looks up the patient's account
 * index in SessionStore and asks whether that index is a proxy context.
 */
package epic.mychart.android.library.utilities;

import epic.mychart.android.library.general.PatientAccess;

/**
 * Tells whether a patient's record is seen by someone else (a proxy).
 */
public final class ProxyUtil
{
    private ProxyUtil() {
    }

    /**
     * @return True if the logged-in user is not the patient (and is not the patient's own proxy
     * account).
     */
    public static boolean isProxy(PatientAccess patient) {
        // A missing patient counts as not a proxy.
        if (patient == null) {
            return false;
        }
        return SessionStore.isProxyContext(SessionStore.indexOfAccount(patient));
    }
}
