/*
 * Shows a legal page, the license agreement or the privacy statement, in a WebView chosen by the
 * ID given to newInstance. The ID goes into the arguments bundle and is read back in onCreateView,
 * which sets the title and the page to load; onStart reports the matching screen name to the
 * application's analytics, and the title back button goes back in the host activity.
 */
package com.pririza.android.main;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pririza.android.R;

public class EULAFragment extends Fragment implements View.OnClickListener {

    /**
     * Any value other than Constants.EULA_INTENT or Constants.PRIVACY_INTENT leaves the title
     * unset, loads nothing and sends no tracking.
     */
    protected int mFragmentID = 0;
    @BindView(R.id.eula_text)
    WebView mWebView = null;
    @BindView(R.id.title_text)
    TextView mTitleText = null;
    @BindView(R.id.title_back_button)
    ImageView mBackButton;

    /**
     * The ID is kept in this field and in the arguments bundle, so a fragment recreated by the
     * system restores it.
     */
    public static EULAFragment newInstance(int fragmentID) throws IllegalAccessException, java.lang.InstantiationException {

        // Reflective creation throws the two checked exceptions, which is why newInstance declares
        // them.
        EULAFragment fragment = EULAFragment.class.newInstance();
        fragment.mFragmentID = fragmentID;
        Bundle args = new Bundle();
        args.putInt("fragmentID", fragmentID);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_eula, container, false);
        if (getArguments() != null) {
            // The stored argument takes priority; the field's current value is only the fallback.
            mFragmentID = getArguments().getInt("fragmentID", mFragmentID);
        }
        // Binding fills the three @BindView fields, so it has to run before the back button and
        // WebView are used below.
        ButterKnife.bind(this,v);

        mBackButton.setOnClickListener(this);

        mWebView.getSettings().setJavaScriptEnabled(true);
        // Setting a WebViewClient keeps link taps loading inside this WebView instead of going to
        // an external browser.
        mWebView.setWebViewClient(new WebViewClient());

        switch (mFragmentID) {

            case Constants.EULA_INTENT:
                mTitleText.setText("License Agreement");
                mWebView.loadUrl("https://feeds.provider.example/portals/221/MobileAssets/MobileAndroid_EULA.htm");
                break;

            case Constants.PRIVACY_INTENT:
                mTitleText.setText("Privacy Statement");
                mWebView.loadUrl("https://feeds.provider.example/global-legal/global-arrow-privacy-page.aspx");
                break;

            default:
                break;
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The application object must be an AnalyticsApplication, otherwise the cast throws.
        switch (mFragmentID) {
            case Constants.EULA_INTENT:
                ((AnalyticsApplication) getActivity().getApplicationContext()).sendTrackerInfo("EULA");
                break;

            case Constants.PRIVACY_INTENT:
                ((AnalyticsApplication) getActivity().getApplicationContext()).sendTrackerInfo("Privacy");
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the title back button is handled; taps on other views do nothing.
        switch (v.getId()) {
            case R.id.title_back_button:
                getActivity().onBackPressed();
                break;
        }
    }
}
