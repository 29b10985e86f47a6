/*
 * Shows a web page in the EULA layout. onCreateView binds the views, sets the title from ARG_TITLE
 * and loads ARG_URL into the WebView. The back button hands control to the activity's back
 * handling.
 */
package com.pririza.android.test;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;

import com.pririza.android.R;

/**
 * Test screen: shows the page at the URL in its arguments under the given title, in the
 * layout of the legal pages.
 */
public class WebViewFragment extends Fragment implements View.OnClickListener {

    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_URL = "ARG_URL";

    WebView mWebView;
    TextView mTitleText;
    ImageView mBackButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_eula, container, false);
        ButterKnife.bind(this, v);

        mBackButton.setOnClickListener(this);
        // With a WebViewClient set, links open inside this WebView instead of being handed to
        // another app.
        mWebView.setWebViewClient(new WebViewClient());

        // With no arguments the title stays as the layout has it and nothing is loaded.
        if (getArguments() != null) {
            mTitleText.setText(getArguments().getString(ARG_TITLE));
            mWebView.loadUrl(getArguments().getString(ARG_URL));
        }
        return v;
    }

    @Override
    public void onClick(View v) {
        // Only the back button has this listener, but the id check keeps other views from
        // triggering a back press.
        if (v.getId() == R.id.title_back_button) {
            getActivity().onBackPressed();
        }
    }
}
