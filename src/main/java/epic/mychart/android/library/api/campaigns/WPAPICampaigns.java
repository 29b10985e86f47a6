/*
 * Gates the campaigns feature behind a login check and then a server feature check, and only when
 * both pass loads campaign cards for the local user index and hands the host a CampaignsFragment
 * built from them. Every outcome of that load reaches the caller through the listener rather than
 * a return value. The other static helpers act only when the fragment they are given is a
 * CampaignsFragment. One of them forwards its dismiss event to the host's listener, and another
 * triggers its audit of visible campaigns. A further helper maps the account index extra of a
 * refresh intent back to a session account.
 */
package epic.mychart.android.library.api.campaigns;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.campaigns.CampaignCard;
import epic.mychart.android.library.campaigns.CampaignCardLoader;
import epic.mychart.android.library.campaigns.CampaignsFragment;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextViewUtils;

import java.util.List;

/**
 * The interface for MyChart campaigns.
 */
public class WPAPICampaigns {
    public static final String PATIENT_CAMPAIGNS_REFRESH = "WPCampaigns.PatientCampaignsRefresh";

    private WPAPICampaigns() {}

    /**
     * Login is tested first, so a logged-out user gets NOT_AUTHENTICATED even when the server also
     * lacks the feature.
     */
    public static WPAccessResult accessResultForCampaigns() {
        boolean userLoggedIn = TextViewUtils.isUserLoggedIn();
        if (!userLoggedIn) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (!CampaignCardLoader.isFeatureAvailable()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Access failures call onFailed at once, before any load starts; on ACCESS_ALLOWED the
     * listener fires later, from the loader's callback.
     */
    public static void getCampaignsController(@NonNull final IWPCreateCampaignsFragmentListener listener) {
        WPAccessResult result = accessResultForCampaigns();
        switch (result) {
            case NOT_AUTHENTICATED:
                listener.onFailed(new WPError("User not logged in", WPError.WPErrorType.NOT_AUTHENTICATED));
                break;
            case MISSING_SERVER_UPDATE:
                listener.onFailed(new WPError("Server not updated to use the Campaigns feature", WPError.WPErrorType.MISSING_SERVER_UPDATE));
                break;
            case ACCESS_ALLOWED:
                // The load is keyed by the local user index, while the fragment below is built
                // from the current account.
                int linkedAccountIndex = SessionStore.getLocalUserIndex();
                CampaignCardLoader.loadCampaigns(linkedAccountIndex, new CampaignCardLoader.CampaignLoadListener() {
                    @Override
                    public void onLoadCampaignsCompleted(List<CampaignCard> campaignCards) {
                        // An empty list counts as success with a null fragment, not as a failure,
                        // so callers must null-check onCreated's argument.
                        if (campaignCards.isEmpty()) {
                            listener.onCreated(null);
                        } else {
                            CampaignsFragment fragment = CampaignsFragment.newInstance(SessionStore.getCurrentAccount(), campaignCards);
                            listener.onCreated(fragment);
                        }
                    }

                    @Override
                    public void onLoadCampaignsFailed() {
                        listener.onFailed(new WPError("Server error occurred while loading campaigns", WPError.WPErrorType.GENERIC_FAILURE));
                    }
                });
                break;
        }
    }

    /**
     * A fragment of any other type, or null, since instanceof is false for null, is ignored
     * without error.
     */
    public static void setCampaignsEventListener(Fragment fragment, @NonNull final IWPCampaignsEventListener listener) {
        if (fragment instanceof CampaignsFragment) {
            CampaignsFragment campaignsFragment = (CampaignsFragment)fragment;
            campaignsFragment.setDismissListener(new CampaignsFragment.CampaignsDismissListener() {
                @Override
                public void onAllCampaignsDismissed() {
                    listener.onAllCampaignsDismissed();
                }
            });
        }
    }

    /**
     * Same type guard as above: other fragments or null do nothing.
     */
    public static void auditVisibleCampaigns(Fragment fragment) {
        if (fragment instanceof CampaignsFragment) {
            CampaignsFragment campaignsFragment = (CampaignsFragment)fragment;
            campaignsFragment.auditVisibleCampaigns();
        }
    }

    @Nullable
    public static IWPPatient getPatientFromCampaignsRefreshBroadcast(Intent intent) {
        IWPPatient patient = null;
        // When the index extra is absent the method returns null without touching the session.
        if (intent.hasExtra("patient_intent_index_key")) {
            int index = intent.getIntExtra("patient_intent_index_key", 0);
            patient = SessionStore.getAccount(index);
        }

        return patient;
    }

    /**
     * onCreated(null) means the load succeeded but returned no campaigns.
     */
    public interface IWPCreateCampaignsFragmentListener {
        void onCreated(@Nullable Fragment result);
        void onFailed(WPError error);
    }

    public interface IWPCampaignsEventListener {
        void onAllCampaignsDismissed();
    }
}
