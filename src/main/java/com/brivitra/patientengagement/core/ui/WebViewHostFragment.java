/*
 * Hosts one WebView that loads the URL given to newInstance, with no navigation chrome of its own.
 * The URL travels as a Parcelable in the fragment arguments, is read back in onCreate, and is
 * loaded in onViewCreated once onCreateView has inflated the layout and kept the WebView. While
 * creating the view it also finds a component host, first the parent fragment and then the
 * activity, and passes it a title from the arguments.
 */
package com.brivitra.patientengagement.core.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.model.WebUrl;

/**
 * A simple Fragment that will host a basic WebView component within a page in the app.  The fragment does not have any navigation chrome and only hosts the WebView itself.  It is meant to be
 * hosted in a component frame.
 */
public class WebViewHostFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the URL and onCreate reads it back.
     */
    private static final String KEY_WEB_URL = "WebViewHostFragment.KEY_WEB_URL";

    private WebView _webView;
    private WebUrl _url;

    public static WebViewHostFragment newInstance(final WebUrl url) {
        WebViewHostFragment fragment = new WebViewHostFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_WEB_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Android recreates fragments through this no-argument constructor, so the URL must travel in
     * the arguments rather than as a constructor parameter.
     */
    public WebViewHostFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null != getArguments()) {
            _url = getArguments().getParcelable(KEY_WEB_URL);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.wp_simple_webview_host_fragment, container, false);
        _webView = (WebView) view.findViewById(R.id.wp_simplewebviewhost_webview);

        // Any WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        WebViewClient client = new WebViewClient();
        _webView.setWebViewClient(client);
        Bundle data = getArguments();
        if(data != null) {
            String key = null;
            IComponentHost host = getComponentHost();
            String title = data.getString(key);
            if(host != null) {
                host.setComponentTitle(title);
            }
        }

        return view;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Settings are applied before loadUrl so the first page load already uses them. JavaScript
        // is on, caching is off so each load is fetched fresh, and mixed content runs in
        // compatibility mode.
        WebSettings settings = _webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        _webView.loadUrl(_url.getUrl());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the WebView reference once the fragment leaves its context.
        _webView = null;
    }

    /**
     * A parent fragment that implements IComponentHost takes priority over the activity. Returns
     * null when neither implements it.
     */
    private IComponentHost getComponentHost() {
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost) getParentFragment();
        } else if (getActivity() instanceof IComponentHost) {
            return (IComponentHost) getActivity();
        }
        return null;
    }
}
