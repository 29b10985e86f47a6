/*
 * Fetches the open appointment slots for one day from the scheduling service and stores them in a
 * SlotSelection that the caller then receives. loadSlots builds an XML request body from the
 * reason-for-visit ID, the selection's date, the UseTeams flag and the provider-to-department map.
 * It sends that body with the session token and, on success, parses the returned Slot list into
 * the selection before calling the listener. The request and the selection are both held in
 * fields, so cancelRequest and setSelection act on whatever request and model are current when
 * they run.
 */
package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.custominterfaces.SlotsListener;
import epic.mychart.android.library.customobjects.PagedResult;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.utilities.DateFormatUtils;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceRequest;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.XmlUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class SlotsLoader
{
    /**
     * Replaced on each loadSlots call, so cancelRequest only reaches the most recent request.
     */
    private ServiceRequest<String> request;

    private final String reasonForVisitIndex;
    private final boolean useTeams;
    /**
     * Not final: the callbacks read this field when the response arrives, so a selection set
     * through setSelection after sending receives that response's slots or its Unknown status.
     */
    private SlotSelection selection;
    private final HashMap<String, ArrayList<String>> departmentsByProvider;

    /**
     * Constructor
     *
     * @param reasonForVisitIndex The ID of the selected reason for the visit, as the server gives it (not always a number).
     * @param selection The selection model for the upcoming request
     * @param useTeams Sent to the server as the UseTeams flag
     * @param departmentsByProvider A list of available departments indexed by provider
     */
    public SlotsLoader(final String reasonForVisitIndex,
                       final SlotSelection selection,
                       final boolean useTeams,
                       final HashMap<String, ArrayList<String>> departmentsByProvider)
    {
        this.reasonForVisitIndex = reasonForVisitIndex;
        this.useTeams = useTeams;
        this.departmentsByProvider = departmentsByProvider;
        this.selection = selection;
    }

    /**
     * Sets the selection
     * @param selection The new selection
     */
    public void setSelection(final SlotSelection selection)
    {
        this.selection = selection;
    }

    /**
     * Returns the selection
     * @return Returns the selection
     */
    public SlotSelection getSelection()
    {
        return selection;
    }

    /**
     * Requests the available slots and passes the updated selection to the listener
     */
    public void loadSlots(final MyChartActivity activity, final SlotsListener listener)
    {

        // onSuccess parses every Slot element under Slots into Slot objects, replaces the
        // selection's slots with them and hands that same selection to the listener. onError marks
        // the status Unknown and leaves showing the error to the activity.
        request = new ServiceRequest<>(new ResponseCallback<String>()
        {
            @Override
            public void onSuccess(String response) throws XmlPullParserException
            {

                PagedResult pagedResult = XmlUtils.parsePagedList(XmlUtils.createParser(response), "Slot", "Slots", Slot.class);
                selection.setSlots(pagedResult.getItems());
                listener.onSlotsLoaded(selection);
            }

            @Override
            public void onError(ServiceResponse response)
            {
                selection.setStatus(SlotSelection.SlotStatus.Unknown);
                activity.handleError(response, false);
            }
        });
        request.setShowProgress(false);
        request.setServiceVersion(ServiceRequest.ServiceVersion.MyChart_2011_Service);
        // The body is built here, at send time, so it uses the selection's date as it is at this
        // moment.
        request.sendRequest("scheduling/slots", buildRequest(), SessionStore.getSessionToken());
    }

    private String buildRequest()
    {
        StringBuilder rec = new StringBuilder();
        rec.append(XmlUtils.openRootTag("SlotsRequest", ServiceRequest.ServiceVersion.MyChart_2011_Service));
        rec.append(XmlUtils.element("ReasonForVisitIndex", reasonForVisitIndex));
        // StartDate and EndDate both come from the same selection date, so the request covers that
        // single day.
        rec.append(XmlUtils.element("StartDate",
                                   DateFormatUtils.formatDate(null, selection.getDate(),
                                                                     DateFormatUtils.DateStyle.SERVER_DATE)));
        rec.append(XmlUtils.element("EndDate",
                                   DateFormatUtils.formatDate(null, selection.getDate(),
                                                                   DateFormatUtils.DateStyle.SERVER_DATE)));
        rec.append(XmlUtils.element("UseTeams", useTeams ? "true" : "false"));
        rec.append(XmlUtils.openTag("ProviderDepartments"));
        // Emits one SlotRequestProvider per map key, each listing its department IDs. HashMap
        // gives no fixed key order, so provider order in the XML can vary, and an empty map still
        // produces an empty ProviderDepartments element.
        for(String key : departmentsByProvider.keySet())
        {
            rec.append(XmlUtils.openTag("SlotRequestProvider"));
            rec.append(XmlUtils.element("ProviderID", key));
            rec.append(XmlUtils.openTag("Departments"));
            for (String deptId : departmentsByProvider.get(key))
            {
                rec.append(XmlUtils.openTag("SlotDepartment"));
                rec.append(XmlUtils.element("ID", deptId));
                rec.append(XmlUtils.element("Name", ""));
                rec.append(XmlUtils.closeTag("SlotDepartment"));
            }
            rec.append(XmlUtils.closeTag("Departments"));
            rec.append(XmlUtils.closeTag("SlotRequestProvider"));
        }
        rec.append(XmlUtils.closeTag("ProviderDepartments"));
        rec.append(XmlUtils.closeTag("SlotsRequest"));

        return rec.toString();
    }

    /**
     * Cancels the current request.
     */
    public void cancelRequest()
    {
        if (request != null)
        {
            // Cancel the request
            if (request.cancel(false))
            {
                // If there is a selection
                if (selection != null)
                {
                    selection.setStatus(SlotSelection.SlotStatus.Unknown);
                }
            }
        }
    }
}
