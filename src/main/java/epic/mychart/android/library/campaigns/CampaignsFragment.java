/*
 * Shows a patient's campaign cards in a vertical layout and keeps the server informed about them.
 * newInstance stores the account index and a copy of the cards in the arguments, and onCreate
 * restores them into cards. onCreateView then inflates one card view per entry. The host calls
 * auditVisibleCampaigns to report ids not yet sent. A dismissal asks the server first, and only on
 * success removes the card, broadcasts a refresh for the patient and, when no card is left, tells
 * the dismiss listener.
 */
package epic.mychart.android.library.campaigns;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.campaigns.WPAPICampaigns;
import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shows a patient's campaign cards. A card's button opens its scheduling workflow; dismissing a
 * card removes it for good, and the listener is told once no card is left.
 */
public class CampaignsFragment extends Fragment {

    /**
     * Told when the patient has dismissed every card.
     */
    public interface CampaignsDismissListener {
        void onAllCampaignsDismissed();
    }

    /**
     * Argument keys. ARG_CARDS holds the Parcelable card list that onCreate restores.
     */
    private static final String ARG_ACCOUNT_INDEX = ".campaigns.CampaignsFragment#accountIndex";
    private static final String ARG_CARDS = ".campaigns.CampaignsFragment#cards";
    /**
     * Extra key on the refresh broadcast that carries the account index.
     */
    private static final String EXTRA_PATIENT_INDEX = "patient_intent_index_key";

    private int accountIndex;
    /**
     * The cards still shown. dismissCard removes entries, so an empty list means every card was
     * dismissed.
     */
    private final List<CampaignCard> cards = new ArrayList<>();
    /**
     * The campaigns already reported as seen, so each is audited once.
     */
    private final Set<String> auditedCampaignIds = new HashSet<>();
    private LinearLayout cardsLayout;
    private CampaignsDismissListener dismissListener;

    /**
     * @param account The patient the cards belong to.
     * @param cards   The cards to show.
     */
    public static CampaignsFragment newInstance(PatientAccess account, @NonNull List<CampaignCard> cards) {
        CampaignsFragment fragment = new CampaignsFragment();
        Bundle args = new Bundle();
        // A negative index from indexOfAccount becomes 0, so for example -1 ties the cards to the
        // account at index 0.
        args.putInt(ARG_ACCOUNT_INDEX, Math.max(0, SessionStore.indexOfAccount(account)));
        // Copied into an ArrayList because Bundle stores Parcelable lists as ArrayList.
        args.putParcelableArrayList(ARG_CARDS, new ArrayList<>(cards));
        fragment.setArguments(args);
        return fragment;
    }

    public void setDismissListener(CampaignsDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            accountIndex = args.getInt(ARG_ACCOUNT_INDEX);
            // Cards come back through CampaignCard.CREATOR. A missing list leaves cards empty, and
            // the fragment then shows no cards.
            List<CampaignCard> argCards = args.getParcelableArrayList(ARG_CARDS);
            if (argCards != null) {
                cards.addAll(argCards);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wp_campaigns_fragment, container, false);
        cardsLayout = (LinearLayout) rootView.findViewById(R.id.wp_campaigns_cards);
        // Views are rebuilt from cards each time the view is created. A card that was dismissed
        // and removed from cards in this instance is not shown again.
        for (CampaignCard card : cards) {
            addCardView(inflater, card);
        }
        return rootView;
    }

    /**
     * Tells the server which of the shown campaigns the patient has now seen.
     */
    public void auditVisibleCampaigns() {
        // A fragment that is hidden or detached reports nothing, so only cards the patient could
        // see are audited.
        if (!isVisible()) {
            return;
        }
        List<String> campaignIds = new ArrayList<>();
        for (CampaignCard card : cards) {
            // Cards without an id and ids already recorded are skipped. For example, with A
            // already audited and cards A and B shown, only B is sent.
            if (!TextUtil.isEmpty(card.getCampaignId()) && !auditedCampaignIds.contains(card.getCampaignId())) {
                campaignIds.add(card.getCampaignId());
            }
        }
        if (campaignIds.isEmpty()) {
            return;
        }
        // Recorded before the reply arrives, so a second call during the request does not send the
        // same ids again.
        auditedCampaignIds.addAll(campaignIds);
        CampaignCardLoader.auditCampaigns(accountIndex, campaignIds, new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                // Nothing more to do once the server has recorded them.
            }

            @Override
            public void onError(ServiceResponse response) {
                // Audit them again next time.
                auditedCampaignIds.removeAll(campaignIds);
            }
        });
    }

    private void addCardView(LayoutInflater inflater, final CampaignCard card) {
        final View cardView = inflater.inflate(R.layout.wp_campaign_card, cardsLayout, false);
        ((TextView) cardView.findViewById(R.id.wp_campaign_card_title)).setText(card.getTitle());
        ((TextView) cardView.findViewById(R.id.wp_campaign_card_message)).setText(card.getMessage());

        Button actionButton = (Button) cardView.findViewById(R.id.wp_campaign_card_action);
        // Only schedulable cards keep the button. A missing or empty label leaves the layout's
        // default text.
        if (card.isSchedulable()) {
            if (!TextUtil.isEmpty(card.getButtonLabel())) {
                actionButton.setText(card.getButtonLabel());
            }
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(WebSchedulingActivity.createCampaignSchedulingIntent(v.getContext(), card));
                }
            });
        } else {
            actionButton.setVisibility(View.GONE);
        }

        cardView.findViewById(R.id.wp_campaign_card_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissCard(card, cardView);
            }
        });
        cardsLayout.addView(cardView);
    }

    private void dismissCard(final CampaignCard card, final View cardView) {
        // The card stays on screen until the server confirms. A failed dismissal leaves it in
        // place and only shows a toast.
        CampaignCardLoader.dismissCampaign(accountIndex, card.getCampaignId(), new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                cards.remove(card);
                // The reply may arrive after the view or the fragment is gone, hence the checks on
                // cardsLayout and getContext().
                if (cardsLayout != null) {
                    cardsLayout.removeView(cardView);
                }
                if (getContext() != null) {
                    // The patient's campaigns changed: the host may reload them.
                    Intent intent = new Intent(WPAPICampaigns.PATIENT_CAMPAIGNS_REFRESH);
                    intent.putExtra(EXTRA_PATIENT_INDEX, accountIndex);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
                // Fires once the last card is removed, for example when the second of two cards is
                // dismissed. It is skipped when no listener is set.
                if (cards.isEmpty() && dismissListener != null) {
                    dismissListener.onAllCampaignsDismissed();
                }
            }

            @Override
            public void onError(ServiceResponse response) {
                // No toast is shown once the fragment has no context.
                if (getContext() != null) {
                    Toast.makeText(getContext(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
