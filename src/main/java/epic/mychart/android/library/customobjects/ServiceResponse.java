/*
 * Records the outcome of one HTTP service call. It keeps the status code and message, the body
 * text, any exception, a completed flag, a response object, and some connection and header
 * details. readResponse fills it from an HttpURLConnection: it reads the status first and reads
 * the body only when that status counts as successful. When asked, it also stores a refreshed
 * ticket in SessionStore. isSuccessful combines the completed flag, the exception and the status
 * range. buildReport turns the collected state into an XML diagnostic report that replaces the
 * body, and copyFrom and reset let one instance be reused.
 */
package epic.mychart.android.library.customobjects;

import android.app.Activity;
import android.net.NetworkInfo;
import android.os.Build;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientContext2;
import epic.mychart.android.library.utilities.CompatUtils;
import epic.mychart.android.library.utilities.AppConstants;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.ServiceRequest;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.TicketUtil;
import epic.mychart.android.library.utilities.DateFormatUtils;
import epic.mychart.android.library.utilities.XmlRequestBuilder;
import epic.mychart.android.library.utilities.TextViewUtils;
import epic.mychart.android.library.utilities.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.util.Date;

import javax.net.ssl.SSLException;

/**
 * A class to hold the data returned from our services.
 */
public class ServiceResponse {
    private String url = "";
    private String method = "";
    private String responseBody = "";
    /**
     * -1 means no status has been read yet. It falls outside the range that isSuccessful accepts.
     */
    private int statusCode = -1;
    private String statusMessage = "";
    private Throwable exception = null;
    private boolean completed = false;
    private boolean cached = false;
    private Object responseObject;
    /**
     * These stay null until captureConnectionState finds network info, while reset sets them to ""
     * instead. buildReport writes "NULL" for a null value.
     */
    private String connectionState;
    private String connectionType;
    private String communityLinkStatus = "";
    private boolean hasDxrLink = false;

    public ServiceResponse() {

    }

    /**
     * A response built this way is never successful, because completed stays false and exception
     * is set.
     */
    public ServiceResponse(Exception exception) {
        setException(exception);
    }

    /**
     * Copies every value of another response into this one.
     * @param other The response to copy.
     */
    public void copyFrom(ServiceResponse other) {
        // A field-by-field assignment, so responseObject and exception end up as shared references
        // with the other response.
        url = other.url;
        method = other.method;
        responseBody = other.responseBody;
        statusCode = other.statusCode;
        statusMessage = other.statusMessage;
        exception = other.exception;
        completed = other.completed;
        cached = other.cached;
        responseObject = other.responseObject;
        connectionState = other.connectionState;
        connectionType = other.connectionType;
        communityLinkStatus = other.communityLinkStatus;
        hasDxrLink = other.hasDxrLink;
    }

    /**
     * The status is read before completed is set and before isSuccessful is checked. A failure
     * while reading the status is stored as the exception, which makes isSuccessful false and
     * skips the body. The ticket and the community header fields are read only when the call
     * succeeded and compareTokens is true.
     */
    public void readResponse(HttpURLConnection connection, boolean compareTokens) {

        readStatus(connection);

        completed = true;

        if (isSuccessful()) {
            if (compareTokens) {
                saveAuthenticator(connection);
                if (SessionStore.hasFeature(AuthenticateResponse.MyChartFeature.H2G_ENABLED)) {
                    // getHeaderField returns null for a missing header, so communityLinkStatus can
                    // become null here.
                    communityLinkStatus = connection.getHeaderField("COMMUNITY_LINK_STATUS");
                    String hasDxrLink = connection.getHeaderField("COMMUNITY_HAS_DXR_LINK");
                    // Only a header value of "true", in any letter case, sets the flag. A missing
                    // or other value leaves it false.
                    this.hasDxrLink = !TextUtil.isEmpty(hasDxrLink) && hasDxrLink.equalsIgnoreCase("true");
                }
            }
            // An IOException while reading the body is stored as the exception, which turns
            // isSuccessful false after the fact.
            readBody(connection);
        }
    }

    /**
     * WARNING: USE ONLY WHEN THE USE OF A HttpURLConnection OBJECT IS NOT POSSIBLE
     *
     * @param inputString string to provide as the response body
     */
    public void setResponseBody(String inputString, boolean successfulStatusCode) {
        // The body is always stored. completed and the status of 200 are set only when the caller
        // says the status was successful and the text is not blank. Otherwise the earlier status
        // and completed values stay as they were.
        responseBody = inputString;
        if (successfulStatusCode && !StringUtils.isNullOrWhiteSpace(inputString)) {
            completed = true;
            statusCode = 200;
        }
    }

