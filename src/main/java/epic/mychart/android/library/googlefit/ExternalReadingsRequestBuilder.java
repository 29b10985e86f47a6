package epic.mychart.android.library.googlefit;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.trackmyhealth.ExternalSourceType;
import epic.mychart.android.library.trackmyhealth.FlowsheetReading;
import epic.mychart.android.library.trackmyhealth.FlowsheetRowType;
import epic.mychart.android.library.utilities.DateFormatUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class used to help build a Request for the addExternalReadings endpoint from a List of FlowsheetReadings.
 */
public final class ExternalReadingsRequestBuilder {
    /**
     * The {@code sourceId} is the value of the external reading source the flowsheet reading data is synced from,
     * the {@code linkId} is the id corresponding to an external link to an external source,
     * the {@code rowDataType} is the row type to be associated when reading values,
     * {@code useReadingTypeAsRow} tells if each reading's own data type is used instead of {@code rowDataType},
     * the {@code readings} is a list of flowsheet readings for the request,
     * the {@code valueMap} maps data types to the number used when formatting a reading's value,
     * the {@code wifiOnly} is whether the source was synced using wifi only,
     * the {@code enabledRows} is the a value_types string representing the data types that were enabled for sync,
     * and the {@code manualSync} tells whether sync was triggered automatically or manually
     */
    private final String sourceId;
    private final String linkId;
    /**
     * Readings and valueMap are copied into this object's own collections. Later changes to the
     * caller's list or map do not affect the request, but the reading objects themselves are
     * shared.
     */
    private final boolean useReadingTypeAsRow;
    private final FlowsheetRowType rowDataType;
    private final List<FlowsheetReading> readings = new ArrayList<>();
    private final HashMap<Integer, Integer> valueMap = new HashMap<>();
    private final boolean wifiOnly;
    private final String enabledRows;
    private final boolean manualSync;

    /**
     * Creates a new {@code ExternalReadingsRequestBuilder} object
     *
     * @param sourceId    The value of the external reading source the flowsheet reading data is synced from
     * @param linkId      The id corresponding to an external link to an external source
     * @param rowDataType The row type to be associated when reading values
     * @param readings    A list of flowsheet readings for the request
     * @param valueMap    A mapping of data types to the number used when formatting a reading's value
     * @param wifiOnly    Whether the source was synced using wifi only
     * @param enabledRows A value_types string representing the data types that were enabled for sync
     * @param manualSync  Whether sync was triggered automatically or manually
     */
    public ExternalReadingsRequestBuilder(String sourceId, String linkId, FlowsheetRowType rowDataType,
                                          List<FlowsheetReading> readings, Map<Integer, Integer> valueMap, boolean wifiOnly,
                                          String enabledRows, boolean manualSync) {
        this.sourceId = sourceId;
        this.linkId = linkId;
        // One fixed row type is used for every reading. It is written to RowDataType, and DataType
        // is left empty.
        this.useReadingTypeAsRow = false;
        this.rowDataType = rowDataType;
        this.readings.clear();
        // A null readings list or value map throws NullPointerException here.
        this.readings.addAll(readings);
        this.valueMap.clear();
        this.valueMap.putAll(valueMap);
        this.wifiOnly = wifiOnly;
        this.enabledRows = enabledRows;
        this.manualSync = manualSync;
    }

    /**
     * Creates a new {@code ExternalReadingsRequestBuilder} object
     *
     * @param sourceId    The external reading source the flowsheet reading data is synced from
     * @param linkId      The id corresponding to an external link to an external source
     * @param readings    A list of flowsheet readings for the request
     * @param valueMap    A mapping of data types to the number used when formatting a reading's value
     * @param wifiOnly    Whether the source was synced using wifi only
     * @param enabledRows A value_types string representing the data types that were enabled for sync
     * @param manualSync  Whether sync was triggered automatically or manually
     */
    public ExternalReadingsRequestBuilder(String sourceId, String linkId, List<FlowsheetReading> readings,
                                          Map<Integer, Integer> valueMap, boolean wifiOnly, String enabledRows, boolean manualSync) {
        this.sourceId = sourceId;
        this.linkId = linkId;
        // Each reading's own data type is used. RowDataType is left empty, and UNKNOWN here is
        // never written.
        this.useReadingTypeAsRow = true;
        this.rowDataType = FlowsheetRowType.UNKNOWN;
        this.readings.clear();
        this.readings.addAll(readings);
        this.valueMap.clear();
        this.valueMap.putAll(valueMap);
        this.wifiOnly = wifiOnly;
        this.enabledRows = enabledRows;
        this.manualSync = manualSync;
    }

    /**
     * Creates a new {@code ExternalReadingsRequestBuilder} object
     */
    public ExternalReadingsRequestBuilder() {
        // Blank IDs and an empty list make toXml return "" until a populated builder is used.
        this("", "", FlowsheetRowType.UNKNOWN, new ArrayList<FlowsheetReading>(),
                new HashMap<Integer, Integer>(), true, "", false);
    }

