/*
 * Screen shown while a user is logged out: it ends the web session, tells the server, runs local
 * cleanup, then finishes and opens the login screen. onCreate starts a ten-second timeout, then
 * either waits for the web session queue to complete or calls proceedWithLogout directly.
 * proceedWithLogout may hand off to a SAML web logout whose callback returns to login. The shared
 * mHasTimedout flag makes any path that finishes late do nothing once the timeout has already
 * cleaned up and left.
 */
package epic.mychart.android.library.general;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mychartweb.WebSessionManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PostLoginMyChartActivity;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextViewUtils;

public class LogoutActivity extends PostLoginMyChartActivity {
    private static final String USE_IDLE = "LOGOUTACTIVITY_USE_IDLE";
    private static final String GOTO_SERVER_SELECTION = "LOGOUTACTIVITY_GO_TO_SERVER_SELECTION";

    private WebSessionManager.IWebSessionEventListener mListener;
    private LogoutWebHelper.LogoutCallback mIdleListener;

    /**
     * Milliseconds before onTimeout forces the return to login; 10000 is ten seconds.
     */
    private long mTimeout = 10000L;
    private Handler mHandler;
    private Runnable mLogoutRunnable = new Runnable() {
        @Override
        public void run() {
            onTimeout();
        }
    };
    private boolean mHasTimedout = false;

    public static Intent createIntent(Context context, boolean useIdle, boolean goToServerSelection) {
        Intent intent = new Intent(context, LogoutActivity.class);
        // If this screen is already in the task, the activities above it are closed instead of
        // stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(USE_IDLE, useIdle);
        intent.putExtra(GOTO_SERVER_SELECTION, goToServerSelection);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.wp_logout);
        View background = findViewById(R.id.wp_logout_background);
        if(background != null) {
            background.setBackgroundColor(SessionStore.getServerColor6());
        }

        // With no user stored there is nothing to log out, so login opens at once;
        // proceedWithLogout also returns early for the same reason.
        if (SessionStore.getUser() == null) {
            returnToLogin();
        }

        mHandler = new Handler();
        // The timeout is posted before the logout steps begin, so a stalled web queue or web
        // logout still ends on the login screen.
        mHandler.postDelayed(mLogoutRunnable, mTimeout);

        if (WebSessionManager.hasSessionSetUp()) {
            WebSessionManager.onUserLogoutCleanUpSession(this);
            WebSessionManager.waitForQueueCompletion(getSessionListener());
        } else {
            proceedWithLogout();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null && mLogoutRunnable != null) {
            // Removing the pending runnable keeps onTimeout from cleaning up and launching login
            // after this screen is gone.
            mHandler.removeCallbacks(mLogoutRunnable);
        }
    }

    private void proceedWithLogout() {
        // Does nothing after a timeout, because onTimeout has already cleaned up and opened login.
        if (mHasTimedout || SessionStore.getUser() == null) {
            return;
        }

        // Read before the server logout and cleanup calls below run.
        boolean loggedInWithSaml = SessionStore.isLoggedInWithSaml();

        if (SessionStore.hasFeatures2018(AuthenticateResponse.UserFeature.LOGOUT) && SessionStore.getUser().isAuthenticated()) {
            TextViewUtils.logoutFromServer();
        }

        // For SAML logins the web logout runs and login opens from its callback; otherwise login
        // opens now, before the cleanup below.
        if (loggedInWithSaml && LogoutWebHelper.isLogoutAvailable()) {
            LogoutWebHelper.logout(this, getIdleListener());
        } else {
            returnToLogin();
        }

        TextViewUtils.cleanUpAfterLogout(this);
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled while logging out
    }

    private void returnToLogin() {
        finish();
        TextViewUtils.launchLogin(this, getIntent().getBooleanExtra(USE_IDLE, false),
                getIntent().getBooleanExtra(GOTO_SERVER_SELECTION, false));
    }

    private WebSessionManager.IWebSessionEventListener getSessionListener() {
        // Created once and reused, so repeated calls give the web session manager the same
        // listener.
        if (mListener == null) {
            mListener = new WebSessionManager.IWebSessionEventListener() {
                @Override
                public void onComplete(boolean success) {
                    proceedWithLogout();
                }
            };
        }
        return mListener;
    }

    private LogoutWebHelper.LogoutCallback getIdleListener() {
        if (mIdleListener == null) {
            mIdleListener = new LogoutWebHelper.LogoutCallback() {
                @Override
                public void onLogoutComplete() {
                    if (!mHasTimedout) {
                        returnToLogin();
                    }
                }
            };
        }
        return mIdleListener;
    }

    private void onTimeout() {
        mHasTimedout = true;
        TextViewUtils.cleanUpAfterLogout(this);
        returnToLogin();
    }

    /**
     * The screen loads and keeps no data, so these overrides return nothing and the state hooks
     * are empty.
     */
    @Override
    protected Object getRetainedData() {
        return null;
    }

    @Override
    protected boolean accepts(Object o) {
        return false;
    }

    @Override
    protected void prepareData() {

    }

    @Override
    protected void setupViews() {

    }

    @Override
    protected void onDataLoaded() {

    }

    @Override
    protected boolean hasData() {
        return false;
    }

    @Override
    protected boolean isLoading() {
        return false;
    }

    @Override
    protected void saveState(Bundle bundle) {
    }

    @Override
    protected void loadState(Bundle bundle) {
    }
}
