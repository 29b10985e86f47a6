package com.brivitra.patientengagement.mychartnow.models;

import android.content.Context;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;
import androidx.annotation.StringRes;
import androidx.core.content.res.ResourcesCompat;

import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.mychartnow.R;
import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public enum NowContextType {
    /**
     * The serialized values are "0" for None and "1" for Inpatient, and getValueFromString matches
     * them exactly.
     */
    @SerializedName("0")
    None {
        // The unique identifier is separate from the serialized value, for example "NONE" versus
        // "0".
        public String uniqueIdentifier() {
            return "NONE";
        }

        public int getGenericErrorMessage() {
            // None has no generic error message; ID_NULL tells callers there is no resource to
            // load.
            return ResourcesCompat.ID_NULL;
        }

        @StringRes
        public int getTabName(NowActivity activity) {
            switch (activity) {
                case Results:
                    return R.string.wp_now_tab_label_test_results_no_context;
                case CareTeam:
                    return R.string.wp_now_tab_label_care_team_no_context;
                case Medications:
                    return R.string.wp_now_tab_label_medications_no_context;
                case Problems:
                    return R.string.wp_now_tab_label_problems_list_no_context;
                // The default branch covers Schedule and Education.
                default:
                    return R.string.wp_now_tab_label_default_no_context;
            }
        }

        @DrawableRes
        public int getTabIcon(NowActivity activity) {
            switch (activity) {
                case Results:
                    return R.drawable.wp_now_tab_icon_testresults;
                case CareTeam:
                    return R.drawable.wp_now_tab_icon_careteam;
                case Medications:
                    return R.drawable.wp_now_tab_icon_medications;
                case Problems:
                    return R.drawable.wp_now_tab_icon_problems;
                case Education:
                    return R.drawable.wp_now_tab_icon_education;
            }
            // Schedule has no case here, so with no context it gets ID_NULL and no tab icon.
            return ResourcesCompat.ID_NULL;
        }
    },
    @SerializedName("1")
    Inpatient {
        public String uniqueIdentifier() {
            return "INPATIENT";
        }

        public int getGenericErrorMessage() {
            return R.string.wp_now_context_inpatient_generic_error;
        }

        @StringRes
        public int getTabName(NowActivity activity) {
            switch (activity) {
                case Results:
                    return R.string.wp_now_tab_label_test_results_inpatient;
                case CareTeam:
                    return R.string.wp_now_tab_label_care_team_inpatient;
                case Medications:
                    return R.string.wp_now_tab_label_medications_inpatient;
                case Problems:
                    return R.string.wp_now_tab_label_problems_list_inpatient;
                default:
                    return R.string.wp_now_tab_label_default_inpatient;
            }
        }

        @DrawableRes
        public int getTabIcon(NowActivity activity) {
            // Inpatient uses the same icon for every activity, Schedule included.
            return R.drawable.wp_now_context_inpatient;
        }

        @RawRes
        public int getHeaderBackgroundAnimation() {
            // HOUR_OF_DAY is 0 to 23 in the device's default time zone.
            int timeOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

            // 5:00 to 9:59 is morning and 10:00 to 17:59 is afternoon; everything else, 18:00
            // through 4:59, is evening. For example, hour 4 gives evening and hour 10 gives
            // afternoon.
            if (timeOfDay >= 5 && timeOfDay < 10) {
                return R.raw.inpatient_header_animation_morning;
            } else if (timeOfDay >= 10 && timeOfDay < 18) {
                return R.raw.inpatient_header_animation_afternoon;
            }

            return R.raw.inpatient_header_animation_evening;
        }

        @RawRes
        public int getWelcomeHeaderAnimation() {
            return R.raw.inpatient_welcome_header_reveal_animation;
        }

        @Override
        public int getIcon() {
            return R.drawable.wp_now_context_inpatient;
        }

        @Override
        public int getFooterImageLeft() {
            return R.drawable.wp_now_context_inpatient_footer_left;
        }

        @Override
        public int getFooterImageRight() {
            return R.drawable.wp_now_context_inpatient_footer_right;
        }

        public CharSequence getShortDescription(Context context, PatientContext patientContext) {
            // A null context returns an empty string, because no resources can be read.
            if (context == null) {
                return "";
            }
            // Proxy users see text about the patient. The name is formatted with
            // getBidiStringFromResources, and a blank name selects the no-name variant.
            if(patientContext != null && patientContext.isPatientProxy()){
                String patientName = getPatientDisplayName(patientContext);
                if (!StringUtils.isNullOrWhiteSpace(patientName)) {
                    return StringUtils.getBidiStringFromResources(context, R.string.wp_now_encounter_short_description_inpatient_proxy, patientName);
                }else{
                    return context.getString(R.string.wp_now_encounter_short_description_inpatient_proxy_no_name);
                }
            }
            return context.getString(R.string.wp_now_encounter_short_description_inpatient);
        }

        @Override
        public CharSequence getWelcomeGreeting(Context context, PatientContext patientContext, NowEncounter encounter) {
            // getPatientDisplayName returns "" for a null patientContext, so the blank check
            // short-circuits before isPatientProxy is called. Proxy users always get the
            // no-patient greeting, even when a name is known.
            String patientName = getPatientDisplayName(patientContext);
            if(StringUtils.isNullOrWhiteSpace(patientName) || patientContext.isPatientProxy()){
                return context.getString(R.string.wp_now_welcome_greeting_no_patient);
            }
            else{
                return context.getString(R.string.wp_now_welcome_greeting, patientName);
            }
        }

        @Override
        public CharSequence getActivityHeader(Context context, PatientContext patientContext) {
            if (context == null) {
                return "";
            }
            // A proxy gets a header naming the patient, or the no-name header when the display
            // name is blank. Everyone else gets the plain inpatient header.
            if(patientContext != null && patientContext.isPatientProxy()) {
                String patientName = getPatientDisplayName(patientContext);
                if(!StringUtils.isNullOrWhiteSpace(patientName)) {
                    return context.getString(R.string.wp_now_inpatient_activities_header_proxy, patientName);
                }
                else {
                    return context.getString(R.string.wp_now_inpatient_activities_header_proxy_no_name);
                }
            }
            return context.getString(R.string.wp_now_inpatient_activities_header);
        }

        @Override
        public CharSequence getOtherActivityListTitle(Context context) {
            if (context == null) {
                return "";
            }
            return context.getString(R.string.wp_now_inpatient_other_activities_header);
        }

        @Override
        public CharSequence getWelcomeHeader(Context context, PatientContext patientContext, NowEncounter patientEncounter) {
            if (context == null) {
                return "";
            }

            String location = null;
            if (patientEncounter != null) {
                location = patientEncounter.getLocationName();
            }

            // Proxy users get the bare location with no template and no fallback, so the result is
            // null when there is no encounter or location name.
            if(patientContext != null && patientContext.isPatientProxy()) {
                return location;
            }

            if (StringUtils.isNullOrWhiteSpace(location)) {
                return context.getString(R.string.wp_now_welcome_header_no_location);
            } else {
                return context.getString(R.string.wp_now_welcome_header, location);
            }
        }

        @Override
        @DrawableRes
        public int getStartDateIcon() {
            return R.drawable.wp_now_icon_inpatient_start;
        }

        @Override
        public CharSequence getStartDateLabel(@NonNull Context context, boolean isAccessible) {
            return context.getString(R.string.wp_now_admitted);
        }

        @Override
        public CharSequence getStartDateString(@NonNull Context context, @Nullable Date date) {
            if (date == null) {
                return "";
            }
            // Medium date style in the default locale. Unlike the end date, a past start date is
            // still shown.
            return SimpleDateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
        }

        @Override
        @DrawableRes
        public int getEndDateIcon() {
            return R.drawable.wp_now_icon_inpatient_end;
        }

        @Override
        public CharSequence getEndDateLabel(@NonNull Context context, boolean isAccessible) {
            return context.getString(isAccessible ? R.string.wp_now_est_discharge_acc_label : R.string.wp_now_est_discharge);
        }

        @Override
        public CharSequence getEndDateString(@NonNull Context context, @Nullable Date date) {
            // If the end date is null or has already passed (compared against the beginning of the day), return a blank string
            if (date == null) {
                return "";
            }

            // Because the comparison uses midnight today, a date earlier today still counts as
            // current. For example, 08:00 today is shown, while 23:59 yesterday returns an empty
            // string.
            Calendar todayCalendar = Calendar.getInstance();
            todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
            todayCalendar.set(Calendar.MINUTE, 0);
            todayCalendar.set(Calendar.SECOND, 0);
            todayCalendar.set(Calendar.MILLISECOND, 0);
            Date todayDate = todayCalendar.getTime();
            if (todayDate.after(date)) {
                return "";
            }

            return SimpleDateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
        }
    };

    /**
     * A simple helper method which will return the patient's nickname if it exists and if not will fall back to their full name.
     */
    protected String getPatientDisplayName(PatientContext patientContext) {
        // The nickname is preferred, and a blank nickname falls back to the full name. A null
        // context or null patient gives "".
        if (patientContext == null) {
            return "";
        }

        String patientName = "";
        IPEPatient patient = patientContext.getPatient();

        if (patient != null) {
            patientName = patient.getNickname();
            if (StringUtils.isNullOrWhiteSpace(patientName)) {
                patientName = patient.getFullname();
            }
        }
        return patientName;
    }

    /**
     * Gets a generic error message for this context type.
     *
     * @return The string resource id of the error message.
     */
    @StringRes
    public abstract int getGenericErrorMessage();

    /**
     * Return a fixed identifier for this context.
     *
     * @return the identifier of this context
     */
    public abstract String uniqueIdentifier();

    /**
     * Return the page header.
     */
    public CharSequence getWelcomeHeader(Context context, PatientContext patientContext, NowEncounter patientEncounter) {
        // None overrides none of the text methods, so it gets the empty strings from these
        // defaults.
        return "";
    }

    /**
     * Return the page greeting
     *
     * @return The string which should display as the page greeting
     */
    public CharSequence getWelcomeGreeting(Context context, PatientContext patientContext, NowEncounter patientEncounter) {
        return "";
    }

    /**
     * Return the title of the list of other activities
     *
     * @param context Fragment's context
     *
     * @return The string to display
     */
    public CharSequence getOtherActivityListTitle(Context context) {
        return "";
    }

    /**
     * A short description of the context.
     *
     * @param context Fragment's context
     *
     * @return the short description
     */
    public CharSequence getShortDescription(Context context, PatientContext patientContext) {
        return "";
    }

    /**
     * Get the string that should be displayed when a list of activities is presented for
     * the patient's encounter
     *
     * @return - the string which should display
     */
    public CharSequence getActivityHeader(Context context, PatientContext patientContext) {
        return "";
    }

    /**
     * Returns the name of the tab that should be displayed for a particular activity
     *
     * @param activity - the activity to be displayed
     * @return - the string to display as a tab name (as a ResourceId)
     */
    @StringRes
    public int getTabName(NowActivity activity) {
        // 0 is the same value as ResourcesCompat.ID_NULL. Both constants override this method and
        // getTabIcon.
        return 0;
    }

    /**
     * Returns the icon that should be displayed for a particular activity
     *
     * @param activity - the activity to be displayed
     * @return - the drawable ResourceId for the icon
     */
    @DrawableRes
    public int getTabIcon(NowActivity activity) {
        return 0;
    }

    /**
     * The background to load into the header area
     */
    @RawRes
    public int getHeaderBackgroundAnimation() {
        // Only Inpatient supplies header animations and footer images; None gets ID_NULL from
        // these defaults.
        return ResourcesCompat.ID_NULL;
    }

    /**
     * The animation to be displayed in the welcome view header
     */
    @RawRes
    public int getWelcomeHeaderAnimation() {
        return ResourcesCompat.ID_NULL;
    }

    /**
     * The footer image for left side of the header animation
     */
    @DrawableRes
    public int getFooterImageLeft() {
        return ResourcesCompat.ID_NULL;
    }

    /**
     * The footer image for the right side of the header animation
     */
    @DrawableRes
    public int getFooterImageRight() {
        return ResourcesCompat.ID_NULL;
    }

    /**
     * The icon for the encounter
     */
    @DrawableRes
    public int getIcon() {
        return ResourcesCompat.ID_NULL;
    }

    /**
     * Icon for the start date field.
     */
    @DrawableRes
    public int getStartDateIcon() {
        return ResourcesCompat.ID_NULL;
    }

    /**
     * String for the start date field.
     */
    public CharSequence getStartDateLabel(@NonNull Context context, boolean isAccessible) {
        return "";
    }

    /**
     * String for the formatted date itself (not the label).
     */
    public CharSequence getStartDateString(@NonNull Context context, Date date) {
        return "";
    }

    /**
     * Gets the icon for the end date field.
     */
    @DrawableRes
    public int getEndDateIcon() {
        return ResourcesCompat.ID_NULL;
    }

    /**
     * Gets the label for the end date field.
     */
    public CharSequence getEndDateLabel(@NonNull Context context, boolean isAccessible) {
        return "";
    }

    /**
     * Gets the string for the end date field.
     * Note that if the end date is null, or the intended end date has passed (compared to the
     * beginning of the day), this string should be empty to signify that the end date is unknown.
     */
    public CharSequence getEndDateString(@NonNull Context context, Date date) {
        return "";
    }

    // -------------------------------------------------------
    // Conversion between values and their serialized strings
    //
    public static String getStringFromValue(NowContextType contextType) {
        try {
            // Same reflection lookup as NowActivity.getFeatureActivityDescriptor; for example
            // Inpatient gives "1".
            SerializedName annotation = NowContextType.class.getField(contextType.name()).getAnnotation(SerializedName.class);
            if (annotation != null) {
                return annotation.value();
            }
        } catch (NoSuchFieldException e) {
            // No field with this name.
        }
        // Return null if there is no matching field or SerializedName annotation
        return null;
    }

    public static NowContextType getValueFromString(String valueString) {
        // Null, empty and whitespace-only input returns null.
        if (StringUtils.isNullOrWhiteSpace(valueString)) {
            return null;
        }
        for (NowContextType nowContext : NowContextType.values()) {
            // The match is exact and case-sensitive with no trimming, so " 1" returns null. This
            // differs from the case-insensitive NowActivity.enumFromActivity. equals is called on
            // the input, so a null from getStringFromValue simply does not match.
            if (valueString.equals(getStringFromValue(nowContext))) {
                return nowContext;
            }
        }

        return null;
    }
}
