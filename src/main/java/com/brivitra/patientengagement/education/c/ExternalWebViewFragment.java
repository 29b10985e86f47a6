/*
 * Shows a web page in a full-screen WebView with menu items for back, forward and opening the
 * current page in another app. newInstance stores the start URI and the allowed host list in the
 * arguments. onCreate reads them back, and onCreateView then attaches a LinkWebViewClient built
 * from that list, relying on the lifecycle running onCreate first. The client reports its link
 * decisions and page loads through the LinkListener methods. These send blocked sites to a
 * confirmation dialog, other schemes and PDFs to an external app, and failures to the
 * CloseListener.
 */
package com.brivitra.patientengagement.education.c;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.mychartweb.ExternalJumpDialogFragment;
import com.brivitra.patientengagement.education.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A full screen webview (along with a little toolbar thing) that displays a website.
 * Has toolbar buttons for back and forward navigation.
 * Uses LinkWebViewClient to handle links.
 */

public class ExternalWebViewFragment extends Fragment implements ExternalJumpDialogFragment.Listener, LinkWebViewClient.LinkListener {

    /**
     * Bundle keys under which newInstance stores the start URI and host list and onCreate reads
     * them back.
     */
    private static final String KEY_URL = "ExternalWebViewFragment.KEY_URL";
    private static final String KEY_ALLOWED_HOSTS = "ExternalWebViewFragment.KEY_ALLOWED_HOSTS";
    /**
     * Set in onCreateView and null before then, so every use checks it first.
     */
    @Nullable
    private WebView webView;
    /**
     * Found in onCreateOptionsMenu; until the menu exists these stay null and
     * updateNavigationButtons skips them.
     */
    @Nullable
    private MenuItem backItem;
    @Nullable
    private MenuItem forwardItem;
    /**
     * Hosts that LinkWebViewClient lets load in place; without them onCreateView requests a close
     * instead of showing anything.
     */
    @Nullable
    private List<String> allowedHosts;
    /**
     * Loaded only on a fresh view; after recreation the saved WebView history is restored instead.
     */
    @Nullable
    private Uri url;
    /**
     * Told when the page can't be shown; with none set, failures leave the fragment open.
     */
    @Nullable
    private CloseListener closeListener;

    /**
     * The framework recreates fragments through this no-argument constructor, so inputs travel in
     * the arguments set by newInstance.
     */
    public ExternalWebViewFragment() {
    }

    /**
     * The arguments outlive fragment recreation, unlike plain fields; the host list is an
     * ArrayList because putStringArrayList takes one.
     */
    @NonNull
    public static ExternalWebViewFragment newInstance(@NonNull Uri initialUrl, @NonNull ArrayList<String> allowedHosts) {
        ExternalWebViewFragment fragment = new ExternalWebViewFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_URL, initialUrl);
        args.putStringArrayList(KEY_ALLOWED_HOSTS, allowedHosts);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Updates state of the navigation buttons, enabling them if can go that direction, and vice versa.
     */
    private void updateNavigationButtons() {
        if (backItem != null) {
            boolean canGoBack = webView != null && webView.canGoBack();
            backItem.setEnabled(canGoBack);
        }
        if (forwardItem != null) {
            boolean canGoForward = webView != null && webView.canGoForward();
            forwardItem.setEnabled(canGoForward);
        }
    }

    /**
     * Show the external jump dialog.
     * @param url
     */
    private void showExternalJumpDialog(Uri url) {
        // Without a fragment manager the dialog can't be shown and the link is dropped.
        if (getFragmentManager() == null) {
            return;
        }
        ExternalJumpDialogFragment externalJumpDialogFragment = ExternalJumpDialogFragment.newInstance(url);
        // The dialog gets this fragment, which implements its Listener, as its target for the yes
        // and no answers.
        externalJumpDialogFragment.setTargetFragment(this, 0);
        externalJumpDialogFragment.show(getFragmentManager(), null);
    }

