/*
 * Shows the result screen after two factor opt-in, opt-out or skipped enrollment, and ends the
 * flow from its single button. Each onCreate marks the activity result as OK for post-login
 * workflows, and only the first creation runs the opt-in status update service for the user
 * context. The workflow argument then picks the title, subtitle, reminder, button text, image and
 * background. The button reports the change through TwoFactorActionListener for Enrollment, or
 * otherwise finishes the hosting activity. onAttach supplies the host and the listener only when
 * the activity implements those interfaces.
 */
package com.brivitra.patientengagement.authentication.twofactor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.TwoFactorWebServiceProvider;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.listeners.TwoFactorActionListener;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.utilities.UiUtil;

/**
 * The component that displays when the user opts in or out of two factor authentication
 */
public class TwoFactorOptInConfirmFragment extends Fragment {
    /**
     * Argument keys shared by newInstance and the two getters.
     */
    private static final String USER_CONTEXT = "userContext";
    private static final String TWO_FACTOR_WORKFLOW = "twoFactorWorkflow";

    private TextView m_titleText;

    @SuppressWarnings("ConstantConditions")
    private IComponentHost m_host;

    /**
     * Set in onAttach when the context implements TwoFactorActionListener. The Enrollment button
     * path uses it and falls back to finishing the activity when it is null.
     */
    private TwoFactorActionListener m_optInListener;
    private ImageView m_imageView;
    private TextView m_subtitleText;
    private TextView m_reminderText;
    private BottomButton m_finishButton;

    public TwoFactorOptInConfirmFragment() {
        /* Empty Constructor (Required) */
    }

    public static TwoFactorOptInConfirmFragment newInstance(UserContext userContext, TwoFactorWorkflow twoFactorWorkflow) {
        TwoFactorOptInConfirmFragment twoFactorOptInConfirmFragment = new TwoFactorOptInConfirmFragment();
        Bundle args = new Bundle();
        args.putParcelable(USER_CONTEXT, userContext);
        args.putSerializable(TWO_FACTOR_WORKFLOW, twoFactorWorkflow);
        twoFactorOptInConfirmFragment.setArguments(args);
        return twoFactorOptInConfirmFragment;
    }

    /**
     * Enrollment sets the on-screen title; every other workflow sets the host title instead, and
     * only when a host exists.
     */
    private void applyText() {
        if (getWorkflow() == TwoFactorWorkflow.Enrollment) {
            m_titleText.setText(R.string.wp_two_factor_enrollment_title);
        } else if (m_host != null) {
            m_host.setComponentTitle(getString(R.string.wp_two_factor_opt_in_confirm_title));
        }

        // OptIn gets the opt-in wording, and OptOut and Enrollment share the opt-out wording. Any
        // other workflow, such as Unknown, keeps the subtitle and reminder text that the layout
        // defines.
        if (getWorkflow() == TwoFactorWorkflow.OptIn) {
            m_subtitleText.setText(R.string.wp_two_factor_opt_in_confirm_subtitle_opt_in);
            m_reminderText.setText(R.string.wp_two_factor_opt_in_confirm_reminder_opt_in);
        } else if (getWorkflow() == TwoFactorWorkflow.OptOut || getWorkflow() == TwoFactorWorkflow.Enrollment) {
            m_subtitleText.setText(R.string.wp_two_factor_opt_in_confirm_subtitle_opt_out);
            m_reminderText.setText(R.string.wp_two_factor_opt_in_confirm_reminder_opt_out);
        }

        // Enrollment shows the continue label and every other workflow the finish label,
        // upper-cased with the default locale.
        String buttonText = getString(getWorkflow() == TwoFactorWorkflow.Enrollment
                ? R.string.wp_two_factor_enrollment_continue_button
                : R.string.wp_two_factor_opt_in_finish_button);
        m_finishButton.setText(buttonText.toUpperCase());
    }

    @SuppressWarnings("ConstantConditions")
    private void applyTheme(@NonNull View root) {
        // A missing user context, organization or theme leaves the layout background; otherwise
        // only post-login workflows get the theme background.
        if (getUserContext() == null || getUserContext().getOrganization() == null) {
            return;
        }

        IPETheme theme = getUserContext().getOrganization().getTheme();

        if (theme == null) {
            return;
        }

        if (getWorkflow().isPostLoginWorkflow()) {
            root.setBackgroundColor(theme.getBackgroundColor());
        }
    }

    private void bindClickListeners() {
        m_finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Enrollment reports onOptInChanged(true) to the listener. Any other workflow, or
                // Enrollment with no listener, finishes the activity if the fragment is still
                // attached to one.
                if (getWorkflow() == TwoFactorWorkflow.Enrollment && m_optInListener != null) {
                    m_optInListener.onOptInChanged(true);
                } else if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
    }

