/*
 * Shows a small tinted info icon and, when clicked, asks a web service for an education link about
 * the item its source describes, then opens that link. A caller first binds it through one of the
 * setInlineEducationSource overloads. Each overload stores the source, host and patient and
 * encounter contexts, plus either a parent fragment or a parent activity, and clears the other.
 * The host fields supply the fragment manager, package manager and toast context used later. A
 * click shows a LoadingDialog with this view as its listener, builds a one-item ContextDictionary
 * and runs either the encounter-scoped or the patient-scoped request. An allowed host opens in an
 * in-app web fragment, any other host first needs confirmation in an external-jump dialog, and an
 * invalid link or a service error shows a generic server-error toast.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.inlineeducation.GeneratedInlineEducationWebServiceAPI;
import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.model.WebUrl;
import com.brivitra.patientengagement.core.mychartweb.ExternalJumpDialogFragment;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.google.gson.annotations.SerializedName;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A circular view containing an 'i' to launch details from a source.
 */

public class InlineEducationView extends FrameLayout implements LoadingDialog.LoadingDialogListener {
    /**
     * The only child view, created in setupView by every constructor; tint and content description
     * are applied to it later, once a source is bound.
     */
    private ImageView _infoButton;
    private IInlineEducationSource _source;
    private Fragment _parentFragment;
    private FragmentActivity _parentActivity;
    private IComponentHost _componentHost;
    private PatientContext _patientContext;
    private EncounterContext _encounterContext;

    /**
     * True from when the click path shows the loading dialog until that dialog reports cancel or
     * dismiss; the completion handler drops the response when it is false.
     */
    private boolean _showingLoading;
    /**
     * Width and height of the icon in dp, converted to pixels in setupView.
     */
    private final int INITIAL_IMAGE_WIDTH = 25;

    /**
     * Every constructor builds the icon through setupView, so the view works from code or XML, but
     * nothing else works until a source is bound.
     */
    public InlineEducationView(Context context) {
        super(context);
        setupView(context);
    }

