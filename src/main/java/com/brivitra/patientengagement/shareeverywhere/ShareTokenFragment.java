package com.brivitra.patientengagement.shareeverywhere;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Fragment for showing a token for sharing with another user.
 */
public class ShareTokenFragment extends Fragment {

    // The share token code for this instance.
    private String shareToken;

    // The shareToken is active until this Date.
    private Date expiration;

    // The accessorName is shown in the instructions text.
    private String accessorName;

    // A CountDownTimer used to track the code's expiration.
    private CountDownTimer expirationTimer;

    // Used for theming.
    private PatientContext patientContext;

    // Listener for handling events from this fragment.
    private ShareTokenFragmentListener listener;

    /**
     * Interface to listen for actions taken by the user on the {@code ShareTokenFragment}.
     */
    public interface ShareTokenFragmentListener {
        /**
         * Called when the ShareTokenFragment has been dismissed by the user.
         * @param shareToken The code which was shown in this token fragment.
         */
        void onShareTokenDismissed(String shareToken);

        /**
         * Called when the ShareTokenFragment reaches the end of its expiration countdown.
         * @param shareToken The code which was shown in this token fragment.
         */
        void onShareTokenExpired(String shareToken);
    }

    /**
     * Creates a new instance of ShareTokenFragment with the parameters given.
     *
     * @param shareToken The token code to show.
     * @param expiration The token code's expiration Date.
     * @param accessorName The name with which the token is associated.
     * @param patientContext PatientContext for theming.
     * @return A new ShareTokenFragment.
     */
    public static ShareTokenFragment newInstance(String shareToken, Date expiration,
                                                 String accessorName, PatientContext patientContext) {
        // All state goes into arguments so it survives recreation by the fragment manager. The
        // listener is not included and must be set again.
        ShareTokenFragment fragment = new ShareTokenFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SHARE_TOKEN, shareToken);
        args.putSerializable(ARG_EXPIRATION, expiration);
        args.putString(ARG_ACCESSOR_NAME, accessorName);
        args.putParcelable(ARG_PATIENT_CONTEXT, patientContext);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Updates the expiration {@code TextView} with a new time.
     * @param millisUntilExpiration The expiration time, in milliseconds from now.
     */
    private void updateExpirationText(long millisUntilExpiration) {
        // Calculate minutes and seconds remaining
        int minutesRemaining = (int)TimeUnit.MILLISECONDS.toMinutes(millisUntilExpiration);
        // Seconds are taken modulo 60 after the whole minutes. For example, 125000 ms gives 2
        // minutes and 5 seconds, shown as "2:05". Formatting with Locale.US keeps ASCII digits on
        // every device.
        int secondsRemaining = (int)(TimeUnit.MILLISECONDS.toSeconds(millisUntilExpiration) %
                TimeUnit.MINUTES.toSeconds(1));
        // Display remaining time in format M:SS
        String formattedTime = String.format(Locale.US, "%d:%02d", minutesRemaining, secondsRemaining);

        // Ticks run only between onResume and onPause, while the view exists.
        String expirationText = getContext().getString(R.string.wp_share_everywhere_token_expiration, formattedTime);
        ((TextView) getView().findViewById(R.id.wp_share_everywhere_share_token_expiration)).setText(expirationText);
    }

