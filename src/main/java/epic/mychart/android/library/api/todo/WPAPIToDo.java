package epic.mychart.android.library.api.todo;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextViewUtils;

/**
 * This class gives access to functionality regarding the state of ToDo on the users account.
 */
public final class WPAPIToDo {

    private WPAPIToDo() {
        // Private constructor prevents instantiation.
    }

    /**
     * Determines if the To Do feature is available.
     *
     * @return Whether the To Do feature is available.
     */
    public static WPAccessResult accessResultForToDo() {
        ContextProvider contextProvider = ContextProvider.get();
        // The patient context is looked up before the login check and may be null when there is no
        // current session. The null case is caught by the combined check below.
        PatientContext patientContext = contextProvider.getContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getCurrentAccount());

        // Not being logged in and lacking a patient context give the same NOT_AUTHENTICATED
        // result. The component is only consulted when both are present.
        if (TextViewUtils.isLoggedIn() && patientContext != null) {
            IToDoComponentAPI toDoComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
            // the client will not have an ToDo API unless the module is present
            if (toDoComponentAPI == null) {
                return WPAccessResult.MISSING_CLIENT_COMPONENT;
            }

            ComponentAccessResult result = toDoComponentAPI.hasAccessForToDo(patientContext);
            // Only these three component results are mapped to a failure. Any other value falls
            // through to ACCESS_ALLOWED below.
            if (result == ComponentAccessResult.NOT_AUTHENTICATED) {
                return WPAccessResult.NOT_AUTHENTICATED;
            } else if (result == ComponentAccessResult.MISSING_SECURITY) {
                return WPAccessResult.MISSING_SECURITY;
            } else if (result == ComponentAccessResult.MISSING_SERVER_UPDATE) {
                return WPAccessResult.MISSING_SERVER_UPDATE;
            }

            return WPAccessResult.ACCESS_ALLOWED;
        }

        return WPAccessResult.NOT_AUTHENTICATED;
    }

    /**
     * {@link Intent} to launch the To Do screen. This should only be called after {@link WPAPIToDo#accessResultForToDo()}
     * indicates that the feature is available.
     *
     * @param context The {@link Context} being called from.
     * @return an {@link Intent} to launch the To Do Activity. null if the feature is not available.
     */
    public static Intent makeToDoIntent(@NonNull Context context){
        // Runs the full access check again, so a caller that skipped accessResultForToDo still
        // gets null instead of a screen it may not use.
        if(accessResultForToDo() != WPAccessResult.ACCESS_ALLOWED){
            //must be able to view To Do  to continue past this point
            return null;
        }
        // The component and patient context are fetched again instead of being reused from the
        // access check. Both must still be present when the intent is built.
        IToDoComponentAPI toDoComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
        if(toDoComponentAPI != null){
            PatientContext patientContext = ContextProvider.get().getContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getCurrentAccount());
            return ComponentActivity.createIntent(context, toDoComponentAPI.getToDoFragment(patientContext, false));
        }

        return null;
    }

}
