/*
 * Decides whether a screen shown before login gets an action bar. Only a subclass that overrides
 * isLoginScreen to return true gets one; every other pre-login screen hides it.
 */
package epic.mychart.android.library.customactivities;

/**
 * Base for the screens shown before a user logs in (see {@link LoadingMyChartActivity} for how
 * the screen is set up and its data shown). Only the login screen itself shows the action bar.
 */
public abstract class PreLoginMyChartActivity extends LoadingMyChartActivity
{
    /**
     * Whether this screen is the login screen itself, which shows the action bar.
     */
    public boolean isLoginScreen()
    {
        // Subclasses other than the login screen keep this default, so their action bar stays
        // hidden.
        return false;
    }

    @Override
    protected boolean shouldShowActionBar()
    {
        // Ties the action bar to isLoginScreen, so a subclass overrides only that one method.
        return isLoginScreen();
    }
}
