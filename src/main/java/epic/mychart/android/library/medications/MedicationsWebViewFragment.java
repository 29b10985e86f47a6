/*
 * Hosts a child web view fragment that loads the "medslist" page for the patient and user passed
 * to newInstance, and acts as that fragment's client by checking each page load.
 * shouldOverrideAllowedPageLoad sends pharmacy directions, phone links, organization-specific
 * refills and community account pages to native screens or other activities. When the session has
 * a now context, it also tracks a multi-page workflow in workflowActive so that pages loaded
 * mid-workflow open in a separate web activity. A local broadcast receiver, registered in
 * onCreateView and removed in onDestroyView, reloads the page when a community update or refill
 * finishes, and the page start and end callbacks show and hide a loading view.
 */
package epic.mychart.android.library.medications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.CustomWebViewActivity;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.springboard.CustomWebModeJumpActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CommunityUtils;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.TextViewUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Fragment used to open the Medications page
 */
public class MedicationsWebViewFragment extends Fragment implements MyChartWebViewFragment.Client {

    /**
     * Bundle keys under which newInstance stores its three arguments; onCreateView reads them back
     * with the same keys, so each writer and reader pair must use the same constant.
     */
    private static final String KEY_PATIENT_CONTEXT = "MedicationsWebViewFragment#KEY_PATIENT_CONTEXT";
    private static final String KEY_USER_CONTEXT = "MedicationWebViewFragment#KEY_USER_CONTEXT";
    private static final String KEY_PARAMETERS = "MedicationsWebViewFragment#KEY_PARAMETERS";

    private MyChartWebViewFragment webViewFragment;
    private View loadingView;
    private PatientContext patientContext;
    private UserContext userContext;
    /**
     * Set when a page with moworkflow=start loads under a now context, and cleared by
     * completeandclose, a logout page or onMyChartLogout; while it is set, other in-context pages
     * open in CustomWebViewActivity instead of this web view.
     */
    private boolean workflowActive = false;

