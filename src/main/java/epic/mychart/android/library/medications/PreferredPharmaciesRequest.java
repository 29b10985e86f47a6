package epic.mychart.android.library.medications;

import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.ServiceRequest;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.XmlRequestBuilder;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Utility class used to generate preferred pharmacy request XML
 */

public class PreferredPharmaciesRequest {
    /**
     * Each ID becomes one MedicationForRefill element in the request body.
     */
    private ArrayList<String> orderIds;

    public PreferredPharmaciesRequest(ArrayList<String> orderIds) {
        this.orderIds = orderIds;
    }

    /**
     * Gets the appropriate service version to handle the request
     * @return preferred pharmacies 2018 service if pharmacy filtering is enabled, 2012 otherwise
     */
    public ServiceRequest.ServiceVersion getServiceVersion() {
        if (SessionStore.hasFeature(AuthenticateResponse.UserFeature.PHARMACY_FILTERING)) {
            return ServiceRequest.ServiceVersion.MyChart_2018_Service;
        }

        return ServiceRequest.ServiceVersion.MyChart_2012_Service;
    }

    /**
     * Gets the appropriate service endpoint to handle the request
     * @return preferred pharmacies 2018 endpoint if pharmacy filtering is enabled, 2012 otherwise
     */
    public String getEndpoint() {
        if (SessionStore.hasFeature(AuthenticateResponse.UserFeature.PHARMACY_FILTERING)) {
            return "Medications/GetPreferredPharmacies";
        }

        return "preferredPharmacies";
    }

    /**
     * Generates XML String for preferred pharmacies request
     * @return preferred pharmacies request XML, or null if unable to generate the XML
     */
    public String buildRequestXml() {
        // Only the 2018 service gets an XML body. For the 2012 service this returns null.
        if (!getServiceVersion().equals(ServiceRequest.ServiceVersion.MyChart_2018_Service)) {
            return null;
        }

        XmlRequestBuilder builder;
        try {
            builder = new XmlRequestBuilder(ServiceRequest.ServiceVersion.MyChart_2018_Service);

            builder.startDocument();
            builder.startTag("PreferredPharmaciesRequest");
            {
                builder.startTag("MedicationOrders");
                {
                    // An empty list gives an empty MedicationOrders element.
                    for (String id : orderIds) {
                        // The per-order elements are written with the 2011 service version, while
                        // the wrapper elements use 2018.
                        builder.startTag("MedicationForRefill", ServiceRequest.ServiceVersion.MyChart_2011_Service);
                        {
                            builder.writeElement("OrderID", id, ServiceRequest.ServiceVersion.MyChart_2011_Service);
                        }
                        builder.endTag("MedicationForRefill", ServiceRequest.ServiceVersion.MyChart_2011_Service);
                    }
                }
                builder.endTag("MedicationOrders");
            }
            builder.endTag("PreferredPharmaciesRequest");
            builder.endDocument();

            return builder.toString();
        } catch (IOException e) {
            // Fail quickly if unable to generate the XML for the preferred pharmacy request
            return null;
        }
    }
}
