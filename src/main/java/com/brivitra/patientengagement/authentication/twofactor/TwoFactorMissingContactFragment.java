/*
 * Shows a message that two factor contact information is missing, with wording and styling chosen
 * by the workflow passed in. newInstance stores the user context and workflow in the arguments.
 * getWorkflow reads the workflow back with Unknown as a fallback, so the isPostLoginWorkflow
 * checks in applyText, applyTheme and onCreateView never receive null. In post-login workflows the
 * screen paints the theme background and hides its own title.
 */
package com.brivitra.patientengagement.authentication.twofactor;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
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
 * Fragment that tells the user their contact information for two factor authentication is missing
 */
public class TwoFactorMissingContactFragment extends Fragment {
    /**
     * Argument keys written by newInstance and read back by getUserContext and getWorkflow.
     */
    private static final String USER_CONTEXT = "userContext";
    private static final String TWO_FACTOR_WORKFLOW = "twoFactorWorkflow";
    private TextView m_titleText;

    @SuppressWarnings("ConstantConditions")
    private IComponentHost m_host;
    private TextView m_instructionsText;

    public TwoFactorMissingContactFragment() {
        /* Empty Constructor (Required) */
    }

    /**
     * The workflow is stored as a Serializable so getWorkflow can cast it back to the enum.
     */
    public static TwoFactorMissingContactFragment newInstance(UserContext userContext, TwoFactorWorkflow twoFactorWorkflow) {
        TwoFactorMissingContactFragment twoFactorMissingContactFragment = new TwoFactorMissingContactFragment();
        Bundle args = new Bundle();
        args.putParcelable(USER_CONTEXT, userContext);
        args.putSerializable(TWO_FACTOR_WORKFLOW, twoFactorWorkflow);
        twoFactorMissingContactFragment.setArguments(args);
        return twoFactorMissingContactFragment;
    }

    /**
     * The two titles use different strings: the on-screen title uses the missing-contact title,
     * and the host uses the general two factor title.
     */
    private void applyText() {
        m_titleText.setText(R.string.wp_two_factor_missing_contact_info_title);
        if (m_host != null) {
            m_host.setComponentTitle(getString(R.string.wp_two_factor_authentication_title));
        }

        // Builds two paragraphs separated by a blank line. The first is fixed, and the second is
        // the post-login or pre-login variant chosen by the workflow.
        String instructions = TextUtils.join("\n\n", new String[]{getString(R.string.wp_two_factor_missing_contact_info_instructions_p1),
                getString(getWorkflow().isPostLoginWorkflow() ? R.string.wp_two_factor_missing_contact_info_instructions_p2_postlogin : R.string.wp_two_factor_missing_contact_info_instructions_p2_prelogin)});
        m_instructionsText.setText(instructions);
    }

    @SuppressWarnings("ConstantConditions")
    private void applyTheme(@NonNull View root) {
        // Returns early without a user context, organization or theme. Otherwise only post-login
        // workflows get the theme background, and other workflows keep the layout's background.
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
        // Falls back to Unknown when the arguments, the key or the stored value are missing, which
        // is why this getter, unlike getUserContext, is marked @NonNull.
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
        View view = inflater.inflate(R.layout.wp_two_factor_missing_contact_info_fragment, container, false);

        m_titleText = (TextView) view.findViewById(R.id.wp_title_text_view);
        m_instructionsText = (TextView) view.findViewById(R.id.wp_instructions_text_view);

        applyText();
        applyTheme(view);

        // The title view is hidden for post-login workflows after applyText has already set its
        // text, so only its visibility differs between workflows.
        if (getWorkflow().isPostLoginWorkflow()) {
            m_titleText.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onStart() {
        // onStart runs on every start, so the delayed focus event is scheduled again each time.
        super.onStart();

        // request accessibility focus on the title after a short delay
        requestFocusDelayed(m_titleText);
    }
}
