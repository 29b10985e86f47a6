package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.annotation.DrawableRes;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.List;

public interface IMyChartNowComponentAPI extends IComponentAPI {

    /**
     * Returns a drawable resource id chosen by tagValue.
     */
    @DrawableRes
    int getMyChartNowIcon(String tagValue);


    /**
     * Retrieve a fragment to handle management of MyChartNow
     *
     * @param patientContext the patient we show the activity for
     * @return Fragment which is managing the usage of MyChartNow
     */
    Fragment getMyChartNowFragment(PatientContext patientContext);

    /**
     * Load the list of MyChartNow activities
     *
     * @param patientContext the patient we load the activities for
     * @param listener       notified when the activities are loaded or fail to load
     */
    void getMyChartNowActivities(PatientContext patientContext, OnMyChartNowActivitiesLoaded listener);


    /**
     * Return the text for the activity list title in the MyChartNow fragment
     *
     * @param context     Context argument.
     * @param programName Name of the MyChartNow program that is being displayed.
     * @return Text to be displayed as the activity list title.
     */
    CharSequence getMyChartNowOtherActivityListTitle(Context context, String programName);

    /**
     * Retrieve a switcher between the patient or encounter contexts of MyChartNow
     *
     * @param encounterContext  the encounter that is chosen
     * @param selectedActivity  the initially selected activity when defaulting to the patient context
     *
     * @return Switcher which is managing the usage of MyChartNow
     */
    IMyChartNowSwitcher getMyChartNowSwitcherFragment(EncounterContext encounterContext, String selectedActivity);


    /**
     * getCurrentContext returns one of these values, and OnMyChartNowContextSwitchListener
     * receives the newly chosen one.
     */
    enum MyChartNowSwitcherContext {
        Patient,
        Encounter
    }


    /**
     * Pairs the fragment with its current context, so hosts can ask which context is showing
     * without inspecting the fragment.
     */
    interface IMyChartNowSwitcher {
        Fragment getFragment();

        /**
         * Returns which context is currently showing for the switcher fragment.
         *
         * @return The {@link MyChartNowSwitcherContext} enum which indicates the currently selected context
         */
        MyChartNowSwitcherContext getCurrentContext();
    }

    /**
     * Receives the result of getMyChartNowActivities: activity names on success, or an int error
     * message id on failure.
     */
    interface OnMyChartNowActivitiesLoaded {
        void myChartNowActivitiesLoaded(List<String> activities);
        void myChartNowActivitiesError(int errorMessageId);
    }

    /**
     * Called with the context the switcher moved to.
     */
    interface OnMyChartNowContextSwitchListener {
        void onSwitchContext(MyChartNowSwitcherContext newContext);
    }
}
