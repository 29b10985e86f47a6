/*
 * onCreateView inflates a layout holding a MyChartWebViewFragment child and, on first creation
 * only, launches its snapshot page on the healthissues tab for the session's user and current
 * account. As the child's Client, the fragment shows its loading view while a page loads and hides
 * it when the page ends or fails. It also opens PDFs in PdfViewerActivity and finishes the host
 * activity on close or logout.
 */
package epic.mychart.android.library.healthsummary;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customviews.PdfViewerActivity;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The current patient's health issues: the health summary web page on its health issues tab.
 */
public class HealthIssuesFragment extends Fragment implements MyChartWebViewFragment.Client
{
    /**
     * Assigned in onCreateView; the page callbacks below assume it is set by the time they are
     * called.
     */
    private View mLoadingView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.wp_webview_fragment, container, false);
        mLoadingView = view.findViewById(R.id.wp_webview_loading);
        MyChartWebViewFragment webViewFragment = (MyChartWebViewFragment) getChildFragmentManager().findFragmentById(R.id.wp_webviewfragment);

        // After recreation the child fragment manager restores the web fragment, so the page is
        // not launched a second time.
        if (savedInstanceState == null)
        {
            UserContext userContext = ContextProvider.get().getContext(SessionStore.getServer(), SessionStore.getUser());
            // The patient context adds the account at the local user index, which picks the
            // patient whose issues are shown.
            PatientContext patientContext = ContextProvider.get().getContext(SessionStore.getServer(), SessionStore.getUser(),
                    SessionStore.getAccount(SessionStore.getLocalUserIndex()));
            List<Parameter> parameters = new ArrayList<>();
            parameters.add(new Parameter("tab", "healthissues"));
            webViewFragment.launchPage(new MyChartWebArgs(userContext, patientContext, "snapshot", parameters));
        }
        return view;
    }

    @Override
    public boolean shouldOverrideAllowedPageLoad(Uri targetUri, boolean showWebView)
    {
        // Every page of the health summary stays in the web view.
        return false;
    }

    @Override
    public void onPageStarted(String url)
    {
        mLoadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageEnded()
    {
        mLoadingView.setVisibility(View.GONE);
    }

    @Override
    public void showAllowedPdf(Uri pdfUrl)
    {
        // PDFs leave the web view and open in PdfViewerActivity, which gets the URL as a string.
        startActivity(PdfViewerActivity.createIntent(requireContext(), pdfUrl.toString()));
    }

    @Override
    public void onClose()
    {
        // Closing the page ends the whole host activity, not just this fragment; logout below does
        // the same.
        requireActivity().finish();
    }

    @Override
    public void onError()
    {
        // Only the loading view is hidden; no error message is shown from here.
        mLoadingView.setVisibility(View.GONE);
    }

    @Override
    public void onMyChartLogout()
    {
        requireActivity().finish();
    }
}
