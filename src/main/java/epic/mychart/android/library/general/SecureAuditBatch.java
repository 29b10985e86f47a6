package epic.mychart.android.library.general;

import android.util.Log;

import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceRequest;
import epic.mychart.android.library.utilities.XmlRequestBuilder;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores information about a secure audit to be logged in a batch.
 */
public class SecureAuditBatch
{
    // The list of pending secure audit entries
    private final ArrayList<SecureAuditEntry> pendingEntries = new ArrayList<>(5);

    /**
     * Adds a new {@link SecureAuditEntry} to the batch of pending entries to be logged.
     * If this brings the batch count to greater than or equal to 5, then it flushes the batch.
     * @param entry The {@link SecureAuditEntry} to be added.
     */
    public void addEntry(SecureAuditEntry entry)
    {
        pendingEntries.add(entry);
        // Five entries trigger a send. A successful flush empties the list, so a batch normally
        // holds at most five.
        if (pendingEntries.size() >= 5)
        {
            flush();
        }
    }

    /**
     * Logs all secure audit entries in the batch at once.  Clears the batch.
     */
    public void flush()
    {
        if (pendingEntries.size() == 0)
        {
            return;
        }

        String request;
        try
        {
            request = buildRequestXml();
        }
        catch (IOException e)
        {
            // If the XML cannot be built, the entries stay pending, and the next add or flush
            // tries them again.
            return;
        }

        ServiceRequest<String> serviceRequest = new ServiceRequest<>(null, new ResponseCallback<String>()
        {
            @Override
            public void onSuccess(String response)
            {
                // Boolean.valueOf is true only for "true" ignoring case, so any other value,
                // including null, counts as a failure.
                if (!Boolean.valueOf(XmlUtils.getTagValue(response, "Success")))
                {
                    Log.e("LogSecureAudit", "Unable to log all secure audits.");
                }
            }

            @Override
            public void onFailure(ServiceResponse response)
            {
                Log.e("LogSecureAudit", "Unable to log all secure audits.");
            }
        });

        serviceRequest.setShowsLoadingDialog(false);
        serviceRequest.setServiceVersion(ServiceRequest.ServiceVersion.MyChart_2019_Service);
        serviceRequest.send("Utility/logSecureAudit", request);

        // The batch is cleared as soon as the request is sent. Entries in a request that later
        // fails are only logged, not queued again.
        pendingEntries.clear();
    }

    /**
     * Hands the pending entries to the caller as a new list and empties the batch without sending
     * anything.
     */
    public List<SecureAuditEntry> takePendingEntries()
    {
        //Copy entries to return
        ArrayList<SecureAuditEntry> entries = new ArrayList<>(pendingEntries);

        //Remove entries from pending list
        pendingEntries.clear();

        return entries;
    }

    //<editor-fold desc="Request Building">
    private String buildRequestXml() throws IOException
    {
        XmlRequestBuilder builder = new XmlRequestBuilder(ServiceRequest.ServiceVersion.MyChart_2019_Service);
        builder.begin();
        builder.startElement("SecureAuditLogRequest");

        builder.startElement("Logs");
        for (SecureAuditEntry entry : pendingEntries)
        {
            entry.writeTo(builder);
        }
        builder.endElement("Logs");

        builder.endElement("SecureAuditLogRequest");
        builder.end();
        return builder.toString();
    }
    //</editor-fold>
}
