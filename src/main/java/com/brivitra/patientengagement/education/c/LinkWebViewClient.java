package com.brivitra.patientengagement.education.c;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * WebViewClient that monitors user clicking on a link and decides what to do based on:
 * 1) Whether the link uses a web scheme (http/https)
 * 2) Whether the specific host/website is in the set of allowed hosts
 * 3) Whether the file type is a PDF
 * The results are handled like so:
 * 1) Not a web scheme -> Notify the listener to open an external app
 * 2) Text file, or host not in the set -> Notify the listener that the website is blocked
 * 3) In the set, not PDF -> Load the page
 * 4) In the set, yes PDF -> Notify the listener that a PDF was opened
 * Notifies listener based on some page load events.
 */
class LinkWebViewClient extends WebViewClient {
    @NonNull
    private final LinkListener listener;
    @NonNull
    private final Set<String> allowedHosts;
    private Timer refreshTimer;

    /**
     * Copies the hosts into a private set, so later changes to the caller's collection do not
     * change which hosts are allowed.
     */
    LinkWebViewClient(@NonNull LinkListener listener, @NonNull Collection<String> allowedHosts) {
        this.listener = listener;
        this.allowedHosts = new HashSet<>();
        this.allowedHosts.addAll(allowedHosts);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        return handleUrl(view, uri);
    }

    /**
     * This String-based overload goes through handleUrl too, so both callback paths classify links
     * the same way.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        return handleUrl(view, uri);
    }

    /**
     * Handles a URL, receiving a Uri object.
     * @param view WebView attempting load the URL.
     * @param uri Uri of the URL.
     * @return Whether the URL was handled by this logic, meaning the default WebView logic should not be hit.
     */
    private boolean handleUrl(WebView view, Uri uri) {
        UrlType2 type = classifyUrl(uri);
        boolean handled = true;
        switch (type) {
            case ExternalApp:
                listener.onExternalApp(uri);
                break;
            case AllowedPdf:
                listener.onPdfOpened(uri);
                break;
            case DisallowedWebsite:
                listener.onWebsiteBlocked(uri);
                break;
            case DisallowedPdf:
                listener.onExternalApp(uri);
                break;
            case Error:
                listener.onLoadFailed();
                break;
            case AllowedWebsite:
            default:
                handled = false;
                break;
        }
        // Only handled links stop loading; an allowed website returns false so the WebView loads
        // it itself.
        if(handled) {
            view.stopLoading();
        }
        return handled;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Cancels the load timeout so a page that has finished is never reported as failed
        // afterwards.
        if(refreshTimer != null) {
            refreshTimer.cancel();
        }
        listener.onPageFinished2(url);
    }

    @Override
    public void onPageStarted(final WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Cancels the previous page's timer so only the newest load can time out.
        if(refreshTimer != null) {
            refreshTimer.cancel();
        }
        // Treat a page that has not finished loading within 20 seconds as a failed load. The
        // listener is told on the view's UI thread, not on the timer's thread.
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoadFailed();
                    }
                });
            }
        }, 20000);
        listener.onPageStarted2(url);
    }

    @Override
    public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error) {
        // This overload also fires for failing subresources, so only a failed main-frame request
        // closes the view through onLoadFailed.
        super.onReceivedError(view, request, error);
        if (request.isForMainFrame()) {
            listener.onLoadFailed();
        }
    }

    /**
     * Classifies a URI based on file type and host name.
     * @param uri URI to be classified.
     * @return Enum result of classification.
     */
    private UrlType2 classifyUrl(Uri uri) {
        String scheme = uri.getScheme();
        // Order matters: non-web schemes such as mailto go to an external app before any other
        // check, and the .txt check comes before the host check, so a text file is blocked even on
        // an allowed host.
        if (!"http".equalsIgnoreCase(scheme)
                && !"https".equalsIgnoreCase(scheme)) {
            // Occurs if it's a mailto link or any other link meant for an external app.
            return UrlType2.ExternalApp;
        } else if (uri.toString().toLowerCase().endsWith(".txt")) {
            return UrlType2.DisallowedWebsite;
        } else if (isAllowedHost(uri)) {
            if (isPdf(uri)) {
                return UrlType2.AllowedPdf;
            } else {
                return UrlType2.AllowedWebsite;
            }
        } else {
            return UrlType2.DisallowedWebsite;
        }
    }

    /**
     * Returns whether a given URI points to a PDF.
     * @param uri URI to be checked.
     * @return Whether that URI is considered to point to a PDF.
     */
    private boolean isPdf(Uri uri) {
        // Compares the whole URI string case-insensitively, so "file.PDF" matches but
        // "file.pdf?x=1" does not.
        return uri.toString().toLowerCase().endsWith(".pdf");
    }

    /**
     * Returns whether a given URI is pointing to a host that is in the set of allowed hosts.
     * @param uri URI to be checked.
     * @return Whether the host is allowed.
     */
    private boolean isAllowedHost(Uri uri) {
        // A null or blank host is never allowed. Otherwise the host must equal an allowed entry,
        // ignoring case; a subdomain of an allowed host does not match.
        String hostName = uri.getHost();
        if (!StringUtils.isNullOrWhiteSpace(hostName)) {
            boolean fromAllowedUrl = false;
            for (String allowedHost : allowedHosts) {
                if (hostName.equalsIgnoreCase(allowedHost)) {
                    fromAllowedUrl = true;
                    break;
                }
            }
            return fromAllowedUrl;
        }
        return false;
    }

    /**
     * Callbacks raised by the client; the URL variants receive the link that was intercepted.
     */
    interface LinkListener {

        void onWebsiteBlocked(Uri url);

        void onExternalApp(Uri url);

        void onPdfOpened(Uri url);

        void onLoadFailed();

        void onPageStarted2(String url);

        void onPageFinished2(String url);

    }

    /**
     * Enum representing the different types of Uri behavior we need to implement.
     */
    enum UrlType2 {
        AllowedWebsite,
        DisallowedWebsite,
        AllowedPdf,
        DisallowedPdf,
        ExternalApp,
        Error
    }
}
