/*
 * Collects an appointment list reply into three lists: appointments, wait list entries and
 * incremental loading trackers. readFromXml dispatches on each child tag and hands the whole list
 * element to XmlUtils.parseList, along with the item tag name and the item class. The lists are
 * created empty once and only appended to. A reply missing a section therefore leaves that list
 * empty rather than null.
 */
package epic.mychart.android.library.appointments.Services;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A list of appointments as the future and past appointment services return it, with the
 * patient's wait list entries and, for past appointments, where to continue loading.
 */
public class AppointmentListResponse implements XmlParsable
{
    /**
     * These final lists are returned as they are by the getters, so a caller that modifies one
     * changes this response's contents.
     */
    private final List<Appointment> appointments = new ArrayList<>();
    private final List<WaitListEntry> waitListEntries = new ArrayList<>();
    private final List<IncrementalLoadingTracker> incrementalLoadingTrackers = new ArrayList<>();

    @Override
    public void readFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException
    {
        XmlUtils.readChildren(xpp, endTag, tag ->
        {
            switch (tag)
            {
                case "appointments":
                case "appointmentlist":
                    // Appends rather than replaces. If both alias tags appear, their items end up
                    // together in one list, in document order. The same holds for the tracker
                    // aliases below.
                    appointments.addAll(XmlUtils.parseList(xpp, "Appointment", tag, Appointment.class).getItems());
                    break;
                case "waitlistentries":
                    waitListEntries.addAll(XmlUtils.parseList(xpp, "WaitListEntry", tag, WaitListEntry.class).getItems());
                    break;
                case "incrementalloadingtrackers":
                case "nextappointmentmap":
                    incrementalLoadingTrackers.addAll(XmlUtils.parseList(xpp, "IncrementalLoadingTracker", tag, IncrementalLoadingTracker.class).getItems());
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * @return The appointments, in the order the server sent them.
     */
    public List<Appointment> getAppointments()
    {
        return appointments;
    }

    /**
     * @return The patient's wait list entries.
     */
    public List<WaitListEntry> getWaitListEntries()
    {
        return waitListEntries;
    }

    /**
     * @return Where each organization's past appointments continue, for the next page.
     */
    public List<IncrementalLoadingTracker> getIncrementalLoadingTrackers()
    {
        return incrementalLoadingTrackers;
    }
}
