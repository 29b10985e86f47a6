package epic.mychart.android.library.api.general;

/**
 * Whether the host may use a feature of the library now, and why not.
 */
public enum WPAccessResult {
    /** The feature may be used. */
    ACCESS_ALLOWED,
    /** No user is logged in. */
    NOT_AUTHENTICATED,
    /** The user lacks the feature's security point. */
    MISSING_SECURITY,
    /** The organization's server does not offer the feature. */
    MISSING_SERVER_UPDATE,
    /** The component that serves the feature is not registered. */
    MISSING_CLIENT_COMPONENT,
    /** The feature is replaced by another. */
    FEATURE_DEPRECATED,
    /** The user has turned the feature off. */
    FEATURE_SETTING_DISABLED,
    /** The app lacks a permission the feature needs. */
    MISSING_APP_PERMISSION,
    /** The device cannot run the feature. */
    DEVICE_VERSION_NOT_SUPPORTED,
    /** The check failed. */
    UNKNOWN_ERROR
}