    /**
     * method, cached, communityLinkStatus and hasDxrLink are not cleared here and keep their
     * values.
     */
    public void reset() {
        url = "";
        responseBody = "";
        statusCode = -1;
        statusMessage = "";
        exception = null;
        completed = false;
        responseObject = null;
        connectionState = "";
        connectionType = "";
    }

    private void saveAuthenticator(HttpURLConnection connection) {
        // The ticket is taken from the authenticator response header. A null or blank header
        // leaves the stored ticket unchanged.
        String ticket = connection.getHeaderField("X-Epic-Authenticator");
        if (!StringUtils.isNullOrWhiteSpace(ticket)) {
            if (!TextUtil.isEmpty(SessionStore.getSelectedMethod())) {
                // The stored selected method must parse as an integer. Otherwise Integer.valueOf
                // throws NumberFormatException.
                int methodNum = Integer.valueOf(SessionStore.getSelectedMethod());
                ticket = TicketUtil.formatTicket(ticket, TicketUtil.TicketType.parse(methodNum));
            }
            // Stored under "keep_sTicket" in SessionStore.
            SessionStore.put("keep_sTicket", ticket);
        }
    }

    private void readBody(HttpURLConnection connection) {
        // A null connection leaves the body and the response object unchanged.
        if (connection == null) {
            return;
        }
        InputStream inStream = null;
        BufferedInputStream bInStream = null;
        InputStreamReader reader = null;

        try {

            inStream = connection.getInputStream();
            bInStream = new BufferedInputStream(inStream);

            StringBuilder buffer = new StringBuilder();

            int totalBytes;
            char[] cBuffer = new char[8192];

            // UTF-16 will have these two bytes at the beginning of the stream
            int leadingByte1 = 0xfe;
            int leadingByte2 = 0xff;

            // try to determine the encoded charset from the stream
            int currentByte;
            // mark(2) lets the two peeked bytes be pushed back by reset, so the reader still sees
            // them. A stream that starts with FE FF or FF FE is read as UTF-16, and any other
            // start is read as UTF-8.
            bInStream.mark(2);
            currentByte = bInStream.read();
            // An empty stream leaves reader null, so the body becomes "".
            if (currentByte >= 0) {
                int nextByte = bInStream.read();
                bInStream.reset();
                if ((currentByte == leadingByte1 && nextByte == leadingByte2) ||
                        (currentByte == leadingByte2 && nextByte == leadingByte1)) {
                    reader = new InputStreamReader(bInStream, CompatUtils.UTF16_CHARSET);
                } else {
                    reader = new InputStreamReader(bInStream, CompatUtils.UTF8_CHARSET);
                }
            }

            if (reader != null) {
                while (true) {
                    // read counts characters, not bytes. It returns -1 at the end of the stream.
                    totalBytes = reader.read(cBuffer);
                    if (totalBytes <= -1) {
                        break;
                    }

                    buffer.append(cBuffer, 0, totalBytes);
                }
            }

            responseBody = buffer.toString();
            // The response object defaults to the raw body text. Callers can replace it with
            // setResponseObject.
            responseObject = responseBody;

        } catch (IOException e) {
            setException(e);
        } finally {
            TextViewUtils.closeQuietly(reader);
            TextViewUtils.closeQuietly(bInStream);
            TextViewUtils.closeQuietly(inStream);
        }
    }

    private void readStatus(HttpURLConnection connection) {
        if (connection == null) {
            return;
        }

        try {
            // getResponseCode can throw, for example when the connection fails. The exception is
            // stored and statusCode keeps its previous value.
            statusCode = connection.getResponseCode();
            statusMessage = connection.getResponseMessage();
        } catch (Exception e) {
            setException(e);
        }
    }
    /**
     * @return Whether the call was successful or not.
     */
    public boolean isSuccessful() {
        // Accepts codes from 200 through 300 inclusive. For example, 204 passes and 404 fails, and
        // any code fails while completed is false or an exception is stored.
        return completed && exception == null &&
                (statusCode >= 200 && statusCode <= 300);
    }

    /**
     * @return Whether or not an exception was thrown.
     */
    public boolean hasException() {
        return exception != null;
    }

    /**
     * See if an exception was thrown, and if so check whether the exception was a
     * security exception.
     *
     * @return Whether or not the exception was a security exception.
     */
    public boolean isSecurityError() {
        return isSecurityException(exception);
    }

