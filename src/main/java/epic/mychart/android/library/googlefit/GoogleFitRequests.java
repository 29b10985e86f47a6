/*
 * Wraps the Google Fit server calls. Feature checks read session flags, client credentials come
 * from string resources, and tokens are exchanged on a background task and stored with an expiry.
 * The link, unlink and account-info requests each build an XML body with a private builder, send
 * it through a ServiceRequest for the 2017 service, and turn the reply's Status element into calls
 * on a caller-supplied callback interface. syncReadings posts flowsheet readings to the 2014
 * service, either as one request or as one request per row id, and folds the outcomes into a
 * single SyncResult. When a request body cannot be built, those three methods report an error to a
 * non-null callback right away and return null instead of a request.
 */
package epic.mychart.android.library.googlefit;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.trackmyhealth.FlowsheetReading;
import epic.mychart.android.library.trackmyhealth.FlowsheetRowType;
import epic.mychart.android.library.utilities.CipherUtil;
import epic.mychart.android.library.utilities.DateFormatUtils;
import epic.mychart.android.library.utilities.DeviceCredentialStore;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceRequest;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlRequestBuilder;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class for making web requests for Google Fit features
 */
public final class GoogleFitRequests {

    /**
     * When the user has multi row enabled, all flowsheet readings can be sent to the server at once
     * otherwise, they must be separated by row type to send to the server.
     */
    static boolean isMultiRowEnabled() {
        // Reads the 2014 feature flag from the session. syncReadings does not call this itself; it
        // receives the answer through its multiRow argument.
        return SessionStore.hasFeatures2014(AuthenticateResponse.AccessFeature.GoogleFitMultiRow);
    }

    /**
     * Indicates that the feature is enabled for the current user account.
     */
    public static boolean isFitEnabled() {
        // All three must hold: the PEFEXTACCTS feature string, the 2014 patient-entered flowsheets
        // flag and the 2017 Google Fit flag. If any one is missing, the whole check is false.
        return SessionStore.hasFeature("PEFEXTACCTS") &&
                SessionStore.hasFeatures2014(AuthenticateResponse.AccessFeature.PatientEnteredFlowsheets) &&
                SessionStore.hasFeatures2017(AuthenticateResponse.MyChartFeature.GOOGLE_FIT);
    }

    /**
     * Gets the google fit clientId from the Strings resources.
     */
    public static String getClientId(@NonNull Context context) {
        String clientId = context.getString(R.string.Branding_Google_Client_ID);
        // An empty branded resource is replaced by the fixed literal below, so the method does not
        // return an empty string.
        if (TextUtil.isEmpty((CharSequence) clientId)) {
            clientId = "YOUR_GOOGLE_CLIENT_ID";
        }

        return clientId;
    }

    /**
     * Gets the google fit client secret from the Strings resources.
     */
    public static String getClientSecret(@NonNull Context context) {
        String clientSecret = context.getString(R.string.Branding_Google_Client_Secret);
        // Same fallback rule as getClientId, applied to the secret resource.
        if (TextUtil.isEmpty((CharSequence) clientSecret)) {
            clientSecret = "YOUR_GOOGLE_CLIENT_SECRET";
        }
        return clientSecret;
    }

    /**
     * Stores the given Google Fit refresh token.
     */
    public static void storeToken(@NonNull Context context,
                                  @NonNull String linkId,
                                  @NonNull String refreshToken,
                                  long accessTokenExpiresInSeconds) {
        // A null or whitespace-only refresh token makes the method return without writing anything
        // for linkId.
        if (!StringUtils.isNullOrWhiteSpace(refreshToken)) {
            long nowInMilliseconds = Calendar.getInstance().getTimeInMillis();

            // The named key is initialized before the credential store call writes the value.
            CipherUtil.initializeKey("MyChart_TokenKey", false, context);
            // The stored value is the token and an expiry in epoch milliseconds, joined by "&&&".
            // Seconds are multiplied by 800 rather than 1000, so the expiry falls at 80% of the
            // reported lifetime. For example, 3600 seconds gives now plus 2,880,000 ms, which is
            // 48 minutes instead of 60.
            String valueToStore = refreshToken + "&&&" +
                    (nowInMilliseconds + (accessTokenExpiresInSeconds * 800));
            DeviceCredentialStore.setAtAndExpire(linkId, valueToStore);
        }
    }

