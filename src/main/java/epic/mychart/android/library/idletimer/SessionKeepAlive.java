/*
 * The static ping is the only entry point, and it does nothing without a logged-in session. On a
 * successful reply it hands control back through the caller's TimeoutCallback. On an error it only
 * logs the failure, so nothing here schedules another ping.
 */
package epic.mychart.android.library.idletimer;

import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.utilities.Logger;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceRequest;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * Keeps the server session (its ticket) alive while the user works in the app: when the session
 * timer expires it sends a request to the server, and on the reply the timer starts again.
 */
final class SessionKeepAlive
{
    private SessionKeepAlive()
    {
    }

    /**
     * Pings the server for the logged-in user. The callback runs when the server answered; with no
     * session, or when the ping fails, the timer is not started again.
     */
    static void ping(final SessionTimeoutTimer.TimeoutCallback callback)
    {
        // Without a session there is nothing to keep alive, and the callback is never invoked.
        if (!SessionStore.isLoggedIn())
        {
            return;
        }
        ServiceRequest<String> request = new ServiceRequest<>(new ResponseCallback<String>()
        {
            @Override
            public void onResponse(String response)
            {
                // The reply body is ignored; only the fact that the server answered matters.
                callback.onTimeout();
            }

            @Override
            public void onError(ServiceResponse response)
            {
                Logger.getInstance().logFailure(response, "SessionKeepAlive failed");
            }
        });
        // The request goes out as a plain string request named keepAlive.
        request.executeStringRequest("keepAlive", -1);
    }
}
