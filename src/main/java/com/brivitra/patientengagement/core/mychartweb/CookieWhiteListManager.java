package com.brivitra.patientengagement.core.mychartweb;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide singleton holding cookie names; the set is not synchronized.
 */
public class CookieWhiteListManager {

    private final static CookieWhiteListManager ourInstance = new CookieWhiteListManager();
    private final Set<String> _whiteList;

    public static CookieWhiteListManager getInstance() {
        return ourInstance;
    }

    private CookieWhiteListManager() {
        _whiteList = new HashSet<>();
    }

    /**
     * @param cookie The name of the cookie which you want to add to the white list.
     */
    public void addCookieToWhiteList(@NonNull String cookie) {
        _whiteList.add(cookie);
    }

    /**
     * @param cookie The name of the cookie which you want to remove from the white list.
     */
    public void removeCookieFromWhiteList(@NonNull String cookie) {
        _whiteList.remove(cookie);
    }

    public void clearAllCookiesFromWhiteList() {
        _whiteList.clear();
    }

    public Set<String> getCookiesInWhiteList() {
        // Returns a copy, so callers cannot change the white list through the result.
        return new HashSet<>(_whiteList);
    }
}