    /**
     * Exchanges the given auth code for a Google Fit token in the background.
     */
    public static AsyncTask exchangeTokenAsync(@NonNull String authCode,
                                               @NonNull String clientId,
                                               @NonNull String clientSecret,
                                               @NonNull final TaskCallback callback)
    {
        // The task takes its three strings as varargs and yields the token pair, or null when the
        // exchange fails.
        AsyncTask<String, Void, GoogleFitTokens> task =
                new AsyncTask<String, Void, GoogleFitTokens>() {
                    @Override
                    protected GoogleFitTokens doInBackground(String[] params)
                    {
                        // The token starts as null so that any exception leaves it null, and
                        // onPostExecute then turns that into onFailure.
                        GoogleFitTokens token = null;
                        try
                        {
                            // The parameter order is fixed by the execute call below: auth code,
                            // client id, client secret; the exchange takes client id, client
                            // secret, auth code.
                            token = GoogleFitRestClient.exchangeAuthCode(params[1], params[2], params[0]);
                        }
                        catch (Exception e)
                        {
                            // if we fail for any reason, we should inform the caller that the request failed
                        }

                        return token;
                    }

                    @Override
                    protected void onPostExecute(GoogleFitTokens token)
                    {
                        // onPostExecute runs on the main thread, so onSuccess and onFailure are
                        // both delivered there.
                        if (token == null)
                        {
                            callback.onFailure();
                        }
                        else
                        {
                            callback.onSuccess(token);
                        }
                    }
                };

        task.execute(authCode, clientId, clientSecret);

        // The task is returned so the caller can hold or cancel it. A cancelled AsyncTask runs
        // onCancelled instead of onPostExecute, so neither callback method would then be called.
        return task;
    }

    /**
     * Fetches the Google Fit account info for the given link Id
     */
    public static AsyncTask fetchAccountInfo(String googleAccountId,
                                             @NonNull final InfoCallback callback)
    {
        final ServiceRequest<String> request = new ServiceRequest<String>(new ResponseCallback<String>() {
            @Override
            public void onResponse(String s) {
                // Status is compared with SUCCESS ignoring case, and ExternalInfo is parsed only
                // in that case.
                String status = XmlUtils.getElementValue(s, "Status");

                if ("SUCCESS".equalsIgnoreCase(status)) {
                    GoogleFitInfo info = XmlUtils.parseElement(s, "ExternalInfo", GoogleFitInfo.class);
                    callback.onInfo(info);
                } else {
                    // Any other status, including a missing one, calls onError with a null
                    // ServiceResponse, so InfoCallback implementations must accept null.
                    callback.onError(null);
                }
            }

            @Override
            public void onError(ServiceResponse e) {
                callback.onError(e);
            }
        });

        // Marks the request for the 2017 service, the same version the body builder below is
        // created with.
        request.setServiceVersion(ServiceRequest.ServiceVersion.MyChart_2017_Service);

        String request_xml;
        try {
            request_xml = buildLoadInfoRequest(googleAccountId);
        } catch (IOException e) {
            // When the body cannot be built, the error reaches the callback synchronously, before
            // this method returns. No request is sent, and the caller gets null instead of a task.
            callback.onError(new ServiceResponse(e));
            return null;
        }

        // Sends the body for the current local user index. The reply arrives later in the
        // callbacks above.
        request.sendUserRequest("Flowsheets/ExternalAccount/Info", request_xml, SessionStore.getLocalUserIndex());
        return request;
    }

    /**
     * Fetches the Google Fit Link Id for the currently signed in user
     */
    static AsyncTask fetchLinkId(final LinkCallback linkCallback)
    {
        final ServiceRequest<String> request = new ServiceRequest<String>(new ResponseCallback<String>() {
            @Override
            public void onResponse(String s) {
                // A null callback is allowed: the request is still sent, but its outcome is
                // dropped.
                if(linkCallback == null)
                {
                    return;
                }

                // LinkID is read before the status check, but it is passed on only when the status
                // is SUCCESS.
                String linkId = XmlUtils.getElementValue(s, "LinkID");
                String status = XmlUtils.getElementValue(s, "Status");

                if ("SUCCESS".equalsIgnoreCase(status)) {
                    linkCallback.onLinkId(linkId);
                } else {
                    linkCallback.onError(null);
                }
            }

            @Override
            public void onError(ServiceResponse e) {
                if(linkCallback != null) {
                    linkCallback.onError(e);
                }
            }
        });

        request.setServiceVersion(ServiceRequest.ServiceVersion.MyChart_2017_Service);

        String request_xml;
        try {
            request_xml = buildLinkRequest();
        }
        catch (IOException exception)
        {
            // As in fetchAccountInfo, a body that cannot be built is reported at once, here only
            // when a callback was given, and null is returned.
            if(linkCallback != null) {
                linkCallback.onError(new ServiceResponse(exception));
            }

            return null;
        }

        request.sendUserRequest("Flowsheets/ExternalAccount/Link", request_xml, SessionStore.getLocalUserIndex());
        return request;
    }

