/*
 * Each constant pairs the mode string sent to the server with the path segments that decide
 * whether a load of that mode succeeded, is passing through, or failed. The only mutable state,
 * the cached direct url, lives on the enum constants themselves, so every user of a mode in the
 * process shares it until it is cleared. A null segment array means the mode has no such pages:
 * KEEP_ALIVE ignores no page, so any page other than KeepAlive ends its load as a failure.
 */
package com.brivitra.patientengagement.core.mychartweb;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The MyChart web modes that WebSessionManager loads in its background web view to set up, keep
 * alive and end the web session. Each mode knows the pages that end its load: a load that ends on
 * one of its last pages succeeded, a page it ignores is passed through, any other page failed.
 * The direct url the server gives for a mode is cached until {@link #clearCachedDirectUrls()}.
 */
enum WebSessionModeEnum {
    /**
     * Signs in to the web site with a login token and ends on its inside page.
     */
    INIT_MODE("init", new String[]{"inside.asp", "Home"}, new String[]{"default.asp"}),
    /**
     * Pings the web site so that its session does not time out.
     */
    KEEP_ALIVE("keepalive", new String[]{"KeepAlive"}, null),
    /**
     * Pings the classic pages of the web site so that their session does not time out.
     */
    KEEP_ALIVE_ASP("keepaliveasp", new String[]{"keepalive.asp"}, null),
    /**
     * Signs out of the web site, ending on its good-bye or logout page.
     */
    LOGOUT("logout", new String[]{"bye.asp", "Logout", "default.asp"}, null);

    @NonNull
    private final String _mode;
    @Nullable
    private final String[] _lastPathSegments;
    /**
     * INIT_MODE ignores default.asp, while LOGOUT counts the same page as a success.
     */
    @Nullable
    private final String[] _ignorePathSegments;
    /**
     * Held per constant and never set by the constructor, so every mode starts with no cached url.
     */
    @Nullable
    private String _cachedRedirectURL;

    WebSessionModeEnum(@NonNull String mode, @Nullable String[] lastPathSegments, @Nullable String[] ignorePathSegments) {
        _mode = mode;
        _lastPathSegments = lastPathSegments;
        _ignorePathSegments = ignorePathSegments;
    }

    /**
     * @return The mode sent to the server.
     */
    @NonNull
    String getMode() {
        return _mode;
    }

    /**
     * @return The last path segments of the pages on which a load of this mode succeeded.
     */
    @Nullable
    String[] getLastPathSegments() {
        return _lastPathSegments;
    }

    /**
     * @return The last path segments of the pages a load of this mode passes through.
     */
    @Nullable
    String[] getIgnorePathSegments() {
        return _ignorePathSegments;
    }

    /**
     * @return True if a direct url of this mode is cached.
     */
    boolean hasCachedDirectUrl() {
        return _cachedRedirectURL != null;
    }

    /**
     * @return The cached direct url of this mode, or null.
     */
    @Nullable
    String getCachedRedirectURL() {
        return _cachedRedirectURL;
    }

    /**
     * Caches the direct url of this mode.
     *
     * @param redirectURL The direct url.
     */
    void cacheDirectUrl(@Nullable String redirectURL) {
        // Passing null clears only this mode's url, while clearCachedDirectUrls clears the urls of
        // all modes.
        _cachedRedirectURL = redirectURL;
    }

    /**
     * Clears the cached direct urls of all modes.
     */
    static void clearCachedDirectUrls() {
        // Walks every constant, since each one caches its own url.
        for (WebSessionModeEnum mode : values()) {
            mode._cachedRedirectURL = null;
        }
    }
}
