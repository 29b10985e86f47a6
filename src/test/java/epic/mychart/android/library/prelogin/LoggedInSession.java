/*
 * Sets up a logged-in session for tests that need one. The constructor starts a PortalStandIn and
 * logs in through LoginThroughLibrary with no extra AuthenticateResponse elements and the given
 * accesses reply; stop undoes that.
 */
package epic.mychart.android.library.prelogin;

import epic.mychart.android.library.appointments.PortalStandIn;
import epic.mychart.android.library.idletimer.IdleTimerManager;
import epic.mychart.android.library.idletimer.SessionTimeoutTimer;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * A session logged in through the library's own login chain (LoginThroughLibrary) against a
 * portal stand-in of its own, for the tests of the host jobs that start after login.
 */
public final class LoggedInSession {

    private final PortalStandIn server;

    /**
     * Logs the user "pat" (account A1, idle timeout 15 minutes) in and waits for the login's end.
     *
     * @param accessesXml The server's reply to the patient-accesses request.
     */
    public LoggedInSession(String accessesXml) throws Exception {
        server = new PortalStandIn();
        LoginThroughLibrary.logIn(server, "", accessesXml);
    }

    /** Stops the timers and the server and drops the session. */
    public void stop() {
        // Every test that builds a session must call this at its end, or the static timers and the
        // stored session stay behind for the next test in the process.
        IdleTimerManager.stop();
        SessionTimeoutTimer.cancelTimer();
        server.stop();
        SessionStore.clear();
    }
}