    /**
     * Unlinks the Google Fit account for the given id
     */
    public static AsyncTask unlinkAccount(@NonNull String linkId,
                                          final LinkCallback linkCallback)
    {
        final ServiceRequest<String> request = new ServiceRequest<String>(new ResponseCallback<String>() {
            @Override
            public void onResponse(String s) {
                if(linkCallback == null)
                {
                    return;
                }

                String status = XmlUtils.getElementValue(s, "Status");
                if ("SUCCESS".equalsIgnoreCase(status)) {
                    // A successful unlink is reported through onLinkId with null. A shared
                    // LinkCallback can therefore tell an unlink result from a link result by that
                    // null.
                    linkCallback.onLinkId(null);
                } else {
                    linkCallback.onError(null);
                }
            }

            @Override
            public void onError(ServiceResponse e) {
                if(linkCallback != null) {
                    linkCallback.onError(e);
                }
            }
        });

        request.setServiceVersion(ServiceRequest.ServiceVersion.MyChart_2017_Service);

        String request_xml;
        try {
            // buildUnlinkRequest writes linkId into the DeviceID element.
            request_xml = buildUnlinkRequest(linkId);
        }
        catch (IOException exception)
        {
            if(linkCallback != null) {
                linkCallback.onError(new ServiceResponse(exception));
            }

            return null;
        }

        request.sendUserRequest("Flowsheets/ExternalAccount/Unlink", request_xml, SessionStore.getLocalUserIndex());
        return request;
    }

    /**
     * Receives the result of exchangeTokenAsync. Each task that reaches onPostExecute calls
     * exactly one of these two methods.
     */
    interface TaskCallback {
        void onSuccess(GoogleFitTokens token);
        void onFailure();
    }

    /**
     * Shared by fetchLinkId and unlinkAccount. onError may receive null when the server answers
     * with a status other than SUCCESS.
     */
    public interface LinkCallback {
        void onLinkId(String linkId);
        void onError(ServiceResponse e);
    }

    public interface InfoCallback {
        void onInfo(GoogleFitInfo info);
        void onError(ServiceResponse e);
    }

    /**
     * Receives the single combined outcome of a syncReadings call.
     */
    interface SyncResultCallback {
        void onResult(SyncResult result);
    }

