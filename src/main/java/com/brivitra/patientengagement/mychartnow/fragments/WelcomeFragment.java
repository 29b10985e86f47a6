/*
 * Fills the welcome popup with an optional greeting and welcome heading, onboarding text, footer
 * images and a header GIF, all drawn from the NowInfo and PatientContext in the arguments.
 * launchPopup starts the popup activity for a result with a slide-in transition. When the fragment
 * attaches to a context that implements OnWelcomeDoneListener, the done button reports to it, and
 * the reference is dropped on detach. The organization theme, when present, colours the background
 * and both headings. The GIF view is kept in a field so onDestroy can release it.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.GifView;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.activities.MyChartNowWelcomePopupActivity;
import com.brivitra.patientengagement.mychartnow.models.NowEncounter;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

/**
 * A {@link Fragment} for the MyChart Now welcome popup
 */
public class WelcomeFragment extends Fragment {

    /**
     * Argument bundle keys written by newInstance and read by the private getters.
     */
    private static final String KEY_PATIENT_CONTEXT = "com.brivitra.patientengagement.mychartnow.fragments.MyChartNowWelcomeFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_NOW_INFO = "com.brivitra.patientengagement.mychartnow.fragments.MyChartNowWelcomeFragment.KEY_NOW_INFO";

    /**
     * A listener that gets called back when the user presses the done button
     */
    public interface OnWelcomeDoneListener {
        void onDoneClicked();
    }

    /**
     * Set only when the attaching context implements the interface, and cleared in onDetach. While
     * it is null, done-button clicks do nothing.
     */
    private OnWelcomeDoneListener onWelcomeDoneListener;

    private TextView greetingText;
    private TextView welcomeText;
    /**
     * Assigned only when onCreateView gets past its early return, so it may stay null; onDestroy
     * checks for that.
     */
    private GifView headerAnimation;

    @Nullable
    private PatientContext getPatientContext() {
        if (getArguments() == null || !getArguments().containsKey(KEY_PATIENT_CONTEXT)) return null;
        return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
    }

    @Nullable
    private NowInfo getNowInfo() {
        if (getArguments() == null || !getArguments().containsKey(KEY_NOW_INFO)) return null;
        return getArguments().getParcelable(KEY_NOW_INFO);
    }

    @Nullable
    private NowEncounter getNowEncounter() {
        NowInfo nowInfo = getNowInfo();
        // Null when either the NowInfo or its encounter is missing.
        return nowInfo != null ? nowInfo.getEncounter() : null;
    }

    public WelcomeFragment(){
        super();
    }

