/*
 * Keeps one shared instance holding the refresh state. updateState is the feature being refreshed,
 * scheduledDelay switches status polling on or off, and checkingFeature is the feature whose
 * screen waits. requestRefresh records the feature and posts a refresh request.
 * launchLoadingStatusRequest turns polling on and calls requestUpdate, which posts a status
 * request for currentFeature() and broadcasts the parsed reply. These fields are read and written
 * only through synchronized methods, while loadOrganizations works on its own and passes a paged
 * organization list to its callback.
 */
package epic.mychart.android.library.community;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.PagedResult;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CommunityUtils;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceRequest;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlRequestBuilder;
import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.List;

/**
 * Loads the data of the organizations linked to the user's account (community data): asks the
 * server to refresh it, polls the refresh status (the answer is broadcast with
 * {@link CommunityUtils#broadcastCommunityDataUpdating}, and MyChartManager polls again every 5 s
 * while an organization is still loading), and lists the organizations of a feature.
 */
public final class CommunityDataManager {

    /**
     * Receives the organizations of a feature.
     */
    public interface OrganizationsCallback {
        void onSuccess(List<OrganizationInfo> organizations);

        void onError();
    }

    /** The update state while no status polling is scheduled. */
    private static final String STATE_IDLE = "-1";

    /**
     * Created lazily by getInstance and then reused by every static method.
     */
    private static CommunityDataManager sInstance;

    /**
     * Starts idle. While it stays "-1", currentFeature falls back to checkingFeature.
     */
    private String updateState = STATE_IDLE;
    /**
     * A negative value means polling is off; isPolling needs a value of 0 or more.
     */
    private int scheduledDelay = -1;
    private String checkingFeature = "";

    private CommunityDataManager() {
    }

    @NonNull
    public static synchronized CommunityDataManager getInstance() {
        if (sInstance == null) {
            sInstance = new CommunityDataManager();
        }
        return sInstance;
    }

    /**
     * Schedules the next status poll, or with -1 ends the polling.
     * @param delay The delay of the next poll in seconds; -1 for none.
     */
    public synchronized void scheduleUpdate(Context context, int delay) {
        // Only the delay is stored. A value of 0 or more lets requestUpdate send, and -1 stops it.
        scheduledDelay = delay;
    }

    /**
     * Records the state of the refresh: the feature whose data is loading, or "-1" when none is.
     */
    public synchronized void setUpdateState(String state) {
        // A null state is stored as idle, so this field never holds null.
        updateState = state == null ? STATE_IDLE : state;
    }

    /**
     * Records the feature whose screen waits for the community data.
     */
    public synchronized void setFeatureIsCurrentlyCheckingStatus(String featureName) {
        // A null name becomes an empty string, which featureRequest sends as an empty FeatureID.
        checkingFeature = featureName == null ? "" : featureName;
    }

    /**
     * @return The feature the refresh is for: the one refreshed last, else the one whose screen
     * waits for the data.
     */
    private synchronized String currentFeature() {
        // For example, after requestRefresh("70") this returns "70". After an error resets the
        // state to "-1", it returns the feature set through setFeatureIsCurrentlyCheckingStatus.
        return STATE_IDLE.equals(updateState) ? checkingFeature : updateState;
    }

    private synchronized boolean isPolling() {
        return scheduledDelay >= 0;
    }