    /**
     * Sends the given readings to the server.
     *
     * When the multi row feature is enabled then all readings are sent in a single request.
     * Otherwise, the readings are grouped by row type (row id) and sent separately.
     *
     * @param ticket The access token
     * @param loginId The session id for the current user
     * @param orgId The org id linked to Google Fit
     * @param multiRow Is multi row enabled for the current user
     * @param readings The readings to send to the server
     */
    static void syncReadings(@NonNull String ticket,
                             @NonNull String loginId,
                             @NonNull String orgId,
                             boolean multiRow,
                             @NonNull Map<Integer, Integer> unitMap,
                             @NonNull List<FlowsheetReading> readings,
                             boolean isWifiOnly,
                             String googleFitUserId,
                             boolean isManualSync,
                             @NonNull final SyncResultCallback callback)
    {
        // Multi-row path: one request carries every reading, and the status in that one reply
        // decides the result.
        if(multiRow)
        {
            ExternalReadingsRequestBuilder requestBuilder = new ExternalReadingsRequestBuilder(
                    loginId, orgId, readings, unitMap, isWifiOnly, googleFitUserId, isManualSync);

            String requestBody = "";
            // An IOException leaves the body empty, and the blank check below then skips sending
            // the request.
            try { requestBody = requestBuilder.toXml(); } catch (IOException e) { /* Use empty */ }
            if(!StringUtils.isNullOrWhiteSpace(requestBody))
            {
                ServiceRequest<String> serviceRequest = new ServiceRequest<String>(new ResponseCallback<String>() {
                    @Override
                    public void onResponse(String response) throws Throwable {
                        SyncResult syncResult = SyncResult.SUCCESS;
                        // A blank reply counts as SUCCESS. Only the DISCONNECTED and BADVERSION
                        // statuses turn the result into DISCONNECTED; any other status text stays
                        // SUCCESS.
                        if(!StringUtils.isNullOrWhiteSpace(response))
                        {
                            String statusString = TextUtil.nullToEmpty(XmlUtils.getElementValue(response, "Status"));
                            if(statusString.equals("DISCONNECTED") || statusString.equals("BADVERSION"))
                            {
                                syncResult = SyncResult.DISCONNECTED;
                            }
                        }

                        callback.onResult(syncResult);
                    }

                    @Override
                    public void onError(ServiceResponse serviceResponse) throws Throwable {
                        SyncResult syncResult = SyncResult.FAILURE;
                        // Only a SocketTimeoutException carried in the error response becomes
                        // TIMEOUT. A null response or any other cause is reported as FAILURE.
                        if(serviceResponse != null && serviceResponse.getException() instanceof SocketTimeoutException)
                        {
                            syncResult = SyncResult.TIMEOUT;
                        }

                        callback.onResult(syncResult);
                    }
                });

                serviceRequest.setServiceVersion(ServiceRequest.ServiceVersion.MyChart_2014_Service);
                serviceRequest.sendTicketRequest(ticket, loginId, "Flowsheets/AddExternalReadings", requestBody);
            }
        }
        else
        {
            // Otherwise the readings are grouped into one list per flowsheet row id. A reading
            // whose row id has already been seen is appended to that list, so input order is kept
            // within each group.
            Map<Integer, List<FlowsheetReading>> groupedReadings = new HashMap<Integer, List<FlowsheetReading>>();
            for (FlowsheetReading reading : readings) {
                if (groupedReadings.containsKey(reading.getFlowsheetRowId())) {
                    groupedReadings.get(reading.getFlowsheetRowId()).add(reading);
                } else {
                    List<FlowsheetReading> newReadings = new ArrayList<FlowsheetReading>();
                    newReadings.add(reading);
                    groupedReadings.put(reading.getFlowsheetRowId(), newReadings);
                }
            }

            // Determine the final result for each request
            final AtomicInteger syncResult = new AtomicInteger(SyncResult.SUCCESS.getValue());
            // Counts the outstanding requests. Each handler decrements it, and the handler that
            // reaches zero reports the combined result. For example, readings for three row ids
            // start the count at 3, and when all three bodies build, the third reply to arrive, in
            // any order, calls onResult.
            final AtomicInteger operationsRemaining = new AtomicInteger(groupedReadings.size());

            // Process each row type and make requests
            for(Integer rowId : groupedReadings.keySet())
            {
                // HashMap iteration order is unspecified, so the per-row requests go out in no
                // fixed order. Each row id is mapped to a FlowsheetRowType for the builder.
                FlowsheetRowType rowType = FlowsheetRowType.toDataType(rowId);
                List<FlowsheetReading> sublist = groupedReadings.get(rowId);
                ExternalReadingsRequestBuilder requestBuilder = new ExternalReadingsRequestBuilder(
                        loginId, orgId, rowType, sublist, unitMap, isWifiOnly, googleFitUserId, isManualSync);

                String requestBody = "";
                try { requestBody = requestBuilder.toXml(); } catch (IOException e) { /* Use empty */ }
                if(!StringUtils.isNullOrWhiteSpace(requestBody))
                {
                    ServiceRequest<String> serviceRequest = new ServiceRequest<String>(new ResponseCallback<String>() {
                        @Override
                        public void onResponse(String response) throws Throwable {
                            // The shared result is overwritten, never merged. A DISCONNECTED reply
                            // replaces whatever an earlier reply set, while a reply with any other
                            // status leaves the value unchanged.
                            String statusString = TextUtil.nullToEmpty(XmlUtils.getElementValue(response, "Status"));
                            if(statusString.equals("DISCONNECTED") || statusString.equals("BADVERSION"))
                            {
                                syncResult.set(SyncResult.DISCONNECTED.getValue());
                            }

                            if(operationsRemaining.decrementAndGet() == 0)
                            {
                                // The stored int is converted back to a SyncResult, because the
                                // AtomicInteger holds only the numeric value from getValue.
                                callback.onResult(SyncResult.toSyncResult(syncResult.intValue()));
                            }
                        }

                        @Override
                        public void onError(ServiceResponse serviceResponse) throws Throwable {
                            // Errors also overwrite the shared value, so the last failing reply
                            // decides the result. For example, a TIMEOUT on one row followed by a
                            // FAILURE on another ends as FAILURE; in the reverse order it ends as
                            // TIMEOUT.
                            if(serviceResponse != null && serviceResponse.getException() instanceof SocketTimeoutException)
                            {
                                syncResult.set(SyncResult.TIMEOUT.getValue());
                            }
                            else
                            {
                                syncResult.set(SyncResult.FAILURE.getValue());
                            }

                            if(operationsRemaining.decrementAndGet() == 0)
                            {
                                callback.onResult(SyncResult.toSyncResult(syncResult.intValue()));
                            }
                        }
                    });

                    serviceRequest.setServiceVersion(ServiceRequest.ServiceVersion.MyChart_2014_Service);
                    serviceRequest.sendTicketRequest(ticket, loginId, "Flowsheets/AddExternalReadings", requestBody);
                }
            }
        }
    }

