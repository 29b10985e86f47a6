/*
 * Loads the patient's NowInfo when the view is created and lays it out through child fragments: a
 * header, an activity list and widget fragments, plus two footer images. The load runs through
 * MyChartNowComponentAPI from onViewCreated. On success, displayNowInfo sorts the encounter's
 * features into widget, button-plus and remaining groups and fills the holders in one child
 * transaction. The activity fragment is the exception: it waits for ImageBatchLoader and is then
 * placed by FragmentRefresher in its own transaction. The nowInfo field is set there and read
 * later by the welcome-message and preference helpers, and showingWelcomeMessage survives
 * recreation through the saved state. Load failures go to the context when it acts as
 * IComponentHost, and host calls from children are passed to the parent fragment or, failing that,
 * the context.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.BedsideContext;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.mychartnow.MyChartNowComponentAPI;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.utilities.ImageBatchLoader;
import com.brivitra.patientengagement.mychartnow.models.NowContextType;
import com.brivitra.patientengagement.mychartnow.models.NowEncounter;
import com.brivitra.patientengagement.mychartnow.models.NowFeature;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

/**
 * MyChartNowFragment is the main fragment of MyChart Now. It loads the NowInfo for the patient and
 * fills the header, activity and widget fragment holders, showing the welcome message until it has
 * been dismissed.
 */
public class MyChartNowFragment extends Fragment implements IComponentHost {

    /**
     * True while the welcome popup launched by showWelcomeMessageIfNeeded is open. It is set
     * before launch, cleared in onActivityResult, and saved across recreation in
     * onSaveInstanceState.
     */
    private boolean showingWelcomeMessage;
    /**
     * Request code matched in onActivityResult for the welcome popup's result;
     * showWelcomeMessageIfNeeded passes the same value as a literal 1.
     */
    private final static int WELCOME_REQUEST_CODE = 1;
    /**
     * Last NowInfo accepted by displayNowInfo. It stays null until a load succeeds with a patient
     * context present, and the welcome helpers check for that.
     */
    @Nullable
    private NowInfo nowInfo;

    /**
     * Create a new instance of a myChartNowFragment giving it the necessary info to load the NowInfo object and displays it.
     */
    public static Fragment newInstance(PatientContext patientContext) {
        // The patient context goes into the arguments bundle so it is restored with the fragment;
        // getPatientContext reads it back under the same key.
        Fragment myChartNowFragment = new MyChartNowFragment();
        Bundle args = new Bundle();
        args.putParcelable("MyChartNowFragment.KEY_PATIENT_CONTEXT", patientContext);
        myChartNowFragment.setArguments(args);
        return myChartNowFragment;
    }

