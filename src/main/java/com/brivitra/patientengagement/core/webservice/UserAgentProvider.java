package com.brivitra.patientengagement.core.webservice;

import android.os.Build;

/**
 * Singleton instance responsible for provide a user agent to outgoing web calls.
 */

public class UserAgentProvider {

    private String _userAgentPrefix;
    private final String _appVersion;
    private final String _modelName;
    private final String _osVersion;
    private static final String DEFAULT_USER_AGENT = "Epic";

    private static UserAgentProvider _instance;


    private UserAgentProvider(String appVersion, String modelName, String osVersion){
        _appVersion = appVersion;
        _modelName = modelName;
        _osVersion = osVersion;
        _userAgentPrefix = DEFAULT_USER_AGENT;
    }

    /**
     * Gets the instance of the UserAgent provider. Note that this does not use a session due to the fact that it is probable
     * that this will be used before a user logs into a specific organization.
     * @return Instance of user agent provider, or a new one if none exist.
     */
    public static UserAgentProvider getInstance() {
        if (_instance == null) {

            // Whitespace is replaced by underscores so each field stays one space-free token in
            // the header. Example: "Pixel 7" becomes "Pixel_7".
            String model = Build.MODEL != null ? Build.MODEL.replaceAll("\\s", "_") : "";
            String os = Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE.replaceAll("\\s", "_") : "";

            // Model, OS and version are captured once on first call and never refreshed.
            _instance = new UserAgentProvider("9.2.1", model, os);
        }
        return _instance;
    }

    /**
     * Updates the user agent prefix after the fact.
     * @param userAgentPrefix New user agent prefix.
     */
    public void setUserAgentPrefix(String userAgentPrefix) {
        _userAgentPrefix = userAgentPrefix;
    }

    /**
     * Gets the user agent string.
     * @return User agent string.
     */
    public String getUserAgentString() {
        // Example: "Epic/9.2.1 model/Pixel_7 OS/14". A null prefix prints as "null".
        return _userAgentPrefix + "/" + _appVersion + " model/" + _modelName + " OS/" + _osVersion;
    }
}
