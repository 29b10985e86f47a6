/*
 * Wraps the campaign service calls in static methods. loadCampaigns fetches and parses the card
 * list. auditCampaigns and dismissCampaign both go through sendCampaignIds, which builds an XML
 * list of ids and sends it to an action path. Every request uses the same service version and runs
 * without a progress indicator, and results reach the caller only through the listener or
 * callback.
 */
package epic.mychart.android.library.campaigns;

import androidx.annotation.NonNull;

import epic.mychart.android.library.customobjects.PagedResult;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.Logger;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceRequest;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.XmlRequestBuilder;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the server's campaigns requests: loads a patient's campaign cards, and reports the
 * cards a patient saw or dismissed.
 */
public final class CampaignCardLoader {

    /**
     * Receives the outcome of {@link #loadCampaigns(int, CampaignLoadListener)}.
     */
    public interface CampaignLoadListener {
        void onLoadCampaignsCompleted(List<CampaignCard> campaignCards);

        void onLoadCampaignsFailed();
    }

    /**
     * Only static methods; the class is never instantiated.
     */
    private CampaignCardLoader() {
    }

    /**
     * @return True if the server offers campaigns.
     */
    public static boolean isFeatureAvailable() {
        return SessionStore.hasFeatures2017(AuthenticateResponse.MyChartFeature.CAMPAIGNS);
    }

    /**
     * Loads the campaign cards of the patient at the account index.
     */
    public static void loadCampaigns(int accountIndex, @NonNull final CampaignLoadListener listener) {
        ServiceRequest<String> request = new ServiceRequest<>(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                // Parses the reply's "Campaign" elements into CampaignCard objects. They are
                // copied into a new list, so the listener gets a list separate from the paged
                // result.
                PagedResult<CampaignCard> result = XmlUtils.parsePagedResult(response, "Campaign", CampaignCard.class);
                listener.onLoadCampaignsCompleted(new ArrayList<>(result.getItems()));
            }

            @Override
            public void onError(ServiceResponse response) {
                listener.onLoadCampaignsFailed();
            }
        });
        request.setVersion(ServiceRequest.ServiceVersion.MyChart_2019_Service);
        request.setShowProgress(false);
        request.sendRequest("campaigns", accountIndex);
    }

    /**
     * Tells the server that the patient saw the campaigns.
     */
    static void auditCampaigns(int accountIndex, @NonNull List<String> campaignIds, ResponseCallback<String> callback) {
        sendCampaignIds("campaigns/audit", accountIndex, campaignIds, callback);
    }

    /**
     * Tells the server that the patient dismissed the campaign, so it is not offered again.
     */
    static void dismissCampaign(int accountIndex, @NonNull String campaignId, ResponseCallback<String> callback) {
        // Dismissal uses the same request body as the audit, with a one-element id list.
        List<String> ids = new ArrayList<>();
        ids.add(campaignId);
        sendCampaignIds("campaigns/dismiss", accountIndex, ids, callback);
    }

    private static void sendCampaignIds(String action, int accountIndex, List<String> campaignIds, ResponseCallback<String> callback) {
        ServiceRequest<String> request = new ServiceRequest<>(callback);
        request.setVersion(ServiceRequest.ServiceVersion.MyChart_2019_Service);
        request.setShowProgress(false);
        try {
            XmlRequestBuilder builder = new XmlRequestBuilder(ServiceRequest.ServiceVersion.MyChart_2019_Service);
            builder.begin();
            builder.startElement("CampaignsRequest");
            builder.startElement("CampaignIDs");
            // Each id becomes a "string" child of CampaignIDs. An empty list still sends an empty
            // CampaignIDs element.
            for (String id : campaignIds) {
                builder.addElement("string", id);
            }
            builder.endElement("CampaignIDs");
            builder.endElement("CampaignsRequest");
            builder.end();
            request.execute(action, builder.toString(), accountIndex);
        } catch (IOException e) {
            // If building the body fails, no request is sent and the callback gets an error built
            // from the exception. A failure inside that error handler is only logged, so it never
            // escapes to the caller.
            try {
                callback.onError(new ServiceResponse(e));
            } catch (Throwable t) {
                Logger.getInstance().logError("Campaigns error handler failed: " + t);
            }
        }
    }
}
