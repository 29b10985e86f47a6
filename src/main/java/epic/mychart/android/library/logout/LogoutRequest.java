package epic.mychart.android.library.logout;

import epic.mychart.android.library.general.AuditItem;
import epic.mychart.android.library.general.SecureAuditEntry;
import epic.mychart.android.library.utilities.ServiceRequest;
import epic.mychart.android.library.utilities.XmlRequestBuilder;

import java.io.IOException;
import java.util.List;

/**
 * Class which represents the logout request.
 */
public class LogoutRequest {
    /** Time stamp of the logout request. */
    private String timeStamp;

    /** List of audit items for the logout request. */
    private List<AuditItem> auditItems;

    /** List of secure audit items for the logout request. */
    private List<SecureAuditEntry> secureAuditItems;

    /**
     * Constructor for the LogoutRequest class.
     * @param timeStamp The timestamp of the logout request.
     */
    public LogoutRequest(String timeStamp)
    {
        this.timeStamp = timeStamp;
        // Both lists stay null, so toXml writes only the base logout fields.
        auditItems = null;
        secureAuditItems = null;
    }

    /**
     * Constructor for the LogoutRequest class.
     * @param timeStamp The timestamp of the logout request.
     * @param auditItems The list of audit items for the logout request.
     * @param secureAuditItems The list of secure audit items for the logout request.
     */
    public LogoutRequest(String timeStamp, List<AuditItem> auditItems, List<SecureAuditEntry> secureAuditItems)
    {
        this.timeStamp = timeStamp;
        this.auditItems = auditItems;
        this.secureAuditItems = secureAuditItems;
    }

    /**
     *  Transforms this object into XML.
     *  @return XML representation of this object.
     */
    public String toXml() throws IOException {
        // The builder is tied to the 2018 service version, which sets the request format the
        // server expects.
        XmlRequestBuilder builder = new XmlRequestBuilder(ServiceRequest.ServiceVersion.MyChart_2018_Service);

        builder.startDocument();
        builder.startElement("LogoutRequest");

        // Base LogoutRequest.
        builder.writeElement("TimeStamp", timeStamp);
        // Type and Action are sent as the enums' numeric values, not their names.
        builder.writeElement("Type", String.valueOf(AuditItem.AuditType.Logout.getValue()));
        builder.writeElement("Action", String.valueOf(AuditItem.AuditAction.Put.getValue()));
        builder.writeElement("Comment", "Logout");

        // Add base audit items, if any.
        if (auditItems != null && auditItems.size() > 0)
        {
            // The wrapper element is written only for a non-empty list; a null or empty list
            // leaves it out entirely rather than writing an empty element.
            builder.startElement("LogoutAuditItems");

            for (AuditItem auditItem : auditItems)
            {
                auditItem.writeXml(builder);
            }

            builder.endElement("LogoutAuditItems");
        }

        // Add secure audit items, if any.
        if (secureAuditItems != null && secureAuditItems.size() > 0)
        {
            // Same rule as the base items: no wrapper element for a null or empty list.
            builder.startElement("LogoutSecureAuditItems");

            for (SecureAuditEntry secureAuditItem : secureAuditItems)
            {
                secureAuditItem.writeXml(builder);
            }

            builder.endElement("LogoutSecureAuditItems");
        }

        // Elements must close in reverse order of opening; the optional groups above are fully
        // closed before this point.
        builder.endElement("LogoutRequest");
        builder.endDocument();

        return builder.toString();
    }
}
