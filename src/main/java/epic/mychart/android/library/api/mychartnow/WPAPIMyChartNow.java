package epic.mychart.android.library.api.mychartnow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.components.ComponentFragment;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.TextViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * WPAPIMyChartNow provides API access to MyChart Now functionality within mobile.
 */
public class WPAPIMyChartNow {

    /**
     * Private constructor
     */
    private WPAPIMyChartNow() {}

    /**
     * Checks whether or not a WPAccessResult has access to MyChart Now.
     * @return WPAccessResult indiciating whether or not the proper conditions for access to MyChartNow are allowed.
     * @see WPAccessResult
     */
    public static WPAccessResult accessResultForMyChartNow() {
        // Authentication is checked first, so a signed-out user always gets NOT_AUTHENTICATED,
        // whatever the account's settings.
        if (!TextViewUtils.isUserAuthenticated()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        // The current account is only read once the user is authenticated. An empty Now context id
        // on that account denies access as MISSING_SECURITY.
        if (TextUtil.isEmpty(SessionStore.getCurrentAccount().getNowContextId())) {
            return WPAccessResult.MISSING_SECURITY;
        }
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Gets the Fragment representing MyChart Now view. If getting this fragment fails for any reason,
     * this method will return null.
     * @return The Fragment to be displayed.
     */
    public static Fragment getMyChartNowFragment() {
        // Both lookups run before either result is checked. A missing component or a missing
        // patient context gives the same null result, so callers cannot tell the two apart.
        IMyChartNowComponentAPI componentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        PatientContext patientContext = ContextProvider.get().getContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getCurrentAccount());
        if (patientContext == null || componentAPI == null) {
            return null;
        }

        // The component's fragment is wrapped in a ComponentFragment before it is returned. If the
        // component returns null, this method returns null rather than a wrapper around nothing.
        Fragment myChartNowFragment = componentAPI.getMyChartNowFragment(patientContext);
        return myChartNowFragment != null ? ComponentFragment.wrapFragment(myChartNowFragment) : null;
    }

    /**
     * Gets a list of current MyChart Now features. These will be the features that the MyChart Now
     * Fragment displays.
     *
     * @param getMyChartNowFeatureListListener the listener that will be called when the list of features is available or an error is encountered.
     *        onGetMyChartNowFeatures will be called and passed the List of features if available.
     *        If the feature list cannot be retrieved, an error will be sent through onNotGetMyChartNowFeaturesWithError().
     */
    public static void getMyChartNowFeatureList(@NonNull final IWPAPIMyChartNowFeatureListListener getMyChartNowFeatureListListener) {
        IMyChartNowComponentAPI componentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        PatientContext patientContext = ContextProvider.get().getContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getCurrentAccount());

        // The component registration is checked before the patient context. When both are missing,
        // only the "not registered" error reaches the listener.
        if (componentAPI == null) {
            getMyChartNowFeatureListListener.onNotGetMyChartNowFeaturesWithError(new WPError("MyChart Now component is not registered.", WPError.WPErrorType.GENERIC_FAILURE));
        } else if (patientContext == null) {
            getMyChartNowFeatureListListener.onNotGetMyChartNowFeaturesWithError(new WPError("Patient context was not available.", WPError.WPErrorType.GENERIC_FAILURE));
        } else {
            // On this path the listener is not called directly. It is called from inside the
            // component's activities callback, once that callback fires.
            componentAPI.getMyChartNowActivities(patientContext, new IMyChartNowComponentAPI.OnMyChartNowActivitiesLoaded() {
                @Override
                public void myChartNowActivitiesLoaded(List<String> activities) {
                    // A null or empty activity list is reported as an error. So
                    // onGetMyChartNowFeatures only ever receives a non-empty list, even though its
                    // parameter is marked @Nullable.
                    if (activities != null && activities.size() > 0) {
                        // The names are copied into a new list, so the listener does not hold the
                        // list the component passed in.
                        final List<String> normalizedWorkflowNames = new ArrayList<>();
                        normalizedWorkflowNames.addAll(activities);
                        getMyChartNowFeatureListListener.onGetMyChartNowFeatures(normalizedWorkflowNames);
                    } else {
                        getMyChartNowFeatureListListener.onNotGetMyChartNowFeaturesWithError(new WPError("MyChart Now activities are not available.", WPError.WPErrorType.GENERIC_FAILURE));
                    }
                }

                @Override
                public void myChartNowActivitiesError(int errorCode) {
                    // The component's errorCode is dropped. The listener gets the same generic
                    // message as for an empty list.
                    getMyChartNowFeatureListListener.onNotGetMyChartNowFeaturesWithError(new WPError("MyChart Now activities are not available.", WPError.WPErrorType.GENERIC_FAILURE));
                }
            });

        }
    }

    /**
     * On each path through getMyChartNowFeatureList, exactly one of these two methods is called.
     */
    public interface IWPAPIMyChartNowFeatureListListener {
        /**
         * Called when features are available.
         * @param features The list of MyChart Now features.
         */
        void onGetMyChartNowFeatures(@Nullable List<String> features);

        /**
         * Called if MyChart Now features cannot be retrieved.
         * @param error An error object that describes the error encountered.
         */
        void onNotGetMyChartNowFeaturesWithError(WPError error);
    }
}
