/*
 * Normalizes link strings, decides whether a link stays on the web-service server or a list of
 * allowed hosts, and opens links through a view intent. Every host comparison goes through
 * getHost, which first applies formatUrl so that bare hosts parse and then lowercases the host.
 * hostMatches accepts the host itself or any subdomain of it. hostInList, applyParams and
 * isExternalUrl build on hostMatches, and the open methods all route to openInBrowser.
 */
package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.springboard.CustomFeature;

import java.util.List;
import java.util.Locale;

/**
 * URL helpers: normalizing links, matching hosts against the hosts a web view may show, and
 * opening links in the browser.
 */
public final class UrlUtils
{
    private UrlUtils() {
    }

    /**
     * @return The trimmed URL with "https://" added when it has no scheme; "" for null.
     */
    public static String formatUrl(String url) {
        // Null becomes "" so callers can concatenate or parse the result without a null check.
        if (url == null) {
            return "";
        }
        String trimmed = url.trim();
        // Any parsed scheme keeps the URL as it is, not just http or https. An empty string is
        // returned without a scheme added.
        if (trimmed.isEmpty() || Uri.parse(trimmed).getScheme() != null) {
            return trimmed;
        }
        return "https://" + trimmed;
    }

    /**
     * @return The URL without its fragment.
     */
    public static String getBaseUrl(String url) {
        if (url == null) {
            return null;
        }
        // Example: "a/b#top" gives "a/b". A URL without # is returned whole, only trimmed.
        int hash = url.indexOf('#');
        return (hash >= 0 ? url.substring(0, hash) : url).trim();
    }

    /**
     * Adds the URL's host to the allowed hosts unless it is there already.
     */
    public static void applyParams(String url, List<String> allowedHosts) {
        String host = getHost(url);
        // hostInList also matches subdomains, so a host under one already listed is not added
        // again. The caller's list is changed in place.
        if (!TextUtil.isEmpty(host) && !hostInList(url, allowedHosts)) {
            allowedHosts.add(host);
        }
    }

    private static String getHost(String url) {
        if (url == null) {
            return null;
        }
        // formatUrl gives bare hosts a scheme, which Uri needs to find a host at all. Locale.US
        // keeps the lowercasing independent of the device language.
        String host = Uri.parse(formatUrl(url)).getHost();
        return host == null ? null : host.toLowerCase(Locale.US);
    }

    /**
     * @return True if the URL's host is the host, or a subdomain of it. Case is ignored.
     */
    public static boolean hostMatches(String url, String host) {
        String urlHost = getHost(url);
        if (TextUtil.isEmpty(urlHost) || TextUtil.isEmpty(host)) {
            return false;
        }
        String other = host.toLowerCase(Locale.US);
        // Requiring a dot before the suffix keeps "xa.org" from matching "a.org", while "x.a.org"
        // does match.
        return urlHost.equals(other) || urlHost.endsWith("." + other);
    }

    /**
     * @return True if the URL's host matches one of the hosts (each may be a host or a URL).
     */
    public static boolean hostInList(String url, List<String> hosts) {
        if (hosts == null) {
            return false;
        }
        for (String host : hosts) {
            String bare = host != null && host.contains("/") ? getHost(host) : host;
            if (hostMatches(url, bare)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return True if the URL leaves the organization's server and the allowed hosts.
     */
    public static boolean isExternalUrl(String url, List<String> allowedHosts) {
        if (TextUtil.isEmpty(url)) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        // Links with a non-web scheme such as mailto or tel are never external here. A link
        // without any scheme goes on to the host checks.
        if (scheme != null && !scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
            return false;
        }
        // The web-service server's host and its subdomains are always treated as internal,
        // whatever the allowed list holds.
        if (hostMatches(url, getHost(MyChartManager.getUrlForWebServices()))) {
            return false;
        }
        return !hostInList(url, allowedHosts);
    }

    /**
     * Opens the URL in the app that handles it, usually the browser.
     */
    public static void openInBrowser(Activity activity, String url) {
        if (TextUtil.isEmpty(url)) {
            return;
        }
        // The intent gets the formatted URL, so a bare host opens as https, while the URL as given
        // is passed alongside it.
        TextViewUtils.launchIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(formatUrl(url))), url, false, 0,
                CustomFeature.LaunchType.WEB);
    }

    /** Same as {@link #openInBrowser(Activity, String)}. */
    public static void openUrl(Activity activity, String url) {
        openInBrowser(activity, url);
    }

    /** Same as {@link #openInBrowser(Activity, String)}. */
    public static void open(Activity activity, String url) {
        openInBrowser(activity, url);
    }
}
