package epic.mychart.android.library.telemedicine;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.ContextItem;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceRequest;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.XmlRequestBuilder;
import epic.mychart.android.library.utilities.XmlUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that build XML requests for the telemedicine services and pass each result to a
 * caller-supplied callback or listener.
 */
public final class TelemedicineHelper {

    /**
     * Initialize video using the given appointment.
     *
     * @param appt The appointment that requesting video visit on
     * @param callback Called with the response from the server.
     * @return The started request, or null if it could not be built.
     */
    @Nullable
    public static ServiceRequest<String> initVideoVisit(@NonNull final Appointment appt, @NonNull final VideoInitCallback callback) {
        // organizationId stays null when the appointment has no primary organization, and a null
        // id leaves out the external-organization elements below.
        String organizationId = null;
        OrganizationInfo organizationInfo = appt.getPrimaryOrganizationInfo();
        if(organizationInfo != null) {
            organizationId = organizationInfo.getId();
        }
        // The external-organization elements are added only when this flag is true and an
        // organization id is present. Both conditions must hold.
        boolean isGuarantor = appt.isOrganizationActive();
        // Create a ServiceRequest for executing the service call.

        ServiceRequest<String> serviceRequest = new ServiceRequest<>(new ResponseCallback<String>(){

            @Override
            public void onResponse(String result) {
                // Interpret the response by creating an InitVideoResponse.
                InitVideoResponse response = XmlUtils.parseObject(result, "InitializeResponse", InitVideoResponse.class);

                // A body that cannot be parsed as an InitializeResponse goes to onError with a
                // null error, so callers must accept a null error there.
                if (response == null) {
                    callback.onError(null);
                } else {
                    callback.onResponse(response);
                }
            }

            @Override
            public void onError(ServiceResponse error) {
                callback.onError(error);
            }
        });

        // Mark the ServiceRequest as non-cancelable and add the correct service prefix.
        serviceRequest.setCancelable(false);
        // This version must match the one given to the XmlRequestBuilder below, because both
        // describe the same 2013 service.
        serviceRequest.setServiceVersion(ServiceRequest.ServiceVersion.MyChart_2013_Service);
        try {
            // Construct the XMLRequestBuilder.
            XmlRequestBuilder request = new XmlRequestBuilder(ServiceRequest.ServiceVersion.MyChart_2013_Service);

            // Add the necessary header and begin the request.
            request.addHeader();
            // The name given to beginRequest must equal the one given to endRequest so that the
            // request element is closed.
            request.beginRequest("TelemedicineInitialize");

            // Set the needed attributes.
            request.addElement("Dat", appt.getDateText());
            // Without an active organization and an id, the body leaves out both IsExternal and
            // OrgID rather than sending empty values.
            if (isGuarantor && organizationId != null) {
                request.addElement("IsExternal", Boolean.toString(true));
                request.addElement("OrgID", organizationId);
            }

            // End the request by adding the correct footer.
            request.endRequest("TelemedicineInitialize");
            request.addFooter();

            // Execute the request with the given path and request body.
            serviceRequest.execute("Telemedicine/Initialize", request.toString(), SessionStore.getCurrentSession());
            // The returned request has already been started and cannot be cancelled.
            return serviceRequest;
        } catch (Exception e) {
            // A failure while building or starting the request is reported through the callback
            // before this method returns null. The callback can therefore run synchronously,
            // before the caller gets a return value.
            callback.onError(new ServiceResponse(e));
            return null;
        }
    }

    /**
     * Listen to receive the video visit initialize response.
     */
    public interface VideoInitCallback {

        void onResponse(@NonNull InitVideoResponse response);

        /**
         * error is null when the server reply could not be parsed as an InitializeResponse.
         */
        void onError(@Nullable ServiceResponse error);
    }