    /**
     * Creates an XML string for the AddExternalReadings endpoint
     *
     * @return XML compatible with the AddExternalReadings endpoint
     */
    @NonNull
    String toXml() throws IOException {
        // Check to see if minimum required values are not given
        if (StringUtils.isNullOrWhiteSpace(sourceId) || StringUtils.isNullOrWhiteSpace(linkId) ||
                readings.isEmpty() ) {
            // The result is "" only for a blank ID or an empty list. If every reading is invalid,
            // a request with an empty Readings element is still built.
            return "";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("<AddExternalReadingsRequest xmlns=\"urn:Epic-com:MyChartMobile.2014.Services\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");

        builder.append("<ExternalLinkID>");
        builder.append(escapeXml(linkId));
        builder.append("</ExternalLinkID>");

        // The two modes mirror each other: either RowDataType is set and DataType is empty, or
        // RowDataType is empty and each reading's DataType is set.
        String rowType = useReadingTypeAsRow ? "" : Integer.toString(rowDataType.getValue());
        builder.append("<RowDataType>");
        builder.append(rowType);
        builder.append("</RowDataType>");

        builder.append("<Readings>");
        for (FlowsheetReading reading : readings) {
            // Invalid readings are skipped silently and do not stop the request.
            if (!reading.isValid()) {
                continue;
            }
            builder.append("<NewFlowsheetReading>");
            builder.append("<RowID/>");
            builder.append("<StringValue/>");

            int value;
            if (useReadingTypeAsRow) {
                // A data type with no entry formats with 0. For example, with {5: 2}, a type-5
                // reading uses 2 and a type-6 reading uses 0. A key mapped to null throws on
                // unboxing.
                value = valueMap.containsKey(reading.getDataType()) ? valueMap.get(reading.getDataType()) : 0;
            } else {
                value = valueMap.containsKey(rowDataType.getValue()) ? valueMap.get(rowDataType.getValue()) : 0;
            }
            builder.append("<NumericValue>");
            builder.append(reading.formatValue(false, value));
            builder.append("</NumericValue>");

            builder.append("<CustomListValue/>");
            builder.append("<InstantTaken>");
            builder.append(DateFormatUtils.format(null, reading.getInstantTaken(), DateFormatUtils.DateStyle.SERVER));
            builder.append("</InstantTaken>");
            builder.append("<OriginalInstantTaken/>");
            builder.append("<IsEdited>");
            builder.append("false");
            builder.append("</IsEdited>");
            // The i prefix used for nil is declared on the root element.
            builder.append("<Line i:nil=\"true\"></Line>");

            builder.append("<StrictMetadata>");

            // Every key/value pair repeats the Arrays namespace on its own element.
            builder.append("<KeyValueOfstringstring xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\">");
            builder.append("<Key>1</Key>");
            builder.append("<Value>");
            builder.append(escapeXml(sourceId));
            builder.append("</Value>");
            builder.append("</KeyValueOfstringstring>");

            builder.append("</StrictMetadata>");

            builder.append("<LooseMetadata>");

            builder.append("<KeyValueOfstringstring xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\">");
            builder.append("<Key>SourceName</Key><Value>Google Fit</Value>");
            builder.append("</KeyValueOfstringstring>");

            builder.append("<KeyValueOfstringstring xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\">");
            builder.append("<Key>NetworkType</Key><Value>");
            // wifiOnly maps to one of two fixed labels.
            builder.append(wifiOnly ? "WiFi Only" : "WiFi and Cellular");
            builder.append("</Value>");
            builder.append("</KeyValueOfstringstring>");

            builder.append("<KeyValueOfstringstring xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\">");
            builder.append("<Key>EnabledRows</Key><Value>");
            // A null enabledRows stays null after escaping, and StringBuilder appends it as the
            // text "null".
            builder.append(escapeXml(enabledRows));
            builder.append("</Value>");
            builder.append("</KeyValueOfstringstring>");


            // OriginalSource is added only when it is non-blank.
            if (!StringUtils.isNullOrWhiteSpace(reading.getOriginalSource())) {
                builder.append("<KeyValueOfstringstring xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\">");
                builder.append("<Key>OriginalSource</Key><Value>");
                builder.append(escapeXml(reading.getOriginalSource()));
                builder.append("</Value>");
                builder.append("</KeyValueOfstringstring>");
            }

            builder.append("</LooseMetadata>");

            builder.append("<ExternalSource>");
            builder.append(ExternalSourceType.GOOGLE_FIT.getValue());
            builder.append("</ExternalSource>");

            String dataType = useReadingTypeAsRow ? Integer.toString(reading.getDataType()) : "";
            builder.append("<DataType>");
            builder.append(dataType);
            builder.append("</DataType>");
            builder.append("</NewFlowsheetReading>");
        }
        builder.append("</Readings>");

        builder.append("<DevicePlatform>");
        builder.append("4");
        builder.append("</DevicePlatform>");

        builder.append("<IsManualSync>");
        // Boolean.toString gives "true" or "false".
        builder.append(Boolean.toString(manualSync));
        builder.append("</IsManualSync>");

        builder.append("</AddExternalReadingsRequest>");
        return builder.toString();
    }

    /**
     * Escapes XML special characters in a text value; null stays null.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // & is replaced first so the entities added by later replacements are not escaped again.
        // For example, "a<b" becomes "a&lt;b". If & were replaced last, the same input would
        // become "a&amp;lt;b".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
