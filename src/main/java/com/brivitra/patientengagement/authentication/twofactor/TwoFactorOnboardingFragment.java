/*
 * Shows a three-step explanation of two factor authentication, each step a badge view plus text,
 * with the badges tinted by the organization theme. newInstance stores the user context and
 * workflow in the arguments, and getWorkflow returns Unknown when none is stored. The workflow
 * decides the background, whether the title is hidden and which view gets accessibility focus.
 * onCreateView must bind all eight views before applyText and applyTheme run, since both write to
 * them.
 */
package com.brivitra.patientengagement.authentication.twofactor;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * Onboarding workflow for two factor authentication enrollment
 */
public class TwoFactorOnboardingFragment extends Fragment {
    /**
     * Argument keys shared by newInstance and the two getters.
     */
    private static final String USER_CONTEXT = "userContext";
    private static final String TWO_FACTOR_WORKFLOW = "twoFactorWorkflow";

    private TextView m_titleText;

    @SuppressWarnings("ConstantConditions")
    private IComponentHost m_host;
    /**
     * Each badge gets only a content description and a tinted background; its step wording lives
     * in the matching text view.
     */
    private TextView m_stepOneBadge;
    private TextView m_stepTwoBadge;
    private TextView m_stepThreeBadge;
    private TextView m_stepOneText;
    private TextView m_stepTwoText;
    private TextView m_stepThreeText;
    private TextView m_explanationText;

    public TwoFactorOnboardingFragment() {
        /* Empty Constructor (Required) */
    }

    public static TwoFactorOnboardingFragment newInstance(UserContext userContext, TwoFactorWorkflow twoFactorWorkflow) {
        TwoFactorOnboardingFragment twoFactorOnboardingFragment = new TwoFactorOnboardingFragment();
        Bundle args = new Bundle();
        args.putParcelable(USER_CONTEXT, userContext);
        args.putSerializable(TWO_FACTOR_WORKFLOW, twoFactorWorkflow);
        twoFactorOnboardingFragment.setArguments(args);
        return twoFactorOnboardingFragment;
    }

    /**
     * Both the on-screen title and the host title use the onboarding title string; the host title
     * is skipped when no host is attached.
     */
    private void applyText() {
        m_titleText.setText(R.string.wp_two_factor_onboarding_title);
        if (m_host != null) {
            m_host.setComponentTitle(getString(R.string.wp_two_factor_onboarding_title));
        }

        m_explanationText.setText(R.string.wp_two_factor_onboarding_explanation);

        // A content description replaces whatever the badge displays when a screen reader
        // announces it, so each step is read by its accessibility label.
        m_stepOneBadge.setContentDescription(getString(R.string.wp_two_factor_onboarding_step_one_accessibility_label));
        m_stepOneText.setText(R.string.wp_two_factor_onboarding_step_one);

        m_stepTwoBadge.setContentDescription(getString(R.string.wp_two_factor_onboarding_step_two_accessibility_label));
        m_stepTwoText.setText(R.string.wp_two_factor_onboarding_step_two);

        m_stepThreeBadge.setContentDescription(getString(R.string.wp_two_factor_onboarding_step_three_accessibility_label));
        m_stepThreeText.setText(R.string.wp_two_factor_onboarding_step_three);
    }

    @SuppressWarnings("ConstantConditions")
    private void applyTheme(@NonNull View root) {
        // A missing user context, organization or theme leaves both the badge colors and the
        // background as the layout defines them.
        if (getUserContext() == null || getUserContext().getOrganization() == null) {
            return;
        }

        IPETheme theme = getUserContext().getOrganization().getTheme();

        if (theme == null) {
            return;
        }

        // SRC_IN keeps the shape and transparency of each badge's background drawable and replaces
        // its color with the theme tint.
        m_stepOneBadge.getBackground().setColorFilter(theme.getTintColor(), PorterDuff.Mode.SRC_IN);
        m_stepTwoBadge.getBackground().setColorFilter(theme.getTintColor(), PorterDuff.Mode.SRC_IN);
        m_stepThreeBadge.getBackground().setColorFilter(theme.getTintColor(), PorterDuff.Mode.SRC_IN);

        // Only post-login workflows get the theme background color on the root view.
        if (getWorkflow().isPostLoginWorkflow()) {
            root.setBackgroundColor(theme.getBackgroundColor());
        }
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

    // Requires @NonNull check because this is only called after checking this.getArguments()
    @SuppressWarnings("ConstantConditions")
    @NonNull
    private TwoFactorWorkflow getWorkflow() {
        // Falls back to Unknown when the arguments, the key or the stored value are missing, so
        // callers can compare the result without a null check.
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

        // Without an IComponentHost context m_host stays null, and applyText then skips the host
        // title.
        if (context instanceof IComponentHost) {
            m_host = (IComponentHost) context;
        }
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
        View view = inflater.inflate(R.layout.wp_two_factor_onboarding_fragment, container, false);

        m_titleText = (TextView) view.findViewById(R.id.wp_title_text_view);
        m_explanationText = (TextView) view.findViewById(R.id.wp_explanation_text_view);
        m_stepOneBadge = (TextView) view.findViewById(R.id.wp_step_one_badge);
        m_stepOneText = (TextView) view.findViewById(R.id.wp_step_one_text_view);
        m_stepTwoBadge = (TextView) view.findViewById(R.id.wp_step_two_badge);
        m_stepTwoText = (TextView) view.findViewById(R.id.wp_step_two_text_view);
        m_stepThreeBadge = (TextView) view.findViewById(R.id.wp_step_three_badge);
        m_stepThreeText = (TextView) view.findViewById(R.id.wp_step_three_text_view);

        applyText();
        applyTheme(view);

        // Post-login workflows hide the in-layout title after applyText has filled it.
        if (getWorkflow().isPostLoginWorkflow()) {
            m_titleText.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onStart() {
        // OptIn and OptOut start focus at the explanation; every other workflow, including
        // Enrollment and Unknown, starts at the title. The choice is made again each time onStart
        // runs.
        super.onStart();

        // request accessibility focus after a short delay; opt in and opt out start at the explanation
        requestFocusDelayed(getWorkflow() == TwoFactorWorkflow.OptIn || getWorkflow() == TwoFactorWorkflow.OptOut
                ? m_explanationText
                : m_titleText);
    }
}