    /**
     * Launches the telemedicine video visit feature.
     *
     * @param appointment The relevant appointment.
     * @param activity The launching activity.
     */
    public static void launchFeature(Appointment appointment, Activity activity) {
        // Create a list of context items for the springboard launch.
        List<ContextItem> contextItems = getSpringboardItems(appointment);

        // Launch the video visit from the springboard with the given context items.
        CustomFeature feature = new CustomFeature();
        // The FDI id is sent as a decimal string, so 42 becomes "42".
        feature.setFdiId(Integer.toString(appointment.getFdiId()));
        feature.setType(CustomFeature.LaunchType.CONTEXTUAL_FDI);
        // The appointment's primary organization goes along with the context items and may be
        // null.
        feature.launch(activity, contextItems, appointment.getPrimaryOrganizationInfo());
    }

    /**
     * Returns a list of springboard context items necessary for launching the telemedicine video
     * visit feature.
     *
     * @param appointment The relevant Appointment.
     * @return A List of ContextItem.
     */
    public static List<ContextItem> getSpringboardItems(Appointment appointment) {
        // The list always holds exactly two items in this order: CSN, then DAT.
        List<ContextItem> contextItems = new ArrayList<>(2);
        // Both items take the same first argument, "1", and differ only in key and value.
        ContextItem idType = new ContextItem("1", "CSN", appointment.getContactSerialNumber());
        ContextItem datItem = new ContextItem("1", "DAT", appointment.getDateText());
        contextItems.add(idType);
        contextItems.add(datItem);
        return contextItems;
    }