    /**
     * Asks the server to refresh the linked organizations' data for a feature and starts polling
     * the refresh status.
     * @param featureId The feature's id (for example "70" for past appointments).
     */
    public void requestRefresh(final String featureId) {
        // Set before the request is sent, so a status poll made meanwhile already asks about this
        // feature.
        setUpdateState(featureId);
        ServiceRequest<String> request = new ServiceRequest<>(new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                // The refresh status is polled by launchLoadingStatusRequest.
            }

            @Override
            public void onError(ServiceResponse response) {
                // A failed refresh returns the state to idle, so later polls fall back to the
                // waiting feature.
                setUpdateState(STATE_IDLE);
            }
        });
        try {
            request.setServiceVersion(ServiceRequest.ServiceVersion.MyChart_2019_Service);
            request.executePost("Community/RequestRefresh", featureRequest("RequestCommunityRefreshRequest", featureId));
        } catch (IOException e) {
            // If the body cannot be built, nothing is sent and the state is reset the same way.
            setUpdateState(STATE_IDLE);
        }
    }

    /**
     * Builds the XML body shared by the refresh and status requests: a root element holding one
     * FeatureID, which is empty when the id is null.
     */
    private static String featureRequest(String root, String featureId) throws IOException {
        XmlRequestBuilder builder = new XmlRequestBuilder(ServiceRequest.ServiceVersion.MyChart_2019_Service);
        builder.startDocument();
        builder.startElement(root);
        builder.addElement("FeatureID", TextUtil.nullToEmpty(featureId));
        builder.endElement(root);
        builder.endDocument();
        return builder.toString();
    }

    /**
     * Starts polling the refresh status of the community data.
     */
    public static void launchLoadingStatusRequest(Context context) {
        // Polling must be switched on first, because requestUpdate returns at once while the delay
        // is negative.
        getInstance().scheduleUpdate(context, 0);
        requestUpdate(context);
    }

    /**
     * Loads the refresh status once and broadcasts it; while an organization is still loading the
     * broadcast says so and the receiver polls again. Nothing is sent while polling is off.
     */
    public static void requestUpdate(final Context context) {
        final CommunityDataManager manager = getInstance();
        // After scheduleUpdate with -1, every later call stops here, which ends the polling loop.
        if (!manager.isPolling()) {
            return;
        }
        ServiceRequest<String> request = new ServiceRequest<>(new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                CommunityUpdateResponse status = parseUpdateResponse(response);
                // The last argument tells the receiver whether a status was parsed. Errors
                // broadcast null with false.
                CommunityUtils.broadcastCommunityDataUpdating(context, status, status != null);
            }

            @Override
            public void onError(ServiceResponse response) {
                CommunityUtils.broadcastCommunityDataUpdating(context, null, false);
            }
        });
        try {
            request.setServiceVersion(ServiceRequest.ServiceVersion.MyChart_2019_Service);
            request.executePost("Community/GetRefreshStatus", featureRequest("GetCommunityRefreshStatusRequest", manager.currentFeature()));
        } catch (IOException e) {
            CommunityUtils.broadcastCommunityDataUpdating(context, null, false);
        }
    }

    /**
     * @return The status in the reply, or null if it has none.
     */
    static CommunityUpdateResponse parseUpdateResponse(String xml) {
        // An empty reply gives null, and so does any parse failure.
        if (TextUtil.isEmpty(xml)) {
            return null;
        }
        try {
            XmlPullParser xpp = XmlUtils.createParser(xml);
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Only the first start tag, the reply's root, is read. Its name becomes the end
                // tag for readFromXml, and the rest of the document is not scanned.
                if (eventType == XmlPullParser.START_TAG) {
                    CommunityUpdateResponse response = new CommunityUpdateResponse();
                    response.readFromXml(xpp, XmlUtils.getTagName(xpp));
                    return response;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            return null;
        }
        return null;
    }

    /**
     * Tells the user that data from their linked organizations is still loading, and offers the
     * screen that manages the linked accounts.
     */
    public static void launchConnectionPrompt(final Context context) {
        if (context == null) {
            return;
        }
        // The manage button is added only when an intent is available; the close button just
        // dismisses the dialog.
        final Intent manageIntent = CommunityUtils.getManageAccountsIntent(context,
                IH2GManageMyAccountComponentAPI.CommunityUpdateContext.APPOINTMENTS);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.wp_community_loading_title)
                .setMessage(R.string.wp_community_loading_message)
                .setNegativeButton(R.string.wp_community_loading_close, null);
        if (manageIntent != null) {
            builder.setPositiveButton(R.string.wp_community_loading_manage, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    context.startActivity(manageIntent);
                }
            });
        }
        builder.show();
        // Status polling starts as soon as the dialog is shown.
        launchLoadingStatusRequest(context);
    }

    /**
     * Loads the organizations (own and linked) that a feature can be used with.
     * @param featureId The feature's id (for example "51" for medical advice messages).
     */
    public static void loadOrganizations(@NonNull final OrganizationsCallback callback, String featureId) {
        ServiceRequest<PagedResult<OrganizationInfo>> request = new ServiceRequest<>(new ResponseCallback<PagedResult<OrganizationInfo>>() {
            @Override
            public void onResponse(PagedResult<OrganizationInfo> result) {
                // The callback gets the items of the result page.
                callback.onSuccess(result.getItems());
            }

            @Override
            public void onError(ServiceResponse response) {
                callback.onError();
            }
        });
        request.setServiceVersion(ServiceRequest.ServiceVersion.MyChart_2019_Service);
        // The feature id is the only argument, and a null id is sent as empty.
        request.fetchRecordsPaged("Community/GetOrganizations", new String[]{TextUtil.nullToEmpty(featureId)},
                OrganizationInfo.class, "OrganizationInfo");
    }
}