    /**
     * Either argument may be null. onCreateView then returns the bare layout without filling it
     * in.
     */
    public static Fragment newInstance(PatientContext patientContext, NowInfo nowInfo) {
        Fragment fragment = new WelcomeFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putParcelable(KEY_NOW_INFO, nowInfo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Launches the intent to launch WelcomeFragment as an activity-wide popup
     *
     * @param origin - the component that is launching the WelcomeActivity
     * @param patientContext - {@link PatientContext} The currently active patient context
     * @param nowInfo - {@link NowInfo} Now info to be displayed on the welcome page (possibly null)
     * @param requestCode - a request code to use with onActivityResult in the origin component
     */
    public static void launchPopup(Fragment origin, PatientContext patientContext, NowInfo nowInfo, int requestCode) {
        // Does nothing unless there is an origin, a patient context and a user on that context.
        // The result is delivered to the origin's onActivityResult under requestCode.
        if(origin != null && patientContext != null && patientContext.getUser() != null) {
            Intent intent = MyChartNowWelcomePopupActivity.createIntent(origin.getContext(), patientContext, nowInfo);
            origin.startActivityForResult(intent, requestCode);
            if(origin.getActivity() != null) {
                // The popup slides in. An exit animation of 0 leaves the origin activity without
                // an exit animation.
                origin.getActivity().overridePendingTransition(R.anim.slide_in, 0);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is taken from the host context, usually the activity, not from a parent
        // fragment.
        if(context instanceof OnWelcomeDoneListener){
            onWelcomeDoneListener = (OnWelcomeDoneListener) context;
        }
    }
    
    @Override
    public void onDetach() {
        onWelcomeDoneListener = null;
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.wp_mychart_now_welcome_fragment, container, false);

        greetingText = (TextView) fragmentView.findViewById(R.id.greetingLabel);
        welcomeText = (TextView) fragmentView.findViewById(R.id.welcomeLabel);
        TextView descriptionText = (TextView) fragmentView.findViewById(R.id.onboardingLabel);

        Button doneButton = (Button) fragmentView.findViewById(R.id.doneButton);
        ImageView footerImageLeft = (ImageView) fragmentView.findViewById(R.id.footerImageLeft);
        ImageView footerImageRight = (ImageView) fragmentView.findViewById(R.id.footerImageRight);

        NowInfo nowInfo = getNowInfo();
        NowEncounter nowEncounter = getNowEncounter();
        PatientContext patientContext = getPatientContext();

        // If the encounter, patient context or NowInfo is missing, the layout is returned
        // unfilled. The done button then has no click handler and no GIF is loaded.
        if(nowEncounter == null || patientContext == null || nowInfo == null) return fragmentView;

        //set the text for the greeting and welcome labels if applicable
        CharSequence greetingString = nowEncounter.getWelcomeGreeting(getContext(), patientContext);
        // A null greeting hides the label with GONE, so it takes no space and leaves no blank gap;
        // the welcome heading below works the same way.
        if(greetingString != null){
            greetingText.setText(greetingString);
            greetingText.setVisibility(View.VISIBLE);
        }else{
            greetingText.setVisibility(View.GONE);
        }

        CharSequence welcomeString = nowEncounter.getWelcomeHeader(getContext(), patientContext);
        if(welcomeString != null) {
            welcomeText.setText(welcomeString);
            welcomeText.setVisibility(View.VISIBLE);
        }else{
            welcomeText.setVisibility(View.GONE);
        }

        //apply theme colors
        applyTheme(patientContext, fragmentView);

        // onboardingLabel has no visibility handling and shows whatever getOnboardingText returns.
        descriptionText.setText(nowInfo.getOnboardingText());

        //set up button
        doneButton.setText(getString(R.string.wp_now_welcome_button_label).toUpperCase());
        // The content description keeps the label in its normal case, while the visible text is
        // upper-cased.
        doneButton.setContentDescription(getString(R.string.wp_now_welcome_button_label));
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null once the fragment is detached, or when the host never implemented the
                // listener.
                if(onWelcomeDoneListener != null) {
                    onWelcomeDoneListener.onDoneClicked();
                }
            }
        });

        //set up image views
        footerImageLeft.setImageResource(nowInfo.getArtwork().getFooterImageLeft());
        // Both footer images, and the header animation below, come from the same artwork object on
        // NowInfo.
        footerImageRight.setImageResource(nowInfo.getArtwork().getFooterImageRight());

        //preload and play the welcome header animation gif
        int welcomeHeaderAnimation = nowInfo.getArtwork().getWelcomeHeaderAnimation();
        // The GIF view is looked up only here, after the early-return check, rather than with the
        // other views.
        headerAnimation = (GifView)fragmentView.findViewById(R.id.headerRevealAnimation);
        // The single header resource is preloaded before it is played.
        headerAnimation.preloadGifResources(new int[]{welcomeHeaderAnimation});
        headerAnimation.playGifResource(welcomeHeaderAnimation, 0);


        return fragmentView;
    }



    /**
     * Must run after greetingText and welcomeText are assigned in onCreateView. With no
     * organization or no theme, the layout keeps its own colours.
     */
    private void applyTheme(@NonNull PatientContext patientContext, @NonNull  View view){
        IPETheme theme = patientContext.getOrganization() != null ? patientContext.getOrganization().getTheme() : null;
        if(theme == null) return;

        view.setBackgroundColor(theme.getBackgroundColor());
        greetingText.setTextColor(theme.getPrimaryHeaderTextColor());
        welcomeText.setTextColor(theme.getPrimaryHeaderTextColor());
    }

    @Override
    public void onDestroy() {
        // Null when onCreateView returned early or never ran, in which case there is nothing to
        // release.
        if(headerAnimation != null) {
            headerAnimation.release();
        }
        super.onDestroy();
    }
}