    /**
     * Used to report that a user has hung up his/her end of a video visit.
     *
     * @param appt The relevant appointment.
     * @param videoVisitKey A code for the video room.
     * @param listener Listens for the response from SetConnectionStatus.
     */
    public static void reportHangup(@NonNull Appointment appt, @NonNull String videoVisitKey, @Nullable final HangupListener listener) {
        // The listener is optional. The status update is sent either way, and its outcome is
        // dropped when no listener is given.
        setConnectionStatus(appt, videoVisitKey, ConnectionStatus.Hangup, new ConnectionStatusListener() {
            @Override
            public void onResponse(@NonNull String response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(@Nullable ServiceResponse error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    /**
     * Receives the outcome of reportHangup. error may be null when the server returned no body.
     */
    public interface HangupListener {
        void onResponse(@NonNull String response);
        void onError(@Nullable ServiceResponse error);
    }

    /**
     * Tells MyChart that the user has reached the waiting room.
     *
     * @param appt The relevant appointment.
     * @param videoVisitKey A code for the video room.
     * @param listener Listens for the response from SetConnectionStatus.
     */
    public static void reportWaitRoom(@NonNull Appointment appt, @NonNull String videoVisitKey, @Nullable final WaitRoomListener listener) {
        // Same as reportHangup, but it sends WaitRoom as the status value.
        setConnectionStatus(appt, videoVisitKey, ConnectionStatus.WaitRoom, new ConnectionStatusListener() {
            @Override
            public void onResponse(@NonNull String response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(@Nullable ServiceResponse error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    /**
     * Receives the outcome of reportWaitRoom. error may be null when the server returned no body.
     */
    public interface WaitRoomListener {
        void onResponse(@NonNull String response);
        void onError(@Nullable ServiceResponse error);
    }


    /**
     * Constant values that control connection status. These join directly to an integer value
     * sent to MyChart in the SetConnectionStatus call.
     */
    public enum ConnectionStatus {
        /**
         * These numbers are the values sent in the ConnectionStatus element, so changing one
         * changes what the server receives.
         */
        Unknown(-1), Joined(1), Hangup(2), WaitRoom(3);

        /**
         * Gets the ConnectionStatus for the int value given.
         * @param value The int value for which to get a status.
         * @return A ConnectionStatus with status determined by the int value given.
         */
        public static ConnectionStatus getEnum(int value) {
            // Any value not listed here, such as 0 or 4, maps to Unknown, the same as -1.
            switch (value) {
                default:
                case -1:
                    return Unknown;
                case 1:
                    return Joined;
                case 2:
                    return Hangup;
                case 3:
                    return WaitRoom;
            }
        }

        /**
         * Gets the ConnectionStatus for the String value given.
         * @param value A String value that can be converted to an int value for which to get a status.
         * @return A ConnectionStatus with status determined by the String value given.
         */
        public static ConnectionStatus getEnum(String value) {
            try {
                // Integer.valueOf throws NumberFormatException for null, empty or non-numeric text
                // such as "abc" or " 2" (with a leading space). All of these map to Unknown.
                return getEnum(Integer.valueOf(value));
            } catch (NumberFormatException e) {
                return Unknown;
            }
        }

        private final int value;

        ConnectionStatus(int value) {
            this.value = value;
        }

        /**
         * Gets the int value associated with this ConnectionStatus object.
         * @return An int that corresponds with this object's real status.
         */
        public int getValue() {
            return value;
        }
    }

    /**
     * Listener interface that should be notified when a SetConnectionStatus service call is complete.
     */
    private interface ConnectionStatusListener {
        void onResponse(@NonNull String response);
        void onError(@Nullable ServiceResponse error);
    }

    /**
     * Generalizable method for assembling and sending SetConnectionStatus service calls.
     *
     * @param appt The relevant appointment.
     * @param videoVisitKey A code for the video room.
     * @param status The ConnectionStatus indicating the current status of the video visit session.
     * @param listener Gets the responses on this service call.
     */
    private static void setConnectionStatus(@NonNull Appointment appt, @NonNull String videoVisitKey, @NonNull ConnectionStatus status, @NonNull final ConnectionStatusListener listener) {
        ServiceRequest<String> request = new ServiceRequest<>(new ResponseCallback<String>() {
            @Override
            public void onResponse(String result) {
                // A null body from a successful call is passed on as an error with a null error
                // object, so the wrapped listener never receives a null response.
                if (result == null) {
                    listener.onError(null);
                } else {
                    listener.onResponse(result);
                }
            }

            @Override
            public void onError(ServiceResponse error) {
                listener.onError(error);
            }
        });

        // Mark the ServiceRequest as non-cancelable and add the correct service prefix.
        request.setCancelable(false);
        request.setServiceVersion(ServiceRequest.ServiceVersion.MyChart_2013_Service);

        try {
            // Construct the XMLRequestBuilder.
            XmlRequestBuilder requestBuilder = new XmlRequestBuilder(ServiceRequest.ServiceVersion.MyChart_2013_Service);

            // Add the necessary header and begin the request.
            requestBuilder.addHeader();
            // Must match the name given to endRequest below.
            requestBuilder.beginRequest("TelemedicineSetConnectionStatus");

            // Set the needed attributes.
            requestBuilder.addElement("Dat", appt.getDateText());
            requestBuilder.addElement("VideoVisitKey", videoVisitKey);
            // Sends the numeric status as text. For example, WaitRoom is sent as "3".
            requestBuilder.addElement("ConnectionStatus", status.getValue() + "");
            // Every status update sends the literal "4" in this element.
            requestBuilder.addElement("OperatingSystem", "4");

            // Same rule as in initVideoVisit: OrgID and IsExternal are sent only for an active
            // organization that has a non-null id.
            String organizationId = null;
            OrganizationInfo organizationInfo = appt.getPrimaryOrganizationInfo();
            if(organizationInfo != null) {
                organizationId = organizationInfo.getId();
            }
            boolean isGuarantor = appt.isOrganizationActive();

            if (isGuarantor && organizationId != null) {
                requestBuilder.addElement("IsExternal", Boolean.toString(true));
                requestBuilder.addElement("OrgID", organizationId);
            }

            // End the request by adding the correct footer.
            requestBuilder.endRequest("TelemedicineSetConnectionStatus");
            requestBuilder.addFooter();

            // Execute the request with the given path and request body.
            request.execute("Telemedicine/SetConnectionStatus", requestBuilder.toString(), SessionStore.getCurrentSession());
        } catch (Exception e) {
            // When building fails, nothing is sent and the listener is told synchronously.
            listener.onError(new ServiceResponse(e));
        }
    }

    /**
     * Overload with no activity. A build failure here produces only the empty-string result, with
     * no error shown.
     */
    public static String setStreamingStatus(String dat,String videoVisitKey, String streamingStatus, boolean isOrganizationActive, String organizationId){
        return setStreamingStatus(dat, videoVisitKey, streamingStatus, null, isOrganizationActive, organizationId);
    }

    /**
     * Builds and returns the XML body only and sends nothing itself. If building fails it returns
     * "", and the activity, when given, is handed the error.
     */
    public static String setStreamingStatus(String dat,String videoVisitKey, String streamingStatus, MyChartActivity activity, boolean isOrganizationActive, String organizationId) {
        try {
            // Construct our POST data string.
            XmlRequestBuilder builder = new XmlRequestBuilder(ServiceRequest.ServiceVersion.MyChart_2013_Service);

            // Add the necessary header and begin the request.
            builder.addHeader();
            builder.beginRequest("SetStreamingStatus");

            // Set the needed attributes.
            builder.addElement("Dat", dat);
            builder.addElement("VideoVisitKey", videoVisitKey);
            builder.addElement("StreamingStatus", streamingStatus);

            boolean isGuarantor = isOrganizationActive;
            if (isGuarantor && organizationId != null) {
                builder.addElement("IsExternal", Boolean.toString(true));
                builder.addElement("OrgID", organizationId);
            }

            // End the request by adding the correct footer.
            builder.endRequest("SetStreamingStatus");
            builder.addFooter();

            return builder.toString();
        } catch (Exception e) {
            if(activity != null) {
                ServiceResponse serviceResponse = new ServiceResponse();
                serviceResponse.setException(e);
                activity.handleError(serviceResponse, false);
            }
        }
        // This line is reached only when building the body threw.
        return "";
    }

    /**
     * Listens for the response of a provider status service call.
     */
    public interface ProviderStatusCallback {
        void onResponse(@NonNull GetProviderStatusResponse response);

        void onError(@NonNull ServiceResponse error);
    }

    /**
     * Gets the status for a provider.
     *
     * @param appt The relevant appointment.
     * @param callback The callback that will be called upon a response.
     * @return The started request, or null if it could not be built.
     */
    @Nullable
    public static ServiceRequest<String> getProviderStatus(@NonNull Appointment appt, @NonNull final ProviderStatusCallback callback) {
        ServiceRequest<String> serviceRequest = new ServiceRequest<>(new ResponseCallback<String>(){

            @Override
            public void onResponse(String result) {
                // Interpret the response by creating a GetProviderStatusResponse.
                GetProviderStatusResponse response = XmlUtils.parseObject(result, "GetProviderStatusResponse", GetProviderStatusResponse.class);

                // A body that cannot be parsed as a GetProviderStatusResponse goes to onError
                // instead of onResponse.
                if (response == null) {
                    callback.onError(new ServiceResponse());
                } else {
                    callback.onResponse(response);
                }
            }

            @Override
            public void onError(ServiceResponse error) {
                callback.onError(error);
            }
        });

        serviceRequest.setCancelable(false);
        // This call uses the 2019 service version, unlike the other calls here. The request and
        // the builder must use the same version.
        serviceRequest.setServiceVersion(ServiceRequest.ServiceVersion.MyChart_2019_Service);

        try {
            XmlRequestBuilder requestBuilder = new XmlRequestBuilder(ServiceRequest.ServiceVersion.MyChart_2019_Service);

            requestBuilder.addHeader();
            requestBuilder.beginRequest("GetProviderStatus");

            // Unlike the other calls, this one identifies the appointment by CSN instead of Dat
            // and sends no organization elements.
            requestBuilder.addElement("CSN", appt.getContactSerialNumber());

            requestBuilder.endRequest("GetProviderStatus");
            requestBuilder.addFooter();

            serviceRequest.execute("Telemedicine/GetProviderStatus", requestBuilder.toString(), SessionStore.getCurrentSession());
            return serviceRequest;
        } catch (Exception e) {
            callback.onError(new ServiceResponse(e));
            return null;
        }
    }

    /**
     * Checks if cross-organization telehealth is enabled for the user.
     * @return true if telemedicine is enabled. false otherwise.
     */
    public static boolean isTelehealthEnabled() {
        // The result follows the features of the current session, so it can change when the
        // session changes.
        return SessionStore.hasFeature(AuthenticateResponse.UserFeature.XORG_TELEHEALTH);
    }
}
