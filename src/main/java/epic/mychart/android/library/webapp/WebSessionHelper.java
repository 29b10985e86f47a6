/*
 * Starts the web session after login: it turns the session's organization, the user and the
 * current patient into core-library contexts and passes them to WebSessionManager.
 */
package epic.mychart.android.library.webapp;

import android.content.Context;

import com.brivitra.patientengagement.core.mychartweb.WebSessionManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * Sets up the web session (the server's cookies in the web views) of a user who has logged in.
 */
public final class WebSessionHelper
{
    private WebSessionHelper() {
    }

    /**
     * Starts the web session for the user and the current patient, dropping the cookies of any
     * earlier session.
     * @param context The context.
     * @param user The logged-in user; nothing is done without one or without an organization.
     */
    public static void onUserLogIn(Context context, AuthenticateResponse user) {
        // Without a user or an organization there is nothing to build a context from, so the call
        // returns quietly. It does the same when ContextProvider yields no user context.
        if (user == null || SessionStore.getOrganization() == null) {
            return;
        }
        UserContext userContext = ContextProvider.get().getContext(SessionStore.getOrganization(), user);
        if (userContext == null) {
            return;
        }
        // The patient context is optional; when there is no current patient, null is passed to
        // WebSessionManager.
        PatientContext patientContext = SessionStore.getCurrentPatient() == null ? null
                : ContextProvider.get().getContext(SessionStore.getOrganization(), user, SessionStore.getCurrentPatient());
        WebSessionManager.onUserLogInSetUpSession(context, userContext, patientContext);
    }
}
