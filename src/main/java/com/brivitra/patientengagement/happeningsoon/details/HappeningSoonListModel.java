/*
 * Acts as the happening-soon section that loads the inpatient schedule and opens details for a
 * chosen event. confirmAction requests the schedule for a window around today; on success it
 * stores the built groups and runs onConfirm, so getItems returns null until then. initialize
 * turns a selected event into a type-specific details fragment and asks the host to show it as an
 * information popover. The encounter context and the groups travel through a Parcel, written and
 * read in the same order.
 */
package com.brivitra.patientengagement.happeningsoon.details;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.happeningsoon.HappeningSoonWebServiceFactory;
import com.brivitra.patientengagement.happeningsoon.contract.HappeningSoonItem;
import com.brivitra.patientengagement.happeningsoon.contract.HappeningSoonSection;
import com.brivitra.patientengagement.happeningsoon.detail.AppointmentDetailsFragment;
import com.brivitra.patientengagement.happeningsoon.detail.EventDetailsFragment;
import com.brivitra.patientengagement.happeningsoon.detail.MedAdminDetailsFragment;
import com.brivitra.patientengagement.happeningsoon.detail.TaskDetailsFragment;
import com.brivitra.patientengagement.happeningsoon.model.HappeningSoonEvent;
import com.brivitra.patientengagement.happeningsoon.model.ScheduleResponse;
import com.brivitra.patientengagement.happeningsoon.model2.HappeningSoonGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class HappeningSoonListModel implements Parcelable, HappeningSoonSection {


    /**
     * Creating an instance from a Parcel is delegated to the private Parcel constructor below.
     */
    public static final Parcelable.Creator<HappeningSoonListModel> CREATOR = new Creator<HappeningSoonListModel>() {

        @Override
        public HappeningSoonListModel createFromParcel(Parcel source) {
            return readEvent(source);
        }

        HappeningSoonListModel readEvent(Parcel source) {
            return new HappeningSoonListModel(source);
        }

        @Override
        public HappeningSoonListModel[] newArray(int size) {
            return createArray(size);
        }

        HappeningSoonListModel[] createArray(int size) {
            return new HappeningSoonListModel[size];
        }
    };
    private EncounterContext encounterContext;
    /**
     * Null until confirmAction succeeds or the model is read back from a Parcel.
     */
    private ArrayList<HappeningSoonGroup> items;

    public HappeningSoonListModel(EncounterContext encounterContext) {
        this.encounterContext = encounterContext;
    }

    /**
     * Appointments, HOV appointments and surgeries share one fragment, which itself chooses how to
     * load details by type; any type not listed throws IllegalStateException.
     */
    private Fragment createDetailsFragment(HappeningSoonEvent event) {

        switch (event.getType()) {
            case APPOINTMENT:
            case HOV_APPOINTMENT:
            case SURGERY:
                return AppointmentDetailsFragment.newInstance(encounterContext, event);
            case USER_EVENT:
                return EventDetailsFragment.newInstance(encounterContext, event);
            case MEDICATION_ADMINISTRATION:
                return MedAdminDetailsFragment.newInstance(encounterContext, event);
            case NURSING_TASK:
                return TaskDetailsFragment.newInstance(encounterContext, event);
            default:
                throw new IllegalStateException("Unable to create popup for schedule event with no type");
        }
    }

    /**
     * Returns false only for a null item; every non-null item passes, whatever its type. The item
     * must be a HappeningSoonEvent, or the cast fails.
     */
    @Override
    public Boolean shouldShow(HappeningSoonItem item) {
        if (item == null) {
            return false;
        }
        HappeningSoonEvent event = (HappeningSoonEvent) item;
        switch (event.getType()) {
            case APPOINTMENT:
            case HOV_APPOINTMENT:
            case SURGERY:
                return true;
            case USER_EVENT:
                return true;
            case MEDICATION_ADMINISTRATION:
                return true;
            case NURSING_TASK:
                return true;
            default:
                return true;
        }
    }


    @Override
    public ArrayList<HappeningSoonGroup> getItems() {
        return items;
    }

    /**
     * A null item is ignored; a null host means the fragment is created but never shown.
     */
    @Override
    public void initialize(HappeningSoonItem item, IComponentHost host) {

        HappeningSoonEvent event = (HappeningSoonEvent) item;
        if (event != null) {
            Fragment detailsFragment = createDetailsFragment(event);
            if (host != null) {
                host.launchComponentFragment(detailsFragment, NavigationType.INFORMATION_POPOVER);
            }
        }
    }

    @Override
    public void confirmAction(final Runnable onConfirm, final Runnable onCancel, Context context) {
        // The window runs from the start of yesterday to the start of the day after tomorrow: for
        // a day D beginning at midnight, start is D-1 at midnight and end is D+2 at midnight.
        Date today = DateUtil.getBeginningOfDay(new Date());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(today);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        Date startDate = calendar.getTime();
        // The calendar is reset to today before the second offset, so the end date is not counted
        // from the start date.
        calendar.setTime(today);
        calendar.add(Calendar.DAY_OF_MONTH, 2);
        Date endDate = calendar.getTime();

        if (encounterContext.getEncounter() != null) {
            String csn = encounterContext.getEncounter().getIdentifier();
            String pat = encounterContext.getEncounter().getUniversalIdentifier();
            HappeningSoonWebServiceFactory.getInstance().getInpatientSchedule(encounterContext, csn, pat, startDate, endDate)
                    .setCompleteListener(new OnWebServiceCompleteListener<ScheduleResponse>() {
                        @Override
                        public void onWebServiceComplete(ScheduleResponse scheduleResponse) {
                            Runnable action;
                            if (scheduleResponse != null && scheduleResponse.getSchedule() != null) {
                                // Groups are replaced, not merged, and are built with the caller's
                                // Context before onConfirm runs.
                                items = scheduleResponse.getSchedule().buildSections(context);
                                action = onConfirm;
                            } else {
                                action = onCancel;
                            }
                            action.run();
                        }
                    })
                     .setErrorListener(new OnWebServiceErrorListener(){
                        @Override
                        public void onWebServiceError(WebServiceFailedException ex) {
                            // Failures run onCancel without touching the stored groups.
                            onCancel.run();
                        }
                    })
                    .run();
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the Parcel constructor: encounter context first, then the typed group
     * list.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(encounterContext, flags);
        dest.writeTypedList(items);
    }

    /**
     * items is always a fresh, non-null list after unparceling.
     */
    private HappeningSoonListModel(Parcel source) {
        encounterContext = source.readParcelable(EncounterContext.class.getClassLoader());
        items = new ArrayList<>();
        source.readTypedList(items, HappeningSoonGroup.CREATOR);
    }
}