    public InlineEducationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }

    public InlineEducationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupView(context);
    }

    public InlineEducationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupView(context);
    }

    /**
     * Must run before any click or accessibility query, because setImageTint and
     * setAccessibilityContent dereference _patientContext and _source. Clearing _parentActivity
     * makes the fragment the only host consulted by the helper methods.
     */
    public void setInlineEducationSource(@NonNull IInlineEducationSource source, IComponentHost componentHost, @NonNull PatientContext patientContext, EncounterContext encounterContext, Fragment parentFragment){
        _source = source;
        _componentHost = componentHost;
        _patientContext = patientContext;
        _encounterContext = encounterContext;
        _parentFragment = parentFragment;
        _parentActivity = null;
        setImageTint();
        setAccessibilityContent();
    }

    /**
     * Activity-hosted counterpart. Clearing _parentFragment matters because every helper checks
     * the fragment first and would otherwise prefer a stale one.
     */
    public void setInlineEducationSource(@NonNull IInlineEducationSource source, IComponentHost componentHost, @NonNull PatientContext patientContext, EncounterContext encounterContext, FragmentActivity parentActivity) {
        _source = source;
        _componentHost = componentHost;
        _patientContext = patientContext;
        _encounterContext = encounterContext;
        _parentActivity = parentActivity;
        _parentFragment = null;
        setImageTint();
        setAccessibilityContent();
    }

    /**
     * Uses the theme tint only when both the organization and its theme are present. It is public,
     * so callers can reapply it after binding.
     */
    public void setImageTint() {
        if(_patientContext.getOrganization() != null && _patientContext.getOrganization().getTheme() != null) {
            // Apply tint color if it is defined
            _infoButton.setColorFilter(_patientContext.getOrganization().getTheme().getTintColor());
        }
        else {
            // Default to a gray tint
            _infoButton.setColorFilter(0xFF888888);
        }
    }

    private void setAccessibilityContent() {
        String accessibilityText = null;
        // Any context other than these four cases leaves the description null.
        switch (_source.getInlineEducationContext()) {
            case MEDICATIONS:
                accessibilityText = getContext().getString(R.string.wp_inline_education_view_medication);
                break;
            case DIAGNOSES:
                accessibilityText = getContext().getString(R.string.wp_inline_education_view_diagnosis);
                break;
            case PROCEDURES:
                accessibilityText = getContext().getString(R.string.wp_inline_education_view_procedure);
                break;
            case LAB_RESULTS:
                accessibilityText = getContext().getString(R.string.wp_inline_education_view_test_result);
        }
        _infoButton.setContentDescription(accessibilityText);
    }

    /**
     * Requires a content description to be set; with none, such as after an unmatched context,
     * calling toString on the null result throws.
     */
    public String getAccessibilityText() {
        return _infoButton.getContentDescription().toString();
    }

    public Fragment getParentFragment() {
        return _parentFragment;
    }

    public FragmentActivity getParentActivity() {
        return _parentActivity;
    }

    /**
     * Centers a fixed-size ImageView inside this FrameLayout, so the icon keeps its 25 dp square
     * size however large the view itself is laid out.
     */
    private void setupView(Context context){
        //Creating layout params for the "i" container
        int initialDPImageWidth = (int) UiUtil.convertDPtoPX(context, INITIAL_IMAGE_WIDTH);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(initialDPImageWidth, initialDPImageWidth);
        params.gravity = Gravity.CENTER;

        //Creating the "i" container with the image and layout params
        _infoButton = new ImageView(context);
        _infoButton.setLayoutParams(params);
        _infoButton.setImageResource(R.drawable.info_button);

        //add the "i" to the InlineEducationView's view hierarchy
        addView(_infoButton);
    }

    /**
     * Not invoked anywhere in this class; the owner calls it. Fields are copied into locals so the
     * asynchronous callbacks use the values current at click time.
     */
    public void onInlineEducationViewClick() {
        //work with these objects in local scope because _patientContext,
        // _source, and other objects are class scoped
        final String contextIni = _source.getInlineEducationContext().getINI();
        final String contextID = _source.getInlineEducationContextID();
        final PatientContext patientContext = _patientContext;
        final EncounterContext encounterContext = _encounterContext;

        // An encounter context with no encounter would make the encounter-scoped request
        // dereference null, so the attempt stops with the failure toast. A null encounterContext
        // is allowed and selects the patient-scoped request.
        if (encounterContext != null && encounterContext.getEncounter() == null) {
            // We should not attempt to launch Inline Education without an encounter obj.
            onEducationLinkFailure();
            return;
        }

        final FragmentManager fragmentManager;
        // Prefers the fragment's manager and falls back to the activity. With neither available,
        // the click is ignored with no toast and no spinner.
        if (_parentFragment != null && _parentFragment.getFragmentManager() != null) {
            fragmentManager = _parentFragment.getFragmentManager();
        } else if (_parentActivity != null) {
            fragmentManager = _parentActivity.getSupportFragmentManager();
        } else { //neither a fragment manager, nor an activity that posses a fragmentManager was
            //provided. We should not attempt to launch education.
            return;
        }
        // showLoadingIndicator first dismisses any loading dialog already in this manager, then
        // shows a new one that reports cancel and dismiss back to this view.
        LoadingDialog.showLoadingIndicator(fragmentManager, this);
        _showingLoading = true;

        // Example: a context INI of ABC and an ID of 42 produce one item with Name
        // EducationKeyINI^ABC, Value 42 and Type 1.
        ContextDictionary contextDictionary = new ContextDictionary();
        contextDictionary.addContextItem(contextIni, contextID);

        OnWebServiceCompleteListener<WebUrl> getIELink  = new OnWebServiceCompleteListener<WebUrl>() {
            @Override
            public void onWebServiceComplete(WebUrl response) {
                //Check for cancel
                if (!_showingLoading) {
                    return;
                }

                // Dismissing fires the dialog's dismiss callback, which also clears
                // _showingLoading.
                LoadingDialog.dismissLoadingIndicator(fragmentManager);

                // There are three outcomes. An invalid URL shows the failure toast. An allowed
                // host opens in the app as a drill-down WebViewHostFragment. Any other host needs
                // the user's confirmation before the app launches an outside handler.
                if(!response.hasValidUrl()) {
                    onEducationLinkFailure();
                } else if (response.isHostInAllowedList()){
                    WebViewHostFragment webViewHostFragment = WebViewHostFragment.newInstance(response);
                    _componentHost.launchComponentFragment(webViewHostFragment, NavigationType.DRILLDOWN);
                }
                else {
                    ExternalJumpDialogFragment externalJumpDialogFragment = ExternalJumpDialogFragment.newInstance(response.getUri());

                    // The listener holds this view only through a WeakReference, so the dialog
                    // does not keep the view alive.
                    externalJumpDialogFragment.setListener(new InlineEducationViewDiaglogListener(InlineEducationView.this));
                    // Activity-hosted views have no target fragment to set.
                    if (_parentFragment != null) {
                        externalJumpDialogFragment.setTargetFragment(_parentFragment, 0);
                    }
                    // If no manager is available, the confirmation is skipped and nothing opens.
                    if (getFragmentManager() != null) {
                        externalJumpDialogFragment.show(getFragmentManager(), null);
                    }
                }
            }
        };

        // On failure, closes the spinner and shows the generic server-error toast.
        OnWebServiceErrorListener serviceErrorListener = new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException e) {
                LoadingDialog.dismissLoadingIndicator(fragmentManager);
                onEducationLinkFailure();
            }
        };

        runExtensibilityLinkService(patientContext, encounterContext, contextDictionary, getIELink, serviceErrorListener);
    }

    /**
     * Calls the web service to get the external extensibility link for Inline Education.
     *
     * @param patientContext    The PatientContext in which the request should be run
     * @param encounterContext  EncounterContext that is visible - this is the current encounter
     * @param contextDictionary ContextDictionary for each parameter being sent.
     * @param listener          The listener to call when web service is complete.
     * @param errorListener     The listener to call when web service fails.
     */
    private void runExtensibilityLinkService(PatientContext patientContext, EncounterContext encounterContext, ContextDictionary contextDictionary, OnWebServiceCompleteListener<WebUrl> listener, OnWebServiceErrorListener errorListener) {
        // The encounter-scoped call also sends the encounter's identifier and universal
        // identifier; the patient-scoped call sends only the type and context list. The encounter
        // is non-null here because the click path returns early otherwise.
        if(encounterContext != null) {
            GeneratedInlineEducationWebServiceAPI.getApi().getInlineEducationLinkEncounterContext(encounterContext)
                    .addParameter("InlineEducationType", _source.getInlineEducationContext().getValue())
                    .addParameter("ContextDictionary", contextDictionary.getContextList())
                    .addParameter("NowEncounterCSN", encounterContext.getEncounter().getIdentifier())
                    .addParameter("NowEncounterUCI", encounterContext.getEncounter().getUniversalIdentifier())
                    .setCompleteListener(listener)
                    .setErrorListener(errorListener)
                    .run();
        } else {
            GeneratedInlineEducationWebServiceAPI.getApi().getInlineEducationLinkPatientContext(patientContext)
                    .addParameter("InlineEducationType", _source.getInlineEducationContext().getValue())
                    .addParameter("ContextDictionary", contextDictionary.getContextList())
                    .setCompleteListener(listener)
                    .setErrorListener(errorListener)
                    .run();
        }
    }

    /**
     * Looks in the fragment first, then the activity; returns null when neither is set.
     */
    private FragmentManager getFragmentManager() {
        if (_parentFragment != null) {
            return _parentFragment.getFragmentManager();
        }
        else if (_parentActivity != null) {
            return _parentActivity.getSupportFragmentManager();
        }
        return null;
    }

    /**
     * Takes the package manager from the fragment's activity or from the parent activity. Returns
     * null when the fragment is detached or no host is bound. The dialog listener uses it to check
     * that some app can handle an external link.
     */
    private PackageManager getPackageManager() {
        if (_parentFragment != null && _parentFragment.getActivity() != null) {
            return _parentFragment.getActivity().getPackageManager();
        }
        else if (_parentActivity != null) {
            return _parentActivity.getPackageManager();
        }

        return null;
    }

    /**
     * Either way the dialog closes, the flag clears, so a response arriving afterwards is ignored.
     */
    @Override
    public void onDialogCanceled() {
        _showingLoading = false;
    }

    @Override
    public void onDialogDismiss() {
        _showingLoading = false;
    }

    @Override
    public void onPositiveDialogClicked() {
        //No positive button, currently
    }

    @Override
    public void onNegativeDialogClicked() {
        //No negative button, currently
    }

    /**
     * The toast context comes from whichever host is bound; with no host, nothing is shown.
     */
    private void onEducationLinkFailure() {
        if(_parentFragment != null) {
            Toast.makeText(_parentFragment.getContext(), com.brivitra.patientengagement.core.R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        } else if (_parentActivity != null) {
            Toast.makeText(_parentActivity, com.brivitra.patientengagement.core.R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Static, so it holds no implicit reference to the view; the weak reference is its only link.
     */
    private static class InlineEducationViewDiaglogListener implements ExternalJumpDialogFragment.Listener {

        private final WeakReference<InlineEducationView> _inlineEducationView;

        InlineEducationViewDiaglogListener(@NonNull InlineEducationView view) {
            _inlineEducationView = new WeakReference<>(view);
        }

        @Override
        public void onYesClicked(Uri url) {
            // Returns quietly if the view was garbage-collected before the user answered.
            InlineEducationView inlineEducationView = _inlineEducationView.get();
            if (inlineEducationView == null) {
                return;
            }

            Fragment parentFragment = inlineEducationView.getParentFragment();
            FragmentActivity parentActivity = inlineEducationView.getParentActivity();
            PackageManager packageManager = inlineEducationView.getPackageManager();
            FragmentManager fragmentManager = inlineEducationView.getFragmentManager();

            // Proceeds when the URI is non-null and at least one host object is available.
            if (url != null && (parentFragment != null || fragmentManager != null || parentActivity != null || packageManager != null)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                // NEW_TASK lets the target app start in its own task. No URI access is granted to it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Resolves the intent before launching. When no app can handle it, a fragment host
                // gets a long toast and an activity host gets no message.
                List<ResolveInfo> launchableActivities = null;
                if (inlineEducationView.getPackageManager() != null) {
                    launchableActivities = inlineEducationView.getPackageManager().queryIntentActivities(intent, 0);
                }
                if (launchableActivities == null || launchableActivities.size() <= 0) {
                    if (parentFragment != null && parentFragment.getActivity() != null) {
                        Toast.makeText(parentFragment.getActivity(), com.brivitra.patientengagement.core.R.string.wp_core_mychartweb_noapp, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    // Launches through the fragment's activity when it is attached, otherwise
                    // through the parent activity.
                    if (parentFragment != null && parentFragment.getActivity() != null) {
                        parentFragment.getActivity().startActivity(intent);
                    }
                    else if (parentActivity != null) {
                        parentActivity.startActivity(intent);
                    }
                }
            }
        }

        @Override
        public void onNoClicked(Uri url) {
            //User rejected the link, so do nothing.
        }
    }

    /**
     * Holds the name and value items sent as the ContextDictionary parameter; the click path adds
     * one item per request.
     */
    private class ContextDictionary {
        /**
         * Type value written on every item.
         */
        private final String CONTEXT_ITEM_VARIABLE_TYPE = "1";
        /**
         * Prefix joined to the INI key to form each item's Name.
         */
        private static final String EDUCATION_INI_IDENTIFIER = "EducationKeyINI^";

        private final List<ContextItem> _contextList;

        private ContextDictionary(){
            _contextList = new ArrayList<>();
        }

        private void addContextItem(String iniKey, String contextID){
            ContextItem contextItem = new ContextItem(CONTEXT_ITEM_VARIABLE_TYPE, iniKey, contextID);
            _contextList.add(contextItem);
        }

        private List<ContextItem> getContextList() {
            return _contextList;
        }

        private class ContextItem {
            @SerializedName("Type")
            private String _type;
            @SerializedName("Name")
            private String _name;
            @SerializedName("Value")
            private String _value;

            private ContextItem(String type, String iniKey, String contextID) {
                _type = type;
                _name = EDUCATION_INI_IDENTIFIER + iniKey;
                _value = contextID;
            }
        }
    }
}
