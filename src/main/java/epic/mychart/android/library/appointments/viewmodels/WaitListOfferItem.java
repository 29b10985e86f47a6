/*
 * Display model for one auto wait list offer. The constructor builds text providers and date
 * strings from the appointment once, and each getter resolves them with a Context, returning null
 * for any piece the appointment lacked. Only getTimeText reads the appointment again on each call.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.AutoWaitListAppointment;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.shared.display.DateStrings;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.DateFormatUtils;

import java.util.Date;
import java.util.TimeZone;

public class WaitListOfferItem {
    @NonNull private AutoWaitListAppointment appointment;
    @Nullable private TextProvider title;
    @Nullable private DateStrings time;
    @Nullable private TextProvider primaryText;
    @Nullable private TextProvider providerName;
    @Nullable private TextProvider departmentName;

    /**
     * isExistingAppointment picks the title wording: the scheduled-appointment title when true,
     * the new-appointment title when false.
     */
    public WaitListOfferItem(@NonNull AutoWaitListAppointment appointment, boolean isExistingAppointment) {
        this.appointment = appointment;
        int titleStringId = isExistingAppointment ? R.string.wp_wait_list_offer_scheduled_appointment_title :
                R.string.wp_wait_list_offer_new_appointment_title;
        this.title = new TextProvider.ResourceTextProvider(titleStringId);

        Date waitListDateTime = appointment.getStartDateTime();
        TimeZone timeZone = appointment.getTimeZone();
        // time stays null when the offer has no start, so getDateTime then returns null.
        if (waitListDateTime != null) {
            this.time = new DateStrings(waitListDateTime, timeZone);
        }

        // Always set, wrapping whatever primary text the appointment returns.
        this.primaryText = new TextProvider.PlainTextProvider(appointment.getPrimaryText());

        // The department is found only through the provider, so an offer with no provider has
        // neither provider nor department text.
        Provider waitListProvider = appointment.getProvider();
        if (waitListProvider != null) {
            this.providerName = new TextProvider.PlainTextProvider(waitListProvider.getName());
            Department waitListDepartment = waitListProvider.getDepartment();
            if (waitListDepartment != null) {
                this.departmentName = new TextProvider.PlainTextProvider(waitListDepartment.getDepartmentName());
            }
        }
    }

    @Nullable public String getTitle(Context context) {
        return title == null ? null : title.getString(context);
    }

    /**
     * Null when the appointment had no start date at construction.
     */
    @Nullable public DateStrings getDateTime() {
        return time;
    }

    /**
     * Reformats from the appointment on each call, showing only the time of day in the
     * appointment's own time zone.
     */
    @Nullable public String getTimeText(Context context) {
        Date startDateTime = appointment.getStartDateTime();
        return(startDateTime == null) ? null :
                DateFormatUtils.formatDate(context, startDateTime, DateFormatUtils.DateStyle.TIME, appointment.getTimeZone());
    }

    @Nullable public String getPrimaryText(Context context) {
        return this.primaryText == null ? null : this.primaryText.getString(context);
    }

    @Nullable public String getProviderName(Context context) {
        return this.providerName == null ? null : this.providerName.getString(context);
    }

    @Nullable public String getDepartmentName(Context context) {
        return this.departmentName == null ? null : this.departmentName.getString(context);
    }
}
