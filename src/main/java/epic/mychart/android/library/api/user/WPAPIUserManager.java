package epic.mychart.android.library.api.user;

import epic.mychart.android.library.idletimer.IdleTimerManager;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextViewUtils;

/**
 * Interface class that provides methods to determine user login status and get information about the user.
 */

public final class WPAPIUserManager {

    private WPAPIUserManager() {
        //Private constructor stops this class from being instantiated.
    }

    /**
     * Checks if a user has logged in.
     *
     * @return True if a user has logged in. Otherwise, false.
     */
    public static boolean isLoggedIn() {
        return TextViewUtils.isLoggedIn();
    }

    /**
     * Gets info about the user that logged in.
     * @return {@link IWPUser} object with user info.
     */
    public static IWPUser getUser() {
        return SessionStore.getUser();
    }

    /**
     * Checks the current state of the user in regards to authentication.
     * @return The user's {@link AuthenticationStatus}.
     */
    public static AuthenticationStatus getAuthenticationStatus() {
        // An idle timeout overrides the stored user. A timed-out user is NOT_AUTHENTICATED even
        // when isAuthenticated would return true.
        if(getUser() == null || IdleTimerManager.isTimedOut()) {
            return AuthenticationStatus.NOT_AUTHENTICATED;
        }
        else if(SessionStore.getUser().isAuthenticated()) {
            return AuthenticationStatus.FULLY_AUTHENTICATED;
        }
        else {
            //Even if a user doesn't get timed out, their authentication status can still be LIMITED_AUTHENTICATION.
            return AuthenticationStatus.LIMITED_AUTHENTICATION;
        }
    }

    /**
     * An enumeration of different {@link IWPUser} authentication statuses.
     */
    public enum AuthenticationStatus {
        /** User is not authenticated.*/
        NOT_AUTHENTICATED,
        /** User is considered authenticated, but their authentication status may limit their access to some resources.*/
        LIMITED_AUTHENTICATION,
        /** User is fully authenticated.*/
        FULLY_AUTHENTICATED
    }
}