    /**
     * Schedules the focus event 500 ms later on the root view, and does nothing when the view does
     * not exist yet.
     */
    private void requestFocusDelayed(final View viewToFocus) {
        if (getView() == null) {
            return;
        }

        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                //Give focus to the provided view
                viewToFocus.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, 500);
    }

    private void refreshTwoFactorStatus() {
        // Without a user context no service is built.
        if (getUserContext() == null) {
            return;
        }

        UserContext userContext = getUserContext();
        // Gets the update service from the provider singleton for this user context and calls run
        // on it directly.
        TwoFactorWebServiceProvider.getInstance().createUpdateOptInStatusService(userContext).run();
    }

    // Requires @NonNull check because this is only called after checking this.getArguments()
    @SuppressWarnings("ConstantConditions")
    @Nullable
    private UserContext getUserContext() {
        if (getArguments() != null && getArguments().containsKey(USER_CONTEXT)) {
            return getArguments().getParcelable(USER_CONTEXT);
        }

        return null;
    }

    // Requires @NonNull check because this is only called after checking this.getArguments()
    @SuppressWarnings("ConstantConditions")
    @NonNull
    private TwoFactorWorkflow getWorkflow() {
        // Falls back to Unknown when the arguments, the key or the stored value are missing, so
        // every workflow comparison here works on a non-null value.
        if (getArguments() != null && getArguments().containsKey(TWO_FACTOR_WORKFLOW)) {
            TwoFactorWorkflow workflow = (TwoFactorWorkflow) getArguments().getSerializable(TWO_FACTOR_WORKFLOW);
            if (workflow != null) {
                return workflow;
            }
        }

        return TwoFactorWorkflow.Unknown;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof IComponentHost) {
            m_host = (IComponentHost) context;
        }

        if (context instanceof TwoFactorActionListener) {
            m_optInListener = (TwoFactorActionListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This check runs before the saved-state check, so a recreated fragment sets the result
        // again.
        if (getActivity() != null && getWorkflow().isPostLoginWorkflow()) {
            // post-login workflows report success to the calling activity
            getActivity().setResult(Activity.RESULT_OK);
        }

        // A non-null saved state means the fragment is being recreated, so the status update
        // requested on first creation is not repeated.
        if (savedInstanceState != null) {
            return;
        }

        refreshTwoFactorStatus();
    }

    /**
     * Called to inflate the {@link View} for this fragment
     * @param inflater {@link LayoutInflater} for inflating the layout
     * @param container The {@link ViewGroup} that the fragment is in (if any)
     * @param savedInstanceState The saved instance state (if any)
     * @return The view for this fragment
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_two_factor_opt_in_confirmation_fragment, container, false);

        m_titleText = (TextView) view.findViewById(R.id.wp_title_text_view);
        m_imageView = (ImageView) view.findViewById(R.id.wp_image_view);
        m_subtitleText = (TextView) view.findViewById(R.id.wp_subtitle_text_view);
        m_reminderText = (TextView) view.findViewById(R.id.wp_reminder_text_view);
        m_finishButton = (BottomButton) view.findViewById(R.id.wp_finish_button);

        applyText();
        bindClickListeners();
        applyTheme(view);

        if (getWorkflow().isPostLoginWorkflow()) {
            m_titleText.setVisibility(View.GONE);
        }

        // Enrollment swaps in the skipped-enrollment icon and changes the image height to 160 dp
        // converted to pixels, editing the layout params in place.
        if (getWorkflow() == TwoFactorWorkflow.Enrollment) {
            ViewGroup.LayoutParams lp = m_imageView.getLayoutParams();
            lp.height = (int) UiUtil.convertDPtoPX(getContext(), 160);

            m_imageView.setImageResource(R.drawable.wp_two_factor_enrollment_skipped_icon);
        }

        return view;
    }

    @Override
    public void onStart() {
        // Like the focus request, the pulse below is scheduled on every onStart, so it replays
        // each time the fragment is started.
        super.onStart();

        // request accessibility focus on the subtitle after a short delay
        requestFocusDelayed(m_subtitleText);

        // pulse the image after a short delay
        m_imageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 300 ms after onStart. The image grows to 1.33 times its size over 333 ms,
                // then the end action shrinks it back over another 333 ms, so one pulse ends about
                // 966 ms after onStart.
                ViewPropertyAnimator animator = m_imageView.animate();
                animator.scaleX(1.33f);
                animator.scaleY(1.33f);
                animator.setDuration(333);
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // This second animation starts from the image's current scale, which is
                        // 1.33 once the first half has finished, and returns it to 1.0.
                        ViewPropertyAnimator animator = m_imageView.animate();
                        animator.scaleX(1.0f);
                        animator.scaleY(1.0f);
                        animator.setDuration(333);
                        animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    }
                });
            }
        }, 300);
    }
}
