/*
 * Holds the message, category and optional cause of an error reported by the MyChart API
 * callbacks. Fields are set only in the constructors and have no setters. The two-argument
 * constructor delegates with a null exception, so getException returns null unless a cause was
 * given.
 */
package epic.mychart.android.library.api.general;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An error class for use for errors in the MyChart APIs.
 */

public class WPError {
    private String message;
    private WPErrorType errorType;
    private Exception exception = null;

    public WPError(@NonNull String errorMessage, @NonNull WPErrorType errorType) {
        this(errorMessage, errorType, null);
    }

    public WPError(@NonNull String errorMessage, @NonNull WPErrorType errorType, @Nullable Exception e) {
        this.message = errorMessage;
        this.errorType = errorType;
        this.exception = e;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    public WPErrorType getErrorType() {
        return errorType;
    }

    @Nullable
    public Exception getException() { return exception; }

    public enum WPErrorType {
        GENERIC_FAILURE,
        NOT_AUTHENTICATED,
        MISSING_SERVER_UPDATE,
        MISSING_SECURITY,
    }
}
