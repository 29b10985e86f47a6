package epic.mychart.android.library.general;

import epic.mychart.android.library.utilities.DateFormatUtils;
import epic.mychart.android.library.utilities.ServiceRequest;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.XmlRequestBuilder;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Entry in the secure audit log.
 */
public class SecureAuditEntry
{
    //<editor-fold desc="Properties">
    private String wprId;
    private int patientIndex;
    private HashMap<String, String> values;
    private String actionDateTime;
    private boolean isSystemLevelEvent;
    private String definitionDescriptor;
    //</editor-fold>

    /**
     * Constructs a new {@link SecureAuditEntry} using the given parameters.
     * This variant constructs with system level event set to {@code false}.
     *
     * @param event         The {@link AuditDefinition} to be logged.
     * @param userAccount   A {@code boolean} that determines which patient ID to use for the audit. {@code true} to use the user account ID, or {@code false} to use the current account ID.
     * @see SessionStore#getCurrentAccountId()
     * @see SessionStore#getUserAccountId()
     */
    public SecureAuditEntry(AuditDefinition event, boolean userAccount)
    {
        this(event, userAccount, false);
    }

    /**
     * Constructs a new {@link SecureAuditEntry} using the given parameters.
     * This variant uses the user account ID by default, and constructs with system level event set to {@code false}.
     *
     * @param event         The {@link AuditDefinition} to be logged.
     * @see SessionStore#getCurrentAccountId()
     * @see SessionStore#getUserAccountId()
     */
    public SecureAuditEntry(AuditDefinition event)
    {
        this(event, true);
    }

    /**
     * Constructs a new {@link SecureAuditEntry} using the given parameters.
     *
     * @param event         The {@link AuditDefinition} to be logged.
     * @param userAccount   A {@code boolean} that determines which patient ID to use for the audit. {@code true} to use the user account ID, or {@code false} to use the current account ID.
     * @param isSystemLevel A {@code boolean} that marks whether or not the event is at systemlevel.
     *
     * @see SessionStore#getCurrentAccountId()
     * @see SessionStore#getUserAccountId()
     */
    public SecureAuditEntry(AuditDefinition event, boolean userAccount, boolean isSystemLevel)
    {
        // Store the relevant WPR ID and local user index.
        if (userAccount)
        {
            // Account IDs and the local user index are read from SessionStore at construction, so
            // a later account switch does not change an entry already queued.
            wprId = SessionStore.getUserAccountId();
        }
        else
        {
            wprId = SessionStore.getCurrentAccountId();
        }
        patientIndex = SessionStore.getLocalUserIndex();

        // The time is stamped at construction, not when the batch is sent, so each batched entry
        // keeps its own action time.
        actionDateTime = DateFormatUtils.formatDate(null, new Date(), DateFormatUtils.DateStyle.SERVER_WITH_TIMEZONE);

        isSystemLevelEvent = isSystemLevel;
        // event must not be null. Its descriptor string is the only part of it kept.
        definitionDescriptor = event.getValue();
    }

    /**
     * The map is created on first use. A repeated name replaces the earlier value.
     */
    public void addNameValuePair(String name, String value)
    {
        if(values == null)
            values = new HashMap<>();

        values.put(name, value);
    }

    public String getWprId()
    {
        return wprId;
    }

    public String getActionDateTime()
    {
        return actionDateTime;
    }

    public String getDefinitionDescriptor()
    {
        return definitionDescriptor;
    }

    public boolean isSystemLevelEvent()
    {
        return isSystemLevelEvent;
    }

    public int getPatientIndex()
    {
        return patientIndex;
    }

    public int getMnemonicCount()
    {
        return values != null ? values.size() : 0;
    }

    /**
     * Returns null when no pair was added, and returns the field itself rather than a copy. Check
     * getMnemonicCount first.
     */
    public HashMap<String, String> getMnemonics()
    {
        return values;
    }

    /**
     * Each constant carries the descriptor string written as DefinitionDescriptor.
     */
    public enum AuditDefinition {

        DocumentDetailsDownloaded("WPAUD_DOC_GETDOC_DOWNLOAD"),
        DocumentDetailsViewed("WPAUD_DOC_GETDOC");

        private String value;

        AuditDefinition(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }
    }

    /**
     * Same as {@link #writeTo(XmlRequestBuilder)}, under the name the logout request uses.
     */
    public void writeXml(XmlRequestBuilder builder) throws IOException
    {
        writeTo(builder);
    }

    /**
     * Writes one SecureAuditLog element with its children in a fixed order: descriptor, time,
     * system flag, optional Mnemonics, WprId, PatientIndex.
     */
    public void writeTo(XmlRequestBuilder builder) throws IOException
    {
        builder.startElement("SecureAuditLog", ServiceRequest.ServiceVersion.MyChart_2019_Service);
        builder.addElement("DefinitionDescriptor", getDefinitionDescriptor(), ServiceRequest.ServiceVersion.MyChart_2019_Service);
        builder.addElement("ActionDateTime", getActionDateTime(), ServiceRequest.ServiceVersion.MyChart_2019_Service);
        builder.addElement("IsSystemLevelEvent", String.valueOf(isSystemLevelEvent()), ServiceRequest.ServiceVersion.MyChart_2019_Service);

        // The Mnemonics element is left out entirely when no pairs were added, which also avoids
        // iterating a null map.
        if(getMnemonicCount() > 0)
        {
            builder.startElement("Mnemonics", ServiceRequest.ServiceVersion.MyChart_2019_Service);
            // HashMap iteration order is unspecified, so pairs may not appear in the order they
            // were added.
            for(Map.Entry<String, String> item : getMnemonics().entrySet())
            {
                builder.startElement("NameValueStringPair", ServiceRequest.ServiceVersion.MyChart_2019_Service);
                builder.addElement("Name", item.getKey(), ServiceRequest.ServiceVersion.MyChart_2019_Service);
                builder.addElement("Value", item.getValue(), ServiceRequest.ServiceVersion.MyChart_2019_Service);
                builder.endElement("NameValueStringPair", ServiceRequest.ServiceVersion.MyChart_2019_Service);
            }
            builder.endElement("Mnemonics", ServiceRequest.ServiceVersion.MyChart_2019_Service);
        }

        builder.addElement("WprId", getWprId(), ServiceRequest.ServiceVersion.MyChart_2019_Service);
        builder.addElement("PatientIndex", String.valueOf(getPatientIndex()), ServiceRequest.ServiceVersion.MyChart_2019_Service);

        builder.endElement("SecureAuditLog", ServiceRequest.ServiceVersion.MyChart_2019_Service);
    }
}
