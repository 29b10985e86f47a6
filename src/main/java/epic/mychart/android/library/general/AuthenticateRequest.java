/*
 * Builds the XML body of the login request for a given service version. Every body carries the
 * username. A primary login adds the password; a secondary login sends the same field as a device
 * token, plus the device id from DeviceCredentialStore.
 */
package epic.mychart.android.library.general;

import epic.mychart.android.library.utilities.DeviceCredentialStore;
import epic.mychart.android.library.utilities.ServiceRequest;
import epic.mychart.android.library.utilities.XmlRequestBuilder;

import java.io.IOException;

/**
 * The body of the "authenticate" request: the login credentials, or for a secondary (passcode or
 * fingerprint) login the username, the device's token and the device id.
 */
public class AuthenticateRequest implements RequestBody
{
    private final String mUsername;
    private final String mPassword;
    /**
     * Chooses which elements carry mPassword.
     */
    private final boolean mSecondary;

    /**
     * A login with a username and password.
     */
    public AuthenticateRequest(String username, String password) {
        this(username, password, false);
    }

    /**
     * @param username The username.
     * @param password The password, or the device token for a secondary login.
     * @param secondary True for a secondary login.
     */
    public AuthenticateRequest(String username, String password, boolean secondary) {
        mUsername = username;
        mPassword = password;
        mSecondary = secondary;
    }

    @Override
    public String toXml(ServiceRequest.ServiceVersion version) throws IOException {
        // Each call uses a new builder, so the same request can be serialized again, e.g. for
        // another version.
        XmlRequestBuilder builder = new XmlRequestBuilder(version);
        builder.startDocument();
        builder.startElement("AuthenticateRequest");
        builder.writeElement("Username", mUsername);
        if (mSecondary) {
            // Here mPassword holds the device token, sent under a different element name.
            builder.writeElement("DeviceToken", mPassword);
            builder.writeElement("DeviceID", DeviceCredentialStore.getOrCreateDeviceId());
        } else {
            builder.writeElement("Password", mPassword);
        }
        builder.endElement("AuthenticateRequest");
        builder.endDocument();
        return builder.toString();
    }
}
