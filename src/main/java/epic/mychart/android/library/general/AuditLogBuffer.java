/*
 * Collects audit items in memory and sends them to the server in batches, as one XML payload
 * through the "logAudit" service request. addEntry adds to the shared list and flushes on its own
 * once five items are queued. flush can also be called directly; with clearSession it clears the
 * session store once the send completes, or at once when nothing is queued. drainEntries hands the
 * queued items back to the caller without sending them.
 */
package epic.mychart.android.library.general;

import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.utilities.DateFormatUtils;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceRequest;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.XmlUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Buffer for keeping track of auditable patient interactions
 */
public class AuditLogBuffer {

    /**
     * Queue length that triggers an automatic send; for example, the fifth addEntry call sends
     * entries one to five and leaves the buffer empty.
     */
    private static final int FLUSH_TRIGGER = 5;

    private final ArrayList<AuditItem> entries = new ArrayList<>(FLUSH_TRIGGER);

    /**
     * Add an entry to the buffer
     *
     * @param item AuditItem entry
     */
    public void addEntry(AuditItem item) {
        entries.add(item);

        if (entries.size() >= FLUSH_TRIGGER) {
            flush(false);
        }
    }

    /**
     * Flush all entries from the queue.
     */
    public void flush(final boolean clearSession) {
        if (size() == 0) {
            if (clearSession) {
                SessionStore.clear();
            }
        } else {
            // prepare xml string and send it in a ServiceRequest
            String xml = buildLogXml();

            // The session is cleared on success and on error alike, so logout goes ahead even if
            // the send fails, but only while no user is stored when the response arrives.
            ServiceRequest<String> request = new ServiceRequest<>(null, new ResponseCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    if (clearSession && SessionStore.getUser() == null) {
                        SessionStore.clear();
                    }
                }

                @Override
                public void onError(ServiceResponse errorResponse) {
                    if (clearSession && SessionStore.getUser() == null) {
                        SessionStore.clear();
                    }
                }
            });
            request.setShowLoading(false);
            request.sendRequest("logAudit", xml);

            // The XML string was built before the send, so clearing here does not change the
            // payload; the list is emptied without waiting for the response.
            entries.clear();
        }
    }

    /**
     * Drain any queued entries in the buffer, and return them
     *
     * @return Any enqueued entries
     */
    public List<AuditItem> drainEntries() {
        ArrayList<AuditItem> drainedEntries = new ArrayList<>(entries);
        entries.clear();
        return drainedEntries;
    }

    /**
     * @return Root tag of the log buffer
     */
    static private String getOuterTag() {
        return "AuditLog";
    }

    private String buildLogXml() {
        StringBuilder xmlBuilder = new StringBuilder(XmlUtils.openRootTag(getOuterTag(), ServiceRequest.ServiceVersion.MyChart_2010_Service));

        xmlBuilder.append(XmlUtils.openTag("Logs"));
        for (AuditItem item : entries) {
            xmlBuilder.append(item.toXml());
        }
        // Items sit inside a Logs element, followed by a TimeStamp for the moment the XML is
        // built, formatted in the server date style.
        xmlBuilder.append(XmlUtils.closeTag("Logs"))
                .append(XmlUtils.buildElement("TimeStamp", DateFormatUtils.formatDate(null, new Date(), DateFormatUtils.DateStyle.SERVER)))

                .append(XmlUtils.closeTag(getOuterTag()));

        return xmlBuilder.toString();
    }

    public int size() {
        return entries.size();
    }
}
