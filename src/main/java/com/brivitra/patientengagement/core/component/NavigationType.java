package com.brivitra.patientengagement.core.component;

/**
 * How a component host shows a fragment that a component asks it to launch.
 */
public enum NavigationType {
    /**
     * Starts a new workflow on top of the current one.
     */
    NEW_WORKFLOW,
    /**
     * Replaces the current fragment.
     */
    REPLACEMENT,
    /**
     * Drills down into detail, with a way back to the current fragment.
     */
    DRILLDOWN,
    /**
     * Shows information in a popover over the current fragment.
     */
    INFORMATION_POPOVER,
    /**
     * Shows the fragment as an alert dialog.
     */
    ALERT
}
