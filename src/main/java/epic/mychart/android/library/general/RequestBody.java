package epic.mychart.android.library.general;

import epic.mychart.android.library.utilities.ServiceRequest;

import java.io.IOException;

/**
 * The body of a service request.
 */
public interface RequestBody
{
    /**
     * @param version The service version the body is written for.
     * @return The body's XML.
     */
    String toXml(ServiceRequest.ServiceVersion version) throws IOException;
}