    /**
     * Arguments go into a Bundle rather than fields, so they are still available when the system
     * recreates the fragment.
     */
    public static MedicationsWebViewFragment newInstance(PatientContext currentPatient, UserContext currentUser, ArrayList<Parameter> params) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(KEY_PATIENT_CONTEXT, currentPatient);
        arguments.putParcelable(KEY_USER_CONTEXT, currentUser);
        arguments.putParcelableArrayList(KEY_PARAMETERS, params);
        MedicationsWebViewFragment fragment = new MedicationsWebViewFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_webview_fragment, container, false);
        loadingView = view.findViewById(R.id.wp_webview_loading);
        // The web fragment is declared in the inflated layout, so it is looked up by id in the
        // child fragment manager rather than created here.
        webViewFragment = (MyChartWebViewFragment) getChildFragmentManager().findFragmentById(R.id.wp_webviewfragment);
        Bundle bundle = getArguments();
        // Without arguments no page is launched and both contexts stay null.
        if (bundle != null) {
            patientContext = bundle.getParcelable(KEY_PATIENT_CONTEXT);
            userContext = bundle.getParcelable(KEY_USER_CONTEXT);
            ArrayList<Parameter> params = bundle.getParcelableArrayList(KEY_PARAMETERS);
            MyChartWebArgs args = new MyChartWebArgs(userContext, patientContext, "medslist", params);
            webViewFragment.launchPage(args);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE");
        filter.addAction("epic.mychart.android.library.utilities.COMMUNITY_MEDREFILL_COMPLETE");
        // Registration happens on every view creation and is undone in onDestroyView, so the two
        // calls must stay paired or a second receiver would reload the page twice per broadcast.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(communityReceiver, filter);
        return view;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(communityReceiver);
        super.onDestroyView();
    }


    /**
     * Created with the fragment instance, so the same receiver object is registered and
     * unregistered across view recreations.
     */
    private final BroadcastReceiver communityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action becomes an empty string so the string switch cannot throw; actions
            // other than the two below are ignored.
            String action = intent.getAction() == null ? "" : intent.getAction();

            // Perform action dependent upon the result of the community management or refill workflow
            switch (action) {
                case "epic.mychart.android.library.utilities.COMMUNITY_MEDREFILL_COMPLETE":
                case "epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE":
                    reloadWebview(); // Reload the webview after the workflow to refresh data
                    break;
            }
        }
    };

    @Override
    public void onPageStarted(String url) {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMyChartLogout() {
        workflowActive = false;
    }

    @Override
    public boolean shouldOverrideAllowedPageLoad(Uri url, boolean isSameHost) {
        // The four checks that follow run whatever this value is; only the final block depends on
        // the patient having a now context.
        boolean hasContext = !TextUtil.isEmpty(SessionStore.getCurrentAccount().getNowContextId());
        String workflow = "";
        Set<String> paramList = url.getQueryParameterNames();
        String widgetId;

        //Some workflow are out of now context and should always be handled the same, for instance directions to pharmacy
        // If in Pharmacy Location Workflow
        if (paramList.contains("destination")) {
            // get the needed param
            String destination = url.getQueryParameter("destination");
            // This is checked first, so a URL with a destination parameter is treated as
            // directions even if it also carries orgID or other parameters.
            TextViewUtils.showDirections((MyChartActivity)getActivity(), destination, "Directions to pharmacy", webViewFragment.getWebview());
            return true;
        }
        // If a phone number to call
        else if (url.toString().contains("tel:")) {
            // get the number
            String phoneNumber = url.toString().substring(new String("tel:").length());
            // The number is everything after the first four characters of the URL string, e.g.
            // tel:5551234 gives 5551234.
            TextViewUtils.callPhoneNumber((MyChartActivity)getActivity(), phoneNumber);
            return true;
        }
        else if (paramList.contains("orgID")) {
            String orgId = url.getQueryParameter("orgID");
            // Spaces in the decoded query value are turned back into plus signs, e.g. "ab c"
            // becomes "ab+c".
            if (orgId.contains(" ")) {
                orgId = orgId.replace(' ', '+');
            }
            String orgName = "";
            if (paramList.contains("orgName")) {
                orgName = url.getQueryParameter("orgName");
            }

            // Fixed rx and context values, plus the selected prescription IDs from this URL, are
            // handed to CustomWebModeJumpActivity together with the medslist mode, orgId and
            // orgName.
            HashMap<String, String> parameters = new HashMap<>();
            try {
                parameters.put("rx", "1");
                parameters.put("context", "5");
                parameters.put("selectedPrescriptionIDs", url.getQueryParameter("selectedPrescriptionIDs"));
            } catch (Exception ex) {
                // Don't need to add prescription IDs
            }

            startActivity(CustomWebModeJumpActivity.createIntentWithParams(getActivity(), getString(R.string.wp_medications_title), "medslist", parameters, true, orgId, orgName));
            return true;
        }
        else if (url.toString().contains("/Community/UpdateData")) {
            // Opens community account management for the medication context; communityReceiver
            // reloads this page when a community update is later broadcast.
            startActivity(CommunityUtils.getManageAccountsIntent(getActivity(), IH2GManageMyAccountComponentAPI.CommunityUpdateContext.MEDICATION));
            return true;
        }
        // If they have a Now Context
        else if (hasContext) {
            // workflow stays empty when the URL has no moworkflow parameter, so none of the
            // workflow branches below can match on it.
            if (paramList.contains("moworkflow")) {
                workflow = url.getQueryParameter("moworkflow").toLowerCase();
            }
            // In the Providers workflow
            if (paramList.contains("mode") && "provider".equals(url.getQueryParameter("mode").toLowerCase())) {
                // Build the new web parameters with the widget mode
                ArrayList<Parameter> params = new ArrayList<>();
                try {
                    // Both values are URL-encoded before being passed on; if encoding fails
                    // partway, only the parameters already added are used.
                    widgetId = URLEncoder.encode(url.getQueryParameter("widgetmode"), "UTF-8");
                    params.add(new Parameter("widgetmode", widgetId));
                    // Get the encoded ID
                    String encodedId = URLEncoder.encode(url.getQueryParameter("id"), "UTF-8");
                    params.add(new Parameter("id", encodedId));
                } catch (UnsupportedEncodingException e) {
                    // do nothing
                }
                // Build the web args for the new provider
                String modeName = url.getQueryParameter("mode");
                // mode is passed with its original case, since only the comparison above
                // lowercased it. The provider page opens in its own MyChartWebViewFragment inside
                // ComponentActivity.
                MyChartWebArgs args = new MyChartWebArgs(userContext, patientContext, modeName, params);

                MyChartWebViewFragment fragment = MyChartWebViewFragment.newInstance(args);
                startActivity(ComponentActivity.createIntent(getActivity(), fragment));
                return true;
            }
            else if (url.toString().contains("/Community/Manage")) {
                startActivity(WebCommunityManageMyAccountsActivity.createIntent(getContext()));
                return true;
            }
            else if (url.toString().contains("/Home/Logout") || url.toString().contains("bye.asp")) {
                // Logout clears the workflow but does not return here, so the load still reaches
                // the final return false.
                workflowActive = false;
            }
            else if ("completeandclose".equalsIgnoreCase(workflow)) {
                // Ends the workflow and lets this closing page load in place.
                workflowActive = false;
                return false;
            }
            else if (workflowActive && !(url.toString().contains("moworkflow") && url.toString().contains("start"))) {
                // The URL is forwarded together with the allowed hosts of this web view and the
                // isSameHost flag.
                startActivity(CustomWebViewActivity.createIntent(getContext(), url.toString(), webViewFragment.getAllowedHosts(), SpringboardFeature.MEDICATIONS_LIST.getName(getContext()), isSameHost));
                return true;
            }
            else if ("start".equalsIgnoreCase(workflow)) {
                workflowActive = true;
            }
        }
        // false leaves the URL to the web view fragment; true is returned only after this method
        // has started another screen or action.
        return false;
    }

    @Override
    public void onPageEnded() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onError() {
    }

    @Override
    public void onClose() {
    }

    @Override
    public void showAllowedPdf(Uri uri)  { }

    public MyChartWebViewFragment getWebViewFragment() {
        return webViewFragment;
    }

    /**
     * Called by communityReceiver; it delegates to the child web fragment, which is found in
     * onCreateView.
     */
    public void reloadWebview() {
        webViewFragment.reloadWebview();
    }

}
