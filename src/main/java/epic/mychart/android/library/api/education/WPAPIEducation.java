/*
 * Decides whether outpatient education may open for the current session and builds its launch
 * intent. The access check fetches the education component API from the provider registry. It also
 * builds a patient context from the session's server, user and current account, then translates
 * the component's own access result into WPAccessResult. The intent builder reruns that check and
 * returns null unless it allows access. Otherwise it asks the springboard education feature for a
 * component intent built from a freshly looked-up patient context.
 */
package epic.mychart.android.library.api.education;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IEducationComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextViewUtils;

public final class WPAPIEducation {
    /**
     * Private constructor: the class holds only static helpers.
     */
    private WPAPIEducation() {}

    /**
     * @return The activity descriptor of the Education feature.
     */
    public static String getMyChartNowFeatureName() {
        return SpringboardFeature.EDUCATION.getActivityDescriptor();
    }

    /**
     * @return The {@link WPAccessResult} value associated with the Education feature.
     */
    public static WPAccessResult accessResultForEducation() {
        // The component and context are both looked up before the login test, but a missing
        // component is reported only after authentication passes.
        IEducationComponentAPI educationComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Education, IEducationComponentAPI.class);
        WebServer tenantId = SessionStore.getServer();
        AuthenticateResponse userId = SessionStore.getUser();
        PatientContext patientContext = ContextProvider.get().getContext(tenantId, userId, SessionStore.getCurrentAccount());
        boolean userLoggedIn = TextViewUtils.isUserLoggedIn();
        // A null patient context is treated the same as a logged-out user.
        if (!userLoggedIn || patientContext == null) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (educationComponentAPI == null) {
            return WPAccessResult.MISSING_CLIENT_COMPONENT;
        }

        // Any result other than the three named values, including null, falls through to
        // UNKNOWN_ERROR.
        ComponentAccessResult accessResult = educationComponentAPI.hasAccessForOutpatientEducation(patientContext);
        if (accessResult == ComponentAccessResult.MISSING_SERVER_UPDATE) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else if (accessResult == ComponentAccessResult.MISSING_SECURITY) {
            return WPAccessResult.MISSING_SECURITY;
        } else if (accessResult != ComponentAccessResult.ACCESS_ALLOWED) {
            return WPAccessResult.UNKNOWN_ERROR;
        }
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Returns an intent that can be used to launch the feature.
     *
     * @param context The context to launch the feature from.
     * @return An intent for launching the feature, or null if the feature is unavailable.
     */
    public static Intent makeEducationIntent(@NonNull Context context) {
        if (accessResultForEducation() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        } else {
            // The patient context is rebuilt here from the same session values the check used
            // rather than passed along from it.
            return SpringboardFeature.EDUCATION.getComponentIntent(context, ContextProvider.get().getContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getCurrentAccount()));
        }
    }
}