    /**
     * Builds the instructions {@code TextView}'s text with provided instructions.
     * @return Styled SpannableStringBuilder with instructions text.
     */
    private SpannableStringBuilder buildInstructionsText() {
        // Stays empty when the fragment is detached from a context.
        String rawText = "";
        if (getContext() != null) {
            rawText = StringUtils.getBidiStringFromResources(getContext(),
                    R.string.wp_share_everywhere_active_token_instructions, accessorName, "www.shareeverywhere.com");
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(rawText);

        // Color shareeverywhere.com with the token card color and make it bold
        int start = rawText.indexOf("www.shareeverywhere.com");
        int end = start + "www.shareeverywhere.com".length();
        int shareColor = getContext().getResources().getColor(R.color.wp_share_everywhere_token_card_color);
        builder.setSpan(new ForegroundColorSpan(shareColor), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        return builder;
    }

    /**
     * Starts the expiration timer.
     * [Re]initializes the expirationTimer then starts it.
     */
    private void startCountdown() {
        // Remaining time is recomputed from the clock on every resume, so time spent paused still
        // counts down. For example, expiring at 10:05:00 and resuming at 10:03:30 gives 90000 ms,
        // shown as "1:30".
        long currentTime = new Date().getTime();
        long timeRemaining = expiration.getTime() - currentTime;
        updateExpirationText(timeRemaining);
        // Ticks once per second to refresh the M:SS text.
        expirationTimer = new CountDownTimer(timeRemaining, TimeUnit.SECONDS.toMillis(1)) {
            @Override
            public void onTick(long millisUntilFinished) {
                updateExpirationText(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                // The listener removes this fragment and restores the request button.
                if (listener != null) {
                    listener.onShareTokenExpired(shareToken);
                }
            }
        };
        expirationTimer.start();
    }

    /**
     * Stops the expiration timer.
     */
    private void stopCountdown() {
        // Can be called more than once. Clearing the field lets the next resume start a fresh
        // timer.
        if (expirationTimer != null) {
            expirationTimer.cancel();
            expirationTimer = null;
        }
    }

    public void onDismissClicked() {
        if (listener != null) {
            listener.onShareTokenDismissed(shareToken);
        }
    }

    /**
     * Sets a ShareTokenFragmentListener for future actions taken on this Fragment.
     * @param listener The ShareTokenFragmentListener to add to this instance.
     */
    public void setListener(ShareTokenFragmentListener listener) {
        this.listener = listener;
    }

    /*---------------------------------------------------------------------------------------------
                                             Fragment
     ---------------------------------------------------------------------------------------------*/

    private static final String ARG_SHARE_TOKEN =
            ".shareeverywhere.ShareEverywhereTokenFragment#ARG_SHARE_TOKEN";
    private static final String ARG_EXPIRATION =
            ".shareeverywhere.ShareEverywhereTokenFragment#ARG_EXPIRATION";
    private static final String ARG_ACCESSOR_NAME =
            ".shareeverywhere.ShareEverywhereTokenFragment#ARG_ACCESSOR_NAME";
    private static final String ARG_PATIENT_CONTEXT =
            ".shareeverywhere.ShareEverywhereTokenFragment#ARG_PATIENT_CONTEXT";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args == null) {
            return;
        }

        // Fields are filled from arguments only while still null, so values already set on the
        // instance are kept.
        if(shareToken == null) {
            shareToken = args.getString(ARG_SHARE_TOKEN);
        }

        if(expiration == null) {
            expiration = (Date)args.getSerializable(ARG_EXPIRATION);
        }

        if(accessorName == null) {
            accessorName = args.getString(ARG_ACCESSOR_NAME);
        }

        if(patientContext == null) {
            patientContext = args.getParcelable(ARG_PATIENT_CONTEXT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_sew2_token_fragment, container, false);

        // Theme colors
        if (patientContext.getOrganization() != null) {
            view.setBackgroundColor(patientContext.getOrganization().getTheme().getBackgroundColor());
        }

        ((TextView) view.findViewById(R.id.wp_share_everywhere_token_instructions)).setText(buildInstructionsText());
        ((TextView) view.findViewById(R.id.wp_share_everywhere_share_token)).setText(shareToken);

        // Setup Dismiss Button tint colors
        Drawable buttonImageIcon = ((ImageView) view.findViewById(R.id.wp_share_everywhere_dismiss_token_button_icon)).getDrawable();
        UiUtil.colorifyDrawable(buttonImageIcon, patientContext.getOrganization().getTheme().getTintColor());
        TextView buttonTitle = ((TextView) view.findViewById(R.id.wp_share_everywhere_dismiss_token_button_title));
        buttonTitle.setTextColor(patientContext.getOrganization().getTheme().getTintColor());
        LinearLayout button = (LinearLayout) view.findViewById(R.id.wp_share_everywhere_dismiss_token_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDismissClicked();
            }
        });
        return view;
    }

    /**
     * The timer is stopped while paused so ticks never update a view that may be gone. onResume
     * restarts it from the real expiration.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Stop the countdown
        stopCountdown();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Start the countdown
        startCountdown();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Send an accessibility event to focus the title.
        final TextView title = (TextView) getView().findViewById(R.id.wp_share_everywhere_token_title);
        // Posted so the focus event is sent after the title is attached and laid out.
        title.post(new Runnable() {
            @Override
            public void run() {
                title.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        });
    }
}
