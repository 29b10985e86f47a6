/*
 * Exposes the current session's token to other components by delegating to SessionStore, holding
 * no state of its own.
 */
package epic.mychart.android.library.utilities;

/**
 * Gives the components the session's token.
 */
public final class TokenStore
{
    private TokenStore() {
    }

    /**
     * @return The session's ticket, sent as "MyChart &lt;token&gt;", or null outside a session.
     */
    public static String getMyChartToken() {
        return SessionStore.getSessionToken();
    }
}
