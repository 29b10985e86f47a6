/*
 * Alerts expose a type and a count, and the nested enum's static helpers turn a list of alerts
 * into a badge number by summing the counts of alerts whose type is in a requested set.
 */
package com.brivitra.patientengagement.core.alerts;

import androidx.annotation.Nullable;

import java.util.List;

public interface IPEAlert{

    enum PEAlertType{
        ALERT_TYPE_HEALTH_REMINDER,
        ALERT_TYPE_TASK,
        ALERT_TYPE_TASK_CHANGES,
        ALERT_TYPE_NEW_INPATIENT_LAB,
        ALERT_TYPE_NEW_OUTPATIENT_LAB,
        ALERT_TYPE_UNKNOWN;

        /**
         * Adds getCount() for every entry whose type is contained in alertTypes; a null list or
         * null alertTypes returns 0. For example, alerts (TASK,2), (HEALTH_REMINDER,3), (TASK,1)
         * with types [TASK] give 3.
         */
        public static int getBadgeCountForAlertTypes(@Nullable List<? extends IPEAlert> list, @Nullable List<PEAlertType> alertTypes) {
            int badgeCount = 0;
            if(alertTypes != null && list != null){
                for(IPEAlert alertEntry : list){
                    if(alertTypes.contains(alertEntry.getType())){
                        badgeCount+=alertEntry.getCount();
                    }
                }
            }
            return badgeCount;
        }

        /**
         * Same filter as above, but sums getEncounterAlertCount() of encounter alerts instead of
         * getCount().
         */
        public static int getEncounterBadgeCountForAlertTypes(@Nullable List<IPEEncounterAlert> list, @Nullable List<PEAlertType> alertTypes) {
            int badgeCount = 0;
            if(alertTypes != null && list != null){
                for(IPEEncounterAlert alertEntry : list){
                    if(alertTypes.contains(alertEntry.getType())){
                        badgeCount+=alertEntry.getEncounterAlertCount();
                    }
                }
            }
            return badgeCount;
        }
    }
    int getCount();
    PEAlertType getType();
}