    /**
     * Builds the xml request body for <code>Flowsheets/ExternalAccount/Info</code>,
     * returning the request as a string.
     * @return The xml request body.
     */
    private static String buildLoadInfoRequest(String linkId) throws IOException
    {
        XmlRequestBuilder builder = new XmlRequestBuilder(ServiceRequest.ServiceVersion.MyChart_2017_Service);
        builder.startDocument();
        builder.startTag("LoadExternalAccountInfoRequest");
        // The device id comes from the credential store, which creates one if none exists yet, so
        // the element is always filled.
        builder.writeElement("DeviceID", DeviceCredentialStore.getOrCreateDeviceId());
        // A null or whitespace link id is written as an empty LinkID element rather than left out.
        builder.writeElement("LinkID", StringUtils.isNullOrWhiteSpace(linkId) ? "" : linkId);
        builder.writeElement("DevicePlatform", "4");
        builder.endTag("LoadExternalAccountInfoRequest");
        builder.endDocument();

        return builder.toString();
    }

    /**
     * Builds the xml request body for <code>Flowsheets/ExternalAccount/Link</code>,
     * returning the request as a string.
     * The server responds with the Google Fit link Id.
     * @return The xml request body.
     */
    private static String buildLinkRequest() throws IOException
    {
        XmlRequestBuilder builder = new XmlRequestBuilder(ServiceRequest.ServiceVersion.MyChart_2017_Service);
        builder.startDocument();
        builder.startTag("LinkExternalAccountRequest");
        builder.startTag("Device");
        // Each Device child is written with the 2014 service version passed to
        // writeVersionedElement, even though the builder itself is created for 2017.
        builder.writeVersionedElement("ID", DeviceCredentialStore.getOrCreateDeviceId(), ServiceRequest.ServiceVersion.MyChart_2014_Service);
        builder.writeVersionedElement("Name", DeviceCredentialStore.getDeviceName(), ServiceRequest.ServiceVersion.MyChart_2014_Service);
        // Name and Info both carry the same device name.
        builder.writeVersionedElement("Info", DeviceCredentialStore.getDeviceName(), ServiceRequest.ServiceVersion.MyChart_2014_Service);
        // The link time is the current moment, formatted in ISO 8601 style with a null first
        // argument to the formatter.
        builder.writeVersionedElement("LinkedInstantUTC", DateFormatUtils.format(null, new Date(), DateFormatUtils.DateStyle.ISO_8601), ServiceRequest.ServiceVersion.MyChart_2014_Service);
        builder.writeVersionedElement("Platform", "4", ServiceRequest.ServiceVersion.MyChart_2014_Service);
        builder.endTag("Device");
        builder.endTag("LinkExternalAccountRequest");
        builder.endDocument();
        return builder.toString();
    }

    /**
     * Builds the xml request body for <code>Flowsheets/ExternalAccount/Unlink</code>,
     * returning the request as a string.
     * @param linkId  The id sent as the device id.
     * @return The xml request body.
     */
    private static String buildUnlinkRequest(@NonNull String linkId) throws IOException
    {
        XmlRequestBuilder builder = new XmlRequestBuilder(ServiceRequest.ServiceVersion.MyChart_2017_Service);
        builder.startDocument();
        builder.startTag("UnlinkExternalAccountRequest");
        builder.writeElement("DeviceID", linkId);
        builder.writeElement("DevicePlatform", "4");
        builder.endTag("UnlinkExternalAccountRequest");
        builder.endDocument();

        return builder.toString();
    }
}