    /**
     * Returns null when no arguments were set or the key is absent, in which case displayNowInfo
     * draws nothing.
     */
    @Nullable
    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("MyChartNowFragment.KEY_PATIENT_CONTEXT")) {
            return getArguments().getParcelable("MyChartNowFragment.KEY_PATIENT_CONTEXT");
        } else {
            return null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wp_mychart_now_fragment, container, false);
    }

    /**
     * Starts the NowInfo load each time the view is created, so a recreated fragment loads again
     * rather than keeping an earlier result.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // The flag is restored before the load finishes, so a popup that was open before
        // recreation is not launched a second time.
        if(savedInstanceState != null) {
            showingWelcomeMessage = savedInstanceState.getBoolean(".mychartnow.fragments.MyChartNowFragment._isShowingWelcomeMessage");
        }

        // Uses the MyChartNow component API registered with the provider if there is one,
        // otherwise a fresh default instance.
        MyChartNowComponentAPI componentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartNow, MyChartNowComponentAPI.class);
        if (componentAPI == null) {
            componentAPI = new MyChartNowComponentAPI();
        }
        // Success draws the result through displayNowInfo; failure is passed to
        // notifyHostOfFailure.
        componentAPI.loadNowContext(getPatientContext(),
                new OnWebServiceCompleteListener<NowInfo>() {
                    @Override
                    public void onWebServiceComplete(NowInfo nowInfo) {
                        displayNowInfo(nowInfo);
                    }
                },
                new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException ex) {
                        notifyHostOfFailure(ex);
                    }
                });
    }

    @Override
    public void setComponentTitle(String title) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case WELCOME_REQUEST_CODE:
                // Only result codes 1 and 2 store the dismissal in shared preferences. Any other
                // result closes the popup without storing it, so the popup can show again on a
                // later load.
                if (resultCode == 1 || resultCode == 2) {
                    //saved the shared preference to make sure not to show welcome screen in the future
                    saveWelcomeMessageDismissed();
                }
                // Cleared for every welcome result, so the next displayNowInfo may launch the
                // popup again if the dismissal was not saved.
                showingWelcomeMessage = false;
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Stores the NowInfo, registers its encounter with ContextProvider, sorts the features and
     * fills the child holders. It returns early without drawing when the patient context, the view
     * or the bedside context is missing.
     */
    private void displayNowInfo(NowInfo nowInfo) {
        PatientContext patientContext = getPatientContext();
        NowEncounter encounter = nowInfo.getEncounter();
        // Without a patient context nowInfo is not stored, so the welcome helpers keep their
        // previous value.
        if (patientContext == null) {
            return;
        }
        this.nowInfo = nowInfo;
        View view = getView();
        if (view == null) {
            return;
        }

        // The encounter is registered first so that getContext on the next line can build a
        // bedside context for it; the header fragment later looks up the same context.
        ContextProvider.get().updateEncounters(patientContext.getOrganization(), patientContext.getUser(), patientContext.getPatient(), Collections.singletonList(encounter));
        BedsideContext context = ContextProvider.get().getContext(patientContext.getOrganization(),patientContext.getUser(),patientContext.getPatient(),encounter);
        if (context == null) {
            return;
        }

        ArrayList<NowFeature> initialFeatures = new ArrayList<>();

        ArrayList<NowFeature> widgetFeatures = new ArrayList<>();

        ArrayList<NowFeature> buttonPlusFeatures = new ArrayList<>();

        // Each feature lands in exactly one list, with widget checked before button-plus and
        // everything else going to the activity list. For example, three features flagged widget,
        // button-plus and neither give one entry in each list.
        for (NowFeature feature : encounter.getFeatures()) {
            if (feature.getActivity().isWidget()) {
                widgetFeatures.add(feature);
            } else if (feature.getActivity().isButtonPlus()) {
                buttonPlusFeatures.add(feature);
            } else {
                initialFeatures.add(feature);
            }
        }

        FragmentManager childFM = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = childFM.beginTransaction();

        // Button-plus features go to the header, which uses them to decide whether to show the
        // problem button.
        replaceHeaderFragment(fragmentTransaction, nowInfo, buttonPlusFeatures);

        // With a context, the activity fragment is placed only after the images of the initial
        // features have loaded, by FragmentRefresher in a later transaction. Without a context it
        // is added in this transaction.
        if (getContext() != null) {
            FragmentRefresher refresher = new FragmentRefresher(this, patientContext, context, initialFeatures);
            new ImageBatchLoader(refresher).loadImages(getContext(), initialFeatures);
        } else {
            replaceActivityFragment(fragmentTransaction, patientContext, context, initialFeatures);
        }

        // Widget fragments from an earlier load are removed in the same transaction before new
        // ones are added, so repeated loads do not stack duplicate widgets.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof WidgetFragment) {
                fragmentTransaction.remove(fragment);
            }
        }
        // A widget is added only when its activity has security for this encounter; the others are
        // dropped.
        for (NowFeature widgetFeature : widgetFeatures) {
            if (widgetFeature.getActivity().hasSecurityForEncounter(context)){
                addWidgetFragment(fragmentTransaction, patientContext, context, widgetFeature);
            }
        }

        fragmentTransaction.commit();

        ImageView footerImageLeft = (ImageView) view.findViewById(R.id.footerImageLeft);
        footerImageLeft.setImageResource(nowInfo.getContextType().getFooterImageLeft());

        ImageView footerImageRight = (ImageView) view.findViewById(R.id.footerImageRight);
        footerImageRight.setImageResource(nowInfo.getContextType().getFooterImageRight());

        // Runs after the child transaction is committed and relies on the nowInfo stored above.
        showWelcomeMessageIfNeeded();
    }

    /**
     * WidgetFragment.newInstance may return null, in which case no widget is added for that
     * feature.
     */
    private void addWidgetFragment(@NonNull FragmentTransaction transaction, PatientContext patientContext, EncounterContext encounterContext, NowFeature widgetFeature) {
        Fragment fragment = WidgetFragment.newInstance(patientContext, encounterContext, widgetFeature);

        if (fragment != null) {
            transaction.add(R.id.widget_fragments, fragment);
        }
    }

    /**
     * Builds the header text from the stored nowInfo's encounter context type. The text stays null
     * when nowInfo, its encounter or the context type is missing, and the fragment is then created
     * with a null header.
     */
    private void replaceActivityFragment(@NonNull FragmentTransaction transaction, @NonNull PatientContext patientContext, @NonNull EncounterContext encounterContext, @NonNull ArrayList<NowFeature> featureList) {
        CharSequence header = null;
        if(nowInfo != null) {
            NowEncounter nowEncounter = nowInfo.getEncounter();
            if(nowEncounter != null) {
                NowContextType nowContextType = nowEncounter.getContextType();
                if(nowContextType != null) {
                    header = nowContextType.getActivityHeader(getContext(), patientContext);
                }
            }
        }

        Fragment fragment = MyChartNowActivityFragment.newInstance(patientContext, encounterContext, featureList, header);
        transaction.replace(R.id.activity_fragment_holder, fragment);
    }

    /**
     * Replaces any earlier header, so a reload shows the new NowInfo and button-plus list.
     */
    private void replaceHeaderFragment(@NonNull FragmentTransaction transaction, @NonNull NowInfo nowInfo, @NonNull ArrayList<NowFeature> buttonPlusFeatures) {
        Fragment fragment = MyChartNowHeaderFragment.newInstance(getPatientContext(), nowInfo, buttonPlusFeatures);
        transaction.replace(R.id.header_fragment_holder, fragment);
    }

    /**
     * Prefers the parent fragment over the context and returns null when neither implements
     * IComponentHost.
     */
    @Nullable
    private IComponentHost getComponentHost() {
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost) getParentFragment();
        } else if (getContext() instanceof IComponentHost) {
            return (IComponentHost) getContext();
        }
        return null;
    }

    /**
     * Unlike getComponentHost, this looks only at the context and not at the parent fragment.
     */
    private void notifyHostOfFailure(WebServiceFailedException ex) {
        if (getContext() instanceof IComponentHost) {
            ((IComponentHost) getContext()).handleWebServiceTaskFailed(ex);
        }
    }

    /**
     * Returns true, meaning show the popup, when the context, context type or encounter is
     * missing. Otherwise the popup shows until the dismissal flag for this context type and
     * encounter has been stored.
     */
    private boolean shouldShowWelcomeMessage(@Nullable NowContextType contextType) {
        if(getContext() == null || contextType == null || nowInfo.getEncounter() == null) {
            return true;
        }

        SharedPreferences sharedPreferences = getContext().getSharedPreferences("MyChartNow", Context.MODE_PRIVATE);
        // For example, a type identifier A and encounter identifier 7 give a key ending in
        // welcomeMessageDismissed_A_7, so each pair of context type and encounter is dismissed
        // separately.
        String preferenceKey = "com.brivitra.patientengagement.mychartnow.welcomeMessageDismissed_" + contextType.uniqueIdentifier() + "_" + nowInfo.getEncounter().getIdentifier();
        return !sharedPreferences.getBoolean(preferenceKey, false);
    }

    /**
     * The flag stops a second popup from launching while one is open, including after recreation.
     */
    private void showWelcomeMessageIfNeeded() {
        if(!showingWelcomeMessage && nowInfo != null && shouldShowWelcomeMessage(nowInfo.getContextType())) {
            showingWelcomeMessage = true;
            WelcomeFragment.launchPopup(this, getPatientContext(), nowInfo, 1);
        }
    }

    /**
     * Returns without saving when the context, nowInfo, its encounter or the encounter's context
     * type is missing. Otherwise it writes the flag with apply, which saves in the background.
     */
    private void saveWelcomeMessageDismissed() {
        if(getContext() == null || (nowInfo != null && nowInfo.getEncounter() == null) || nowInfo == null || nowInfo.getEncounter().getContextType() == null) {
            return;
        }
        NowContextType contextType = nowInfo.getEncounter().getContextType();

        SharedPreferences sharedPreferences = getContext().getSharedPreferences("MyChartNow", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        String preferenceKey = "com.brivitra.patientengagement.mychartnow.welcomeMessageDismissed_" + contextType.uniqueIdentifier() + "_" + nowInfo.getEncounter().getIdentifier();
        editor.putBoolean(preferenceKey, true);
        editor.apply();
    }

    /**
     * Returns false when no host is found.
     */
    @Override
    public boolean handleWebServiceTaskFailed(@Nullable WebServiceFailedException wsException) {
        return getComponentHost() != null && getComponentHost().handleWebServiceTaskFailed(wsException);
    }

    @Override
    public boolean handleWebServiceTaskFailedAndClose(@Nullable WebServiceFailedException wsException) {
        return getComponentHost() != null && getComponentHost().handleWebServiceTaskFailedAndClose(wsException);
    }

    @Override
    public void launchComponentFragment(Fragment fragment, NavigationType navigationType) {
        if (getComponentHost() != null) {
            getComponentHost().launchComponentFragment(fragment, navigationType);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the flag that onViewCreated reads back on recreation.
        outState.putBoolean(".mychartnow.fragments.MyChartNowFragment._isShowingWelcomeMessage", showingWelcomeMessage);
    }

    /**
     * Holds what replaceActivityFragment needs until the images finish loading. The fragment is
     * held weakly, so the pending load does not keep it alive.
     */
    private static class FragmentRefresher implements ImageBatchLoader.ImagesLoadedListener{

        @NonNull private final WeakReference<MyChartNowFragment> fragmentRef;
        @NonNull private final PatientContext patientContext;
        @NonNull private final EncounterContext encounterContext;
        @NonNull private final ArrayList<NowFeature> features;

        private FragmentRefresher(@NonNull MyChartNowFragment fragment, @NonNull PatientContext patientContext, @NonNull EncounterContext encounterContext, @NonNull ArrayList<NowFeature> features) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.patientContext = patientContext;
            this.encounterContext = encounterContext;
            this.features = features;
        }

        @Override
        public void onAllImagesLoaded() {
            // The fragment is read through the weak reference, and the refresh is skipped once
            // that reference has been cleared or the fragment is no longer added with a view.
            MyChartNowFragment activity = fragmentRef.get();
            if (activity != null && activity.isAdded() && activity.getView() != null) {
                FragmentManager childFM = activity.getChildFragmentManager();
                FragmentTransaction fragmentTransaction = childFM.beginTransaction();
                activity.replaceActivityFragment(fragmentTransaction, patientContext, encounterContext, features);
                // commitAllowingStateLoss lets the refresh go through even if the fragment's state
                // was already saved, where a plain commit would throw.
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
    }
}
