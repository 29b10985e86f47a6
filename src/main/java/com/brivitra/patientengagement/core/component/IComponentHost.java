package com.brivitra.patientengagement.core.component;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

/**
 * Interface for the host context class to interact with.
 */

public interface IComponentHost {
    /**
     * The component passes its fragment to the host instead of showing it itself. The host
     * presents it according to navigationType, keeping navigation under host control. Web service
     * failures go through the host first: on false, the component keeps handling the failure.
     */
    void launchComponentFragment(Fragment componentFragment, NavigationType navigationType);
    void setComponentTitle(String title);

    /**
     * Allows the host activity to handle any web service failure (ex. the host activity may display this status to the user in its own locale).
     * @param e The exception causing the web service call failure.
     * @return True if the host activity has handled the web service failure itself (ex. logged off user), false if the failure handling is to remain with the component.
     */
    boolean handleWebServiceTaskFailed(@Nullable WebServiceFailedException e);

    /**
     * Allows the host activity to handle any web service failure (ex. the host activity may display this status to the user in its own locale) and terminate the component
     * @param e The exception causing the web service call failure.
     * @return True if the host activity has handled the web service failure itself (ex. logged off user), false if the failure handling is to remain with the component.
     */
    boolean handleWebServiceTaskFailedAndClose(@Nullable WebServiceFailedException e);

}