    /**
     * Walks the cause chain recursively. For example, an IOException whose cause is an
     * SSLHandshakeException returns true, because that class extends SSLException.
     */
    private boolean isSecurityException(Throwable e) {
        if (e == null) {
            return false;
        }
        else if (e instanceof GeneralSecurityException || e instanceof SSLException) {
            return true;
        }
        else {
            return isSecurityException(e.getCause());
        }
    }

    /**
     * @return The exception, if one was thrown.
     */
    public Throwable getException() {
        return exception;
    }

    /**
     * Set the exception
     *
     * @param exception The exception to set.
     */
    public void setException(Throwable exception) {
        this.exception = exception;
    }

    /**
     * @return The method called to get this result.
     */
    public String getMethod() {
        return method;
    }

    /**
     * Set the method called to get this result.
     *
     * @param method The method called to get this result.
     */
    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * @return The contents of the request result.
     */
    public String getBody() {
        return responseBody;
    }

    /**
     * @return The error message, if present.
     */
    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * @return The status code.
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * @return The URL for this request.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Set the url for this request.
     *
     * @param url The url for this request.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return The response object for this request.
     */
    public Object getResponseObject() {
        return responseObject;
    }

    /**
     * Sets the response object
     *
     * @param responseObject The response object for this request.
     */
    public void setResponseObject(Object responseObject) {
        this.responseObject = responseObject;
    }

    /**
     * Sets whether or not this server response was cached locally.
     *
     * @param cached True if cached, else false.
     */
    public void setCached(boolean cached) {
        this.cached = cached;
    }

    /**
     * @return True if this request was cached locally, else false.
     */
    public boolean isCached() {
        return cached;
    }

    public void captureConnectionState(Activity activity) {
        // When no active network info is found, the previously captured values stay.
        NetworkInfo info = NetworkUtils.getActiveNetworkInfo(activity);

        if (info != null) {
            connectionState = info.getDetailedState().name();
            connectionType = info.getTypeName();
        }
    }

    public String getCommunityLinkStatus() {
        return communityLinkStatus;
    }

    public boolean hasDxrLink() {
        return hasDxrLink;
    }

    public String buildReport() {

        // A null organization id is replaced below by the "***PRELOGIN***" marker.
        String orgid = PatientContext2.getOrganizationId();
        String safeMessage = "";
        String safeContent = "";
        String statCode = Integer.toString(getStatusCode());

        StackTraceElement[] stackTrace = null;

        if (hasException()) {
            Throwable exception = getException();
            stackTrace = exception.getStackTrace();
            safeContent = exception.toString();
            // A blank exception message is passed on as null rather than as an empty string.
            safeMessage = !StringUtils.isNullOrWhiteSpace(exception.getMessage()) ? exception.getMessage() : null;
        }

        try {
            // The elements are written in a fixed order: Report, then OrgID, Method and URL, then
            // ExceptionInfo with ToString, Message and StackTrace, then the HTTP status, the
            // connection details, the timestamp, the OS version, the device model and the app
            // version.
            XmlRequestBuilder xml = new XmlRequestBuilder(ServiceRequest.ServiceVersion.MyChart_2010_Service);
            xml.startDocument();

            xml.startElement("Report");

            String preOrgId = "***PRELOGIN***";

            xml.writeElement("OrgID", (orgid == null ? preOrgId : orgid));
            xml.writeElement("Method", getMethod());
            xml.writeElement("URL", getUrl());


            xml.startElement("ExceptionInfo");
            xml.writeElement("ToString", safeContent);
            xml.writeElement("Message", safeMessage);

            xml.startElement("StackTrace");
            if (stackTrace != null) {
                for (StackTraceElement element : stackTrace) {
                    xml.writeElement("StackTraceElement", element.toString());
                }
            }
            xml.endElement("StackTrace");
            xml.endElement("ExceptionInfo");

            xml.writeElement("HttpStatusCode", statCode);
            xml.writeElement("HttpStatus", getStatusMessage());
            xml.writeElement("ConnectionStatus", (connectionState == null ? "NULL" : connectionState));
            xml.writeElement("ConnectionType", (connectionType == null ? "NULL" : connectionType));
            xml.writeElement("TimeStamp", DateFormatUtils.formatDate(null, new Date(), DateFormatUtils.DateStyle.SERVER));
            xml.writeElement("OSVersion", Build.VERSION.RELEASE);
            xml.writeElement("DeviceModel", Build.MODEL);
            xml.writeElement("AppVersion", AppConstants.getVersion());
            xml.endElement("Report");
            xml.endDocument();

            // The report replaces the server's body, so getBody returns the report from then on.
            responseBody = xml.toString();

        } catch (IOException e) {
            // ignored; the current body is returned
        }

        return responseBody;
    }
}
