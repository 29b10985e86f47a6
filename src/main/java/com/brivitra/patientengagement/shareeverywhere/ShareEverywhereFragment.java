/*
 * Hosts the screen where a patient requests a time-limited share code for a named accessor. A
 * click disables the request button and shows TokenRequestDialogFragment as a child dialog.
 * Confirming shows a loading indicator and runs the web request built by ShareTokenServiceLocator.
 * Success hides the button and adds a ShareTokenFragment. Failure lets the host handle the error
 * or shows a toast. When the token fragment is dismissed or expires, it animates out and the
 * button returns. The button's enabled state guards the flow: it is disabled from the click until
 * one of those outcomes re-enables it.
 */
package com.brivitra.patientengagement.shareeverywhere;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.ui.LoadingDialog;
import com.brivitra.patientengagement.core.utilities.AnimationUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.Date;

/**
 * Component fragment for viewing a token for sharing with another user.
 */
@Keep
public class ShareEverywhereFragment extends Fragment
    implements TokenRequestDialogFragment.TokenRequestListener,
        ShareTokenFragment.ShareTokenFragmentListener {

    /**
     * Tag used to show the name-entry dialog in the child fragment manager.
     */
    private final static String TAG_FRAGMENT_SHARE_EVERYWHERE_REQUEST_TOKEN_ALERT =
        ".shareeverywhere.ShareEverywhereFragment#TAG_FRAGMENT_SHARE_EVERYWHERE_REQUEST_TOKEN_ALERT";
    /**
     * Tag used to add the token fragment and to find it again in removeShareTokenFragment.
     */
    private final static String TAG_FRAGMENT_SHARE_EVERYWHERE_TOKEN =
        ".shareeverywhere.ShareEverywhereFragment#TAG_FRAGMENT_SHARE_EVERYWHERE_TOKEN";

    /**
     * Arguments key for the parcelled PatientContext that getInstance stores and getPatientContext
     * reads.
     */
    private static final String KEY_PATIENT_CONTEXT =
            "ShareEverywhereFragment_PatientContext";

    /**
     * Disabled while a request flow is open so a second tap cannot open another dialog. Every end
     * of the flow re-enables it.
     */
    private BottomButton _requestShareTokenButton;
    private ScrollView _scrollView;
    /**
     * Bottom padding on this view reserves room for the button while the button is visible (see
     * updateScrollViewContentPadding).
     */
    private LinearLayout _scrollViewContent;

    /**
     * Set only when the attaching context implements IComponentHost, otherwise it stays null.
     * onFailedToObtainShareToken gives it the first chance to handle failures.
     */
    private IComponentHost _componentHost;

    /**
     * Get a new instance of ShareEverywhereFragment using the given PatientContext.
     * @param patientContext The PatientContext for the user for whom to get ShareEverywhere codes.
     * @return A new instance of ShareEverywhereFragment.
     */
    public static Fragment getInstance(PatientContext patientContext) {
        // The context is kept in the arguments Bundle rather than a field, because the framework
        // restores arguments when it recreates the fragment.
        Fragment shareEverywhereFragment = new ShareEverywhereFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        shareEverywhereFragment.setArguments(args);

        return shareEverywhereFragment;
    }

    /**
     * Get the PatientContext for the user for whom to get ShareEverywhere codes.
     */
    @Nullable
    private PatientContext getPatientContext() {
        // Returns null when there are no arguments or the key is absent.
        if(getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }

        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if(context instanceof IComponentHost) {
            _componentHost = (IComponentHost)context;
        }
    }

    /**
     * Re-enables the button that onClickRequestShareTokenButton disabled, so the user can start
     * again.
     */
    @Override
    public void onCancelTokenRequest() {
        // User canceled the request token flow
        _requestShareTokenButton.setEnabled(true);
    }

    @Override
    public void onConfirmTokenRequest(final String accessorName) {
        // The indicator is dismissed in onFailedToObtainShareToken, or in onObtainedShareToken if
        // the fragment is still resumed.
        LoadingDialog.showLoadingIndicator(this);
        // The locator creates the service on first use and returns the same instance afterwards.
        ShareTokenService shareTokenService = ShareTokenServiceLocator.getProvider();
        shareTokenService.buildShareTokenRequest(getPatientContext(), accessorName)
            .setCompleteListener(new OnWebServiceCompleteListener<ShareTokenResponse>() {
                @Override
                public void onWebServiceComplete(ShareTokenResponse shareTokenResponse) {
                    // The accessor name captured from the dialog is passed on so the token
                    // fragment can display it.
                    onObtainedShareToken(shareTokenResponse.getShareToken(),
                            shareTokenResponse.getExpiration(), accessorName);
                }
            }).setErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException ex) {
                    onFailedToObtainShareToken(ex);
                }
            }).run();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        String activityTitle = getString(R.string.wp_share_everywhere_activity_title);
        // Sets the host activity's title from a string resource when the fragment is created.
        getActivity().setTitle(activityTitle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_sew2_fragment, container, false);

        // Description text
        TextView descriptionText = view.findViewById(R.id.wp_share_everywhere_description_text);
        // Background theming and the branded description apply only when both the context and its
        // organization exist. Otherwise the layout's defaults stay.
        if (getPatientContext() != null && getPatientContext().getOrganization() != null) {
            view.setBackgroundColor(getPatientContext().getOrganization().getTheme().getBackgroundColor());
            String brandName = getPatientContext().getOrganization().getMyChartBrandName();
            descriptionText.setText(getContext().getString(R.string.wp_share_everywhere_description_text, brandName));
        }

        // Custom disclaimer text
        TextView customDisclaimerText = view.findViewById(R.id.wp_custom_disclaimer_text);
        String customString = getPatientContext().getOrganization().getCustomString(getActivity(),
                IPEOrganization.OrganizationCustomString.ShareEverywhereAdditionalText);
        // Null, empty or whitespace-only custom text hides the disclaimer view entirely rather
        // than leaving an empty gap.
        if (StringUtils.isNullOrWhiteSpace(customString)) {
            customDisclaimerText.setVisibility(View.GONE);
        } else {
            customDisclaimerText.setVisibility(View.VISIBLE);
            customDisclaimerText.setText(customString);
        }

        // ScrollView and request token button
        _scrollView = view.findViewById(R.id.wp_share_everywhere_scroll_view);
        _scrollViewContent = view.findViewById(R.id.wp_share_everywhere_scroll_view_content);
        _requestShareTokenButton = view.findViewById(R.id.wp_share_everywhere_request_token_button);
        _requestShareTokenButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickRequestShareTokenButton();
            }
        });
        // Posted so it runs after layout. Before layout the button's getHeight() is 0, which would
        // yield only the general padding.
        _scrollViewContent.post(new Runnable() {
            @Override
            public void run() {
                updateScrollViewContentPadding(true);
            }
        });
        return view;
    }

    /**
     * Dismisses the indicator, lets the host handle the error, and re-enables the button so the
     * user can retry.
     */
    public void onFailedToObtainShareToken(WebServiceFailedException ex) {
        LoadingDialog.dismissLoadingIndicator(this);
        // The toast appears only when there is no host or the host returns false to report the
        // failure unhandled.
        if (_componentHost == null || !_componentHost.handleWebServiceTaskFailed(ex)) {
            showGenericErrorAlert();
        }
        _requestShareTokenButton.setEnabled(true);
    }

    public void onObtainedShareToken(String shareToken, Date expiration, String accessorName) {
        // Committing fragment transactions after the state is saved throws IllegalStateException.
        // In that case the token is not shown and only the button is re-enabled.
        if(!isResumed()) {
            // Not resumed; don't attempt to do FragmentTransactions
            _requestShareTokenButton.setEnabled(true);
            return;
        }

        LoadingDialog.dismissLoadingIndicator(this);
        // Fades the button out and drops the content padding to 0 before the token card is added.
        setRequestShareTokenButtonVisible(false);
        addShareTokenFragment(shareToken, expiration, accessorName);
    }

    /**
     * Dismissal and expiry restore the same state: the card is removed, and the button is shown
     * and enabled again.
     */
    @Override
    public void onShareTokenDismissed(String shareToken) {
        removeShareTokenFragment();
        setRequestShareTokenButtonVisible(true);
        _requestShareTokenButton.setEnabled(true);
    }

    @Override
    public void onShareTokenExpired(String shareToken) {
        removeShareTokenFragment();
        setRequestShareTokenButtonVisible(true);
        _requestShareTokenButton.setEnabled(true);
    }

    /*-----------------------------------------------------------------------------------------^
                                      Event/View Handlers
    ^-----------------------------------------------------------------------------------------*/

    private void onClickRequestShareTokenButton() {
        // Disabled until the dialog is cancelled, or the request fails, or the shown token is
        // dismissed or expires.
        _requestShareTokenButton.setEnabled(false);
        FragmentManager fm = getChildFragmentManager();

        // Create and show fragment with input field for name
        TokenRequestDialogFragment requestTokenDialog = TokenRequestDialogFragment.newInstance();
        requestTokenDialog.setListener(this);
        requestTokenDialog.show(fm, TAG_FRAGMENT_SHARE_EVERYWHERE_REQUEST_TOKEN_ALERT);
    }

    /*-----------------------------------------------------------------------------------------^
                                          UI Methods
    ^-----------------------------------------------------------------------------------------*/

    private void addShareTokenFragment(String shareToken, Date expiration, String accessorName) {
        // Create fragment transaction to show ShareTokenFragment
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // The card slides in from the bottom; exit is 0 (no animation) because removal runs its
        // own animation in removeShareTokenFragment.
        transaction.setCustomAnimations(R.anim.wp_in_bottom, 0);

        ShareTokenFragment shareTokenFragment = ShareTokenFragment.newInstance(shareToken,
                expiration, accessorName, getPatientContext());

        if (shareTokenFragment != null) {
            shareTokenFragment.setListener(this);
            transaction.add(R.id.wp_share_everywhere_token_fragment_container,
                    shareTokenFragment, TAG_FRAGMENT_SHARE_EVERYWHERE_TOKEN);
        }

        // Commit the transaction and show the token layout
        if (!transaction.isEmpty()) {
            // commitNow runs synchronously, so the card's view is attached before the scroll below
            // is posted.
            transaction.commitNow();
        }
        // Posted so the scroll happens after the new card is laid out, bringing it into view at
        // the bottom.
        _scrollView.post(new Runnable() {
            @Override
            public void run() {
                _scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * Removes the token card after it animates out; does nothing if none is shown.
     */
    private void removeShareTokenFragment() {
        final FragmentManager fm = getChildFragmentManager();
        final Fragment tokenFragment = fm.findFragmentByTag(TAG_FRAGMENT_SHARE_EVERYWHERE_TOKEN);
        // A no-op when no card is present, so a repeated dismiss or expiry does nothing more.
        if (tokenFragment == null) {
            return;
        }

        _scrollView.post(new Runnable() {
            @Override
            public void run() {
                _scrollView.fullScroll(View.FOCUS_UP);
            }
        });

        // Animate out, then remove the ShareTokenFragment
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.wp_out_bottom);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // Uses the manager captured before the animation started, so the fragment is
                // removed from the same manager that holds it.
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.remove(tokenFragment);
                if(!transaction.isEmpty()) {
                    transaction.commitNow();
                }
            }
        });

        tokenFragment.getView().startAnimation(animation);
    }

    /**
     * Fades the button in or out and keeps the content's bottom padding in step with its
     * visibility.
     */
    private void setRequestShareTokenButtonVisible(boolean visible) {
        if(visible) {
            AnimationUtil.doFadeIn(getContext(), _requestShareTokenButton, -1L);
        } else {
            AnimationUtil.doFadeOut(getContext(), _requestShareTokenButton, -1L);
        }
        updateScrollViewContentPadding(visible);
    }

    private void showGenericErrorAlert() {
        ToastUtil.makeText(getActivity(),
                R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
    }

    /**
     * Example: a 144 px button and a general padding that resolves to 32.0 px give 176 px of
     * bottom padding. getDimension returns pixels as a float, and the cast truncates them.
     */
    private void updateScrollViewContentPadding(boolean includeBottomPadding) {
        int requestTokenButtonPadding = _requestShareTokenButton.getHeight() + (int) getContext().getResources().getDimension(R.dimen.wp_general_padding);
        int padding = includeBottomPadding ? requestTokenButtonPadding : 0;
        _scrollViewContent.setPadding(0, 0, 0, padding);
    }

}