    /**
     * Opens the given URI in an external app.
     * @param url
     */
    private void openExternally(Uri url) {
        if (url == null || getActivity() == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        // FLAG_ACTIVITY_NEW_TASK starts the intent in a new task
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Querying first avoids the ActivityNotFoundException that startActivity throws when no
        // app handles the URI; a long toast is shown in that case.
        List<ResolveInfo> activities = getActivity().getPackageManager().queryIntentActivities(intent, 0);
        boolean canAppOpenLink = activities != null && activities.size() > 0;

        if (canAppOpenLink) {
            getActivity().startActivity(intent);
        } else {
            Toast.makeText(getActivity(), R.string.wp_core_mychartweb_noapp, Toast.LENGTH_LONG).show();
        }
    }

    // ####################################
    /////// fragment class overrides ///////
    // ####################################

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Put a listener on the back button to go back
        View view = getView();
        // The root view has to be focusable and focused to receive key events, so this listener
        // sees the back key.
        if (view != null) {
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            view.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acts only on key release; back is consumed while the WebView has history,
                    // otherwise returning false lets the activity handle it as usual.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        if (webView != null && webView.canGoBack()) {
                            webView.goBack();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().containsKey(KEY_URL)) {
                url = getArguments().getParcelable(KEY_URL);
            }
            if (getArguments().containsKey(KEY_ALLOWED_HOSTS)) {
                allowedHosts = getArguments().getStringArrayList(KEY_ALLOWED_HOSTS);
            }
        }
        // Without this, onCreateOptionsMenu isn't called for this fragment and the navigation
        // items never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates only when the back item is missing, so repeated calls on the same menu add no
        // duplicates; forward is then looked up in the same menu.
        backItem = menu.findItem(R.id.wp_education_web_menu_back);
        if (backItem == null) {
            inflater.inflate(R.menu.wp_education_web_menu, menu);
            backItem = menu.findItem(R.id.wp_education_web_menu_back);
        }
        forwardItem = menu.findItem(R.id.wp_education_web_menu_forward);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_education_external_webview, container, false);
        webView = view.findViewById(R.id.wp_education_external_webview_webview);
        if (webView == null) {
            //In non-exception cases this shouldn't happen.
            return null;
        }
        // With no host list the link client can't be built, so the fragment asks to close and
        // returns no view.
        if (allowedHosts != null) {
            webView.setWebViewClient(new LinkWebViewClient(this, allowedHosts));
        } else {
            onLoadFailed();
            return null;
        }
        webView.setWebChromeClient(new FullscreenChromeClient());

        // Pages run JavaScript, load zoomed out to fit the screen, and can be pinch-zoomed without
        // on-screen zoom buttons.
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        // On recreation the history saved by onSaveInstanceState is restored rather than reloading
        // the start page; a fresh view with no URL closes like a failed load.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            if (url != null) {
                webView.loadUrl(url.toString());
            } else {
                onLoadFailed();
                return null;
            }
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Back and forward report the item handled even when the WebView can't move; launch opens
        // the page currently shown, not the start URI.
        if (item.getItemId() == R.id.wp_education_web_menu_back) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            }
            return true;
        } else if (item.getItemId() == R.id.wp_education_web_menu_forward) {
            if (webView != null && webView.canGoForward()) {
                webView.goForward();
            }
            return true;
        } else if (item.getItemId() == R.id.wp_education_web_menu_launch_external) {
            if (webView != null && webView.getUrl() != null) {
                openExternally(Uri.parse(webView.getUrl()));
            }
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the history into the bundle that onCreateView later hands to restoreState.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    // ####################################
    ///// ExternalJumpDialogFragment.Listener //////
    // ####################################

    @Override
    public void onYesClicked(Uri url) {
        openExternally(url);
    }

    @Override
    public void onNoClicked(Uri url) {

    }

    // ####################################
    ///////// LinkListener overrides /////////
    // ####################################

    @Override
    public void onWebsiteBlocked(Uri url) {
        // Hosts outside the allowed list never load here; the user is asked first whether to open
        // them elsewhere.
        showExternalJumpDialog(url);
    }

    @Override
    public void onExternalApp(Uri url) {
        openExternally(url);
    }

    @Override
    public void onPdfOpened(Uri url) {
        // PDFs from allowed hosts go to an external app the same way as links with other schemes.
        onExternalApp(url);
    }

    @Override
    public void onLoadFailed() {
        // Reached for a missing host list or URL, a failed main-frame request, or a page not
        // finished within 20 seconds; the listener decides how to close.
        if(closeListener != null) {
            closeListener.onCloseRequested();
        }
    }

    @Override
    public void onPageStarted2(String url) {
        updateNavigationButtons();
    }

    @Override
    public void onPageFinished2(String url) {
        updateNavigationButtons();
    }

    public void setCloseListener(@Nullable CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    // ####################################
    //////////////// FullscreenChromeClient ///////////////
    // ####################################

    /**
     * Extension of WebChromeClient that allows for the rendering of videos in full screen.
     */
    private class FullscreenChromeClient extends WebChromeClient {
        /**
         * Kept from onShowCustomView so onHideCustomView can detach the view and report it hidden.
         */
        private CustomViewCallback customViewCallback;
        private View customView;

        @Nullable
        @Override
        public Bitmap getDefaultVideoPoster() {
            return null;
        }

        @Override
        public void onHideCustomView() {
            // Leaves full screen and detaches the video view, then tells the WebView through its
            // callback that the view is gone.
            if (customView != null && getActivity() != null) {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                ((ViewGroup) customView.getParent()).removeView(customView);
                customView = null;
                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                    customViewCallback = null;
                }
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A view still shown from an earlier call is detached first so two don't stack on the
            // window.
            if (customView != null) {
                ((ViewGroup) customView.getParent()).removeView(customView);
            }
            if (getActivity() == null) {
                return;
            }
            customViewCallback = callback;
            customView = view;
            // The video view covers the whole activity content, centered, while the window is full
            // screen.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().addContentView(customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
    }

    public interface CloseListener {
        void onCloseRequested();
    }
}
